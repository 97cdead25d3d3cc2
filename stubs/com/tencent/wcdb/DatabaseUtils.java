// Stand-in for WCDB (Tencent's SQLite wrapper, native: libwcdb.so) handing on to Android's SQLite:
// sqlEscapeString is android.database.DatabaseUtils'; the queries run through the stand-in
// SQLiteDatabase.rawQuery (so sqlcipher_export is emulated there, without encryption).
package com.tencent.wcdb;

import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteException;

public final class DatabaseUtils {

    private DatabaseUtils() {
    }

    public static String sqlEscapeString(String value) {
        return android.database.DatabaseUtils.sqlEscapeString(value);
    }

    // The first column of the first row; like Android's, it fails when there is no row.
    public static String stringForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        Cursor cursor = db.rawQuery(query, selectionArgs);
        try {
            if (!cursor.moveToFirst()) {
                // Both methods throw a plain SQLiteException here, where WCDB, like Android,
                // throws SQLiteDoneException.
                throw new SQLiteException("query returned no rows: " + query);
            }
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        Cursor cursor = db.rawQuery(query, selectionArgs);
        try {
            if (!cursor.moveToFirst()) {
                throw new SQLiteException("query returned no rows: " + query);
            }
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
}
