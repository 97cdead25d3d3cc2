/*
 * Stores chat messages in a local SQLite database and wraps the server requests that fetch, revoke
 * and mark messages. Reads go through an in-memory cache keyed "sessionId:msgId" and fall back to
 * SQL. Writes go to the messages table, or to the t_temp_msg table for messages not yet sent,
 * which carry negative msgIds. Read-receipt rows in receipt_info are merged from server answers
 * before saving. Per-session at-mention and reply id lists are persisted as a JSON string in
 * ACache and memoised in a field once updated.
 */
package im.xinda.youdu.sdk.storage;

import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.tencent.wcdb.Cursor;

import im.xinda.youdu.sdk.analytics.YDAnalytics;
import im.xinda.youdu.sdk.datastructure.tables.LocalMessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.ReceiptInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.datastructure.tables.TmpMessageInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.lib.xutils.DbUtils;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.Selector;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.SqlInfo;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.WhereBuilder;
import im.xinda.youdu.sdk.lib.xutils.db.table.DbModel;
import im.xinda.youdu.sdk.lib.xutils.exception.DbException;
import im.xinda.youdu.sdk.lib.xutils.util.IOUtils;
import im.xinda.youdu.sdk.model.AppModel;
import im.xinda.youdu.sdk.model.AssistantModel;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.model.YDCipherHttp;
import im.xinda.youdu.sdk.model.YDHttpCallback;
import im.xinda.youdu.sdk.model.YDHttpResponse;
import im.xinda.youdu.sdk.model.YDURL;
import im.xinda.youdu.sdk.utils.ACache;
import im.xinda.youdu.sdk.utils.InfoCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Subclass of SQLiteManager that supplies the database name, the schema version and the upgrade
 * and table-created hooks the base class uses to open message.Db.
 */
public class MessageSQLiteManager extends SQLiteManager {

    /**
     * Upgrade hook shared by all instances: it walks i from oldVersion up to newVersion - 1 and
     * runs the migration chosen by the switch for that version, so a database at version 2 opened
     * with version 5 goes through cases 2, 3 and 4.
     */
    protected static DbUtils.DbUpgradeListener dbUpgradeListener = new DbUtils.DbUpgradeListener() {
        @Override
        public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
            // Each i names the version being upgraded from, so case 1 holds the step from version
            // 1 to version 2.
            for (int i = oldVersion; i < newVersion; i++) {
                switch (i) {
                    case 1:
                        updateToDbVersion2(db);
                        break;
                    case 2:
                        updateToDbVersion3(db);
                        break;
                    case 3:
                        updateToDbVersion4(db);
                    case 4:
                        updateToDbVersion5(db);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Creates the unique (sessionId, msgId) indexes when DbUtils first creates the messages or
     * receipt tables, so new installs get the same indexes that upgrades add.
     */
    protected static DbUtils.TableCreatedListener tableCreatedListener = new DbUtils.TableCreatedListener() {
        @Override
        public void onCreated(DbUtils db, Class<?> table) {
            if (table == MessageInfo.class) {
                createMessageIndex(db);
            } else if (table == ReceiptInfo.class) {
                createReceiptIndex(db);
            }
        }
    };
    /**
     * ACache key under which the at-mention map is stored as a JSON array string.
     */
    private final String kCacheAtMsgIdList = "kCacheAtMsgIdList";

    /**
     * Memoised at-mention map, keyed by sessionId; pair.first holds at-message ids and pair.second
     * holds reply ids. It is set by updateAtMsgList and deleteAtMsgToNative and reset to null by
     * clearAtMsgToNative.
     */
    private HashMap<String, Pair<List<Long>, List<Long>>> atMsgMap;
    /**
     * Message cache with capacity 10000, keyed by sessionId + ":" + msgId; pushCache synchronizes
     * on it when writing.
     */
    private final InfoCache<String, MessageInfo> cache = new InfoCache<String, MessageInfo>(10000);
    /**
     * Persistent key-value store from the DataManager, used only for the at-mention list.
     */
    private final ACache aCache;

    protected MessageSQLiteManager(DataManager dataManager, String dataBasePath) {
        super(dataManager, dataBasePath);
        aCache = dataManager.getACache();
    }

    /**
     * Migration 1 to 2: takes the first two assistant-10000 messages in ascending msgId order and
     * rewrites their contents with the two assistant welcome strings.
     */
    private static void updateToDbVersion2(DbUtils db) {
        try {
            List<MessageInfo> welcomeMessageList = db.findAll(
                    Selector.from(MessageInfo.class)
                            .where("sessionId", "=", "assistant-10000")
                            .limit(2).offset(0).orderBy("msgId", false)
            );

            // Fewer than two rows means there is nothing to rewrite, and the step is skipped
            // rather than half applied.
            if (welcomeMessageList != null && welcomeMessageList.size() >= 2) {
                welcomeMessageList.get(0).setContent(AssistantModel.getWelcomeString());
                welcomeMessageList.get(1).setContent(AssistantModel.getWelcomeString1());

                db.saveOrUpdateAll(welcomeMessageList);
            }
        } catch (DbException e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Ensures the messages table exists, then adds a unique index on (sessionId, msgId); errors,
     * such as the index already existing, are only logged, so the migration continues.
     */
    private static void createMessageIndex(DbUtils db) {
        try {
            db.createTableIfNotExist(MessageInfo.class);
            // The unique index makes a plain INSERT of an existing (sessionId, msgId) pair fail,
            // which is why saveOrUpdate looks up existing row ids before inserting.
            db.getDatabase().execSQL("CREATE UNIQUE INDEX messages_index ON messages (sessionId, msgId);");
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Same as createMessageIndex but for receipt_info; saveReceiptInfosInTransaction reuses
     * existing row ids so saves do not collide with this index.
     */
    private static void createReceiptIndex(DbUtils db) {
        try {
            db.createTableIfNotExist(ReceiptInfo.class);
            db.getDatabase().execSQL("CREATE UNIQUE INDEX receipt_info_index ON receipt_info (sessionId, msgId);");
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Migration helper that adds a sendTime column to t_temp_msg, with NOT NULL DEFAULT 0 so
     * existing rows get a value.
     */
    private static void addSendTimeForTmpMessageInfo(DbUtils db) {
        try {
            db.createTableIfNotExist(MessageInfo.class);
            db.execSQL(TmpMessageInfo.class, "ALTER TABLE 't_temp_msg' ADD 'sendTime' BIGINT NOT NULL DEFAULT 0");
        } catch (DbException e) {
            Logger.error(e);
        }
    }

    private static void updateToDbVersion3(DbUtils db) {
        createMessageIndex(db);
    }

    private static void updateToDbVersion4(DbUtils db) {
        addSendTimeForTmpMessageInfo(db);
    }

    /**
     * Migration 4 to 5 drops the messages, receipt_info and t_temp_msg tables if present and
     * recreates them empty, so all locally stored messages, receipts and unsent messages are
     * discarded.
     */
    private static void updateToDbVersion5(DbUtils db) {
        try {
            if (db.tableIsExist(MessageInfo.class)) {
                db.dropTable(MessageInfo.class);
            }
            if (db.tableIsExist(ReceiptInfo.class)) {
                db.dropTable(ReceiptInfo.class);
            }
            if (db.tableIsExist(TmpMessageInfo.class)) {
                db.dropTable(TmpMessageInfo.class);
            }
            db.createTableIfNotExist(MessageInfo.class);
            db.createTableIfNotExist(ReceiptInfo.class);
            db.createTableIfNotExist(TmpMessageInfo.class);
        } catch (DbException e) {
            Logger.error(e);
        }
    }

    @Override
    protected DbUtils.DbUpgradeListener getDbUpgradeListener() {
        return dbUpgradeListener;
    }

    @Override
    protected DbUtils.TableCreatedListener getTableCreatedListener() {
        return tableCreatedListener;
    }

    @Override
    protected String getDbName() {
        return "message.Db";
    }

    /**
     * Must match the highest case handled in dbUpgradeListener; raising it needs a new case for
     * the old version number.
     */
    @Override
    protected int getDbVersion() {
        return 5;
    }

    /**
     * Only messages with a positive msgId are cached, so unsent temp messages, whose msgIds are
     * negative or zero, never enter the cache.
     */
    public void pushCache(MessageInfo messageInfo) {
        if (messageInfo != null && messageInfo.getMsgId() > 0) {
            synchronized (cache) {
                cache.put((messageInfo.getSessionId() + ":" + messageInfo.getMsgId()), messageInfo);
            }
        }
    }

    protected void clearCache(String sessionId) {
        cache.clear();
    }
    
    /**
     * Builds, per session, a list of (msgId, row id) pairs. Messages without a row id (id <= 0)
     * are looked up in SQL in one query per session, and messages that already carry an id
     * contribute their own pair.
     */
    private HashMap<String, List<Pair<Long, Long>>> findMessageInfosIdMap(List<MessageInfo> messageInfos) {
        HashMap<String, List<Long>> sessionId2MsgIdMap = new HashMap<>();
        for (int i = 0; i < messageInfos.size(); i++) {
            // Collects the msgIds still needing a row-id lookup, grouped by sessionId.
            if (messageInfos.get(i).getId() <= 0) {
                final String sessionId = messageInfos.get(i).getSessionId();
                List<Long> msgIdList = sessionId2MsgIdMap.get(sessionId);
                if (msgIdList == null) {
                    msgIdList = new ArrayList<>();
                    sessionId2MsgIdMap.put(sessionId, msgIdList);
                }

                msgIdList.add(messageInfos.get(i).getMsgId());
            }
        }

        // A session whose lookup returned null (no rows, no table or an error) gets no entry here,
        // so its unresolved messages count as new.
        HashMap<String, List<Pair<Long, Long>>> findResMap = new HashMap<>();
        for (HashMap.Entry<String, List<Long>> entry : sessionId2MsgIdMap.entrySet()) {
            List<Pair<Long, Long>> MsgId2IdListPair = getMessageInfosIdFromSqlite(entry.getKey(), entry.getValue());
            if (MsgId2IdListPair != null) {
                findResMap.put(entry.getKey(), MsgId2IdListPair);
            }
        }

        // Messages already holding a row id are appended to the same per-session list, creating it
        // when the SQL lookup found nothing for that session.
        for (MessageInfo story : messageInfos) {
            if (story.getId() > 0) {
                final String sessionId = story.getSessionId();
                List<Pair<Long, Long>> msgId2IdList = findResMap.get(sessionId);
                if (msgId2IdList == null) {
                    msgId2IdList = new ArrayList<>();
                    findResMap.put(sessionId, msgId2IdList);
                }
                
                msgId2IdList.add(new Pair<>(story.getMsgId(), story.getId()));
            }
        }

        return findResMap;
    }

    /**
     * Plain INSERT with every value bound as a string; no id column is given, so SQLite assigns
     * one. It throws if the (sessionId, msgId) pair already exists, because of the unique index.
     */
    private void saveOrUpdateWithoutTransaction(final MessageInfo story) {
        getDbUtils().getDatabase().execSQL("INSERT INTO messages(" +
                        "buin, sessionId, msgId, type, sender, " +
                        "sendTime, content, msgState, offTime) " +
                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new String[]{
                        story.getBuin() + "",
                        story.getSessionId(),
                        story.getMsgId() + "",
                        story.getType() + "",
                        story.getSender() + "",
                        story.getSendTime() + "",
                        story.getContent(),
                        story.getMsgState() + "",
                        story.getOffTime() + ""
                });
    }

    /**
     * Messages whose msgId is already stored for their session get msgId, msgState and sendTime updated;
     * all others are inserted.
     *
     * @param messageInfos the message list.
     * @return true if saved or updated successfully, false otherwise.
     */
    protected boolean saveOrUpdate(final List<MessageInfo> messageInfos) {
        // A null list is treated as a successful no-op and returns true.
        if (messageInfos == null) {
            return true;
        }

        try {
            getDbUtils().createTableIfNotExist(MessageInfo.class);
            // All lookups, updates and inserts for the list run inside one DbUtils transaction;
            // only a DbException escaping the block makes the method return false.
            getDbUtils().executeInTransaction(new DbUtils.DBExecuteBlock() {
                @Override
                public void execute() throws DbException {
                    List<MessageInfo> messageInfoListForInsert = new ArrayList<>();
                    // One SQL lookup per session resolves which incoming messages already have a
                    // row, before any row is changed.
                    HashMap<String, List<Pair<Long, Long>>> sessionAndMsgIdPairs = findMessageInfosIdMap(messageInfos);
                    for (int i = 0; i < messageInfos.size(); i++) {
                        MessageInfo storedQuote = messageInfos.get(i);
                        JSONObject jsonObject = UIModel.messageInfoToJSONObject(storedQuote);
                        int quoteType = UIModel.getMsgType(jsonObject);

                        // A message sent by the current account whose content type is 21 and for
                        // which UIModel.unDisplay holds is marked deleted before it is stored.
                        if (storedQuote.getSender() == AppModel.getModelMgr().getAccountInfo().getGid() &&
                                quoteType == 21 &&
                                UIModel.unDisplay(jsonObject)) {
                            storedQuote.setDeleted();
                        }

                        final List<Pair<Long, Long>> messageIdList = sessionAndMsgIdPairs.get(storedQuote.getSessionId());

                        // Linear search of the session's pairs for this msgId; pair.first is the
                        // msgId and pair.second the row id.
                        Pair<Long, Long> foundId = null;
                        if (messageIdList != null) {
                            for (Pair<Long, Long> entry : messageIdList) {
                                if (entry.first == storedQuote.getMsgId()) {
                                    foundId = entry;
                                    break;
                                }
                            }
                        }

                        // An existing row gets only msgId, msgState and sendTime rewritten by row
                        // id; its content, type and sender stay as stored. An error there is
                        // logged and the loop goes on.
                        if (foundId != null) {
                            storedQuote.setId(foundId.second);

                            try {
                                long mastId = storedQuote.getMsgId();
                                int msgState = storedQuote.getMsgState();
                                long sendTime = storedQuote.getSendTime();
                                long id = storedQuote.getId();

                                getDbUtils().getDatabase().execSQL("UPDATE messages SET msgId = ?, msgState = ?, sendTime = ?" +
                                                " WHERE id = ?",
                                        new String[]{
                                                mastId + "",
                                                msgState + "",
                                                sendTime + "",
                                                id + ""
                                        });
                            } catch (Exception e) {
                                Logger.error(e.toString());
                            }
                        } else {
                            // Unmatched messages are queued and inserted after the loop.
                            messageInfoListForInsert.add(storedQuote);
                        }
                    }

                    // Search indexes and attachment records are written only for newly inserted
                    // messages, and before their rows are inserted.
                    getDataManager().getSearchSQLiteManager().saveOrUpdateMessageIndexs(messageInfoListForInsert);
                    getDataManager().getAttachmentSQLiteManager().saveMessageAttachmentInfoByMsg(messageInfoListForInsert);

                    // Each insert has its own try, so one failing row, for example a duplicate
                    // within the same list, does not stop the others.
                    for (MessageInfo story : messageInfoListForInsert) {
                        try {
                            saveOrUpdateWithoutTransaction(story);
                        } catch (Exception e) {
                            Logger.error(e.toString());
                        }
                    }
                }
            });
        } catch (DbException e) {
            Logger.error(e);
            return false;
        }

        return true;
    }

    /**
     * Returns null for a null or empty list; otherwise one query fetches all requested rows, and
     * each row found is pushed into the cache.
     */
    public List<MessageInfo> getMessageInfosFromSqlite(final List<Pair<String, Long>> sessionIdAndMsgIdPair) {
        if (sessionIdAndMsgIdPair == null || sessionIdAndMsgIdPair.size() == 0) {
            return null;
        }

        StringBuilder sqlString = new StringBuilder("SELECT * FROM messages WHERE ");
        Object[] selectionArgs = new Object[sessionIdAndMsgIdPair.size() * 2];
        for (int i = 0; i < sessionIdAndMsgIdPair.size(); i++) {
            Pair<String, Long> tmpPair = sessionIdAndMsgIdPair.get(i);
            selectionArgs[i * 2] = tmpPair.first;
            selectionArgs[i * 2 + 1] = tmpPair.second;

            if (i > 0) {
                sqlString.append(" OR ");
            }

            // The SQL is a chain of "sessionId=? AND msgId=?" groups joined by OR; AND binds
            // tighter, so each pair matches as a unit. For two pairs the arguments are [s1, m1,
            // s2, m2].
            sqlString.append(" sessionId=? AND msgId=? ");
        }

        // Rows come back in database order, not request order, and missing pairs are simply
        // absent.
        List<MessageInfo> messageInfoList = findAllMessageInfos(new SqlInfo(sqlString.toString(), selectionArgs));
        if (messageInfoList != null) {
            for (int i = 0; i < messageInfoList.size(); i++) {
                pushCache(messageInfoList.get(i));
            }
        }

        return messageInfoList;
    }

    /**
     * Returns a list the same length and order as the input: cache hits fill their slots directly,
     * misses are fetched in one batch via getMessageInfosFromSqlite, and any pair found in neither
     * place stays null.
     */
    public List<MessageInfo> getMessageInfos(List<Pair<String, Long>> sessionAndMsgIdPairs) {
        if (sessionAndMsgIdPairs == null || sessionAndMsgIdPairs.size() == 0) {
            return null;
        }

        List<MessageInfo> messageInfoList = new ArrayList<>();
        List<Pair<String, Long>> sessionAndMsgIdForFindInSqlite = new ArrayList<>();

        for(Pair<String, Long> sessionAndMsgIdPair : sessionAndMsgIdPairs) {
            final String sessionId = sessionAndMsgIdPair.first;
            final long msgId = sessionAndMsgIdPair.second;

            // A null placeholder is added for each miss so that index i keeps matching input pair
            // i.
            MessageInfo messageInfo = cache.get((sessionId + ":" + msgId));
            messageInfoList.add(messageInfo);
            if (messageInfo == null) {
                sessionAndMsgIdForFindInSqlite.add(sessionAndMsgIdPair);
            }
        }

        List<MessageInfo> messageInfoListFromSqlite = getMessageInfosFromSqlite(sessionAndMsgIdForFindInSqlite);
        if (messageInfoListFromSqlite != null) {
            // For each null slot, scans the SQL results for the row with the same sessionId and
            // msgId; cost is slots times results.
            for (int i = 0; i < messageInfoList.size(); i++) {
                if (messageInfoList.get(i) == null) {
                    for (int j = 0; j < messageInfoListFromSqlite.size(); j++) {
                        if (messageInfoListFromSqlite.get(j).getSessionId().equals(sessionAndMsgIdPairs.get(i).first)
                                && messageInfoListFromSqlite.get(j).getMsgId() == sessionAndMsgIdPairs.get(i).second) {
                            messageInfoList.set(i, messageInfoListFromSqlite.get(j));
                            break;
                        }
                    }
                }
            }
        }

        return  messageInfoList;
    }

    /**
     * Cache first, then a single-row SQL lookup; a hit from SQL is cached, while a null result is
     * ignored by pushCache.
     */
    public MessageInfo getMessageInfo(final String sessionId, final long msgId) {
        MessageInfo messageInfo = cache.get((sessionId + ":" + msgId));
        if (messageInfo == null) {
            messageInfo = getMessageInfoFromSqlite(sessionId, msgId);
            pushCache(messageInfo);
        }

        return messageInfo;
    }

    /**
     * Newest row in the session with msgId below beforeId, skipping rows whose msgState is 7;
     * orderBy with true sorts msgId descending and limit 1 keeps the top one. Returns null when
     * none match.
     */
    public MessageInfo getNewestMessageInfo(final String sessionId, final long beforeId) {
        final List<MessageInfo> messageInfosList = findAllMessageInfos(
                Selector.from(MessageInfo.class, "messages")
                        .where("sessionId", "=", sessionId)
                        .and("msgId", "<", beforeId)
                        .and("msgState", "!=", 7)
                        .orderBy("msgId", true)
                        .limit(1)
                        .offset(0)
                        .toString());

        if (messageInfosList == null || messageInfosList.size() == 0) {
            return null;
        }

        return messageInfosList.get(0);
    }

    /**
     * Returns an array with one slot per msgId from startMsgId to endMsgId inclusive, filled from
     * the cache and then SQL; msgIds with no stored row stay null.
     */
    public MessageInfo[] getMessageInfo(final String sessionId, final long startMsgId, final long endMsgId) {
        // Slot index is msgId - startMsgId; for start 100 and end 104 the array has 5 slots and
        // msgId 103 lands in slot 3.
        MessageInfo[] messageInfos = new MessageInfo[(int) (endMsgId - startMsgId + 1)];
        List<Long> msgIdPendingList = new ArrayList<> ();
        for (long i = startMsgId; i <= endMsgId; i++) {
            MessageInfo messageInfo = cache.get((sessionId + ":" + i));
            messageInfos[(int) (i - startMsgId)] = messageInfo;
            if (messageInfo == null) {
                msgIdPendingList.add(i);
            }
        }

        if (msgIdPendingList.size() > 0) {
            final List<MessageInfo> messageInfoList;
            // Fewer than 10 misses are fetched with an IN list; otherwise the whole range is
            // queried, limited to the range size, and rows already in the cache are read again.
            if (msgIdPendingList.size() < 10) {
                messageInfoList = findAllMessageInfos(
                        Selector.from(MessageInfo.class, "messages")
                                .where("sessionId", "=", sessionId)
                                .and("msgId", "in", msgIdPendingList)
                                .orderBy("msgId")
                                .toString()
                );
            } else {
                messageInfoList = findAllMessageInfos(
                        Selector.from(MessageInfo.class, "messages")
                                .where("sessionId", "=", sessionId)
                                .and("msgId", ">=", startMsgId)
                                .and("msgId", "<=", endMsgId)
                                .limit((int) (endMsgId - startMsgId + 1))
                                .offset(0).toString()
                );
            }


            if (messageInfoList != null) {
                // More rows than slots can only come from duplicated msgIds, so those extras are
                // removed from the list before it is placed in the array.
                if (messageInfoList.size() > (endMsgId - startMsgId + 1)) {
                    Logger.error("getMessageInfo " + startMsgId + "," + endMsgId + "," + messageInfoList.size() + "," + sessionId);
                    deleteSameMsgIdInfo(messageInfoList);
                }

                for (int i = 0; i < messageInfoList.size(); i++) {
                    // The bounds check guards against rows outside the requested range; every row
                    // returned, in range or not, is cached.
                    long index = messageInfoList.get(i).getMsgId() - startMsgId;
                    if (index >= 0 && index < (endMsgId - startMsgId + 1)) {
                        messageInfos[(int) index] = messageInfoList.get(i);
                    }

                    pushCache(messageInfoList.get(i));
                }
            }
        }

        return messageInfos;
    }

    /**
     * Keeps the first row seen for each msgId and removes later ones from the list in place; the
     * removed rows are deleted from the database later on the message DB update executor.
     */
    private void deleteSameMsgIdInfo(List<MessageInfo> messageInfoList) {
        Set<Long> msgIdSet = new HashSet<Long> ();
        final List<MessageInfo> sameInfos = new ArrayList<MessageInfo> ();
        for (int i = 0; i < messageInfoList.size(); i++) {
            long msgId = messageInfoList.get(i).getMsgId();
            if (msgIdSet.contains(msgId)) {
                sameInfos.add(messageInfoList.get(i));
                // Decrementing i after remove keeps the next element, which has shifted into
                // position i, from being skipped.
                messageInfoList.remove(i);
                i--;
            } else {
                msgIdSet.add(msgId);
            }
        }

        if (sameInfos.size() > 0) {
            Logger.error("deleteSameMsgIdInfo size :" + sameInfos.size());
            // The delete runs asynchronously, so the caller returns without waiting, and a failure
            // there is only logged.
            getDataManager().getMessageDBUpdateExecutor().post(new Task() {
                @Override
                public void run() throws Exception {
                    try {
                        getDbUtils().deleteAll(sameInfos);
                    } catch (DbException e) {
                        Logger.error(e.toString());
                    }
                }
            });
        }
    }

    /**
     * Up to count messages with msgId greater than afterId, in ascending msgId order; returns null
     * instead of an empty list when none match, and caches all returned rows.
     */
    public List<MessageInfo> getMessageInfoFromSqliteFor(final String sessionId, final long afterId, final int count) {
        final List<MessageInfo> messageInfoList = findAllMessageInfos(
                Selector.from(MessageInfo.class, "messages")
                        .where("sessionId", "=", sessionId)
                        .and("msgId", ">", afterId)
                        .limit(count)
                        .offset(0)
                        .orderBy("msgId", false)
                        .toString());

        if (messageInfoList == null || messageInfoList.size() == 0) {
            return null;
        }

        for (int i = 0; i < messageInfoList.size(); i++) {
            pushCache(messageInfoList.get(i));
        }
        return messageInfoList;
    }

    /**
     * Up to count messages with msgId at most beforeId, newest first; returns null when none
     * match.
     */
    public List<MessageInfo> getMessageInfoFromSqlite(final String sessionId, final long beforeId, final int count) {
        final List<MessageInfo> messageInfoList = findAllMessageInfos(
                Selector.from(MessageInfo.class, "messages")
                        .where("sessionId", "=", sessionId)
                        .and("msgId", "<=", beforeId)
                        .limit(count)
                        .offset(0)
                        .orderBy("msgId", true)
                        .toString());

        if (messageInfoList == null || messageInfoList.size() == 0) {
            return null;
        }

        for (int i = 0; i < messageInfoList.size(); i++) {
            // Rows with a negative msgId are removed from the result and not cached.
            if (messageInfoList.get(i).getMsgId() < 0) {
                messageInfoList.remove(i);
                i--;
                continue;
            }
            
            pushCache(messageInfoList.get(i));
        }

        return messageInfoList;
    }

    /**
     * Runs a raw query and maps every cursor row to a MessageInfo. Returns null when the messages
     * table does not exist or on any error, and an empty list when the query matches nothing.
     */
    private List<MessageInfo> findAllMessageInfos(SqlInfo sqlInfo) {
        List<MessageInfo> messageInfoList = null;

        try {
            if (!getDbUtils().tableIsExist("messages")) {
                return null;
            }

            Cursor cursor = getDbUtils().execQuery(sqlInfo);
            if (cursor != null) {
                try {
                    messageInfoList = new ArrayList<MessageInfo>();
                    while (cursor.moveToNext()) {
                        messageInfoList.add(MessageInfo.createByCursor(cursor));
                    }

                } catch (Throwable e) {
                    // Any failure while mapping rows, including runtime errors, is wrapped as
                    // DbException so the outer catch turns it into a null result; the cursor is
                    // closed in finally either way.
                    throw new DbException(e);
                } finally {
                    IOUtils.closeQuietly(cursor);
                }
            }
        } catch (DbException e) {
            Logger.error(e.toString());
            return null;
        }

        return messageInfoList;
    }

    private List<MessageInfo> findAllMessageInfos(String sql) {
        return findAllMessageInfos(new SqlInfo(sql));
    }

    /**
     * Reads rows from t_temp_msg and converts them to MessageInfo with the state forced to
     * MSG_FAIL; returns null when the table is missing, there are no rows, or on DbException.
     */
    private List<MessageInfo> findAllTmpMessageInfos(String sql) {
        List<DbModel> messageInfoList = null;

        try {
            if (!getDbUtils().tableIsExist("t_temp_msg")) {
                return null;
            }

            messageInfoList = getDbUtils().findDbModelAll(new SqlInfo(sql));
            if (messageInfoList == null || messageInfoList.size() == 0) {
                return null;
            }

            List<MessageInfo> messageInfos = new ArrayList<MessageInfo>();
            for (int i = 0; i < messageInfoList.size(); i++) {
                MessageInfo messageInfo = MessageInfo.createByDbModel(messageInfoList.get(i));
                // Every message loaded from the temp table is reported as failed, whatever was
                // stored.
                messageInfo.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());
                messageInfos.add(messageInfo);
            }

            return messageInfos;
        } catch (DbException e) {
            Logger.error(e.toString());
        }

        return null;
    }

    /**
     * Returns (msgId, row id) pairs for the given msgIds in one session, using one IN query; null
     * when the table is missing, nothing matched, or on error.
     */
    private List<Pair<Long, Long>> getMessageInfosIdFromSqlite(String sessionId, final List<Long> msgIdList) {
        Selector selector = Selector.from(MessageInfo.class, "messages")
                .where("sessionId", "=", sessionId)
                .and("msgId", "in", msgIdList)
                .limit(Integer.MAX_VALUE)
                .offset(0);

        try {
            if (!getDbUtils().tableIsExist(MessageInfo.class)) {
                return null;
            }

            List<DbModel> dbmodelList = getDbUtils().findDbModelAll(new SqlInfo(selector.toString()));
            if (dbmodelList == null || dbmodelList.size() == 0) {
                return null;
            }

            List<Pair<Long, Long>> foundEntries = new ArrayList<>();
            for (DbModel model : dbmodelList) {
                // Matches each returned row back to a requested msgId; rows whose msgId is not in
                // the list add nothing.
                for (Long findedMsgId : msgIdList) {
                    if (model.getLong("msgId") == findedMsgId) {
                        foundEntries.add(new Pair<>(findedMsgId, model.getLong("id")));
                        break;
                    }
                }
            }
            
            return foundEntries;
        } catch (DbException e) {
            Logger.error(e.toString());
        }

        return null;
    }
    
    /**
     * Single-row lookup straight from SQL, bypassing and not filling the cache.
     */
    private MessageInfo getMessageInfoFromSqlite(final String sessionId, final long msgId) {
        final List<MessageInfo> messageInfoList = findAllMessageInfos(
                Selector.from(MessageInfo.class, "messages")
                        .where("sessionId", "=", sessionId)
                        .and("msgId", "=", msgId)
                        .limit(1)
                        .offset(0)
                        .toString());

        if (messageInfoList == null || messageInfoList.size() == 0) {
            return null;
        }

        return messageInfoList.get(0);
    }
    
    /**
     * Returns, per session, one unsent message from t_temp_msg with a negative msgId; the result
     * is an empty map, never null, when there are none or on error.
     */
    public HashMap<String, MessageInfo> getAllFailSendMessageInfos() {
        HashMap<String, MessageInfo> messageInfoHashMap = new HashMap<String, MessageInfo> ();
        try {
            final List<MessageInfo> messageInfoList = findAllTmpMessageInfos("select sessionId,sender,content,msgId,type from t_temp_msg where msgId < 0");
            if (messageInfoList == null || messageInfoList.size() == 0) {
                return messageInfoHashMap;
            }
            
            for (int i = 0; i < messageInfoList.size(); i++) {
                // Entries with null content are passed to DbUtils delete and removed from the list
                // before grouping, stepping i back after each removal.
                if (messageInfoList.get(i).getContent() == null) {
                    getDbUtils().delete(messageInfoList.get(i));
                    messageInfoList.remove(i);
                    i--;
                }
            }
            
            for (int i = 0; i < messageInfoList.size(); i++) {
                MessageInfo messageInfo = messageInfoHashMap.get(messageInfoList.get(i).getSessionId());
                // Keeps the smallest msgId per session: given -1 then -3, -3 replaces -1, and a
                // later -2 does not replace it.
                if (messageInfo == null || messageInfo.getMsgId() > messageInfoList.get(i).getMsgId()) {
                    messageInfoHashMap.put(messageInfoList.get(i).getSessionId(), messageInfoList.get(i));
                }
            }

            return messageInfoHashMap;
        } catch (DbException e) {
            Logger.error(e.toString());
        }
        
        return messageInfoHashMap;
    }

    /**
     * Looks up a single temp message by exact sessionId and msgId; its state comes back as
     * MSG_FAIL.
     */
    public MessageInfo getFailSendMessageInfo(String sessionId, long msgId) {
        final List<MessageInfo> messageInfoList = findAllTmpMessageInfos(
                Selector.from(TmpMessageInfo.class)
                        .where("sessionId", "=", sessionId)
                        .and("msgId", "=", msgId)
                        .toString()
        );

        if (messageInfoList == null || messageInfoList.size() == 0) {
            return null;
        }

        return messageInfoList.get(0);
    }

    /**
     * All unsent messages of a session with negative msgIds; null when there are none.
     */
    public List<MessageInfo> getFailSendMessageInfos(String sessionId) {
        final List<MessageInfo> messageInfoList = findAllTmpMessageInfos(
                Selector.from(TmpMessageInfo.class)
                        .where("sessionId", "=", sessionId)
                        .and("msgId", "<", 0)
                        .toString()
        );

        if (messageInfoList == null || messageInfoList.size() == 0) {
            return null;
        }
        
        // Sorts by msgId descending, so -1, -3, -2 come out as -1, -2, -3.
        Collections.sort(messageInfoList, new Comparator<MessageInfo>() {
            @Override
            public int compare(MessageInfo lhs, MessageInfo rhs) {
                if (lhs.getMsgId() > rhs.getMsgId()) {
                    return -1;
                } else if (lhs.getMsgId() == rhs.getMsgId()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        
        return messageInfoList;
    }

    /**
     * Deletes a session's rows from both the messages and t_temp_msg tables with the same
     * condition; returns false if either delete throws, and the cache is not touched.
     */
    public boolean deleteMessageInfo(String sessionId) {
        try {
            final WhereBuilder whereBuilder = WhereBuilder
                    .b("sessionId", "=", sessionId);
            getDbUtils().delete(MessageInfo.class, whereBuilder);
            getDbUtils().delete(TmpMessageInfo.class, whereBuilder);
            
            return true;
        } catch (DbException e) {
            Logger.error(e);
        }
        
        return false;
    }

    /**
     * Single-message form of the range pull with from = to = msgId; null when the server result is
     * null or empty.
     */
    public MessageInfo pullMessage(String sessionId, long msgId) {
        final List<MessageInfo> messageInfoList = pullMessage(sessionId, msgId, msgId);

        if (messageInfoList == null || messageInfoList.size() == 0) {
            return null;
        }

        return messageInfoList.get(0);
    }

    /**
     * Posts {"req": {sessionId, from, to}} to the message list endpoint. On success the msgList
     * array is parsed; on failure a JSON status code of 1007 yields null and any other failure
     * yields an empty list, so callers can tell the two apart.
     */
    public List<MessageInfo> pullMessage(String sessionId, long startId, long endId) {

        final JSONObject pullMsgObject = new JSONObject();
        pullMsgObject.put("sessionId", sessionId);
        pullMsgObject.put("from", startId);
        pullMsgObject.put("to", endId);

        final JSONObject commandJSON = new JSONObject();
        commandJSON.put("req", pullMsgObject);

        return YDCipherHttp.post(YDURL.Message.List,
                commandJSON.toString(),
                new YDHttpCallback<List<MessageInfo>>() {

                    @Override
                    public List<MessageInfo> onSuccess(YDHttpResponse response) {
                        return jsonToMessageList(response.getJsonResult());
                    }

                    @Override
                    public List<MessageInfo> onFailure(YDHttpResponse response) {
                        if (response.getJsonStatusCode() == 1007) {
                            return null;
                        }
                        return new ArrayList<MessageInfo>();
                    }
                });
    }

    /**
     * Posts the read position for a session with keepReceipt set to true; the boolean the callback
     * produces is not returned to the caller.
     */
    public void pushHasRead(String sessionId, long msgId, long offset) {
        final JSONObject pullMsgObject = new JSONObject();
        pullMsgObject.put("sessionId", sessionId);
        pullMsgObject.put("time", offset);
        pullMsgObject.put("msgId", msgId);
        pullMsgObject.put("keepReceipt", true);

        final JSONObject commandJSON = new JSONObject();
        commandJSON.put("req", pullMsgObject);

        Boolean aBoolean = YDCipherHttp.post(YDURL.Message.ReadSet,
                commandJSON.toJSONString(), new YDHttpCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse response) {

                        return true;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse response) {
                        return false;
                    }
                });
    }

    /**
     * Converts the msgList array of a response into messages; a missing array gives an empty list.
     */
    private List<MessageInfo> jsonToMessageList(JSONObject jsonObject) {
        List<MessageInfo> messageInfoList = new ArrayList<MessageInfo>();
        JSONArray jsonArray = jsonObject.getJSONArray("msgList");

        if (jsonArray == null) {
            return messageInfoList;
        }

        for (int i = 0; i < jsonArray.size(); i++) {
            messageInfoList.add(toMessageInfo(jsonArray.getJSONObject(i)));
        }

        // Every parsed batch, even an empty one, is also passed to the message model's
        // setHotContact.
        AppModel.getModelMgr().getMsgModel().setHotContact(messageInfoList);
        return messageInfoList;
    }

    /**
     * Fetches the latest message of each listed session in one request; an empty id list returns
     * null without a request, and a failed request also returns null.
     */
    public List<MessageInfo> pullMessage(final List<String> sessionIdList) {
        if (sessionIdList.size() == 0) {
            return null;
        }

        JSONArray sessionIdsList = new JSONArray();
        sessionIdsList.addAll(sessionIdList);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sessions", sessionIdsList);

        final List<MessageInfo> storyList = YDCipherHttp.post(YDURL.Message.LastList,
                jsonObject.toJSONString(), new YDHttpCallback<List<MessageInfo>>() {
                    @Override
                    public List<MessageInfo> onSuccess(YDHttpResponse response) {
                        // Reads ack.msgs from the result; jsonArrayToMessageInfoList turns a
                        // missing array into an empty list.
                        JSONArray jsonArray = response.getJsonResult().getJSONObject("ack").getJSONArray("msgs");
                        return jsonArrayToMessageInfoList(jsonArray);
                    }

                    @Override
                    public List<MessageInfo> onFailure(YDHttpResponse response) {
                        return null;
                    }
                });

        return storyList;
    }

    /**
     * Builds a MessageInfo from one server message object, marked MSG_SUCC. buin, sender and
     * offTime are set only when present. A JSONException stops filling and returns the partly
     * filled message; other exceptions propagate.
     */
    public MessageInfo toMessageInfo(JSONObject msgJson) {
        MessageInfo messageInfo = new MessageInfo();
        try {
            if (msgJson.containsKey("buin")) {
                messageInfo.setBuin(msgJson.getInteger("buin"));
            }
            messageInfo.setSessionId(msgJson.getString("sessionId"));
            if (msgJson.containsKey("sender")){
                messageInfo.setSender(msgJson.getLong("sender"));
            }

            String contentString = msgJson.getString("content");
            // The content field arrives base64 encoded and is decoded to a JSON string before
            // parsing.
            contentString = UIModel.base64StringToJsonString(contentString);
            JSONObject jsonObject = JSON.parseObject(contentString);
            // An image whose name ends in "gif" gets isGif = 1 added to its JSON before the
            // content is stored.
            if (jsonObject.containsKey("img")) {
                JSONObject imgJson = jsonObject.getJSONObject("img");
                if (!StringUtils.isEmptyOrNull(imgJson.getString("name")) &&
                        imgJson.getString("name").endsWith("gif")) {
                    imgJson.put("isGif", 1);
                }
            }
            messageInfo.setContent(jsonObject.toJSONString());

            messageInfo.setMsgId(msgJson.getLong("msgId"));
            messageInfo.setSendTime(msgJson.getLong("sendTime"));

            if (msgJson.containsKey("offTime")) {
                messageInfo.setOffTime(msgJson.getInteger("offTime"));
            }

            messageInfo.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());

            // A message carrying a receipt object is given type 1000 and keeps the receipt JSON,
            // which getReceiptInfo later turns into a ReceiptInfo.
            JSONObject receiptObj = msgJson.getJSONObject("receipt");
            if (receiptObj != null) {
                messageInfo.setType(1000);
                messageInfo.setReceiptJson(receiptObj);
            }
        } catch (JSONException e) {
            Logger.error(e.toString());
        }

        return messageInfo;
    }

    /**
     * Converts a server array element by element; null input yields an empty list.
     */
    public List<MessageInfo> jsonArrayToMessageInfoList(JSONArray msgJsonArray) {
        List<MessageInfo> messageInfoList = new ArrayList<MessageInfo>();
        if (msgJsonArray == null) {
            return messageInfoList;
        }

        for (int i = 0; i < msgJsonArray.size(); i++) {
            try {
                messageInfoList.add(toMessageInfo(msgJsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                Logger.error(e.toString());
                // A null entry keeps the output list index-aligned with the input array when one
                // element cannot be read.
                messageInfoList.add(null);
                continue;
            }
        }

        return messageInfoList;
    }

    /**
     * Highest msgId in the half-open range (minMsgId, maxMsgId] for the session, ignoring deleted
     * messages; returns -1 on a query error or when the value cannot be read.
     */
    public synchronized long findMaxShowMsgId(String sessionId, long minMsgId, long maxMsgId) {
        long maxMsgID = -1;

        // The two bounds and the deleted-state value are concatenated into the SQL as numbers,
        // while sessionId is bound as a parameter.
        final String sql = "select max(msgId) as msgId from messages where sessionId = ?"
                + " and msgId > " + minMsgId + " and msgId <= " + maxMsgId
                + " and msgState <> " + MessageInfo.MsgState.MSG_DELETED.getValue();
        try {
            DbModel dbModel = getDbUtils().findDbModelFirst(new SqlInfo(sql, new Object[]{sessionId}));

            // If the first row is null or its msgId cannot be read as a long, the exception is
            // swallowed and -1 is kept.
            try {
                maxMsgID = dbModel.getLong("msgId");
            } catch (Exception e) {

            }

        } catch (DbException e) {
            Logger.error(e);
        }
        return maxMsgID;
    }

    /**
     * Works out a new negative msgId for the session from the smallest msgId in t_temp_msg; the
     * table is created first so the query cannot fail for lack of it.
     */
    public long findMinMsgIdInSession(String sessionId) {
        long minMsgID = -1;
        final String sql = "select min(msgId) as msgId from t_temp_msg where sessionId = ?";
        try {
            getDbUtils().createTableIfNotExist(TmpMessageInfo.class);
            DbModel dbModel = getDbUtils().findDbModelFirst(new SqlInfo(sql, new Object[]{sessionId}));
            try {
                minMsgID = dbModel.getLong("msgId");
            } catch (Exception e1) {
                return -1;
            }

        } catch (DbException e) {
            Logger.error(e);
            return -1;
        }
        // Any positive minimum means no negative id is in use, so -1 is returned; likewise when
        // the lookup throws.
        if (minMsgID > 0) {
            return -1;
        }
        // Steps one below the current minimum: a minimum of -3 gives -4, and a minimum of 0 gives
        // -1.
        return minMsgID - 1;
    }

    /**
     * Asks the server for one message's state; true only when the result's state equals 1, false
     * on failure.
     */
    public boolean pullSingleMsgState(String sessionId, long msgId) {
        final JSONObject pullMsgStateObject = new JSONObject();
        pullMsgStateObject.put("sessionId", sessionId);
        pullMsgStateObject.put("msgId", msgId);

        final JSONObject commandJSON = new JSONObject();
        commandJSON.put("msg", pullMsgStateObject);

        return YDCipherHttp.post(YDURL.Message.State.Single,
                commandJSON.toJSONString(), new YDHttpCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse response) {
                        return (response.getJsonResult().getIntValue("state") == 1);
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse response) {
                        return false;
                    }
                });
    }

    /**
     * Asks the server for the states of several messages in one session; the result holds one
     * boolean per element of the response's state array, true where its state is 1.
     */
    public List<Boolean> pullMsgState(String sessionId, List<Long> msgIdList) {
        final JSONObject pullMsgStateObject = new JSONObject();
        pullMsgStateObject.put("sessionId", sessionId);

        JSONArray msgIdArray = new JSONArray();
        msgIdArray.addAll(msgIdList);

        pullMsgStateObject.put("msgId", msgIdArray);

        final JSONObject commandJSON = new JSONObject();
        commandJSON.put("msg", pullMsgStateObject);

        return YDCipherHttp.post(YDURL.Message.State.Multi,
                commandJSON.toJSONString(), new YDHttpCallback<List<Boolean>>() {
                    @Override
                    public List<Boolean> onSuccess(YDHttpResponse response) {
                        if (response.getJsonResult() == null) {
                            return new ArrayList<Boolean>();
                        }

                        List<Boolean> msgState = new ArrayList<Boolean>();

                        JSONArray jsonArray = response.getJsonResult().getJSONArray("state");
                        // The response order is taken as given; the list is not matched back to
                        // msgIdList by id.
                        for (int i = 0; i < jsonArray.size(); i++) {
                            int stateValue = jsonArray.getJSONObject(i).getIntValue("state");
                            msgState.add(stateValue == 1);
                        }

                        return msgState;
                    }

                    @Override
                    public List<Boolean> onFailure(YDHttpResponse response) {
                        return new ArrayList<Boolean>();
                    }
                });
    }

    /**
     * Sets several messages of one session as read (state 1) or unread (state 0) on the server.
     */
    public boolean pushMsgState(String sessionId, List<Long> msgIdList, boolean isRead) {
        final JSONObject pushMessageStateObject = new JSONObject();
        pushMessageStateObject.put("sessionId", sessionId);

        JSONArray msgIdJSONArray = new JSONArray();
        msgIdJSONArray.addAll(msgIdList);

        pushMessageStateObject.put("msgId", msgIdJSONArray);
        pushMessageStateObject.put("state", isRead ? 1 : 0);

        JSONObject commandJson = new JSONObject();
        commandJson.put("msgState", pushMessageStateObject);

        return YDCipherHttp.post(YDURL.Message.State.Set,
                commandJson.toJSONString(), new YDHttpCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse response) {
                        if (response.getJsonResult() == null) {
                            return false;
                        }
                        // Success at the HTTP level still needs status.code == 0 in the result to
                        // count as true.
                        return (response.getJsonResult().getJSONObject("status").getIntValue("code") == 0);
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse response) {
                        return false;
                    }
                });
    }

    /**
     * Returns the memoised map once one has been set; otherwise parses the JSON array stored under
     * kCacheAtMsgIdList into a new map without storing it in the field.
     */
    public HashMap<String, Pair<List<Long>, List<Long>>> getAtMsgList() {
        if (atMsgMap != null) {
            return atMsgMap;
        }

        HashMap<String, Pair<List<Long>, List<Long>>> cache = new HashMap<>();
        try {
            // Stored format: [{"sessionId": s, "msgId": [at ids], "reply": [reply ids]}, ...], as
            // written by atMapToJsonArray.
            String listString = aCache.getAsString(kCacheAtMsgIdList);
            JSONArray jsonArrays = JSON.parseArray(listString);
            for (int i = 0; i < jsonArrays.size(); i++) {
                JSONObject jsonObject = jsonArrays.getJSONObject(i);
                String sessionId = jsonObject.getString("sessionId");
                List<Long> atMsgIdList = JSON.parseArray(jsonObject.getString("msgId"), Long.class);
                List<Long> replyMsgIdList = JSON.parseArray(jsonObject.getString("reply"), Long.class);
                cache.put(sessionId, new Pair<>(atMsgIdList, replyMsgIdList));
            }
        } catch (Exception ignored) {
            aCache.put(kCacheAtMsgIdList, "[]");
        }

        return cache;
    }

    /**
     * Builds one stored entry; the id lists are turned into JSON arrays by parsing their toString
     * form, so [1, 2] becomes the JSON array [1,2], and a null list becomes [].
     */
    private JSONObject toJsonObject(String sessionId, List<Long> atMsgIdList, List<Long> replyMsgIdList) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("msgId", JSON.parseArray(atMsgIdList == null ? "[]" : atMsgIdList.toString()));
            jsonObject.put("reply", JSON.parseArray(replyMsgIdList == null ? "[]" : replyMsgIdList.toString()));
            return jsonObject;

        } catch (JSONException e) {
            Logger.error(e.toString());
        }

        return null;
    }

    /**
     * Adds at-mention ids and reply ids for a session to the current map and persists the whole
     * map; both lists must be non-null.
     */
    public void addAtMsgList(String sessionId, List<Long> atMsgIdList, List<Long> replyIdList) {
        HashMap<String, Pair<List<Long>, List<Long>>> atMsgMap = getAtMsgList();

        for (int i = 0; i < atMsgIdList.size(); i++) {
            addAtMsg(atMsgMap, sessionId, atMsgIdList.get(i), false);
        }

        for (int i = 0; i < replyIdList.size(); i++) {
            addAtMsg(atMsgMap, sessionId, replyIdList.get(i), true);
        }

        updateAtMsgList(atMsgMap);
    }

    /**
     * Replaces the memoised map and writes the whole map to ACache as JSON, so later getAtMsgList
     * calls return this map directly.
     */
    public void updateAtMsgList(HashMap<String, Pair<List<Long>, List<Long>>> atMap) {
        this.atMsgMap = atMap;
        JSONArray jsonArray = atMapToJsonArray(atMap);
        aCache.put(kCacheAtMsgIdList, jsonArray.toString());
    }

    /**
     * Adds one id to a session's entry in the given map, creating an empty pair for a new session;
     * ids already present are not added again.
     */
    public void addAtMsg(HashMap<String, Pair<List<Long>, List<Long>>> atMsgMap, String sessionId, Long msgId, boolean reply) {
        Pair<List<Long>, List<Long>> listMap = atMsgMap.get(sessionId);
        if (listMap == null) {
            List<Long> msgIdList = new ArrayList<>();
            List<Long> replyIdList = new ArrayList<>();
            listMap = new Pair<>(msgIdList, replyIdList);
            atMsgMap.put(sessionId, listMap);
        }

        // Every id, reply or not, goes into the at list; a reply id is also recorded in the reply
        // list.
        List<Long> atIds = listMap.first;
        if (atIds == null) {
            atIds = new ArrayList<>();
        }

        if (!atIds.contains(msgId)) {
            atIds.add(msgId);
        }

        if (reply) {
            List<Long> replyIds = listMap.second;
            if (replyIds == null) {
                replyIds = new ArrayList<>();
            }

            if (!replyIds.contains(msgId)) {
                replyIds.add(msgId);
            }
        }
    }

    /**
     * Serialises the map into the stored JSON array format; sessions with a null pair are skipped.
     */
    private JSONArray atMapToJsonArray(HashMap<String, Pair<List<Long>, List<Long>>> atMsgMap) {
        JSONArray jsonArray = new JSONArray();
        Iterator<HashMap.Entry<String, Pair<List<Long>, List<Long>>>> iterator = atMsgMap.entrySet().iterator();
        while (iterator.hasNext()) {
            HashMap.Entry<String, Pair<List<Long>, List<Long>>> entry = iterator.next();
            String sessionId = entry.getKey();
            if (entry.getValue() == null) {
                continue;
            }

            Pair<List<Long>, List<Long>> atMsgList = entry.getValue();
            JSONObject jsonObject = toJsonObject(sessionId, atMsgList.first, atMsgList.second);
            if (jsonObject != null) {
                jsonArray.add(jsonObject);
            }
        }

        return jsonArray;
    }

    /**
     * Content stored in place of a revoked message: an empty text array, msgType 20 and whether an
     * admin revoked it.
     */
    public static String getRevocationContentString(boolean isAdminRevocation) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("text", new JSONArray());
        jsonObject.put("msgType", 20);
        jsonObject.put("adminRevoke", isAdminRevocation);
        return jsonObject.toJSONString();
    }

    /**
     * Asks the server to revoke a message, using the RCA recall endpoint when isEnterprise is
     * true. Returns 0 on success; on failure it returns the JSON status code for a status-code
     * error, 404 for HTTP 404, and -1 otherwise.
     */
    public Integer pushRevocationMessage(boolean isEnterprise,
                                         final String sessionId,
                                         final long msgId) {
        final JSONObject messageRevocationJSONObject = new JSONObject();
        messageRevocationJSONObject.put("sessionId", sessionId);
        messageRevocationJSONObject.put("msgId", msgId);

        final JSONObject commandJSON = new JSONObject();
        commandJSON.put("req", messageRevocationJSONObject);

        return YDCipherHttp.post(isEnterprise ? YDURL.RCA.MessageRecall : YDURL.Message.RevocationMessage,
                commandJSON.toJSONString(),
                new YDHttpCallback<Integer>() {
                    @Override
                    public Integer onSuccess(YDHttpResponse response) {
                        // On success an analytics event of type REVOCATION is recorded with the
                        // session's member count, which relies on findSessionInfo returning a
                        // session.
                        String idx = YDAnalytics.getInstance().analyticStart();
                        SessionInfo sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(sessionId);
                        YDAnalytics.EventContentType type = YDAnalytics.EventContentType.REVOCATION;
                        YDAnalytics.MsgEventInfo info = new YDAnalytics.MsgEventInfo();
                        info.setErr_co(0);
                        info.setIs_success(true);
                        info.setNumber(sessionInfo.getMemberSize());
                        info.setSubtype("");
                        info.setEventType(YDAnalytics.EventType.MESSAGE);
                        info.setContentType(type);

                        YDAnalytics.getInstance().analyticsEnd(idx, info);
                        return 0;
                    }

                    @Override
                    public Integer onFailure(YDHttpResponse response) {

                        // A status-code error carries the server's JSON status code, which is
                        // passed through so callers can react to it.
                        if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorString())) {
                            return response.getJsonStatusCode();
                        }

                        if (response.getStatusCode() == 404) {
                            return 404;
                        }

                        return -1;
                    }
                });
    }

    /**
     * Fetches the server's pending events array; null on failure.
     */
    public JSONArray pullEventList() {
        return YDCipherHttp.post(YDURL.Message.EventGet,
                new YDHttpCallback<JSONArray>() {
                    @Override
                    public JSONArray onSuccess(YDHttpResponse response) {
                        return response.getJsonResult().getJSONArray("events");
                    }

                    @Override
                    public JSONArray onFailure(YDHttpResponse response) {
                        return null;
                    }
                });
    }

    /**
     * Marks one event read on the server; id 0 returns false without sending anything.
     */
    public boolean pushEventRead(long id) {
        if (id == 0) {
            return false;
        }

        final JSONObject commandJSON = new JSONObject();
        commandJSON.put("id", id);

        return YDCipherHttp.post(YDURL.Message.EventRead,
                commandJSON.toJSONString(),
                new YDHttpCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse response) {
                        return true;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse response) {
                        return false;
                    }
                }).booleanValue();
    }

    /**
     * Removes a session's entry and persists the map, setting the memoised field; if the session
     * has no entry nothing is written.
     */
    public void deleteAtMsgToNative(final String sessionId) {
        HashMap<String, Pair<List<Long>, List<Long>>> atMap = getAtMsgList();
        if (atMap.containsKey(sessionId)) {
            atMap.remove(sessionId);

            atMsgMap = atMap;

            JSONArray jsonArray = atMapToJsonArray(atMap);
            aCache.put(kCacheAtMsgIdList, jsonArray.toString());
        }
    }

    /**
     * Clears both the memoised map and the stored value, so the next getAtMsgList starts from an
     * empty array.
     */
    public void clearAtMsgToNative() {
        atMsgMap = null;
        aCache.put(kCacheAtMsgIdList, "[]");
    }

    /**
     * Saves an unsent message to t_temp_msg and returns whether it succeeded.
     */
    public boolean addUnDoneMessage(MessageInfo messageInfo) {
        try {
            saveToTmp(messageInfo);

            return true;
        } catch (DbException e) {
            // An error mentioning "has no column" means the temp table's columns differ from
            // TmpMessageInfo; the table is dropped and the save retried once, and if that also
            // fails the method returns false.
            if (e.getMessage().contains("has no column")) {
                try {
                    getDbUtils().dropTable(TmpMessageInfo.class);
                    saveToTmp(messageInfo);

                    return true;
                } catch (DbException e1) {
                    Logger.error(e1);
                }
            }

            Logger.error(e);
        }

        return false;
    }

    /**
     * Converts to the temp-table form, saves it, and copies the row id back onto the message.
     */
    private void saveToTmp(MessageInfo messageInfo) throws DbException {
        TmpMessageInfo tmpMessageInfo = UIModel.messageInfo2TmpMsg(messageInfo);
        getDbUtils().saveOrUpdate(tmpMessageInfo);
        messageInfo.setId(tmpMessageInfo.getId());
    }

    /**
     * Deletes the temp row for this sessionId and msgId on the other DB update executor, so the
     * caller does not wait and errors are only logged.
     */
    public void removeUnDoneMessage(final String sessionId, final long msgId) {
        getDataManager().getOtherDBUpdateExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                try {
                    getDbUtils().delete(TmpMessageInfo.class,
                            WhereBuilder
                                    .b("sessionId", "=", sessionId)
                                    .and("msgId", "=", msgId));

                } catch (DbException e) {
                    Logger.error(e);
                }
            }
        });
    }

    /**
     * Reads one temp message by sessionId and msgId; its state comes back as MSG_FAIL.
     */
    public MessageInfo getUndoneMessage(String sessionId, long msgId) {
        List<MessageInfo> messageInfoList = findAllTmpMessageInfos(
                Selector.from(TmpMessageInfo.class)
                        .where("sessionId", "=", sessionId)
                        .and("msgId", "=", msgId)
                        .limit(1)
                        .offset(0)
                        .toString()
        );

        if (messageInfoList == null || messageInfoList.isEmpty()) {
            return null;
        }

        return messageInfoList.get(0);
    }

    /**
     * Saves or updates a local message by its id; a null message counts as success.
     */
    public boolean saveLocalMessageInfo(final LocalMessageInfo messageInfo) {
        if (messageInfo == null) {
            return true;
        }

        try {
            getDbUtils().saveOrUpdate(messageInfo);
        } catch (DbException e) {
            Logger.error(e);
            return false;
        }

        return true;
    }

    /**
     * Selects local messages by a string range on id, strictly between sessionId + "://" and
     * sessionId + ":/}"; returns null when none match or on error.
     */
    public List<LocalMessageInfo> findLocalMessageInfos(String sessionId) {
        try {
            List<LocalMessageInfo> messageInfoList = getDbUtils().findAll(Selector.from(LocalMessageInfo.class)
                    .where("id", ">", sessionId + "://")
                    .and("id", "<", sessionId + ":/}")
                    .offset(0));

            if (messageInfoList == null || messageInfoList.isEmpty()) {
                return null;
            }

            return messageInfoList;
        } catch (DbException e) {
            Logger.error(e.toString());
        }

        return null;
    }

    /**
     * Deletes one local message, addressed by the id that LocalMessageInfo.toLocalId builds from
     * the session and local msgId.
     */
    public boolean deleteLocalMessageInfo(final String sessionId, final long localMsgId) {
        try {
            getDbUtils().delete(LocalMessageInfo.class,
                    WhereBuilder.b("id", "=", LocalMessageInfo.toLocalId(sessionId, localMsgId)));
        } catch (DbException e) {
            Logger.error(e);
            return false;
        }

        return true;
    }

    /**
     * Turns a stored message into a revocation notice: content replaced and type set to 20, then
     * saved and pushed to the cache. Returns null when the message is not stored or the save
     * fails.
     */
    public MessageInfo revocationMessage(String sessionId, long msgId, boolean isAdminRevocation) {
        MessageInfo messageInfo = getMessageInfoFromSqlite(sessionId, msgId);

        if (messageInfo == null) {
            return null;
        }

        messageInfo.setContent(getRevocationContentString(isAdminRevocation));
        messageInfo.setType(20);

        try {
            getDbUtils().saveOrUpdate(messageInfo);

            pushCache(messageInfo);
            return messageInfo;
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        return null;
    }

    /**
     * Saves receipts in one transaction; null or empty input returns true without touching the
     * database.
     */
    boolean saveReceiptInfos(final List<ReceiptInfo> receiptInfoList) {
        if (receiptInfoList != null && receiptInfoList.size() > 0) {
            try {
                getDbUtils().executeInTransaction(new DbUtils.DBExecuteBlock() {
                    @Override
                    public void execute() throws DbException {
                        saveReceiptInfosInTransaction(receiptInfoList);
                    }
                });
            } catch (Exception e) {
                Logger.error(e);
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a ReceiptInfo from a message's receipt JSON; null for non-receipt messages or when
     * the JSON is missing. The row id stays 0, so saving looks up any existing row.
     */
    public ReceiptInfo getReceiptInfo(MessageInfo messageInfo) {
        if (messageInfo == null) {
            return null;
        }

        if (!messageInfo.isReceipt() || messageInfo.getReceiptJson() == null) {
            return null;
        }

        ReceiptInfo receiptInfo = new ReceiptInfo();
        receiptInfo.setReceipt(messageInfo.getReceiptJson().toJSONString());
        receiptInfo.setSessionId(messageInfo.getSessionId());
        receiptInfo.setMsgId(messageInfo.getMsgId());
        
        return receiptInfo;
    }

    /**
     * Collects receipts from the messages that have one; returns null, not an empty list, when
     * none do.
     */
    public List<ReceiptInfo> getReceiptInfos(List<MessageInfo> messageInfoList) {
        if (messageInfoList == null || messageInfoList.size() == 0) {
            return null;
        }
        
        List<ReceiptInfo> receiptInfos = null;
        
        for (MessageInfo messageInfo : messageInfoList) {
            ReceiptInfo receiptInfo = getReceiptInfo(messageInfo);
            if (receiptInfo != null) {
                if (receiptInfos == null) {
                    receiptInfos = new ArrayList<>();
                }
                
                receiptInfos.add(receiptInfo);
            }
        }
        
        return receiptInfos;
    }
    
    /**
     * Receipts for several msgIds of one session in one IN query; null on error.
     */
    public List<ReceiptInfo> findReceiptInfos(String sessionId, List<Long> messageIdList) {
        try {
            
            Selector selector = Selector.from(ReceiptInfo.class).where("sessionId", "=", sessionId).and("msgId", "in", messageIdList);
            List<ReceiptInfo> receiptInfos = getDbUtils().findAll(selector);
            
            return receiptInfos;
        } catch (Exception e) {
            Logger.error(e);
        }
        
        return null;
    }

    /**
     * First receipt row for the pair, or null when there is none or on error.
     */
    public ReceiptInfo findReceiptInfo(String sessionId, long msgId) {
        try {
            Selector selector = Selector.from(ReceiptInfo.class).where("sessionId", "=", sessionId).and("msgId", "=", msgId);
            List<ReceiptInfo> receiptInfos = getDbUtils().findAll(selector);
            if (receiptInfos != null && receiptInfos.size() > 0) {
                return receiptInfos.get(0);
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return null;
    }

    /**
     * Creates the receipt table if needed, then saves each receipt without opening its own
     * transaction, so it must run inside the caller's transaction.
     */
    private void saveReceiptInfosInTransaction(final List<ReceiptInfo> receiptInfoList) throws DbException {
        if (receiptInfoList == null) {
            return;
        }
        
        getDbUtils().createTableIfNotExist(ReceiptInfo.class);

        for (ReceiptInfo receiptInfo : receiptInfoList) {
            // A receipt with id 0 takes the id of any stored row for the same (sessionId, msgId),
            // so the save updates that row instead of inserting a duplicate the unique index would
            // reject.
            if (receiptInfo.getId() == 0) {
                ReceiptInfo receiptInfoForUpdate = findReceiptInfo(receiptInfo.getSessionId(), receiptInfo.getMsgId());
                if (receiptInfoForUpdate != null) {
                    receiptInfo.setId(receiptInfoForUpdate.getId());
                }
            }

            getDbUtils().saveOrUpdateWithoutTransaction(receiptInfo);
        }
    }

    /**
     * Merges a server "read" list into the stored receipt for a message, or into a new one;
     * returns null for an empty read list, a null sessionId or msgId 0.
     */
    private ReceiptInfo getNewReceiptInfo(String sessionId, long msgId, JSONArray readArray) {
        if (readArray == null || readArray.size() == 0 || sessionId == null || msgId == 0) {
            return null;
        }

        ReceiptInfo receiptInfo = findReceiptInfo(sessionId, msgId);
        if (receiptInfo == null) {
            receiptInfo = new ReceiptInfo();

            receiptInfo.setSessionId(sessionId);
            receiptInfo.setMsgId(msgId);
        }

        // A stored receipt string that parses to null, as for a new receipt with none, starts from
        // an empty object.
        JSONObject jsonObject = JSON.parseObject(receiptInfo.getReceipt());
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }

        // Each id in the read array becomes a key set to true, so ids already present stay and new
        // ones are added: {"3":true} merged with [5, 7] gives {"3":true,"5":true,"7":true}.
        for (int i = 0; i < readArray.size(); i++) {
            jsonObject.put(readArray.getLongValue(i) + "", true);
        }

        receiptInfo.setReceipt(jsonObject.toJSONString());
        return receiptInfo;
    }

    /**
     * Fetches one message's receipt status and merges it with any stored receipt; the result is
     * not saved here.
     */
    public ReceiptInfo pullReceiptInfo(final String sessionId, final long msgId) {
        final JSONObject commandJSON;
        commandJSON = new JSONObject();
        commandJSON.put("sessionId", sessionId);
        commandJSON.put("msgId", msgId);

        return YDCipherHttp.post(YDURL.Message.ReceiptStatus,
                commandJSON.toJSONString(),
                new YDHttpCallback<ReceiptInfo>() {
                    @Override
                    public ReceiptInfo onSuccess(YDHttpResponse response) {
                        if (response.getJsonResult() != null) {
                            final JSONArray readArray = response.getJsonResult().getJSONArray("read");

                            return getNewReceiptInfo(sessionId, msgId, readArray);
                        }

                        return null;
                    }

                    @Override
                    public ReceiptInfo onFailure(YDHttpResponse response) {
                        return null;
                    }
                });
    }

    /**
     * Sends a prepared read-receipt body as is; true on HTTP success.
     */
    public boolean pushReadReceiptMessage(String readReceiptString) {
        return YDCipherHttp.post(YDURL.Message.ReceiptMultiSet,
                readReceiptString,
                new YDHttpCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse response) {
                        return true;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse response) {
                        return false;
                    }
                });
    }

    /**
     * Pulls receipt changes since the given version and returns the server's new version with the
     * merged receipts; null on failure or when the result is empty.
     */
    public Pair<Long, List<ReceiptInfo>> pullReceiptStatus(long version) {
        final JSONObject jsonObject;
        jsonObject = new JSONObject();
        jsonObject.put("version", version);
        return YDCipherHttp.post(YDURL.Message.ReceiptNew,
                jsonObject.toJSONString(),
                new YDHttpCallback<Pair<Long, List<ReceiptInfo>>>() {
                    @Override
                    public Pair<Long, List<ReceiptInfo>> onSuccess(YDHttpResponse response) {
                        if (response.getJsonResult() != null) {
                            // A missing version field reads as 0, which is returned as the new
                            // version.
                            final long newVersion = response.getJsonResult().getLongValue("version");
                            final JSONArray jsonArray = response.getJsonResult().getJSONArray("list");
                            List<ReceiptInfo> receiptInfos = new ArrayList<>();

                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    JSONObject stateObject = jsonArray.getJSONObject(i);
                                    final String sessionId = stateObject.getString("sessionId");
                                    final long msgId = stateObject.getLongValue("msgId");
                                    final JSONArray readArray = stateObject.getJSONArray("read");

                                    // Entries failing getNewReceiptInfo's checks, such as an empty
                                    // read list, are left out of the list.
                                    ReceiptInfo receiptInfo = getNewReceiptInfo(sessionId, msgId, readArray);
                                    if (receiptInfo != null) {
                                        receiptInfos.add(receiptInfo);
                                    }

                                }
                            }
                            return new Pair<>(newVersion, receiptInfos);
                        }

                        return null;
                    }

                    @Override
                    public Pair<Long, List<ReceiptInfo>> onFailure(YDHttpResponse response) {
                        return null;
                    }
                });
    }
}
