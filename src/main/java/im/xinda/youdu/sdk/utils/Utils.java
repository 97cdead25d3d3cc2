/*
 * Collects static helpers used across the SDK; most read Android services or resources and fall
 * back to the application context from YDApiClient when no context is given. The groups share no
 * state: unit and screen metrics, keyboard and vibration, network and device checks, build edition
 * and version comparison, group and user helpers backed by the model manager, text and SQL LIKE
 * formatting, URL parameter editing around the identify-token placeholder, server file paths,
 * local file naming, a blocking downloader, and AMap address text. The URL helpers build on
 * appendRaw and hasParam, and processUrl chains them so the placeholder ends up in encoded form
 * before lang and devtype are added.
 */
package im.xinda.youdu.sdk.utils;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeAddress;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.CommonConfig;
import im.xinda.youdu.sdk.item.UISimpleUserInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.PackageUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.YDHttpResponse;
import im.xinda.youdu.sdk.model.YDStateModel;
import im.xinda.youdu.sdk.model.YDURL;
import im.xinda.youdu.sdk.segment.AudioSegment;
import im.xinda.youdu.sdk.segment.FileSegment;
import im.xinda.youdu.sdk.segment.ImageSegment;
import im.xinda.youdu.sdk.segment.MsgSegmentBase;
import im.xinda.youdu.sdk.segment.VideoSegment;
import im.xinda.youdu.sdk.storage.YDAccountInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the SDK and the app: screen units, keyboard, network state,
 * formatting, URLs, files, search keys, version checks.
 */
public class Utils {

    // app edition, from <meta-data android:name="YOUDU_USER_TYPE"> of the application
    public static final String META_USER_TYPE = "YOUDU_USER_TYPE";
    /**
     * getUserType lower-cases the meta-data value, so it is compared with these lower-case names;
     * an unknown value makes all three is-type checks false.
     */
    public static final String USER_TYPE_PUBLISH = "publish";
    public static final String USER_TYPE_CUSTOM = "custom";
    public static final String USER_TYPE_INTERNAL = "internal";

    // placeholder a web page url carries for the identify token; replaced just before loading
    public static final String TOKEN_REPLACE_KEY = "$token$";
    /**
     * Same placeholder with each '$' percent-encoded as %24; processUrl rewrites the plain form
     * into this one.
     */
    public static final String TOKEN_REPLACE_KEY_ENCODED = "%24token%24";

    public static final int DEFAULT_HIGHLIGHT_COLOR = TouchableSpan.DEFAULT_LEFT_TEXT_COLOR;
    /**
     * Opaque orange used only by highlightSuffix.
     */
    private static final int SUFFIX_HIGHLIGHT_COLOR = Color.argb(255, 255, 119, 0);
    /**
     * Group size cap used when the server sends no positive value.
     */
    private static final int DEFAULT_CREATE_GROUP_SIZE = 500;
    /**
     * devtype value for page urls; DEVICE_TYPE_ANALYTICS is the devType value for analytics urls.
     */
    private static final String DEVICE_TYPE_MOBILE = "mobile";
    private static final String DEVICE_TYPE_ANALYTICS = "android";

    private static final Pattern ALL_DIGITAL = Pattern.compile("^\\d+$");
    /**
     * A leading URI scheme such as "http:" or "mailto:"; toFullUrl also checks whether the match
     * is really host:port.
     */
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.\\-]*:");
    /**
     * Plain filename parameter: group 2 holds a quoted value without its quotes, and group 1 holds
     * the whole value.
     */
    private static final Pattern CONTENT_DISPOSITION_NAME = Pattern.compile(
            "filename\\s*=\\s*(\"([^\"]*)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Extended filename* parameter of the form charset'lang'value: group 1 is the charset
     * (possibly empty), group 2 the percent-encoded name.
     */
    private static final Pattern CONTENT_DISPOSITION_NAME_EXT = Pattern.compile(
            "filename\\*\\s*=\\s*([^']*)'[^']*'([^;\\s]+)", Pattern.CASE_INSENSITIVE);

    private static Context appContext() {
        // Used whenever a caller passes no context, so those paths depend on YDApiClient already
        // holding one.
        return YDApiClient.INSTANCE.getContext();
    }

    // ------------------------------------------------------------------ screen and units

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dp at
        // density 2.75 is 27.5 + 0.5, giving 28 px.
        return (int) (dpValue * density(context) + 0.5f);
    }

    public static int dip2px(Context context, int dpValue) {
        return dip2px(context, (float) dpValue);
    }

    public static int px2dip(Context context, float pxValue) {
        // Inverse of dip2px with the same rounding: 28 px at density 2.75 is about 10.18 + 0.5,
        // giving 10 dp.
        return (int) (pxValue / density(context) + 0.5f);
    }

    public static int px2dip(Context context, int pxValue) {
        return px2dip(context, (float) pxValue);
    }

    // float: the callers pass it as a text size (Kotlin callers need Float)
    public static float sp2px(Context context, float spValue) {
        // The value is rounded to whole pixels by the int cast and then widened back to float.
        return (int) (spValue * metrics(context).scaledDensity + 0.5f);
    }

    public static float sp2px(Context context, int spValue) {
        return sp2px(context, (float) spValue);
    }

    private static DisplayMetrics metrics(Context context) {
        // A null context falls back to the application context.
        Context c = context != null ? context : appContext();
        return c.getResources().getDisplayMetrics();
    }

    private static float density(Context context) {
        return metrics(context).density;
    }

    public static int getDeviceWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        return metrics(context).heightPixels;
    }

    /**
     * Full height of the display, including status and navigation bars.
     */
    @SuppressWarnings("deprecation")
    public static int getRealHeight(Context context) {
        Context c = context != null ? context : appContext();
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager the metrics height is returned instead.
        if (wm == null) {
            return getDeviceHeight(c);
        }
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getRealSize reports the whole display, unlike the display metrics that getDeviceHeight
        // reads.
        display.getRealSize(size);
        return size.y;
    }

    public static int getStatusBarHeight(Context context) {
        Context c = context != null ? context : appContext();
        // Looks up the framework's status_bar_height dimension by name; 24 dp is the fallback when
        // it is not found (id 0).
        int id = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return c.getResources().getDimensionPixelSize(id);
        }
        return dip2px(c, 24);
    }

    /**
     * Rectangle of view on screen, in the coordinates of a window below the status bar.
     */
    public static Rect getViewRect(Context context, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Subtracting the status bar height moves the on-screen y into the coordinates of a window
        // laid out below the status bar; x is unchanged.
        int top = location[1] - getStatusBarHeight(context);
        return new Rect(location[0], top, location[0] + view.getWidth(), top + view.getHeight());
    }

    /**
     * Width in pixels of text drawn with the paint of textView.
     */
    public static float getTextLength(TextView textView, String text) {
        if (textView == null || text == null) {
            return 0;
        }
        // Measures a single line with the view's current paint (font, size, spacing); wrapping is
        // not considered.
        return textView.getPaint().measureText(text);
    }

    /**
     * findViewById that returns null instead of throwing when the view is missing or of another type.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T securityFindViewById(View parent, int id) {
        if (parent == null) {
            return null;
        }
        try {
            return (T) parent.findViewById(id);
        } catch (ClassCastException e) {
            Logger.error("securityFindViewById: " + e);
            return null;
        }
    }

    /**
     * Unchecked cast, e.g. of a RecyclerView.ViewHolder to the holder class of its view type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T forceTransform(Object object) {
        return (T) object;
    }

    // ------------------------------------------------------------------ keyboard and focus

    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the view's window token, so the view must be attached; flags 0 hide the
            // keyboard even if it was shown explicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        // Focus is enabled and requested first, because showSoftInput acts on the focused view.
        viewGetFocus(view);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void viewGetFocus(View view) {
        if (view == null) {
            return;
        }
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    public static void vibrator(long milliseconds) {
        // Zero or negative durations do nothing; vibrator errors are logged and swallowed.
        if (milliseconds <= 0) {
            return;
        }
        try {
            Vibrator vibrator = (Vibrator) appContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }
            // From Android O the one-shot VibrationEffect is used at default amplitude; older
            // systems take the plain duration call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(milliseconds);
            }
        } catch (Exception e) {
            Logger.error("vibrator: " + e);
        }
    }

    // ------------------------------------------------------------------ device and app state

    public static boolean isNetworkConnected() {
        // Checks the currently active network only, through the application context.
        NetworkInfo info = activeNetwork(appContext());
        return info != null && info.isConnected();
    }

    public static boolean isWiFiActive(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Wi-Fi counts only when it is the active, connected network.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when the data connection in use is the mobile (cellular) network.
     */
    public static boolean isMobileAvailable() {
        NetworkInfo info = activeNetwork(appContext());
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork(Context context) {
        // A null context, or any exception from the system service, yields null, which every
        // caller here treats as no connection.
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            Logger.error("activeNetwork: " + e);
            return null;
        }
    }

    public static boolean isAppOnForeground() {
        Context context = appContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // getRunningAppProcesses may return null; only the process whose name equals the package
        // name is checked, so a separately named process of the app does not count.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (packageName.equals(process.processName)) {
                // Only IMPORTANCE_FOREGROUND counts; any lower importance, such as merely visible,
                // yields false.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isScreenLocked() {
        Context context = appContext();
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A locked keyguard or a non-interactive (screen off) device both count as locked.
        if (km != null && km.isKeyguardLocked()) {
            return true;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && !pm.isInteractive();
    }

    public static boolean isInstalled(Context context, String packageName) {
        if (context == null || StringUtils.isEmptyOrNull(packageName)) {
            return false;
        }
        try {
            // Flags 0 only asks whether the package exists; NameNotFoundException gives false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * "Allow mock locations" developer setting (only exists before Android 6).
     */
    @SuppressWarnings("deprecation")
    public static boolean isMockLocationEnabled(Context context) {
        // From Android 6 (M) the answer is always false without reading settings; before that, any
        // value other than "0", null included, counts as enabled.
        if (context == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return false;
        }
        try {
            return !"0".equals(Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ALLOW_MOCK_LOCATION));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isMockLocation(AMapLocation location) {
        if (location == null) {
            return false;
        }
        // A simulation error code or a bad trust level from AMap decides first; otherwise the
        // platform mock flag is consulted.
        if (location.getErrorCode() == AMapLocation.ERROR_CODE_FAILURE_SIMULATION_LOCATION
                || location.getTrustedLevel() == AMapLocation.TRUSTED_LEVEL_BAD) {
            return true;
        }
        return isFromMockProvider(location);
    }

    @SuppressWarnings("deprecation")
    private static boolean isFromMockProvider(Location location) {
        // Android 12 (S) replaced isFromMockProvider with isMock.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return location.isMock();
        }
        return location.isFromMockProvider();
    }

    /**
     * Syncs the cookies of the X5 web engine to storage so web apps keep their sessions.
     */
    public static void synCookies(Context context) {
        if (context == null) {
            return;
        }
        // Throwable is caught so a missing or failing X5 engine only logs; the sync manager is
        // created before its getInstance is called.
        try {
            com.tencent.smtt.sdk.CookieSyncManager.createInstance(context.getApplicationContext());
            com.tencent.smtt.sdk.CookieManager cookieManager = com.tencent.smtt.sdk.CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeExpiredCookie();
            cookieManager.flush();
            com.tencent.smtt.sdk.CookieSyncManager.getInstance().sync();
        } catch (Throwable t) {
            Logger.error("synCookies: " + t);
        }
    }

    // ------------------------------------------------------------------ app edition and upgrade

    /**
     * Edition of this build: "publish" (default), "custom" (branded build) or "internal".
     */
    public static String getUserType(Context context) {
        // A null context means the application context.
        Context c = context != null ? context : appContext();
        try {
            ApplicationInfo info = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null) {
                Object value = meta.get(META_USER_TYPE);
                if (value != null && value.toString().trim().length() > 0) {
                    // Trimmed and lower-cased, so " Custom " reads as "custom"; an empty value or
                    // any exception falls back to publish.
                    return value.toString().trim().toLowerCase(Locale.ROOT);
                }
            }
        } catch (Exception e) {
            // no meta-data: published build
        }
        return USER_TYPE_PUBLISH;
    }

    public static boolean isCustomType(Context context) {
        return USER_TYPE_CUSTOM.equals(getUserType(context));
    }

    public static boolean isAppInternalEdition(Context context) {
        return USER_TYPE_INTERNAL.equals(getUserType(context));
    }

    public static boolean isPublishAndNotCustomType(Context context) {
        // True only for "publish", which also covers builds with no meta-data at all.
        return USER_TYPE_PUBLISH.equals(getUserType(context));
    }

    /**
     * True if the installed version is not older than the one upgradeInfo offers.
     */
    public static boolean isLatestVersion(Context context, UpgradeInfo upgradeInfo) {
        // No upgrade info or no offered version counts as up to date.
        if (upgradeInfo == null || StringUtils.isEmptyOrNull(upgradeInfo.getVersionName())) {
            return true;
        }
        String current = PackageUtils.getVersionName(context != null ? context : appContext());
        // Latest when the offered version is less than or equal to the installed one.
        return compareVersions(upgradeInfo.getVersionName(), current) <= 0;
    }

    /**
     * Compares dotted version names numerically ("3.10.2" > "3.9"); missing parts count as 0.
     */
    public static int compareVersions(String version1, String version2) {
        // Parts split on dots, underscores or dashes are compared as numbers: "3.10.2" against
        // "3.9" gives 3 = 3, then 10 > 9, so 1; "1.0" against "1" gives 0 because a missing part
        // counts as 0.
        String[] a = splitVersion(version1);
        String[] b = splitVersion(version2);
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            long x = i < a.length ? parseVersionPart(a[i]) : 0;
            long y = i < b.length ? parseVersionPart(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static String[] splitVersion(String version) {
        if (version == null) {
            // Null or blank input gives no parts, which compare as all zeros.
            return new String[0];
        }
        String v = version.trim();
        // A single leading v or V is dropped, so "v2.1" equals "2.1".
        if (v.startsWith("v") || v.startsWith("V")) {
            v = v.substring(1);
        }
        return v.length() == 0 ? new String[0] : v.split("[._\\-]");
    }

    private static long parseVersionPart(String part) {
        int end = 0;
        // Reads only the leading digits, at most 18 so the value fits a long: "2rc1" is 2 and
        // "beta" is 0.
        while (end < part.length() && Character.isDigit(part.charAt(end)) && end < 18) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    // ------------------------------------------------------------------ sessions and users

    public static boolean canCreateGroup() {
        CommonConfig config = YDApiClient.INSTANCE.getModelManager().getSettingModel().getCreateGroupConfig();
        // No config means group creation is allowed.
        return config == null || config.isEnable();
    }

    /**
     * Largest number of members a new group may have (the creator included).
     */
    public static int getCreateGroupSize() {
        CommonConfig config = YDApiClient.INSTANCE.getModelManager().getSettingModel().getCreateGroupConfig();
        // A zero or negative configured value is ignored in favour of 500.
        if (config != null && config.getValue() > 0) {
            return config.getValue();
        }
        return DEFAULT_CREATE_GROUP_SIZE;
    }

    /**
     * Hint shown when creating a group failed; code 1 means too many members.
     */
    public static String getCreateMultipleSessionFailureString(int code) {
        if (code == 1) {
            // an Integer fits both a %d and a %s placeholder
            return LanguageUtil.getString(R.string.fs_member_over_limit_unable_to_start_conversation,
                    getCreateGroupSize());
        }
        String failed = LanguageUtil.getString(R.string.failed_to_start_up_conversation);
        // Code 0 gives the bare failure text; any other code except 1 appends the formatted error
        // code after a comma.
        if (code == 0) {
            return failed;
        }
        return failed + "," + LanguageUtil.getString(R.string.fs_error_code, String.valueOf(code));
    }

    public static boolean containOtherEntGid(List<Long> gids) {
        if (gids == null) {
            return false;
        }
        // Null entries are skipped; returns true at the first gid UserInfo.isOtherEnt reports as
        // another enterprise.
        for (Long gid : gids) {
            if (gid != null && UserInfo.isOtherEnt(gid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits gids into (own enterprise, other enterprises).
     */
    public static Pair<ArrayList<Long>, ArrayList<Long>> getPairList(List<Long> gids) {
        ArrayList<Long> mine = new ArrayList<>();
        ArrayList<Long> others = new ArrayList<>();
        // Each list keeps the order of gids; null entries are dropped and a null list gives two
        // empty lists.
        if (gids != null) {
            for (Long gid : gids) {
                if (gid == null) {
                    continue;
                }
                if (UserInfo.isOtherEnt(gid)) {
                    others.add(gid);
                } else {
                    mine.add(gid);
                }
            }
        }
        return new Pair<>(mine, others);
    }

    /**
     * Removes duplicates (and nulls) in place, keeping the first occurrence.
     */
    public static void unique(List<Long> list) {
        if (list == null || list.size() < 2) {
            return;
        }
        // LinkedHashSet keeps first-occurrence order: [3, 1, 3, null, 2] becomes [3, 1, 2]; the
        // list must support clear and addAll.
        LinkedHashSet<Long> set = new LinkedHashSet<>(list);
        set.remove(null);
        list.clear();
        list.addAll(set);
    }

    /**
     * Open id of a user given to web / React pages: "buin_gid".
     */
    public static String convertGidToOpenId(long buin, long gid) {
        // Example: buin 7 and gid 42 give "7_42".
        return buin + "_" + gid;
    }

    /**
     * gid (as a decimal string) of an open id made by convertGidToOpenId; a plain number is returned as is.
     */
    public static String convertOpenIdToGid(String openId) {
        if (openId == null) {
            return "0";
        }
        String id = openId.trim();
        // Takes what follows the last underscore, so "7_42" gives "42"; a plain "42" stays "42",
        // and anything not all digits, or null, gives "0".
        int sep = id.lastIndexOf('_');
        if (sep >= 0) {
            id = id.substring(sep + 1);
        }
        return isAllDigital(id) ? id : "0";
    }

    /**
     * Sorts users in organisation order (sortId, then pinyin of the name); when the server's rule
     * asks to sort by state (YDStateModel.stateSort) online users come first.
     */
    public static void sortUISimpleUserInfo(List<UISimpleUserInfo> list) {
        if (list == null || list.size() < 2) {
            return;
        }
        // Offline states are read once per user before sorting so the comparator does not query
        // the state model on every comparison; the map stays empty when state sorting is off or
        // the lookup fails.
        final Map<Long, Boolean> offline = new HashMap<>();
        try {
            YDStateModel stateModel = YDApiClient.INSTANCE.getModelManager().getStateModel();
            if (stateModel != null && stateModel.stateSort()) {
                for (UISimpleUserInfo info : list) {
                    offline.put(info.getGid(), stateModel.isOffline(info.getGid()));
                }
            }
        } catch (Exception e) {
            Logger.error("sortUISimpleUserInfo: " + e);
        }
        Collections.sort(list, new Comparator<UISimpleUserInfo>() {
            @Override
            public int compare(UISimpleUserInfo a, UISimpleUserInfo b) {
                // An empty map skips the online-first step; a user missing from the map counts as
                // online.
                if (!offline.isEmpty()) {
                    boolean oa = Boolean.TRUE.equals(offline.get(a.getGid()));
                    boolean ob = Boolean.TRUE.equals(offline.get(b.getGid()));
                    if (oa != ob) {
                        return oa ? 1 : -1;
                    }
                }
                if (a.getSortId() != b.getSortId()) {
                    return a.getSortId() < b.getSortId() ? -1 : 1;
                }
                String pa = a.getPinyin() == null ? "" : a.getPinyin();
                String pb = b.getPinyin() == null ? "" : b.getPinyin();
                int c = pa.compareTo(pb);
                if (c != 0) {
                    return c;
                }
                // The gid tie-break makes the order total, so users with equal sortId and pinyin
                // always sort the same way.
                return Long.compare(a.getGid(), b.getGid());
            }
        });
    }

    /**
     * Lower-case pinyin of text for sorting; "" for empty text.
     */
    public static String getPinyinForSort(String text) {
        if (StringUtils.isEmptyOrNull(text)) {
            return "";
        }
        // Leading and trailing spaces are removed first so they do not affect sort order; a null
        // result is turned into "".
        String pinyin = Trans2PinYin.match(text.trim());
        return pinyin == null ? "" : pinyin.toLowerCase(Locale.ROOT);
    }

    // ------------------------------------------------------------------ text

    public static boolean isAllDigital(String text) {
        return text != null && ALL_DIGITAL.matcher(text).matches();
    }

    /**
     * A number too short (under 5 digits) to search phone numbers with.
     */
    public static boolean isAllDigitalAndKeyLengthLess(String key) {
        // Four digits or fewer: "1234" is true, "12345" false, and anything with a non-digit
        // false.
        return isAllDigital(key) && key.length() < 5;
    }

    /**
     * A hidden value such as "****".
     */
    public static boolean isAllStar(String text) {
        if (text == null || text.trim().length() == 0) {
            return false;
        }
        // Whitespace around the stars is ignored, so " *** " counts; blank text does not.
        String t = text.trim();
        for (int i = 0; i < t.length(); i++) {
            if (t.charAt(i) != '*') {
                return false;
            }
        }
        return true;
    }

    /**
     * True for text with nothing worth indexing (only whitespace and invisible characters).
     */
    public static boolean isNoneContentString(String text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Besides Java whitespace, Unicode space characters such as the no-break space, the
            // zero-width space and the byte-order mark count as empty.
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c) && c != '\u200b' && c != '\ufeff') {
                return false;
            }
        }
        return true;
    }

    /**
     * Display length counting CJK and other non-ASCII characters as 2.
     */
    public static int countStringLength(String text) {
        if (text == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            // Counts UTF-16 units: "ab" plus one Chinese character is 1 + 1 + 2 = 4, and a
            // surrogate pair counts as 4.
            length += text.charAt(i) < 0x80 ? 1 : 2;
        }
        return length;
    }

    /**
     * Guesses whether text (e.g. a decoded file name) is mojibake.
     */
    public static boolean isMessyCode(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        int bad = 0;
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            total++;
            // A replacement character or a control character settles it at once; tabs and newlines
            // were already skipped as whitespace.
            if (c == '\ufffd' || (Character.isISOControl(c))) {
                return true;
            }
            Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
            if (c >= 0x80 && (block == Character.UnicodeBlock.LATIN_1_SUPPLEMENT
                    || block == Character.UnicodeBlock.SPECIALS
                    || block == Character.UnicodeBlock.PRIVATE_USE_AREA)) {
                bad++;
            }
        }
        // Otherwise at least 30% of the non-space characters must fall in Latin-1 Supplement,
        // Specials or Private Use: 3 such characters among 10 is enough.
        return total > 0 && bad * 10 >= total * 3;
    }

    /**
     * SQL LIKE argument matching key anywhere; %, _ and \ are escaped (use with escape '\').
     */
    public static String replaceKey(String key) {
        // Example: "50%_a" becomes "%50\%\_a%".
        return "%" + escapeLike(key == null ? "" : key) + "%";
    }

    /**
     * SQL LIKE argument matching a stored number equal to phone, its spaces, dashes and a +86 or 0086 prefix aside.
     */
    public static String replaceKeyForPhone(String phone) {
        if (phone == null) {
            return "";
        }
        // Only spaces and dashes are removed, and only a leading +86 or 0086 is dropped: "+86
        // 12-34" becomes "1234"; no % wildcards are added, so the LIKE must match the whole stored
        // value.
        String number = phone.replace(" ", "").replace("-", "");
        if (number.startsWith("+86")) {
            number = number.substring(3);
        } else if (number.startsWith("0086")) {
            number = number.substring(4);
        }
        return escapeLike(number);
    }

    private static String escapeLike(String s) {
        // Backslashes are doubled first so the escapes added for % and _ are not escaped again.
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * text with the range place highlighted; a long prefix before the match is shortened to "…".
     */
    public static SpannableStringBuilder getHighLightString(String text, Pair<Integer, Integer> place) {
        if (text == null) {
            return new SpannableStringBuilder("");
        }
        if (place == null || place.first == null || place.second == null) {
            return new SpannableStringBuilder(text);
        }
        int start = place.first;
        int end = place.second;
        final int keep = 8;
        // Only a match starting after 12 characters is shortened, keeping 8 characters of context:
        // start 20 and end 24 cut the first 12 characters, and the one-character "…" shifts the
        // range to 9..13.
        if (start > keep + 4) {
            int cut = start - keep;
            text = "…" + text.substring(cut);
            start = start - cut + 1;
            end = end - cut + 1;
        }
        return highlight(text, start, end, DEFAULT_HIGHLIGHT_COLOR);
    }

    /**
     * text cut to maxLength characters, with the range place in color.
     */
    public static SpannableStringBuilder getHighLightString(String text, Pair<Integer, Integer> place, int maxLength, int color) {
        if (text == null) {
            text = "";
        }
        // Text is cut before highlighting; highlight clamps the range to the shorter text, so a
        // match wholly past maxLength shows no colour.
        if (maxLength > 0 && text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }
        if (place == null || place.first == null || place.second == null) {
            return new SpannableStringBuilder(text);
        }
        return highlight(text, place.first, place.second, color);
    }

    /**
     * name followed by suffix (e.g. "·Enterprise") in the highlight colour.
     */
    public static CharSequence highlightSuffix(String name, String suffix) {
        String n = name == null ? "" : name;
        String s = suffix == null ? "" : suffix;
        // The coloured range begins right after name, so an empty suffix gives no span.
        return highlight(n + s, n.length(), n.length() + s.length(), SUFFIX_HIGHLIGHT_COLOR);
    }

    private static SpannableStringBuilder highlight(String text, int start, int end, int color) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // The range is clamped to the text; an empty or inverted range returns the text unstyled.
        start = Math.max(0, start);
        end = Math.min(text.length(), end);
        if (start < end) {
            ssb.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    /**
     * Opaque colour carrying the low 24 bits of value (invisible trace marks of the watermark).
     */
    public static int value2Color(long value) {
        // Alpha is forced to 255 and the rest is value's low 24 bits: 0x12345678 gives 0xFF345678.
        return 0xFF000000 | (int) (value & 0xFFFFFF);
    }

    // ------------------------------------------------------------------ formatting

    /**
     * Compact size for file bubbles: "12B", "356KB", "1.2MB", "1.5GB".
     */
    public static String toMbOrKb(int size) {
        // Negative sizes show as 0B; the KB tier rounds to a whole number (1300 bytes is 1.27,
        // shown as "1KB") while MB and GB keep one decimal, and Locale.US keeps the decimal point
        // a dot.
        long bytes = size < 0 ? 0 : size;
        if (bytes >= 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fGB", bytes / (1024f * 1024f * 1024f));
        }
        if (bytes >= 1024L * 1024) {
            return String.format(Locale.US, "%.1fMB", bytes / (1024f * 1024f));
        }
        if (bytes >= 1024) {
            return String.format(Locale.US, "%.0fKB", bytes / 1024f);
        }
        return bytes + "B";
    }

    /**
     * Size as "number unit" with one space: "0 B", "12.5 KB", "1.2 MB", "3.0 GB".
     */
    public static String getSizeTip(long size) {
        // Same thresholds as toMbOrKb, but every tier above bytes keeps one decimal: 1536 gives
        // "1.5 KB".
        double bytes = size < 0 ? 0 : size;
        if (bytes >= 1024d * 1024 * 1024) {
            return String.format(Locale.US, "%.1f GB", bytes / (1024d * 1024 * 1024));
        }
        if (bytes >= 1024d * 1024) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024d * 1024));
        }
        if (bytes >= 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024d);
        }
        return String.format(Locale.US, "%d B", (long) bytes);
    }

    /**
     * Duration in seconds as "mm:ss", or "h:mm:ss" from an hour on.
     */
    public static String getTimeTip(int seconds) {
        // Negative input counts as 0: 65 gives "01:05", and 3725 gives "1:02:05" with the hour not
        // padded.
        int s = Math.max(0, seconds);
        int hour = s / 3600;
        int minute = s % 3600 / 60;
        int second = s % 60;
        if (hour > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hour, minute, second);
        }
        return String.format(Locale.US, "%02d:%02d", minute, second);
    }

    /**
     * Number of days in month (1-12) of year.
     */
    public static int getDaysByYearMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current date and time so only year and month decide; Calendar months
        // are 0-based, hence month - 1, and February 2024 gives 29.
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Pages needed for total items, pageSize per page.
     */
    public static int getPageSize(int total, int pageSize) {
        if (total <= 0 || pageSize <= 0) {
            return 0;
        }
        // Ceiling division: 101 items at 20 per page give 6 pages; zero or negative input gives 0.
        return (total + pageSize - 1) / pageSize;
    }

    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        // Both dates are read in the default time zone of Calendar.getInstance().
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    // ------------------------------------------------------------------ digests and json

    /**
     * Lower-case hex SHA-1 of the UTF-8 bytes of text.
     */
    public static String sha1(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        // Null text is hashed as empty; each byte becomes two lower-case hex digits, 40 characters
        // in all.
        byte[] bytes = digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Copies the entries of json, read as longs, into map.
     */
    public static void jsonObjectToMap(JSONObject json, Map<String, Long> map) {
        if (json == null || map == null) {
            return;
        }
        for (String key : json.keySet()) {
            try {
                // A key whose value cannot be read as a long is logged and skipped; the other keys
                // are still copied.
                map.put(key, json.getLongValue(key));
            } catch (Exception e) {
                Logger.error("jsonObjectToMap " + key + ": " + e);
            }
        }
    }

    /**
     * Error code of a failed response: the JSON status code if there is one, else the transport error.
     */
    public static int getErrorCode(YDHttpResponse response) {
        if (response == null) {
            return -1;
        }
        // A non-zero JSON status code wins over the transport error code; a null response gives
        // -1.
        if (response.getJsonResult() != null && response.getJsonStatusCode() != 0) {
            return response.getJsonStatusCode();
        }
        return response.getErrorCode();
    }

    // ------------------------------------------------------------------ urls

    public static String toURLEncoded(String text) {
        if (text == null) {
            return "";
        }
        try {
            // Form encoding, so spaces become "+"; UTF-8 is a standard charset, so the fallback to
            // the raw text is not reached in practice.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Appends key=value (value URL-encoded) to url, before any #fragment; a null value leaves url unchanged.
     */
    public static String addParams(String url, String key, String value) {
        // An existing key is not checked, so calling twice adds the parameter twice.
        if (url == null || StringUtils.isEmptyOrNull(key) || value == null) {
            return url;
        }
        return appendRaw(url, key + "=" + toURLEncoded(value));
    }

    private static String appendRaw(String url, String param) {
        String fragment = "";
        int hash = url.indexOf('#');
        String base = url;
        if (hash >= 0) {
            fragment = url.substring(hash);
            base = url.substring(0, hash);
        }
        String sep;
        // Without a '?' the parameter starts the query; a query ending in '?' or '&' needs no
        // separator.
        if (base.indexOf('?') < 0) {
            sep = "?";
        } else if (base.endsWith("?") || base.endsWith("&")) {
            sep = "";
        } else {
            sep = "&";
        }
        return base + sep + param + fragment;
    }

    private static boolean hasParam(String url, String key) {
        if (url == null) {
            return false;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return false;
        }
        // The part after '#' is cut off so names in the fragment do not count.
        String query = url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            // Names are compared ignoring case, so "devtype" and "devType" find each other; a bare
            // name without '=' also counts.
            if (name.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds devtype=mobile unless the url already names a device type.
     */
    public static String addDeviceTypeIfNeeded(String url) {
        if (url == null || hasParam(url, "devtype")) {
            return url;
        }
        return addParams(url, "devtype", DEVICE_TYPE_MOBILE);
    }

    /**
     * Adds the UI language (lang) and devtype when missing.
     */
    public static String addLanguageAndDevTypeIfNeeded(String url) {
        if (url == null) {
            return null;
        }
        String result = url;
        // lang is added only when the language key is known and non-empty; devtype is handled
        // afterwards either way.
        if (!hasParam(result, "lang")) {
            String lang = "";
            try {
                lang = LanguageUtil.getLanguageKey();
            } catch (Exception e) {
                // language not known yet
            }
            if (!StringUtils.isEmptyOrNull(lang)) {
                result = addParams(result, "lang", lang);
            }
        }
        return addDeviceTypeIfNeeded(result);
    }

    /**
     * Device type parameter of the analytics (statistics) requests.
     */
    public static String addDeviceTypeForAnalytics(String url) {
        if (url == null || hasParam(url, "devType")) {
            return url;
        }
        return addParams(url, "devType", DEVICE_TYPE_ANALYTICS);
    }

    /**
     * Range (start, end) of the identify-token placeholder ("$token$" plain or URL-encoded) in url, or null.
     */
    public static Pair<Integer, Integer> containTokenReplaceKey(String url) {
        if (url == null) {
            return null;
        }
        // The plain placeholder is searched first and case-sensitively; the encoded one is matched
        // ignoring case, so "%24TOKEN%24" is found too.
        int index = url.indexOf(TOKEN_REPLACE_KEY);
        if (index >= 0) {
            return new Pair<>(index, index + TOKEN_REPLACE_KEY.length());
        }
        index = StringUtils.indexOfIgnoreCase(url, TOKEN_REPLACE_KEY_ENCODED);
        if (index >= 0) {
            return new Pair<>(index, index + TOKEN_REPLACE_KEY_ENCODED.length());
        }
        return null;
    }

    /**
     * Url opened by the in-app browser: the token placeholder in its encoded form (filled in by
     * YDOtherModel.getTokenFor before loading; loginType 1 adds one when missing), plus lang/devtype.
     */
    public static String processUrl(String url, int loginType) {
        if (url == null) {
            return null;
        }
        String result = url.trim();
        Pair<Integer, Integer> tokenPos = containTokenReplaceKey(result);
        // Each placeholder that is plain or differently cased is rewritten to the exact encoded
        // form, until the first one found is already exact.
        while (tokenPos != null && !result.startsWith(TOKEN_REPLACE_KEY_ENCODED, tokenPos.first)) {
            result = result.substring(0, tokenPos.first) + TOKEN_REPLACE_KEY_ENCODED + result.substring(tokenPos.second);
            tokenPos = containTokenReplaceKey(result);
        }
        // The token parameter goes through appendRaw rather than addParams, which would encode the
        // '%' of the placeholder a second time.
        if (tokenPos == null && loginType == 1 && !hasParam(result, "token")) {
            result = appendRaw(result, "token=" + TOKEN_REPLACE_KEY_ENCODED);
        }
        return addLanguageAndDevTypeIfNeeded(result);
    }

    /**
     * Adds http:// to an address without scheme ("www.example.com").
     */
    public static String toFullUrl(String url) {
        if (url == null) {
            return null;
        }
        String u = url.trim();
        if (u.length() == 0 || SCHEME.matcher(u).find() && !u.matches("^[^/:]+:\\d+.*")) {
            return u;
        }
        // A protocol-relative "//host/x" only gets "http:" in front.
        if (u.startsWith("//")) {
            return "http:" + u;
        }
        return "http://" + u;
    }

    public static String getHost(String url) {
        if (StringUtils.isEmptyOrNull(url)) {
            return "";
        }
        try {
            String host = Uri.parse(toFullUrl(url)).getHost();
            return host == null ? "" : host;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPath(String url) {
        if (StringUtils.isEmptyOrNull(url)) {
            return "";
        }
        try {
            String path = Uri.parse(toFullUrl(url)).getPath();
            return path == null ? "" : path;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * File name of a download: Content-Disposition first, then the url's last path segment.
     */
    public static String guessFileName(String url, String contentDisposition, String mimeType) {
        if (contentDisposition != null) {
            Matcher m = CONTENT_DISPOSITION_NAME_EXT.matcher(contentDisposition);
            if (m.find()) {
                // An empty charset part means UTF-8; "filename*=UTF-8''a%20b.txt" gives "a b.txt".
                String charset = m.group(1) == null || m.group(1).length() == 0 ? "UTF-8" : m.group(1);
                try {
                    // URLDecoder also turns '+' into a space; a decoding error falls through to
                    // the plain filename parameter.
                    String name = URLDecoder.decode(m.group(2), charset);
                    if (name.length() > 0) {
                        return lastSegment(name);
                    }
                } catch (Exception e) {
                    // fall back to the plain parameter
                }
            }
            m = CONTENT_DISPOSITION_NAME.matcher(contentDisposition);
            if (m.find()) {
                // A quoted value comes from group 2 without its quotes, an unquoted one from group
                // 1.
                String name = m.group(2) != null ? m.group(2) : m.group(1);
                if (name != null && name.trim().length() > 0) {
                    // lastSegment drops any directory part in the header value, treating
                    // backslashes as slashes.
                    return lastSegment(name.trim());
                }
            }
        }
        if (url != null) {
            try {
                String path = Uri.parse(url).getPath();
                if (path != null) {
                    String name = lastSegment(path);
                    if (name.length() > 0) {
                        return name;
                    }
                }
            } catch (Exception e) {
                // use the platform's guess
            }
        }
        // Platform fallback when neither the header nor the url path yields a name.
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    private static String lastSegment(String path) {
        String p = path.replace('\\', '/');
        int slash = p.lastIndexOf('/');
        return slash >= 0 ? p.substring(slash + 1) : p;
    }

    // ------------------------------------------------------------------ server file urls

    /**
     * Upload path for a message attachment of type contentType; isInter for cross-enterprise sessions.
     */
    public static String getUploadUrl(boolean isInter, MsgSegmentBase.ContentType contentType) {
        // Session-space and net-disk files have their own endpoints with no cross-enterprise
        // variant; other types choose between audio, image (image-text included) and file.
        if (contentType == MsgSegmentBase.ContentType.SESSION_SPACE_FILE) {
            return YDURL.SessionSpace.Upload.getUrl();
        }
        if (contentType == MsgSegmentBase.ContentType.NET_DISK_FILE) {
            return YDURL.NetDisk.Upload.getUrl();
        }
        String url;
        if (contentType == MsgSegmentBase.ContentType.AUDIO) {
            url = YDURL.Upload.Audio.getUrl();
        } else if (contentType == MsgSegmentBase.ContentType.IMAGE || contentType == MsgSegmentBase.ContentType.IMG_TEXT) {
            url = YDURL.Upload.Image.getUrl();
        } else {
            url = YDURL.Upload.File.getUrl();
        }
        // Cross-enterprise sessions use the "rca." variant of the same endpoint.
        return isInter ? toRcaFileUrl(url) : url;
    }

    /**
     * Download path for an attachment of type contentType.
     */
    public static String getDownloadUrl(boolean isInter, MsgSegmentBase.ContentType contentType) {
        if (contentType == MsgSegmentBase.ContentType.SESSION_SPACE_FILE) {
            return YDURL.SessionSpace.Download.getUrl();
        }
        if (contentType == MsgSegmentBase.ContentType.NET_DISK_FILE) {
            return YDURL.NetDisk.Download.getUrl();
        }
        if (contentType == MsgSegmentBase.ContentType.HEAD) {
            return YDURL.Avatar.DownloadLarge.getUrl();
        }
        if (contentType == MsgSegmentBase.ContentType.LOGO) {
            return YDURL.Apps.AppLogoDownload.getUrl();
        }
        if (contentType == MsgSegmentBase.ContentType.IMAGE || contentType == MsgSegmentBase.ContentType.IMG_TEXT) {
            // Image messages download the original resolution (2).
            return getImageDownloadUrl(isInter, 2);
        }
        String url;
        if (contentType == MsgSegmentBase.ContentType.AUDIO) {
            url = "/v3/api/jgfile/download.audio";
        } else if (contentType == MsgSegmentBase.ContentType.VIDEO) {
            url = "/v3/api/jgfile/download.video";
        } else if (contentType == MsgSegmentBase.ContentType.VIDEO_PREVIEW) {
            // The preview is returned directly because its cross-enterprise name is not the plain
            // "rca." prefix of the normal one.
            return isInter ? "/v3/api/jgfile/rca.download.video.pre" : "/v3/api/jgfile/download.video.preview";
        } else {
            url = "/v3/api/jgfile/download.file";
        }
        return isInter ? toRcaFileUrl(url) : url;
    }

    /**
     * Image download path by resolution: 0 thumbnail, 1 preview, 2 original.
     */
    public static String getImageDownloadUrl(boolean isInter, int resolution) {
        String url;
        // Any resolution other than 0 or 1 gives the original image.
        switch (resolution) {
            case 0:
                url = "/v3/api/jgfile/download.thumbnail.image";
                break;
            case 1:
                url = "/v3/api/jgfile/download.preview.image";
                break;
            default:
                url = "/v3/api/jgfile/download.original.image";
                break;
        }
        return isInter ? toRcaFileUrl(url) : url;
    }

    /**
     * Dedupe ("is this file already on the server") request for an attachment type.
     */
    public static YDURL.ID getSearchURL(MsgSegmentBase.ContentType contentType) {
        // Same type grouping as getUploadUrl, without a cross-enterprise choice.
        if (contentType == MsgSegmentBase.ContentType.SESSION_SPACE_FILE) {
            return YDURL.SessionSpace.Search;
        }
        if (contentType == MsgSegmentBase.ContentType.NET_DISK_FILE) {
            return YDURL.NetDisk.Search;
        }
        if (contentType == MsgSegmentBase.ContentType.AUDIO) {
            return YDURL.Search.Audio;
        }
        if (contentType == MsgSegmentBase.ContentType.IMAGE || contentType == MsgSegmentBase.ContentType.IMG_TEXT) {
            return YDURL.Search.Image;
        }
        return YDURL.Search.File;
    }

    // "/v3/api/jgfile/download.file" -> "/v3/api/jgfile/rca.download.file"
    private static String toRcaFileUrl(String url) {
        int slash = url.lastIndexOf('/');
        // Inserts "rca." after the last '/'; a url without '/' gets the prefix at its start.
        return url.substring(0, slash + 1) + "rca." + url.substring(slash + 1);
    }

    // ------------------------------------------------------------------ files

    /**
     * Directory of the account's databases: <app>/db/buin_<buin>_user_<gid>.
     */
    public static String getDatabaseDir(YDAccountInfo info) {
        int buin = info == null ? 0 : info.getBuin();
        long gid = info == null ? 0 : info.getGid();
        // A null info gives the directory for buin 0 and gid 0; the directory is created on every
        // call.
        String dir = FileUtils.DB_PATH + "/buin_" + buin + "_user_" + gid;
        FileUtils.mkdirs(dir);
        return dir;
    }

    /**
     * Local (encrypted) path of an attachment segment in the account's directories, or null.
     */
    public static String getFilepath(Map<FileUtils.PathType, String> directories, MsgSegmentBase segment) {
        if (directories == null || segment == null) {
            return null;
        }
        String id = null;
        String suffix = "";
        FileUtils.PathType type;
        // The segment class picks the id and a default directory; audio files also get the ".amr"
        // suffix.
        if (segment instanceof ImageSegment) {
            id = ((ImageSegment) segment).getId();
            type = FileUtils.PathType.Image;
        } else if (segment instanceof VideoSegment) {
            id = ((VideoSegment) segment).getId();
            type = FileUtils.PathType.Video;
        } else if (segment instanceof AudioSegment) {
            id = ((AudioSegment) segment).getId();
            type = FileUtils.PathType.Audio;
            suffix = ".amr";
        } else if (segment instanceof FileSegment) {
            id = ((FileSegment) segment).getId();
            type = FileUtils.PathType.File;
        } else {
            return null;
        }
        // The content type then overrides the directory, e.g. an ImageSegment of type HEAD goes to
        // the avatar directory.
        MsgSegmentBase.ContentType contentType = segment.getContentType();
        if (contentType == MsgSegmentBase.ContentType.IMAGE) {
            type = FileUtils.PathType.Image;
        } else if (contentType == MsgSegmentBase.ContentType.HEAD) {
            type = FileUtils.PathType.Avatar;
        } else if (contentType == MsgSegmentBase.ContentType.LOGO) {
            type = FileUtils.PathType.AppLogo;
        } else if (contentType == MsgSegmentBase.ContentType.VIDEO_PREVIEW) {
            type = FileUtils.PathType.VideoPreview;
        }
        String dir = directories.get(type);
        // An id with a path separator, or "." or "..", gives null, so the file stays directly
        // inside dir.
        if (dir == null || !isSafeFileName(id)) {
            return null;
        }
        FileUtils.mkdirs(dir);
        return dir + "/" + id + suffix;
    }

    private static boolean isSafeFileName(String name) {
        return name != null && name.length() > 0 && !name.contains("/") && !name.contains("\\")
                && !".".equals(name) && !"..".equals(name);
    }

    /**
     * dir/name when free; otherwise "name(index)" before the extension with the first free index.
     */
    public static String getFilePathWithDirAndName(String dir, String name, int index) {
        String base = name == null ? "" : name;
        int i = Math.max(0, index);
        while (true) {
            String candidate;
            if (i == 0) {
                candidate = base;
            } else {
                int dot = base.lastIndexOf('.');
                // The index goes before the last dot: "a.txt" becomes "a(1).txt", while ".cfg",
                // whose only dot is first, becomes ".cfg(1)".
                candidate = dot > 0 ? base.substring(0, dot) + "(" + i + ")" + base.substring(dot) : base + "(" + i + ")";
            }
            String path = FileUtils.combineFilePath(dir, candidate);
            // Only existence is checked, and the loop has no upper bound.
            if (!new File(path).exists()) {
                return path;
            }
            i++;
        }
    }

    /**
     * Prepares a file for sending: files already in the encrypted store are used as they are, log
     * files are copied (they keep growing) to the temporary directory, any other file is encrypted
     * into the account's file directory. Returns the path to send from, or null.
     */
    public static String copyLogsAndEncryptIfNeeded(String filePath) {
        if (StringUtils.isEmptyOrNull(filePath) || !new File(filePath).isFile()) {
            return null;
        }
        // Files already encrypted are sent as they are.
        if (FileUtils.isEncryptionFile(filePath)) {
            return filePath;
        }
        String name = FileUtils.getName(filePath);
        // Log files are copied rather than encrypted and sent from the temporary directory; a
        // failed copy gives null.
        if (filePath.startsWith(FileUtils.LOG_ROOT)) {
            String tmpDir = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Tmp);
            FileUtils.mkdirs(tmpDir);
            String copy = getFilePathWithDirAndName(tmpDir, name, 0);
            return FileUtils.copy(filePath, copy) ? copy : null;
        }
        String fileDir = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.File);
        FileUtils.mkdirs(fileDir);
        // Only the file name of this free path is passed on; encryptFile writes into fileDir, and
        // its result is returned as is.
        String dest = getFilePathWithDirAndName(fileDir, name, 0);
        return FileUtils.encryptFile(filePath, fileDir, new File(dest).getName());
    }

    /**
     * Downloads url (blocking) to dir/fileName, reporting progress in percent; returns the path or null.
     */
    public static String downloadFile(String url, String dir, String fileName, TaskCallback<Integer> progress) {
        // fileName must be a plain name without separators; url and dir must be non-empty.
        if (StringUtils.isEmptyOrNull(url) || StringUtils.isEmptyOrNull(dir) || !isSafeFileName(fileName)) {
            return null;
        }
        FileUtils.mkdirs(dir);
        File dest = new File(dir, fileName);
        // Data goes to a ".part" file that is renamed only after it is complete, so dest never
        // holds a partial download.
        File part = new File(dir, fileName + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Logger.error("downloadFile " + url + " http " + code);
                return null;
            }
            // getContentLength is -1 when the server sends no length; then no progress is reported
            // and the completeness check is skipped.
            long total = connection.getContentLength();
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[16 * 1024];
            long done = 0;
            int lastPercent = -1;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (progress != null && total > 0) {
                    // Progress fires only when the integer percent changes: the 16 KB chunks of a
                    // 1 MB file move it by about 1.6 each time.
                    int percent = (int) (done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress.onFinished(percent);
                    }
                }
            }
            out.flush();
            // Closed before the rename so all data is written; out is set to null so the finally
            // block does not close it again.
            out.close();
            out = null;
            // A body shorter or longer than the announced length is discarded.
            if (total > 0 && done != total) {
                Logger.error("downloadFile " + url + " incomplete " + done + "/" + total);
                part.delete();
                return null;
            }
            // An existing file at dest is deleted first because File.renameTo does not replace a
            // target on every platform.
            if (dest.exists()) {
                dest.delete();
            }
            if (!part.renameTo(dest)) {
                return null;
            }
            // A final 100 is sent unless the loop already reported it, as with downloads of
            // unknown length.
            if (progress != null && lastPercent != 100) {
                progress.onFinished(100);
            }
            return dest.getAbsolutePath();
        } catch (Exception e) {
            Logger.error("downloadFile " + url + ": " + e);
            // Any failure removes the partial file; the finally block still closes the streams and
            // the connection.
            part.delete();
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        // Close errors are ignored because the download result has already been decided.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    // ------------------------------------------------------------------ locations (AMap)

    /**
     * (title, address) of a located position.
     */
    public static Pair<String, String> getAMapLocationTitleAndContent(AMapLocation location) {
        if (location == null) {
            return new Pair<>("", "");
        }
        // The title prefers the POI name, then the AOI name, street with number, district and
        // city; the address falls back to the joined region and street parts.
        String title = firstNonEmpty(location.getPoiName(), location.getAoiName(),
                join(location.getStreet(), location.getStreetNum()), location.getDistrict(), location.getCity());
        String content = firstNonEmpty(location.getAddress(),
                join(location.getProvince(), location.getCity(), location.getDistrict(),
                        location.getStreet(), location.getStreetNum()));
        return new Pair<>(title, content);
    }

    /**
     * (title, address) of a reverse-geocoded position: nearest POI / building, then the full address.
     */
    public static Pair<String, String> getRegeocodeResultTitleAndContent(RegeocodeAddress address) {
        if (address == null) {
            return new Pair<>("", "");
        }
        String poi = null;
        List<PoiItem> pois = address.getPois();
        // Only the first POI in the result is a title candidate.
        if (pois != null && !pois.isEmpty() && pois.get(0) != null) {
            poi = pois.get(0).getTitle();
        }
        String title = firstNonEmpty(poi, address.getBuilding(), address.getNeighborhood(),
                address.getTownship(), address.getDistrict());
        String content = firstNonEmpty(address.getFormatAddress(),
                join(address.getProvince(), address.getCity(), address.getDistrict(), address.getTownship()));
        return new Pair<>(title, content);
    }

    /**
     * Address line of a POI: province, city and district followed by its street address.
     */
    public static String getPoiItemContent(PoiItem item) {
        if (item == null) {
            return "";
        }
        String area = join(item.getProvinceName(), item.getCityName(), item.getAdName());
        String snippet = item.getSnippet() == null ? "" : item.getSnippet();
        // When the snippet already starts with province, city and district it is returned alone,
        // so the area is not repeated.
        if (snippet.length() > 0 && area.length() > 0 && snippet.startsWith(area)) {
            return snippet;
        }
        return area + snippet;
    }

    private static String firstNonEmpty(String... values) {
        for (String v : values) {
            // Values are trimmed; when all are null or blank the result is "".
            if (v != null && v.trim().length() > 0) {
                return v.trim();
            }
        }
        return "";
    }

    // concatenates the non-empty parts, skipping a part that repeats the previous one (e.g. municipalities)
    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        String last = null;
        for (String p : parts) {
            if (p == null || p.trim().length() == 0) {
                continue;
            }
            String t = p.trim();
            // Only a part equal to the one just appended is skipped: ("A", "A", "B") gives "AB",
            // but ("A", "B", "A") gives "ABA".
            if (t.equals(last)) {
                continue;
            }
            sb.append(t);
            last = t;
        }
        return sb.toString();
    }
}
