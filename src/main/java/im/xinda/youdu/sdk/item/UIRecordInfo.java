/*
 * Holds a title and summary text; getContent turns a null summary into an empty string, while
 * getTitle can return null.
 */
package im.xinda.youdu.sdk.item;

// 合并转发的聊天记录(msgType 12): 标题和摘要
public class UIRecordInfo {

    private String title;

    private String content;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content != null ? content : "";
    }

    public void setContent(String content) {
        this.content = content;
    }
}
