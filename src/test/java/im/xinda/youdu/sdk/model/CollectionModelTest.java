/*
 * Checks that favourites come back from the server, newest first, whether a message was favourited
 * on this device or on another device of the same user. Alice sends erin two messages. Once they
 * are stored, the first is favourited through the collection model, and the second is favourited
 * over HTTP from a separate login as erin. A fetch then has to return both messages in that order.
 */
package im.xinda.youdu.sdk.model;

import im.xinda.youdu.AppRun.Client;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

import im.xinda.youdu.sdk.item.ChatMsgInfo;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectionModelTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    @SuppressWarnings("unchecked")
    public void messageIsFavouritedAndListedBack() throws Exception {
        standIn.login("erin", "erin-pw");
        Client alice = standIn.client("alice", "alice-pw");
        String sessionId = alice.openSingle(10005);
        long first = alice.send(sessionId, "price list attached");
        long second = alice.send(sessionId, "and the terms");
        YDMessageModel messages = AppModel.getModelMgr().getMsgModel();
        // Favouriting starts only once the later of the two messages is in the local store, so the
        // SDK has pulled the chat before its ids are used.
        standIn.await("messages stored", () -> messages.findMessageInfo(sessionId, second) != null);

        YDCollectionModel collection = AppModel.getModelMgr().getCollectionModel();
        collection.addCollectForMsg(sessionId, first);
        // StandIn records the result as the first argument of ADD_FAV_MSG_RESULT, and the test
        // expects 1 for the favourite added here.
        assertEquals(1, standIn.awaitPost("ADD_FAV_MSG_RESULT")[0]);
        // favourited on erin's other device
        standIn.client("erin", "erin-pw").post("/v3/api/jginfo/collect.msg.add",
                JSON.parseObject("{\"add\":[{\"sessionId\":\"" + sessionId + "\",\"msgId\":" + second + ",\"timex\":" + System.currentTimeMillis() + "}]}"));

        // The wait holds only after FETCH_FAV_MSGS has been posted exactly twice. awaitPost then
        // returns the arguments of the last of those posts, and that is the list checked below.
        collection.fetchFavMsgs();
        standIn.await("favourites from the server", () -> standIn.posted.containsKey("FETCH_FAV_MSGS")
                && standIn.posted.get("FETCH_FAV_MSGS").size() == 2);
        List<ChatMsgInfo> favourites = (List<ChatMsgInfo>) standIn.awaitPost("FETCH_FAV_MSGS")[0];
        assertEquals(2, favourites.size());
        // The second message was favourited later, with the current time as timex, so it is
        // expected ahead of the first.
        assertEquals(second, favourites.get(0).getMsgId());
        assertEquals(first, favourites.get(1).getMsgId());
    }
}
