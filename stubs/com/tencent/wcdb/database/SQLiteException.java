// Stand-in for WCDB (Tencent's SQLite wrapper, native: libwcdb.so) handing on to Android's SQLite.
// The stand-in SQLiteDatabase rethrows Android's SQLiteException as this type, so callers that catch
// either one see it.
package com.tencent.wcdb.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException() {
        super();
    }

    public SQLiteException(String error) {
        super(error);
    }

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
