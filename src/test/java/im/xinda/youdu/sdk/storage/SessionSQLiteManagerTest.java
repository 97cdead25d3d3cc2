/*
 * Checks that DataManager.synSaveOrUpdate writes a SessionInfo to the account's session storage
 * and that a save carrying a lower version is not applied. The row is read back through a new
 * DataManager built from the same account info, so the check sees what was stored rather than an
 * object already held in memory.
 */
package im.xinda.youdu.sdk.storage;

import im.xinda.youdu.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;

import java.util.Arrays;

import im.xinda.youdu.sdk.impl.YDApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionSQLiteManagerTest {

    private static SessionInfo session(int version, String title) {
        // The session id is fixed, so both saves in the test target the same row; only the version
        // and title differ.
        SessionInfo s = new SessionInfo();
        s.setSessionId("group-1");
        s.setType(1);
        s.setIsGroup(true);
        s.setVersion(version);
        s.setTitle(title);
        s.setMaxMsgId(9);
        s.setActiveTime(1000L);
        s.setMember(Arrays.asList(11L, 12L));
        return s;
    }

    // the session list of the account is kept in its session.Db: a new manager (empty cache) reads it back
    @Test
    public void savedSessionIsReadBackWithItsMembersAndAnOlderVersionDoesNotOverwriteIt() throws Exception {
        AppRun.startApp();
        DataManager dataManager = YDApiClient.INSTANCE.getModelManager().getDataManager();
        assertTrue(dataManager.synSaveOrUpdate(session(3, "Team")));
        // Version 2 is below the stored 3, so the call still returns true, yet the title read
        // below stays "Team".
        assertTrue(dataManager.synSaveOrUpdate(session(2, "Old title")));

        SessionInfo read = new DataManager(dataManager.getYdAccountInfo()).getSessionSQLiteManager()
                .getSessionInfo("group-1", true);
        assertEquals("Team", read.getTitle());
        assertEquals(3, read.getVersion());
        assertTrue(read.isGroup());
        assertEquals(9, read.getMaxMsgId());
        assertEquals(1000L, read.getActiveTime());
        // The member list survives the round trip in order, compared as a List<Long>.
        assertEquals(Arrays.asList(11L, 12L), read.getMember());
    }
}
