// Stand-in for Huawei HMS's HmsInstanceId (com.huawei.hms.aaid), a vendor push service of other
// machines that is not rebuilt here: no token is issued, so PushModel takes its empty-token path.
package com.huawei.hms.aaid;

import android.content.Context;

public final class HmsInstanceId {

    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    /**
     * Never throws ApiException, as the real HMS getToken can.
     */
    public String getToken(String appId, String scope) {
        return "";
    }
}
