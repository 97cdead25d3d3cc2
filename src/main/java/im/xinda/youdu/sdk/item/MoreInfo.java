/*
 * Describes one item of a "more" menu: a drawable id, a tag, whether it is content, and display
 * flags.
 */
package im.xinda.youdu.sdk.item;

/*
 * 内容列表项菜单更多信息类
 */
public class MoreInfo {
    public int drawableId;
    public String tag;
    public boolean isContent;
    public  boolean showUnread1;
    public  boolean isEnd;
    /**
     * Starts false; the accessor pair below reads and writes this flag only, not showUnread1.
     */
    public boolean showUnReaded = false;

    public MoreInfo(int drawableId, String tag, boolean isContent) {
        this.drawableId = drawableId;
        this.tag = tag;
        this.isContent = isContent;
    }

    public boolean isShowUnReaded() {
        return showUnReaded;
    }

    public void setShowUnReaded(boolean showUnReaded) {
        this.showUnReaded = showUnReaded;
    }
}
