/*
 * Holds one typed span of a text. Its no-argument constructor and setters let a span be filled in
 * after creation.
 */
package im.xinda.youdu.sdk.segment;

// 文本中的一段 [start, end) 及其类型(文字/表情/链接...)
public class SegmentInfo {

    private int start;

    /**
     * The end is exclusive, so the span length is end - start; for example, start 3 and end 7
     * cover 4 characters.
     */
    private int end;

    private MsgSegmentBase.ContentType type;

    public SegmentInfo() {
    }

    public SegmentInfo(int start, int end, MsgSegmentBase.ContentType type) {
        this.start = start;
        this.end = end;
        this.type = type;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public MsgSegmentBase.ContentType getType() {
        return type;
    }

    public void setType(MsgSegmentBase.ContentType type) {
        this.type = type;
    }
}
