package im.xinda.youdu.sdk.lib.xutils.db.table;

import java.util.HashMap;

/**
 * One row of a free-form query, column name to value as text. The numeric getters parse that
 * text, so they throw NumberFormatException for a NULL (absent) value: check {@link #isEmpty} first.
 */
public class DbModel {
    /**
     * Keyed by exact column name; adding a name that is already present replaces its earlier
     * value.
     */
    private final HashMap<String, String> dataMap = new HashMap<>();

    public void add(String columnName, String value) {
        dataMap.put(columnName, value);
    }

    public String getString(String columnName) {
        return dataMap.get(columnName);
    }

    public int getInt(String columnName) {
        return Integer.parseInt(dataMap.get(columnName));
    }

    public long getLong(String columnName) {
        return Long.parseLong(dataMap.get(columnName));
    }

    /** "1" or "true" (any case) is true; NULL is false. */
    public boolean getBoolean(String columnName) {
        String value = dataMap.get(columnName);
        if (value == null) {
            return false;
        }
        // Surrounding spaces are ignored, so " 1 " is true, while "yes" or "2" is false.
        value = value.trim();
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /** True when the column is absent, NULL or the empty string. */
    public boolean isEmpty(String columnName) {
        String value = dataMap.get(columnName);
        return value == null || value.length() == 0;
    }
}
