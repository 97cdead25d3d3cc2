/*
 * Stores and syncs chat session records for one account: a SQLite database named "session.Db"
 * holding sessions and members tables, an in-memory cache of SessionInfo keyed by session id, and
 * three per-session message-id maps plus background settings kept as JSON in ACache. Server calls
 * through YDCipherHttp fetch session snippets and full sessions, and push title, member, admin,
 * right, exit and destroy changes; toSessionInfo, toSnippetSessionInfo and toCommonSessionInfo
 * turn the three JSON shapes into SessionInfo. pullHistory fetches snippets, and
 * checkSessionInfoIfNeeded then fills them from local data or replaces stale ones with a fresh
 * server copy. The two list getters take a lock and read through quickGetSessionInfosList, which
 * loads the cache from the database on first use; splitSessions then drops sessions the user
 * should not see. Schema changes run as a step-by-step version loop in dbUpgradeListener.
 */
package im.xinda.youdu.sdk.storage;

import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.tencent.wcdb.database.SQLiteException;

import im.xinda.youdu.sdk.datastructure.tables.MemberInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.xutils.DbUtils;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.Selector;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.SqlInfo;
import im.xinda.youdu.sdk.lib.xutils.db.table.DbModel;
import im.xinda.youdu.sdk.lib.xutils.exception.DbException;
import im.xinda.youdu.sdk.model.AssistantModel;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.model.YDCipherHttp;
import im.xinda.youdu.sdk.model.YDHttpCallback;
import im.xinda.youdu.sdk.model.YDHttpResponse;
import im.xinda.youdu.sdk.model.YDURL;
import im.xinda.youdu.sdk.utils.ACache;
import im.xinda.youdu.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Gives SQLiteManager the database name, version 6 and the upgrade and table-created listeners
 * through the overrides further down. It also keeps the session cache and the ACache-backed maps
 * that the rest of the class reads and writes.
 */
public class SessionSQLiteManager extends SQLiteManager {

    /**
     * Taken once from the DataManager in the constructor. It holds the min-first, max-show and
     * native-first message-id maps, the background settings object, and a per-session url for type
     * 9 sessions.
     */
    private final ACache aCache;

    /**
     * Raises oldVersion one step per pass and runs the step for each version it passes. For
     * example, a database at version 2 opened at version 6 runs the steps for 2, 3, 4 and 5 in
     * that order, while a database at version 5 runs only the adminList step. Each step must
     * therefore work on top of the schema that the steps before it left behind.
     */
    protected static DbUtils.DbUpgradeListener dbUpgradeListener = new DbUtils.DbUpgradeListener() {
        @Override
        public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
            for (; oldVersion < newVersion; oldVersion++) {
                switch (oldVersion) {
                    case 1:
                        updateToDbVersion2(db);
                        break;
                    case 2:
                        updateToDbVersion3(db);
                        break;
                    case 3:
                        updateToDbVersion4(db);
                        break;
                    case 4:
                        updateToDbVersion5(db);
                        // version 4 also runs the version 6 step
                    case 5:
                        updateToDbVersion6(db);
                        break;
                }
            }
        }
    };

    /**
     * When the members table is created from scratch, this builds the same two indexes that
     * upgrade step 3 to 4 adds. That way a fresh database and an upgraded one end up with the same
     * indexes.
     */
    protected static DbUtils.TableCreatedListener tableCreatedListener = new DbUtils.TableCreatedListener() {
        @Override
        public void onCreated(DbUtils db, Class<?> tableClass) {
            if (tableClass == MemberInfo.class) {
                createMemberIndexAndActiveTimeIndex(db);
            }
        }
    };

    /**
     * The NOT NULL DEFAULT 0 clause gives every existing row a maxShowId of 0, so old rows stay
     * valid under the new column.
     */
    private static void updateToDbVersion2(DbUtils db) {
        db.execSQL(SessionInfo.class, "ALTER TABLE 'sessions' ADD 'maxShowId' BIGINT NOT NULL DEFAULT 0");
    }

    /**
     * Resets the stored title of the "assistant-10000" row to AssistantModel.ASSISTANT_TITLE. When
     * that row is absent nothing changes, and a DbException is only logged, so the upgrade loop
     * goes on.
     */
    private static void updateToDbVersion3(DbUtils db) {
        try {
            SessionInfo sessionInfo = db.findById(SessionInfo.class, "assistant-10000");
            if (sessionInfo != null) {
                sessionInfo.setTitle(AssistantModel.ASSISTANT_TITLE);
                db.saveOrUpdate(sessionInfo);
            }
        } catch (DbException e) {
            Logger.error(e.toString());
        }
    }

    private static void updateToDbVersion4(DbUtils db) {
        createMemberIndexAndActiveTimeIndex(db);
    }

    /**
     * Indexes members by sessionId and sessions by activeTime. Both statements share one try
     * block, so if the first fails (SQLite rejects CREATE INDEX for a name that already exists),
     * the second is skipped. Any failure is only logged.
     */
    private static void createMemberIndexAndActiveTimeIndex(DbUtils db) {
        try {
            db.getDatabase().execSQL("CREATE INDEX members_index ON members (sessionId) ");
            db.getDatabase().execSQL("CREATE INDEX sessions_active_time_index ON sessions (activeTime) ");
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Errors are logged and swallowed here, so a failing step does not stop the remaining steps of
     * the upgrade loop.
     */
    private static void updateToDbVersion5(DbUtils db) {
        try {
            addSessionRightField(db);
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Like updateToDbVersion5, this only logs a failure so the loop keeps going.
     */
    private static void updateToDbVersion6(DbUtils db) {
        try {
            addSessionAdminListField(db);
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Adds adminList as a nullable TEXT column and then sets every row's version to 0. With
     * version 0, a stored row counts as older than any server copy with a positive version, both
     * in isNewSession and in the version check of checkSessionInfoIfNeeded. This lets fresh server
     * data fill the new column.
     */
    private static void addSessionAdminListField(DbUtils db) {
        db.execSQL(SessionInfo.class, "ALTER TABLE 'sessions' ADD COLUMN 'adminList' TEXT DEFAULT NULL");
        db.execSQL(SessionInfo.class, "UPDATE 'sessions' SET 'version'=0");
    }

    /**
     * Adds right as NOT NULL DEFAULT 0 and zeroes version for the same reason as
     * addSessionAdminListField. saveOrUpdateWithoutTransaction also reaches this code, through
     * updateToDbVersion5, when an insert reports that the column is missing.
     */
    private static void addSessionRightField(DbUtils db) throws DbException {
        //新增会话权限
        db.execSQL(SessionInfo.class, "ALTER TABLE 'sessions' ADD 'right' INT NOT NULL DEFAULT 0");
        db.execSQL(SessionInfo.class, "UPDATE 'sessions' SET 'version'=0");
    }

    /**
     * The ACache is captured once here, and every cache-backed map and setting below reads and
     * writes through it.
     */
    protected SessionSQLiteManager(DataManager dataManager, String directory) {
        super(dataManager, directory);
        this.aCache = dataManager.getACache();
    }

    /**
     * Returns true when s should replace old. It compares version first, then activeTime, and only
     * when both are equal, lastReadMsgId and then maxMsgId. Example: both have version 3 and
     * activeTime 100, and old has lastRead 5 and max 10. If s has lastRead 5 and max 12, then
     * lastRead is not greater but 12 > 10, so the result is true. If s has max 10, the result is
     * false. Both arguments must be non-null.
     */
    public static boolean isNewSession(SessionInfo old, SessionInfo s) {
        if (s.getVersion() > old.getVersion()) {
            return true;
        } else if (s.getVersion() < old.getVersion()) {
            return false;
        } else {
            if (s.getActiveTime() > old.getActiveTime()) {
                return true;
            } else if (s.getActiveTime() < old.getActiveTime()) {
                return false;
            } else {
                if (s.getLastReadMsgId() > old.getLastReadMsgId()) {
                    return true;
                } else if (s.getMaxMsgId() <= old.getMaxMsgId()) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * When either side is null, returns the other one unchanged. Otherwise it keeps the object
     * with the higher version (old on a tie) and changes it in place: first, lastRead and max
     * message ids and activeTime become the larger of the two values. Title, right and adminList
     * always come from s, even when old is the object kept. Example: old has version 2 and max 50,
     * s has version 1 and max 60; the result is old with max 60 and s's title.
     */
    public static SessionInfo mergeSessionInfo(SessionInfo old, SessionInfo s) {
        if (old == null) {
            return s;
        }
        if (s == null) {
            return old;
        }
        long firstMsgId = Math.max(old.getFirstMsgId(), s.getFirstMsgId());
        long lastReadMsgId = Math.max(old.getLastReadMsgId(), s.getLastReadMsgId());
        long maxMsgId = Math.max(old.getMaxMsgId(), s.getMaxMsgId());
        long activeTime = Math.max(old.getActiveTime(), s.getActiveTime());
        SessionInfo ret = old.getVersion() >= s.getVersion() ? old : s;
        ret.setFirstMsgId(firstMsgId);
        ret.setLastReadMsgId(lastReadMsgId);
        ret.setMaxMsgId(maxMsgId);
        ret.setActiveTime(activeTime);
        ret.setTitle(s.getTitle());
        ret.setRight(s.getRight());
        ret.setAdminList(s.getAdminList());
        return ret;
    }

    @Override
    protected DbUtils.DbUpgradeListener getDbUpgradeListener() {
        return dbUpgradeListener;
    }

    @Override
    protected DbUtils.TableCreatedListener getTableCreatedListener() {
        return tableCreatedListener;
    }

    /**
     * Created on first use with this manager's DbUtils. The getter is synchronized, so concurrent
     * first calls build only one instance.
     */
    private MemberSQLiteManager memberSQLiteManager;

    protected synchronized MemberSQLiteManager getMemberSQLiteManager() {
        if (memberSQLiteManager == null) {
            memberSQLiteManager = new MemberSQLiteManager(getDbUtils());
        }
        return memberSQLiteManager;
    }

    /**
     * Taken only by the two list getters. pushCache, getSessionInfo and delete change cache
     * without this lock, which is why cache is a ConcurrentHashMap.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final Map<String, SessionInfo> cache = new ConcurrentHashMap<String, SessionInfo>();
    /**
     * Becomes true once quickGetSessionInfosList has loaded every row from the database. From then
     * on, the cache alone serves the full list for as long as it is not empty.
     */
    private boolean loadSessionInfosFromSQLite = false;

    /**
     * Puts each non-null session into the cache unconditionally. An existing entry is overwritten
     * without merging. It also lowers the stored min first message id where the new value is
     * smaller. Returns true in every case.
     */
    protected boolean pushCache(List<SessionInfo> sessList) {
        for (SessionInfo s : sessList) {
            if (s != null) {
                cache.put(s.getSessionId(), s);
                setMinFirstMsgId(s.getSessionId(), s.getFirstMsgId());
            }
        }
        return true;
    }

    /**
     * With pop false, isNew starts true, so the session is always merged with any cached copy and
     * stored. With pop true, it is stored only when no cached copy exists or isNewSession rates it
     * newer, and then it replaces the cached copy without merging. The min first message id is
     * updated either way. Returns whether the cache was written. nSession must be non-null.
     */
    protected boolean pushCache(SessionInfo nSession, boolean pop) {
        boolean isNew = !pop;
        String sid = nSession.getSessionId();
        SessionInfo oSession = cache.get(sid);
        if (oSession == null)
            isNew = true;
        if (!isNew)
            isNew = isNewSession(oSession, nSession);
        if (isNew) {
            if (!pop) {
                nSession = mergeSessionInfo(oSession, nSession);
            }
            cache.put(sid, nSession);
        }
        if (nSession != null) {
            setMinFirstMsgId(nSession.getSessionId(), nSession.getFirstMsgId());
        }
        return isNew;
    }

    /**
     * True only when the session is found in the cache or the database and its version matches
     * exactly. With pop false, a row found only in the database is not added to the cache.
     */
    public boolean equal(String sid, long version) {
        SessionInfo s = getSessionInfo(sid, false);
        return s != null && s.getVersion() == version;
    }

    /**
     * Decides visibility for splitSessions. It uses the stored min first id, or the session's own
     * firstMsgId when none is stored (a value of 0). When maxMsgId is past that id, the session
     * has messages beyond its start and is visible. Otherwise it is visible only when isSession()
     * is true and this account is the initiator. Example: no stored id, first 10 and max 10, so it
     * is visible only to the initiator.
     */
    private boolean isNewCreatedSessionByMine(SessionInfo session, long myGid) {
        long mid = findMinFirstMsgId(session.getSessionId());
        if (mid == 0)
            mid = session.getFirstMsgId();
        if (session.getMaxMsgId() <= mid) {
            if (!session.isSession())
                return false;
            else if (!(session.getInitiator() == myGid)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns every session, sorted by SessionInfo's own ordering. Each has maxShowId taken from
     * the map and members filled in when missing. After the first database load the cache serves
     * the list; an empty cache triggers another database load. Returns null when the table is
     * missing or has no rows. The list holds the cached objects themselves, so the setters below
     * also change the cache entries.
     */
    private List<SessionInfo> quickGetSessionInfosList() {
        List<SessionInfo> sessionInfos = null;
        if (loadSessionInfosFromSQLite && cache != null && cache.size() > 0) {
            sessionInfos = new ArrayList<SessionInfo>();
            for (SessionInfo e : cache.values()) {
                sessionInfos.add(e);
            }
        } else {
            sessionInfos = findAllSessionInfos(Selector.from(SessionInfo.class, "sessions").toString());
            if (sessionInfos == null) {
                return null;
            }
            pushCache(sessionInfos);
            loadSessionInfosFromSQLite = true;
        }
        Collections.sort(sessionInfos);
        for (SessionInfo s : sessionInfos) {
            long maxShowMsgId = findMaxShowMsgId(s.getSessionId());
            s.setMaxShowId(maxShowMsgId);
            // Members come from the cached entry when it has any, otherwise from the members
            // table.
            if (s.getMember() == null) {
                s.setMember(getSessionMember(s.getSessionId()));
            }
        }
        return sessionInfos;
    }

    /**
     * Removes, in place, the sessions the user should not see. After each removal the index steps
     * back so the next element is not skipped. An app session stays only while
     * CollectionDataManager knows its app. Other sessions are dropped in these cases: not visible
     * and not a channel; an unsupported type; an assistant whose max and first ids differ by at
     * most 2 (for example first 10, max 12); or an assistant while the config hides it.
     */
    public void splitSessions(List<SessionInfo> l) {
        long gid = getDataManager().getYdAccountInfo().getGid();
        if (l == null) return;
        for (int i = 0; i < l.size(); i++) {
            SessionInfo s = l.get(i);
            if (s.isAppSession()) {
                if (getDataManager().getCollectionDataManager().findAppInfo(s.getAppId(), false) == null) {
                    l.remove(i);
                    i--;
                }
            } else {
                boolean canSee = isNewCreatedSessionByMine(s, gid);
                if (!canSee) {
                    // Channels stay listed even when isNewCreatedSessionByMine rejects them.
                    canSee = s.isChannel() ? true : false;
                }
                if (!canSee || !s.isSupportType() || (s.isAssistant()) && ((s.getMaxMsgId() - s.getFirstMsgId()) <= 2)) {
                    l.remove(i);
                    i--;
                } else if (s.isAssistant() && UIModel.isHideAssistantInConfig()) {
                    l.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Never returns null to its caller. splitSessions returns early on null, and a null result is
     * replaced by an empty list afterwards.
     */
    public List<SessionInfo> getSessionInfosList() {
        try {
            lock.lock();
            List<SessionInfo> result = quickGetSessionInfosList();
            splitSessions(result);
            if (result == null)
                result = new ArrayList<SessionInfo>();
            return result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same as getSessionInfosList but without splitSessions. The caller gets the cached objects,
     * not copies.
     */
    public List<SessionInfo> getSessionInfosListWithoutFilter() {
        try {
            lock.lock();
            List<SessionInfo> result = quickGetSessionInfosList();
            if (result == null)
                result = new ArrayList<SessionInfo>();
            return result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Writes every session in one transaction block and creates the table first if needed. Returns
     * false only after logging a DbException that escaped the block. The in-memory cache is left
     * as it is.
     */
    protected boolean saveOrUpdateSessionLists(final List<SessionInfo> sessionInfos) {
        boolean ret = true;
        try {
            getDbUtils().executeInTransaction(new DbUtils.DBExecuteBlock() {
                @Override
                public void execute() throws DbException {
                    getDbUtils().createTableIfNotExist(SessionInfo.class);
                    for (SessionInfo s : sessionInfos) {
                        saveOrUpdateWithoutTransaction(s);
                    }
                }
            });
        } catch (DbException e) {
            Logger.error(e);
            ret = false;
        }
        return ret;
    }

    /**
     * Runs SessionInfo's replace statement with its bind arguments and then stores the member
     * list. A null session is ignored. Both callers run this inside executeInTransaction. Any
     * other SQLiteException is wrapped in a DbException, which those callers catch and log.
     */
    private void saveOrUpdateWithoutTransaction(SessionInfo s) throws DbException {
        if (s == null) return;
        try {
            getDbUtils().getDatabase().execSQL(SessionInfo.getReplaceSql(), s.getReplaceBindArgs());
        } catch (SQLiteException e) {
            // the table may still lack the 'right' column: add it and retry
            if (e.toString().contains("table sessions has no column named right")) {
                updateToDbVersion5(getDbUtils());
                getDbUtils().getDatabase().execSQL(SessionInfo.getReplaceSql(), s.getReplaceBindArgs());
            } else {
                throw new DbException(e);
            }
        }
        // setSessionMember does nothing for a null member list, so a session without members
        // leaves the members table as it was.
        setSessionMember(s.getSessionId(), s.getMember());
    }

    /**
     * The cache comes first. A cached entry with no members gets them from getSessionMember and is
     * stored back through pushCache with pop false before it is returned. On a cache miss the
     * database is queried by id. Only when pop is true are members loaded and the row cached.
     * Returns null when no row matches.
     */
    public SessionInfo getSessionInfo(String sId, boolean pop) {
        SessionInfo sInfo = null;
        if (sId != null) {
            sInfo = cache.get(sId);
        }
        if (sInfo != null) {
            if (null == sInfo.getMember() || 0 == sInfo.getMember().size()) {
                List<Long> nl = getSessionMember(sId);
                sInfo.setMember(nl);
                pushCache(sInfo, false);
            }
            return sInfo;
        }
        List<SessionInfo> sessionInfos = findAllSessionInfos(Selector.from(SessionInfo.class, "sessions").where("sessionId", "=", sId).toString());
        sInfo = sessionInfos != null ? sessionInfos.get(0) : null;
        if (sInfo != null && pop) {
            List<Long> nl = getSessionMember(sInfo.getSessionId());
            sInfo.setMember(nl);
            pushCache(sInfo, false);
        }
        return sInfo;
    }

    /**
     * Reads the current row from the database, not from the cache. It writes only when no row
     * exists or isNewSession rates nSession newer, and what it writes is the merge of the two. The
     * merge may change nSession or the loaded row in place. A skipped write still returns true;
     * false means a DbException occurred. The cache is not updated here.
     */
    protected boolean saveOrUpdate(SessionInfo nSession) {
        boolean ret = true;
        try {
            SessionInfo oSession = null;
            String sId = nSession.getSessionId();
            List<SessionInfo> sessionInfos = findAllSessionInfos(Selector.from(SessionInfo.class, "sessions").where("sessionId", "=", sId).toString());
            oSession = sessionInfos != null ? sessionInfos.get(0) : null;
            boolean isNew = oSession == null || isNewSession(oSession, nSession);
            if (isNew) {
                final SessionInfo fInfo = mergeSessionInfo(oSession, nSession);
                getDbUtils().executeInTransaction(new DbUtils.DBExecuteBlock() {
                    @Override
                    public void execute() throws DbException {
                        getDbUtils().createTableIfNotExist(fInfo.getClass());
                        saveOrUpdateWithoutTransaction(fInfo);
                    }
                });
            }
        } catch (DbException e) {
            Logger.error(e);
            ret = false;
        }
        return ret;
    }

    /**
     * Deletes the row, drops the cache entry and removes the id from all three message-id maps,
     * writing each map back to ACache. Each map is loaded first because its field may still be
     * null. A DbException from deleteById skips every later step, so the cache and the maps stay
     * unchanged.
     */
    protected void delete(String sId) {
        try {
            getDbUtils().deleteById(SessionInfo.class, sId);
            cache.remove(sId);
            maxShowMsgIdMap = getMaxShowMsgIdMap();
            maxShowMsgIdMap.remove(sId);
            _saveMaxShowMsgId(maxShowMsgIdMap);
            minFirstMsgIdMap = getMinFirstMsgIdMap();
            minFirstMsgIdMap.remove(sId);
            _saveMinFirstMsgId(minFirstMsgIdMap);
            nativeFirstMsgIdMap = getNativeFirstMsgIdMap();
            nativeFirstMsgIdMap.remove(sId);
            _saveNativeMsgIdMap(nativeFirstMsgIdMap);
        } catch (DbException e) {
            Logger.error(e.toString());
        }
    }

    /**
     * A cached, non-empty member list is returned as the same list object. Otherwise the members
     * come from the members table through MemberSQLiteManager.
     */
    protected List<Long> getSessionMember(String sId) {
        SessionInfo sInfo = cache.get(sId);
        List<Long> ret = null;
        if (sInfo != null && sInfo.getMember() != null && sInfo.getMember().size() > 0) {
            ret = sInfo.getMember();
        } else {
            ret = getMemberSQLiteManager().getMemberAll(sId);
        }
        return ret;
    }

    /**
     * A null list returns false without touching the table. An empty list is passed on to
     * setMembers.
     */
    protected boolean setSessionMember(String sId, List<Long> ids) throws DbException {
        if (ids == null) {
            return false;
        }
        return getMemberSQLiteManager().setMembers(sId, ids);
    }

    /**
     * Fetches up to limit snippets starting at from, then completes them. Returns null when the
     * request fails, returns an empty result as it is, and returns null when checking removed
     * every snippet.
     */
    public List<SessionInfo> pullHistory(final long from, final int limit) {
        List<SessionInfo> sessArr = pullHistorySnippet(from, limit);
        if (sessArr == null || sessArr.size() == 0) return sessArr;
        checkSessionInfoIfNeeded(sessArr);
        if (sessArr.size() == 0) {
            sessArr = null;
        }
        return sessArr;
    }

    /**
     * Works in two passes over the snippet list, in place. First, each snippet gets members,
     * rights, title, type and admins copied from the local session; getSessionInfo with pop true
     * caches any database hit. Its id is queued when the local copy is missing, has a lower
     * version, or has no members. Then one pullSessionList call fetches every queued id. A snippet
     * found in the reply is replaced by the full server object, and a queued id missing from the
     * reply is removed. Returns true in every case.
     */
    public boolean checkSessionInfoIfNeeded(List<SessionInfo> snippetSessionInfo) {
        List<String> checkList = new ArrayList<String>();
        for (SessionInfo snippet : snippetSessionInfo) {
            String sid = snippet.getSessionId();
            SessionInfo commSession = getSessionInfo(sid, true);
            if (commSession == null || commSession.getVersion() < snippet.getVersion() ||
                    commSession.getMember() == null || 0 == commSession.getMember().size()) {
                checkList.add(sid);
            }
            if (commSession != null) {
                snippet.setMember(commSession.getMember());
                snippet.setSessionRight(commSession.getSessionRight());
                snippet.setTitle(commSession.getTitle());
                snippet.setCellId(commSession.getCellId());
                snippet.setDeleted(commSession.isDeleted());
                snippet.setInitiator(commSession.getInitiator());
                snippet.setAdminList(commSession.getAdminList());
                snippet.setType(commSession.getType());
                snippet.setIsGroup(commSession.isGroup());
                snippet.setRight(commSession.getRight());
            }
        }
        if (checkList.size() > 0) {
            List<SessionInfo> sessionList = pullSessionList(checkList);
            // The nested search costs snippets times replies, and i steps back after each removal
            // so no element is skipped.
            for (int i = 0; i < snippetSessionInfo.size(); ++i) {
                SessionInfo snippet = snippetSessionInfo.get(i);
                String sid = snippet.getSessionId();
                int foundIndex = -1;
                for (int j = 0; j < sessionList.size(); ++j) {
                    if (sid.equals(sessionList.get(j).getSessionId())) {
                        foundIndex = j;
                        break;
                    }
                }
                if (foundIndex != -1) {
                    snippetSessionInfo.set(i, sessionList.get(foundIndex));
                } else if (checkList.contains(sid)) {
                    snippetSessionInfo.remove(i);
                    i--;
                }
            }
        }
        return true;
    }

    /**
     * Sends {"req":{"from","count"}}. On success the sessList array is parsed into snippets; on
     * failure the result is null.
     */
    public List<SessionInfo> pullHistorySnippet(final long from, final int limit) {
        JSONObject req = new JSONObject();
        req.put("from", from);
        req.put("count", limit);

        JSONObject body = new JSONObject();
        body.put("req", req);

        return YDCipherHttp.post(YDURL.Session.HistorySnippet, body.toJSONString(), new YDHttpCallback<List<SessionInfo>>() {
            @Override
            public List<SessionInfo> onSuccess(YDHttpResponse response) {
                return jsonToSnippetSessionList(response.getJsonResult());
            }

            @Override
            public List<SessionInfo> onFailure(YDHttpResponse response) {
                return null;
            }
        });
    }

    /**
     * Here req names the outer object and body the inner one, the reverse of pullHistorySnippet.
     * The JSON sent is still {"req":{"from":0}}.
     */
    public List<SessionInfo> pullUnreadSnippet() {
        JSONObject req = new JSONObject();

        JSONObject body = new JSONObject();
        body.put("from", 0);

        req.put("req", body);
        return YDCipherHttp.post(YDURL.Session.UnreadSnippet, req.toJSONString(), new YDHttpCallback<List<SessionInfo>>() {
            @Override
            public List<SessionInfo> onSuccess(YDHttpResponse response) {
                return jsonToSnippetSessionList(response.getJsonResult());
            }

            @Override
            public List<SessionInfo> onFailure(YDHttpResponse response) {
                return null;
            }
        });
    }

    /**
     * Fetches one session from the server. When a local copy exists and its maxMsgId is lower, the
     * max show id is reset to 0 both in the map and on the returned object. Returns null when the
     * server returns nothing, including on failure, because pullSessionList gives an empty list
     * then.
     */
    public SessionInfo pullSession(String sessionId) {
        List<String> sessionIds = new ArrayList<String>();
        sessionIds.add(sessionId);
        List<SessionInfo> sessionList = pullSessionList(sessionIds);
        if (sessionList.size() > 0) {
            SessionInfo s = sessionList.get(0);
            SessionInfo so = getSessionInfo(sessionId, true);
            if (so != null) {
                if (so.getMaxMsgId() < s.getMaxMsgId()) {
                    getDataManager().getSessionSQLiteManager().setMaxShowMsgId(sessionId, 0);
                    s.setMaxShowId(0);
                }
            }
            return s;
        }
        return null;
    }

    /**
     * Wraps one id and message id in a list for pushRemoveSessions.
     */
    public boolean pushRemoveSession(String sid, Long msgId) {
        List<Pair<String, Long>> tmp = new ArrayList<Pair<String, Long>>();
        tmp.add(new Pair<String, Long>(sid, msgId));
        return pushRemoveSessions(tmp);
    }

    /**
     * Sends each id with its msgId to the remove endpoint, skipping "assistant-10000". When the
     * list is empty or every entry was skipped, it returns true without sending a request. A null
     * list returns false. Otherwise the result is the request's success flag.
     */
    public boolean pushRemoveSessions(List<Pair<String, Long>> tmp) {
        if (tmp == null) {
            return false;
        }
        JSONArray allArray = new JSONArray();
        for (int i = 0; i < tmp.size(); ++i) {
            if (tmp.get(i).first.equals("assistant-10000")) {
                continue;
            }
            JSONObject s = new JSONObject();
            s.put("id", tmp.get(i).first);
            s.put("msgId", tmp.get(i).second);
            allArray.add(s);
        }
        if (allArray.size() == 0) return true;

        JSONObject body = new JSONObject();
        body.put("session", allArray);

        return YDCipherHttp.post(YDURL.Session.Remove, body.toJSONString(), new YDHttpCallback<Boolean>() {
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
     * Posts the new title to the RCA endpoint when isInter is true, else to the session title
     * endpoint. Success gives the parsed session and a null error. A status-code failure whose
     * JSON status code is 1007 gives a fresh SessionInfo marked deleted with no other fields set.
     * Any other failure gives a null session and the error code as text.
     */
    public Pair<SessionInfo, String> pushUpdate(boolean isInter, String sid, String newTitle, boolean isGroup) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sid);
        req.put("title", newTitle);

        JSONObject body = new JSONObject();
        body.put("req", req);

        return YDCipherHttp.post(isInter ? YDURL.RCA.SessionUpdate : YDURL.Session.TitleUpdated, body.toJSONString(), new YDHttpCallback<Pair<SessionInfo, String>>() {
            @Override
            public Pair<SessionInfo, String> onSuccess(YDHttpResponse response) {
                return new Pair<>(toCommonSessionInfo(response.getJsonResult()), null);
            }

            @Override
            public Pair<SessionInfo, String> onFailure(YDHttpResponse response) {
                if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorMessage()) && response.getJsonResult().getJSONObject("status").getInteger("code") == 1007) {
                    SessionInfo session = new SessionInfo();
                    session.setDeleted(true);
                    return new Pair<>(session, null);
                }
                return new Pair<>(null, String.valueOf(Utils.getErrorCode(response)));
            }
        });
    }

    /**
     * A null or empty member list returns null instead of a Pair, and no request is made.
     */
    public Pair<SessionInfo, String> pushAdd(boolean isInter, String sId, List<Long> sMembers) {
        if (sMembers == null || sMembers.size() == 0) {
            return null;
        }
        return pushUpdate(isInter, sId, sMembers, new ArrayList<Long>());
    }

    /**
     * Same guard as pushAdd: null or empty input returns null without a request.
     */
    public Pair<SessionInfo, String> pushRemove(boolean isInter, String sId, List<Long> sMembers) {
        if (sMembers == null || sMembers.size() == 0) {
            return null;
        }
        return pushUpdate(isInter, sId, new ArrayList<Long>(), sMembers);
    }


    /**
     * Only non-empty arrays are put into the request, so a call from pushAdd or pushRemove sends
     * only add or only rem. Failures are mapped the same way as in the title pushUpdate, including
     * the deleted session returned for status code 1007.
     */
    private Pair<SessionInfo, String> pushUpdate(boolean isInter, String sId, List<Long> addArray, List<Long> remArray) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sId);
        if (addArray.size() > 0)
            req.put("add", addArray);
        if (remArray.size() > 0)
            req.put("rem", remArray);

        JSONObject body = new JSONObject();
        body.put("req", req);

        return YDCipherHttp.post(isInter ? YDURL.RCA.SessionUpdate : YDURL.Session.MemberUpdated, body.toJSONString(), new YDHttpCallback<Pair<SessionInfo, String>>() {
            @Override
            public Pair<SessionInfo, String> onSuccess(YDHttpResponse response) {
                return new Pair<>(toCommonSessionInfo(response.getJsonResult()), null);
            }

            @Override
            public Pair<SessionInfo, String> onFailure(YDHttpResponse response) {
                if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorMessage()) && response.getJsonResult().getJSONObject("status").getInteger("code") == 1007) {
                    SessionInfo session = new SessionInfo();
                    session.setDeleted(true);
                    return new Pair<>(session, null);
                }
                return new Pair<>(null, String.valueOf(Utils.getErrorCode(response)));
            }
        });
    }

    /**
     * A missing sessList gives an empty list. An entry that fails to parse is added as null,
     * because toSnippetSessionInfo returns null on a JSONException.
     */
    protected List<SessionInfo> jsonToSnippetSessionList(JSONObject json) {
        List<SessionInfo> sessList = new ArrayList<SessionInfo>();
        JSONArray sessArr = json.getJSONArray("sessList");
        if (sessArr != null) {
            for (int i = 0; i < sessArr.size(); i++) {
                JSONObject jsonSess = sessArr.getJSONObject(i);
                sessList.add(toSnippetSessionInfo(jsonSess));
            }
        }
        return sessList;
    }

    /**
     * Same as jsonToSnippetSessionList but uses the full commSession shape; entries that fail to
     * parse become null.
     */
    protected List<SessionInfo> jsonToSessionList(JSONObject json) {
        List<SessionInfo> sessList = new ArrayList<SessionInfo>();
        JSONArray sessArr = json.getJSONArray("sessList");
        if (sessArr != null) {
            for (int i = 0; i < sessArr.size(); i++) {
                JSONObject jsonSess = sessArr.getJSONObject(i);
                sessList.add(toSessionInfo(jsonSess));
            }
        }
        return sessList;
    }


    /*
        {
            commSession : {
                sessionId : 10001,
                maxMsgId : 10001,
                activeTime : 123,
                version : 0,
                type: 0,
                isGroup: true,
                withExtraData：true,
                member : {123, 456},
                extra：{},
                title:"",
                initiator：10001
            },
            lastReadMsgId : 32,
            firstMsgId : 12,
            sessionRight : 2,
            visibility:1
        }
     */
    public SessionInfo toSessionInfo(JSONObject jsonObject) {
        // Reads the commSession fields first and then lastReadMsgId, firstMsgId, sessionRight and
        // visibility from the outer object, as in the sample above. adminList is stored as JSON
        // array text only when the key is present and not null. For type 9 with withExtraData, the
        // url is cached in ACache under session_<id>_url and also set on the object. A missing
        // member array gives an empty list. A JSONException is logged and gives null.
        SessionInfo sessionInfo = new SessionInfo();
        try {
            JSONObject jobjSession = jsonObject.getJSONObject("commSession");
            sessionInfo.setSessionId(jobjSession.getString("sessionId"));
            sessionInfo.setType(jobjSession.getIntValue("type"));
            sessionInfo.setIsGroup(jobjSession.getBoolean("isGroup"));
            sessionInfo.setMaxMsgId(jobjSession.getLong("maxMsgId"));
            sessionInfo.setActiveTime(jobjSession.getLong("activeTime"));
            sessionInfo.setVersion(jobjSession.getIntValue("version"));
            sessionInfo.setTitle(jobjSession.getString("title"));
            sessionInfo.setInitiator(jobjSession.getLong("initiator"));
            if (jobjSession.containsKey("adminList") && jobjSession.get("adminList") != null) {
                sessionInfo.setAdminList(jobjSession.getJSONArray("adminList").toJSONString());
                Logger.debug("adminList is " + sessionInfo.getAdminList());
            } else {
                Logger.debug("adminList is null");
            }
            sessionInfo.setRight(jobjSession.getIntValue("right"));

            if (jobjSession.getBooleanValue("withExtraData")) {
                JSONObject extra = jobjSession.getJSONObject("extra");
                if (9 == sessionInfo.getType()) {
                    String url = extra.getString("url");
                    aCache.put(String.format("session_%s_url", sessionInfo.getSessionId()), url);
                    sessionInfo.setUrl(url);
                }
            }

            JSONArray member = jobjSession.getJSONArray("member");
            List<Long> memberList = new ArrayList<Long>();
            if (member != null) {
                for (int i = 0; i < member.size(); i++) {
                    memberList.add(member.getLong(i));
                }
            }
            sessionInfo.setMember(memberList);

            sessionInfo.setLastReadMsgId(jsonObject.getLong("lastReadMsgId"));
            sessionInfo.setFirstMsgId(jsonObject.getLong("firstMsgId"));
            sessionInfo.setSessionRight(jsonObject.getIntValue("sessionRight"));
            sessionInfo.setVisibility(jsonObject.getIntValue("visibility"));
            return sessionInfo;
        } catch (JSONException e) {
            Logger.error(e.toString());
            return null;
        }
    }

    /**
     * Reads a flat object with no commSession wrapper. Title, members, type, initiator, admins and
     * rights are not read here; checkSessionInfoIfNeeded copies them from local data or from a
     * full server fetch.
     */
    public SessionInfo toSnippetSessionInfo(JSONObject commom) {
        SessionInfo snippet = new SessionInfo();
        try {
            String commSessionId = commom.getString("sessionId");
            snippet.setSessionId(commSessionId);
            snippet.setMaxMsgId(commom.getLong("maxMsgId"));
            snippet.setActiveTime(commom.getLong("activeTime"));
            snippet.setVersion(commom.getIntValue("version"));

            snippet.setLastReadMsgId(commom.getLong("lastReadMsgId"));
            snippet.setFirstMsgId(commom.getLong("firstMsgId"));
            snippet.setVisibility(commom.getIntValue("visibility"));

            if (commom.getBooleanValue("withExtraData")) {
                JSONObject extra = commom.getJSONObject("extra");
                if (9 == snippet.getType()) {
                    String url = extra.getString("url");
                    aCache.put(String.format("session_%s_url", snippet.getSessionId()), url);
                    snippet.setUrl(url);
                }
            }
            // getLongValue returns 0 for a missing key, so a snippet without remMsgId records no
            // deletion. A non-zero value marks the session as deleted up to that message in
            // CollectionDataManager.
            long removeMsgId = commom.getLongValue("remMsgId");
            if (removeMsgId != 0) {
                getDataManager().getCollectionDataManager().addDeletedSession(snippet.getSessionId(), removeMsgId, true);
            }
            return snippet;
        } catch (JSONException e) {
            Logger.error(e.toString());
            return null;
        }
    }

    /*
        {
            commSession : {
                sessionId : 10001,
                maxMsgId : 10001,
                activeTime : 123,
                version : 0,
                type: 0,
                isGroup: true,
                withExtraData：true,
                member : {123, 456},
                extra：{},
                title : 111,
                initiator : 10001,
                adminList : [],
            }
        }
     */
    public SessionInfo toCommonSessionInfo(JSONObject jsonObject) {
        // Parses the reply of the update endpoints. It reads only commSession, so lastReadMsgId,
        // firstMsgId, sessionRight and visibility keep their defaults. adminList is read with
        // getString, which returns an array value as its JSON text. Type 9 urls are cached the
        // same way as in toSessionInfo.
        SessionInfo sessionInfo = new SessionInfo();
        try {
            JSONObject jobjSession = jsonObject.getJSONObject("commSession");
            sessionInfo.setSessionId(jobjSession.getString("sessionId"));
            sessionInfo.setType(jobjSession.getIntValue("type"));
            sessionInfo.setIsGroup(jobjSession.getBoolean("isGroup"));
            sessionInfo.setMaxMsgId(jobjSession.getLong("maxMsgId"));
            sessionInfo.setActiveTime(jobjSession.getLong("activeTime"));
            sessionInfo.setVersion(jobjSession.getIntValue("version"));
            sessionInfo.setTitle(jobjSession.getString("title"));
            sessionInfo.setInitiator(jobjSession.getLong("initiator"));
            sessionInfo.setAdminList(jobjSession.getString("adminList"));
            sessionInfo.setRight(jobjSession.getIntValue("right"));

            if (jobjSession.getBooleanValue("withExtraData")) {
                JSONObject extra = jobjSession.getJSONObject("extra");
                if (9 == sessionInfo.getType()) {
                    String url = extra.getString("url");
                    aCache.put(String.format("session_%s_url", sessionInfo.getSessionId()), url);
                    sessionInfo.setUrl(url);
                }
            }

            JSONArray member = jobjSession.getJSONArray("member");
            List<Long> memberList = new ArrayList<Long>();
            for (int i = 0; i < member.size(); i++) {
                memberList.add(member.getLong(i));
            }

            sessionInfo.setMember(memberList);
            return sessionInfo;
        } catch (JSONException e) {
            Logger.error(e.toString());
            return null;
        }
    }

    /**
     * Returns null when the table does not exist, when no row matches, or after logging a
     * DbException. It never returns an empty list, so callers only need a null check before
     * get(0).
     */
    private List<SessionInfo> findAllSessionInfos(SqlInfo sqlInfo) {
        List<SessionInfo> sessionInfos = null;
        try {
            if (!getDbUtils().tableIsExist(SessionInfo.class)) {
                return null;
            }
            List<DbModel> dbModels = getDbUtils().findDbModelAll(sqlInfo);
            if (dbModels != null && dbModels.size() != 0) {
                sessionInfos = new ArrayList<SessionInfo>();
                for (int i = 0; i < dbModels.size(); ++i) {
                    sessionInfos.add(SessionInfo.createByDbModel(dbModels.get(i)));
                }
            }
        } catch (DbException e) {
            Logger.error(e.toString());
        }
        return sessionInfos;
    }

    /**
     * Wraps the SQL text from a Selector so it can be passed to the SqlInfo overload.
     */
    private List<SessionInfo> findAllSessionInfos(String sqlString) {
        return findAllSessionInfos(new SqlInfo(sqlString));
    }

    /**
     * In-memory copy of kCacheMinFirstMsgId, holding the lowest first message id seen per session.
     * It stays null until it is first loaded.
     */
    private HashMap<String, Long> minFirstMsgIdMap;

    /**
     * Returns 0 for a session with no entry; isNewCreatedSessionByMine reads 0 as "no record" and
     * falls back to the session's own firstMsgId.
     */
    public long findMinFirstMsgId(String sessionId) {
        long msgId = 0;
        if (minFirstMsgIdMap == null) {
            minFirstMsgIdMap = getMinFirstMsgIdMap();
        }
        if (minFirstMsgIdMap.containsKey(sessionId)) {
            msgId = minFirstMsgIdMap.get(sessionId);
        }
        return msgId;
    }

    /**
     * Returns the field when it is already loaded. Otherwise it parses the JSON array from ACache
     * into a new local map and does not assign the field; callers do that. Any exception while
     * reading resets the stored value to an empty array. Entries read before the exception stay in
     * the returned map.
     */
    public HashMap<String, Long> getMinFirstMsgIdMap() {
        if (minFirstMsgIdMap != null) {
            return minFirstMsgIdMap;
        }
        HashMap<String, Long> minFirstMsgIdMap = new HashMap<String, Long>();
        try {
            JSONArray jsonArray = JSON.parseArray(aCache.getAsString("kCacheMinFirstMsgId"));
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                minFirstMsgIdMap.put(jsonObject.getString("sessionId"), jsonObject.getLong("minFirstMsgId"));
            }
        } catch (Exception e) {
            aCache.put("kCacheMinFirstMsgId", "[]");
        }
        return minFirstMsgIdMap;
    }

    /**
     * Keeps the minimum. When the map is loaded and the stored id is less than or equal to msgId,
     * it returns without writing. Example: stored 40; a call with 55 keeps 40, and a call with 30
     * saves 30. While the field is still null, the first call writes without comparing. Each write
     * saves the whole map to ACache. Returns true in every case.
     */
    public boolean setMinFirstMsgId(String sessionId, long msgId) {
        if (minFirstMsgIdMap != null && minFirstMsgIdMap.containsKey(sessionId)) {
            long oldMsgId = findMinFirstMsgId(sessionId);
            if (oldMsgId <= msgId) return true;
        }
        HashMap<String, Long> tmp = getMinFirstMsgIdMap();
        synchronized (tmp) {
            tmp.put(sessionId, msgId);
        }
        minFirstMsgIdMap = tmp;
        _saveMinFirstMsgId(tmp);
        return true;
    }

    private void _saveMinFirstMsgId(HashMap<String, Long> tmp) {
        JSONArray jsonArray = minFirstMsgIdToJsonArray(tmp);
        aCache.put("kCacheMinFirstMsgId", jsonArray.toString());
    }

    /**
     * In-memory copies of kCacheMaxShowMsgId and kCacheNativeFirstMsgId, null until first loaded.
     * delete() and the setters keep them in step with ACache.
     */
    private HashMap<String, Long> maxShowMsgIdMap;
    private HashMap<String, Long> nativeFirstMsgIdMap;

    /**
     * Stores the loaded map in the field on the first call. Returns 0 for a session with no entry.
     */
    public long findMaxShowMsgId(String sessionId) {
        maxShowMsgIdMap = getMaxShowMsgIdMap();
        Long msgId = maxShowMsgIdMap.get(sessionId);
        return msgId == null ? 0 : msgId;
    }

    private HashMap<String, Long> getMaxShowMsgIdMap() {
        if (maxShowMsgIdMap != null) {
            return maxShowMsgIdMap;
        }
        HashMap<String, Long> tmp = new HashMap<String, Long>();
        try {
            JSONArray jsonArray = JSON.parseArray(aCache.getAsString("kCacheMaxShowMsgId"));
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                tmp.put(jsonObject.getString("sessionId"), jsonObject.getLong("maxShowMsgId"));
            }
        } catch (Exception e) {
            aCache.put("kCacheMaxShowMsgId", "[]");
        }
        return tmp;
    }

    /**
     * Once the map is loaded, nothing is written when the value is unchanged, or when both old and
     * new are positive and the new one is larger, so positive values can only go down. Example:
     * stored 80; 90 is rejected, while 70 and 0 are saved. While the field is null, the first call
     * writes without these checks. For -1 the session's current maxMsgId is also recorded as the
     * native first id, so the session must be found by getSessionInfo.
     */
    public boolean setMaxShowMsgId(String sessionId, long msgId) {
        if (maxShowMsgIdMap != null) {
            Long oldMsgId = findMaxShowMsgId(sessionId);
            if (oldMsgId == msgId) {
                return false;
            } else if (msgId > 0 && oldMsgId > 0 && msgId > oldMsgId) {
                return false;
            }
        }
        HashMap<String, Long> tmp = getMaxShowMsgIdMap();
        synchronized (tmp) {
            tmp.put(sessionId, msgId);
            maxShowMsgIdMap = tmp;
        }
        _saveMaxShowMsgId(tmp);

        if (msgId == -1) {
            SessionInfo s = getSessionInfo(sessionId, true);
            //首次接收的nativeId为最后一条消息
            setNativeFirstMsgId(sessionId, s.getMaxMsgId());
        }
        return true;
    }

    private void _saveMaxShowMsgId(HashMap<String, Long> tmp) {
        JSONArray jsonArray = maxShowMsgMapToJsonArray(tmp);
        aCache.put("kCacheMaxShowMsgId", jsonArray.toString());
    }

    /**
     * Loads the map into the field on first use. Returns 0 for a session with no entry.
     */
    public long findNativeFirstMsgId(String sessionId) {
        long msgId = 0;
        if (nativeFirstMsgIdMap == null) {
            nativeFirstMsgIdMap = getNativeFirstMsgIdMap();
        }
        if (nativeFirstMsgIdMap.containsKey(sessionId)) {
            msgId = nativeFirstMsgIdMap.get(sessionId);
        }
        return msgId;
    }

    /**
     * Same loading rules as getMinFirstMsgIdMap, for the key kCacheNativeFirstMsgId. A failure
     * resets the stored value to an empty array.
     */
    private HashMap<String, Long> getNativeFirstMsgIdMap() {
        if (nativeFirstMsgIdMap != null) {
            return nativeFirstMsgIdMap;
        }
        HashMap<String, Long> tmp = new HashMap<String, Long>();
        try {
            JSONArray jsonArray = JSON.parseArray(aCache.getAsString("kCacheNativeFirstMsgId"));
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                tmp.put(jsonObject.getString("sessionId"), jsonObject.getLong("nativeFirstMsgId"));
            }
        } catch (Exception e) {
            aCache.put("kCacheNativeFirstMsgId", "[]");
        }
        return tmp;
    }

    /**
     * Follows no minimum or maximum rule: any different value overwrites the stored one and is
     * saved. Returns false only when the value is unchanged.
     */
    public boolean setNativeFirstMsgId(String sessionId, long msgId) {
        long oldMsgId = findNativeFirstMsgId(sessionId);
        if (oldMsgId == msgId) {
            return false;
        }

        HashMap<String, Long> tmp = getNativeFirstMsgIdMap();
        tmp.put(sessionId, msgId);
        nativeFirstMsgIdMap = tmp;
        _saveNativeMsgIdMap(tmp);
        return true;
    }

    private void _saveNativeMsgIdMap(HashMap<String, Long> tmp) {
        JSONArray jsonArray = maxNativeMsgMapToJsonArray(tmp);
        aCache.put("kCacheNativeFirstMsgId", jsonArray.toString());
    }

    /**
     * Writes each entry as {sessionId, nativeFirstMsgId}, the shape that getNativeFirstMsgIdMap
     * parses back.
     */
    private JSONArray maxNativeMsgMapToJsonArray(HashMap<String, Long> tmp) {
        JSONArray result = new JSONArray();
        Iterator<Map.Entry<String, Long>> iterator = tmp.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            String sessionId = entry.getKey();
            Long msgId = entry.getValue();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("nativeFirstMsgId", msgId);
            result.add(jsonObject);
        }
        return result;
    }

    /**
     * Writes each entry as {sessionId, maxShowMsgId}, the shape that getMaxShowMsgIdMap reads.
     */
    private JSONArray maxShowMsgMapToJsonArray(HashMap<String, Long> tmp) {
        JSONArray result = new JSONArray();
        Iterator<Map.Entry<String, Long>> iterator = tmp.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            String sessionId = entry.getKey();
            Long msgId = entry.getValue();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("maxShowMsgId", msgId);
            result.add(jsonObject);
        }
        return result;
    }

    /**
     * Writes each entry as {sessionId, minFirstMsgId}, the shape that getMinFirstMsgIdMap reads.
     */
    private JSONArray minFirstMsgIdToJsonArray(HashMap<String, Long> tmp) {
        JSONArray result = new JSONArray();
        Iterator<Map.Entry<String, Long>> iterator = tmp.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            String sessionId = entry.getKey();
            Long msgId = entry.getValue();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("minFirstMsgId", msgId);
            result.add(jsonObject);
        }
        return result;
    }

    /**
     * Loaded copy of kCacheBackgroundInfo: one object per session id plus an optional "global"
     * key, each holding fileId and color. Only findBackground assigns it.
     */
    private JSONObject backgroundJSONObject;

    /**
     * Tries the session's own entry first, then falls back to "global", and returns null when
     * neither exists. A null sessionId goes straight to "global". A missing color reads as 0.
     */
    public Pair<String, Integer> findBackground(String sessionId) {
        Pair<String, Integer> ret = null;
        if (backgroundJSONObject == null) {
            backgroundJSONObject = getBackgroundJSONObject();
        }
        JSONObject jsonObject = null;
        if (sessionId != null) {
            jsonObject = backgroundJSONObject.getJSONObject(sessionId);
        }
        if (jsonObject == null) {
            jsonObject = backgroundJSONObject.getJSONObject("global");
        }
        if (jsonObject != null) {
            String fileId = jsonObject.getString("fileId");
            Integer meanColor = jsonObject.getIntValue("color");
            ret = new Pair<String, Integer>(fileId, meanColor);
        }
        return ret;
    }

    /**
     * Returns the field when it is set. Otherwise it parses ACache without storing the result in
     * the field. A parse failure resets the stored value to {}, and a null result becomes an empty
     * object.
     */
    private JSONObject getBackgroundJSONObject() {
        if (backgroundJSONObject != null) {
            return backgroundJSONObject;
        }
        JSONObject tmp = null;
        try {
            tmp = JSON.parseObject(aCache.getAsString("kCacheBackgroundInfo"));
        } catch (Exception e) {
            aCache.put("kCacheBackgroundInfo", "{}");
        }
        if (tmp == null) {
            tmp = new JSONObject();
        }
        return tmp;
    }

    /**
     * A null sessionId sets the global background. When findBackground has already loaded the
     * field, this edits that same object, so the change shows at once. Otherwise it edits a fresh
     * parse, and the next findBackground reads the saved text.
     */
    public boolean setBackground(String sessionId, String fileId, int meanColor) {
        JSONObject m = new JSONObject();
        m.put("fileId", fileId);
        m.put("color", meanColor);
        JSONObject tmp = getBackgroundJSONObject();
        tmp.put(sessionId == null ? "global" : sessionId, m);
        aCache.put("kCacheBackgroundInfo", tmp.toJSONString());
        return true;
    }

    /**
     * Drops every per-session background and keeps only "global" if it exists, then saves the
     * result.
     */
    public boolean setBackgroundGlobal() {
        JSONObject tmp = getBackgroundJSONObject();
        JSONObject global = tmp.getJSONObject("global");
        tmp.clear();
        if (global != null) {
            tmp.put("global", global);
        }
        aCache.put("kCacheBackgroundInfo", tmp.toJSONString());
        return true;
    }

    /**
     * Sends the ids in one request. Both callbacks return a list rather than null: an empty one on
     * failure or when the JSON result is null, otherwise a new mutable list. That list may hold
     * null entries for sessions that failed to parse.
     */
    public List<SessionInfo> pullSessionList(List<String> sessionIds) {
        JSONObject req = new JSONObject();
        req.put("sessionIds", sessionIds);

        JSONObject body = new JSONObject();
        body.put("req", req);

        return YDCipherHttp.post(YDURL.Session.List, body.toJSONString(), new YDHttpCallback<List<SessionInfo>>() {
            @Override
            public List<SessionInfo> onSuccess(YDHttpResponse response) {
                if (response.getJsonResult() == null) {
                    return new ArrayList<SessionInfo>();
                }
                return new ArrayList<SessionInfo>(jsonToSessionList(response.getJsonResult()));
            }

            @Override
            public List<SessionInfo> onFailure(YDHttpResponse response) {
                return new ArrayList<SessionInfo>();
            }
        });
    }

    /**
     * Sends the new right value; the result is mapped by doUpdateSessionAdmin.
     */
    public Pair<SessionInfo, String> updateRight(boolean isInter, String sessionId, int rightType) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        req.put("right", rightType);

        JSONObject body = new JSONObject();
        body.put("req", req);
        return doUpdateSessionAdmin(isInter, body, YDURL.Session.UpdateRight);
    }

    /**
     * delAdminList is set to null, and fastjson leaves null values out of toJSONString by default,
     * so only addAdminList is sent.
     */
    public Pair<SessionInfo, String> addAdminList(boolean isInter, String sessionId, ArrayList<Long> adminList) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        req.put("addAdminList", adminList);
        req.put("delAdminList", null);

        JSONObject body = new JSONObject();
        body.put("req", req);
        return doUpdateSessionAdmin(isInter, body, YDURL.Session.UpdateAdmin);
    }

    /**
     * The mirror of addAdminList: only delAdminList carries values.
     */
    public Pair<SessionInfo, String> delAdminList(boolean isInter, String sessionId, ArrayList<Long> adminList) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        req.put("addAdminList", null);
        req.put("delAdminList", adminList);

        JSONObject body = new JSONObject();
        body.put("req", req);
        return doUpdateSessionAdmin(isInter, body, YDURL.Session.UpdateAdmin);
    }

    /**
     * The RCA endpoint takes the new holder under "owner" and the session endpoint under
     * "initiator".
     */
    public Pair<SessionInfo, String> updateAdmin(boolean isInter, String sessionId, long initiator) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);

        if (isInter) {
            req.put("owner", initiator);
        } else {
            req.put("initiator", initiator);
        }

        JSONObject body = new JSONObject();
        body.put("req", req);
        return doUpdateSessionAdmin(isInter, body, YDURL.Session.UpdateAdmin);
    }

    /**
     * When isInter is true, the RCA SessionUpdate endpoint replaces the given one. A failure
     * returns the server's prompt text rather than an error code, and status code 1007 gets no
     * special handling here.
     */
    private Pair<SessionInfo, String> doUpdateSessionAdmin(boolean isInter, JSONObject req, YDURL.Session updateRightMethod) {
        return YDCipherHttp.post(isInter ? YDURL.RCA.SessionUpdate : updateRightMethod, req.toJSONString(), new YDHttpCallback<Pair<SessionInfo, String>>() {
            @Override
            public Pair<SessionInfo, String> onSuccess(YDHttpResponse response) {
                return new Pair<>(toCommonSessionInfo(response.getJsonResult()), null);
            }

            @Override
            public Pair<SessionInfo, String> onFailure(YDHttpResponse response) {
                return new Pair<>(null, response.getPrompt());
            }
        });
    }

    /**
     * The body is the bare object with no req wrapper. Success gives (0, null); failure gives the
     * JSON status code and the prompt.
     */
    public Pair<Integer, String> exitSession(boolean isInter, String sessionId) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        return YDCipherHttp.post(isInter ? YDURL.RCA.SessionExit : YDURL.Session.Exit, req.toJSONString(), new YDHttpCallback<Pair<Integer, String>>() {
            @Override
            public Pair<Integer, String> onSuccess(YDHttpResponse response) {
                return new Pair<Integer, String>(0, null);
            }

            @Override
            public Pair<Integer, String> onFailure(YDHttpResponse response) {
                Pair<Integer, String> result = new Pair<Integer, String>(response.getJsonStatusCode(), response.getPrompt());
                return result;
            }
        });
    }

    /**
     * Same body shape and result mapping as exitSession, sent to the destroy endpoints.
     */
    public Pair<Integer, String> pushDestroySession(boolean isInter, String sessionId) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        return YDCipherHttp.post(isInter ? YDURL.RCA.SessionDestroy : YDURL.Session.Destroy, req.toJSONString(), new YDHttpCallback<Pair<Integer, String>>() {
            @Override
            public Pair<Integer, String> onSuccess(YDHttpResponse response) {
                return new Pair<>(0, null);
            }

            @Override
            public Pair<Integer, String> onFailure(YDHttpResponse response) {
                Pair<Integer, String> result = new Pair<Integer, String>(response.getJsonStatusCode(), response.getPrompt());
                return result;
            }
        });
    }

    /**
     * Has no isInter switch, so this always posts to the session UpdateGroup endpoint.
     */
    public Pair<SessionInfo, String> pushUpdateGroup(String sessionId, boolean isGroup) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        req.put("isGroup", isGroup);

        JSONObject body = new JSONObject();
        body.put("req", req);
        return YDCipherHttp.post(YDURL.Session.UpdateGroup, body.toJSONString(), new YDHttpCallback<Pair<SessionInfo, String>>() {
            @Override
            public Pair<SessionInfo, String> onSuccess(YDHttpResponse response) {
                return new Pair<>(toCommonSessionInfo(response.getJsonResult()), null);
            }

            @Override
            public Pair<SessionInfo, String> onFailure(YDHttpResponse response) {
                return new Pair<>(null, response.getPrompt());
            }
        });
    }

    @Override
    protected String getDbName() {
        return "session.Db";
    }

    /**
     * Moving to 7 would run the upgrade loop with oldVersion 6, which has no case yet, so a
     * matching step must be added to dbUpgradeListener.
     */
    @Override
    protected int getDbVersion() {
        return 6;
    }


}
