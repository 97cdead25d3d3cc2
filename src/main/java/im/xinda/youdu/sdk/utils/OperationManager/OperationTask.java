/*
 * Extends FutureTask with a priority, an add time and an optional list of dependency tasks, which
 * the managers use for ordering and for deciding when to run it. Completion of any kind fires an
 * optional done listener, and get() returns null instead of throwing.
 */
package im.xinda.youdu.sdk.utils.OperationManager;

import im.xinda.youdu.sdk.lib.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * 异步任务
 */
public class OperationTask<V> extends FutureTask<V> implements Comparable {


    private int priority;
    private long addTime;

    private List<OperationTask> m_dependencys;

    public OperationTask(YDCallable<V> callable) {
        // Because the wrapper logs exceptions and returns null, a failing YDCallable completes
        // normally with a null result.
        super(new CallableWrapper<V>(callable));
    }

    public OperationTask(Runnable runnable, V result) {
        super(runnable, result);
    }

    @Override
    public int compareTo(Object another) {
        OperationTask object = (OperationTask) another;
        if (priority < object.getPriority()) {
            return -1;
        } else if (priority > object.getPriority()) {
            return 1;
        } else if (addTime < object.getAddTime()) {
            return -1;
        } else if (addTime > object.getAddTime()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 添加依赖任务
     */
    public void addDependency(OperationTask operationTask) {
        if (m_dependencys == null) {
            m_dependencys = new ArrayList<OperationTask>();
        }
        m_dependencys.add(operationTask);
    }

    /**
     * 获取任务执行结果
     */
    @Override
    public V get() {
        // Does not wait if the calling thread is already interrupted; interruption, failure or
        // cancellation while waiting is logged and yields null.
        V result = null;

        try {
            if (!Thread.currentThread().isInterrupted()) {
                result = super.get();
            }

        } catch (InterruptedException e) {
            Logger.error(e);
        } catch (ExecutionException e) {
            Logger.error(e);
        } catch (Exception e) {
            Logger.error(e);
        }

        return result;
    }

    public List<OperationTask> getDependencys() {
        return m_dependencys;
    }

    public void setDependencys(List<OperationTask> dependencys) {
        this.m_dependencys = dependencys;
    }

    private OnDoneListener mOnDoneListener;

    public void setOnDoneListener(OnDoneListener onDoneListener) {
        this.mOnDoneListener = onDoneListener;
    }

    protected void done() {
        // FutureTask calls done() on normal completion, failure and cancellation, so the listener
        // also fires when a task is cancelled before it runs.
        super.done();
        if (this.mOnDoneListener != null) {
            this.mOnDoneListener.onDone();
        }
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public interface OnDoneListener {
        void onDone();
    }


}
