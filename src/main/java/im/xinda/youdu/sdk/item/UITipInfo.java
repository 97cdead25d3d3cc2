/*
 * Describes one tip line in a chat, made of its text, one of the TIP_ type constants and an
 * optional link.
 */
package im.xinda.youdu.sdk.item;

public class UITipInfo {
    public static final int TIP_TIME = 0x00;    //时间
    public static final int TIP_HISTORY = 0x01; //查看历史消息
    public static final int TIP_P2P = 0x02;     //可以单聊
    public static final int TIP_REVOCATION = 0x03;    //消息撤销
    public static final int TIP_HINT = 0x04;

    private String tips;
    private int type;
    private UILinkInfo uiLinkInfo;

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public UILinkInfo getLinkInfo() {
        return uiLinkInfo;
    }

    // 投票链接：action 为 0，类型为 1
    public void setUiLinkInfoForVoteId(int start, String content, long id, String sessionId) {
        // The numeric vote id is stored as its decimal string, so 42 becomes "42". getLinkInfo
        // returns null until this method has been called.
        this.uiLinkInfo = new UILinkInfo(start, content, String.valueOf(id), 0);
        uiLinkInfo.setType(1);
        uiLinkInfo.setSessionId(sessionId);
    }
}
