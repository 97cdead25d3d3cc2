/*
 * Holds one session entry as an id, a title and a numeric type, with plain getters and setters and
 * no validation or defaults beyond Java's null and zero.
 */
package im.xinda.youdu.sdk.item;

// 服务端下发的企业群(会话)条目
public class ServerSession {

    private String sessionId;

    private String title;

    private int type;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
