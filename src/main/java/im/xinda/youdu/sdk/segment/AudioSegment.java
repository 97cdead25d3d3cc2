/*
 * Marks a file message segment as audio by passing ContentType.AUDIO to FileSegment.
 */
package im.xinda.youdu.sdk.segment;

import java.io.Serializable;

public class AudioSegment extends FileSegment implements Serializable {
    public AudioSegment() {
        super(ContentType.AUDIO);
    }
}
