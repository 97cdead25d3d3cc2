/*
 * Maps entity classes to SQLite tables by reflection and moves their values in both directions.
 * get() builds one TableInfo per class and caches it. The constructor walks the class hierarchy
 * from the superclass down, picks the key field and collects the other columns, each wrapped in a
 * ColumnInfo whose Kind fixes its SQL type and value conversion. Writes use getCreateTableSql,
 * getValues, getIdValue and setGeneratedId. Reads go through readAll, which creates one entity per
 * cursor row and fills it through ColumnInfo.read.
 */
package im.xinda.youdu.sdk.lib.xutils.db.table;

import android.database.Cursor;
import android.util.Log;

import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Id;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.NoAutoIncrement;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Transient;
import im.xinda.youdu.sdk.lib.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How an entity class maps to a table (read once per class, values read and written through the fields):
 * table = @Table name, else the class name with '.' replaced by '_'; columns = every non-static,
 * non-transient field of a supported type in the class and its superclasses, unless @Transient, named
 * by @Column/@Id column, else the field name (fields of other types, e.g. List, are not columns);
 * String TEXT, int/long/short/byte/boolean(1/0)/Date(ms) INTEGER, double/float REAL, byte[] BLOB;
 * key = the @Id field, else a field "id"/"_id", AUTOINCREMENT when int/long without @NoAutoIncrement.
 */
public final class TableInfo {
    /**
     * Log tag for the warning written when a field is marked as a column or key but its type has
     * no Kind.
     */
    private static final String TAG = "DbUtils";
    /**
     * One TableInfo per entity class, filled lazily by get().
     */
    private static final Map<Class<?>, TableInfo> CACHE = new ConcurrentHashMap<>();

    private final Class<?> entityType;
    private final String tableName;
    private final ColumnInfo id;
    private final boolean autoIncrement;
    private final List<ColumnInfo> columns;
    /**
     * Every column name, key included, mapped to its ColumnInfo; readAll uses it to match cursor
     * columns to fields.
     */
    private final Map<String, ColumnInfo> byName = new HashMap<>();
    /**
     * Null when the class has no no-arg constructor or it could not be made accessible;
     * newInstance then allocates the object without running a constructor.
     */
    private final Constructor<?> constructor;

    private TableInfo(Class<?> entityType) {
        this.entityType = entityType;
        this.tableName = tableNameOf(entityType);

        // Collected most-derived first, then reversed so superclass fields come first in column
        // order. For B extends A the list becomes [A, B]; Object itself is never included.
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(c);
        }
        Collections.reverse(hierarchy);

        // The key field is chosen before the loop so the loop can set it apart from the ordinary
        // columns.
        Field idField = findIdField(hierarchy);
        ColumnInfo idColumn = null;
        LinkedHashMap<String, ColumnInfo> others = new LinkedHashMap<>();
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Static fields, fields with the transient keyword, synthetic fields and
                // @Transient fields are never columns. A key field skipped here leaves the table
                // without a key.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || field.isAnnotationPresent(Transient.class)) {
                    continue;
                }
                Kind kind = Kind.of(field.getType());
                // A field of unsupported type is dropped. The warning is written only when it was
                // explicitly marked @Column or chosen as the key, and in the key case the table
                // ends up keyless.
                if (kind == null) {
                    if (field.isAnnotationPresent(Column.class) || field.equals(idField)) {
                        Log.w(TAG, entityType.getName() + "." + field.getName()
                                + ": type " + field.getType().getName() + " can't be a column, skipped");
                    }
                    continue;
                }
                // Needed so private fields can be read and written by get, read and
                // setGeneratedId.
                field.setAccessible(true);
                ColumnInfo column = new ColumnInfo(field, columnNameOf(field), kind);
                if (field.equals(idField)) {
                    idColumn = column;
                } else {
                    // Remove-then-put lets a later declaration replace an earlier one with the
                    // same column name and moves it to the end. If A declares name and subclass B
                    // also maps a field to name, B's field is kept and placed after A's other
                    // columns.
                    others.remove(column.name);
                    others.put(column.name, column);
                }
            }
        }
        this.id = idColumn;
        // For example, a long id with no @NoAutoIncrement gives AUTOINCREMENT, while a String id
        // or an int id marked @NoAutoIncrement does not.
        this.autoIncrement = idColumn != null && (idColumn.kind == Kind.INT || idColumn.kind == Kind.LONG)
                && !idColumn.field.isAnnotationPresent(NoAutoIncrement.class);
        if (idColumn != null) {
            // Drops an ordinary field whose column name collides with the key's, so the key column
            // appears only once.
            others.remove(idColumn.name);
        }
        this.columns = new ArrayList<>(others.values());
        // The key goes into byName first; columns cannot overwrite it because any name collision
        // was already removed above.
        if (idColumn != null) {
            byName.put(idColumn.name, idColumn);
        }
        for (ColumnInfo column : columns) {
            byName.put(column.name, column);
        }

        Constructor<?> noArg = null;
        // RuntimeException is caught as well, so a failure of setAccessible also just leaves the
        // constructor null.
        try {
            noArg = entityType.getDeclaredConstructor();
            noArg.setAccessible(true);
        } catch (NoSuchMethodException | RuntimeException ignored) {
        }
        this.constructor = noArg;
    }

    /**
     * Builds on first use and reuses the result afterwards; each instance is immutable after
     * construction.
     */
    public static TableInfo get(Class<?> entityType) {
        TableInfo info = CACHE.get(entityType);
        if (info == null) {
            info = new TableInfo(entityType);
            CACHE.put(entityType, info);
        }
        return info;
    }

    public static String tableNameOf(Class<?> entityType) {
        Table table = entityType.getAnnotation(Table.class);
        if (table != null && table.name().trim().length() > 0) {
            return table.name().trim();
        }
        return entityType.getName().replace('.', '_').replace('$', '_');
    }

    private static String columnNameOf(Field field) {
        Id id = field.getAnnotation(Id.class);
        if (id != null && id.column().trim().length() > 0) {
            return id.column().trim();
        }
        Column column = field.getAnnotation(Column.class);
        if (column != null && column.column().trim().length() > 0) {
            return column.column().trim();
        }
        return field.getName();
    }

    // hierarchy is superclass first; the most derived declaration wins
    private static Field findIdField(List<Class<?>> hierarchy) {
        // The fallback names are tried in the order "id" then "_id", each over the whole
        // hierarchy. As a result, a superclass field "id" is chosen over a subclass field "_id".
        // The @Id search does not look at @Transient; such a field is later skipped by the
        // constructor loop, leaving no key.
        for (int i = hierarchy.size() - 1; i >= 0; i--) {
            for (Field field : hierarchy.get(i).getDeclaredFields()) {
                if (field.isAnnotationPresent(Id.class) && !Modifier.isStatic(field.getModifiers())) {
                    return field;
                }
            }
        }
        for (String name : new String[]{"id", "_id"}) {
            for (int i = hierarchy.size() - 1; i >= 0; i--) {
                for (Field field : hierarchy.get(i).getDeclaredFields()) {
                    if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())
                            && !field.isAnnotationPresent(Transient.class)) {
                        return field;
                    }
                }
            }
        }
        return null;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean hasId() {
        return id != null;
    }

    public String getIdColumnName() {
        return id == null ? null : id.name;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    /** The key as a bind value; null when there is no key or it is not set (0 for an auto-increment key). */
    public Object getIdValue(Object entity) throws DbException {
        // ColumnInfo.get turns int keys into Long as well, so an auto-increment int or long key
        // holding 0 is returned as null. SQLite then assigns the key, whereas a value of 5 is
        // bound as 5L.
        if (id == null) {
            return null;
        }
        Object value = id.get(entity);
        if (autoIncrement && value instanceof Long && (Long) value == 0L) {
            return null;
        }
        return value;
    }

    public void setGeneratedId(Object entity, long rowId) throws DbException {
        if (id == null) {
            return;
        }
        try {
            // Only int and long keys, boxed or primitive, are written; other key types are left
            // unchanged. An int key keeps only the low 32 bits of the row id.
            Class<?> type = id.field.getType();
            if (type == int.class || type == Integer.class) {
                id.field.set(entity, (int) rowId);
            } else if (type == long.class || type == Long.class) {
                id.field.set(entity, rowId);
            }
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    /** Column name to bind value, in table order; the key first when included. */
    public LinkedHashMap<String, Object> getValues(Object entity, boolean withId) throws DbException {
        // The key comes first when withId is set and a key exists, followed by the columns in
        // declaration order. Each value is converted by ColumnInfo.get, so an int becomes Long and
        // a boolean becomes 1L or 0L.
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        if (withId && id != null) {
            values.put(id.name, id.get(entity));
        }
        for (ColumnInfo column : columns) {
            values.put(column.name, column.get(entity));
        }
        return values;
    }

    public String getCreateTableSql() throws DbException {
        // A table needs at least one column, so an entity with neither a key nor a column fails
        // here.
        if (id == null && columns.isEmpty()) {
            throw new DbException("entity " + entityType.getName() + " has no column");
        }
        // For an entity class t with a long id and a String name this builds CREATE TABLE IF NOT
        // EXISTS "t" ("id" INTEGER PRIMARY KEY AUTOINCREMENT, "name" TEXT).
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(tableName)).append(" (");
        boolean first = true;
        if (id != null) {
            sql.append(quote(id.name)).append(' ').append(id.kind.sqlType).append(" PRIMARY KEY");
            if (autoIncrement) {
                sql.append(" AUTOINCREMENT");
            }
            first = false;
        }
        for (ColumnInfo column : columns) {
            if (!first) {
                sql.append(", ");
            }
            sql.append(quote(column.name)).append(' ').append(column.kind.sqlType);
            first = false;
        }
        return sql.append(')').toString();
    }

    /** Reads the rows of the cursor (at most max when max > 0) into new entities; columns without a field are ignored. */
    public List<Object> readAll(Cursor cursor, int max) throws DbException {
        List<Object> result = new ArrayList<>();
        // Cursor columns are resolved once, not once per row. An exact name match is tried first,
        // then a case-insensitive one, so a column ID still fills field id; an unmatched column
        // stays null and is skipped.
        int count = cursor.getColumnCount();
        ColumnInfo[] targets = new ColumnInfo[count];
        for (int i = 0; i < count; i++) {
            String name = cursor.getColumnName(i);
            ColumnInfo column = byName.get(name);
            if (column == null) {
                for (ColumnInfo candidate : byName.values()) {
                    if (candidate.name.equalsIgnoreCase(name)) {
                        column = candidate;
                        break;
                    }
                }
            }
            targets[i] = column;
        }
        // The max check comes before moveToNext, so the cursor is not advanced past the last row
        // taken. Zero or a negative max reads every remaining row.
        while ((max <= 0 || result.size() < max) && cursor.moveToNext()) {
            // Each row gets a fresh instance; fields with no matching column keep whatever the
            // construction gave them.
            Object entity = newInstance();
            for (int i = 0; i < count; i++) {
                if (targets[i] != null) {
                    targets[i].read(entity, cursor, i);
                }
            }
            result.add(entity);
        }
        return result;
    }

    private Object newInstance() throws DbException {
        try {
            if (constructor != null) {
                return constructor.newInstance();
            }
            // no no-arg constructor (e.g. LocalMessageInfo): allocate without running one
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Method allocate = unsafeClass.getMethod("allocateInstance", Class.class);
            return allocate.invoke(theUnsafe.get(null), entityType);
        } catch (Exception e) {
            throw new DbException("can't instantiate " + entityType.getName(), e);
        }
    }

    /** A value as SQLite stores it: Boolean as 1/0, Date as milliseconds, char as text. */
    public static Object toBindValue(Object value) {
        // true becomes 1L and false becomes 0L, matching what ColumnInfo.read accepts back. A Date
        // becomes its epoch milliseconds. Character and Enum values are bound by toString, which
        // for an enum is its name unless toString is overridden.
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    public static String quote(String name) {
        // Wraps the name in double quotes and doubles any inner quote, so a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Each Kind carries the declared SQL type used in getCreateTableSql and drives the conversion
     * in ColumnInfo.get and read.
     */
    private enum Kind {
        STRING("TEXT"), INT("INTEGER"), LONG("INTEGER"), SHORT("INTEGER"), BYTE("INTEGER"),
        BOOLEAN("INTEGER"), DATE("INTEGER"), DOUBLE("REAL"), FLOAT("REAL"), BLOB("BLOB");

        final String sqlType;

        Kind(String sqlType) {
            this.sqlType = sqlType;
        }

        /**
         * Classes are compared exactly, so a subclass of Date or any other type returns null, and
         * that field is then not a column.
         */
        static Kind of(Class<?> type) {
            if (type == String.class) {
                return STRING;
            } else if (type == int.class || type == Integer.class) {
                return INT;
            } else if (type == long.class || type == Long.class) {
                return LONG;
            } else if (type == short.class || type == Short.class) {
                return SHORT;
            } else if (type == byte.class || type == Byte.class) {
                return BYTE;
            } else if (type == boolean.class || type == Boolean.class) {
                return BOOLEAN;
            } else if (type == double.class || type == Double.class) {
                return DOUBLE;
            } else if (type == float.class || type == Float.class) {
                return FLOAT;
            } else if (type == byte[].class) {
                return BLOB;
            } else if (type == Date.class) {
                return DATE;
            }
            return null;
        }
    }

    private static final class ColumnInfo {
        final Field field;
        final String name;
        final Kind kind;

        ColumnInfo(Field field, String name, Kind kind) {
            this.field = field;
            this.name = name;
            this.kind = kind;
        }

        /**
         * Narrow integers are widened to Long and float to Double, so a short 7 is bound as 7L.
         * Boolean and Date go through toBindValue, and null stays null.
         */
        Object get(Object entity) throws DbException {
            try {
                Object value = field.get(entity);
                if (value == null) {
                    return null;
                }
                switch (kind) {
                    case INT:
                    case SHORT:
                    case BYTE:
                        return ((Number) value).longValue();
                    case FLOAT:
                        return ((Number) value).doubleValue();
                    default:
                        return toBindValue(value);
                }
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        void read(Object entity, Cursor cursor, int index) throws DbException {
            try {
                // A SQL NULL sets boxed fields to null; primitive fields keep their current value
                // because null cannot be stored in them.
                if (cursor.isNull(index)) {
                    if (!field.getType().isPrimitive()) {
                        field.set(entity, null);
                    }
                    return;
                }
                Object value;
                switch (kind) {
                    case STRING:
                        // Text stored as a BLOB is decoded as UTF-8 instead of being passed to
                        // getString.
                        value = cursor.getType(index) == Cursor.FIELD_TYPE_BLOB
                                ? new String(cursor.getBlob(index), "UTF-8") : cursor.getString(index);
                        break;
                    case INT:
                        value = cursor.getInt(index);
                        break;
                    case LONG:
                        value = cursor.getLong(index);
                        break;
                    case SHORT:
                        value = cursor.getShort(index);
                        break;
                    case BYTE:
                        // The value is read as int and narrowed, so 300 becomes 44.
                        value = (byte) cursor.getInt(index);
                        break;
                    case BOOLEAN:
                        value = readBoolean(cursor, index);
                        break;
                    case DOUBLE:
                        value = cursor.getDouble(index);
                        break;
                    case FLOAT:
                        value = cursor.getFloat(index);
                        break;
                    case BLOB:
                        // Text stored where a BLOB is expected is turned into its UTF-8 bytes.
                        value = cursor.getType(index) == Cursor.FIELD_TYPE_BLOB
                                ? cursor.getBlob(index) : cursor.getString(index).getBytes("UTF-8");
                        break;
                    case DATE:
                        value = new Date(cursor.getLong(index));
                        break;
                    default:
                        return;
                }
                field.set(entity, value);
            } catch (Exception e) {
                throw new DbException("can't read column " + name + " into "
                        + field.getDeclaringClass().getName() + "." + field.getName(), e);
            }
        }

        // 1/0 as the ORM writes it, or "true"/"false" as some raw SQL of the project writes it
        private static boolean readBoolean(Cursor cursor, int index) {
            // Integers and floats are true when non-zero. Text is true for "true" in any case or
            // any non-zero number: "2" is true, while "0.0", "no" and unparsable text are false.
            switch (cursor.getType(index)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    return cursor.getLong(index) != 0;
                case Cursor.FIELD_TYPE_FLOAT:
                    return cursor.getDouble(index) != 0;
                default:
                    String text = cursor.getString(index);
                    if (text == null) {
                        return false;
                    }
                    text = text.trim().toLowerCase(Locale.ROOT);
                    if ("true".equals(text)) {
                        return true;
                    }
                    try {
                        return Double.parseDouble(text) != 0;
                    } catch (NumberFormatException e) {
                        return false;
                    }
            }
        }
    }
}
