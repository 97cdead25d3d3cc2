/*
 * Describes a clickable span in text by its start offset and content; the end offset is derived,
 * while type and session id are set after construction.
 */
package im.xinda.youdu.sdk.item;

// 文本中的可点击链接: 从 start 起的 content; id 为链接目标(如投票 id), action 为点击动作
public class UILinkInfo {

    private int start;
    private String content;
    private String id;
    private int action;
    private int type;
    private String sessionId;

    public UILinkInfo(int start, String content, String id, int action) {
        this.start = start;
        this.content = content;
        this.id = id;
        this.action = action;
    }

    public int getStart() {
        return start;
    }

    /**
     * The end is exclusive: start plus content length, so start 4 with "abc" gives 7; null content
     * gives an empty span ending at start.
     */
    public int getEnd() {
        return start + (content == null ? 0 : content.length());
    }

    public String getContent() {
        return content;
    }

    public String getId() {
        return id;
    }

    public int getAction() {
        return action;
    }

    // 1: 投票链接
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
