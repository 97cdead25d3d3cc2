/*
 * Covers the message model against the server started by StandIn, with other devices played by
 * HTTP clients. A text message from alice is pushed, stored and listed. Reading it here clears it
 * for carol's other device, and a read on that device is pushed back here. Carol's reply reaches
 * alice, and a revoke by alice replaces the stored message. Each step waits on the main looper
 * until the server or the local store shows the change.
 */
package im.xinda.youdu.sdk.model;

import im.xinda.youdu.AppRun.Client;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MsgModelTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Asks the server, as the given device, for its sessions with unread messages from the start.
     * Callers look for a session id in the returned sessList.
     */
    private static JSONObject unreadOf(Client device) throws Exception {
        return device.post("/v3/api/jgmsg/client.session.unread.list.snippet", JSON.parseObject("{\"req\":{\"from\":0}}"));
    }

    @Test
    public void textMessageIsReceivedListedReadAndAnswered() throws Exception {
        standIn.login("carol", "carol-pw");
        YDMessageModel messages = AppModel.getModelMgr().getMsgModel();
        YDSessionModel sessions = AppModel.getModelMgr().getSessionModel();
        Client alice = standIn.client("alice", "alice-pw");
        String sessionId = alice.openSingle(10003);
        long msgId = alice.send(sessionId, "hello carol");

        // pushed, pulled by MsgModel and stored; the chat lists it
        standIn.await("message stored", () -> messages.findMessageInfo(sessionId, msgId) != null);
        assertEquals(10001L, messages.findMessageInfo(sessionId, msgId).getSender());
        List<MessageInfo[]> listed = new ArrayList<>();
        // The listing arrives through a callback whose Pair carries the message array as second.
        // Each call appends one array, so listed.get(0) is the first listing delivered.
        messages.findMessageInfos(sessionId, 0, msgId, (Pair<Boolean, MessageInfo[]> result) -> listed.add(result.second));
        standIn.await("chat listing", () -> !listed.isEmpty());
        assertTrue(listed.get(0)[0].getContent().contains("hello carol"));

        // read here: the server no longer counts it unread for carol's other devices
        Client carolsPc = standIn.client("carol", "carol-pw");
        // Before pushHasRead the session must still be unread for carol's other device, or the
        // check after it would prove nothing.
        assertTrue(unreadOf(carolsPc).getJSONArray("sessList").toString().contains(sessionId));
        sessions.pushHasRead(sessionId);
        standIn.await("read on the server", () -> !unreadOf(carolsPc).getJSONArray("sessList").toString().contains(sessionId));
        assertTrue(sessions.findSessionInfo(sessionId).isRead());

        // read on the other device: the push marks it read here
        long second = alice.send(sessionId, "are you there?");
        // Once the session's highest message id equals the new message's id, the push has reached
        // the session. The session must then be unread again.
        standIn.await("second message", () -> sessions.findSessionInfo(sessionId).getMaxMsgId() == second);
        assertFalse(sessions.findSessionInfo(sessionId).isRead());
        carolsPc.post("/v3/api/jgmsg/client.message.set.has.read",
                JSON.parseObject("{\"req\":{\"sessionId\":\"" + sessionId + "\",\"msgId\":" + second + "}}"));
        standIn.await("read pushed", () -> sessions.findSessionInfo(sessionId).isRead());

        // the answer reaches alice
        messages.sendText(sessionId, "hi alice");
        // Ids 1 to 9 cover the whole chat. Three messages means alice's two texts plus the answer,
        // so the answer has reached the server.
        standIn.await("answer sent", () -> alice.post("/v3/api/jgmsg/client.message.list",
                JSON.parseObject("{\"req\":{\"sessionId\":\"" + sessionId + "\",\"from\":1,\"to\":9}}")).getJSONArray("msgList").size() == 3);
        // The answer is the third message in this chat, so the range 3 to 3 returns only it.
        JSONObject answer = alice.post("/v3/api/jgmsg/client.message.list",
                JSON.parseObject("{\"req\":{\"sessionId\":\"" + sessionId + "\",\"from\":3,\"to\":3}}")).getJSONArray("msgList").getJSONObject(0);
        assertEquals(10003L, answer.getLongValue("sender"));
        // The content on the server is Base64 of UTF-8 JSON with a text array of txt parts, the
        // same shape as the local content checked above.
        JSONArray text = JSON.parseObject(new String(Base64.getDecoder().decode(answer.getString("content")), StandardCharsets.UTF_8)).getJSONArray("text");
        assertEquals("hi alice", text.getJSONObject(0).getString("txt"));
    }

    @Test
    public void messageRevokedByItsSenderIsReplacedThroughTheEventList() throws Exception {
        standIn.login("heidi", "heidi-pw");
        YDMessageModel messages = AppModel.getModelMgr().getMsgModel();
        Client alice = standIn.client("alice", "alice-pw");
        String sessionId = alice.openSingle(10008);
        long msgId = alice.send(sessionId, "wrong chat");
        standIn.await("message stored", () -> messages.findMessageInfo(sessionId, msgId) != null);

        alice.post("/v3/api/jgmsg/client.message.revoke", JSON.parseObject("{\"req\":{\"sessionId\":\"" + sessionId + "\",\"msgId\":" + msgId + "}}"));
        // After the revoke, the stored message keeps its id but its content becomes JSON whose
        // msgType is 20.
        standIn.await("revoked here", () -> JSON.parseObject(messages.findMessageInfo(sessionId, msgId).getContent()).getIntValue("msgType") == 20);
        Client heidisPc = standIn.client("heidi", "heidi-pw");
        // The revoke reaches the SDK through the event list. The test waits until heidi's other
        // device sees that list empty, which it takes as the event having been read here.
        standIn.await("event read", () -> heidisPc.post("/v3/api/jginfo/event.list", new JSONObject()).getJSONArray("events").isEmpty());
    }
}
