/*
 * Process-wide single worker thread for database jobs: each Runnable passed to post on the shared
 * instance runs one at a time, in submission order.
 */
package im.xinda.youdu.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DBExecutor {
    private static DBExecutor instance;
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    private DBExecutor() {

    }

    public static DBExecutor getInstance() {
        if (null == instance) {
            instance = new DBExecutor();
        }
        return instance;
    }

    public void post(Runnable runnable) {
        executorService.execute(runnable);
    }

}
