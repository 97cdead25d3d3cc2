package im.xinda.youdu.sdk.lib.xutils.db.sqlite;

/** A SQL statement with its bind arguments ("?" placeholders, bound by type). */
public class SqlInfo {
    private final String sql;
    private final Object[] bindArgs;

    public SqlInfo(String sql) {
        // The cast passes null as the whole array, not as one null argument.
        this(sql, (Object[]) null);
    }

    public SqlInfo(String sql, Object... bindArgs) {
        this.sql = sql;
        // Taking a copy means later changes to the caller's array do not reach the statement. An
        // empty array is stored as null, so "no arguments" has one form.
        this.bindArgs = bindArgs == null || bindArgs.length == 0 ? null : bindArgs.clone();
    }

    public String getSql() {
        return sql;
    }

    /** The arguments, or null when there are none. */
    public Object[] getBindArgs() {
        // Each call returns a fresh copy, so callers cannot change the stored arguments.
        return bindArgs == null ? null : bindArgs.clone();
    }

    @Override
    public String toString() {
        return sql;
    }
}
