/*
 * Builds deep-link and web URIs for driving routes and checks whether the two map apps are
 * installed, all through the single INSTANCE. The Baidu links declare BD-09 coordinates and the
 * Gaode link takes GCJ-02 ones, and gaoDeToBaidu converts from the second system to the first.
 * Coordinates go into the URIs as the strings given, while names, region and source are
 * URI-encoded. isBaiduMapInstalled and isGdMapInstalled let a caller choose between an app link
 * and the web link.
 */
package im.xinda.youdu.ui.presenter;

import android.content.pm.PackageManager;
import android.net.Uri;

import im.xinda.youdu.sdk.YouduSDK;

/**
 * Route links into the Baidu and Gaode (AMap) map apps, and the Baidu web map, plus the conversion of
 * Gaode (GCJ-02) coordinates to Baidu (BD-09) ones.
 */
public final class OpenLocalMapUtil {

    public static final OpenLocalMapUtil INSTANCE = new OpenLocalMapUtil();

    private static final String BAIDU_PACKAGE = "com.baidu.BaiduMap";
    private static final String GAODE_PACKAGE = "com.autonavi.minimap";
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    private OpenLocalMapUtil() {
    }

    /** GCJ-02 (Gaode, Tencent) to BD-09 (Baidu): {lat, lng}. */
    public double[] gaoDeToBaidu(double lat, double lng) {
        // The conversion works in polar form. The radius and angle of (lng, lat) each get a small
        // correction driven by the other coordinate, then the point is converted back and shifted
        // by a fixed offset.
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
        double bdLng = z * Math.cos(theta) + 0.0065;
        double bdLat = z * Math.sin(theta) + 0.006;
        // Latitude comes first in the result, in the same order as the parameters.
        return new double[]{bdLat, bdLng};
    }

    public boolean isBaiduMapInstalled() {
        return isInstalled(BAIDU_PACKAGE);
    }

    public boolean isGdMapInstalled() {
        return isInstalled(GAODE_PACKAGE);
    }

    private boolean isInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent. Any runtime
            // failure of the lookup also counts as not installed.
            YouduSDK.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    private static String point(String lat, String lng, String name) {
        // Only the name is encoded, because it may hold spaces, separators or non-ASCII text; a
        // null name becomes an empty one. Coordinates go in unchanged.
        return "latlng:" + lat + "," + lng + "|name:" + Uri.encode(name == null ? "" : name);
    }

    /** Driving route in the Baidu map app (BD-09 coordinates). */
    public String getBaiduMapUri(String originLat, String originLng, String originName,
                                 String desLat, String desLng, String desName,
                                 String region, String src) {
        // coord_type=bd09ll declares both points as BD-09 coordinates. A null region or source
        // becomes an empty parameter.
        return "baidumap://map/direction?origin=" + point(originLat, originLng, originName)
                + "&destination=" + point(desLat, desLng, desName)
                + "&coord_type=bd09ll&mode=driving"
                + "&region=" + Uri.encode(region == null ? "" : region)
                + "&src=" + Uri.encode(src == null ? "" : src);
    }

    /** The same route on the Baidu web map, for when the app is missing. */
    public String getWebBaiduMapUri(String originLat, String originLng, String originName,
                                    String desLat, String desLng, String desName,
                                    String region, String appName) {
        // Uses the same route parameters as the app link, with output=html so a browser gets a
        // page.
        return "http://api.map.baidu.com/direction?origin=" + point(originLat, originLng, originName)
                + "&destination=" + point(desLat, desLng, desName)
                + "&coord_type=bd09ll&mode=driving"
                + "&region=" + Uri.encode(region == null ? "" : region)
                + "&output=html"
                + "&src=" + Uri.encode(appName == null ? "" : appName);
    }

    /** Driving route in the Gaode map app (GCJ-02 coordinates). */
    public String getGdMapUri(String appName, String fromLat, String fromLng, String fromName,
                              String toLat, String toLng, String toName) {
        // The coordinates go into slat, slon, dlat and dlon as given strings, unconverted, while
        // the app name and both place names are encoded and null becomes empty.
        return "amapuri://route/plan/?sourceApplication=" + Uri.encode(appName == null ? "" : appName)
                + "&slat=" + fromLat + "&slon=" + fromLng + "&sname=" + Uri.encode(fromName == null ? "" : fromName)
                + "&dlat=" + toLat + "&dlon=" + toLng + "&dname=" + Uri.encode(toName == null ? "" : toName)
                + "&dev=0&t=0";
    }
}
