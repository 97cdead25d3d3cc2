// Stand-in for WCDB (Tencent's SQLite wrapper, native: libwcdb.so) handing on to Android's SQLite
// (android.database.sqlite.SQLiteDatabase, which Robolectric runs on the JVM).
// Encryption is NOT applied by this stand-in: the password given to openOrCreateDatabase is accepted
// and ignored, so every database is a plain SQLite file. For that reason the two SQLCipher idioms the
// project uses (DBMigrationModel) are emulated: "ATTACH DATABASE ... KEY '...'" loses its KEY clause,
// and "SELECT sqlcipher_export('to', 'from')" copies the tables, rows, indexes, views and triggers of
// one attached database into another.
// Android's SQLiteException is rethrown as com.tencent.wcdb.database.SQLiteException.
package com.tencent.wcdb.database;

import android.database.CursorWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;

import com.tencent.wcdb.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every call runs on one wrapped Android database and the password is never passed on; only the
 * two execSQL overloads strip an ATTACH's KEY clause, so rawQuery gets ATTACH text unchanged.
 */
public final class SQLiteDatabase {
    private static final Pattern ATTACH = Pattern.compile("(?is)^\\s*ATTACH\\b.*");
    /**
     * Matches a KEY clause at the end of an ATTACH, whether quoted, hex or bare, and keeps a
     * trailing semicolon, so ATTACH 'b.db' AS enc KEY 'p''q'; becomes ATTACH 'b.db' AS enc;
     */
    private static final Pattern ATTACH_KEY = Pattern.compile(
            "(?is)\\s+KEY\\s+(?:'(?:[^']|'')*'|[xX]'[0-9a-fA-F]*'|\\S+?)\\s*(;?)\\s*$");
    private static final Pattern CIPHER_EXPORT = Pattern.compile(
            "(?is)^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'([^']+)'\\s*(?:,\\s*'([^']+)'\\s*)?\\)\\s*;?\\s*$");
    private static final Pattern CREATE_NAME = Pattern.compile(
            "(?is)^(\\s*CREATE\\s+(?:UNIQUE\\s+|VIRTUAL\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)(.*)$");

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    // WCDB's own overloads also take a cipher spec, cursor factory and error handler. A file that is not
    // a (plain) SQLite database fails to open here instead of being deleted as Android's default
    // corruption handler would do.
    public static SQLiteDatabase openOrCreateDatabase(String path, byte[] password) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null,
                    new DatabaseErrorHandler() {
                        @Override
                        public void onCorruption(android.database.sqlite.SQLiteDatabase dbObj) {
                        }
                    }));
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(stripAttachKey(sql));
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            db.execSQL(stripAttachKey(sql), bindArgs == null ? new Object[0] : bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    // Arguments are bound by type (null, integers, floating point, byte[], Boolean as 1/0, else text).
    public Cursor rawQuery(String sql, final Object[] selectionArgs) {
        try {
            Matcher export = CIPHER_EXPORT.matcher(sql);
            if (export.matches()) {
                // As in SQLCipher, a missing second argument means the main database.
                exportDatabase(export.group(1), export.group(2) == null ? "main" : export.group(2));
                // The export is answered with a one-row cursor holding NULL.
                return new WrappedCursor(db.rawQuery("SELECT NULL", null));
            }
            android.database.Cursor cursor = db.rawQueryWithFactory(
                    new android.database.sqlite.SQLiteDatabase.CursorFactory() {
                        @Override
                        public android.database.Cursor newCursor(android.database.sqlite.SQLiteDatabase database,
                                SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                            bind(query, selectionArgs);
                            return new SQLiteCursor(driver, editTable, query);
                        }
                    }, sql, null, null);
            return new WrappedCursor(cursor);
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public void beginTransaction() {
        try {
            db.beginTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            db.endTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public int getVersion() {
        try {
            return db.getVersion();
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public void setVersion(int version) {
        try {
            db.setVersion(version);
        } catch (android.database.sqlite.SQLiteException e) {
            throw wrap(e);
        }
    }

    public void close() {
        db.close();
    }

    private static SQLiteException wrap(android.database.sqlite.SQLiteException e) {
        if (e instanceof SQLiteException) {
            return (SQLiteException) e;
        }
        return new SQLiteException(e.getMessage(), e);
    }

    private static void bind(SQLiteQuery query, Object[] args) {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            int index = i + 1;
            if (arg == null) {
                query.bindNull(index);
            } else if (arg instanceof Double || arg instanceof Float) {
                query.bindDouble(index, ((Number) arg).doubleValue());
            } else if (arg instanceof Long || arg instanceof Integer || arg instanceof Short || arg instanceof Byte) {
                query.bindLong(index, ((Number) arg).longValue());
            } else if (arg instanceof Boolean) {
                query.bindLong(index, (Boolean) arg ? 1 : 0);
            } else if (arg instanceof byte[]) {
                query.bindBlob(index, (byte[]) arg);
            } else {
                query.bindString(index, arg.toString());
            }
        }
    }

    private static String stripAttachKey(String sql) {
        if (sql == null || !ATTACH.matcher(sql).matches()) {
            return sql;
        }
        return ATTACH_KEY.matcher(sql).replaceFirst("$1");
    }

    // What sqlcipher_export does, minus the re-keying: tables first, then their rows, then the rest.
    private void exportDatabase(String target, String source) {
        String to = quote(target);
        String from = quote(source);
        List<String[]> entries = new ArrayList<>();
        android.database.Cursor cursor = db.rawQuery("SELECT type, name, sql FROM " + from + ".sqlite_master"
                + " WHERE sql NOT NULL AND name NOT LIKE 'sqlite_%'"
                + " ORDER BY CASE type WHEN 'table' THEN 0 ELSE 1 END, rowid", null);
        try {
            while (cursor.moveToNext()) {
                entries.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
            }
        } finally {
            cursor.close();
        }
        List<String> tables = new ArrayList<>();
        for (String[] entry : entries) {
            // a virtual table creates its shadow tables itself
            if ("table".equals(entry[0]) && !tableExists(to, entry[1])) {
                db.execSQL(qualify(entry[2], to));
                tables.add(entry[1]);
            }
        }
        for (String table : tables) {
            db.execSQL("INSERT INTO " + to + "." + quote(table) + " SELECT * FROM " + from + "." + quote(table));
        }
        // The AUTOINCREMENT counters are copied too, so new rows in the target continue after the
        // source's ids.
        if (tableExists(from, "sqlite_sequence") && tableExists(to, "sqlite_sequence")) {
            db.execSQL("DELETE FROM " + to + ".sqlite_sequence");
            db.execSQL("INSERT INTO " + to + ".sqlite_sequence SELECT * FROM " + from + ".sqlite_sequence");
        }
        for (String[] entry : entries) {
            if (!"table".equals(entry[0])) {
                db.execSQL(qualify(entry[2], to));
            }
        }
    }

    private boolean tableExists(String schema, String table) {
        android.database.Cursor cursor = db.rawQuery("SELECT count(*) FROM " + schema
                + ".sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    private static String qualify(String createSql, String schema) {
        Matcher matcher = CREATE_NAME.matcher(createSql);
        if (!matcher.matches()) {
            return createSql;
        }
        // The schema goes before the object name, so CREATE TABLE t(x) becomes CREATE TABLE
        // "enc".t(x); statements the pattern misses run unchanged and land in main.
        return matcher.group(1) + schema + "." + matcher.group(2);
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static final class WrappedCursor extends CursorWrapper implements Cursor {
        WrappedCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
