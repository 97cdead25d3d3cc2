/*
 * Marks a file message segment as an image by passing ContentType.IMAGE to FileSegment.
 */
package im.xinda.youdu.sdk.segment;

import java.io.Serializable;

public class ImageSegment extends FileSegment implements Serializable {
    public ImageSegment() {
        super(ContentType.IMAGE);
    }
}
