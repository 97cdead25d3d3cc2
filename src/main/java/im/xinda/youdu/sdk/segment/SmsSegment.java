/*
 * Message segment of content type SMS, so its message type starts as 7. Its getTitle and setTitle
 * read and write the receivers string.
 */
package im.xinda.youdu.sdk.segment;

public class SmsSegment extends MsgSegmentBase {
    public SmsSegment() {
        super(ContentType.SMS);
    }

    private String smsReceivers;// 接受人

    public String getTitle() {
        return smsReceivers;
    }

    public void setTitle(String smsReceivers) {
        this.smsReceivers = smsReceivers;
    }

}
