/*
 * Message segment holding an HTML string. It is created with content type HTML, so its message
 * type starts as 2.
 */
package im.xinda.youdu.sdk.segment;

import java.io.Serializable;

public class HtmlSegment extends MsgSegmentBase implements Serializable {
    public HtmlSegment() {
        super(ContentType.HTML);
    }

    private String html;

        public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }
}
