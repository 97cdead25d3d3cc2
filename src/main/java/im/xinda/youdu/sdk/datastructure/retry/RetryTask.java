/*
 * FutureTask for one retry attempt. It exposes its callable's retry info and tells a listener when
 * it completes. get() turns interruption and failure into null instead of throwing. A task can run
 * only once, so newRetryTask builds a fresh one around the same callable.
 */
package im.xinda.youdu.sdk.datastructure.retry;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.utils.OperationManager.CallableWrapper;

import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;

public class RetryTask<Boolean> extends FutureTask<Boolean> {

    private final RetryCallable<Boolean> callable;
    /**
     * Only changed through setCovered; the task never sets it itself.
     */
    private boolean covered;

    public RetryTask(RetryCallable<Boolean> callable) {
        super(new CallableWrapper<Boolean>(callable));
        this.callable = callable;
    }

    public NetworkRetryInfo getNetworkRetryInfo() {
        return callable.getInfo();
    }

    private onDoneListener onDoneListener;

    public void setOnDoneListener(onDoneListener onDoneListener) {
        this.onDoneListener = onDoneListener;
    }

    /**
     * A FutureTask cannot be rerun, so a retry needs a new task; it shares the same callable and
     * retry info, and no listener is carried over.
     */
    public RetryTask<Boolean> newRetryTask() {
        return new RetryTask<>(callable);
    }

    @Override
    public Boolean get() {
        try {
            // If the calling thread is already interrupted, it returns null at once instead of
            // blocking.
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            return super.get();
        } catch (InterruptedException e) {
            Logger.error(e);
        } catch (CancellationException e) {
            Logger.error(e);
        } catch (Exception e) {
            Logger.error(e);
        }
        // Reached after interruption, cancellation or any failure in the callable, each of which
        // is logged. Callers therefore cannot tell a failure from a null result.
        return null;
    }

    @Override
    protected void done() {
        // FutureTask calls done() after normal completion, after failure and after cancel, so the
        // listener hears about every outcome.
        super.done();
        if (onDoneListener != null) {
            onDoneListener.onDone(this);
        }
    }

    public boolean isCovered() {
        return covered;
    }

    public void setCovered(boolean covered) {
        this.covered = covered;
    }
}
