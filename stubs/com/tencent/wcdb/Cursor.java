// Stand-in for WCDB (Tencent's SQLite wrapper, native: libwcdb.so) handing on to Android's SQLite.
// WCDB's Cursor is android.database.Cursor under its own name; cursors returned by the stand-in
// SQLiteDatabase.rawQuery wrap the Android cursor.
package com.tencent.wcdb;

public interface Cursor extends android.database.Cursor {
}
