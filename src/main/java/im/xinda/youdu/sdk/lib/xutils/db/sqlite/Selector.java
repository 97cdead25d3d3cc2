/*
 * Builds the text of a SELECT statement step by step. from() fixes the entity type and the table,
 * while selectKey, where/and, orderBy, limit and offset each record their part in fields and
 * return the same instance for chaining. toString() then assembles the parts in SQL clause order.
 * All conditions live in one WhereBuilder, created by where() or by the first and(). Column names
 * and order terms go into the SQL exactly as given.
 */
package im.xinda.youdu.sdk.lib.xutils.db.sqlite;

import im.xinda.youdu.sdk.lib.xutils.db.table.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A SELECT on an entity's table; toString() is the SQL. Conditions as in {@link WhereBuilder};
 * limit(n) with n <= 0 means no limit.
 */
public final class Selector<T> {
    private final Class<T> entityType;
    private final String tableName;
    private final List<String> keys = new ArrayList<>();
    private final List<String> orderBy = new ArrayList<>();
    /**
     * Null until the first condition. where() replaces it, so a where() called after and() calls
     * drops the earlier conditions.
     */
    private WhereBuilder whereBuilder;
    private int limit;
    private int offset;

    private Selector(Class<T> entityType, String tableName) {
        this.entityType = entityType;
        this.tableName = tableName;
    }

    public static <T> Selector<T> from(Class<T> entityType) {
        return new Selector<>(entityType, TableInfo.tableNameOf(entityType));
    }

    /** The same entity type, read from another table. */
    public static <T> Selector<T> from(Class<T> entityType, String tableName) {
        return new Selector<>(entityType, tableName);
    }

    /** Selects this column (several calls add columns) instead of "*". */
    public Selector<T> selectKey(String columnName) {
        keys.add(columnName);
        return this;
    }

    public Selector<T> where(String columnName, String op, Object value) {
        whereBuilder = WhereBuilder.b(columnName, op, value);
        return this;
    }

    public Selector<T> and(String columnName, String op, Object value) {
        if (whereBuilder == null) {
            return where(columnName, op, value);
        }
        whereBuilder.and(columnName, op, value);
        return this;
    }

    public Selector<T> and(WhereBuilder where) {
        if (where == null || where.isEmpty()) {
            return this;
        }
        if (whereBuilder == null) {
            whereBuilder = WhereBuilder.b();
        }
        // The parentheses keep an OR inside the given builder from mixing with the outer ANDs,
        // e.g. a = 1 AND (b = 2 OR c = 3).
        whereBuilder.append("AND", "(" + where + ")");
        return this;
    }

    public Selector<T> orderBy(String columnName) {
        return orderBy(columnName, false);
    }

    public Selector<T> orderBy(String columnName, boolean desc) {
        orderBy.add(desc ? columnName + " DESC" : columnName);
        return this;
    }

    public Selector<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Selector<T> offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Class<T> getEntityType() {
        return entityType;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (keys.isEmpty()) {
            sql.append('*');
        } else {
            sql.append(String.join(", ", keys));
        }
        sql.append(" FROM ").append(TableInfo.quote(tableName));
        if (whereBuilder != null && !whereBuilder.isEmpty()) {
            sql.append(" WHERE ").append(whereBuilder);
        }
        if (!orderBy.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", orderBy));
        }
        // SQLite takes OFFSET only after LIMIT, so an offset on its own is written with LIMIT -1,
        // which means no limit. For example, limit 0 with offset 20 gives LIMIT -1 OFFSET 20,
        // while limit 10 with offset -5 gives LIMIT 10 OFFSET 0.
        if (limit > 0) {
            sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(Math.max(offset, 0));
        } else if (offset > 0) {
            sql.append(" LIMIT -1 OFFSET ").append(offset);
        }
        return sql.toString();
    }
}
