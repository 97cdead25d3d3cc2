/*
 * Runs OperationTasks off the caller's thread. A lazily created singleton starts one dispatcher
 * thread, which takes tasks from a FIFO queue and hands each to a cached thread pool, so several
 * tasks can run at once. A task with dependencies is handed over only when all of its dependencies
 * are done and none is cancelled. Until then it goes back to the tail of the queue, and a
 * cancelled dependency cancels it. Keyed posts record the task in taskMap until it completes, so
 * callers can check for or cancel work by key.
 */
package im.xinda.youdu.sdk.utils.OperationManager;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.TaskThreadFactoryBuilder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 异步任务管理器
 */
public class OperationManager extends Thread {


    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

    /**
     * Keyed tasks that are pending or running; an entry leaves through the task's done listener,
     * retrieve(key) or clear().
     */
    ConcurrentHashMap<String, OperationTask> taskMap = new ConcurrentHashMap<String, OperationTask>();

    private static OperationManager manager;

    private final BlockingQueue<OperationTask> tasks = new LinkedBlockingQueue<OperationTask>();
    /**
     * A cached pool creates threads as needed, so the number of tasks running at once is not
     * capped.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool( TaskThreadFactoryBuilder.newThreadFactory("OperationManager"));
    /**
     * The task the dispatcher took last; clear() cancels it with interrupt.
     */
    private OperationTask<Object> currentTask;

    private OperationManager() {
        super();
        // The thread starts inside the constructor, so the dispatcher loop is live as soon as
        // getInstance first returns.
        start();

    }

    public synchronized static OperationManager getInstance() {
        if (manager == null) {
            manager = new OperationManager();
        }
        return manager;
    }

    /**
     * 取消并移除任务
     *
     * @param task 异步任务
     */
    public static void retrieve(OperationTask task) {
        getInstance().removeAndCancel(task);
    }

    /**
     * 是否正在处理队列中
     */
    public static boolean isInLine(String key) {
        return getInstance().taskMap.containsKey(key);
    }

    /**
     * 取消并移除任务
     *
     * @param key 保存之前生成的任务的key
     */
    public static void retrieve(String key) {
        OperationTask task = getInstance().taskMap.get(key);
        if (task != null) {
            retrieve(task);
        }
        // The key is removed even when no task is found; after a successful cancel, the done
        // listener has already removed it.
        getInstance().taskMap.remove(key);
    }

    /**
     * 添加任务
     */
    public static void post(OperationTask task) {
        getInstance().addTask(task);
    }

    /**
     * 添加任务
     *
     * @param key 用于检查任务是否已经存在于处理队列中
     */
    public static void post(String key, OperationTask task) {
        getInstance().addTask(key, task);
    }

    /**
     * 添加任务
     *
     * @param task 异步任务
     */
    public void addTask(OperationTask task) {
        tasks.offer(task);
    }

    /**
     * 添加任务
     *
     * @param key  用于检查任务是否已经存在于处理队列中
     * @param task 异步任务
     */
    private void addTask(final String key, OperationTask task) {
        // The listener is set before the task is queued, so completion of any kind, cancellation
        // included, clears the key. With a duplicate key, the newer task replaces the map entry,
        // and whichever task finishes first removes the key.
        task.setOnDoneListener(new OperationTask.OnDoneListener() {
            @Override
            public void onDone() {
                taskMap.remove(key);
            }
        });
        taskMap.put(key, task);
        tasks.offer(task);
    }

    /**
     * 取消并移除任务
     *
     * @param task 异步任务
     */
    private void removeAndCancel(OperationTask task) {
        tasks.remove(task);
        // Without interrupt, a task already running finishes; a task still queued or already
        // handed over does nothing when run, because it is cancelled.
        task.cancel(false);
    }

    /**
     * 清空任务
     */
    public void clear() {
        OperationTask queued;
        // Queued tasks are drained and cancelled without interrupt; only the current task below is
        // cancelled with interrupt.
        while ((queued = tasks.poll()) != null) {
            queued.cancel(false);
        }
        taskMap.clear();
        // The field is read once into a local so the null check and the cancel see the same task.
        OperationTask<Object> current = currentTask;
        if (current != null) {
            current.cancel(true);
            currentTask = null;
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                OperationTask<Object> task = tasks.take();
                currentTask = task;
                // Suppose a task depends on A and B, A is done and B is still running: isDone is
                // false and isCancel is false, so the task goes back to the tail. If B is
                // cancelled instead, the loop stops and the task is cancelled without running.
                if (task.getDependencys() != null && !task.getDependencys().isEmpty()) {
                    boolean isDone = true;
                    boolean isCancel = false;
                    for (OperationTask t : task.getDependencys()) {
                        if (!t.isDone()) {
                            isDone = false;
                        }
                        if (t.isCancelled()) {
                            isCancel = true;
                            break;
                        }
                    }
                    if (isDone && !isCancel) {
                        executorService.execute(task);
                    } else if (!isCancel) {
                        tasks.offer(task);
                    }
                    if (isCancel) {
                        task.cancel(false);
                    }
                } else {
                    executorService.execute(task);
                }
            } catch (InterruptedException e) {
                Logger.error(e);
            }
        }
    }
}
