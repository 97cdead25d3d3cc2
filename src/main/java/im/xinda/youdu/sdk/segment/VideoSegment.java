/*
 * Marks a file message segment as video by passing ContentType.VIDEO to FileSegment.
 */
package im.xinda.youdu.sdk.segment;

import java.io.Serializable;

public class VideoSegment extends FileSegment implements Serializable {
    public VideoSegment() {
        super(ContentType.VIDEO);
    }
}
