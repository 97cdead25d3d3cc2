/*
 * Abstract model with one recommended-user request and its notification key.
 */
package im.xinda.youdu.sdk.model;

public abstract class YDSelectModel {
    public final static String kHOTLISTNOTIFICATION       = "kHOTLISTNOTIFICATION";

    protected YDSelectModel() {
    }

    abstract public void getRecommendedUserList();
}
