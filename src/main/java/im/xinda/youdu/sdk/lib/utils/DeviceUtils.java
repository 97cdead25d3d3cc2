/*
 * Provides a per-install device id and a random install UUID. Both are cached in volatile statics
 * and persisted in the DeviceInfo SharedPreferences, and a Build.MODEL check is included. getImei
 * tries the IMEI, then ANDROID_ID, then a random UUID, and stores the first usable one. Later
 * calls return the stored value, so the id stays stable even if the phone permission or OS version
 * changes. The private readers return null instead of throwing.
 */
package im.xinda.youdu.sdk.lib.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class DeviceUtils {
    private static final String PREFS_NAME = "DeviceInfo";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_FIRST_UUID = "firstUUID";
    // known bogus ANDROID_ID shared by many old devices
    private static final String BAD_ANDROID_ID = "9774d56d682e549c";

    /**
     * Volatile so the unsynchronized getDeviceIdFromLocal sees values that getImei sets under the
     * class lock.
     */
    private static volatile String deviceId;
    private static volatile String firstUUID;

    /**
     * device id saved by a previous getImei call, or null if none yet.
     */
    public static String getDeviceIdFromLocal(Context context) {
        if (deviceId != null) {
            return deviceId;
        }
        if (context == null) {
            return null;
        }
        // Reads the preference written by getImei; an empty stored string counts as absent.
        String id = getPrefs(context).getString(KEY_DEVICE_ID, null);
        if (!StringUtils.isEmptyOrNull(id)) {
            deviceId = id;
            return id;
        }
        return null;
    }

    /**
     * stable id of this device: IMEI when readable, else ANDROID_ID, else a random uuid; persisted on first use.
     */
    public static synchronized String getImei(Context context) {
        // Runs under the class lock, so concurrent first calls cannot each save a different random
        // id; a saved id is returned even if the IMEI has become readable since.
        String id = getDeviceIdFromLocal(context);
        if (id != null) {
            return id;
        }
        if (context == null) {
            // With no context nothing is read, saved or cached, so a later call with a context
            // still computes and stores the id.
            return "";
        }
        id = readTelephonyId(context);
        if (StringUtils.isEmptyOrNull(id)) {
            id = readAndroidId(context);
        }
        if (StringUtils.isEmptyOrNull(id)) {
            // The random fallback is 32 hex characters with the dashes removed.
            id = UUID.randomUUID().toString().replace("-", "");
        }
        // commit() writes synchronously, so the id is on disk before it is returned.
        getPrefs(context).edit().putString(KEY_DEVICE_ID, id).commit();
        deviceId = id;
        return id;
    }

    /**
     * random uuid generated the first time it is asked for and kept for the app's lifetime on this device.
     */
    public static synchronized String getFirstUUIDFrom(Context context) {
        if (firstUUID != null) {
            return firstUUID;
        }
        String uuid = null;
        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            uuid = prefs.getString(KEY_FIRST_UUID, null);
            if (StringUtils.isEmptyOrNull(uuid)) {
                uuid = UUID.randomUUID().toString();
                // Stored with its dashes, unlike the device id fallback.
                prefs.edit().putString(KEY_FIRST_UUID, uuid).commit();
            }
        } else {
            // Cached only in memory; later calls return it even when they pass a context, so in
            // this process it is never persisted and changes on the next start.
            uuid = UUID.randomUUID().toString();
        }
        firstUUID = uuid;
        return uuid;
    }

    public static boolean isOtherDevice(Context context, String otherDeviceId) {
        if (StringUtils.isEmptyOrNull(otherDeviceId)) {
            return false;
        }
        // Comparison ignores case; a null or empty other id never counts as another device.
        return !otherDeviceId.equalsIgnoreCase(getImei(context));
    }

    public static boolean isDevice(String... models) {
        String model = Build.MODEL;
        // A null list gives false; null entries in it never match.
        if (model == null || models == null) {
            return false;
        }
        for (String m : models) {
            if (model.equalsIgnoreCase(m)) {
                return true;
            }
        }
        return false;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
    private static String readTelephonyId(Context context) {
        // non-privileged apps can no longer read the IMEI from Android 10 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null;
        }
        // Checked up front because reading the device id without READ_PHONE_STATE raises a
        // SecurityException.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return null;
            }
            String id = tm.getDeviceId();
            // Blank or all-zero values, such as "000000000000000", are treated as unreadable so
            // getImei falls back to ANDROID_ID.
            if (id == null || id.trim().length() == 0 || id.matches("0+")) {
                return null;
            }
            return id.trim();
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("HardwareIds")
    private static String readAndroidId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Rejects the known shared value and all-zero ids, so getImei moves on to a random
            // uuid.
            if (id == null || id.length() == 0 || BAD_ANDROID_ID.equals(id) || id.matches("0+")) {
                return null;
            }
            return id;
        } catch (Exception e) {
            return null;
        }
    }
}
