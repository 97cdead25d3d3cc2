/*
 * Drives the SDK's account login against the server started by StandIn. A correct password has to
 * leave the SDK authed with the account from the server's data. A wrong password and an
 * unreachable server each have to post kLoginFailNotification with their own code and leave it
 * unauthed. The second failure changes the saved server setting, so it comes last.
 */
package im.xinda.youdu.sdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.sdk.YouduSDK;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginModelTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void loginWithAccountAndPassword() {
        standIn.login("alice", "alice-pw");

        // These values come from the server's data file, where alice is gid 10001 and "Alice
        // Wang".
        AccountInfo account = ApiWrapper.getInstance().getLastAccountInfo();
        assertTrue(YDLoginModel.isAuthed());
        assertEquals(10001L, account.GetGid());
        assertEquals(standIn.server.buin(), account.GetBuin());
        assertEquals("Alice Wang", account.GetChsName());
        assertEquals(10001L, AppModel.getModelMgr().getYdAccountInfo().getGid());
    }

    @Test
    public void loginFailureIsReportedWithTheServersMessage() throws Exception {
        // The call returns before the outcome. The failure arrives later as
        // kLoginFailNotification, with the server's code and message as its two arguments.
        YouduSDK.loginWithAccount("alice", "not-her-password");
        Object[] failure = standIn.awaitPost("kLoginFailNotification");
        assertEquals(103, failure[0]);
        assertEquals("wrong account or password", failure[1]);
        assertFalse(YDLoginModel.isAuthed());

        // no server at the saved address: the "can't connect" code that offers the server settings
        int nobody;
        // Port 0 lets the system pick a free loopback port. The socket closes at the end of the
        // try, so nothing listens there when the login below tries it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            nobody = socket.getLocalPort();
        }
        // Cleared so that awaitPost waits for the new failure and does not return the earlier 103
        // at once.
        standIn.posted.clear();
        YouduSDK.setServerSetting("127.0.0.1", "", String.valueOf(standIn.server.buin()), String.valueOf(nobody));
        YouduSDK.loginWithAccount("alice", "alice-pw");
        // 302 is the code expected when the saved server cannot be reached.
        assertEquals(302, standIn.awaitPost("kLoginFailNotification")[0]);
        assertFalse(YDLoginModel.isAuthed());
    }
}
