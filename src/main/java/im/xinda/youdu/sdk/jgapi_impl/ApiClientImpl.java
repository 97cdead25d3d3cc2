/*
 * Reports app and device facts to the jgapi layer. Version name and code come from the package
 * info of the YDApiClient context, and the OS version comes from the Android build release. The
 * language comes from LanguageUtil and the device id from DeviceUtils. Device type and names come
 * from the build's manufacturer and model.
 */
package im.xinda.youdu.sdk.jgapi_impl;

import android.os.Build;

import im.xinda.youdu.jgapi.ApiClient;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.utils.DeviceUtils;
import im.xinda.youdu.sdk.lib.utils.PackageUtils;
import im.xinda.youdu.sdk.utils.LanguageUtil;

public final class ApiClientImpl extends ApiClient {
    public String Version() {
        return PackageUtils.getVersionName(YDApiClient.INSTANCE.getContext());
    }

    public String OsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public int VersionNumber() {
        return PackageUtils.getVersionCode(YDApiClient.INSTANCE.getContext());
    }

    public String Lcid() {
        return LanguageUtil.getLanguageKey();
    }

    public String DeviceId() {
        return DeviceUtils.getImei(YDApiClient.INSTANCE.getContext());
    }

    public static final String HUAWEI = "huawei";
    public static final String XIAOMI = "xiaomi";
    public static final String OPPO = "oppo";
    public static final String VIVO = "vivo";
    public static final String SAMSUNG = "samsung";
    public static final String MEIZU = "meizu";

    /**
     * The manufacturer is compared ignoring case: Huawei gives 9, Xiaomi 10 and Meizu 11. Any
     * other maker gives 3, as does a null manufacturer, since equalsIgnoreCase returns false for
     * null. That includes OPPO, vivo and Samsung.
     */
    @Override
    public int DeviceType() {
        String mManufacturer = Build.MANUFACTURER;
        if (HUAWEI.equalsIgnoreCase(mManufacturer)) {
            return 9;
        } else if (XIAOMI.equalsIgnoreCase(mManufacturer)) {
            return 10;
        } else if (MEIZU.equalsIgnoreCase(mManufacturer)) {
            return 11;
        }
        return 3;
    }

    /**
     * Upper-cases both parts with a dash between them. For example, maker "Xiaomi" and model "Mi
     * 9" give "XIAOMI-MI 9".
     */
    public String DeviceName() {
        return Build.MANUFACTURER.toUpperCase() + "-" + Build.MODEL.toUpperCase();
    }

    /**
     * Unlike DeviceName, this gives the model alone with its case kept.
     */
    @Override
    public String LabelName() {
        return Build.MODEL;
    }
}
