/*
 * Checks two TaskManager behaviours. A task posted from the global executor to the main executor
 * runs on the main thread once the main looper is idled. A serial executor runs its tasks in
 * posting order and keeps going past one that throws.
 */
package im.xinda.youdu.sdk.lib.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

    @Test
    public void taskPostedFromBackgroundRunsOnTheMainLooper() throws Exception {
        // Records the isMainThread result from inside the main-executor task for checking later.
        final List<Boolean> ranOnMain = new ArrayList<>();
        final CountDownLatch posted = new CountDownLatch(1);
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() {
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() {
                        ranOnMain.add(TaskManager.isMainThread());
                    }
                });
                posted.countDown();
            }
        });
        // The latch means the main-executor task is already queued before the looper is idled
        // below.
        assertTrue(posted.await(5, TimeUnit.SECONDS));
        // Robolectric's main looper runs queued work only when idled here, so without this call
        // the list would stay empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), ranOnMain);
    }

    @Test
    public void serialExecutorKeepsOrderAndSurvivesAFailingTask() throws Exception {
        final List<Integer> order = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        TaskExecutor serial = TaskManager.createSerialExecutor("test");
        serial.post(new Task() {
            @Override
            protected void run() {
                order.add(1);
            }
        });
        serial.post(new Task() {
            @Override
            protected void run() throws Exception {
                // This throwing task sits between the other two to show that a failure does not
                // stop the queue.
                throw new Exception("fails");
            }
        });
        serial.post(new Task() {
            @Override
            protected void run() {
                order.add(3);
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The list [1, 3] shows that the first task ran before the third and that the exception in
        // between was absorbed.
        assertEquals(List.of(1, 3), order);
    }
}
