/*
 * String helpers with null-tolerant comparisons, plus a small query-string parser that reads the
 * uuid and client type from scanned login QR code text.
 */
package im.xinda.youdu.sdk.lib.utils;

import java.util.Locale;

public class StringUtils {

    private static final String[] UUID_KEYS = {"uuid"};
    private static final String[] LOGIN_TYPE_KEYS = {"ctype", "type"};

    public static boolean isEmptyOrNull(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEqualCaseInsensitive(String a, String b) {
        if (a == null || b == null) {
            // Two nulls are equal; a null and a non-null string are not.
            return a == b;
        }
        return a.equalsIgnoreCase(b);
    }

    public static int indexOfIgnoreCase(String str, String search) {
        if (str == null || search == null) {
            return -1;
        }
        // Both sides are lowercased with Locale.ROOT, so the result does not depend on the device
        // language; the index refers to the lowercased text.
        return str.toLowerCase(Locale.ROOT).indexOf(search.toLowerCase(Locale.ROOT));
    }

    /**
     * uuid carried by a scanned login qrcode, e.g. "...?uuid=xxx&ctype=1"; null if absent.
     */
    public static String getUUID(String content) {
        String uuid = getParam(content, UUID_KEYS);
        return isEmptyOrNull(uuid) ? null : uuid;
    }

    /**
     * client type carried by a scanned login qrcode; -1 if absent or not a number.
     */
    public static int getLoginType(String content) {
        String type = getParam(content, LOGIN_TYPE_KEYS);
        if (isEmptyOrNull(type)) {
            return -1;
        }
        try {
            return Integer.parseInt(type.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String getParam(String content, String[] keys) {
        if (isEmptyOrNull(content)) {
            return null;
        }
        String query = content.trim();
        // Everything after the first '?' is the query; without a '?' the whole text is parsed, so
        // "uuid=ab&ctype=2" also works.
        int start = query.indexOf('?');
        if (start >= 0) {
            query = query.substring(start + 1);
        }
        // A fragment is cut off, so "ctype=1#x" yields "1".
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        String[] pairs = query.split("&");
        // Keys are tried in array order, so "ctype" wins over "type" wherever each appears; for
        // one key, the first matching pair wins.
        for (String key : keys) {
            for (String pair : pairs) {
                int eq = pair.indexOf('=');
                // Skips pairs without '=' and pairs with an empty name such as "=x".
                if (eq <= 0) {
                    continue;
                }
                if (key.equalsIgnoreCase(pair.substring(0, eq).trim())) {
                    return pair.substring(eq + 1).trim();
                }
            }
        }
        return null;
    }
}
