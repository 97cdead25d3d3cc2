/*
 * Base for message segments, each tagged with a ContentType and an int message type. The
 * SEGMENT_TYPE constants 0 to 26 use the same numbers as the first ContentType values. ContentType
 * adds the values 100 to 106, which have no matching constant. Subclasses pass their type to the
 * constructor, which sets both fields together.
 */
package im.xinda.youdu.sdk.segment;

public abstract class MsgSegmentBase {
    public static final int SEGMENT_TYPE_PLAIN_TEXT = 0;
    //c/s
    public static final int SEGMENT_TYPE_IMG_TEXT = 1;
    public static final int SEGMENT_TYPE_HTML = 2;
    //c/s
    public static final int SEGMENT_TYPE_FILE = 3;
    public static final int SEGMENT_TYPE_AUDIO = 4;
    public static final int SEGMENT_TYPE_BROADCAST = 5;
    public static final int SEGMENT_TYPE_SYSTEM = 6;
    public static final int SEGMENT_TYPE_SMS = 7;
    public static final int SEGMENT_TYPE_NOTIFICATION = 8;
    public static final int SEGMENT_TYPE_CARD = 9;
    public static final int SEGMENT_TYPE_AT = 10;
    //c/s
    public static final int SEGMENT_TYPE_QINIU_FILE = 11;
    //c/s
    public static final int SEGMENT_TYPE_RECORD = 12;
    public static final int SEGMENT_TYPE_VIDEO = 13;
    public static final int SEGMENT_TYPE_P2P = 14;

    public static final int SEGMENT_TYPE_APP_TEXT = 15;
    public static final int SEGMENT_TYPE_APP_IMG = 16;
    public static final int SEGMENT_TYPE_APP_IMG_TEXT = 17;
    public static final int SEGMENT_TYPE_APP_FILE = 18;
    public static final int SEGMENT_TYPE_APP_LINK = 19;

    //撤消
    public static final int SEGMENT_TYPE_REVOCATION = 20;
    public static final int SEGMENT_TYPE_HINT = 21;
    public static final int SEGMENT_TYPE_VOTE = 22;
    public static final int SEGMENT_TYPE_VOIP = 23;

    public static final int SEGMENT_TYPE_CHAT_LINK = 24;

    public static final int SEGMENT_TYPE_EMAIL = 25;
    public static final int SEGMENT_TYPE_LOCATION = 26;

    /**
     * Starts equal to contentType's value but can be changed on its own through setMsgType.
     */
    private int msgType;

    private ContentType contentType;

    /**
     * A null contentType throws NullPointerException at getValue.
     */
    public MsgSegmentBase(ContentType contentType) {
        this.contentType = contentType;
        this.msgType = contentType.getValue();
    }

    public int getMsgType() {
        return msgType;
    }

    /**
     * Changes only the int type and leaves contentType as it was, so the two can disagree after
     * this call.
     */
    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public ContentType getContentType() {
        return contentType;
    }

    /**
     * Resets both fields together. For example, passing SMS sets msgType to 7 and overwrites any
     * earlier setMsgType.
     */
    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
        this.msgType = contentType.getValue();
    }

    ;

    /**
     * Each constant carries a distinct int that getValue returns. Nothing here maps an int back to
     * a constant.
     */
    public enum ContentType {
        PLAIN_TEXT(0), //文本类型
        IMG_TEXT(1), //混合类型
        HTML(2), //类文本
        FILE(3),
        AUDIO(4), //语音类型
        BROADCAST(5),
        SYSTEM(6),
        SMS(7),
        NOTIFICATION(8),
        CARD(9),
        AT(10),
        QINIUFILE(11),
        RECORD(12), //图片类型随手记
        VIDEO(13),
        P2P(14),

        APP_TEXT(15),
        APP_IMG(16),
        APP_IMG_TEXT(17),
        APP_FILE(18),
        APP_LINK(19),

        REVOCATION(20),//撤消消息
        HINT(21),//提示信息
        VOTE(22),//投票
        VOIP(23),//VOIP
        AppLink(24),
        Email(25),
        Location(26),
        /**
         * Values from 100 up have no SEGMENT_TYPE counterpart.
         */
        EMOJI(100),
        IMAGE(101),
        HEAD(102),
        LOGO(103),
        VIDEO_PREVIEW(104),
        SESSION_SPACE_FILE(105),
        NET_DISK_FILE(106),

        ;

        ContentType(int value) {
            this.value = value;
        }

        private final int value;

        public int getValue() {
            return value;
        }
    }

    ;
}
