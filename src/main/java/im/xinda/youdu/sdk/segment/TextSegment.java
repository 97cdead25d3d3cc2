/*
 * Message segment holding plain text. It is created with content type PLAIN_TEXT, so its message
 * type starts as 0.
 */
package im.xinda.youdu.sdk.segment;

import java.io.Serializable;

public class TextSegment extends MsgSegmentBase implements Serializable {
    public TextSegment() {
        super(ContentType.PLAIN_TEXT);
    }

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
