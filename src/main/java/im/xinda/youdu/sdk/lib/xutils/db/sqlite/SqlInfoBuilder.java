/*
 * Turns an entity class or instance into SqlInfo statements for create, insert, replace, update,
 * and delete or select by key. Each method looks up the class's TableInfo, takes the table, key
 * column and column values from it, and quotes every table and column name through
 * TableInfo.quote. Column and key values travel as bind arguments in the same order as their ?
 * marks, while a WhereBuilder condition is pasted into the text as literals. Delete and select by
 * key throw DbException when the table has no key column, and update throws it when the entity's
 * key reads null.
 */
package im.xinda.youdu.sdk.lib.xutils.db.sqlite;

import im.xinda.youdu.sdk.lib.xutils.DbUtils;
import im.xinda.youdu.sdk.lib.xutils.db.table.TableInfo;
import im.xinda.youdu.sdk.lib.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Statements on an entity's table, built from its {@link TableInfo}. */
public final class SqlInfoBuilder {

    private SqlInfoBuilder() {
    }

    /** DELETE FROM the entity's table WHERE where (every row when where is null or empty). */
    public static SqlInfo buildDeleteSqlInfo(DbUtils db, Class<?> entityType, WhereBuilder where) throws DbException {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(quote(TableInfo.get(entityType).getTableName()));
        if (where != null && !where.isEmpty()) {
            sql.append(" WHERE ").append(where);
        }
        return new SqlInfo(sql.toString());
    }

    public static SqlInfo buildCreateTableSqlInfo(Class<?> entityType) throws DbException {
        return new SqlInfo(TableInfo.get(entityType).getCreateTableSql());
    }

    /** INSERT; an auto-increment key that is not set is left to the table. */
    public static SqlInfo buildInsertSqlInfo(Object entity) throws DbException {
        TableInfo table = TableInfo.get(entity.getClass());
        // The key column is written unless the table has none, or unless it auto-increments and
        // reads null. For example, a new entity with an unset auto-increment Long id leaves the
        // key out so the table assigns it, while an id of 5 is inserted as given.
        boolean withId = table.hasId() && !(table.isAutoIncrement() && table.getIdValue(entity) == null);
        return buildInsert("INSERT INTO ", table, table.getValues(entity, withId));
    }

    /** REPLACE: inserts, or overwrites the row with the same key. */
    public static SqlInfo buildReplaceSqlInfo(Object entity) throws DbException {
        TableInfo table = TableInfo.get(entity.getClass());
        return buildInsert("REPLACE INTO ", table, table.getValues(entity, true));
    }

    /** UPDATE every column of the row with the entity's key. */
    public static SqlInfo buildUpdateSqlInfo(Object entity) throws DbException {
        TableInfo table = TableInfo.get(entity.getClass());
        Object idValue = requireId(table, entity);
        List<Object> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(table.getTableName())).append(" SET ");
        boolean first = true;
        // Each column from getValues(entity, false) becomes a name = ? pair, with its value added
        // to args in the same order. The key is added to args last, so it binds to the WHERE ?.
        for (Map.Entry<String, Object> entry : table.getValues(entity, false).entrySet()) {
            if (!first) {
                sql.append(", ");
            }
            sql.append(quote(entry.getKey())).append(" = ?");
            args.add(entry.getValue());
            first = false;
        }
        // first is still true only when getValues returned no columns. SET needs at least one
        // assignment, so the key is assigned to itself.
        if (first) {
            // nothing but the key: a no-op update that still reports the row
            sql.append(quote(table.getIdColumnName())).append(" = ").append(quote(table.getIdColumnName()));
        }
        sql.append(" WHERE ").append(quote(table.getIdColumnName())).append(" = ?");
        args.add(idValue);
        return new SqlInfo(sql.toString(), args.toArray());
    }

    public static SqlInfo buildDeleteSqlInfo(Class<?> entityType, Object idValue) throws DbException {
        TableInfo table = TableInfo.get(entityType);
        if (!table.hasId()) {
            throw new DbException(entityType.getName() + " has no id column");
        }
        return new SqlInfo("DELETE FROM " + quote(table.getTableName()) + " WHERE "
                + quote(table.getIdColumnName()) + " = ?", TableInfo.toBindValue(idValue));
    }

    public static SqlInfo buildSelectByIdSqlInfo(Class<?> entityType, Object idValue) throws DbException {
        TableInfo table = TableInfo.get(entityType);
        if (!table.hasId()) {
            throw new DbException(entityType.getName() + " has no id column");
        }
        return new SqlInfo("SELECT * FROM " + quote(table.getTableName()) + " WHERE "
                + quote(table.getIdColumnName()) + " = ? LIMIT 1", TableInfo.toBindValue(idValue));
    }

    /**
     * Used by update, where a null key would turn WHERE key = ? into a comparison with NULL, which
     * matches no row.
     */
    private static Object requireId(TableInfo table, Object entity) throws DbException {
        Object idValue = table.getIdValue(entity);
        if (idValue == null) {
            throw new DbException("the id of " + entity.getClass().getName() + " is not set");
        }
        return idValue;
    }

    private static SqlInfo buildInsert(String verb, TableInfo table, Map<String, Object> values) {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        // Names and ? marks are built in keySet order, and the arguments come from values() of the
        // same map, so the nth mark binds the nth value. For example, two columns give two quoted
        // names and (?, ?).
        for (String name : values.keySet()) {
            if (names.length() > 0) {
                names.append(", ");
                marks.append(", ");
            }
            names.append(quote(name));
            marks.append('?');
        }
        // With no columns, e.g. an entity whose only field is an unset auto-increment key,
        // SQLite's DEFAULT VALUES form inserts a row of defaults, since an empty column list is
        // not valid SQL.
        if (values.isEmpty()) {
            return new SqlInfo(verb + quote(table.getTableName()) + " DEFAULT VALUES");
        }
        return new SqlInfo(verb + quote(table.getTableName()) + " (" + names + ") VALUES (" + marks + ")",
                values.values().toArray());
    }

    private static String quote(String name) {
        return TableInfo.quote(name);
    }
}
