/*
 * Manages the signed-in user's collections: frequent users, sessions and departments, favorite
 * messages, workspace apps and shortcuts, app notices, stickers, group announcements and several
 * stored flags. Most public methods post a Task to the global executor. That task calls the
 * collection HTTP manager or the collection data manager through ModelManager, updates in-memory
 * state when the call succeeds, and reports back either as a NotificationCenter string event or as
 * a TaskCallback. Many fetch methods answer twice: first from locally stored data, then again
 * after a server pull. The four id Vectors back the synchronous isFreq* checks;
 * fetchFreqUsersAndSessions fills them, and the add and remove methods keep them in step.
 */
package im.xinda.youdu.sdk.model;

import android.util.LongSparseArray;
import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.datastructure.tables.Attachment;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.NotificationImpl;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.AnnouncementInfo;
import im.xinda.youdu.sdk.item.AppInfo;
import im.xinda.youdu.sdk.item.AppNotice;
import im.xinda.youdu.sdk.item.Banner;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.HelpInfo;
import im.xinda.youdu.sdk.item.StickerInfo;
import im.xinda.youdu.sdk.item.UIDepartmentInfo;
import im.xinda.youdu.sdk.item.UIDepartmentNode;
import im.xinda.youdu.sdk.item.UISessionInfo;
import im.xinda.youdu.sdk.item.UISimpleSessionInfo;
import im.xinda.youdu.sdk.item.UISimpleUserInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.storage.CollectionDataManager;
import im.xinda.youdu.sdk.utils.CommonConfigResult;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.OperationManager.OperationManager;
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask;
import im.xinda.youdu.sdk.utils.OperationManager.YDCallable;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Concrete YDCollectionModel. Its caches, such as appNotices and the frequent-id Vectors, live as
 * long as the instance and are shared by every task it posts.
 */
final public class CollectionModel extends YDCollectionModel {
    /**
     * Sole route to the data managers, the org, session, setting and message models, and the
     * account info used by every operation below.
     */
    private final ModelManager modelMgr;
    /**
     * Frequent user ids answered by isFreqUser. Vector's synchronized methods let worker tasks add
     * and remove ids while other threads query them.
     */
    private final Vector<Long> freqUids = new Vector<>();
    /**
     * Session ids answered by isFreqSession. addSession, addSessions and removeSession change it
     * only on server result 0, and fetchFreqUsersAndSessions fills it from the stored favorite
     * session ids.
     */
    private final Vector<String> freqSessions = new Vector<>();
    private final Vector<String> favoSessions = new Vector<>();
    /**
     * Department ids answered by isFreqDept. Updated only after the server accepts an add or
     * remove, and filled from stored ids by fetchFreqUsersAndSessions.
     */
    private final Vector<Long> freqDeptIds = new Vector<>();
    /**
     * Keeps overlapping fetchFreqUsersAndSessions calls from starting more than one background
     * load. It is set on the calling thread and cleared on the worker by
     * notifyFreqUsersAndSessionReady.
     */
    private boolean isFetchingFreqData = false;
    /**
     * Current per-app notice list. It stays null until onAppNoticesChange or
     * pullAppNoticeAndUpdate loads it, and getAppNoticeCopy returns null while it is still null.
     */
    private List<AppNotice> appNotices;
    /**
     * Cache of the stored phone-identify switch; null means it has not been read from storage yet.
     */
    private Boolean isOpenPhoneIdentify;
    /**
     * Cache of the stored floating vertical position; null means it has not been read from storage
     * yet.
     */
    private Integer phoneIdentifyY;

    /**
     * Protected constructor: instances come from within the package or subclasses, with the
     * ModelManager that supplies every dependency.
     */
    protected CollectionModel(ModelManager modelMgr) {
        this.modelMgr = modelMgr;
    }

    @Override
    public void addFreqUser(final long uid) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The id is added before the request, so isFreqUser already answers true while the
                // call is in flight; a failed request takes it out again.
                freqUids.add(uid);
                boolean isOK = modelMgr.getDataManager().getCollectionHttpManager().addFreqUsers(uid);
                if (!isOK) {
                    // The long is boxed to Long, so this resolves to Vector.remove(Object) and
                    // removes the first equal id, not an element at an index.
                    freqUids.remove(uid);
                }
                // Broadcast as ADD_FREQ_USER_RESULT with payload {uid, isOK}, posted from the
                // global executor thread.
                notifyAddFreqUserResult(uid, isOK);
            }
        });
    }

    @Override
    public void addFreqUsers(final List<Long> uids) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // Converts the list into the Long[] form that the HTTP manager's addFreqUsers
                // takes for a batch.
                Long[] ids = new Long[uids.size()];
                uids.toArray(ids);
                boolean isOK = modelMgr.getDataManager().getCollectionHttpManager().addFreqUsers(ids);
                // Unlike addFreqUser, the batch is cached only after the server accepts it, so a
                // failure leaves freqUids exactly as it was.
                if (isOK) {
                    freqUids.addAll(uids);
                }
                notifyAddFreqUsersResult(isOK);
            }
        });
    }

    @Override
    public void onAppChange(final byte[] content) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // Decodes the bytes with the platform default charset. A null parse result or a
                // missing type ends the task without refreshing anything.
                JSONObject object = JSONObject.parseObject(new String(content));
                if (object == null) {
                    return;
                }

                Integer integer = object.getInteger("type");
                if (integer == null) {
                    return;
                }

                // Type 7 refreshes shortcuts through fetchShortCuts with no callback, and every
                // other type refreshes the app list. Both paths end in fetchApps(true, ...), so
                // the server is queried either way.
                if (integer == 7) {
                    fetchShortCuts(null);
                } else {
                    fetchApps(true, null);
                }
            }
        });
    }

    private void notifyAddFreqUserResult(final long uid, final boolean isOk) {
        // Listeners receive {uid, isOk}, posted from whichever worker thread finished the request.
        NotificationCenter.post("ADD_FREQ_USER_RESULT", new Object[]{uid, isOk});
    }

    private void notifyAddFreqUsersResult(final boolean isOk) {
        // Batch result carries only the success flag, because the ids are not reported back.
        NotificationCenter.post("ADD_FREQ_USERS_RESULT", new Object[]{isOk});
    }

    private void notifyRemoveFreqUserResult(final long uid, final boolean isOk) {
        // Payload is {uid, isOk} for a single removed user.
        NotificationCenter.post("REMOVE_FREQ_USERS_RESULT", new Object[]{uid, isOk});
    }

    @Override
    public void removeUsers(final long uid) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The cached id is dropped only when the server confirms, so after a failed call
                // isFreqUser still answers true.
                boolean isOK = modelMgr.getDataManager().getCollectionHttpManager().removeFreqUsers(uid);
                if (isOK) {
                    freqUids.remove(uid);
                }
                notifyRemoveFreqUserResult(uid, isOK);
            }
        });
    }

    @Override
    public void addSession(final String sessionId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // Result 0 is the only value treated as success. Any other code goes to listeners
                // unchanged in the ADD_FREQ_SESSION_RESULT payload.
                int result = modelMgr.getDataManager().getCollectionHttpManager().addSession(sessionId);
                if (result == 0) {
                    freqSessions.add(sessionId);
                }
                notifyAddFreqSessionResult(sessionId, result);
            }
        });
    }

    @Override
    public void addSessions(final List<String> sessions) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                String[] ids = new String[sessions.size()];
                sessions.toArray(ids);
                // Every id goes out in one request, and all of them are cached together only on
                // result 0.
                int result = modelMgr.getDataManager().getCollectionHttpManager().addSession(ids);
                if (result == 0) {
                    freqSessions.addAll(sessions);
                }
                notifyAddFreqSessionsResult(result);
            }
        });
    }

    @Override
    public void removeSession(final String sessionId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // Calls removeFavoSession on the HTTP manager, and on result 0 takes the id out of
                // freqSessions.
                int result = modelMgr.getDataManager().getCollectionHttpManager().removeFavoSession(sessionId);
                if (result == 0) {
                    freqSessions.remove(sessionId);
                }
                notifyRemoveFreqSessionResult(sessionId, result);
            }
        });
    }

    private void notifyRemoveFreqSessionResult(final String sessionId, final int result) {
        // Payload is {sessionId, result}, where result is the raw int code from the server call.
        NotificationCenter.post("REMOVE_FREQ_SESSION_RESULT", new Object[]{sessionId, result});
    }

    @Override
    public void addDepartment(final long deptId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The department is cached only after the server accepts it, then reported as
                // ADD_FREQ_DEPT_RESULT.
                boolean isOK = modelMgr.getDataManager().getCollectionHttpManager().addDepartment(deptId);
                if (isOK) {
                    freqDeptIds.add(deptId);
                }
                notifyAddFreqDeptResult(deptId, isOK);
            }
        });
    }

    @Override
    public void addDepartments(final List<Long> deptList) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // Same batch pattern as addFreqUsers: an array request, then addAll only on
                // success.
                Long[] depts = new Long[deptList.size()];
                deptList.toArray(depts);
                boolean isOK = modelMgr.getDataManager().getCollectionHttpManager().addDepartment(depts);
                if (isOK) {
                    freqDeptIds.addAll(deptList);
                }
                notifyAddFreqDeptsResult(isOK);
            }
        });
    }

    private void notifyAddFreqDeptResult(final long deptId, final boolean isOk) {
        NotificationCenter.post("ADD_FREQ_DEPT_RESULT", new Object[]{deptId, isOk});
    }

    private void notifyAddFreqDeptsResult(final boolean isOk) {
        NotificationCenter.post("ADD_FREQ_DEPTS_RESULT", new Object[]{isOk});
    }

    private void notifyAddFreqSessionResult(final String sessionId, final int result) {
        // Payload is {sessionId, result}, where 0 means the session was added.
        NotificationCenter.post("ADD_FREQ_SESSION_RESULT", new Object[]{sessionId, result});
    }

    private void notifyAddFreqSessionsResult(final int result) {
        // ADD_FREQ_SESSIONS_RESULT is not declared in this class, so it is inherited through
        // YDCollectionModel; the payload holds only the int result.
        NotificationCenter.post(ADD_FREQ_SESSIONS_RESULT, new Object[]{result});
    }

    @Override
    public void removeDepartments(final long deptId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The id is dropped from freqDeptIds only when the server confirms the removal;
                // the result goes out as REMOVE_FREQ_DEPTS_RESULT.
                boolean isOK = modelMgr.getDataManager().getCollectionHttpManager().removeFreqDept(deptId);
                if (isOK) {
                    freqDeptIds.remove(deptId);
                }
                notifyRemoveFreqDeptResult(deptId, isOK);
            }
        });
    }

    private void notifyRemoveFreqDeptResult(final long deptId, final boolean isOK) {
        NotificationCenter.post("REMOVE_FREQ_DEPTS_RESULT", new Object[]{deptId, isOK});
    }

    @Override
    public void fetchFavoriteUsers(final TaskCallback<ArrayList<UISimpleUserInfo>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // Answers twice: first from stored ids so the UI can render at once, then from the
                // server list. Unlike the session and department fetches, the second answer is
                // sent even when nothing changed.
                List<Long> uids = modelMgr.getDataManager().getCollectionDataManager().getFreqUsers();
                notifyFetchFavoriteUsers(uids, callback);
                uids = modelMgr.getDataManager().getCollectionHttpManager().getFreqUsers();
                notifyFetchFavoriteUsers(uids, callback);
            }
        });
    }

    private void notifyFetchFavoriteUsers(List<Long> uids, final TaskCallback<ArrayList<UISimpleUserInfo>> callback) {
        // The org store returns a LongSparseArray keyed by gid. LongSparseArray keeps its keys
        // sorted, so results come out in ascending gid order rather than in the order of uids.
        LongSparseArray<UserInfo> userInfos = modelMgr.getDataManager().getOrgDataSQLiteManager().getUserInfosMapByGids(uids, false);
        final ArrayList<UISimpleUserInfo> results = new ArrayList<>(userInfos.size());
        for (int i = 0; i < userInfos.size(); i++) {
            UserInfo userInfo = userInfos.valueAt(i);
            // Deleted users are dropped here, so the result list can be shorter than the id list.
            if (!userInfo.isDeleted()) {
                results.add(UISimpleUserInfo.Companion.create(userInfo));
            }
        }
        // Lookup and filtering run on the worker thread; only the callback hop goes to the main
        // executor, and a null callback is allowed.
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                if (callback != null) {
                    callback.onFinished(results);
                }
            }
        });
    }

    /**
     * Turns session ids into SessionInfo rows through getSessionList, which may pull and save
     * sessions not stored locally. With isRTXOnly set, that list is replaced by every locally
     * stored session before filtering, so the result is all local group sessions whatever ids were
     * passed.
     */
    private List<SessionInfo> filterFrequentSessions(List<String> sessions, boolean isRTXOnly) {
        List<SessionInfo> sessionInfos = getSessionList(sessions);
        if (isRTXOnly) {
            sessionInfos = modelMgr.getDataManager()
                    .getSessionSQLiteManager()
                    .getSessionInfosListWithoutFilter();
        }
        for (int index = 0; index < sessionInfos.size(); ++index) {
            SessionInfo sessionInfo = sessionInfos.get(index);
            // In RTX-only mode keep only group sessions.
            if (isRTXOnly && !sessionInfo.isGroup()) {
                sessionInfos.remove(sessionInfo);
                // Stepping the index back after a removal makes the loop re-check the slot the
                // next element shifted into. Example: with [g1, p1, p2, g2], index 1 removes p1,
                // the index returns to 1, and p2 is checked next instead of being skipped.
                --index;
            }
        }

        return sessionInfos;
    }

    @Override
    public void fetchFrequentSessions(final boolean isRTXOnly, final TaskCallback<List<UISessionInfo>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The first answer comes from the stored frequent ids, so the list shows before
                // any network call.
                List<String> sessions = modelMgr.getDataManager().getCollectionDataManager().getFrequentSessionIds();
                List<SessionInfo> sessionInfos = filterFrequentSessions(sessions, isRTXOnly);
                notifyFetchSessionInfos(sessionInfos, callback);

                List<String> tempSessions = modelMgr.getDataManager().getCollectionHttpManager().getFreqSessions();
                // When the server list is null, the local answer stands and no second callback is
                // made.
                if (tempSessions == null) {
                    return;
                }

                // The lists count as equal when their sizes match and every server id is found
                // locally; order is ignored. Example: local [a, b] and server [b, a] are equal, so
                // no second callback is sent; server [a, c] differs and triggers a refresh.
                boolean isEqual = false;
                if (tempSessions.size() == sessions.size()) {
                    isEqual = true;
                    for (String sessionId : tempSessions) {
                        if (!sessions.contains(sessionId)) {
                            isEqual = false;
                            break;
                        }
                    }
                }

                if (isEqual) {
                    return;
                }

                // Only a differing server list is converted and delivered as the second answer.
                sessionInfos = filterFrequentSessions(tempSessions, isRTXOnly);
                notifyFetchSessionInfos(sessionInfos, callback);
            }
        });
    }

    @Override
    public void fetchAllMultiSessions(final TaskCallback<List<UISimpleSessionInfo>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // Keeps only rows whose isSession() is true and sends them sorted by pinyin. There
                // is no server round, so the callback fires once.
                List<SessionInfo> sessionInfos = modelMgr.getDataManager().getSessionSQLiteManager().getSessionInfosList();
                List<SessionInfo> groupInfos = new ArrayList<>();
                for (SessionInfo sessionInfo : sessionInfos) {
                    if (!sessionInfo.isSession()) {
                        continue;
                    }
                    groupInfos.add(sessionInfo);
                }
                notifyUISimpleSessionInfo(groupInfos, callback);
            }
        });
    }

    @Override
    public void fetchRTXSession(TaskCallback<List<UISessionInfo>> callback) {
        // RTX sessions are the frequent-session fetch in RTX-only mode, which yields all locally
        // stored group sessions.
        fetchFrequentSessions(true, callback);
    }

    @Override
    public void fetchEntSession(final boolean rtxOnly, final TaskCallback<List<UISimpleSessionInfo>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // Same two-phase pattern as fetchFrequentSessions but without the equality check:
                // whenever the server returns a list, the callback fires again.
                List<String> sessions = modelMgr.getDataManager().getCollectionDataManager().getFrequentSessionIds();
                List<SessionInfo> sessionInfos = filterFrequentSessions(sessions, rtxOnly);
                notifyUISimpleSessionInfo(sessionInfos, callback);

                sessions = modelMgr.getDataManager().getCollectionHttpManager().getFreqSessions();
                if (sessions == null) {
                    return;
                }

                sessionInfos = filterFrequentSessions(sessions, rtxOnly);
                notifyUISimpleSessionInfo(sessionInfos, callback);
            }
        });
    }

    @Override
    public void fetchFavSession(final TaskCallback<List<UISimpleSessionInfo>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                // Favorite sessions read getFavSessionIds locally and getFavSessions from the
                // server, always with RTX filtering off.
                List<String> sessions = modelMgr.getDataManager().getCollectionDataManager().getFavSessionIds();
                List<SessionInfo> sessionInfos = filterFrequentSessions(sessions, false);
                notifyUISimpleSessionInfo(sessionInfos, callback);

                sessions = modelMgr.getDataManager().getCollectionHttpManager().getFavSessions();
                // A null server list ends the task after the local answer.
                if (sessions == null) {
                    return;
                }

                sessionInfos = filterFrequentSessions(sessions, false);
                notifyUISimpleSessionInfo(sessionInfos, callback);
            }
        });
    }

    /**
     * Resolves ids against the full local session table and removes each matched id from the
     * caller's list, so only unknown ids are left for the server pull. Results keep database
     * order, followed by the pulled sessions. Example: for ids [a, b, c] with a and c stored, it
     * returns [a, c] plus what pullSessionList gives for [b], and the caller's list ends as [b].
     */
    private List<SessionInfo> getSessionList(List<String> sessions) {
        List<SessionInfo> sessionInfos = new ArrayList<>(sessions.size());
        List<SessionInfo> sessionInfoListFromDB = modelMgr.getDataManager().getSessionSQLiteManager().getSessionInfosListWithoutFilter();
        for (SessionInfo sessionInfoFromDB : sessionInfoListFromDB) {
            // An id listed twice is matched once: remove takes out only its first occurrence, so
            // the duplicate stays and goes on to the server pull.
            if (sessions.contains(sessionInfoFromDB.getSessionId())) {
                sessionInfos.add(sessionInfoFromDB);
                sessions.remove(sessionInfoFromDB.getSessionId());
            }
        }
        // fetch session info from residual sessions
        if (!sessions.isEmpty()) {
            List<SessionInfo> sessionInfoList = modelMgr.getDataManager().getSessionSQLiteManager().pullSessionList(sessions);

            try {
                // Pulled sessions are saved before being returned so later lookups find them
                // locally. A save failure is only logged, and the pulled rows are still returned.
                modelMgr.getDataManager().synSaveSessionList(sessionInfoList);
            } catch (Exception e) {
                Logger.error(e);
            }

            sessionInfos.addAll(sessionInfoList);
        }
        return sessionInfos;
    }

    private void notifyUISimpleSessionInfo(List<SessionInfo> sessionInfoList, final TaskCallback<List<UISimpleSessionInfo>> callback) {
        final List<UISimpleSessionInfo> uiSessionInfoList = new ArrayList<>(sessionInfoList.size());

        for (SessionInfo info : sessionInfoList) {
            // The sort key comes from the raw title, while the displayed title comes from
            // UIModel.getTitleName, with null mapped to an empty string.
            String pinyin = Utils.getPinyinForSort(info.getTitle());
            String titleName = UIModel.getTitleName(info);
            if (titleName == null || titleName.length() == 0) {
                titleName = "";
            }
            UISimpleSessionInfo uiSessionInfo = new UISimpleSessionInfo();
            uiSessionInfo.setTitle(titleName);
            uiSessionInfo.setType(info.getType());
            uiSessionInfo.setSessionId(info.getSessionId());
            uiSessionInfo.setPinyin(pinyin);
            uiSessionInfoList.add(uiSessionInfo);
        }

        // Entries with empty pinyin sort after all others; other keys compare lexicographically.
        // Example: keys "", "li", "an" end up in the order "an", "li", "".
        Collections.sort(uiSessionInfoList, new Comparator<UISimpleSessionInfo>() {
            @Override
            public int compare(UISimpleSessionInfo lhs, UISimpleSessionInfo rhs) {
                if (lhs.getPinyin().length() == 0 && rhs.getPinyin().length() == 0) {
                    return 0;
                } else if (lhs.getPinyin().length() == 0) {
                    return 1;
                } else if (rhs.getPinyin().length() == 0) {
                    return -1;
                } else {
                    return lhs.getPinyin().compareTo(rhs.getPinyin());
                }
            }
        });
        // The callback must be non-null here, because it is called on the main executor without a
        // null check.
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                callback.onFinished(uiSessionInfoList);
            }
        });
    }

    /**
     * Builds full UISessionInfo rows and reads each session's mute flag from the setting model.
     */
    private void notifyFetchSessionInfos(List<SessionInfo> sessionInfoList, final TaskCallback<List<UISessionInfo>> callback) {
        final List<UISessionInfo> uiSessionInfoList = new ArrayList<>(sessionInfoList.size());

        for (SessionInfo info : sessionInfoList) {
            String titleName = UIModel.getTitleName(info);
            if (titleName == null || titleName.length() == 0) {
                titleName = "";
            }

            uiSessionInfoList.add(new UISessionInfo(info.getSessionId(), 0, titleName, info.getOtherGid(), "", "",
                    info.getActiveTime(), info.getUnreadSize(), modelMgr.getSettingModel().isSlientSession(info.getSessionId()), false, info.getType(), info.getRecoverTime()));
        }

        // Sorts by display title with String.compareTo, which compares UTF-16 code units rather
        // than pinyin, so the order differs from the simple session lists.
        Collections.sort(uiSessionInfoList, new Comparator<UISessionInfo>() {
            @Override
            public int compare(UISessionInfo lhs, UISessionInfo rhs) {
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        });

        TaskManager.getMainExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                callback.onFinished(uiSessionInfoList);
            }
        });
    }

    @Override
    public void fetchFavoriteDepartments(final TaskCallback<UIDepartmentNode> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The stored department ids give the first answer.
                List<Long> depts = modelMgr.getDataManager().getCollectionDataManager().getFrequentDeptIds();
                notifyFetchFavoriteDepts(depts, callback);

                List<Long> tempDepts = modelMgr.getDataManager().getCollectionHttpManager().getFreqDeptIds();
                boolean isEqual = false;
                // Same order-insensitive comparison as the session fetch. Example: local [3, 5]
                // and server [5, 3] match, so there is no second callback; server [3, 7] differs
                // and is delivered.
                if (tempDepts.size() == depts.size()) {
                    isEqual = true;
                    for (Long deptId : tempDepts) {
                        if (!depts.contains(deptId)) {
                            isEqual = false;
                            break;
                        }
                    }
                }

                if (isEqual) {
                    return;
                }

                notifyFetchFavoriteDepts(tempDepts, callback);
            }
        });
    }

    private void notifyFetchFavoriteDepts(List<Long> deptIds, final TaskCallback<UIDepartmentNode> callback) {
        // Wraps the favorite departments under a root with id -1, so the UI receives one node
        // whose children are the departments that findUIDepartmentList(0, deptIds) returns.
        final UIDepartmentInfo departmentInfo = new UIDepartmentInfo();
        departmentInfo.setDeptId(-1);
        departmentInfo.setDepartments(modelMgr.getOrgModel().findUIDepartmentList(0, deptIds));

        final UIDepartmentNode node = UIDepartmentNode.Companion.create(departmentInfo);
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                if (callback != null) {
                    callback.onFinished(node);
                }
            }
        });
    }

    @Override
    public void addCollectForMsg(final String sessionId, final long msgId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                int result;
                // A fresh client id tags this request, so the error code for this exact call can
                // be read back through modelMgr.getErrorCode afterwards.
                String clientId = UUID.randomUUID().toString();
                boolean isFav = modelMgr.getDataManager().getCollectionDataManager().isFavMsg(sessionId, msgId);
                // A message already favorited locally short-circuits with result 4 and no request.
                // Otherwise the server's result is used, and only result 1 writes the collection
                // time into the search data.
                if (isFav) {
                    result = 4;
                } else {
                    // The same timestamp goes to the server and into local storage, so both sides
                    // record the same collection time.
                    long collectionTime = System.currentTimeMillis();
                    result = modelMgr.getDataManager().getCollectionHttpManager().addCollectMessage(sessionId, msgId, collectionTime, clientId);
                    if (result == 1) {
                        modelMgr.getDataManager().updateCollectionTimeToSearch(sessionId, msgId, collectionTime);
                    }
                }
                // Payload is {result, errorCode}. When no request was sent, the error code is
                // still looked up by the unused client id.
                notifyAddFavMsgResult(result, modelMgr.getErrorCode(clientId));
            }
        });
    }

    private void notifyAddFavMsgResult(final int ret, int errorCode) {
        NotificationCenter.post("ADD_FAV_MSG_RESULT", new Object[]{ret, errorCode});
    }

    @Override
    public void removeFavMsg(final String sessionId, final long msgId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                JSONObject collectionMessage = new JSONObject();
                // The removal request identifies the message only by sessionId and msgId inside a
                // JSON object.
                collectionMessage.put("sessionId", sessionId);
                collectionMessage.put("msgId", msgId);
                boolean result = modelMgr.getDataManager().getCollectionHttpManager().remCollectMsg(collectionMessage);
                if (result) {
                    // A collection time of 0 marks the message as no longer collected in the
                    // search data.
                    modelMgr.getDataManager().updateCollectionTimeToSearch(sessionId, msgId, 0);
                }
                // Payload is {sessionId, msgId, result}, where result is the boolean outcome of
                // the server call.
                notifiRemoveFavMsg(sessionId, msgId, result);
            }
        });
    }

    private void notifiRemoveFavMsg(final String sessionId, final long msgId, final boolean result) {
        NotificationCenter.post("REMOVE_FAV_MSG_RESULT", new Object[]{sessionId, msgId, result});
    }

    @Override
    public void fetchFavMsgs() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // Local favorites go out first; the server list then produces a second
                // FETCH_FAV_MSGS event. Only the server pass fetches message bodies that are
                // missing locally.
                List<JSONObject> collectionMessages = modelMgr.getDataManager().getCollectionDataManager().getFavMsgs();
                List<Pair<MessageInfo, Long>> msgs = getMessageInfoAndTimePairs(collectionMessages, false);
                notifyFetchFavMsgs(msgs);

                collectionMessages = modelMgr.getDataManager().getCollectionHttpManager().getFavMsg();
                msgs = getMessageInfoAndTimePairs(collectionMessages, true);
                notifyFetchFavMsgs(msgs);
            }
        });
    }

    /**
     * Resolves {sessionId, msgId, timex} entries into pairs of message and collection time. It
     * relies on getMessageInfos returning one slot per requested pair, in the same order and with
     * null for messages not stored, because backends and messageInfos are walked with the same
     * index.
     */
    private List<Pair<MessageInfo, Long>> getMessageInfoAndTimePairs(List<JSONObject> backends, boolean fromNetwork) {
        List<Pair<MessageInfo, Long>> msgs = new ArrayList<>();
        List<Pair<String, Long>> pairList = new ArrayList<>();
        for (JSONObject shadowInfo : backends) {
            String sessionId = (String) shadowInfo.get("sessionId");
            // msgId is parsed from its string form, so both numeric and string JSON values are
            // accepted; a missing msgId throws and ends the task.
            long msgId = Long.parseLong(shadowInfo.get("msgId").toString());
            pairList.add(new Pair<>(sessionId, msgId));
        }
        List<MessageInfo> messageInfos = modelMgr.getDataManager().getMessageSQLiteManager().getMessageInfos(pairList);
        final List<MessageInfo> messages = new ArrayList<>();
        for (int pIndex = 0; pIndex < backends.size(); ++pIndex) {
            MessageInfo msg = messageInfos.get(pIndex);
            // Missing messages are pulled one at a time, and only for server data. For local data
            // they are skipped, so the local answer can be shorter than the stored list.
            if (msg == null && fromNetwork) {
                String sessionId = (String) backends.get(pIndex).get("sessionId");
                long msgId = Long.parseLong(backends.get(pIndex).get("msgId").toString());
                msg = modelMgr.getDataManager().getMessageSQLiteManager().pullMessage(sessionId, msgId);
                if (msg != null) {
                    // Only freshly pulled messages are collected for saving; messages already
                    // stored are not rewritten.
                    messages.add(msg);
                }

            }

            if (msg != null) {
                // timex is read with getLongValue, so a missing value becomes 0 and sorts last in
                // notifyFetchFavMsgs.
                long collecTime = backends.get(pIndex).getLongValue("timex");
                msgs.add(new Pair<>(msg, collecTime));
            }
        }

        // Saves the pulled messages in one batch after the loop; on the local pass this list is
        // empty.
        modelMgr.getDataManager().saveOrUpdateMessageList(messages);
        return msgs;
    }

    @Override
    public void sendHotList() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // An empty hot list ends the cycle: nothing is sent and no follow-up is scheduled,
                // so reporting resumes only when sendHotList is called again.
                if (modelMgr.getDataManager().getCollectionDataManager().getmHotList().size() == 0) {
                    return;
                }

                modelMgr.getDataManager().getCollectionHttpManager().sendHotList();
                modelMgr.getDataManager().getCollectionDataManager().getmHotList().clear();

                // Schedules the next run 10 × 60 × 1000 = 600000 ms (ten minutes) later through
                // the main executor; that run posts back to the global executor.
                TaskManager.getMainExecutor().postDelayed(new Task() {
                    @Override
                    public void run() throws Exception {
                        sendHotList();
                    }
                }, 10 * 60 * 1000);
            }
        });
    }

    @Override
    public AppInfo findAppInfo(String appId, boolean isWork) {
        return modelMgr.getDataManager().getCollectionDataManager().findAppInfo(appId, isWork);
    }

    @Override
    public void onAppNoticesChange(final byte[] content) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                try {
                    // On first use the stored notices are loaded, and a null result becomes an
                    // empty list so the upsert below always has a list to work on.
                    if (appNotices == null) {
                        appNotices = modelMgr.getDataManager().getCollectionDataManager().getAppNotices();
                    }
                    if (appNotices == null) {
                        appNotices = new ArrayList<>();
                    }
                    // The payload is UTF-8 JSON with appId, count and tip. count becomes 0 when
                    // missing, because getIntValue is used.
                    JSONObject jsonObject = JSONObject.parseObject(new String(content, StandardCharsets.UTF_8));
                    AppNotice appNotice = new AppNotice();
                    appNotice.setAppId(jsonObject.getString("appId"));
                    appNotice.setCount(jsonObject.getIntValue("count"));
                    appNotice.setTip(jsonObject.getString("tip"));
                    // A notice without an appId cannot be matched to an app, so it is dropped
                    // before the list is touched.
                    if (appNotice.getAppId() == null) {
                        return;
                    }

                    // Upsert by app id: an existing notice for the same app is replaced in place,
                    // otherwise the new one is appended. Example: notices [A:2, B:1] plus an
                    // incoming B:5 give [A:2, B:5].
                    boolean isFound = false;
                    for (int i = 0; i < appNotices.size(); i++) {
                        AppNotice tempAppNotice = appNotices.get(i);
                        if (tempAppNotice.getAppId().equals(appNotice.getAppId())) {
                            appNotices.set(i, appNotice);
                            isFound = true;
                            break;
                        }
                    }

                    if (!isFound) {
                        appNotices.add(appNotice);
                    }

                    // Listeners receive the shared list object itself; use getAppNoticeCopy when a
                    // filtered snapshot is needed.
                    NotificationCenter.post("APP_NOTICES_CHANGES", new Object[]{appNotices});

                    // 获取当前用户语言环境的提示
                    String tip = LanguageUtil.getString(R.string.app_notice);
                    // Uses the localized generic text as the title when the app is unknown,
                    // otherwise the app's name; the title goes to the system notification.
                    AppInfo notisInfo = modelMgr.getCollectionModel().findAppInfo(appNotice.getAppId(), true);
                    if (notisInfo != null) {
                        tip = notisInfo.getAppName();
                    }

                    // The notification implementation is optional; when none is registered, only
                    // the in-app event is posted.
                    NotificationImpl notificationImpl = YDApiClient.INSTANCE.getNotificationImpl();
                    if (notificationImpl != null) {
                        notificationImpl.onAppNotice(appNotice, tip);
                    }
                } catch (Exception e) {
                    // Any exception, including one from a malformed payload, is logged and not
                    // rethrown.
                    Logger.error(e);
                }
            }
        });
    }

    @Override
    public void hideInvalidApps(List<AppInfo> appInfos) {
        // Filters the list in place and returns nothing, so callers keep using the same list
        // object; a null list is left alone.
        if (appInfos == null) {
            return;
        }
        CollectionDataManager collectionDataManager = modelMgr.getDataManager().getCollectionDataManager();
        List<AppInfo> localInfos = collectionDataManager.getAppInfos(false);

        for (int index = 0; index < appInfos.size(); index++) {
            AppInfo info = appInfos.get(index);

            // Types 7 through 10 are always removed. Types 0, 1, 2 and 11 go through the
            // visibility check below, and every other type is kept as is. index-- re-checks the
            // slot the next element shifted into.
            if (info.getAppType() == 7 || info.getAppType() == 8 || info.getAppType() == 9 || info.getAppType() == 10) {
                appInfos.remove(index);
                index--;
            } else if (info.getAppType() == 2 || info.getAppType() == 1 || info.getAppType() == 0 || info.getAppType() == 11) {
                boolean isHide = false;

                // Entries are hidden for an empty id or for the app name "task" in any letter
                // case, before any local lookup.
                if (StringUtils.isEmptyOrNull(info.getAppId())) {
                    isHide = true;
                } else if ("task".equalsIgnoreCase(info.getAppName())) {
                    isHide = true;
                } else {
                    boolean isEnable = false;
                    if (localInfos != null) {
                        for (AppInfo localInfo : localInfos) {
                            // The first local entry with the same id decides visibility through
                            // its enabled flag, and info.copy is called with that local entry.
                            if (info.getAppId().equals(localInfo.getAppId())) {
                                isEnable = localInfo.isEnable();
                                info.copy(localInfo);
                                break;
                            }
                        }
                    }

                    // isEnable starts false, so an app with no local match stays hidden, and when
                    // localInfos is null every app of these types is hidden.
                    isHide = !isEnable;
                }


                if (isHide) {
                    appInfos.remove(index);
                    index--;
                }
            }
        }

        // Removes entries that are null or have a null id, then, for each remaining entry, the
        // inner scan removes the first later entry with the same app id and stops. Example: [A, B,
        // A] becomes [A, B].
        for (int i = 0; i < appInfos.size(); i++) {
            AppInfo entApp = appInfos.get(i);
            if (entApp == null || entApp.getAppId() == null) {
                appInfos.remove(i);
                i--;
                continue;
            }
            for (int j = i + 1; j < appInfos.size(); j++) {
                AppInfo entAppInfo = appInfos.get(j);
                if (entAppInfo == null || entAppInfo.getAppId() == null) {
                    continue;
                }
                if (entApp.getAppId().equals(entAppInfo.getAppId())) {
                    appInfos.remove(j);
                    break;
                }
            }
        }
    }

    @Override
    public void setAppRead(String appId) {
        modelMgr.getDataManager().getCollectionDataManager().setAppReaded(appId);
    }

    @Override
    public List<AppInfo> getLocalShortCuts() {
        // Reads the shortcut group stored under the per-account key and filters it in place; the
        // first element of the pair is not used.
        String key = getShortcutKey();
        Pair<?, List<AppInfo>> pair = modelMgr.getDataManager().getCollectionDataManager().getAppListByGroupId(key);
        hideInvalidApps(pair.second);

        return pair.second;
    }

    @Override
    public void fetchLocalShortCuts(final TaskCallback<List<AppInfo>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // With no callback there is nothing to deliver, so the local read is skipped.
                if (callback == null) {
                    return;
                }
                // Reads and filters on the worker thread, then delivers the list on the main
                // executor.
                final List<AppInfo> appInfos = getLocalShortCuts();
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.onFinished(appInfos);
                    }
                });
            }
        });
    }

    private String getShortcutKey() {
        // Key format is shortcut_group:<buin>:<gid>, giving each account in each enterprise its
        // own shortcut list. resetShortcuts saves under the same key.
        return "shortcut_group:" + modelMgr.getYdAccountInfo().getBuin() + ":" + modelMgr.getYdAccountInfo().getGid();
    }

    @Override
    public void findHtmlApp() {
        // Finds the sysHtmlDeskAssistant app in the stored app list and broadcasts the lookup
        // result as kNotificationHtmlAppUpdated.
        List<AppInfo> appInfos = getAppInfos();
        AppInfo appInfo = UIModel.findAppInfo(appInfos, "sysHtmlDeskAssistant");
        NotificationCenter.post("kNotificationHtmlAppUpdated", new Object[]{appInfo});
    }

    @Override
    public void fetchShortCuts(final TaskCallback<List<AppInfo>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // Delegates to fetchApps with force set, so the callback can fire twice: once with
                // local apps and once after the server pull.
                fetchApps(true, new TaskCallback<List<AppInfo>>() {
                    @Override
                    public void onFinished(List<AppInfo> appInfos) {
                        TaskManager.getMainExecutor().post(new Task() {
                            @Override
                            protected void run() throws Exception {
                                if (callback != null) {
                                    if (appInfos != null) {
                                        // 排序，官方应用往后排列
                                        Collections.sort(appInfos, new Comparator<AppInfo>() {
                                            @Override
                                            public int compare(AppInfo o1, AppInfo o2) {
                                                // XOR is true when exactly one of the two is a
                                                // system app, and that one sorts after the other;
                                                // otherwise AppInfo's own compareTo decides.
                                                if (o1.isSystem() ^ o2.isSystem()) {
                                                    return o1.isSystem() ? 1 : -1;
                                                }
                                                return o1.compareTo(o2);
                                            }
                                        });
                                    }
                                    // The callback receives the list even when it is null; only a
                                    // null callback skips delivery.
                                    callback.onFinished(appInfos);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void resetShortcuts(final List<AppInfo> shortcuts) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The change event, with true as its second element, is posted before the config
                // write, so listeners see the new list before it is saved.
                NotificationCenter.post("SHORTCUT_CHANGED", new Object[]{shortcuts, true});
                modelMgr.getDataManager().getCommonConfigManager().setCommonCfg(getShortcutKey(), toShortcutString(shortcuts));
            }
        });
    }

    /**
     * Null or empty input serializes to "[]", so saving no shortcuts stores an empty JSON array
     * rather than skipping the write.
     */
    private String toShortcutString(List<AppInfo> appInfos) {
        JSONArray array = new JSONArray();
        if (appInfos == null || appInfos.isEmpty()) {
            return array.toJSONString();
        }

        for (AppInfo appInfo : appInfos) {
            // Each app contributes the JSON object from its toShortcutJsonObject, keeping list
            // order.
            array.add(appInfo.toShortcutJsonObject());
        }

        return array.toJSONString();
    }

    @Override
    public void getCompanyBanner() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // A locally stored banner is posted first, when one exists.
                Banner banner = modelMgr.getDataManager().getCollectionDataManager().getBanner();
                if (banner != null) {
                    NotificationCenter.post("kFetchCompanyBanner", new Object[]{banner});
                }

                // Then asks common config for ydEntAppWorkPanel with true as the second argument.
                // A second kFetchCompanyBanner is posted only on HTTP_OK; any other code leaves
                // the earlier answer, or none, as final.
                CommonConfigResult result = modelMgr.getDataManager().getCommonConfigManager().getCommonCfg("ydEntAppWorkPanel", true);
                if (result.code == CommonConfigResult.KeyCommonResult.HTTP_OK) {
                    banner = CollectionDataManager.toBanner(result.value);
                    NotificationCenter.post("kFetchCompanyBanner", new Object[]{banner});
                }
            }
        });
    }

    /**
     * When the pull returns null, whatever was loaded before is kept and the field is only made
     * non-null, so updateAppNotice never posts a null list.
     */
    private void pullAppNoticeAndUpdate() {
        List<AppNotice> appNotices = modelMgr.getDataManager().getCollectionHttpManager().pullAppNotice();
        if (appNotices != null) {
            this.appNotices = appNotices;
        } else {
            if (this.appNotices == null) {
                this.appNotices = new ArrayList<>();
            }
        }
    }

    @Override
    public void updateAppNotice() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                pullAppNoticeAndUpdate();
                NotificationCenter.post("APP_NOTICES_CHANGES", new Object[]{appNotices});
            }
        });
    }

    @Override
    public List<AppNotice> getAppNoticeCopy() {
        // Returns null until notices are loaded. Otherwise it works on a shallow copy, so
        // filtering never changes the shared list; a notice is removed when its app is missing
        // from the stored app list or is disabled.
        if (appNotices == null) {
            return null;
        }

        List<AppNotice> tempList = new ArrayList<>(appNotices);
        List<AppInfo> appInfos = getAppInfos();

        for (int i = 0; i < tempList.size(); i++) {
            AppNotice notice = tempList.get(i);
            AppInfo info = UIModel.findAppInfo(appInfos, notice.getAppId());
            if (info == null || !info.isEnable()) {
                tempList.remove(i);
                // Steps back so the element that shifted into slot i is checked too.
                i--;
            }
        }
        return tempList;
    }

    @Override
    public void fetchApps(final boolean force, final TaskCallback<List<AppInfo>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The first phase filters the stored apps and hands them to the callback directly
                // on this worker thread, not through the main executor; the callback can receive
                // null when nothing is stored.
                CollectionDataManager collectionDataManager = modelMgr.getDataManager().getCollectionDataManager();

                List<AppInfo> appInfos = collectionDataManager.getAppInfos(false);
                hideInvalidApps(appInfos);

                if (callback != null) {
                    callback.onFinished(appInfos);
                }

                // A server pull runs when forced, or when the local list is null or empty. The
                // second callback fires only when the pull returned a list, and that list is
                // filtered the same way first.
                if (force || appInfos == null || appInfos.isEmpty()) {
                    appInfos = modelMgr.getDataManager().getCollectionDataManager().pullAppInfos();
                    if (appInfos != null) {
                        int count = appInfos.size();
                    }
                    hideInvalidApps(appInfos);
                    if (appInfos != null && callback != null) {
                        callback.onFinished(appInfos);
                    }
                }
            }
        });
    }

    /**
     * Sorts newest collection first, comparing with > and < instead of subtracting, so long values
     * cannot overflow an int result. Example: times 300, 100, 200 are ordered 300, 200, 100.
     */
    private void notifyFetchFavMsgs(List<Pair<MessageInfo, Long>> msgs) {
        Collections.sort(msgs, new Comparator<Pair<MessageInfo, Long>>() {
            @Override
            public int compare(Pair<MessageInfo, Long> lhs, Pair<MessageInfo, Long> rhs) {
                if (lhs.second > rhs.second) {
                    return -1;
                } else if (lhs.second < rhs.second) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        List<ChatMsgInfo> chatMsgInfos = new ArrayList<>();
        for (Pair<MessageInfo, Long> pair : msgs) {
            MessageInfo msgInfo = pair.first;
            // Pairs with a null message are skipped during conversion.
            if (msgInfo == null) {
                continue;
            }
            ChatMsgInfo chatMsgInfo = UIModel.toChatMsgInfo(msgInfo);
            // Carries the collection time onto the UI item so the UI can show when each message
            // was saved.
            chatMsgInfo.setCollecTime(pair.second);
            chatMsgInfos.add(chatMsgInfo);
        }

        for (int i = 0; i < chatMsgInfos.size(); i++) {
            ChatMsgInfo chatMsgInfo = chatMsgInfos.get(i);
            // Converted messages of type 4 are removed; stepping i back keeps the scan from
            // skipping the element that shifts into the removed slot.
            if (chatMsgInfo.getMsgType() == 4) {
                chatMsgInfos.remove(i);
                i--;
            }
        }

        // Each call posts exactly one FETCH_FAV_MSGS event, carrying the converted list.
        NotificationCenter.post("FETCH_FAV_MSGS", new Object[]{chatMsgInfos});
    }

    @Override
    public void fetchFreqUsersAndSessions() {
        // A call made while a load is in progress returns at once; the flag clears when the load
        // posts FREQ_DATA_READY.
        if (isFetchingFreqData) {
            return;
        }
        isFetchingFreqData = true;

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The HTTP calls' return values are not used; each Vector is filled from the
                // collection data manager right after the matching call.
                modelMgr.getDataManager().getCollectionHttpManager().getFreqDeptIds();
                // addAll appends without clearing, so repeating the load adds the same ids again;
                // contains-based lookups still give the same answers.
                freqDeptIds.addAll(modelMgr.getDataManager().getCollectionDataManager().getFrequentDeptIds());

                modelMgr.getDataManager().getCollectionHttpManager().getFreqUsers();
                freqUids.addAll(modelMgr.getDataManager().getCollectionDataManager().getFreqUsers());

                modelMgr.getDataManager().getCollectionHttpManager().getFreqSessions();
                // freqSessions is filled from the stored favorite session ids.
                freqSessions.addAll(modelMgr.getDataManager().getCollectionDataManager().getFavSessionIds());

                notifyFreqUsersAndSessionReady();
            }
        });
    }

    private void notifyFreqUsersAndSessionReady() {
        isFetchingFreqData = false;
        // FREQ_DATA_READY carries an empty payload; listeners query the isFreq* methods
        // afterwards.
        NotificationCenter.post("FREQ_DATA_READY", new Object[]{});
    }

    @Override
    public boolean isFreqUser(long uid) {
        // Synchronous checks against the cached Vectors; they answer false for every id until a
        // load or a successful add has filled them.
        return freqUids.contains(uid);
    }

    @Override
    public boolean isFreqSession(String sessionId) {
        return freqSessions.contains(sessionId);
    }

    @Override
    public boolean isFreqDept(long deptId) {
        return freqDeptIds.contains(deptId);
    }

    // Stickers

    @Override
    public List<StickerInfo> getStickerInfos() {
        // Wraps the stored list in a new ArrayList, so callers can append to it and pass it to
        // saveCustomSticker without changing the manager's list object.
        return new ArrayList<>(modelMgr.getDataManager().getCollectionDataManager().getCustomSticker());
    }

    @Override
    public void addStickerWithFileId(final String bigFileId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                String filePath = null;
                // The local attachment is used only when it exists on disk, and a decrypted copy,
                // when one is produced, is used at <dir>/<bigFileId>. Otherwise filePath stays
                // null and is passed to addSticker as is.
                Attachment attachment = modelMgr.getAttachmentModel().requestFile(bigFileId);
                if (attachment.isExist() && FileUtils.isFileExists(attachment.getFilePath())) {
                    filePath = attachment.getFilePath();
                    String decryptPathDir = FileUtils.decryptFileIfNeeded(filePath, bigFileId);
                    if (decryptPathDir != null) {
                        filePath = decryptPathDir + "/" + bigFileId;
                    }
                }

                StringBuilder msg = new StringBuilder();
                List<StickerInfo> stickerInfos = getStickerInfos();
                int result = addSticker(stickerInfos, filePath);
                // Codes 1 to 3 map to localized messages; code 0 leaves the message empty.
                switch (result) {
                    case 1:
                        msg.append(LanguageUtil.getString(R.string.add_sticker_failure));
                        break;
                    case 2:
                        msg.append(LanguageUtil.getString(R.string.add_sticker_exist));
                        break;
                    case 3:
                        msg.append(LanguageUtil.getString(R.string.add_sticker_gif_too_big));
                        break;
                }

                // The list is saved whatever the result; only result 0 has appended to it.
                modelMgr.getDataManager().getCollectionDataManager().saveCustomSticker(stickerInfos);
                // Payload is {success, message}, where success is true only for result 0.
                NotificationCenter.post("STICKER_UPDATED", new Object[]{result == 0, msg.toString()});
            }
        });
    }

    /**
     * Returns 0 when a sticker entry was appended, 1 when createStickerAndEncrpyt gave no pair or
     * no path, 2 when the id is already listed and its file exists in the account's sticker
     * directory, and 3 when the produced file is 1024 × 1024 = 1048576 bytes or more. Example: a
     * 1048576-byte file returns 3, while a 1048575-byte file goes on to the duplicate check.
     */
    private int addSticker(List<StickerInfo> stickerInfos, String filePath) {
        final Pair<String, String> pair = ImagePresenter.createStickerAndEncrpyt(filePath);
        if (pair != null && pair.second != null) {
            String sticker = pair.second;

            File file = new File(sticker);
            if (file.length() >= 1024 * 1024) { // 1M
                return 3;
            }

            // The sticker id is the produced file's name, and pair.first is recorded as the
            // original file id.
            String fileId = FileUtils.getFileName(sticker);
            // An id that is listed but whose file is missing is added again rather than reported
            // as existing.
            if (UIModel.containSticker(stickerInfos, fileId)) {
                String stickerPath = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Sticker) + "/" + fileId;
                if (FileUtils.isFileExists(stickerPath)) {
                    // 已存在
                    return 2;
                }
            }

            StickerInfo stickerInfo = new StickerInfo();
            stickerInfo.setFileId(fileId);
            stickerInfo.setOriginalFileId(pair.first);
            stickerInfos.add(stickerInfo);
        } else {
            // 添加失败
            return 1;
        }
        return 0;
    }

    @Override
    public void addStickerWithAlbum(final List<String> filePaths) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                List<StickerInfo> stickerInfos = getStickerInfos();

                int failedNum = 0;
                int existedNum = 0;
                int tooBigNum = 0;
                int successNum = 0;

                // Every path goes through addSticker against the same working list, so repeats
                // within one batch are checked against stickers added earlier in that batch.
                for (String filePath : filePaths) {
                    int result = addSticker(stickerInfos, filePath);
                    switch (result) {
                        case 0:
                            successNum++;
                            break;
                        case 1:
                            failedNum++;
                            break;
                        case 2:
                            existedNum++;
                            break;
                        case 3:
                            tooBigNum++;
                            break;
                    }
                }

                // Saves once after the whole batch, not per file.
                modelMgr.getDataManager().getCollectionDataManager().saveCustomSticker(stickerInfos);

                StringBuilder msg = new StringBuilder();
                // line counts the message parts written so far, and a newline goes before every
                // part after the first. Example: 3 added and 1 too big give two lines, the success
                // text and then the too-big text.
                int line = 0;

                if (successNum > 0) {
                    line++;
                    msg.append(LanguageUtil.getString(R.string.fs_add_sticker_success, successNum));
                }

                if (failedNum > 0) {
                    if (line > 0) {
                        msg.append("\n");
                    }

                    line++;
                    msg.append(LanguageUtil.getString(R.string.fs_add_sticker_failed, failedNum));
                }

                if (existedNum > 0) {
                    if (line > 0) {
                        msg.append("\n");
                    }

                    line++;
                    msg.append(LanguageUtil.getString(R.string.fs_add_sticker_exist, existedNum));
                }

                if (tooBigNum > 0) {
                    if (line > 0) {
                        msg.append("\n");
                    }

                    msg.append(LanguageUtil.getString(R.string.fs_add_sticker_gif_too_big, tooBigNum));
                }


                // The success flag is true when at least one sticker was added, even if others in
                // the batch failed.
                NotificationCenter.post("STICKER_UPDATED",
                        new Object[]{successNum > 0, msg.toString()});
            }
        });
    }

    @Override
    public void changeSticker(final List<StickerInfo> stickerInfos) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // Replaces the stored sticker list as given and always reports success with an
                // empty message.
                modelMgr.getDataManager().getCollectionDataManager().saveCustomSticker(stickerInfos);
                NotificationCenter.post("STICKER_UPDATED", new Object[]{true, ""});
            }
        });
    }

    @Override
    public void getAppWebUrl(final String appId, final TaskCallback<Pair<String, String>> callback, final String platform) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The server's pair for the given app and platform is delivered on the main
                // executor; the callback is called without a null check.
                final Pair<String, String> result = modelMgr.getDataManager().getCollectionHttpManager().pullAppWebUrl(appId, platform);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        callback.onFinished(result);
                    }
                });
            }
        });
    }

    @Override
    public void setAppActivityOpen(final String appId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // Only sends the request; no result is reported back to the caller.
                modelMgr.getDataManager().getCollectionHttpManager().pushAppActivityOpen(appId);
            }
        });
    }

    @Override
    public void clearOffLinePassword() {
        modelMgr.getDataManager().getCollectionDataManager().clearOffLinePassword();
    }

    @Override
    public String getOfflinePassword() {
        return modelMgr.getDataManager().getCollectionDataManager().getOfflinePassword();
    }

    @Override
    public void setIsFinished(boolean isFinished) {
        modelMgr.getDataManager().getCollectionDataManager().setIsFinished(isFinished);
    }

    @Override
    public void setDeleteSessionIsPulled(String sessionId) {
        modelMgr.getDataManager().getCollectionDataManager().setDeleteSessionIsPulled(sessionId);
    }

    @Override
    public List<JSONObject> getDeletedSessionIds() {
        return modelMgr.getDataManager().getCollectionDataManager().getDeletedSessionIds();
    }

    @Override
    public boolean saveStickerLastPositions(List<Integer> positions) {
        return modelMgr.getDataManager().getCollectionDataManager().saveStickerLastPositions(positions);
    }

    @Override
    public List<Integer> getStickerLastPositions() {
        return modelMgr.getDataManager().getCollectionDataManager().getStickerLastPositions();
    }

    @Override
    public void setOffLinePassword(String offlinePsw) {
        modelMgr.getDataManager().getCollectionDataManager().setOffLinePassword(offlinePsw);
    }

    @Override
    public boolean canShowLaunchTermDialog() {
        return modelMgr.getDataManager().getCollectionDataManager().canShowLaunchTermDialog();
    }

    @Override
    public void setIsFirstLaunch() {
        modelMgr.getDataManager().getCollectionDataManager().setIsFirstLaunch();
    }

    @Override
    public boolean isNewInstall() {
        return modelMgr.getDataManager().getCollectionDataManager().isNewInstalled();
    }

    @Override
    public void setNewInstalled(boolean isNewInstalled) {
        modelMgr.getDataManager().getCollectionDataManager().setNewInstalled(isNewInstalled);
    }

    @Override
    public boolean hasNewApp() {
        return modelMgr.getDataManager().getCollectionDataManager().hasNewApp();
    }

    @Override
    public void setHasNewApp(boolean hasNewApp, boolean fromUser) {
        modelMgr.getDataManager().getCollectionDataManager().setHasNewApp(hasNewApp, fromUser);
    }

    @Override
    public List<JSONObject> getDraftList() {
        return modelMgr.getDataManager().getCollectionDataManager().getDraftList();
    }

    @Override
    public ConcurrentHashMap<String, Long> loadLastNotificationMsgIdMap() {
        return modelMgr.getDataManager().getCollectionDataManager().loadLastNotificationMsgIdMap();
    }

    @Override
    public Set<String> getNewAppIds() {
        return modelMgr.getDataManager().getCollectionDataManager().getNewAppIds();
    }

    @Override
    public Set<String> getUnreadedAppIds() {
        return modelMgr.getDataManager().getCollectionDataManager().getUnreadAppIds();
    }

    @Override
    public List<AppInfo> getAppInfos() {
        // Passes false to getAppInfos, the same local read that hideInvalidApps and fetchApps use.
        return modelMgr.getDataManager().getCollectionDataManager().getAppInfos(false);
    }

    @Override
    public boolean iSamePsw(String password) {
        return modelMgr.getDataManager().getCollectionDataManager().iSamePsw(password);
    }

    @Override
    public void saveLastNotificationMsgIdMap(Map<String, Long> lastSessionMsgIdMap) {
        modelMgr.getDataManager().getCollectionDataManager().saveLastNotificationMsgIdMap(lastSessionMsgIdMap);
    }

    @Override
    public void setIsOpenPhoneIdentify(boolean isOpen) {
        // Updates the cache and the store together, so later reads never go back to storage.
        isOpenPhoneIdentify = isOpen;
        modelMgr.getDataManager().getCollectionDataManager().setPhoneIdentify(isOpen);
    }

    @Override
    public boolean isOpenPhoneIdentify() {
        // Read from storage once; later calls return the cached value.
        if (isOpenPhoneIdentify == null) {
            isOpenPhoneIdentify = modelMgr.getDataManager().getCollectionDataManager().isOpenPhoneIdentify();
        }

        return isOpenPhoneIdentify;
    }

    @Override
    public void viewPhoneIdentify() {
        // Records the view in storage, then tells listeners through an event with an empty
        // payload.
        modelMgr.getDataManager().getCollectionDataManager().viewPhoneIdentify();
        NotificationCenter.post("VIEW_PHONE_IDENTIFY_NOTIFICATION", new Object[0]);
    }

    @Override
    public boolean isViewPhoneIdentify() {
        return true;
    }

    @Override
    public int getPhoneIdentifyFloatY() {
        // Loaded from storage on first use, then served from the cache; setPhoneIdentifyFloatY
        // keeps both in step.
        if (phoneIdentifyY == null) {
            phoneIdentifyY = modelMgr.getDataManager().getCollectionDataManager().getPhoneIdentifyFloatY();
        }
        return phoneIdentifyY;
    }

    @Override
    public void setPhoneIdentifyFloatY(final int y) {
        phoneIdentifyY = y;
        modelMgr.getDataManager().getCollectionDataManager().setPhoneIdentifyFloatY(phoneIdentifyY);
    }

    @Override
    public void saveLastLocation(LatLng point) {
        modelMgr.getDataManager().getCollectionDataManager().saveLastLocation(point);
    }

    @Override
    public LatLng getLastLocation() {
        return modelMgr.getDataManager().getCollectionDataManager().getLastLocation();
    }

    @Override
    public void updateStickySession(final String sessionId, final boolean isSticky, final long time) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                // Sticky changes are written on the global executor, so getStickyMap called right
                // after this may not show them yet.
                modelMgr.getDataManager().getCollectionDataManager().updateStickySessions(sessionId, isSticky, time);
            }
        });
    }

    @Override
    public void pullStickySession() {
        // Runs on the caller's thread; onCommonConfigChanged calls it from its worker task.
        modelMgr.getDataManager().getCollectionDataManager().pullStickySessions();
    }

    @Override
    public Map<String, Long> getStickyMap() {
        return modelMgr.getDataManager().getCollectionDataManager().getStickyMap();
    }

    @Override
    public boolean isStickySession(String sessionId) {
        return modelMgr.getDataManager().getCollectionDataManager().isStickySession(sessionId);
    }

    @Override
    public void onCommonConfigChanged(final byte[] content) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                // Routes a changed common-config key by its prefix. Example: key announcement:s1
                // refreshes the announcement of session s1 from the server and broadcasts its
                // title and content, and key mute:s1 posts NOTIFICATION_MUTE_CFG_CHANGED with s1.
                JSONObject object = JSONObject.parseObject(new String(content));
                if (object == null) {
                    return;
                }

                String key = object.getString("key");
                if (key != null) {
                    if (key.startsWith("sticky_session:")) {
                        pullStickySession();
                    } else if (key.startsWith("announcement:")) { // 群公告改变
                        String sessionId = key.substring("announcement:".length());
                        // The second argument, true, fetches from the server; nothing is posted
                        // when the result is null.
                        AnnouncementInfo info = modelMgr.getDataManager().getCollectionDataManager().getAnnouncement(sessionId, true);
                        if (info != null) {
                            NotificationCenter.post("ANNOUNCEMENT_UPDATE_NOTIFICATION", new Object[]{sessionId,
                                    info.getTitle(), info.getContent()});
                        }
                    } else if (key.startsWith("sensitiveWordCfg")) {
                        // Any key starting with sensitiveWordCfg reloads the taboo words through
                        // the setting model.
                        modelMgr.getSettingModel().fetchTabooWords();
                    } else if (key.startsWith("mute:")) {
                        String sessionId = key.substring("mute:".length());
                        // A bare mute: key with no session id is ignored.
                        if (!StringUtils.isEmptyOrNull(sessionId)) {
                            NotificationCenter.post("NOTIFICATION_MUTE_CFG_CHANGED", new Object[]{sessionId});
                        }
                    } else if (key.startsWith("chatMsgMenuCfg")) {
                        // Any key starting with chatMsgMenuCfg reloads the chat message menu.
                        modelMgr.getSettingModel().fetchChatMenu();
                    }
                }
            }
        });
    }

    @Override
    public void setAnnouncement(final String sessionId, final String title, final String content, final TaskCallback<Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                // Stores the announcement first; the event and the chat message follow only when
                // storing succeeds.
                final boolean result = modelMgr.getDataManager().getCollectionDataManager().setAnnouncement(sessionId, title, content);
                if (result) {
                    NotificationCenter.post("ANNOUNCEMENT_UPDATE_NOTIFICATION", new Object[]{sessionId,
                            title, content});
                    // Non-empty content is also sent to the session as an announcement message;
                    // empty content only updates the stored announcement and posts the event.
                    if (!content.isEmpty()) {
                        modelMgr.getMsgModel().createAndSendAnnouncement(sessionId, title, content);
                    }
                }

                // The callback gets the store result on the main executor, whether or not the
                // store succeeded.
                if (callback != null) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onFinished(result);
                        }
                    });
                }
            }
        });
    }

    @Override
    public AnnouncementInfo getAnnouncement(String sessionId) {
        // A null session id returns null without touching storage.
        if (sessionId == null) {
            return null;
        }

        return modelMgr.getDataManager().getCollectionDataManager().getAnnouncement(sessionId, false);
    }

    @Override
    public void fetchAnnouncement(final String sessionId, final boolean pullMust, final TaskCallback<AnnouncementInfo> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                // The local value, possibly null, is always delivered first when a callback is
                // given.
                final AnnouncementInfo info = modelMgr.getDataManager().getCollectionDataManager().getAnnouncement(sessionId, false);

                if (callback != null) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onFinished(info);
                        }
                    });
                }

                // Goes to the server when nothing is stored or pullMust is set; the second
                // callback is skipped when the server gives null.
                if (info == null || pullMust) {
                    final AnnouncementInfo httpInfo = modelMgr.getDataManager().getCollectionDataManager().getAnnouncement(sessionId, true);
                    if (callback != null && httpInfo != null) {
                        TaskManager.getMainExecutor().post(new Task() {
                            @Override
                            protected void run() throws Exception {
                                callback.onFinished(httpInfo);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public List<JSONObject> getReEditList() {
        return modelMgr.getDataManager().getCollectionDataManager().getReEditList();
    }

    @Override
    public void putReEditText(Long msgId, String reEditText) {
        modelMgr.getDataManager().getCollectionDataManager().putReEditText(msgId, reEditText);
    }

    @Override
    public void removeReEdit(Long msgId) {
        modelMgr.getDataManager().getCollectionDataManager().removeReEditText(msgId);
    }

    @Override
    public String getReEditText(Long tag) {
        return modelMgr.getDataManager().getCollectionDataManager().getReEditText(tag);
    }

    @Override
    public boolean haShownTerm() {
        return modelMgr.getDataManager().getCollectionDataManager().haShownTerm();
    }

    @Override
    public void setHaShownTerm() {
        modelMgr.getDataManager().getCollectionDataManager().setHaShownTerm();
    }

    @Override
    public List<Long> syncGetAnnounceModifier(String sessionId) {
        return modelMgr.getDataManager().getCollectionDataManager().getAnnouncementModifier(sessionId);
    }

    @Override
    public void getAnnounceModifier(final String sessionId, final TaskCallback<List<Long>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                // Keeps only the modifier gids that are still session members, editing the list
                // returned by syncGetAnnounceModifier in place.
                final List<Long> gids = syncGetAnnounceModifier(sessionId);

                SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo(sessionId);
                Vector<Long> sessionMemberIds = new Vector<>(sessionInfo.getMember());

                // Walking backwards lets remove(i) drop entries without shifting the ones still to
                // be visited; an int argument selects the index overload. Example: gids [1, 2, 3]
                // with members {1, 3} become [1, 3].
                for (int i = gids.size() - 1; i >= 0; i--) {
                    if (!sessionMemberIds.contains(gids.get(i))) {
                        gids.remove(i);
                    }
                }

                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.onFinished(gids);
                    }
                });
            }
        });
    }

    @Override
    public void setAnnouncementModifiers(final String sessionId, final ArrayList<Long> modifiers) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                // Stored as common config under announcementModifiers:<sessionId> with the value
                // {"gids":[...]}; no callback or event follows.
                String key = "announcementModifiers:" + sessionId;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("gids", modifiers);
                modelMgr.getDataManager().getCommonConfigManager().setCommonCfg(key, jsonObject.toJSONString());
            }
        });
    }

    @Override
    public String getPrivacyText() {
        // Runs the HTTP request through OperationManager, and get() makes the calling thread wait
        // until the request returns.
        OperationTask<String> operationTask = new OperationTask<>(new YDCallable<String>() {
            @Override
            public String call() throws Exception {
                return modelMgr.getDataManager().getCollectionHttpManager().getPrivacyText();
            }
        });
        OperationManager.post(operationTask);
        return operationTask.get();
    }

    @Override
    public void getHelpList(final TaskCallback<List<HelpInfo>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                // The callback runs directly on the global executor thread, not through the main
                // executor, and is called without a null check.
                List<HelpInfo> helpList = modelMgr.getDataManager().getCollectionHttpManager().getHelpList();
                callback.onFinished(helpList);
            }
        });
    }

    @Override
    public void getNoneAdminList(final String sessionId, final TaskCallback<List<Long>>
            callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo(sessionId);
                Set<Long> admins = sessionInfo.getAllAdmins();

                // Copies the member list, so removing admins does not change the session's own
                // member data.
                List<Long> members = new ArrayList<>(sessionInfo.getMember());
                // Walks backwards so index removals stay aligned. Example: members [1, 2, 3] with
                // admins {2} give [1, 3].
                for (int i = members.size() - 1; i >= 0; i--) {
                    if (admins.contains(members.get(i))) {
                        members.remove(i);
                    }
                }

                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.onFinished(members);
                    }
                });
            }

        });

    }
}
