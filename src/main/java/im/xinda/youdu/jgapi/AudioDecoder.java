/*
 * Parses a RIFF/WAVE header, walks its chunks to find the 16-bit PCM format and the start of the
 * data chunk, then streams the data bytes to the caller. Open must succeed before Decode returns
 * data, and it is the fmt chunk read during Open that fills SampleRate and Channels. A non-null
 * mIn marks the decoder as open, and mRemaining counts the data bytes still to hand out. Every
 * public method locks the instance.
 */
package im.xinda.youdu.jgapi;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Voice message reader (Api.CreateAudioDecoder): gives the 16-bit PCM of a WAV file.
 * AMR files are not decoded by the Java core: Open returns ERR_UNSUPPORTED_FORMAT and the
 * caller should play the file with MediaPlayer instead.
 */
public final class AudioDecoder {
    public static final int ERR_OK = 0;
    public static final int ERR_IO = -1;
    public static final int ERR_UNSUPPORTED_FORMAT = -2;
    public static final int ERR_STATE = -3;

    private final String mFileName;
    private InputStream mIn;
    private int mSampleRate;
    private int mChannels;
    /**
     * Data bytes not yet returned; Decode never reads past this count, so chunks that follow the
     * data chunk are not treated as PCM.
     */
    private long mRemaining;

    AudioDecoder(String fileName) {
        mFileName = fileName;
    }

    public synchronized int Open() {
        if (mIn != null) {
            return ERR_STATE;
        }
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(mFileName));
            byte[] riff = new byte[12];
            if (read(in, riff) < 12) {
                in.close();
                return ERR_UNSUPPORTED_FORMAT;
            }
            if (!tag(riff, 0, "RIFF") || !tag(riff, 8, "WAVE")) {
                in.close();
                return ERR_UNSUPPORTED_FORMAT;
            }
            byte[] chunk = new byte[8];
            while (read(in, chunk) == 8) {
                // Chunk sizes are unsigned little-endian 32-bit values, and an odd size is
                // followed by one pad byte, so size 7 gives padded 8.
                long size = intAt(chunk, 4) & 0xffffffffL;
                long padded = size + (size & 1);
                if (tag(chunk, 0, "fmt ") && size >= 16) {
                    byte[] fmt = new byte[16];
                    // Accepts only format tag 1 at offset 0 and 16 bits per sample at offset 14 of
                    // the fmt body.
                    if (read(in, fmt) < 16 || shortAt(fmt, 0) != 1 || shortAt(fmt, 14) != 16) {
                        in.close();
                        return ERR_UNSUPPORTED_FORMAT;
                    }
                    mChannels = shortAt(fmt, 2);
                    mSampleRate = intAt(fmt, 4);
                    // Skips any fmt bytes past the 16 already read; for example, size 18 skips 2.
                    if (!skip(in, padded - 16)) {
                        break;
                    }
                } else if (tag(chunk, 0, "data")) {
                    // A data chunk seen before any fmt chunk leaves the sample rate at 0 and is
                    // rejected.
                    if (mSampleRate == 0) {
                        break;
                    }
                    mRemaining = size;
                    // From here the stream belongs to the decoder, positioned at the first PCM
                    // byte, until Close.
                    mIn = in;
                    return ERR_OK;
                } else if (!skip(in, padded)) {
                    break;
                }
            }
            in.close();
            return ERR_UNSUPPORTED_FORMAT;
        } catch (IOException e) {
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
                // nothing to do
            }
            return ERR_IO;
        }
    }

    public synchronized int SampleRate() {
        return mSampleRate;
    }

    public synchronized int Channels() {
        return mChannels;
    }

    /** Fills buffer with PCM; returns the bytes read, 0 at the end, or an error. */
    public synchronized int Decode(byte[] buffer) {
        if (mIn == null) {
            return ERR_STATE;
        }
        if (mRemaining <= 0) {
            return 0;
        }
        try {
            int n = mIn.read(buffer, 0, (int) Math.min(buffer.length, mRemaining));
            // A file shorter than its declared data size ends decoding with 0 instead of an error.
            if (n <= 0) {
                mRemaining = 0;
                return 0;
            }
            mRemaining -= n;
            return n;
        } catch (IOException e) {
            return ERR_IO;
        }
    }

    public synchronized void Close() {
        if (mIn != null) {
            try {
                mIn.close();
            } catch (IOException ignored) {
                // nothing to do
            }
            mIn = null;
        }
    }

    /**
     * Loops because one read may return fewer bytes than asked; a short total means the end of the
     * stream.
     */
    private static int read(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int n = in.read(buffer, total, buffer.length - total);
            if (n < 0) break;
            total += n;
        }
        return total;
    }

    private static boolean skip(InputStream in, long count) throws IOException {
        while (count > 0) {
            // skip may return 0 without reaching the end, so a single read tells a stall apart
            // from end of file.
            long n = in.skip(count);
            if (n <= 0) {
                if (in.read() < 0) return false;
                n = 1;
            }
            count -= n;
        }
        return true;
    }

    private static boolean tag(byte[] b, int at, String s) {
        for (int i = 0; i < 4; i++) {
            if (b[at + i] != (byte) s.charAt(i)) return false;
        }
        return true;
    }

    private static int intAt(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    private static int shortAt(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }
}
