package im.xinda.youdu.sdk.lib.xutils.util;

import java.io.Closeable;

public final class IOUtils {

    private IOUtils() {
    }

    /** Closes a stream or cursor, ignoring null and any failure. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        // Catching Throwable rather than Exception also swallows an Error thrown by close.
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }
}
