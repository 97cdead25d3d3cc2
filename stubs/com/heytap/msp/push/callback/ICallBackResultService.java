// Stand-in for the OPPO/Heytap push SDK's ICallBackResultService (com.heytap.msp.push): a vendor push
// service of other machines, not rebuilt here.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int code, String registerId);

    void onUnRegister(int code);

    void onGetPushStatus(int code, int status);

    void onSetPushTime(int code, String result);

    void onGetNotificationStatus(int code, int status);
}
