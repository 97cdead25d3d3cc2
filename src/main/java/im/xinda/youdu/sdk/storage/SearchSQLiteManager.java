/*
 * Keeps a search index of message text in search.db, in the msgindex table, with a unique index on
 * (sessionId, msgId). Message JSON is reduced to a plain key string by getMessageIndexTips.
 * saveOrUpdateMessageIndexs inserts rows for messages that have no index row yet, and the query
 * methods page through matching rows with LIKE, newest first. The table is created either when
 * DbUtils first creates it or during the upgrade from version 1 to 2. Collection times are stored
 * on existing rows and drive the collection queries.
 */
package im.xinda.youdu.sdk.storage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.wcdb.database.SQLiteDatabase;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.datastructure.tables.MessageIndexInfo;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.xutils.DbUtils;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.Selector;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.WhereBuilder;
import im.xinda.youdu.sdk.lib.xutils.exception.DbException;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.ExpressUtils;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SearchSQLiteManager extends SQLiteManager {

    /**
     * Runs when DbUtils creates a table. For msgindex it adds the unique index; other tables are
     * ignored.
     */
    public static DbUtils.TableCreatedListener tableCreatedListener = new DbUtils.TableCreatedListener() {
        @Override
        public void onCreated(DbUtils db, Class<?> table) {
            if (table == MessageIndexInfo.class) {
                SearchSQLiteManager.createMessageIndexInfo(db);
            }
        }
    };

    public static DbUtils.DbUpgradeListener dbUpgradeListener = new DbUtils.DbUpgradeListener() {
        @Override
        public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
            // Applies one step per version. Example: oldVersion 1, newVersion 2 runs
            // updateToDbVersion2 for case 1, then oldVersion becomes 2 and the loop ends. Versions
            // without a case are passed over.
            while (oldVersion < newVersion) {
                switch (oldVersion) {
                    case 1:
                        SearchSQLiteManager.updateToDbVersion2(db);
                        break;
                }
                oldVersion++;
            }
        }
    };

    private static void updateToDbVersion2(DbUtils db) {
        createMessageIndexInfo(db);
    }


    private static void createMessageIndexInfo(DbUtils db) {
        // Any failure here, such as the index already existing, is logged and swallowed, so table
        // creation or upgrade carries on.
        try {
            db.createTableIfNotExist(MessageIndexInfo.class);
            String sql = "CREATE UNIQUE INDEX msgindex_index ON msgindex (sessionId, msgId);";
            db.getDatabase().execSQL(sql);
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
    }
    /**
     * Builds the plain text stored as the searchable key. Unknown message types give "". If an
     * exception is caught, whatever tips held at that point is returned.
     */
    public static String getMessageIndexTips(JSONObject messageObject) {
        StringBuilder sb = new StringBuilder();
        String tips = "";
        if (messageObject == null) return "";
        try {
            switch (messageObject.getIntValue("msgType")) {
                // text-based messages
                case 0:
                case 1:
                case 10:
                    JSONArray textArray = messageObject.getJSONArray("text");
                    for (int i = 0; i < textArray.size(); i++) {
                        JSONObject jsonObject = textArray.getJSONObject(i);
                        // Images become a single space and emoji become their text form, so text
                        // on either side of them stays apart.
                        if (jsonObject.containsKey("img")) {
                            sb.append(" ");
                        } else if (jsonObject.containsKey("txt")) {
                            sb.append(jsonObject.getString("txt"));
                        } else if (jsonObject.containsKey("em")) {
                            sb.append(ExpressUtils.getText(jsonObject.getString("em")));
                        } else {
                            sb.append("");
                        }
                    }
                    tips = sb.toString();
                    // Removes a leading "@senderName" from quoted replies. Example: with
                    // senderName "A", the text "@A hi" is stored as " hi".
                    if (messageObject.containsKey("reference")) {
                        JSONObject referenceObject = messageObject.getJSONObject("reference");
                        String referenceString = "@" + referenceObject.getString("senderName");
                        if (tips.startsWith(referenceString)) {
                            tips = tips.substring(referenceString.length());
                        }
                    }
                    return tips;
                // messages indexed by their name
                case 3:
                case 11:
                    String name = messageObject.getString("name");
                    if (name != null) {
                        sb.append(name);
                    }
                    return sb.toString();
                // location message
                case 26:
                    String title = messageObject.getString("title");
                    if (title != null) {
                        // Puts the localized location label in front of the title. No title gives
                        // "".
                        sb.append(RUtilsKt.getString(R.string.location_with_bracket));
                        sb.append(title);
                    }
                    return sb.toString();
                default:
                    return "";
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return tips;
    }


    protected SearchSQLiteManager(DataManager dataManager, String databaseDir) {
        super(dataManager, databaseDir);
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
        return "search.db";
    }

    @Override
    protected int getDbVersion() {
        // Version 2 matches the upgrade listener's case 1 step, which creates msgindex for
        // databases made at version 1.
        return 2;
    }

    private String getMessageIndexString(MessageInfo info) {
        JSONObject messageObject = UIModel.messageInfoToJSONObject(info);
        return getMessageIndexTips(messageObject);
    }

    /**
     * 保存或者更新索引
     */
    public void saveOrUpdateMessageIndexs(List<MessageInfo> messageInfos) {
        if (messageInfos == null) return;
        List<MessageIndexInfo> list = new ArrayList<>();
        for (MessageInfo info : messageInfos) {
            MessageIndexInfo indexInfo = makeMessageIndex(info);
            if (indexInfo != null) {
                list.add(indexInfo);
            }
        }
        saveMessageIndex(list);
    }

    private MessageIndexInfo makeMessageIndex(MessageInfo messageInfo) {
        if (messageInfo == null) return null;
        // A negative msgId gets no index row.
        if (messageInfo.getMsgId() < 0) return null;
        MessageIndexInfo indexInfo = new MessageIndexInfo();
        indexInfo.setSessionId(messageInfo.getSessionId());
        indexInfo.setMsgId(messageInfo.getMsgId());
        indexInfo.setSender(messageInfo.getSender());
        indexInfo.setTime(messageInfo.getSendTime());
        String indexString = getMessageIndexString(messageInfo);
        indexInfo.setKey(indexString);
        return indexInfo;
    }

    /**
     * Deletes every index row for the session. It returns false only when DbUtils throws.
     */
    public boolean clearMessageIndex(String sessionId) {
        try {
            getDbUtils().delete(MessageIndexInfo.class, WhereBuilder.b("sessionId", "=", sessionId));
            return true;
        } catch (DbException ex) {
            Logger.error(ex);
        }
        return false;
    }


    /**
     * All deletes run in one transaction. If msgindex is missing, the block returns early and the
     * method still returns true.
     */
    public boolean deleteMessageIndex(final String sessionId, final ArrayList<Long> msgIds) {
        try {
            getDbUtils().executeInTransaction(new DbUtils.DBExecuteBlock() {
                @Override
                public void execute() throws DbException {
                    if (!getDbUtils().tableIsExist(MessageIndexInfo.class)) {
                        return;
                    }
                    for (Long msgId : msgIds) {
                        // Single quotes in sessionId are doubled so the value stays inside the SQL
                        // string literal. Each msgId is deleted with its own statement.
                        String strSql = "DELETE FROM msgindex WHERE sessionId = '" + String.valueOf(sessionId).replace("'", "''") + "' AND msgId = " + msgId;
                        getDbUtils().execNonQuery(strSql);
                    }
                }
            });
            return true;
        } catch (DbException ex) {
            Logger.error(ex);
        }
        return false;
    }

    private void saveMessageIndex(final List<MessageIndexInfo> messageIndexInfos) {
        // Returning early on null or empty input avoids opening a transaction for no work.
        if (messageIndexInfos == null || messageIndexInfos.size() == 0) return;
        try {
            getDbUtils().executeInTransaction(new DbUtils.DBExecuteBlock() {
                @Override
                public void execute() throws DbException {
                    // The table is created inside the transaction before the loop, so the lookups
                    // below find it.
                    getDbUtils().createTableIfNotExist(MessageIndexInfo.class);
                    for (int i = 0; i < messageIndexInfos.size(); i++) {
                        MessageIndexInfo indexInfo = messageIndexInfos.get(i);
                        // Messages whose key has no content are not indexed.
                        if (indexInfo.getKey() == null ||
                                Utils.isNoneContentString(indexInfo.getKey())) continue;
                        // A row is written only when none exists for (sessionId, msgId), so
                        // existing rows, and any collect time set on them, are left unchanged.
                        if (getMessageIndexInfo(indexInfo.getSessionId(), indexInfo.getMsgId()) == null) {
                            getDbUtils().saveOrUpdateWithoutTransaction(indexInfo);
                        }
                    }
                }
            });
        } catch (DbException ex) {
            Logger.error(ex);
        }
    }

    protected void setCollectionTime(String sessionId, long messageId, long time) {
        // Only updates existing index rows. A message that was never indexed keeps no collect
        // time.
        MessageIndexInfo indexInfo = getMessageIndexInfo(sessionId, messageId);
        if (indexInfo != null) {
            indexInfo.setCollectTime(time);
            try {
                getDbUtils().saveOrUpdate(indexInfo);
            } catch (DbException ex) {
                Logger.error(ex);
            }
        }
    }

    private MessageIndexInfo getMessageIndexInfo(String sessionId, long messageId) {

        // At most one row can match because of the unique (sessionId, msgId) index; limit 1 stops
        // the search early.
        Selector selector = Selector.from(MessageIndexInfo.class).
                where("sessionId", "=", sessionId).
                and("msgId", "=", messageId).limit(1).offset(0);

        try {
            List<MessageIndexInfo> list = getDbUtils().findAll(selector);
            if (list == null || list.size() == 0) return null;
            return list.get(0);
        } catch (DbException ex) {
            Logger.error(ex);
        }
        return null;
    }

    /**
     * 查询索引
     */
    public List<MessageIndexInfo> getMessageIndex(String keyword, int from, int count) {
        // The keyword goes through Utils.replaceKey and is bound as the LIKE argument. The SQL
        // declares backslash as the escape character for that pattern.
        String[] sqlArgs = {Utils.replaceKey(keyword)};
        try {
            // A missing table returns null rather than an empty list, so callers must handle both.
            if (!getDbUtils().tableIsExist(MessageIndexInfo.class))
                return null;

            String sql = "select * from "
                    + "msgindex"
                    + " where key like ? escape '\\' order by time desc " + " LIMIT " + count + " OFFSET " + from;
            return getDbUtils().findAll(MessageIndexInfo.class, getDbUtils().getDatabase().rawQuery(sql, sqlArgs));
        } catch (DbException ex) {
            Logger.error(ex);
        }
        return null;
    }

    public List<MessageIndexInfo> getMessageIndex(String sessionId, String keyword, int from, int count) {
        // Passing sender 0 turns off the sender filter.
        return getMessageIndex(sessionId, 0, keyword, from, count);
    }

    /**
     * 按会话查询索引
     */
    public List<MessageIndexInfo> getMessageIndex(String sessionId, long sender, String keyword, int from, int count) {
        String[] sqlArgs = {Utils.replaceKey(keyword)};
        try {
            if (!getDbUtils().tableIsExist(MessageIndexInfo.class))
                return null;

            // The quote here closes the sessionId literal. Example: sessionId "a'b" with sender 5
            // gives where sessionId = 'a''b' and sender = 5 and key like ?.
            String senderCondition = sender != 0 ? "' and sender = " + sender : "'";
            String sql = "select * from "
                    + "msgindex"
                    + " where sessionId = '"
                    + String.valueOf(sessionId).replace("'", "''")
                    + senderCondition
                    + " and key like ? escape '\\' order by time desc " + " LIMIT " + count + " OFFSET " + from;
            return getDbUtils().findAll(MessageIndexInfo.class, getDbUtils().getDatabase().rawQuery(sql, sqlArgs));
        } catch (DbException ex) {
            Logger.error(ex.toString());
        }
        return null;
    }

    /**
     * 按发送者查询收藏的索引
     */
    public List<MessageIndexInfo> getMessageIndexForCollection(List<Long> gids, int from, int count) {

        try {
            // Matches collected rows (collectTime not 0) from the given senders. No ORDER BY is
            // set, and any exception gives null.
            Selector selector = Selector.from(MessageIndexInfo.class).
                    where("collectTime", "!=", 0).
                    and("sender", "in", gids).limit(count).offset(from);
            return getDbUtils().findAll(selector);
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return null;
    }

    /**
     * 收藏的索引
     */

    public List<MessageIndexInfo> getMessageIndexForCollection(String keyword, int from, int count) {

        String[] sqlArgs = {Utils.replaceKey(keyword)};
        try {
            if (!getDbUtils().tableIsExist(MessageIndexInfo.class))
                return null;

            // Only collected rows are searched, ordered by newest collect time instead of send
            // time.
            String sql = "SELECT * FROM msgindex WHERE collectTime != 0"
                    + " AND key like ? escape '\\' order by collectTime desc "
                    + " LIMIT " + count + " OFFSET " + from;
            return getDbUtils().findAll(MessageIndexInfo.class, getDbUtils().getDatabase().rawQuery(sql, sqlArgs));
        } catch (DbException ex) {
            Logger.error(ex);
        }
        return null;
    }
}
