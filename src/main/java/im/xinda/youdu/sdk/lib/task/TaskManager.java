package im.xinda.youdu.sdk.lib.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Entry point to the app's executors.
 */
public final class TaskManager {

    private TaskManager() {
    }

    /** Runs tasks on the Android main thread (always queued, even when posted from it). */
    public static TaskExecutor getMainExecutor() {
        return MainHolder.INSTANCE;
    }

    /** Runs tasks concurrently on background threads; it is a {@link ConcurrentTaskExecutor}. */
    public static TaskExecutor getGlobalExecutor() {
        return GlobalHolder.INSTANCE;
    }

    /** A new executor running its tasks one after another on a background thread. */
    public static TaskExecutor createSerialExecutor(String name) {
        // Each call builds a new executor with its own pool; nothing caches it.
        return new SerialTaskExecutor(name);
    }

    public static boolean isMainThread() {
        // A thread without a looper gets null here, so the result is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static final class MainHolder {
        /**
         * The holder class is initialised on first use, which gives lazy, thread-safe creation.
         */
        static final TaskExecutor INSTANCE = new MainTaskExecutor();
    }

    /**
     * Thread count example: 4 processors give max(32, 8) = 32 threads; 24 processors give 48.
     */
    private static final class GlobalHolder {
        // the app's tasks block on the server (a login's burst runs a dozen calls at once): enough threads that a
        // task waits for none of them, as LoginActivity's stop() drops the tasks not yet started (a deep link's login)
        static final TaskExecutor INSTANCE = new ConcurrentTaskExecutor("GlobalExecutor",
                Math.max(32, Runtime.getRuntime().availableProcessors() * 2));
    }

    private static final class MainTaskExecutor extends TaskExecutor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void post(Runnable runnable) {
            handler.post(runnable);
        }

        @Override
        public void postDelayed(Runnable runnable, long delayMillis) {
            // A negative delay posts the callback to run as soon as possible.
            handler.postDelayed(runnable, Math.max(0, delayMillis));
        }

        @Override
        public void remove(Runnable runnable) {
            handler.removeCallbacks(runnable);
        }

        @Override
        public void stop() {
            // A null token removes every callback and message of this handler only, not those of
            // other handlers on the main looper.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
