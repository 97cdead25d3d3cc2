package im.xinda.youdu.jgapi;

/** Push: a notice; dataType 2 mobile binding, 3 app config, 4 session events, 5 immediate event, 6 no-disturb, 9 common config. */
public final class NoticeInfo {
    final int mDataType;
    final byte[] mContent;

    public NoticeInfo(int dataType, byte[] content) {
        this.mDataType = dataType;
        // The array is kept, not copied, and getContent returns that same array, so writes through
        // it show here.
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
        return "NoticeInfo{dataType=" + mDataType + ",content=" + (mContent == null ? 0 : mContent.length) + " bytes}";
    }
}
