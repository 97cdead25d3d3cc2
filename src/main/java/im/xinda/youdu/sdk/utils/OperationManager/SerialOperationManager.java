/*
 * Runs OperationTasks one at a time on its own thread, ordered by priority and then by add time.
 * Each post stamps the task with the current time and re-sorts the whole pending queue. The worker
 * takes the head and runs it on its own thread, so a slow task delays every later one. Besides the
 * shared getInstance singleton, createSerialOperationManager builds separately named instances,
 * each with its own queue and thread. Keyed posts stay in taskMap until the task is done.
 */
package im.xinda.youdu.sdk.utils.OperationManager;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 异步任务管理器
 */
public class SerialOperationManager extends Thread {


    ConcurrentHashMap<String, OperationTask> taskMap = new ConcurrentHashMap<>();

    private static SerialOperationManager manager;

    private final BlockingQueue<OperationTask> tasks = new LinkedBlockingQueue<>();

    /**
     * When false, interrupts of the worker thread are not logged.
     */
    private boolean reportInterrupt = true;

    private SerialOperationManager() {
        super();
        // The thread starts in the constructor, so the worker is live once construction returns.
        start();

    }

    private SerialOperationManager(String manageName) {
        super();
        this.setName(manageName);
        start();

    }

    /**
     * Each call starts a new thread, named with the argument.
     */
    public static SerialOperationManager createSerialOperationManager(String threadFactory) {
        SerialOperationManager serialOperationManager = new SerialOperationManager(threadFactory);
        return serialOperationManager;
    }

    public synchronized static SerialOperationManager getInstance() {
        if (manager == null) {
            manager = new SerialOperationManager();
        }
        return manager;
    }

    /**
     * 设置是否打印InterruptedException
     */
    public void setReportInterrupt(boolean reportInterrupt) {
        this.reportInterrupt = reportInterrupt;
    }

    /**
     * 添加任务
     *
     * @param task 异步任务
     */
    public void addTask(OperationTask task) {
        // For example, pending priorities 2 and 0 plus a new task with priority 1 are drained,
        // sorted to 0, 1, 2 and offered back, so the lowest value runs first. Equal priorities
        // fall back to add time.
        task.setAddTime(System.currentTimeMillis());
        List<OperationTask> operationTasks = new ArrayList<>();
        // Draining empties the queue while sorting; meanwhile the worker blocks in take() and then
        // receives the first task offered back.
        tasks.drainTo(operationTasks);
        operationTasks.add(task);
        // 优先级排序
        Collections.sort(operationTasks);
        for (OperationTask operationTask : operationTasks) {
            tasks.offer(operationTask);
        }
    }

    /**
     * 添加任务
     *
     * @param key  用于检查任务是否已经存在于处理队列中
     * @param task 异步任务
     */
    private void addTask(final String key, OperationTask task) {
        task.setOnDoneListener(new OperationTask.OnDoneListener() {
            @Override
            public void onDone() {
                taskMap.remove(key);
            }
        });
        taskMap.put(key, task);
        addTask(task);
    }

    /**
     * 取消并移除任务
     *
     * @param task 异步任务
     */
    private void removeAndCancel(OperationTask task, boolean cancelNow) {
        tasks.remove(task);
        // With cancelNow true, a running task is interrupted; with false, it finishes. Either way
        // a task still in the queue will not run.
        task.cancel(cancelNow);
    }


    /**
     * 取消并移除任务
     *
     * @param task      异步任务
     * @param cancelNow 是否立即取消，注意：当该任务已完成或者已经被取消将无效
     */
    public void retrieve(OperationTask task, boolean cancelNow) {
        removeAndCancel(task, cancelNow);
    }

    /**
     * 是否正在处理队列中
     */
    public boolean isInLine(String key) {
        return taskMap.containsKey(key);
    }

    /**
     * 取消并移除任务
     *
     * @param key 保存之前生成的任务的key
     */
    public void retrieve(String key, boolean cancelNow) {
        OperationTask task = taskMap.get(key);
        if (task != null) {
            retrieve(task, cancelNow);
        }
        // The key is removed even when no task is found for it.
        taskMap.remove(key);
    }

    /**
     * 添加任务
     */
    public void post(OperationTask task) {
        addTask(task);
    }

    public void post(final Task task, int... priority) {
        // Only the first priority argument is used; with none given, the priority is 0.
        int realPriority = 0;
        if (priority != null && priority.length > 0) {
            realPriority = priority[0];
        }
        // The Task is wrapped so an exception from runTask is logged by CallableWrapper and the
        // result is null.
        OperationTask operationTask = new OperationTask<>(new YDCallable<Void>() {
            @Override
            public Void call() throws Exception {
                task.runTask();
                return null;
            }
        });
        operationTask.setPriority(realPriority);
        addTask(operationTask);
    }

    /**
     * 添加任务
     *
     * @param key 用于检查任务是否已经存在于处理队列中
     */
    public void post(String key, OperationTask task) {
        addTask(key, task);
    }

    @Override
    public void run() {

        while (true) {
            try {
                OperationTask task = tasks.take();
                if (task != null) {
                    // Running on this thread makes the next take() wait until this task ends;
                    // exceptions inside the task are stored by FutureTask rather than thrown here.
                    task.run();
                }
            } catch (InterruptedException e) {
                if (reportInterrupt) {
                    Logger.error(e);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }
}
