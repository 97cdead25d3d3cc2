/*
 * Callback that RetryTask calls from done() with itself once the task finishes, fails or is
 * cancelled.
 */
package im.xinda.youdu.sdk.datastructure.retry;

public interface onDoneListener {
    public void onDone(RetryTask task);
}
