/*
 * Checks session handling between the SDK and other users' devices played by HTTP clients.
 * Sessions opened and written to before login have to be synced and stored with members, titles
 * and unread counts. A rename and a member change made by alice have to reach this device through
 * a push. A group made here has to be renamed, extended and deleted on the server as others see
 * it. Each test logs in as its own user.
 */
package im.xinda.youdu.sdk.model;

import im.xinda.youdu.AppRun.Client;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.item.UISessionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionModelTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Opens a multi-member session as the given client and returns its id from
     * sessInfo.commSession. Arrays.toString prints the ids as "[10002, 10003]", which is also a
     * valid JSON array.
     */
    private String openGroup(Client client, String title, long... members) throws Exception {
        return client.post("/v3/api/jgmsg/client.session.open.multiple",
                JSON.parseObject("{\"req\":{\"title\":\"" + title + "\",\"isGroup\":false,\"member\":" + Arrays.toString(members) + "}}"))
                .getJSONObject("sessInfo").getJSONObject("commSession").getString("sessionId");
    }

    @Test
    public void sessionListIsSyncedAndStoredAfterLogin() throws Exception {
        Client alice = standIn.client("alice", "alice-pw");
        // Alice opens and writes to both sessions before bob logs in, so only the sync after login
        // can bring them to this device.
        String single = alice.openSingle(10002);
        alice.send(single, "hi bob");
        String group = openGroup(alice, "Launch", 10002, 10003);
        alice.send(group, "kick-off at ten");
        alice.send(group, "room 4");

        standIn.login("bob", "bob-pw");

        YDSessionModel sessions = AppModel.getModelMgr().getSessionModel();
        SessionInfo stored = sessions.findSessionInfo(single);
        // The stored members are expected in this order, alice then bob.
        assertEquals(Arrays.asList(10001L, 10002L), stored.getMember());
        assertEquals(2, stored.getMaxMsgId()); // after the data file's "Lunch at noon?"
        assertFalse(stored.isRead());
        assertEquals("Launch", sessions.findSessionInfo(group).getTitle());
        // Three members: alice, who opened the group, and the two she named.
        assertEquals(3, sessions.findSessionInfo(group).getMember().size());

        List<List<UISessionInfo>> lists = new ArrayList<>();
        // The list arrives through the callback. Each delivery is appended, and only the first is
        // read.
        YouduSDK.getSessionList(lists::add);
        standIn.await("session list", () -> !lists.isEmpty());
        Map<String, UISessionInfo> listed = new HashMap<>();
        for (UISessionInfo info : lists.get(0)) {
            listed.put(info.getSessionId(), info);
        }
        // The single chat has one unread message from this test, and the group has alice's two.
        assertEquals(1, listed.get(single).getUnreadSize());
        assertEquals("Launch", listed.get(group).getTitle());
        assertEquals(2, listed.get(group).getUnreadSize());
    }

    @Test
    public void aSessionChangedByAnotherMemberIsUpdatedThroughThePush() throws Exception {
        Client alice = standIn.client("alice", "alice-pw");
        String group = openGroup(alice, "Draft", 10006, 10003);
        standIn.login("frank", "frank-pw");
        YDSessionModel sessions = AppModel.getModelMgr().getSessionModel();
        assertEquals("Draft", sessions.findSessionInfo(group).getTitle());

        alice.post("/v3/api/jgmsg/client.session.update.info", JSON.parseObject("{\"req\":{\"sessionId\":\"" + group + "\",\"title\":\"Final\"}}"));
        alice.post("/v3/api/jgmsg/client.session.update.member", JSON.parseObject("{\"req\":{\"sessionId\":\"" + group + "\",\"add\":[10004]}}"));
        // The wait is on the member count: alice, 10006, 10003 and the added 10004. The title
        // comes from the earlier update call and is checked once the later one has arrived.
        standIn.await("renamed session", () -> sessions.findSessionInfo(group).getMember().size() == 4);
        assertEquals("Final", sessions.findSessionInfo(group).getTitle());
    }

    @Test
    public void groupIsCreatedRenamedExtendedAndRemovedFromTheList() throws Exception {
        standIn.login("grace", "grace-pw");
        YDSessionModel sessions = AppModel.getModelMgr().getSessionModel();
        sessions.createMutipleSession(new ArrayList<>(Arrays.asList(10001L, 10002L)), "Ops");
        Object[] created = standIn.awaitPost("CREATE_MULTIPLE_SESSION_SUCCESS");
        // StandIn records the code as the first argument and the new session as the second. The
        // code 0 is expected here.
        assertEquals(0, created[0]);
        String group = ((SessionInfo) created[1]).getSessionId();

        List<Pair<Boolean, String>> results = new ArrayList<>();
        // Each callback appends a Pair whose first is the success flag. Waiting for one result
        // before the next call keeps rename and member change in that order.
        sessions.pushUpdateTitle(group, "Ops room", results::add);
        standIn.await("renamed", () -> results.size() == 1);
        sessions.pushUpdateMemberForAdd(group, new ArrayList<>(Arrays.asList(10003L)), results::add);
        standIn.await("member added", () -> results.size() == 2);
        assertTrue(results.get(0).first && results.get(1).first);
        JSONObject seenByAlice = standIn.client("alice", "alice-pw").post("/v3/api/jgmsg/client.session.info.list",
                JSON.parseObject("{\"req\":{\"sessionIds\":[\"" + group + "\"]}}")).getJSONArray("sessList").getJSONObject(0);
        assertEquals("Ops room", seenByAlice.getJSONObject("commSession").getString("title"));
        // The server lists the creator 10007 first, then the members in the order they were added.
        assertEquals(Arrays.asList(10007, 10001, 10002, 10003), seenByAlice.getJSONObject("commSession").getJSONArray("member"));

        sessions.deleteSession(group);
        // The first argument of DELETE_SESSION_RESULT is the success flag. After it, grace's
        // session history on the server must no longer list the group.
        assertEquals(true, standIn.awaitPost("DELETE_SESSION_RESULT")[0]);
        assertFalse(standIn.client("grace", "grace-pw").post("/v3/api/jgmsg/client.session.history.snippet",
                JSON.parseObject("{\"req\":{\"from\":0,\"count\":20}}")).getJSONArray("sessList").toString().contains(group));
    }
}
