/*
 * Keeps one SQLiteDatabase per file path in a static registry and turns entities into SQL through
 * TableInfo and SqlInfoBuilder. create() opens or reuses an instance and runs checkVersion().
 * Writes go through executeInTransaction, which wraps a block in a transaction, or just runs it
 * when transactions are not allowed. Saving picks insert, replace or update from the entity's key
 * kind. Reads turn cursors into entities or DbModel rows and close the cursors they consume;
 * runtime failures surface as DbException at most entry points.
 */
package im.xinda.youdu.sdk.lib.xutils;

import android.content.Context;
import android.util.Log;

import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.database.SQLiteDatabase;

import im.xinda.youdu.sdk.lib.xutils.db.sqlite.Selector;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.SqlInfo;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.SqlInfoBuilder;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.WhereBuilder;
import im.xinda.youdu.sdk.lib.xutils.db.table.DbModel;
import im.xinda.youdu.sdk.lib.xutils.db.table.TableInfo;
import im.xinda.youdu.sdk.lib.xutils.exception.DbException;
import im.xinda.youdu.sdk.storage.YDAccountInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The project's small ORM over one SQLite database (see TableInfo for how entities map to tables).
 * One instance per database file: create() hands back the open one. Opening a database whose stored
 * version differs from the requested one calls the DbUpgradeListener (or, without one, drops every
 * table), then stores the new version; a new file just gets the version.
 * Reads of a table that does not exist return null (findAll/findFirst/findById) and deletes do nothing.
 */
public class DbUtils {
    private static final String TAG = "DbUtils";
    /**
     * Keyed by file path and guarded by the class lock that create() and clear() hold.
     */
    private static final Map<String, DbUtils> INSTANCES = new HashMap<>();

    private final String path;
    private final DaoConfig daoConfig;
    private final SQLiteDatabase database;
    /**
     * Starts false, so until configAllowTransaction(true) each block runs without its own
     * transaction.
     */
    private volatile boolean allowTransaction;

    private DbUtils(String path, DaoConfig daoConfig, SQLiteDatabase database) {
        this.path = path;
        this.daoConfig = daoConfig;
        this.database = database;
    }

    /**
     * Opens (creating it and dbDir if needed) dbDir/dbName, or the app's database directory when
     * dbDir is empty. The key derived from accountInfo is passed to the database, which encrypts
     * with it when it is WCDB (the JVM stand-in doesn't).
     */
    public static synchronized DbUtils create(Context context, String dbDir, String dbName, int dbVersion,
                                              YDAccountInfo accountInfo, DbUpgradeListener upgradeListener) {
        String path = databasePath(context, dbDir, dbName);
        DbUtils db = INSTANCES.get(path);
        if (db != null) {
            // The listener is replaced even when the version is unchanged, so the latest caller's
            // listener handles any later upgrade.
            db.daoConfig.dbUpgradeListener = upgradeListener;
            if (db.daoConfig.dbVersion == dbVersion) {
                // With the same version, the open instance is returned without touching the stored
                // version.
                return db;
            }
            // A different version on an open instance reruns checkVersion below against the
            // version stored in the file.
            db.daoConfig.dbVersion = dbVersion;
        } else {
            DaoConfig config = new DaoConfig(dbVersion, DaoConfig.getKey(accountInfo), upgradeListener);
            // The key comes from the account only at first open; a later create() for the same
            // path reuses this connection whatever account it passes.
            db = new DbUtils(path, config, SQLiteDatabase.openOrCreateDatabase(path, keyBytes(config.key)));
            INSTANCES.put(path, db);
        }
        db.checkVersion();
        return db;
    }

    /** Closes and forgets the open databases of that account (those under .../buin_{buin}_user_{gid}/). */
    public static synchronized void clear(long buin, long gid) {
        // The slashes and separators make the match exact: buin 1 and gid 5 give
        // "/buin_1_user_5/", which matches neither .../buin_11_user_5/ nor .../buin_1_user_55/.
        String marker = "/buin_" + buin + "_user_" + gid + "/";
        Iterator<Map.Entry<String, DbUtils>> it = INSTANCES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, DbUtils> entry = it.next();
            // Separators are normalized to '/' so the marker also matches paths built with
            // backslashes.
            if (entry.getKey().replace(File.separatorChar, '/').contains(marker)) {
                try {
                    // A failed close is only logged and the entry is still removed, so the next
                    // create() for that path opens a fresh connection.
                    entry.getValue().database.close();
                } catch (RuntimeException e) {
                    Log.w(TAG, "close " + entry.getKey(), e);
                }
                it.remove();
            }
        }
    }

    /** Opens an existing database file with the key; null when it is missing or can't be read. */
    public static SQLiteDatabase openDatabase(String path, String key) {
        // Only an existing regular file is opened, so this never creates a new database.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(path, keyBytes(key));
            // Opening alone may not read the file, so a query on sqlite_master forces one; a file
            // that can't be decrypted or parsed fails here and yields null.
            Cursor cursor = db.rawQuery("SELECT count(*) FROM sqlite_master", null);
            cursor.close();
            return db;
        } catch (RuntimeException e) {
            Log.e(TAG, "can't open " + path, e);
            if (db != null) {
                db.close();
            }
            return null;
        }
    }

    /** Deletes dir/name (and its journal files) and opens a new empty database there with the key. */
    public static SQLiteDatabase createDatabaseWithDeleteOld(String dir, String name, String key) {
        File file = new File(dir, name);
        // Removes the main file and its journal, WAL and shared-memory companions, so no stale
        // journal is applied to the new database.
        for (String suffix : new String[]{"", "-journal", "-wal", "-shm"}) {
            File old = new File(file.getPath() + suffix);
            if (old.exists() && !old.delete()) {
                Log.w(TAG, "can't delete " + old);
            }
        }
        File parent = file.getParentFile();
        // A missing directory is created; failure is only logged and shows up when the open below
        // fails.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.w(TAG, "can't create " + parent);
        }
        return SQLiteDatabase.openOrCreateDatabase(file.getPath(), keyBytes(key));
    }

    private static String databasePath(Context context, String dbDir, String dbName) {
        File file;
        // An empty dbDir selects Context.getDatabasePath, the app's private database directory.
        if (dbDir == null || dbDir.length() == 0) {
            file = context.getDatabasePath(dbName);
        } else {
            file = new File(dbDir, dbName);
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.w(TAG, "can't create " + parent);
        }
        return file.getPath();
    }

    private static byte[] keyBytes(String key) {
        // A null key stays null rather than becoming an empty byte array.
        return key == null ? null : key.getBytes(StandardCharsets.UTF_8);
    }

    private void checkVersion() {
        int oldVersion = database.getVersion();
        int newVersion = daoConfig.dbVersion;
        // getVersion reads SQLite's user_version, which is 0 in a freshly created file.
        if (oldVersion == newVersion) {
            return;
        }
        // A stored 0 means a new file with nothing to migrate, so only the version is written;
        // opening version 3 over a stored 2 calls onUpgrade(this, 2, 3), and a lower requested
        // version calls it too.
        if (oldVersion != 0) {
            DbUpgradeListener listener = daoConfig.dbUpgradeListener;
            if (listener != null) {
                listener.onUpgrade(this, oldVersion, newVersion);
            } else {
                try {
                    // Drop failures are logged and the new version is stored anyway, so the drop
                    // is not retried on the next open.
                    dropDb();
                } catch (DbException e) {
                    Log.e(TAG, "drop tables of " + path, e);
                }
            }
        }
        // Written only after the listener or the drop has returned.
        database.setVersion(newVersion);
    }

    public DbUtils configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
        return this;
    }

    public DaoConfig getDaoConfig() {
        return daoConfig;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /** Runs the block in one transaction (when transactions are allowed; else just runs it). */
    public void executeInTransaction(DBExecuteBlock block) throws DbException {
        // Runtime failures are still wrapped in DbException, but each statement of the block
        // commits on its own.
        if (!allowTransaction) {
            try {
                block.execute();
            } catch (RuntimeException e) {
                throw new DbException(e);
            }
            return;
        }
        try {
            database.beginTransaction();
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
        // The first failure wins: an error from endTransaction is reported only when the block
        // itself succeeded.
        DbException failure = null;
        try {
            block.execute();
            // Reached only if the block did not throw; otherwise endTransaction rolls the work
            // back.
            database.setTransactionSuccessful();
        } catch (DbException e) {
            failure = e;
        } catch (RuntimeException e) {
            failure = new DbException(e);
        } finally {
            try {
                database.endTransaction();
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = new DbException(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    // ---------------------------------------------------------------- tables

    public boolean tableIsExist(String tableName) throws DbException {
        // COLLATE NOCASE follows SQLite's case-insensitive table names, so "User" finds a table
        // created as "user".
        Cursor cursor = execQuery(new SqlInfo("SELECT count(*) FROM sqlite_master"
                + " WHERE type = 'table' AND name = ? COLLATE NOCASE", tableName));
        try {
            // No row from the cursor counts as missing.
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            cursor.close();
        }
    }

    public boolean tableIsExist(Class<?> entityType) throws DbException {
        return tableIsExist(tableName(entityType));
    }

    /** Creates the entity's table if missing, then tells the TableCreatedListener. */
    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        // The listener below fires only when this call created the table, not when it already
        // existed.
        if (tableIsExist(entityType)) {
            return;
        }
        execNonQuery(SqlInfoBuilder.buildCreateTableSqlInfo(entityType));
        TableCreatedListener listener = daoConfig.tableCreatedListener;
        if (listener != null) {
            listener.onCreated(this, entityType);
        }
    }

    public void dropTable(Class<?> entityType) throws DbException {
        // Quoting keeps reserved words or unusual characters in table names from breaking the
        // statement.
        execNonQuery("DROP TABLE IF EXISTS " + TableInfo.quote(tableName(entityType)));
    }

    private void dropDb() throws DbException {
        List<String> tables = new ArrayList<>();
        // Skips SQLite's internal sqlite_ tables; LIKE is case-insensitive here.
        Cursor cursor = execQuery(new SqlInfo("SELECT name FROM sqlite_master"
                + " WHERE type = 'table' AND name NOT LIKE 'sqlite%'"));
        try {
            // Names are collected and the cursor closed before any DROP runs, so no query on the
            // schema is open while it changes.
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        for (String table : tables) {
            execNonQuery("DROP TABLE IF EXISTS " + TableInfo.quote(table));
        }
    }

    /** Runs sql (e.g. an ALTER TABLE of an upgrade step) only if the entity's table exists; failures are logged. */
    public void execSQL(Class<?> entityType, String sql) {
        // Any exception is only logged, so an upgrade continues with its next step when one
        // statement fails.
        try {
            if (tableIsExist(entityType)) {
                database.execSQL(sql);
            }
        } catch (Exception e) {
            Log.e(TAG, "execSQL failed: " + sql, e);
        }
    }

    public void execNonQuery(String sql) throws DbException {
        try {
            database.execSQL(sql);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public void execNonQuery(SqlInfo sqlInfo) throws DbException {
        try {
            Object[] args = sqlInfo.getBindArgs();
            if (args == null) {
                database.execSQL(sqlInfo.getSql());
            } else {
                database.execSQL(sqlInfo.getSql(), args);
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    /** The caller closes the cursor. */
    public Cursor execQuery(SqlInfo sqlInfo) throws DbException {
        try {
            return database.rawQuery(sqlInfo.getSql(), sqlInfo.getBindArgs());
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    // ---------------------------------------------------------------- save

    /**
     * Int/long auto-increment key: 0 inserts and stores the generated key in the entity, otherwise the
     * row with that key is updated (inserted if missing). Other keys: REPLACE by key. No key: INSERT.
     */
    public void saveOrUpdate(final Object entity) throws DbException {
        // A null entity is ignored rather than reported.
        if (entity == null) {
            return;
        }
        executeInTransaction(new DBExecuteBlock() {
            @Override
            public void execute() throws DbException {
                // When transactions are allowed, table creation shares the transaction with the
                // write, so a failed save also rolls back a table it just created.
                createTableIfNotExist(entity.getClass());
                saveOrUpdateWithoutTransaction(entity);
            }
        });
    }

    public void saveOrUpdateAll(final List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        executeInTransaction(new DBExecuteBlock() {
            @Override
            public void execute() throws DbException {
                // The LinkedHashSet checks each entity class once, in first-seen order, so 100
                // rows of one type cost one existence check.
                Set<Class<?>> types = new LinkedHashSet<>();
                for (Object entity : entities) {
                    if (entity != null && types.add(entity.getClass())) {
                        createTableIfNotExist(entity.getClass());
                    }
                }
                // Null entries are skipped by saveOrUpdateWithoutTransaction.
                for (Object entity : entities) {
                    saveOrUpdateWithoutTransaction(entity);
                }
            }
        });
    }

    /** saveOrUpdate in the caller's transaction; the table must exist. */
    public void saveOrUpdateWithoutTransaction(Object entity) throws DbException {
        if (entity == null) {
            return;
        }
        try {
            TableInfo table = TableInfo.get(entity.getClass());
            // Without a key every save is a plain INSERT, so saving the same object twice gives
            // two rows.
            if (!table.hasId()) {
                execNonQuery(SqlInfoBuilder.buildInsertSqlInfo(entity));
            } else if (!table.isAutoIncrement()) {
                // SQLite's REPLACE deletes any row that conflicts on the key or another unique
                // column, then inserts this one.
                execNonQuery(SqlInfoBuilder.buildReplaceSqlInfo(entity));
            } else {
                Object idValue = table.getIdValue(entity);
                // A null key value takes the path that inserts and then reads back the generated
                // key.
                if (idValue == null) {
                    insertAndBindId(table, entity);
                } else if (rowExists(table, idValue)) {
                    execNonQuery(SqlInfoBuilder.buildUpdateSqlInfo(entity));
                } else {
                    execNonQuery(SqlInfoBuilder.buildInsertSqlInfo(entity));
                }
            }
        } catch (RuntimeException e) {
            // Failures from TableInfo or the SQL builders are wrapped too, so callers see only
            // DbException.
            throw new DbException(e);
        }
    }

    // insert and last_insert_rowid() on the same connection, whatever the caller's transaction
    private void insertAndBindId(TableInfo table, Object entity) throws DbException {
        long rowId;
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // this nested part, which also marks an enclosing transaction as failed.
        database.beginTransaction();
        try {
            execNonQuery(SqlInfoBuilder.buildInsertSqlInfo(entity));
            Cursor cursor = database.rawQuery("SELECT last_insert_rowid()", null);
            try {
                cursor.moveToFirst();
                // last_insert_rowid() returns the rowid of the most recent insert on this
                // connection.
                rowId = cursor.getLong(0);
            } finally {
                cursor.close();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // The key is written back only after the transaction has ended, so a failed insert leaves
        // the entity unchanged.
        table.setGeneratedId(entity, rowId);
    }

    private boolean rowExists(TableInfo table, Object idValue) throws DbException {
        Cursor cursor = execQuery(new SqlInfo("SELECT 1 FROM " + TableInfo.quote(table.getTableName())
                + " WHERE " + TableInfo.quote(table.getIdColumnName()) + " = ? LIMIT 1", idValue));
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    // ---------------------------------------------------------------- delete

    /** Deletes the entity's row, by key. */
    public void delete(Object entity) throws DbException {
        if (entity == null) {
            return;
        }
        TableInfo table = tableInfo(entity.getClass());
        // A missing table means there is nothing to delete, and no error is raised even when the
        // key is unset.
        if (!tableIsExist(table.getTableName())) {
            return;
        }
        Object idValue = table.getIdValue(entity);
        if (idValue == null) {
            // Unlike a missing table, an unset key is reported instead of being skipped.
            throw new DbException("the id of " + entity.getClass().getName() + " is not set");
        }
        execNonQuery(SqlInfoBuilder.buildDeleteSqlInfo(entity.getClass(), idValue));
    }

    public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        if (!tableIsExist(entityType)) {
            return;
        }
        execNonQuery(SqlInfoBuilder.buildDeleteSqlInfo(this, entityType, whereBuilder));
    }

    public void deleteAll(final List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        executeInTransaction(new DBExecuteBlock() {
            @Override
            public void execute() throws DbException {
                for (Object entity : entities) {
                    // One entity without a key aborts the whole block; when transactions are
                    // allowed, the deletes already made are rolled back.
                    delete(entity);
                }
            }
        });
    }

    public void deleteById(Class<?> entityType, Object idValue) throws DbException {
        // A null id or a missing table is a no-op, whereas delete(entity) throws for an unset key.
        if (idValue == null || !tableIsExist(entityType)) {
            return;
        }
        execNonQuery(SqlInfoBuilder.buildDeleteSqlInfo(entityType, idValue));
    }

    // ---------------------------------------------------------------- find

    @SuppressWarnings("unchecked")
    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        if (idValue == null || !tableIsExist(entityType)) {
            return null;
        }
        // A limit of 1 stops reading after the first row.
        List<Object> rows = read(entityType, execQuery(SqlInfoBuilder.buildSelectByIdSqlInfo(entityType, idValue)), 1);
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector<? extends T> selector) throws DbException {
        // Existence is checked by the selector's table name, so reading a table that was never
        // created returns null.
        if (!tableIsExist(selector.getTableName())) {
            return null;
        }
        List<Object> rows = read(selector.getEntityType(), execQuery(new SqlInfo(selector.toString())), 1);
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector<? extends T> selector) throws DbException {
        if (!tableIsExist(selector.getTableName())) {
            // null here means no table, which callers must tell apart from an empty list for an
            // existing but empty table.
            return null;
        }
        return (List<T>) read(selector.getEntityType(), execQuery(new SqlInfo(selector.toString())), 0);
    }

    /** Reads every row of the cursor (e.g. from getDatabase().rawQuery) as entityType, and closes it. */
    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Class<T> entityType, android.database.Cursor cursor) throws DbException {
        if (cursor == null) {
            // Unlike the Selector overload, a null cursor gives an empty list.
            return new ArrayList<>();
        }
        return (List<T>) read(entityType, cursor, 0);
    }

    public DbModel findDbModelFirst(SqlInfo sqlInfo) throws DbException {
        // Unlike findFirst, there is no table check, so querying a missing table fails with
        // DbException.
        List<DbModel> models = readDbModels(execQuery(sqlInfo), 1);
        return models.isEmpty() ? null : models.get(0);
    }

    public List<DbModel> findDbModelAll(SqlInfo sqlInfo) throws DbException {
        return readDbModels(execQuery(sqlInfo), 0);
    }

    /** Reads every row of the cursor (e.g. from getDatabase().rawQuery), and closes it. */
    public List<DbModel> findDbModelAll(android.database.Cursor cursor) throws DbException {
        if (cursor == null) {
            return new ArrayList<>();
        }
        return readDbModels(cursor, 0);
    }

    private static List<Object> read(Class<?> entityType, android.database.Cursor cursor, int max) throws DbException {
        try {
            // The finally block closes the cursor even when mapping rows fails.
            return tableInfo(entityType).readAll(cursor, max);
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            cursor.close();
        }
    }

    private static List<DbModel> readDbModels(android.database.Cursor cursor, int max) throws DbException {
        List<DbModel> models = new ArrayList<>();
        try {
            int count = cursor.getColumnCount();
            // max <= 0 reads every row; the size test runs before moveToNext, so the cursor never
            // advances past the last row kept.
            while ((max <= 0 || models.size() < max) && cursor.moveToNext()) {
                DbModel model = new DbModel();
                for (int i = 0; i < count; i++) {
                    int type = cursor.getType(i);
                    // NULL and BLOB columns become null because getString can't turn a blob into
                    // text, and numbers come back as text, so a row (5, NULL) gives "5" and null.
                    String value = type == android.database.Cursor.FIELD_TYPE_NULL
                            || type == android.database.Cursor.FIELD_TYPE_BLOB ? null : cursor.getString(i);
                    model.add(cursor.getColumnName(i), value);
                }
                models.add(model);
            }
            return models;
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            cursor.close();
        }
    }

    private static TableInfo tableInfo(Class<?> entityType) throws DbException {
        try {
            // Wrapped so that a class TableInfo can't map surfaces as DbException.
            return TableInfo.get(entityType);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private static String tableName(Class<?> entityType) {
        return TableInfo.tableNameOf(entityType);
    }

    // ---------------------------------------------------------------- nested types

    public static class DaoConfig {
        private final String key;
        /**
         * Volatile because create() can change the version and listener of an instance other
         * threads are already using.
         */
        private volatile int dbVersion;
        private volatile DbUpgradeListener dbUpgradeListener;
        private volatile TableCreatedListener tableCreatedListener;

        private DaoConfig(int dbVersion, String key, DbUpgradeListener dbUpgradeListener) {
            this.dbVersion = dbVersion;
            this.key = key;
            this.dbUpgradeListener = dbUpgradeListener;
        }

        /** The database key of an account (null without one). */
        public static String getKey(YDAccountInfo accountInfo) {
            // A null account gives a null key, which keyBytes passes on as null.
            return accountInfo == null ? null : getKey(accountInfo.getBuin(), accountInfo.getGid());
        }

        /** A stable per-account key: hex MD5 of "youdu-db:{buin}:{gid}". */
        public static String getKey(long buin, long gid) {
            // The same buin and gid always give the same 32-character lowercase hex string, so an
            // account reopens its database with the same key.
            try {
                byte[] digest = MessageDigest.getInstance("MD5")
                        .digest(("youdu-db:" + buin + ":" + gid).getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    // Each byte gives two hex digits, high nibble first; masking with 0xf drops
                    // the sign bits, so byte -1 gives "ff".
                    hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
                }
                return hex.toString();
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must provide MD5, so this is not expected to happen.
                throw new IllegalStateException(e);
            }
        }

        public void setTableCreatedListener(TableCreatedListener tableCreatedListener) {
            // createTableIfNotExist reads this after each table it creates.
            this.tableCreatedListener = tableCreatedListener;
        }
    }

    public interface DbUpgradeListener {
        /**
         * checkVersion calls this whenever the stored version is not 0 and differs from the
         * requested one, including a lower requested version; the migration is entirely the
         * listener's job.
         */
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    public interface TableCreatedListener {
        void onCreated(DbUtils db, Class<?> entityType);
    }

    public interface DBExecuteBlock {
        /**
         * A DbException thrown here is rethrown unchanged by executeInTransaction, after the
         * rollback when transactions are allowed.
         */
        void execute() throws DbException;
    }
}
