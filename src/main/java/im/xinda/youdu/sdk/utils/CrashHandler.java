/*
 * Installs itself as the process-wide default uncaught-exception handler and remembers the handler
 * it displaces. On a crash, report() builds a text with time, thread, app version, device and
 * stack trace, and logs it. writeFile() then saves that text to a crash_*.log file. A copy goes to
 * the feedback model on a separate thread, which report() waits up to 3 s for. Afterwards control
 * always passes to the earlier handler, or the process is killed when there was none. Crashes are
 * caught only after init() has run.
 */
package im.xinda.youdu.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.PackageUtils;
import im.xinda.youdu.sdk.model.YDFeedbackModel;

/**
 * Uncaught-exception handler: writes the crash to a log file, hands it to the feedback model
 * (which uploads it, or keeps it for FeedbackModel.resendCrashReport()) and then lets the
 * previous handler end the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler instance = new CrashHandler();
    /**
     * Bounds how long the crashing thread waits for the upload thread. The upload is not stopped
     * when the time runs out; the process simply moves on to ending.
     */
    private static final long REPORT_TIMEOUT_MS = 3000;
    /**
     * Caps the number of characters passed as content; the full text stays in the file, whose path
     * is passed along too.
     */
    private static final int MAX_CONTENT = 4000;

    private Context context;
    private Thread.UncaughtExceptionHandler previous;
    private volatile boolean handling;

    public static CrashHandler getInstance() {
        return instance;
    }

    private CrashHandler() {
    }

    public synchronized void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // This check means a second init does not install the handler as its own previous handler,
        // which would recurse.
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Only the first crash is reported. A crash on another thread while reporting is in
        // progress, or inside report itself, goes straight to the earlier handler.
        if (!handling) {
            handling = true;
            try {
                report(thread, ex);
            } catch (Throwable t) {
                Logger.error("CrashHandler failed", t);
            }
        }
        // The earlier handler is left to end the process. Killing the process and exiting are used
        // only when no handler was set before init.
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        } else {
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }

    private void report(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append("time: ").append(time).append('\n');
        sb.append("thread: ").append(thread.getName()).append('\n');
        sb.append("app: ").append(PackageUtils.getVersionName(context))
                .append(" (").append(PackageUtils.getVersionCode(context)).append(")\n");
        sb.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", android ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")\n\n");
        sb.append(trace);
        final String text = sb.toString();
        Logger.error("crash:\n" + text);

        final String path = writeFile(text);
        // Nothing is uploaded without a saved file, because the feedback call takes the file's
        // path.
        if (path == null) {
            return;
        }
        // A 10,000-character report, for example, is sent as its first 4000 characters.
        final String content = text.length() > MAX_CONTENT ? text.substring(0, MAX_CONTENT) : text;
        // the upload may touch the network, so it runs off this (possibly main) thread, for a bounded time
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    YDFeedbackModel.created().sendCrashFeedBackInfo(content, path);
                } catch (Throwable t) {
                    Logger.error("crash report not sent", t);
                }
            }
        }, "CrashReport");
        sender.start();
        try {
            sender.join(REPORT_TIMEOUT_MS);
        } catch (InterruptedException ignored) {
        }
    }

    private String writeFile(String text) {
        File dir;
        try {
            // next to the daily logs, so it is also offered in log feedback
            dir = new File(FileUtils.LOG_ROOT);
        } catch (Throwable t) {
            // If FileUtils.LOG_ROOT cannot be reached at this point, a "crash" folder in the app's
            // private files dir is used instead.
            dir = new File(context.getFilesDir(), "crash");
        }
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.error("CrashHandler: can not create " + dir);
            return null;
        }
        // Names carry the time only to the second, and an existing file with the same name is
        // overwritten.
        String name = "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".log";
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.error("CrashHandler: can not write " + file, e);
            return null;
        }
        return file.getAbsolutePath();
    }
}
