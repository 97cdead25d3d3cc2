/*
 * Checks the search model against data written straight into the local stores, with no login and
 * no server: two users, one session and four messages. Results are collected by a
 * kSearchAllCompleted handler. The setup has to register that handler after the data is written,
 * because awaitResult reads the posts by index, and their order is fixed per search.
 */
package im.xinda.youdu.sdk.model;

import im.xinda.youdu.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import im.xinda.youdu.sdk.datastructure.searchresult.SearchContactItem;
import im.xinda.youdu.sdk.datastructure.searchresult.SearchItem;
import im.xinda.youdu.sdk.datastructure.searchresult.SearchMessageItem;
import im.xinda.youdu.sdk.datastructure.searchresult.SearchNoIndex;
import im.xinda.youdu.sdk.datastructure.tables.MessageIndexInfo;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.storage.DataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchModelTest {

    /**
     * Holds one entry per kSearchAllCompleted post, in arrival order: key, result type and
     * results. The from and count arguments are dropped.
     */
    private final List<Object[]> posted = new ArrayList<>();
    private YDSearchModel searchModel;

    @NotificationHandler(name = "kSearchAllCompleted")
    private void onResultBack(String key, String resultType, List<SearchItem> results, int from, int count) {
        posted.add(new Object[]{key, resultType, results});
    }

    @Before
    public void storeUsersSessionAndMessages() throws Exception {
        // This starts the SDK as the app does. The tests never log in, so search runs over what is
        // written below.
        AppRun.startApp();
        DataManager data = YDApiClient.INSTANCE.getModelManager().getDataManager();
        UserInfo user = new UserInfo();
        user.setGid(7);
        user.setChsName("Zhang Wei");
        user.setAccount("zw");
        UserInfo other = new UserInfo();
        other.setGid(9);
        other.setChsName("Li Na");
        data.getOrgDataSQLiteManager().saveOrUpdate(Arrays.asList(user, other));
        SessionInfo session = new SessionInfo();
        session.setSessionId("s1");
        session.setType(1);
        // Users 7 and 9 are the session members. The member search with an empty keyword expects
        // both.
        session.setMember(Arrays.asList(7L, 9L));
        data.synSaveOrUpdate(session);
        // Session s2 is never stored, so its message matches "zhang" but is expected to be left
        // out of the message results. Message 3 does not match.
        data.synSaveOrUpdateMessageList(Arrays.asList(message("s1", 1, "ask zhang"),
                message("s1", 2, "Zhang said hi"), message("s1", 3, "lunch"),
                message("s2", 4, "zhang in a session not stored")));
        searchModel = YDApiClient.INSTANCE.getModelManager().getSearchModel();
        // Registering last means no post made during setup lands in posted.
        NotificationCenter.scanHandlers(this);
    }

    private static MessageInfo message(String sessionId, long msgId, String text) {
        MessageInfo info = new MessageInfo();
        info.setSessionId(sessionId);
        info.setMsgId(msgId);
        info.setSender(7);
        // The send time grows with the id, so message 2 is newer than message 1. That is the order
        // the newest-first grouping must give.
        info.setSendTime(1000 * msgId);
        // The text goes into the JSON unescaped, so a text passed here must not contain quotes or
        // backslashes.
        info.setContent("{\"msgType\":0,\"text\":[{\"txt\":\"" + text + "\"}]}");
        return info;
    }

    @SuppressWarnings("unchecked")
    private List<SearchItem> awaitResult(int index, String key, String resultType) throws Exception {
        // Runs at most 500 rounds of 10 ms, about 5 s, until the post at index has arrived. If it
        // never arrives, posted.get(index) throws instead of failing with a message.
        for (int i = 0; i < 500 && posted.size() <= index; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(key, posted.get(index)[0]);
        assertEquals(resultType, posted.get(index)[1]);
        return (List<SearchItem>) posted.get(index)[2];
    }

    // the search screen: one post per result type, contacts from the org store, chat records
    // of stored sessions grouped per session (newest first), then "no index" without t_search
    @Test
    public void searchAllFindsStoredUsersAndMessages() throws Exception {
        searchModel.searchAllByKey("zhang", 0, 20);

        // Contacts are post 0, chat records post 4 and "no index" post 6. Only Zhang Wei matches,
        // so Li Na is absent.
        List<SearchItem> contacts = awaitResult(0, "zhang", YDSearchModel.kResultTypeContacts);
        assertEquals(1, contacts.size());
        assertEquals(7, ((SearchContactItem) contacts.get(0)).getUserInfo().getGid());
        List<SearchItem> messages = awaitResult(4, "zhang", YDSearchModel.kResultTypeMessage);
        assertEquals(1, messages.size());
        SearchMessageItem item = (SearchMessageItem) messages.get(0);
        assertEquals("s1", item.getSessionId());
        List<Long> msgIds = new ArrayList<>();
        for (MessageIndexInfo info : item.getMessageIndexInfo()) {
            msgIds.add(info.getMsgId());
        }
        // Both "ask zhang" and "Zhang said hi" match, whatever the case of the letters, and come
        // newest first.
        assertEquals(Arrays.asList(2L, 1L), msgIds);
        List<SearchItem> noIndex = awaitResult(6, "zhang", YDSearchModel.kResultTypNoSearchIndex);
        assertTrue(noIndex.get(0) instanceof SearchNoIndex);
    }

    // an empty keyword: the global search posts nothing, a typed search an empty list, but the
    // members of a session are all listed
    @Test
    public void emptyKeywordPostsNothingOrEmptyExceptSessionMembers() throws Exception {
        // The blank keyword posts nothing, so the typed message search is post 0 and the member
        // search post 1.
        searchModel.searchAllByKey("  ", 0, 20);
        searchModel.searchAllByKeyAndSearchType("", YDSearchModel.kResultTypeMessage, "s1", 0, 20);
        searchModel.searchAllByKeyAndSearchType("", YDSearchModel.kResultTypeSessionMember, "s1", 0, 20);

        assertTrue(awaitResult(0, "", YDSearchModel.kResultTypeMessage).isEmpty());
        // An empty keyword still lists every member of s1, users 7 and 9.
        assertEquals(2, awaitResult(1, "", YDSearchModel.kResultTypeSessionMember).size());
    }
}
