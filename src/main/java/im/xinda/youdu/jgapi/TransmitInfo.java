/*
 * Immutable relayed push holding a data type and the raw content bytes as passed to the
 * constructor.
 */
package im.xinda.youdu.jgapi;

/** Push: data relayed by the server; dataType 0 = app notices changed. */
public final class TransmitInfo {
    final int mDataType;
    final byte[] mContent;

    public TransmitInfo(int dataType, byte[] content) {
        this.mDataType = dataType;
        this.mContent = content;
    }

    public int getDataType() {
        return mDataType;
    }

    public byte[] getContent() {
        return mContent;
    }

    @Override
    public String toString() {
        // Prints only the byte count, 0 for null content, never the bytes.
        return "TransmitInfo{dataType=" + mDataType + ",content=" + (mContent == null ? 0 : mContent.length) + " bytes}";
    }
}
