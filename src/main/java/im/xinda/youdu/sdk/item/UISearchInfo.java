/*
 * Abstract base for search results, tagged with a USER or SESSION type.
 */
package im.xinda.youdu.sdk.item;

public abstract class UISearchInfo {
    public static final int USER = 0;
    public static final int SESSION = 1;

    abstract public int getType();
}
