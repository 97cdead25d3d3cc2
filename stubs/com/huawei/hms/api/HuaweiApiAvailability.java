// Stand-in for Huawei HMS's HuaweiApiAvailability (com.huawei.hms.api), a vendor service of other
// machines that is not rebuilt here: HMS is always reported missing.
package com.huawei.hms.api;

import android.content.Context;

public final class HuaweiApiAvailability {

    // HMS ConnectionResult.SERVICE_MISSING; 0 would mean success
    private static final int SERVICE_MISSING = 1;

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    private HuaweiApiAvailability() {
    }

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Both arguments are ignored; real HMS checks its installed version.
     */
    public int isHuaweiMobileServicesAvailable(Context context, int minApkVersion) {
        return SERVICE_MISSING;
    }
}
