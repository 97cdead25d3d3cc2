/*
 * Wraps Context and PackageManager lookups for the app's own package, returning "", 0 or null
 * instead of throwing when the context is null or the package info can't be found.
 */
package im.xinda.youdu.sdk.lib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {

    public static String getPackageName(Context context) {
        if (context == null) {
            return "";
        }
        return context.getPackageName();
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // versionName may be unset in the manifest, so null is mapped to "" like missing package
        // info.
        if (info == null || info.versionName == null) {
            return "";
        }
        return info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        if (info == null) {
            return 0;
        }
        // Reads the int versionCode field; 0 signals that no package info was available.
        return info.versionCode;
    }

    public static String getPackageDataDir(Context context) {
        if (context == null) {
            return null;
        }
        String dataDir = context.getApplicationInfo().dataDir;
        if (dataDir == null) {
            // Falls back to the parent of the files directory, which sits inside the app's data
            // directory.
            dataDir = context.getFilesDir().getParent();
        }
        return dataDir;
    }

    private static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            // Flags 0 request only the basic fields, which include the version name and code read
            // above.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
