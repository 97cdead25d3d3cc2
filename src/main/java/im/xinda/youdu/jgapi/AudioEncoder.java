/*
 * Writes recorded PCM into a WAV file in three steps. Open truncates the file and reserves a
 * zeroed 44-byte header, each Encode appends PCM and adds to the byte count, and Close seeks back
 * and fills the header from that count. Duration is derived from the same count together with the
 * sample rate and channel count.
 */
package im.xinda.youdu.jgapi;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Voice recording writer (Api.CreateAudioEncoder). The Java core has no AMR codec: it stores
 * 16-bit little-endian PCM in a WAV file, which Android's MediaPlayer plays as well.
 */
public final class AudioEncoder {
    public static final int ERR_OK = 0;
    public static final int ERR_IO = -1;
    public static final int ERR_STATE = -3;

    /**
     * The RIFF header is 12 bytes, the fmt chunk 24 and the data chunk header 8, making 44.
     */
    private static final int HEADER_SIZE = 44;

    private final String mFileName;
    private RandomAccessFile mFile;
    private int mSampleRate;
    private int mChannels;
    private long mDataSize;

    AudioEncoder(String fileName) {
        mFileName = fileName;
    }

    /** Starts a new file; sampleRate in Hz, channels 1 or 2. */
    public synchronized int Open(int sampleRate, int channels) {
        if (mFile != null || sampleRate <= 0 || channels <= 0) {
            return ERR_STATE;
        }
        try {
            mFile = new RandomAccessFile(mFileName, "rw");
            // Truncation stops bytes of an older, longer file from trailing the new data.
            mFile.setLength(0);
            mSampleRate = sampleRate;
            mChannels = channels;
            mDataSize = 0;
            mFile.write(new byte[HEADER_SIZE]);
            return ERR_OK;
        } catch (IOException e) {
            Api.log(LogQueue.LEVEL_ERROR, "AudioEncoder open " + mFileName + ": " + e);
            mFile = null;
            return ERR_IO;
        }
    }

    /** Appends length bytes of PCM; returns the bytes written or an error. */
    public synchronized int Encode(byte[] pcm, int length) {
        if (mFile == null) {
            return ERR_STATE;
        }
        try {
            // A length past the end of the array, or a negative one, throws before mDataSize grows
            // and gives ERR_IO.
            mFile.write(pcm, 0, length);
            mDataSize += length;
            return length;
        } catch (IOException | IndexOutOfBoundsException e) {
            return ERR_IO;
        }
    }

    /** Writes the WAV header and closes the file. */
    public synchronized int Close() {
        if (mFile == null) {
            return ERR_STATE;
        }
        try {
            mFile.seek(0);
            mFile.write(header());
            mFile.close();
            return ERR_OK;
        } catch (IOException e) {
            return ERR_IO;
        } finally {
            // Cleared even when the header write fails, so later Encode or Close calls return
            // ERR_STATE.
            mFile = null;
        }
    }

    /** recorded length in milliseconds */
    public synchronized int Duration() {
        // Each 16-bit sample takes two bytes, so 8000 Hz mono is 16000 bytes a second and 32000
        // data bytes give 2000 ms; before Open the rate is 0 and the result is 0.
        long bytesPerSecond = (long) mSampleRate * mChannels * 2;
        return bytesPerSecond == 0 ? 0 : (int) (mDataSize * 1000 / bytesPerSecond);
    }

    private byte[] header() {
        byte[] h = new byte[HEADER_SIZE];
        int byteRate = mSampleRate * mChannels * 2;
        put(h, 0, "RIFF");
        // Counts the bytes after this field, which is 36 header bytes plus the data; for example,
        // 32000 data bytes give 32036.
        putInt(h, 4, (int) (36 + mDataSize));
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        putInt(h, 16, 16);
        putShort(h, 20, 1);
        putShort(h, 22, mChannels);
        putInt(h, 24, mSampleRate);
        putInt(h, 28, byteRate);
        putShort(h, 32, mChannels * 2);
        putShort(h, 34, 16);
        put(h, 36, "data");
        putInt(h, 40, (int) mDataSize);
        return h;
    }

    private static void put(byte[] h, int at, String s) {
        for (int i = 0; i < 4; i++) {
            h[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] h, int at, int v) {
        for (int i = 0; i < 4; i++) {
            h[at + i] = (byte) (v >> (8 * i));
        }
    }

    private static void putShort(byte[] h, int at, int v) {
        h[at] = (byte) v;
        h[at + 1] = (byte) (v >> 8);
    }
}
