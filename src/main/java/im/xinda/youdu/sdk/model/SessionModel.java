/*
 * Keeps the chat session list and each session's settings in step between the server, the local
 * SQLite store and the UI. Most public methods post their work to the global executor, go through
 * the shared ModelManager to the session, message and collection stores, save what comes back,
 * then broadcast named events through NotificationCenter and pass results to callbacks, many of
 * them re-posted to the main executor. A full sync pulls history and unread snippets, merges them,
 * loads or pulls each session's last message, loads member user infos, applies pending server
 * events, saves the list and then notifies listeners. The local read path rebuilds the displayed
 * list from storage and hides sessions covered by deleted-session records. The pullSession and
 * findCount fields keep overlapping syncs and local queries from piling up.
 */
package im.xinda.youdu.sdk.model;

import android.util.Base64;
import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.PushSessionInfo;
import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.OrgDeptUserInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.NotificationImpl;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.AppInfo;
import im.xinda.youdu.sdk.item.AtMsgInfo;
import im.xinda.youdu.sdk.item.ConferenceInfo;
import im.xinda.youdu.sdk.item.SessionListRequestInfo;
import im.xinda.youdu.sdk.item.UIDepartmentInfo;
import im.xinda.youdu.sdk.item.UIReferenceInfo;
import im.xinda.youdu.sdk.item.UISimpleUserInfo;
import im.xinda.youdu.sdk.item.VoipEventInfo;
import im.xinda.youdu.sdk.item.VoipInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.presenter.SessionPresenter;
import im.xinda.youdu.sdk.service.DelegateService;
import im.xinda.youdu.sdk.storage.SessionSQLiteManager;
import im.xinda.youdu.sdk.utils.ACache;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.TimeUtils;
import im.xinda.youdu.sdk.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public final class SessionModel extends YDSessionModel {
    /**
     * Counts findNewestSessions calls made while a local query is already running. Only the call
     * that raises it from 0 to 1 starts a query; later calls just add to it, and when the query
     * ends the main-executor task lowers it and, if anything is left, resets it to 0 and runs one
     * more query.
     */
    private int findCount = 0;
    /**
     * 标记是否正在同步会话列表，避免重复同步
     */
    private volatile boolean pullSession = false;
    /**
     * Every store, org, message, collection, Agora and assistant access in this class goes through
     * this manager, and error codes for session creation are stored and read back through it by
     * call id.
     */
    private final ModelManager modelMgr;

    protected SessionModel(ModelManager modelMgr) {
        this.modelMgr = modelMgr;
    }

    @Override
    protected void updateSessionWithLastMessageInfo(final MessageInfo msgInfo) {
        // Passes the message's session id, message id and send time to the data manager, so the
        // stored session is updated from this message rather than from a server pull.
        modelMgr.getDataManager().updateSession(msgInfo.getSessionId(), msgInfo.getMsgId(), msgInfo.getSendTime(), true);
    }

    @Override
    public void loginSuccess() {
        // A sync started here passes user = false, so the Agora login step inside
        // pullNewestSessions is skipped and the assistant update receives false.
        pullNewestSessions(false);
    }

    @Override
    protected void receiveSessionChangedPush(final PushSessionInfo pushSessionInfo) {
        // Handles a server push saying a session changed; the work runs on the global executor so
        // the push handler returns at once.
        TaskManager.getGlobalExecutor().post(new Task() {

            @Override
            public void run() throws Exception {
                if (Logger.DEBUG) {
                    Logger.debug("session msg:" + pushSessionInfo.getSessionId() + "," + pushSessionInfo.getSessionVer());
                }

                SessionInfo sessionInfo = findSessionInfo(pushSessionInfo.getSessionId());
                // A refetch happens only when the session is not stored or the pushed version is
                // newer. For example, stored version 7 with pushed version 7 does nothing, while
                // pushed version 8 pulls the session from the server.
                if (sessionInfo == null || sessionInfo.getVersion() < pushSessionInfo.getSessionVer()) {

                    // If the pull returns nothing the push is dropped: nothing is saved and no
                    // event is posted.
                    SessionInfo sessionInfoSync = modelMgr.getDataManager().getSessionSQLiteManager().pullSession(pushSessionInfo.getSessionId());
                    if (sessionInfoSync == null) {
                        return;
                    }
                    // The new copy is saved before any event is posted, so a listener that reads
                    // the store on an event already sees the new data.
                    modelMgr.getDataManager().synSaveOrUpdate(sessionInfoSync);
                    {
                        String sessionId = sessionInfoSync.getSessionId();
                        String title = sessionInfoSync.getTitle();
                        // Because && binds tighter than ||, a title event is posted for every
                        // session that was not stored before, and for a known session only when
                        // the new title is non-null and differs from the stored one.
                        if (sessionInfo == null || title != null && !title.equals(sessionInfo.getTitle())) {
                            NotificationCenter.post("kSessionTitleChange", sessionId, title);
                        }

                        // A member change is detected by count only; replacing one member with
                        // another keeps the size and posts no member event.
                        if (sessionInfo == null || sessionInfoSync.getMember().size() != sessionInfo.getMember().size()) {
                            NotificationCenter.post("kSessionMemberChange", sessionId);
                        }

                        // Admin and right checks compare the old and new copies, so they are
                        // skipped for a session that was not stored. Being an else-if, a right
                        // change is reported only when the initiator stayed the same.
                        if (sessionInfo != null) {
                            if (sessionInfo.getInitiator() != sessionInfoSync.getInitiator()) {
                                // The current account's gid is used to test whether it was an
                                // admin before or after the change.
                                long yid = modelMgr.getDataManager().getYdAccountInfo().getGid();

                                NotificationCenter.post("kSessionAdminChange", sessionId);

                                // The check-mute event goes out only when the current account is
                                // an admin in the old copy or the new one.
                                if (sessionInfoSync.isAdmin(yid) || sessionInfo.isAdmin(yid)) {
                                    NotificationCenter.post("kSessionAdminChangeNotifyCheckMute", sessionId);
                                }
                            } else if (sessionInfo.getRight() != sessionInfoSync.getRight()) {
                                NotificationCenter.post("kSessionRightChange", sessionId);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void pushHasRead(final String sessionId) {
        modelMgr.getDataManager().pushHasRead(sessionId);
    }

    @Override
    protected void clearAtMsg() {
        // Clearing stored @ mentions runs on the global executor, so the caller does not wait on
        // the store.
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                modelMgr.getDataManager().getMessageSQLiteManager().clearAtMsgToNative();
            }
        });
    }

    @Override
    public void pushUpdateTitle(final String sessionId, final String title, final TaskCallback<Pair<Boolean, String>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The session is read from the store first because its isInter flag is passed to
                // the server request. The call assumes the session is stored.
                SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo(sessionId);
                Pair<SessionInfo, String> result = modelMgr.getDataManager()
                        .getSessionSQLiteManager().pushUpdate(sessionInfo.isInter(), sessionId, title, false);

                // handleSessionChanged saves the returned session and reports to the callback; the
                // title event is posted only when that save succeeds.
                boolean success = handleSessionChanged(result, callback);
                if (success) {
                    NotificationCenter.post("kSessionTitleChange", sessionId, title);
                }
            }
        });
    }

    @Override
    public void pushUpdateMemberForAdd(final String sessionId, final List<Long> addList, final TaskCallback<Pair<Boolean, String>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo(sessionId);
                // When a session without the isInter flag gets members from another enterprise, no
                // members are added. Instead a new multi-member session is created from the new
                // members plus all current ones, keeping the old title or "". The callback is not
                // called on this path; the outcome arrives as CREATE_MULTIPLE_SESSION_SUCCESS.
                if (!sessionInfo.isInter() && Utils.containOtherEntGid(addList)) {
                    // The caller's list object is extended in place with the current members
                    // before it is sent.
                    addList.addAll(sessionInfo.getMember());
                    createMutipleSession(addList, StringUtils.isEmptyOrNull(sessionInfo.getTitle()) ? "" : sessionInfo.getTitle());
                    return;
                }
                Pair<SessionInfo, String> result = modelMgr.getDataManager()
                        .getSessionSQLiteManager().pushAdd(sessionInfo.isInter(), sessionId, addList);

                boolean success = handleSessionChanged(result, callback);
                if (success) {
                    NotificationCenter.post("kSessionMemberChange", sessionId);
                }
            }
        });
    }

    @Override
    public void pushUpdateMemberForRemove(final String sessionId, final List<Long> removeList, final TaskCallback<Pair<Boolean, String>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // Removal follows the same steps as adding: isInter from the stored session,
                // server call, then save, callback and a member event on success.
                SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo(sessionId);
                Pair<SessionInfo, String> result = modelMgr.getDataManager()
                        .getSessionSQLiteManager().pushRemove(sessionInfo.isInter(), sessionId, removeList);

                boolean success = handleSessionChanged(result, callback);
                if (success) {
                    NotificationCenter.post("kSessionMemberChange", sessionId);
                }
            }
        });
    }

    /**
     * Applies a session returned by a server change call. A session that comes back deleted is
     * only marked deleted (on the global executor) and gives false. Otherwise the last-read id,
     * first message id, visibility and session right are copied from the stored copy onto the
     * server copy before saving, so those stored values are kept. A null session gives false.
     */
    private boolean updateForNewCommonSessionInfo(SessionInfo sessionInfo) throws Exception {
        if (sessionInfo != null) {
            if (sessionInfo.isDeleted()) {
                signSessionDeleted(sessionInfo.getSessionId());
            } else {
                SessionInfo sessionInfoStore = this.modelMgr.getDataManager().getSessionSQLiteManager().getSessionInfo(sessionInfo.getSessionId(), true);
                sessionInfo.setLastReadMsgId(sessionInfoStore.getLastReadMsgId());
                sessionInfo.setFirstMsgId(sessionInfoStore.getFirstMsgId());
                sessionInfo.setVisibility(sessionInfoStore.getVisibility());
                sessionInfo.setSessionRight(sessionInfoStore.getSessionRight());

                // The result is the save result, which handleSessionChanged reports as success.
                return this.modelMgr.getDataManager().synSaveOrUpdate(sessionInfo);
            }
        }
        return false;
    }

    /**
     * Full sync from the server. The synchronized block tests and sets pullSession as one step, so
     * only one sync runs at a time; a call made while a sync is running returns at once and its
     * callback is not called. Only callback[0] is used.
     */
    @Override
    public void pullNewestSessions(final boolean user, final TaskCallback<Integer>... callback) {
        synchronized (this) {
            if (pullSession) return;
            pullSession = true;
        }

        TaskManager.getGlobalExecutor().post(new Task() {

            @Override
            public void run() throws Exception {
                // released records that the flag was cleared on the normal path. If any step
                // throws first, the finally block clears it, so one failed sync does not block all
                // later ones.
                boolean released = false;
                try {
                NotificationCenter.post("kLoadSessionStart");
                if (Logger.DEBUG) {
                    Logger.debug("network start pull sessions");
                }
                Pair<Integer, List<SessionInfo>> result = pullHistoryAndUnreadSessionInfos();
                if (Logger.DEBUG) {
                    Logger.debug("network start check or pull message");
                }
                // code is 0 on success; pullHistoryAndUnreadSessionInfos returns other codes when
                // a step fails, and -1 stands for a missing result.
                int code = result != null ? result.first : -1;
                // A failed pull gives an empty list, so every step below still runs, just over no
                // sessions.
                List<SessionInfo> sessionInfos = result == null || result.second == null ? new ArrayList<SessionInfo>() : result.second;
                //加载会话最后一条消息
                loadMessageInfoOfMaxMsgId(sessionInfos);

                // The returned list lines up with sessionInfos: index i holds session i's last
                // message, a pulled message, or a deleted placeholder when maxShowId is -1.
                List<MessageInfo> mInfos = getMessageInfosAndSave(sessionInfos);
                if (Logger.DEBUG) {
                    Logger.debug("network start check session's member");
                }

                // Distinct member gids from all sessions are loaded into the org store in one
                // call, so member names can be resolved when the list is shown.
                ArrayList<Long> users = getMemberSet(sessionInfos);

                modelMgr.getDataManager().getOrgDataSQLiteManager().getUserInfosMapByGids(users, true);
                if (Logger.DEBUG) {
                    Logger.debug("network start pull at message");
                }

                // Pending server events (mentions, recalls, deletions, calls, conferences) are
                // applied on this thread before the list is saved.
                pullAndSaveEventMsgList();

                //会话有更新时不再定位到上次的位置
                for (int i = 0; i < sessionInfos.size(); i++) {
                    // A saved show position is kept only when it is nonzero and the local copy
                    // exists and is not older than the server copy. Example: saved position 40,
                    // local max 50, server max 55 resets it to 0 in the store and on the object;
                    // local max 55 with server max 55 keeps 40.
                    long maxShowId = modelMgr.getDataManager().getSessionSQLiteManager().findMaxShowMsgId(sessionInfos.get(i).getSessionId());
                    if(maxShowId !=0) {
                        SessionInfo localSessionInfo = findSessionInfo(sessionInfos.get(i).getSessionId());
                        if(localSessionInfo == null || localSessionInfo.getMaxMsgId() < sessionInfos.get(i).getMaxMsgId()) { //说明有更新,此时不定位
                            modelMgr.getDataManager().getSessionSQLiteManager().setMaxShowMsgId(sessionInfos.get(i).getSessionId(), 0);
                            maxShowId = 0;
                        }
                    }
                    sessionInfos.get(i).setMaxShowId(maxShowId);
                }
                if (Logger.DEBUG) {
                    Logger.debug("network start pull save sessions");
                }
                // An empty list is not saved, so a failed pull does not wipe the stored list, and
                // the presenter is marked loaded only after a real save.
                if (sessionInfos.size() > 0) {
                    //保存最新的列表到数据库；
                    modelMgr.getDataManager().synSaveSessionList(sessionInfos);
                    SessionPresenter.setIsLoadSession(true);
                }
                //登录时加载声网数据
                if (user) {
                    // Call data is loaded only on the login path, where user is true.
                    modelMgr.getAgoraModel().onLoginSuccess();
                }

                if (Logger.DEBUG) {
                    Logger.debug("network start pull app infos");
                }

                // App infos are pulled before the per-message loop below, which skips app sessions
                // whose app info cannot be found.
                modelMgr.getDataManager().getCollectionDataManager().pullAppInfos();

                modelMgr.getCollectionModel().fetchShortCuts(null);

                // The flag is cleared before the completion events and callback, so a listener
                // that starts another sync from them is not turned away.
                released = true;
                pullSession = false;
                NotificationCenter.post("kSessionInfoList", code);

                NotificationCenter.post("kLoadSessionEnd");

                if (callback.length > 0) {
                    callback[0].onFinished(code);
                }

                // mInfos and sessionInfos have the same length and order, so index i names the
                // same session in both. Null entries and deleted placeholders are not reported to
                // the notification handler.
                for (int i = 0; i < mInfos.size(); i++) {
                    if (mInfos.get(i) == null || mInfos.get(i).isDeleted()) {
                        continue;
                    }
                    //找不到应用信息的应用会话不回调
                    if (sessionInfos.get(i).isAppSession() && AppModel.getModelMgr().getCollectionModel().findAppInfo(sessionInfos.get
                            (i).getAppId(), false) == null) {
                        continue;
                    }
                    // Without a registered NotificationImpl no per-message notification is made
                    // and the open chat is not refreshed.
                    NotificationImpl notify = YDApiClient.INSTANCE.getNotificationImpl();
                    if (notify != null) {
                        // If this session is the one open in the chat screen, kPullNewSessionInfo
                        // hands the fresh session to it.
                        if (sessionInfos.get(i).getSessionId().equals(notify.nowChatSessionId())) {
                            //更新当前聊天的会话;
                            NotificationCenter.post("kPullNewSessionInfo", sessionInfos.get(i));
                        }
                        notify.onMessageInfo(mInfos.get(i));
                    }
                }
                if (Logger.DEBUG) {
                    Logger.debug("network start beforehandPullMessageInfo");
                }
                // Asks the delegate service to prefetch a window of messages ending at each
                // session's show position; for maxShowId 120 the range is 100 to 120. Sessions
                // with -1 are skipped.
                for (int i = 0; i < sessionInfos.size(); i++) {
                    long msgId = sessionInfos.get(i).getMaxShowId();
                    if (msgId != -1L) {
                        DelegateService.getInstance().beforehandPullMessageInfo(YDApiClient.INSTANCE.getContext(),
                                sessionInfos.get(i).getSessionId(), msgId - 20, msgId);
                    }
                }

                if (Logger.DEBUG) {
                    Logger.debug("network start checkAvatarIfUpdated");
                }
                //检查头像是否有更新
                if (code == 0) {
                    for (int i = 0; i < sessionInfos.size(); i++) {
                        String gidString = sessionInfos.get(i).getSessionId();
                        if (!sessionInfos.get(i).isSession()) {
                            gidString = "" + sessionInfos.get(i).getOtherGid();
                        }
                        DelegateService.getInstance().checkAvatarIfUpdated(YDApiClient.INSTANCE.getContext(), gidString);
                    }
                }

                //更新助手信息
                modelMgr.getAssistantModel().updateSessionInfoIfNeeded(user);

                } finally {
                    // Reached only when an exception ended the task before the normal clear.
                    if (!released) {
                        pullSession = false;
                    }
                }
            }
        });
    }

    /**
     * Resolves the message to show for one session by reading the session, the deleted-session
     * records and the session's failed sends from storage. The last failed send, if any, replaces
     * the stored last message; a null result means the session is hidden as deleted.
     */
    @Override
    public MessageInfo findMessageInfo(String sessionId) {
        SessionInfo sessionInfo = findSessionInfo(sessionId);

        List<JSONObject> deletedSessions = modelMgr.getDataManager().getCollectionDataManager().getDeletedSessionIds();
        List<MessageInfo> sendFailMessages = modelMgr.getDataManager().getMessageSQLiteManager().getFailSendMessageInfos(sessionId);
        MessageInfo failSendInfo = sendFailMessages == null ? null : sendFailMessages.get(sendFailMessages.size() - 1);

        MessageInfo messageInfo = findMessageInfo(sessionInfo, deletedSessions, failSendInfo);
        return messageInfo;
    }

    /**
     * Returns null when a deleted-session record hides the session; otherwise the message to show,
     * or a deleted placeholder when none is found. It also writes recoverTime and maxShowId onto
     * the passed session.
     */
    private MessageInfo findMessageInfo(SessionInfo sessionInfo, List<JSONObject> deletedSessions, MessageInfo failSendInfo) {
        String sessionId = sessionInfo.getSessionId();
        boolean deleted = false;
        long maxMsgId = 0;
        boolean unpulled = false;
        // Only the first record with a matching session id is used.
        for (int k = 0; k < deletedSessions.size(); k++) {
            JSONObject deleteObject = deletedSessions.get(k);
            if (deleteObject.getString("sessionId").equals(sessionId)) {
                maxMsgId = deleteObject.getLongValue("maxMsgId");
                // A session stays hidden while the max message id saved at deletion is at least
                // its current max. Example: saved 80 and current 80 hides it; a new message making
                // current 81 shows it again.
                deleted = maxMsgId >= sessionInfo.getMaxMsgId();

                // For app sessions the hide test becomes recoverMsgId < maxMsgId. For the file
                // app, a saved id equal to the first message id is lowered by one first: first id
                // 10, saved 10, recover 10 gives 10 < 9, false, so it is shown.
                if (deleted && sessionInfo.isAppSession()) {
                    long recoverMsgId = deleteObject.getLongValue("recoverMsgId");
                    if (sessionInfo.isFileApp()) {
                        if (maxMsgId == sessionInfo.getFirstMsgId()) {
                            maxMsgId -= 1L;
                        }
                    }
                    deleted = recoverMsgId < maxMsgId;
                }
                // The record's recover time is copied onto the session whether or not it ends up
                // hidden.
                sessionInfo.setRecoverTime(deleteObject.getLongValue("recoverTime"));
                // A missing unpulled key counts as false.
                unpulled = deleteObject.getBoolean("unpulled") == null ? false : deleteObject.getBoolean("unpulled");
                break;
            }
        }

        if (deleted) {
            return null;
        }

        MessageInfo messageInfo = null;
        // A failed send takes priority: when present, the stored show position is not read.
        if (failSendInfo == null) {
            // The show position comes from the store; -1 means none, which leaves messageInfo null
            // and leads to the placeholder below.
            sessionInfo.setMaxShowId(modelMgr.getDataManager().getSessionSQLiteManager()
                    .findMaxShowMsgId(sessionId));
            long msgId = sessionInfo.getMaxShowId();
            if (msgId != -1L) {
                messageInfo = modelMgr.getDataManager().getMessageSQLiteManager().getMessageInfo(sessionId, msgId);
                // When the message at the show position is missing or deleted, the newest message
                // at msgId + 1 or later is tried.
                if (messageInfo == null || messageInfo.isDeleted()) {
                    //消息不存在或已删除时取之后最新的一条
                    messageInfo = modelMgr.getDataManager().getMessageSQLiteManager().getNewestMessageInfo(sessionId, msgId + 1);
                }
            }
            //未拉取的已删除会话，不显示删除位置之前的消息
            if (unpulled && messageInfo != null && messageInfo.getMsgId() <= maxMsgId) {
                // For a deleted record marked unpulled, a message at or before the saved id is not
                // shown, so the placeholder is used instead.
                messageInfo = null;
            }
        } else {
            messageInfo = failSendInfo;
        }

        // The placeholder is marked deleted and carries the session's max message id, so the
        // session still appears with an id but no visible message.
        if (messageInfo == null) {
            messageInfo = new MessageInfo();
            messageInfo.setDeleted();
            messageInfo.setMsgId(sessionInfo.getMaxMsgId());
        }
        return messageInfo;
    }

    //加载会话中最新的消息
    private void loadMessageInfoOfMaxMsgId(List<SessionInfo> sessionInfos) {
        List<Pair<String, Long>> mInfo = new ArrayList<>();
        for (SessionInfo sessionInfo : sessionInfos) {
            mInfo.add(new Pair<>(sessionInfo.getSessionId(), sessionInfo.getMaxMsgId()));
            if (mInfo.size() % 100 == 0) {
                modelMgr.getDataManager().getMessageSQLiteManager().getMessageInfos(mInfo);
                mInfo.clear();
            }
        }
        if (mInfo.size() > 0) {
            modelMgr.getDataManager().getMessageSQLiteManager().getMessageInfos(mInfo);
        }
    }

    @Override
    public void findNewestSessions(final TaskCallback<SessionListRequestInfo> callback) {
        //查询进行中时只记录次数，结束后再查询一次
        if (++findCount > 1) {
            return;
        }
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                if (Logger.DEBUG) {
                    Logger.debug("native find session list start");
                }
                SessionListRequestInfo requestInfo = new SessionListRequestInfo();
                List<SessionInfo> sessionInfos = modelMgr.getDataManager().getSessionSQLiteManager().getSessionInfosList();
                if (Logger.DEBUG) {
                    Logger.debug("native find session list query");
                }
                // The prepare size is the stored count before any hidden or truncated sessions are
                // removed.
                requestInfo.setPrepareSzie(sessionInfos == null ? 0 : sessionInfos.size());
                if (callback != null) {
                    requestInfo.setFlag(4);
                }
                List<MessageInfo> messageInfos;
                if (sessionInfos != null && sessionInfos.size() != 0) {
                    // Sticky times from the collection sticky map are set on the sessions.
                    UIModel.setStickyTimeIfExist(sessionInfos, modelMgr.getDataManager().getCollectionDataManager().getStickyMap());
                    List<JSONObject> deletedSessions = modelMgr.getDataManager().getCollectionDataManager().getDeletedSessionIds();
                    if (Logger.DEBUG) {
                        Logger.debug("native find session list deletedSessionIds");
                    }
                    HashMap<String, MessageInfo> failSendMap = modelMgr.getDataManager().getMessageSQLiteManager().getAllFailSendMessageInfos();
                    if (Logger.DEBUG) {
                        Logger.debug("native find session list failSendMap");
                    }
                    loadMessageInfoOfMaxMsgId(sessionInfos);
                    if (Logger.DEBUG) {
                        Logger.debug("native find session size:" + sessionInfos.size());
                    }
                    // After recoverFileApp succeeds, the file app session is added to the end of
                    // the list if it is not already there, so it can show even if the stored list
                    // lacks it.
                    if (isRecoverFileApp && fileAppSessionId != null) {
                        addSessionIn(sessionInfos, fileAppSessionId);
                    }
                    messageInfos = new ArrayList<>(sessionInfos.size());
                    for (int i = 0; i < sessionInfos.size(); i++) {
                        // Hidden sessions are removed and i is stepped back, so messageInfos stays
                        // aligned with sessionInfos index by index.
                        MessageInfo messageInfo = findMessageInfo(sessionInfos.get(i), deletedSessions,
                                failSendMap.get(sessionInfos.get(i).getSessionId()));
                        if (messageInfo == null) {
                            sessionInfos.remove(i);
                            i--;
                        } else {
                            messageInfos.add(messageInfo);
                            //超过100条后，遇到一个月以前的会话就截断
                            if (messageInfos.size() > 100) {
                                long now = System.currentTimeMillis();
                                if (TimeUtils.getYearDistance(messageInfo.getSendTime(), now) > 0
                                        || TimeUtils.getMonthDistance(messageInfo.getSendTime(), now) > 0) {
                                    // subList gives a view backed by the stored list, sized to
                                    // match messageInfos.
                                    sessionInfos = sessionInfos.subList(0, messageInfos.size());
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    messageInfos = new ArrayList<>();
                    sessionInfos = new ArrayList<>();
                }
                if (Logger.DEBUG) {
                    Logger.debug("native find session list end ");
                }
                // Flag 1 is set just before delivery, so the callback always sees it; it runs on
                // the global executor thread.
                if (callback != null) {
                    requestInfo.setMessageInfoList(messageInfos);
                    requestInfo.setSessionInfoList(sessionInfos);
                    requestInfo.setFlag(1);
                    callback.onFinished(requestInfo);
                }
                // The counter is updated on the main executor, matching where callers raise it.
                // Any number of calls during the query lead to one rerun.
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        findCount--;
                        if (findCount > 0) {
                            findCount = 0;
                            findNewestSessions(callback);
                        }
                    }
                });
            }
        });
    }

    /**
     * Linear search by session id; a session found in storage is appended at the end, not placed
     * by sort order.
     */
    private void addSessionIn(List<SessionInfo> sessionInfos, String sessionId) {
        boolean find = false;
        for (int i = 0; i < sessionInfos.size(); i++) {
            if (sessionInfos.get(i).getSessionId().equals(sessionId)) {
                find = true;
                break;
            }
        }
        if (!find) {
            SessionInfo sessionInfo = findSessionInfo(sessionId);
            if (sessionInfo != null) {
                sessionInfos.add(sessionInfo);
            }
        }
    }

    @Override
    public void handleEventList() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                pullAndSaveEventMsgList();
            }
        });
    }

    /**
     * Pulls pending events and applies them. When saveEventList reports success, read status up to
     * the highest event id is pushed to the server in a separate task.
     */
    public void pullAndSaveEventMsgList() {
        final Pair<Boolean, Long> saveResult = saveEventList(modelMgr.getDataManager().getMessageSQLiteManager().pullEventList());
        if (saveResult.first) {
            TaskManager.getGlobalExecutor().post(new Task() {
                @Override
                public void run() throws Exception {
                    modelMgr.getDataManager().getMessageSQLiteManager().pushEventRead(saveResult.second);
                }
            });
        }
    }

    /**
     * Applies a batch of server events and returns whether to acknowledge them plus the highest
     * event id. Null input gives (false, 0). The @ message map is loaded once, changed through
     * addAtMsg, and written back once at the end. An exception on any event logs it and returns
     * (false, 0) without writing the map back, though effects of earlier events in the batch
     * remain.
     */
    public Pair<Boolean, Long> saveEventList(JSONArray jsonArray) {
        if (jsonArray == null) {
            return new Pair<>(false, 0L);
        }
        HashMap<String, Pair<List<Long>, List<Long>>> atMsgList = modelMgr.getDataManager().getMessageSQLiteManager().getAtMsgList();
        List<VoipEventInfo> voipEventInfos = null;
        long maxEventId = 0L;
        for (int i = 0; i < jsonArray.size(); i++) {
            try {
                JSONObject event = jsonArray.getJSONObject(i);
                int eventType = event.getIntValue("eventType");
                long eventId = event.getLongValue("id");
                // The highest id counts every event, including types not handled below, so they
                // are acknowledged too.
                maxEventId = Math.max(eventId, maxEventId);
                JSONObject content = event.getJSONObject("content");
                if (eventType == 10) {
                    //@消息
                    String sessionId = content.getString("sessionId");
                    long msgId = content.getLongValue("msgId");
                    boolean reply = content.getBooleanValue("reply");
                    modelMgr.getDataManager().getMessageSQLiteManager().addAtMsg(atMsgList, sessionId, msgId, reply);
                } else if (eventType == 11) {
                    //撤回消息
                    String sessionId = content.getString("sessionId");
                    long msgId = content.getLongValue("msgId");
                    boolean adminRevoke = content.getBooleanValue("adminRevoke");
                    modelMgr.getMsgModel().revocationByNetwork(sessionId, msgId, adminRevoke);
                } else if (eventType == 13 || eventType == 14) {
                    //会话被删除
                    opForSessionDelete(content.getString("sessionId"));
                } else if (eventType == 15) {
                    //语音通话
                    VoipInfo voipInfo = UIModel.jsonObjectToVpipInfo(content);
                    long sender = content.getLong("sender");
                    Integer action = content.getInteger("action");
                    String devId = content.getString("devId");
                    // The device id is set only on events sent by the current account.
                    if (sender == modelMgr.getYdAccountInfo().getGid()) {
                        voipInfo.setDeviceId(devId);
                    }
                    if (Logger.DEBUG) {
                        Logger.debug("info:" + content.toJSONString());
                    }
                    // An event is kept only if action is between 0 and one less than the number of
                    // Action values, the sender is positive, and the parsed info has a non-empty
                    // session id. Other call events are skipped without error, though their ids
                    // still count.
                    if (action != null && action >= 0 && action < AgoraModel.Action.values().length && sender > 0L
                            && voipInfo != null && !StringUtils.isEmptyOrNull(voipInfo.getSessionId())) {
                        VoipEventInfo voipEventInfo = new VoipEventInfo(eventId, sender, AgoraModel.Action.values()[action]);
                        voipEventInfo.clone(voipInfo);
                        if (voipEventInfos == null) {
                            voipEventInfos = new ArrayList<>();
                        }
                        voipEventInfos.add(voipEventInfo);
                    }
                } else if (eventType == 16) {
                    //会议
                    ConferenceInfo conferenceInfo = UIModel.jsonObjectToConferenceInfo(content);
                    List<ConferenceInfo> conferenceInfos = new ArrayList<>();
                    conferenceInfos.add(conferenceInfo);
                    modelMgr.getOpenViduModel().onConferenceInfoChange(conferenceInfos);
                }
            } catch (Exception e) {
                Logger.error(e.toString());
                return new Pair<>(false, 0L);
            }
        }
        // Call events are sorted by VoipEventInfo's natural order and delivered in one call.
        if (voipEventInfos != null) {
            Collections.sort(voipEventInfos);
            modelMgr.getAgoraModel().onVoipInfoChange(voipEventInfos);
        }
        // With no nonzero event id, the map is not written back and nothing is acknowledged.
        if (maxEventId != 0L) {
            modelMgr.getDataManager().getMessageSQLiteManager().updateAtMsgList(atMsgList);
            return new Pair<>(true, maxEventId);
        }
        return new Pair<>(false, 0L);
    }

    /**
     * Set once recoverFileApp gets a session; findNewestSessions reads it to add the file app
     * session to the list. Nothing shown here resets it.
     */
    public boolean isRecoverFileApp;
    /**
     * Id of the recovered file app session, used with isRecoverFileApp.
     */
    private String fileAppSessionId;

    @Override
    public void recoverFileApp() {
        recoverAppSession(SessionInfo.FILE_APP_ID, new TaskCallback<SessionInfo>() {

            @Override
            public void onFinished(SessionInfo sessionInfo) {
                if (sessionInfo != null) {
                    isRecoverFileApp = true;
                    fileAppSessionId = sessionInfo.getSessionId();
                }
            }
        });
    }

    @Override
    public void recoverAppSession(String appId, final TaskCallback<SessionInfo> callback) {
        createAppSession(appId, new TaskCallback<Pair<Integer, SessionInfo>>() {

            @Override
            public void onFinished(Pair<Integer, SessionInfo> integerSessionInfoPair) {
                final SessionInfo sessionInfo = integerSessionInfoPair.second;
                if (sessionInfo != null) {
                    TaskManager.getGlobalExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            modelMgr.getDataManager().getCollectionDataManager().recoverSessionByNative(sessionInfo.getSessionId(), sessionInfo.getMaxMsgId());
                            NotificationCenter.post("kRecoverAppSession", sessionInfo.getSessionId());
                            TaskManager.getMainExecutor().post(new Task() {
                                @Override
                                public void run() throws Exception {
                                    if (callback != null) {
                                        callback.onFinished(sessionInfo);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            if (callback != null) {
                                callback.onFinished(null);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void pullSessionInfos(final long maxMsgId, final TaskCallback<Pair<List<SessionInfo>, List<MessageInfo>>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                List<SessionInfo> sessionInfos = modelMgr.getDataManager().getSessionSQLiteManager().
                        pullHistory(maxMsgId, 100);
                if (sessionInfos == null) {
                    sessionInfos = new ArrayList<>();
                }
                List<SessionInfo> cloneSessionInfos = new ArrayList<>(sessionInfos);
                modelMgr.getDataManager().saveSessionList(cloneSessionInfos);

                //这里是拆分大会话
                modelMgr.getDataManager().getSessionSQLiteManager().splitSessions(sessionInfos);

                getMessageInfosAndSave(sessionInfos);
                List<MessageInfo> messageInfos = new ArrayList<>(sessionInfos.size());
                for (int i = 0; i < sessionInfos.size(); i++) {
                    // The public lookup reads the session, deleted records and failed sends from
                    // storage for each session.
                    MessageInfo messageInfo = findMessageInfo(sessionInfos.get(i).getSessionId());
                    if (messageInfo == null) {
                        sessionInfos.remove(i);
                        i--;
                    } else {
                        messageInfos.add(messageInfo);
                    }
                }

                if (callback != null) {
                    callback.onFinished(new Pair<>(sessionInfos, messageInfos));
                }
            }
        });
    }

    @Override
    public void findNewestSessionsForShare(final TaskCallback<List<SessionInfo>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                List<SessionInfo> sessionInfos = modelMgr.getDataManager().getSessionSQLiteManager().getSessionInfosList();
                if (sessionInfos == null || sessionInfos.size() == 0) {
                    Pair<Integer, List<SessionInfo>> result = pullHistoryAndUnreadSessionInfos();
                    sessionInfos = result == null || result.second == null ? new ArrayList<SessionInfo>() : result.second;
                    if (sessionInfos.size() > 0) {
                        modelMgr.getDataManager().synSaveSessionList(sessionInfos);
                        SessionPresenter.setIsLoadSession(true);
                        sessionInfos = modelMgr.getDataManager().getSessionSQLiteManager().getSessionInfosList();
                    }
                }
                //只保留可分享的会话
                for (int i = 0; i < sessionInfos.size(); i++) {
                    SessionInfo sessionInfo = sessionInfos.get(i);
                    if (!sessionInfo.isSystem() && !sessionInfo.isBroadcast() && !sessionInfo.isAssistant()
                            && (!sessionInfo.isAppSession() || sessionInfo.isFileApp()) && !sessionInfo.isDeleted() && !sessionInfo.isSms()) {
                        if (sessionInfo.isSession()) {
                            continue;
                        }
                        long otherGid = sessionInfo.getOtherGid();
                        if (otherGid == 0L || !modelMgr.getOrgModel().findUserInfo(otherGid, true).isDeleted()) {
                            continue;
                        }
                    }
                    sessionInfos.remove(i);
                    i--;
                }
                UIModel.setStickyTimeIfExist(sessionInfos, modelMgr.getDataManager().getCollectionDataManager().getStickyMap());
                //文件助手排在最前
                Collections.sort(sessionInfos, new Comparator<SessionInfo>() {
                    @Override
                    public int compare(SessionInfo o1, SessionInfo o2) {
                        boolean fileApp = o1.isFileApp();
                        if (o2.isFileApp() ^ fileApp) {
                            return fileApp ? -1 : 1;
                        }
                        return o1.compareTo(o2);
                    }
                });
                List<JSONObject> deletedSessions = modelMgr.getDataManager().getCollectionDataManager().getDeletedSessionIds();
                HashMap<String, MessageInfo> failSendMap = modelMgr.getDataManager().getMessageSQLiteManager().getAllFailSendMessageInfos();
                loadMessageInfoOfMaxMsgId(sessionInfos);
                // Sessions hidden by deleted records are removed, except the file app session,
                // which stays even when a record would hide it.
                for (int i = 0; i < sessionInfos.size(); i++) {
                    if (!sessionInfos.get(i).isFileApp()
                            && findMessageInfo(sessionInfos.get(i), deletedSessions,
                            failSendMap.get(sessionInfos.get(i).getSessionId())) == null) {
                        sessionInfos.remove(i);
                        i--;
                    }
                }
                if (callback != null) {
                    callback.onFinished(sessionInfos);
                }
            }
        });
    }

    /**
     * Returns one message per session, in session order. A session whose show-position message is
     * not stored is queued for one batched server pull; maxShowId -1 gets a deleted placeholder.
     * Pulled messages are saved and put in place, and a pulled message newer than the session's
     * max advances its max id and active time on the list object.
     */
    private List<MessageInfo> getMessageInfosAndSave(List<SessionInfo> sessionInfos) {
        List<MessageInfo> mInfos = new ArrayList<>(sessionInfos.size());
        List<String> msgSessionIds = new ArrayList<>();

        for (int i = 0; i < sessionInfos.size(); i++) {
            String sessionId = sessionInfos.get(i).getSessionId();
            long msgId = sessionInfos.get(i).getMaxShowId();
            MessageInfo messageInfo;
            if (msgId != -1L) {
                messageInfo = modelMgr.getDataManager().getMessageSQLiteManager().getMessageInfo(sessionId, msgId);
                if (messageInfo == null) {
                    msgSessionIds.add(sessionId);
                }
            } else {
                messageInfo = new MessageInfo();
                messageInfo.setDeleted();
            }
            mInfos.add(messageInfo);
        }

        // The pull gets the session ids whose message was missing, and this list can be empty.
        List<MessageInfo> messageInfoList = modelMgr.getDataManager().getMessageSQLiteManager().pullMessage(msgSessionIds);

        modelMgr.getDataManager().synSaveOrUpdateMessageList(messageInfoList);

        if (messageInfoList != null) {
            List<SessionInfo> needUpdateSessionList = new ArrayList<>();
            for (int i = 0; i < messageInfoList.size(); i++) {
                MessageInfo msgInfo = messageInfoList.get(i);
                // Each pulled message is matched to the first session with the same id.
                for (int j = 0; j < sessionInfos.size(); j++) {
                    if (sessionInfos.get(j).getSessionId().equals(msgInfo.getSessionId())) {
                        mInfos.set(j, msgInfo);
                        if (msgInfo.getMsgId() > sessionInfos.get(j).getMaxMsgId()) {
                            sessionInfos.get(j).setMaxMsgId(msgInfo.getMsgId());
                            sessionInfos.get(j).setActiveTime(msgInfo.getSendTime());
                            needUpdateSessionList.add(sessionInfos.get(j));
                        }
                        break;
                    }
                }
            }
        }
        return mInfos;
    }

    /**
     * A HashSet removes duplicate gids across sessions; the order of the returned list is
     * unspecified.
     */
    private ArrayList<Long> getMemberSet(List<SessionInfo> sessionInfos) {
        ArrayList<Long> users = new ArrayList<>();

        HashSet<Long> uids = new HashSet<>();
        for (int i = 0; i < sessionInfos.size(); i++) {
            uids.addAll(sessionInfos.get(i).getMember());
        }
        users.addAll(uids);
        return users;
    }

    @Override
    public void findSessionInfo(final String sessionId, final boolean ismust, final TaskCallback<SessionInfo> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo sessionInfo = modelMgr.getDataManager().getSessionSQLiteManager().getSessionInfo(sessionId, true);
                if (ismust && sessionInfo == null) {
                    sessionInfo = modelMgr.getDataManager().getSessionSQLiteManager().pullSession(sessionId);
                    modelMgr.getDataManager().saveOrUpdate(sessionInfo);
                }
                if (sessionInfo != null) {
                    long stickyTime = modelMgr.getDataManager().getCollectionDataManager().getStickySessionTime(sessionId);
                    sessionInfo.setStickyTime(stickyTime);
                }
                if (callback != null) {
                    callback.onFinished(sessionInfo);
                }
            }
        });
    }

    @Override
    public void pullSessionInfo(final String sessionId, final TaskCallback<SessionInfo> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                final SessionInfo sessionInfo = modelMgr.getDataManager().getSessionSQLiteManager().pullSession(sessionId);
                modelMgr.getDataManager().saveOrUpdate(sessionInfo);
                if (callback != null) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onFinished(sessionInfo);
                        }
                    });
                }
            }
        });
    }


    @Override
    public SessionInfo findSessionInfo(String sessionId) {
        SessionInfo sessionInfo = modelMgr.getDataManager().getSessionSQLiteManager().getSessionInfo(sessionId, true);
        return sessionInfo;
    }

    @Override
    public void signSessionDeleted(final String sessionId) {
        TaskManager.getGlobalExecutor().post(new Task() {

            @Override
            public void run() throws Exception {
                SessionInfo sessionInfo = findSessionInfo(sessionId);
                if (sessionInfo != null) {
                    sessionInfo.setDeleted(true);
                    modelMgr.getDataManager().synSaveOrUpdate(sessionInfo);
                    NotificationCenter.post("SESSION_IS_NOT_EXIST", sessionId);
                }
            }
        });
    }

    @Override
    protected void renew(String sessionId) {
        modelMgr.getSessionModel().signSessionDeleted(sessionId);
        SessionInfo sessionInfo = modelMgr.getDataManager().getSessionSQLiteManager().getSessionInfo(sessionId, true);
        if (sessionInfo.isUser()) {
            renewSessionByMember(sessionId);
        } else if (sessionInfo.isAppSession()) {
            renewSessionByAppId(sessionInfo.getAppId());
        }
    }

    @Override
    public void renewSessionByMember(String sessionId) {
        SessionInfo sessionInfo = modelMgr.getDataManager().getSessionSQLiteManager().getSessionInfo(sessionId, true);
        long gid = AppModel.getModelMgr().getYdAccountInfo().getGid();
        List<Long> members = sessionInfo.getMember();
        //去掉自己
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).longValue() == gid) {
                members.remove(i);
                break;
            }
        }
        createConversation(members);
    }

    @Override
    public void renewSessionByAppId(String appId) {
        createAppSession(appId, new TaskCallback<Pair<Integer, SessionInfo>>() {
            @Override
            public void onFinished(Pair<Integer, SessionInfo> integerSessionInfoPair) {
            }
        });
    }

    @Override
    public void createSingleSession(final long otherGid) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                final String callId = UUID.randomUUID().toString();
                SessionInfo sessionInfo = createSingleSessionIfNotExist(otherGid, callId);
                notifyCreateSingleSessionSuccess(sessionInfo != null, sessionInfo, modelMgr.getErrorCode(callId));
            }
        });
    }

    @Override
    public SessionInfo createSingleSessionIfNotExist(long otherGid, String callId) throws Exception {
        String sessionId = SessionInfo.createSessionId(modelMgr.getYdAccountInfo().getGid(), otherGid);
        SessionInfo sinfo = modelMgr.getDataManager().getSessionSQLiteManager().getSessionInfo(sessionId, false);
        if (sinfo == null || sinfo.isDeleted()) {
            JSONObject mem = new JSONObject();
            mem.put("member", new long[]{otherGid});
            JSONObject obj = new JSONObject();
            obj.put("req", mem);
            return createSession(UserInfo.isOtherEnt(otherGid) ? YDURL.RCA.SessionOpen : YDURL.Session.CreateSingle, obj.toJSONString(), callId);
        }
        return sinfo;
    }

    /**
     * The app session id is appId, "-", then the account gid, e.g. "abc" with gid 1001 gives
     * "abc-1001". The store is checked, then the server, and a session is created when none exists
     * or it is deleted. Without an AppInfo the result is null; CREATE_APP_SESSION_SUCCESS is
     * posted only for a first creation.
     */
    private SessionInfo createAppSession(String appId, String callId) throws Exception {
        String sessionId = appId + "-" + modelMgr.getYdAccountInfo().getGid();
        SessionInfo sinfo = modelMgr.getDataManager().getSessionSQLiteManager().getSessionInfo(sessionId, false);
        if (sinfo == null) {
            sinfo = modelMgr.getDataManager().getSessionSQLiteManager().pullSession(sessionId);
        }

        SessionInfo sessionInfo = sinfo;
        if (sessionInfo == null || sessionInfo.isDeleted()) {
            JSONObject mem = new JSONObject();
            mem.put("appId", appId);
            sessionInfo = createSession(YDURL.Session.CreateAppSession, mem.toJSONString(), null);
        }

        boolean isFirstCreate = sinfo == null || sinfo.isDeleted();
        if (sessionInfo != null) {
            AppInfo appInfo = modelMgr.getCollectionModel().findAppInfo(appId, true);
            if (appInfo != null) {
                // The title is set to the app name and the session saved again.
                sessionInfo.setTitle(appInfo.getAppName());
                modelMgr.getDataManager().synSaveOrUpdate(sessionInfo);
            } else {
                sessionInfo = null;
            }
        }

        if (sessionInfo != null && isFirstCreate) {
            notifyCreateAppSessionSuccess(true, sessionInfo);
        }
        return sessionInfo;
    }

    @Override
    public void createAppSession(final String appId, final TaskCallback<Pair<Integer, SessionInfo>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                final String callId = UUID.randomUUID().toString();
                final SessionInfo sessionInfo = createAppSession(appId, callId);
                if (callback == null) return;
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        callback.onFinished(new Pair<>(modelMgr.getErrorCode(callId), sessionInfo));
                    }
                });
            }
        });
    }

    @Override
    public void createMutipleSession(final List<Long> members, final String... title) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                Utils.unique(members);
                int size = Utils.getCreateGroupSize();
                if (members.size() > size - 1) {
                    //超过限制
                    notifyCreateMultipleSessionSuccess(1, null);
                } else {
                    boolean rcaSession = Utils.containOtherEntGid(members);
                    String useTitle = title == null || title.length == 0 ? "" : title[0];
                    JSONObject mem = new JSONObject();
                    mem.put("title", useTitle);
                    mem.put("isGroup", false);
                    mem.put("member", members);

                    JSONObject obj = new JSONObject();
                    obj.put("req", mem);

                    String callId = UUID.randomUUID().toString();
                    SessionInfo sessionInfo = createSession(rcaSession ? YDURL.RCA.SessionOpen : YDURL.Session.CreateMulti, obj.toJSONString(), callId);
                    if (sessionInfo != null) {
                        //以当前时间作为新会话的活跃时间
                        sessionInfo.setActiveTime(System.currentTimeMillis());
                        Logger.info(String.format("time is %s", TimeUtils.getNormalTimeString(sessionInfo.getActiveTime())));
                    }
                    // The posted result is 0 on success, otherwise the error code stored under the
                    // call id.
                    notifyCreateMultipleSessionSuccess(sessionInfo == null ? modelMgr.getErrorCode(callId) : 0, sessionInfo);
                }
            }
        });
    }

    /**
     * Posts an encrypted request; on success the "sessInfo" object becomes a SessionInfo and is
     * saved. On failure, when a call id is given, the JSON status code is stored under it if the
     * response had a JSON body, otherwise the response error code; null is returned.
     */
    private SessionInfo createSession(YDURL.ID url, String param, final String callId) throws Exception {
        SessionInfo sessionInfo = YDCipherHttp.post(url, param, new YDHttpCallback<SessionInfo>() {

            @Override
            public SessionInfo onSuccess(YDHttpResponse respone) {
                JSONObject json = respone.getJsonResult();
                json = json.getJSONObject("sessInfo");
                return modelMgr.getDataManager().getSessionSQLiteManager().toSessionInfo(json);
            }

            @Override
            public SessionInfo onFailure(YDHttpResponse respone) {
                if(!StringUtils.isEmptyOrNull(callId)) {
                    int code = respone.getJsonResult() != null ? respone.getJsonStatusCode() : respone.getErrorCode();
                    modelMgr.setErrorCode(callId, code);
                }
                return null;
            }
        });
        if (sessionInfo != null) {
            modelMgr.getDataManager().synSaveOrUpdate(sessionInfo);
        }
        return sessionInfo;
    }

    @Override
    public void deleteSessions(final List<Pair<String, Long>> session) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                boolean success = modelMgr.getDataManager().getSessionSQLiteManager().pushRemoveSessions(session);
                if (success) {
                    for (int i = 0; i < session.size(); i++) {
                        SessionInfo sessionInfo = findSessionInfo(session.get(i).first);
                        long maxMsgId = sessionInfo.getMaxMsgId();
                        modelMgr.getDataManager().getCollectionDataManager().addDeletedSession(session.get(i).first, maxMsgId, false);
                    }
                }
                notifyDeleteMultiSessionSuccess(success, session);
            }
        });
    }

    @Override
    public void createSessionByUiDepartmentInfo(final UIDepartmentInfo uiDepartmentInfo, final TaskCallback<Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                boolean createSession = false;
                long gid = modelMgr.getYdAccountInfo().getGid();
                ArrayList<UISimpleUserInfo> users = uiDepartmentInfo.getUsers();
                List<Long> members = new ArrayList<Long>();
                if (users == null || users.isEmpty()) {
                    List<OrgDeptUserInfo> selectedUsers = modelMgr.getDataManager().getOrgDataSQLiteManager().getChildrenUsersByDeptId(0, uiDepartmentInfo.getDeptId());
                    for (OrgDeptUserInfo info : selectedUsers) {
                        UserInfo userInfo = modelMgr.getOrgModel().findUserInfo(info.getGid());
                        if (userInfo.isDeleted() || userInfo.isFake()) {
                            continue;
                        }
                        members.add(info.getGid());
                    }

                } else {
                    for (UISimpleUserInfo info : users) {
                        if (info.getGid() != gid) {
                            members.add(info.getGid());
                        }
                    }
                }

                if (members.size() > 0) {
                    createSession = true;
                    createConversation(members);
                }

                if (!createSession) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onFinished(false);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void createSessionByDeptWithAllMember(final long deptId, final TaskCallback<Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                List<Long> gids = modelMgr.getOrgModel().getAllMemberByDeptId(deptId);
                if (gids.size() > 0) {
                    createConversation(gids);
                } else {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onFinished(false);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void deleteSession(final String sessionId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                long maxMsgId = modelMgr.getDataManager().getSessionSQLiteManager().getSessionInfo(sessionId, false).getMaxMsgId();
                boolean success = modelMgr.getDataManager().getSessionSQLiteManager().pushRemoveSession(sessionId, maxMsgId);
                if (success) {
                    modelMgr.getDataManager().getCollectionDataManager().addDeletedSession(sessionId, maxMsgId, false);
                    modelMgr.getCollectionModel().updateStickySession(sessionId, false, 0);
                }
                notifyDeleteSessionSuccess(success, sessionId);
            }
        });
    }

    @Override
    public void addDraft(final String sessionId, final String content, final UIReferenceInfo reference, final List<AtMsgInfo> atLists) {
        TaskManager.getGlobalExecutor().post(new Task() {

            @Override
            public void run() throws Exception {
                modelMgr.getDataManager().getCollectionDataManager().setDraft(sessionId, content, reference, atLists);
                NotificationCenter.post("ADD_DRAFT", sessionId, content, reference != null);
            }
        });
    }

    @Override
    public String findDraftString(String sessionId) {
        List<JSONObject> array = modelMgr.getDataManager().getCollectionDataManager().getDraftList();
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i).getString("sessionId").equals(sessionId)) {
                return array.get(i).getString("content");
            }
        }
        return "";
    }

    @Override
    public JSONObject findDraftReference(String sessionId) {
        List<JSONObject> array = modelMgr.getDataManager().getCollectionDataManager().getDraftList();
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i).getString("sessionId").equals(sessionId)) {
                return array.get(i).getJSONObject("reference");
            }
        }
        return null;
    }

    @Override
    public JSONArray findDraftAtList(String sessionId) {
        List<JSONObject> array = modelMgr.getDataManager().getCollectionDataManager().getDraftList();
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i).getString("sessionId").equals(sessionId)) {
                return array.get(i).getJSONArray("atList");
            }
        }
        return null;
    }
    private void notifyDeleteMultiSessionSuccess(boolean success, List<Pair<String, Long>> session) {
        NotificationCenter.post("DELETE_MULTI_SESSION_RESULT", success, session);
    }

    private void notifyDeleteSessionSuccess(boolean success, String sessionId) {
        NotificationCenter.post("DELETE_SESSION_RESULT", success, sessionId);
    }

    private void notifyCreateSingleSessionSuccess(boolean flag, SessionInfo sessionInfo, int errCode) {
        NotificationCenter.post("CREATE_SINGLE_SESSION_SUCCESS", flag, sessionInfo, errCode);
    }

    private void notifyCreateAppSessionSuccess(boolean flag, SessionInfo sessionInfo) {
        NotificationCenter.post("CREATE_APP_SESSION_SUCCESS", flag, sessionInfo);
    }

    /**
     * success is 0 for a created session, 1 when the member limit is exceeded, otherwise a server
     * error code.
     */
    private void notifyCreateMultipleSessionSuccess(int success, SessionInfo sessionInfo) {
        NotificationCenter.post("CREATE_MULTIPLE_SESSION_SUCCESS", success, sessionInfo);
    }

    @Override
    public void createConversation(List<Long> selectedList, String... title) {
        if (selectedList == null || selectedList.isEmpty()) {
            return;
        }
        if (selectedList.size() == 1) {
            createSingleSession(selectedList.get(0));
        } else {
            createMutipleSession(selectedList, title);
        }
    }

    @Override
    public void updateRight(final String sessionId, final int right, final TaskCallback<Pair<Boolean, String>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo info = modelMgr.getSessionModel().findSessionInfo(sessionId);
                Pair<SessionInfo, String> result = modelMgr.getDataManager()
                        .getSessionSQLiteManager().updateRight(info.isInter(), sessionId, right);
                handleSessionChanged(result, callback);
            }
        });
    }

    @Override
    public void updateAdmin(final String sessionId, final long newAdminId,
                            final TaskCallback<Pair<Boolean, String>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo info = modelMgr.getSessionModel().findSessionInfo(sessionId);
                Pair<SessionInfo, String> result = modelMgr.getDataManager()
                        .getSessionSQLiteManager().updateAdmin(info.isInter(), sessionId, newAdminId);
                boolean success = handleSessionChanged(result, callback);
                if (success) {
                    NotificationCenter.post("kSessionAdminChangeNotifyCheckMute", sessionId);
                    NotificationCenter.post("kSessionAdminChange", sessionId);
                }
            }
        });
    }

    /**
     * Success needs a non-null session from the store call and a successful save through
     * updateForNewCommonSessionInfo. The callback is posted to the main executor with that flag
     * and the string part of the result, on failure too.
     */
    private boolean handleSessionChanged(Pair<SessionInfo, String> result,
                                         final TaskCallback<Pair<Boolean, String>> callback) throws Exception {
        boolean success = result.first != null && updateForNewCommonSessionInfo(result.first);
        final boolean fResult = success;
        final Pair<SessionInfo, String> fPair = result;
        if (callback != null) {
            TaskManager.getMainExecutor().post(new Task() {

                @Override
                public void run() throws Exception {
                    callback.onFinished(new Pair<Boolean, String>(fResult, fPair.second));
                }
            });
        }
        return success;
    }

    @Override
    public void opForSessionDelete(String sessionId) {
        SessionInfo sessionInfo = findSessionInfo(sessionId);
        if (sessionInfo == null) {
            return;
        }
        try {
            modelMgr.getMsgModel()._clearMessageInfo(sessionId);
            modelMgr.getDataManager().delete(sessionId);
            modelMgr.getAgoraModel().leaveForce(null);
            modelMgr.getCollectionModel().updateStickySession(sessionId, false, 0);
            NotificationCenter.post("kExitSession", sessionId);
            Logger.info("delete session info :" + sessionId);
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    @Override
    public void exit(final String sessionId, final TaskCallback<Pair<Integer, String>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo info = modelMgr.getSessionModel().findSessionInfo(sessionId);
                final Pair<Integer, String> result = modelMgr.getDataManager()
                        .getSessionSQLiteManager().exitSession(info.isInter(), sessionId);
                if (result.first == 0) {
                    opForSessionDelete(sessionId);
                }
                if (callback != null) {
                    TaskManager.getMainExecutor().post(new Task() {

                        @Override
                        public void run() throws Exception {
                            callback.onFinished(result);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void dismiss(final String sessionId, final TaskCallback<Pair<Integer, String>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo info = modelMgr.getSessionModel().findSessionInfo(sessionId);
                final Pair<Integer, String> result = modelMgr.getDataManager()
                        .getSessionSQLiteManager().pushDestroySession(info.isInter(), sessionId);
                if (result.first == 0) {
                    opForSessionDelete(sessionId);
                }
                if (callback != null) {
                    TaskManager.getMainExecutor().post(new Task() {

                        @Override
                        public void run() throws Exception {
                            callback.onFinished(result);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void updateGroup(final String sessionId, final boolean isGroup,
                            final TaskCallback<Pair<Boolean, String>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                Pair<SessionInfo, String> result = modelMgr.getDataManager()
                        .getSessionSQLiteManager().pushUpdateGroup(sessionId, isGroup);
                handleSessionChanged(result, callback);
            }
        });
    }

    @Override
    public long findNativeFirstMsgId(String sessionId) {
        return modelMgr.getDataManager().getSessionSQLiteManager().findNativeFirstMsgId(sessionId);
    }

    @Override
    public long findMaxShowMsgId(String sessionId) {
        return modelMgr.getDataManager().getSessionSQLiteManager().findMaxShowMsgId(sessionId);
    }

    @Override
    public Pair<String, Integer> findBackground(String sessionId) {
        return modelMgr.getDataManager().getSessionSQLiteManager().findBackground(sessionId);
    }

    @Override
    public void setDefaultBackground(final String sessionId, final String picName, final int color) {
        TaskManager.getGlobalExecutor().post(new Task() {

            @Override
            protected void run() throws Exception {
                boolean success = modelMgr.getDataManager().getSessionSQLiteManager().setBackground(sessionId, picName, color);
                if (success) {
                    NotificationCenter.post("kSessionBackgroundChanged", sessionId);
                }
            }
        });
    }

    @Override
    public void setBackground(final String sessionId, final String path, final TaskCallback<Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                Pair<String, Integer> result = ImagePresenter.createChatBackground(path);
                boolean success = result != null;
                if (success) {
                    success = modelMgr.getDataManager().getSessionSQLiteManager().setBackground(sessionId, result.first, result.second);
                }
                if (success) {
                    NotificationCenter.post("kSessionBackgroundChanged", sessionId);
                }
                final boolean fResult = success;
                TaskManager.getMainExecutor().post(new Task() {

                    @Override
                    protected void run() throws Exception {
                        callback.onFinished(fResult);
                    }
                });
            }
        });
    }

    @Override
    public boolean setBackgroundGlobal() {
        return modelMgr.getDataManager().getSessionSQLiteManager().setBackgroundGlobal();
    }

    @Override
    public void onSessionSetNoDisturb(final byte[] content) {
        TaskManager.getGlobalExecutor().post(new Task() {

            @Override
            protected void run() throws Exception {
                String json = new String(Base64.decode(content, Base64.NO_WRAP), StandardCharsets.UTF_8);
                JSONObject object = JSONObject.parseObject(json);
                if (object == null) {
                    return;
                }
                if (object.containsKey("sessionId") && object.containsKey("on")) {
                    final String sessionId = object.getString("sessionId");
                    final boolean on = object.getBooleanValue("on");

                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            NotificationImpl notification = YDApiClient.INSTANCE.getNotificationImpl();
                            if (notification != null) {
                                notification.cancel(sessionId);
                            }
                            NotificationCenter.post("kSessionSilentModeChange", sessionId, on);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void addAdminList(final String sessionId, final ArrayList<Long> adminList, final TaskCallback<Pair<Boolean, String>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {

            @Override
            public void run() throws Exception {
                SessionInfo info = modelMgr.getSessionModel().findSessionInfo(sessionId);
                Pair<SessionInfo, String> result = modelMgr.getDataManager()
                        .getSessionSQLiteManager().addAdminList(info.isInter(), sessionId, adminList);
                boolean success = handleSessionChanged(result, callback);
                if (success) {
                    NotificationCenter.post("kSessionAdminChangeNotifyCheckMute", sessionId);
                    NotificationCenter.post("kSessionAdminChange", sessionId);
                }
            }
        });
    }

    @Override
    public void delAdminList(final String sessionId, final ArrayList<Long> adminList, final TaskCallback<Pair<Boolean, String>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {

            @Override
            public void run() throws Exception {
                SessionInfo info = modelMgr.getSessionModel().findSessionInfo(sessionId);
                Pair<SessionInfo, String> result = modelMgr.getDataManager()
                        .getSessionSQLiteManager().delAdminList(info.isInter(), sessionId, adminList);
                boolean success = handleSessionChanged(result, callback);
                if (success) {
                    NotificationCenter.post("kSessionAdminChangeNotifyCheckMute", sessionId);
                    NotificationCenter.post("kSessionAdminChange", sessionId);
                }
            }
        });
    }

    @Override
    public ACache getAcache() {
        return modelMgr.getDataManager().getACache();
    }

    /**
     * Resets local load positions that lie past the server's max message id. Example: stored first
     * id 120 or show position 120 with server max 100 resets the first id to the session's first
     * message id and the show position to 0, and clears the message model's load position. Values
     * of 0 or less are ignored.
     */
    private void checkSessionInfos(List<SessionInfo> sessionInfos) {
        for (SessionInfo sessionInfo : sessionInfos) {
            String sessionId = sessionInfo.getSessionId();
            long firstMsgId = modelMgr.getDataManager().getSessionSQLiteManager().findNativeFirstMsgId(sessionId);
            long maxShowMsgId = modelMgr.getDataManager().getSessionSQLiteManager().findMaxShowMsgId(sessionId);
            boolean cleardata = (firstMsgId > 0 && sessionInfo.getMaxMsgId() < firstMsgId) ||
                    (maxShowMsgId > 0 && sessionInfo.getMaxMsgId() < maxShowMsgId);
            if (cleardata) {//本地记录的位置超出会话最大消息，清空本地加载位置
                modelMgr.getDataManager().getSessionSQLiteManager().setNativeFirstMsgId(sessionId, sessionInfo.getFirstMsgId());
                modelMgr.getDataManager().getSessionSQLiteManager().setMaxShowMsgId(sessionId, 0);
                modelMgr.getMsgModel().clearLoadMessageId(sessionId);
            }
        }
    }

    /**
     * Pulls up to 200 history snippets from the start, then the unread snippets. Each failed pull
     * returns its own code with a null list. Both lists are sorted and merged; the merged list is
     * checked, titled and reconciled with local positions, and the code is 0 only when the check
     * succeeds.
     */
    private Pair<Integer, List<SessionInfo>> pullHistoryAndUnreadSessionInfos() {
        List<SessionInfo> historyList = modelMgr.getDataManager().getSessionSQLiteManager().pullHistorySnippet(0, 200);
        if (historyList == null) {
            return new Pair<>(5010031, null);
        }

        List<SessionInfo> unreadList = modelMgr.getDataManager().getSessionSQLiteManager().pullUnreadSnippet();
        if (unreadList == null) {
            return new Pair<>(5010032, null);
        }
        Collections.sort(historyList);
        Collections.sort(unreadList);

        List<SessionInfo> result = merge(historyList, unreadList);

        boolean success = modelMgr.getDataManager().getSessionSQLiteManager().checkSessionInfoIfNeeded(result);
        setSystemOrBroadcastTitle(result);
        checkSessionInfos(result);

        return new Pair<>(success ? 0 : 5010033, result);
    }

    /**
     * Empty titles of system and broadcast sessions are filled with localized default strings.
     */
    private void setSystemOrBroadcastTitle(List<SessionInfo> result) {
        for (SessionInfo p : result) {
            if (p.isSystem() && StringUtils.isEmptyOrNull(p.getTitle())) {
                p.setTitle(LanguageUtil.getString(R.string.system_msg));
            } else if (p.isBroadcast() && StringUtils.isEmptyOrNull(p.getTitle())) {
                p.setTitle(LanguageUtil.getString(R.string.broadcast_msg));
            }
        }
    }

    //第一个参数是最后的，第二个是新添加的。
    private List<SessionInfo> merge(List<SessionInfo> aList, List<SessionInfo> bList) {
        // For each unread entry, history entries with the same id are checked. A newer unread
        // entry, by isNewSession, replaces the history entry. Otherwise, if history has a higher
        // last-read id (e.g. 50 against 45), read status is pushed for that session. Unread
        // entries with no match are appended.
        int n = bList.size();
        for (int j = 0; j < n; j++) {
            SessionInfo b = bList.get(j);
            boolean find = false;
            int m = aList.size();
            for (int i = 0; i < m; i++) {
                SessionInfo a = aList.get(i);
                if (a.getSessionId().equals(b.getSessionId())) {
                    //判断新添加的是否是更新的数据
                    if (SessionSQLiteManager.isNewSession(a, b)) {
                        aList.set(i, b);
                        find = true;
                        break;
                    } else {
                        if (a.getLastReadMsgId() > b.getLastReadMsgId()) {//更新阅读状态
                            pushHasRead(a.getSessionId());
                        }
                    }
                    find = true;
                }
            }

            if (find == false) {
                aList.add(b);
            }
        }

        // Sorting again puts entries appended by the merge into order.
        Collections.sort(aList);

        return aList;
    }
}
