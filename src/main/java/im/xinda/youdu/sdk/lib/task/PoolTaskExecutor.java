/*
 * Schedules runnables on a ScheduledThreadPoolExecutor and tracks each scheduled Job under its
 * runnable in an identity map, so remove() and stop() can cancel work that has not started.
 * schedule() wraps the runnable in a Job, schedules it and records it under the pending lock. When
 * a Job runs, it first unregisters itself under that same lock, then runs its target and logs any
 * RuntimeException. A runnable posted twice has two Jobs in its list, and remove() cancels both.
 */
package im.xinda.youdu.sdk.lib.task;

import im.xinda.youdu.sdk.lib.log.Logger;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Executor backed by a fixed number of background threads; idle threads exit after a while.
 * With one thread, tasks run one after another in posting order.
 */
abstract class PoolTaskExecutor extends TaskExecutor {

    /**
     * Idle time after which a pool thread exits; core threads are included because of
     * allowCoreThreadTimeOut below.
     */
    private static final long KEEP_ALIVE_SECONDS = 30;

    /**
     * Package-visible so ConcurrentTaskExecutor can start a dedicated long-running thread with the
     * same naming scheme.
     */
    final ThreadFactory threadFactory;
    private final ScheduledThreadPoolExecutor pool;
    // runnable -> its pending jobs, kept so that remove() and stop() can cancel them
    private final Map<Runnable, List<Job>> pending = new IdentityHashMap<>();

    PoolTaskExecutor(String name, int threads) {
        threadFactory = TaskThreadFactoryBuilder.newThreadFactory(name);
        // threads is the core size, and a ScheduledThreadPoolExecutor does not grow beyond its
        // core pool, so this is the most tasks running at once.
        pool = new ScheduledThreadPoolExecutor(threads, threadFactory);
        pool.setKeepAliveTime(KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
        pool.allowCoreThreadTimeOut(true);
        // Cancelled futures leave the work queue at once instead of waiting there until their
        // delay expires, so removed long-delay posts are not held in memory.
        pool.setRemoveOnCancelPolicy(true);
    }

    @Override
    public void post(Runnable runnable) {
        schedule(runnable, 0);
    }

    @Override
    public void postDelayed(Runnable runnable, long delayMillis) {
        // Negative delays are clamped to 0, so they run as soon as possible, like post().
        schedule(runnable, Math.max(0, delayMillis));
    }

    @Override
    public void remove(Runnable runnable) {
        List<Job> jobs;
        synchronized (pending) {
            // The list is taken out under the lock and cancelled outside it; a Job that starts
            // later finds no list and runs its target unaffected.
            jobs = pending.remove(runnable);
        }
        cancel(jobs);
    }

    @Override
    public void stop() {
        // Every pending job is collected before the map is cleared; the pool itself is not shut
        // down, so later posts still run.
        List<Job> jobs = new ArrayList<>();
        synchronized (pending) {
            for (List<Job> list : pending.values()) {
                jobs.addAll(list);
            }
            pending.clear();
        }
        cancel(jobs);
    }

    private void schedule(Runnable runnable, long delayMillis) {
        if (runnable == null) {
            throw new NullPointerException("runnable is null");
        }
        Job job = new Job(runnable);
        // holding the lock keeps the job from running before it is recorded
        synchronized (pending) {
            // The future is assigned before the lock is released, so cancel() never sees a
            // recorded job whose future is still null.
            job.future = pool.schedule(job, delayMillis, TimeUnit.MILLISECONDS);
            List<Job> jobs = pending.get(runnable);
            if (jobs == null) {
                jobs = new ArrayList<>(1);
                pending.put(runnable, jobs);
            }
            jobs.add(job);
        }
    }

    private static void cancel(List<Job> jobs) {
        if (jobs == null) {
            return;
        }
        for (Job job : jobs) {
            // false leaves a job that is already running to finish; cancelling a job that already
            // completed has no effect.
            job.future.cancel(false);
        }
    }

    private final class Job implements Runnable {
        final Runnable target;
        Future<?> future;

        Job(Runnable target) {
            this.target = target;
        }

        @Override
        public void run() {
            synchronized (pending) {
                List<Job> jobs = pending.get(target);
                // Unregistering before the target runs means a runnable that re-posts itself gets
                // a fresh entry, and the list is dropped once empty so the map does not keep the
                // runnable.
                if (jobs != null && jobs.remove(this) && jobs.isEmpty()) {
                    pending.remove(target);
                }
            }
            try {
                target.run();
            } catch (RuntimeException e) {
                // Only RuntimeException is caught here; an Error still propagates to the pool
                // thread.
                Logger.error("runnable " + target.getClass().getName() + " failed", e);
            }
        }
    }
}
