/*
 * Message segment holding one emoji string. Its content type is EMOJI, so its message type starts
 * as 100.
 */
package im.xinda.youdu.sdk.segment;

import java.io.Serializable;

public class EmojiSegment extends MsgSegmentBase implements Serializable {
    public EmojiSegment() {
        super(ContentType.EMOJI);
    }

    private String emoji;

    public String getEmoji() {
        return emoji;
    }

    public void setEmoji(String emoji) {
        this.emoji = emoji;
    }

}
