/*
 * Declares two private boolean display flags, with no constructors or methods.
 */
package im.xinda.youdu.sdk.item;

public class UILoginInfo {
    private boolean showCodeButton;
    private boolean showDelete;
}
