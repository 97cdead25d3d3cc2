/*
 * Builds a WHERE condition as plain text. Each and/or call turns one column, operator and value
 * into an expression through condition(), which picks a form by operator and writes values through
 * literal(). The expression is then appended to one shared StringBuilder. Expressions are joined
 * flat with no added parentheses, so SQL precedence applies: a AND b OR c reads as (a AND b) OR c.
 * Selector and SqlInfoBuilder paste toString() into their statements.
 */
package im.xinda.youdu.sdk.lib.xutils.db.sqlite;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The condition of a WHERE clause (without the WHERE keyword), values written into the SQL as literals.
 * op is any SQL comparison ("=", "!=", "<>", "<", "<=", ">", ">=", "like", "in", "not in", "between"...);
 * "in" takes a collection or array, "between" a two-element one; a null value with "=" / "!=" becomes
 * IS NULL / IS NOT NULL. Booleans are written 1/0 and dates as milliseconds, as the ORM stores them.
 */
public final class WhereBuilder {
    private final StringBuilder sql = new StringBuilder();

    private WhereBuilder() {
    }

    public static WhereBuilder b() {
        return new WhereBuilder();
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder().and(columnName, op, value);
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        append("AND", condition(columnName, op, value));
        return this;
    }

    public WhereBuilder or(String columnName, String op, Object value) {
        append("OR", condition(columnName, op, value));
        return this;
    }

    /**
     * The conjunction is dropped for the first expression, so b() followed by or() starts without
     * a leading OR. Package access lets Selector join a parenthesised builder.
     */
    void append(String conjunction, String expression) {
        if (sql.length() > 0) {
            sql.append(' ').append(conjunction).append(' ');
        }
        sql.append(expression);
    }

    boolean isEmpty() {
        return sql.length() == 0;
    }

    @Override
    public String toString() {
        return sql.toString();
    }

    private static String condition(String columnName, String op, Object value) {
        // Normalising case and spaces lets ' not   in ' match NOT IN below. A null op means =.
        String operator = op == null ? "=" : op.trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
        if ("==".equals(operator)) {
            operator = "=";
        }
        if (value == null) {
            if ("=".equals(operator) || "IS".equals(operator)) {
                return columnName + " IS NULL";
            }
            if ("!=".equals(operator) || "<>".equals(operator) || "IS NOT".equals(operator)) {
                return columnName + " IS NOT NULL";
            }
            // Other operators keep NULL as the operand, e.g. (age, <, null) gives age < NULL.
            return columnName + " " + operator + " NULL";
        }
        if ("IN".equals(operator) || "NOT IN".equals(operator)) {
            StringBuilder list = new StringBuilder();
            // Each item goes through literal(), so (id, in, [1, 2]) gives id IN (1, 2). A single
            // value that is not a collection or array becomes a one-item list.
            for (Object item : elements(value)) {
                if (list.length() > 0) {
                    list.append(", ");
                }
                list.append(literal(item));
            }
            return columnName + " " + operator + " (" + list + ")";
        }
        if ("BETWEEN".equals(operator) || "NOT BETWEEN".equals(operator)) {
            List<Object> bounds = elements(value);
            if (bounds.size() != 2) {
                throw new IllegalArgumentException(operator + " needs two values, got " + bounds.size());
            }
            return columnName + " " + operator + " " + literal(bounds.get(0)) + " AND " + literal(bounds.get(1));
        }
        return columnName + " " + operator + " " + literal(value);
    }

    private static List<Object> elements(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Iterable) {
            for (Object item : (Iterable<?>) value) {
                items.add(item);
            }
        } else if (value.getClass().isArray() && !(value instanceof byte[])) {
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                items.add(Array.get(value, i));
            }
        } else {
            return Collections.singletonList(value);
        }
        return items;
    }

    static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return value.toString();
        }
        // Blobs are written as SQLite hex literals, two lowercase digits per byte. %02x on a byte
        // gives its unsigned value, so {10, -1} gives X'0aff'.
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder("X'");
            for (byte b : (byte[]) value) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.append('\'').toString();
        }
        // Anything else is quoted as text with its single quotes doubled, e.g. O'Neil becomes
        // 'O''Neil'.
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
