/*
 * Acts as the per-account storage hub. It holds the account's database directory, file-directory
 * map, file key, a named cache, several serial executors and lazily built storage and HTTP
 * managers, each of which receives this object. Session and message writes first update the
 * managers' in-memory caches on the caller's thread, then post the database write to a serial
 * executor so writes to one store apply in the order they were posted. The session store uses the
 * session executor, messages and receipts use the message SerialOperationManager, and
 * search-index, attachment, translation and local-user work uses the "other" executor. Methods
 * that return a boolean wrap the work in an OperationTask and return what task.get() yields for
 * it.
 */
package im.xinda.youdu.sdk.storage;

import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.ReceiptInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.NotificationImpl;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskExecutor;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.DeviceUtils;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.utils.ACache;
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask;
import im.xinda.youdu.sdk.utils.OperationManager.SerialOperationManager;
import im.xinda.youdu.sdk.utils.OperationManager.YDCallable;
import im.xinda.youdu.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataManager {

    /**
     * Derived once from the account in the constructor and passed to every SQLite manager, so a
     * later setYdAccountInfo does not move the databases.
     */
    private final String databaseDir;
    private YDAccountInfo ydAccountInfo;

    /**
     * Unlike the other executors this is a SerialOperationManager, because message and receipt
     * writes are posted as OperationTasks whose results are read back and whose priority can be
     * set.
     */
    private SerialOperationManager messageDBUpdateExecutor;
    private TaskExecutor sessionDBUpdateExecutor;
    private TaskExecutor orgDBUpdateExecutor;
    private TaskExecutor otherDBUpdateExecutor;
    private TaskExecutor headCheckExecutor;
    private TaskExecutor switchOrgExecutor;


    private SessionSQLiteManager sessionSQLiteManager;
    private MessageSQLiteManager messageSQLiteManager;
    private OrgDataSQLiteManager orgDataSQLiteManager;
    private AttachmentSQLiteManager attachmentSQLiteManager;
    private OrgDataHttpManager orgDataHttpManager;
    private UpgradeHttpManager upgradeHttpManager;
    private UpgradeSQLiteManager upgradeSQLiteManager;
    private SearchSQLiteManager searchSQLiteManager;
    private AttachmentHttpManager attachmentHttpManager;
    private CollectionDataManager collectionDataManager;
    private CollectionHttpManager collectionHttpManager;
    private SettingDataManager settingDataManager;
    private OrgACacheDataManager orgACacheDataManager;
    private OtherDataManager otherDataManager;
    private AvatarHttpManager avatarHttpManager;
    private AvatarSQLiteManager avatarSQLiteManager;
    private ApplicationSessionDataManager applicationSessionDataManager;
    private MonitorDataManager monitorDataManager;
    private CommonConfigManager commonConfigManager;
    private TranslateSQLiteDataManager translateSQLiteDataManager;
    private KVSQLiteManager kvsqLiteManager;
    private ACache aCache;

    /**
     * Account-scoped directories keyed by path type, filled on first use by getFileDirectoryMap.
     */
    Map<FileUtils.PathType, String> map;

    /**
     * Setup order: the directory, the file map and the key are fixed first. Databases are
     * pre-opened only when the account has a non-empty user name; with an empty one, the managers
     * are still built later on first use.
     */
    public DataManager(YDAccountInfo ydAccountInfo) {
        this.ydAccountInfo = ydAccountInfo;
        databaseDir = Utils.getDatabaseDir(ydAccountInfo);
        getFileDirectoryMap();
        getKey();
        if (!StringUtils.isEmptyOrNull(ydAccountInfo.getUserName())) {
            if (Logger.DEBUG) Logger.debug("dataManager create :" + ydAccountInfo.getBuin() + "," + ydAccountInfo.getUserName());
            this.createDbUtils();
        }
    }

    /**
     * Lazy and not synchronized. The map is computed from the account held at the first call and
     * is not recomputed after setYdAccountInfo.
     */
    public Map<FileUtils.PathType, String> getFileDirectoryMap() {
        if (map == null) {
            map = FileUtils.getAccountDirectory(ydAccountInfo);
        }
        return map;
    }

    /**
     * Falls back to getFileDirectoryMap when the map is still null. A path type absent from the
     * map yields null.
     */
    public String getFileDirectory(FileUtils.PathType pathType) {
        if (map == null)
        map = getFileDirectoryMap();
        return map.get(pathType);
    }


    /**
     * Does its work only when called on the main thread. Each task asks a manager for its database
     * handle on a serial executor, keeping the opening off the main thread. Called elsewhere,
     * nothing is warmed here and the handles are obtained by later calls.
     */
    private void createDbUtils() {
        if (TaskManager.isMainThread()) {
            // Local-user org data, attachment and translation databases all share the "other"
            // executor.
            this.getOtherDBUpdateExecutor().post(new Task() {
                @Override
                public void run() throws Exception {
                    getOrgDataSQLiteManager().getLocalUserDbUtils();
                    getAttachmentSQLiteManager().getDbUtils();
                    getTranslateSQLiteManager().getDbUtils();
                }
            });
            getSessionDbUpdateExecutor().post(new Task() {
                @Override
                public void run() throws Exception {
                    getSessionSQLiteManager().getDbUtils();
                }
            });

            // Message and search databases are opened together on the message executor.
            getMessageDBUpdateExecutor().post(new Task() {
                @Override
                public void run() throws Exception {
                    getMessageSQLiteManager().getDbUtils();
                    getSearchSQLiteManager().getDbUtils();
                }
            });

            getOrgDBUpdateExecutor().post(new Task() {
                @Override
                public void run() throws Exception {
                    getOrgDataSQLiteManager().getOrgDbUtils();
                }
            });

        }
    }

    public YDAccountInfo getYdAccountInfo() {
        return ydAccountInfo;
    }

    /**
     * Only replaces the reference. databaseDir, the file map and an already built ACache keep the
     * values derived from the previous account.
     */
    public void setYdAccountInfo(YDAccountInfo ydAccountInfo) {
        this.ydAccountInfo = ydAccountInfo;
    }

    /**
     * The cache name joins buin and gid with an underscore, e.g. buin 10 and gid 3 give "10_3". It
     * is created once under the object lock and reused until clearACache.
     */
    public synchronized ACache getACache() {

        if (aCache == null) {
            YDAccountInfo ydAccountInfo = getYdAccountInfo();

            String cacheName = ydAccountInfo.getBuin() + "_" + ydAccountInfo.getGid();

            aCache = ACache.get(YDApiClient.INSTANCE.getContext(), cacheName);
        }
        return aCache;
    }

    /**
     * Drops the reference so the next getACache builds a new instance from the current account.
     * This method is not synchronized with getACache.
     */
    public void clearACache() {
        aCache = null;
    }

    /**
     * Each executor getter creates its named serial executor on first call under the object lock,
     * so only one instance per name exists for this DataManager.
     */
    public synchronized TaskExecutor getSessionDbUpdateExecutor() {
        if (sessionDBUpdateExecutor == null) {
            sessionDBUpdateExecutor = TaskManager.createSerialExecutor("sessionDBUpdateExecutor");
        }
        return sessionDBUpdateExecutor;
    }


    public synchronized SerialOperationManager getMessageDBUpdateExecutor() {
        if (messageDBUpdateExecutor == null) {
            messageDBUpdateExecutor = SerialOperationManager.createSerialOperationManager("messageDBUpdateExecutor");
        }
        return messageDBUpdateExecutor;
    }

    public synchronized TaskExecutor getOrgDBUpdateExecutor() {
        if (orgDBUpdateExecutor == null) {
            orgDBUpdateExecutor = TaskManager.createSerialExecutor("orgDBUpdateExecutor");
        }
        return orgDBUpdateExecutor;
    }

    public synchronized TaskExecutor getOtherDBUpdateExecutor() {
        if (otherDBUpdateExecutor == null) {
            otherDBUpdateExecutor = TaskManager.createSerialExecutor("otherDBUpdateExecutor");
        }
        return otherDBUpdateExecutor;
    }

    public synchronized TaskExecutor getHeadCheckExecutor() {
        if (headCheckExecutor == null) {
            headCheckExecutor = TaskManager.createSerialExecutor("headCheckExecutor");
        }
        return headCheckExecutor;
    }

    public synchronized TaskExecutor getSwitchOrgExecutor() {
        if (switchOrgExecutor == null) {
            switchOrgExecutor = TaskManager.createSerialExecutor("switchOrgExecutor");
        }
        return switchOrgExecutor;
    }


    /**
     * Null is ignored. The cache is updated at once on the caller's thread, while the database
     * write is queued and not awaited.
     */
    public void saveOrUpdate(final SessionInfo sessionInfo) {
        if (sessionInfo != null) {
            getSessionSQLiteManager().pushCache(sessionInfo, true);
            getSessionDbUpdateExecutor().post(new Task() {
                @Override
                public void run() throws Exception {
                    getSessionSQLiteManager().saveOrUpdate(sessionInfo);
                }
            });
        }
    }


    /**
     * Returns true for a null session without doing anything. Otherwise the cache is updated with
     * the flag false, and the result of the queued database write is returned, with a null result
     * counted as failure.
     */
    public boolean synSaveOrUpdate(final SessionInfo sessionInfo) throws Exception {
        boolean success = true;
        if (sessionInfo != null) {
            getSessionSQLiteManager().pushCache(sessionInfo, false);

            YDCallable<Boolean> callable = new YDCallable<Boolean>() {
                @Override
                public Boolean call() {
                    return getSessionSQLiteManager().saveOrUpdate(sessionInfo);
                }
            };

            OperationTask<Boolean> task = new OperationTask<>(callable);
            getSessionDbUpdateExecutor().post(task);
            Boolean isSuccess = task.get();
            success = isSuccess != null && isSuccess.booleanValue();
        }
        return success;
    }

    /**
     * A null or empty list is ignored. The whole list is pushed to the cache, then saved in one
     * queued call.
     */
    public void saveSessionList(final List<SessionInfo> sessionInfos) {
        if (sessionInfos != null && sessionInfos.size() > 0) {
            getSessionSQLiteManager().pushCache(sessionInfos);
            getSessionDbUpdateExecutor().post(new Task() {
                @Override
                public void run() throws Exception {
                    getSessionSQLiteManager().saveOrUpdateSessionLists(sessionInfos);
                }
            });
        }
    }

    /**
     * Returns true for a null or empty list. Otherwise it returns the result of the queued list
     * save, with null treated as false.
     */
    public boolean synSaveSessionList(final List<SessionInfo> sessionInfos) throws Exception {
        boolean success = true;
        if (sessionInfos != null && sessionInfos.size() > 0) {
            getSessionSQLiteManager().pushCache(sessionInfos);

            YDCallable<Boolean> callable = new YDCallable<Boolean>() {
                @Override
                public Boolean call() {
                    return getSessionSQLiteManager().saveOrUpdateSessionLists(sessionInfos);
                }
            };

            OperationTask<Boolean> task = new OperationTask<>(callable);
            getSessionDbUpdateExecutor().post(task);
            Boolean isSuccess = task.get();
            success = isSuccess != null && isSuccess.booleanValue();
        }
        return success;
    }

    /**
     * 更新session
     */
    public boolean updateSession(final String sessionId, final long newMsgId, final long sendTime, final boolean isMine) {
        // The read, compare and write run as one task on the session executor, so other session
        // writes posted there cannot interleave with it. A missing session yields false.
        YDCallable<Boolean> callable = new YDCallable<Boolean>() {
            @Override
            public Boolean call() {
                SessionInfo sessionInfo = getSessionSQLiteManager().getSessionInfo(sessionId, true);
                if (sessionInfo == null) {
                    return false;
                }
                // Only a newer message advances the session. For example, with max 100, newMsgId
                // 101 sets max and active time to 101 and sendTime, while newMsgId 100 changes
                // nothing and still returns true.
                if (newMsgId > sessionInfo.getMaxMsgId()) {
                    sessionInfo.setMaxMsgId(newMsgId);
                    sessionInfo.setActiveTime(sendTime);
                    // A message sent by the user also marks the session as read up to that message
                    // and sets visibility to 0.
                    if (isMine) {
                        sessionInfo.setVisibility(0);
                        sessionInfo.setLastReadMsgId(newMsgId);
                    }
                    getSessionSQLiteManager().pushCache(sessionInfo, true);
                    return getSessionSQLiteManager().saveOrUpdate(sessionInfo);
                }
                return true;
            }
        };

        OperationTask<Boolean> task = new OperationTask<>(callable);
        getSessionDbUpdateExecutor().post(task);
        return task.get();
    }


    /**
     * 会话推送已读
     */
    public void pushHasRead(final String sessionId) {
        // Runs entirely on the session executor. A missing session returns early, so no
        // notification is cancelled and no kSessionRead event is posted.
        getSessionDbUpdateExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo sessionInfo = getSessionSQLiteManager().getSessionInfo(sessionId, true);
                if (sessionInfo == null) {
                    return;
                }

                NotificationImpl notificationImpl = YDApiClient.INSTANCE.getNotificationImpl();
                if (notificationImpl != null) {
                    notificationImpl.cancel(sessionId);
                }

                // For an unread session, lastReadMsgId is moved to the current max and the session
                // is saved before the follow-up work. For example, max 57 makes 57 the last read
                // id.
                if (!sessionInfo.isRead()) {
                    // The id and time are captured now because the global-executor task runs
                    // later, when the session may already hold newer values.
                    final long msgId = sessionInfo.getMaxMsgId();
                    final long time = sessionInfo.getActiveTime();
                    sessionInfo.setLastReadMsgId(msgId);
                    sessionInfo.setVisibility(0);
                    getSessionSQLiteManager().saveOrUpdate(sessionInfo);
                    getMessageSQLiteManager().deleteAtMsgToNative(sessionId);
                    TaskManager.getGlobalExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            getMessageSQLiteManager().pushHasRead(sessionId, msgId, time);
                        }
                    });
                }
                // Posted whether or not the session was unread, as long as it exists.
                NotificationCenter.post("kSessionRead", new Object[]{sessionId});
            }
        });
    }

    /**
     * 删除会话
     */
    public void delete(final String sessionId) {
        // Queued on the session executor, so it runs after any session writes posted before it.
        getSessionDbUpdateExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                getSessionSQLiteManager().delete(sessionId);
            }
        });
    }

    /**
     * 清除索引
     */
    public void clearMessageIndex(final String sessionId) {
        // Search-index work goes to the "other" executor, not the message executor, so it is not
        // ordered against message writes.
        getOtherDBUpdateExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                getSearchSQLiteManager().clearMessageIndex(sessionId);
            }
        });
    }

    public void deletedMessageIndex(final String sessionId, final ArrayList<Long> msgIds) {
        getOtherDBUpdateExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                getSearchSQLiteManager().deleteMessageIndex(sessionId, msgIds);
            }
        });
    }


    /**
     * A single message is wrapped in a list and takes the asynchronous list path. Null is ignored.
     */
    public void saveOrUpdate(final MessageInfo messageInfo) {
        if (messageInfo == null) {
            return;
        }
        List<MessageInfo> list = new ArrayList<>();
        list.add(messageInfo);
        saveOrUpdateMessageList(list);
    }

    /**
     * Null counts as success. Otherwise the result comes from the synchronous list path.
     */
    public boolean synSaveOrUpdate(final MessageInfo messageInfo) {
        if (messageInfo == null) {
            return true;
        }
        List<MessageInfo> list = new ArrayList<>(1);
        list.add(messageInfo);
        return synSaveOrUpdateMessageList(list);

    }

    /**
     * Shared path for both list variants. Every message is pushed to the cache first, then
     * receipts taken from the messages are saved, and only then is the message write posted. A
     * receipt failure returns false before any message write is queued, even in asynchronous mode,
     * but the cache has already been updated.
     */
    private boolean saveOrUpdateMessageList(final List<MessageInfo> messageInfos, boolean isSyn) {
        if (messageInfos != null && messageInfos.size() > 0) {

            for (int i = 0; i < messageInfos.size(); i++) {
                getMessageSQLiteManager().pushCache(messageInfos.get(i));
            }

            if (!saveOrUpdateReceiptList(getMessageSQLiteManager().getReceiptInfos(messageInfos))) {
                return false;
            }

            // The kSessionInfoList event carries the save result and is posted from the message
            // executor after every message save, successful or not.
            YDCallable<Boolean> callable = new YDCallable<Boolean>() {
                @Override
                public Boolean call() {
                    boolean result = getMessageSQLiteManager().saveOrUpdate(messageInfos);
                    NotificationCenter.post("kSessionInfoList", new Object[]{result});
                    return result;

                }
            };

            OperationTask<Boolean> task = new OperationTask<>(callable);
            getMessageDBUpdateExecutor().post(task);
            // Only the synchronous mode reads the task's result. An exception there is logged and
            // reported as false. The asynchronous mode returns true once the task is posted.
            if (isSyn) {
                try {
                    Boolean error = task.get(); //success or not
                    return error;
                } catch (Exception e) {
                    Logger.error(e.toString());
                    return false;
                }

            }
        }
        return true;
    }

    /**
     * Null counts as success. A single receipt is wrapped in a one-element list.
     */
    public boolean saveOrUpdateReceipt(final ReceiptInfo receiptInfo) {
        if (receiptInfo == null) {
            return true;
        }
        List<ReceiptInfo> list = new ArrayList<>(1);
        list.add(receiptInfo);
        return saveOrUpdateReceiptList(list);
    }

    /**
     * A null or empty list returns true. Otherwise the save is posted to the message executor, and
     * its result is read before returning. This is why saveOrUpdateMessageList's receipt task is
     * posted ahead of its message task on the same executor.
     */
    public boolean saveOrUpdateReceiptList(final List<ReceiptInfo> receiptInfos) {
        if (receiptInfos != null && receiptInfos.size() > 0) {
            YDCallable<Boolean> callable = new YDCallable<Boolean>() {
                @Override
                public Boolean call() {
                    return getMessageSQLiteManager().saveReceiptInfos(receiptInfos);
                }
            };

            OperationTask<Boolean> task = new OperationTask<>(callable);
            getMessageDBUpdateExecutor().post(task);
            return task.get();
        }
        return true;
    }


    public void saveOrUpdateMessageList(final List<MessageInfo> messageInfos) {
        saveOrUpdateMessageList(messageInfos, false);
    }

    public boolean synSaveOrUpdateMessageList(final List<MessageInfo> messageInfos) {
        return saveOrUpdateMessageList(messageInfos, true);
    }


    /**
     * 清除attachmentRecode
     */
    public void clearMessageAttachmentInfos(final String sessionId) {
        // The attachment-record clearing is queued on the "other" executor and not awaited.
        getOtherDBUpdateExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                getAttachmentSQLiteManager().clearMessageAttachmentInfo(sessionId);
            }
        });
    }

    /**
     * 预先保存一个消息到数据库
     */
    public boolean savePreMessageInfo(final MessageInfo messageInfo) {
        // A message with msgId 0 takes the smallest message id found in its session as both its
        // msgId and its oldMsgId before it is stored as an undone message. The lookup and the
        // insert run in the same task, so no other message write posted to this executor runs
        // between them.
        YDCallable<Boolean> callable = new YDCallable<Boolean>() {
            @Override
            public Boolean call() {

                if (messageInfo.getMsgId() == 0) {
                    long minMessageInfoInSession = getMessageSQLiteManager().findMinMsgIdInSession(messageInfo.getSessionId());
                    messageInfo.setMsgId(minMessageInfoInSession);
                    messageInfo.setOldMsgId(minMessageInfoInSession);
                }

                return getMessageSQLiteManager().addUnDoneMessage(messageInfo);
            }
        };

        OperationTask<Boolean> task = new OperationTask<>(callable);
        // The priority is set before posting. How SerialOperationManager orders tasks of priority
        // -1 is decided there.
        task.setPriority(-1);
        getMessageDBUpdateExecutor().post(task);
        Boolean result = task.get();
        // A null result is reported as false.
        return result != null ? result : false;
    }

    /**
     * 更新数据库消息状态
     */
    public void updateMsgState(String sessionId, List<Long> msgList, int state) {

        // The message lookups run on the caller's thread, not on an executor. Ids whose message is
        // not found are skipped.
        List<MessageInfo> list = new ArrayList<>();
        for (int i = 0; i < msgList.size(); i++) {
            MessageInfo messageInfo = getMessageSQLiteManager().getMessageInfo(sessionId, msgList.get(i));
            if (messageInfo == null) {
                continue;
            }
            int msgState = 0;
            // Maps the caller's code to a stored state: 0 to unread, 1 to read-not-yet-on-server,
            // and 2 to read. Any other code is logged and that message is skipped.
            switch (state) {
                case 0:
                    msgState = MessageInfo.MsgState.MSG_UNREAD.getValue();
                    break;
                case 1:
                    msgState = MessageInfo.MsgState.MSG_ISREAD_NOT_SERVER.getValue();
                    break;
                case 2:
                    msgState = MessageInfo.MsgState.MSG_ISREAD.getValue();
                    break;

                default:
                    Logger.error("msg state error");
                    msgState = -1;
            }
            if (msgState == -1) {
                continue;
            }
            // Messages already in the target state are left out. For example, state 2 on a message
            // already marked read adds nothing, and an all-unchanged input ends in an empty list
            // that the save path ignores.
            if (messageInfo.getMsgState() == msgState) {
                continue;
            }
            // The instance is added before its state is set. This works because the list holds the
            // same reference, so the saved object carries the new state.
            list.add(messageInfo);
            messageInfo.setMsgState(msgState);
        }
        // Saved asynchronously, so the method returns before the state change is written.
        saveOrUpdateMessageList(list, false);
    }

    /**
     * 更新数据库消息状态
     */
    public void updateMsgState(String sessionId, long msgId, int state) {
        // Single-id convenience that delegates to the list version.
        List<Long> msgList = new ArrayList<>();
        msgList.add(msgId);
        this.updateMsgState(sessionId, msgList, state);
    }

    public boolean synDeleteMessageInfo(final String sessionId) {
        // The cache is cleared first on the caller's thread, so readers stop seeing the session's
        // messages before the database delete runs.
        getMessageSQLiteManager().clearCache(sessionId); //清除缓存
        // The index and attachment cleanup go to the "other" executor and are not awaited, so the
        // returned result covers only the message delete.
        clearMessageIndex(sessionId);
        clearMessageAttachmentInfos(sessionId);
        YDCallable<Boolean> callable = new YDCallable<Boolean>() {
            @Override
            public Boolean call() {
                return getMessageSQLiteManager().deleteMessageInfo(sessionId);
            }
        };

        OperationTask<Boolean> task = new OperationTask<>(callable);
        getMessageDBUpdateExecutor().post(task);
        try {
            // An exception while reading the delete result is logged and reported as false.
            return task.get(); //success or not
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return false;

    }


    //更新收藏 时间
    public void updateCollectionTimeToSearch(final String sessionId,final long msgId,final long collectTime){
        // Queued on the "other" executor with the search-index work, so it is ordered after
        // earlier index clears for the same session.
        getOtherDBUpdateExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                getSearchSQLiteManager().setCollectionTime(sessionId,msgId,collectTime);
            }
        });
    }


    //=============================getManager===========================================


    public SessionSQLiteManager getSessionSQLiteManager() {
        // Each manager getter builds its instance once, passing this DataManager (and databaseDir
        // for SQLite managers). The second null check inside the lock keeps two racing callers
        // from building two instances. Getters declared synchronized already hold the lock, so
        // their inner block re-enters it.
        if (sessionSQLiteManager == null) {
            synchronized (this) {
                if (sessionSQLiteManager == null) {
                    sessionSQLiteManager = new SessionSQLiteManager(this, databaseDir);
                }
            }
        }
        return sessionSQLiteManager;
    }

    public MessageSQLiteManager getMessageSQLiteManager() {
        if (messageSQLiteManager == null) {
            synchronized (this) {
                if (messageSQLiteManager == null) {
                    messageSQLiteManager = new MessageSQLiteManager(this, databaseDir);
                }
            }
        }
        return messageSQLiteManager;
    }


    public OrgDataSQLiteManager getOrgDataSQLiteManager() {
        if (orgDataSQLiteManager == null) {
            synchronized (this) {
                if (orgDataSQLiteManager == null) {
                    orgDataSQLiteManager = new OrgDataSQLiteManager(this, databaseDir);
                }
            }
        }
        return orgDataSQLiteManager;
    }


    public TranslateSQLiteDataManager getTranslateSQLiteManager() {
        if (translateSQLiteDataManager == null) {
            synchronized (this) {
                if (translateSQLiteDataManager == null) {
                    translateSQLiteDataManager = new TranslateSQLiteDataManager(this, databaseDir);
                }
            }
        }
        return translateSQLiteDataManager;
    }

    public synchronized OrgDataHttpManager getOrgDataHttpManager() {
        if (orgDataHttpManager == null) {
            synchronized (this) {
                if (orgDataHttpManager == null) {
                    orgDataHttpManager = new OrgDataHttpManager(this);
                }
            }
        }
        return orgDataHttpManager;
    }


    public synchronized UpgradeHttpManager getUpgradeHttpManager() {
        if (upgradeHttpManager == null) {
            synchronized (this) {
                if (upgradeHttpManager == null) {
                    upgradeHttpManager = new UpgradeHttpManager(this);
                }
            }
        }
        return upgradeHttpManager;
    }

    public synchronized UpgradeSQLiteManager getUpgradeSQLiteManager() {
        if (upgradeSQLiteManager == null) {
            synchronized (this) {
                if (upgradeSQLiteManager == null) {
                    upgradeSQLiteManager = new UpgradeSQLiteManager(this, databaseDir);
                }
            }
        }
        return upgradeSQLiteManager;
    }

    public synchronized SearchSQLiteManager getSearchSQLiteManager() {
        if (searchSQLiteManager == null) {
            synchronized (this) {
                if (searchSQLiteManager == null) {
                    searchSQLiteManager = new SearchSQLiteManager(this, databaseDir);
                }
            }
        }
        return searchSQLiteManager;
    }

    public synchronized KVSQLiteManager getKVSQLiteManager(){
        if(kvsqLiteManager == null){
            synchronized (this){
                if(kvsqLiteManager == null){
                    kvsqLiteManager = new KVSQLiteManager(this,databaseDir);
                }
            }
        }
        return kvsqLiteManager;
    }

    public synchronized AttachmentSQLiteManager getAttachmentSQLiteManager() {
        if (attachmentSQLiteManager == null) {
            synchronized (this) {
                if (attachmentSQLiteManager == null) {
                    attachmentSQLiteManager = new AttachmentSQLiteManager(this, databaseDir);
                }
            }
        }
        return attachmentSQLiteManager;
    }

    /**
     * Like the session, message, org and translate getters, this one is not synchronized at method
     * level and relies on the inner block for creation.
     */
    public AttachmentHttpManager getAttachmentHttpManager() {
        if (attachmentHttpManager == null) {
            synchronized (this) {
                if (attachmentHttpManager == null) {
                    attachmentHttpManager = new AttachmentHttpManager(this);
                }
            }
        }
        return attachmentHttpManager;
    }

    public synchronized CollectionDataManager getCollectionDataManager() {
        if (collectionDataManager == null) {
            synchronized (this) {
                if (collectionDataManager == null) {
                    collectionDataManager = new CollectionDataManager(this);
                }
            }
        }
        return collectionDataManager;
    }

    public synchronized CollectionHttpManager getCollectionHttpManager() {
        if (collectionHttpManager == null) {
            synchronized (this) {
                if (collectionHttpManager == null) {
                    collectionHttpManager = new CollectionHttpManager(this);
                }
            }
        }
        return collectionHttpManager;
    }

    public synchronized SettingDataManager getSettingDataManager() {
        if (settingDataManager == null) {
            synchronized (this) {
                if (settingDataManager == null) {
                    settingDataManager = new SettingDataManager(this);
                }
            }
        }
        return settingDataManager;
    }

    public synchronized OrgACacheDataManager getOrgACacheDataManager() {
        if (orgACacheDataManager == null) {
            synchronized (this) {
                if (orgACacheDataManager == null) {
                    orgACacheDataManager = new OrgACacheDataManager(this);
                }
            }
        }
        return orgACacheDataManager;
    }

    public synchronized OtherDataManager getOtherDataManager() {
        if (otherDataManager == null) {
            synchronized (this) {
                if (otherDataManager == null) {
                    otherDataManager = new OtherDataManager(this);
                }
            }
        }
        return otherDataManager;
    }

    public synchronized AvatarHttpManager getAvatarHttpManager() {
        if (avatarHttpManager == null) {
            synchronized (this) {
                if (avatarHttpManager == null) {
                    avatarHttpManager = new AvatarHttpManager(this);
                }
            }
        }
        return avatarHttpManager;
    }

    public synchronized AvatarSQLiteManager getAvatarSQLiteManager() {
        if (avatarSQLiteManager == null) {
            synchronized (this) {
                if (avatarSQLiteManager == null) {
                    avatarSQLiteManager = new AvatarSQLiteManager(this, databaseDir);
                }
            }
        }
        return avatarSQLiteManager;
    }

    public synchronized ApplicationSessionDataManager getApplicationSessionDataManager() {
        if (applicationSessionDataManager == null) {
            synchronized (this) {
                if (applicationSessionDataManager == null) {
                    applicationSessionDataManager = new ApplicationSessionDataManager(this);
                }
            }
        }
        return applicationSessionDataManager;
    }

    public synchronized CommonConfigManager getCommonConfigManager() {
        if (commonConfigManager == null) {
            synchronized (this) {
                if (commonConfigManager == null) {
                    commonConfigManager = new CommonConfigManager(this);
                }
            }
        }
        return commonConfigManager;
    }

    public synchronized MonitorDataManager getMonitorDataManager() {
        if (monitorDataManager == null) {
            synchronized (this) {
                if (monitorDataManager == null) {
                    monitorDataManager = new MonitorDataManager(this);
                }
            }
        }
        return monitorDataManager;
    }


    /**
     * Cached after the first getKey call. The constructor fills it, so later calls reuse the same
     * value.
     */
    private String fileEncryptionKey;

    /**
     * Takes the first 16 characters of the device's first UUID. The source string must be at least
     * 16 characters long, or substring throws StringIndexOutOfBoundsException.
     */
    public String getKey(){
        if(fileEncryptionKey == null){
            fileEncryptionKey = DeviceUtils.getFirstUUIDFrom(YDApiClient.INSTANCE.getContext()).substring(0,16);
        }
        return fileEncryptionKey;
    }

}
