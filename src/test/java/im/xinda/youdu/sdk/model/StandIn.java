package im.xinda.youdu.sdk.model;

import im.xinda.youdu.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.rules.ExternalResource;

import im.xinda.youdu.AppRun.Client;

import server.YouduServer;

/**
 * Test setup: the server stand-in (stubs/server) on a free loopback port, the SDK started as the app
 * does and pointed at it through the saved server setting, the notifications the tests wait for, and
 * a second client that talks to the server over HTTP as another user's device would.
 * Each test logs in as its own user: the SDK keeps its data per account for the whole run.
 */
public class StandIn extends ExternalResource {
    /**
     * Public so tests can read its port and stop it.
     */
    public YouduServer server;
    /** the arguments of each notification posted, by name */
    public final Map<String, List<Object[]>> posted = new ConcurrentHashMap<>();
    /**
     * Names of the notifications in the order they arrived; login checks against this order. It is
     * copy-on-write, so inOrder can copy it while handlers append.
     */
    private final List<String> order = new CopyOnWriteArrayList<>();
    private final Recorder recorder = new Recorder();

    @Override
    protected void before() throws Exception {
        // Port 0 takes a free port. The data file holds the accounts the tests log in with.
        server = new YouduServer(0, "stubs/server/youdu-data.json").start();
        AppRun.startApp();
        // Saved after startApp and before any login, so every login goes to this server.
        YouduSDK.setServerSetting("127.0.0.1", "", String.valueOf(server.buin()), String.valueOf(server.port()));
        NotificationCenter.scanHandlers(recorder);
    }

    @Override
    protected void after() {
        // Handlers are cleared before the account reset, so notifications posted by the reset are
        // not recorded.
        NotificationCenter.clearHandlers(recorder);
        YDLoginModel.getInstance().resetLastAccount(false);
        server.stop();
    }

    /**
     * logs in through the SDK as the app's login page does and waits for the session sync that follows
     * (a sync still running for the account of an earlier test ends before the next one starts)
     */
    public void login(String account, String password) {
        // Index where this login's notifications begin, so ones left from an earlier login cannot
        // satisfy the wait.
        int from = order.size();
        YouduSDK.loginWithAccount(account, password);
        await("login of " + account + " and session sync",
                () -> inOrder(from, "kLoginSuccNotification", "kLoadSessionStart", "kLoadSessionEnd"));
    }

    /**
     * True when names appear in this order at or after from; other notifications may come between
     * them. It reads a copy, so appends during the loop are not seen.
     */
    private boolean inOrder(int from, String... names) {
        List<String> seen = new ArrayList<>(order);
        int next = 0;
        for (int i = from; i < seen.size() && next < names.length; i++) {
            if (seen.get(i).equals(names[next])) {
                next++;
            }
        }
        return next == names.length;
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /** runs the main looper until done holds (20 s at most) */
    public void await(String what, Check done) {
        // The check runs before each wait, so a condition that already holds returns at once.
        long deadline = System.currentTimeMillis() + 20000;
        while (!holds(done)) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            // Runs what was posted to the main looper; the sleep gives background threads time to
            // move on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than ending the wait early.
                throw new AssertionError(e);
            }
        }
    }

    private static boolean holds(Check check) {
        try {
            return check.holds();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** the last arguments posted under name, once it has been posted */
    public Object[] awaitPost(String name) {
        // Returns the latest posting. A post of the same name made earlier in the same test
        // satisfies this wait at once.
        await(name, () -> posted.containsKey(name));
        List<Object[]> list = posted.get(name);
        return list.get(list.size() - 1);
    }

    /** another device: logs in over HTTP, its token goes with each call */
    public Client client(String account, String password) throws Exception {
        return new Client(server, account, password);
    }

    public static String text(String text) {
        return Client.text(text);
    }

    private void record(String name, Object... args) {
        order.add(name);
        // Every posting of a name is kept in order with its arguments.
        posted.computeIfAbsent(name, k -> new ArrayList<>()).add(args);
    }

    /** the SDK's notifications the tests wait for */
    private class Recorder {
        @NotificationHandler(name = "kLoginSuccNotification")
        void loginSucc(Object gid) { record("kLoginSuccNotification", gid); }

        @NotificationHandler(name = "kLoginFailNotification")
        void loginFail(Object code, Object message) { record("kLoginFailNotification", code, message); }

        @NotificationHandler(name = "kLoadSessionStart")
        void sessionsSyncing() { record("kLoadSessionStart"); }

        @NotificationHandler(name = "kLoadSessionEnd")
        void sessionsSynced() { record("kLoadSessionEnd"); }

        @NotificationHandler(name = "kExpandUIDepartmentInfoSuccess")
        void expanded(Object entId, Object dept, Object ok, Object code) { record("kExpandUIDepartmentInfoSuccess", dept, ok); }

        @NotificationHandler(name = "NOTIFICATION_USER_DETAIL")
        void userDetail(Object user, Object fileIds) { record("NOTIFICATION_USER_DETAIL", user); }

        @NotificationHandler(name = "ADD_FAV_MSG_RESULT")
        void favAdded(Object result, Object code) { record("ADD_FAV_MSG_RESULT", result, code); }

        @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
        void groupCreated(Object code, Object session) { record("CREATE_MULTIPLE_SESSION_SUCCESS", code, session); }

        @NotificationHandler(name = "DELETE_SESSION_RESULT")
        void removed(Object ok, Object sessionId) { record("DELETE_SESSION_RESULT", ok, sessionId); }

        @NotificationHandler(name = "FETCH_FAV_MSGS")
        void favs(Object list) { record("FETCH_FAV_MSGS", list); }
    }
}
