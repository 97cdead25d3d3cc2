/*
 * Wraps the client's miscellaneous server calls and a few local flags. Each network method builds
 * a JSON body, posts it through YDCipherHttp with an anonymous YDHttpCallback, and returns
 * whatever that callback returns: a Boolean, a JSONObject, a list or a pair. The calls cover
 * QR-code scan and confirm, invitation settings and SMS, the login device list, remote wipe and a
 * password-change check. Two private helpers turn the server's "items" arrays into DeviceInfo and
 * WipeInfo lists. The boolean flags live in the "Common" SharedPreferences file, and the offline
 * password switch is read from the common config manager.
 */
package im.xinda.youdu.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.DeviceInfo;
import im.xinda.youdu.sdk.item.WipeInfo;
import im.xinda.youdu.sdk.lib.utils.DeviceUtils;
import im.xinda.youdu.sdk.model.YDCipherHttp;
import im.xinda.youdu.sdk.model.YDHttpCallback;
import im.xinda.youdu.sdk.model.YDHttpResponse;
import im.xinda.youdu.sdk.model.YDURL;
import im.xinda.youdu.sdk.utils.ACache;

import java.util.ArrayList;
import java.util.List;

public class OtherDataManager {
    private final DataManager mDataManager;
    private final ACache aCache;

    protected OtherDataManager(DataManager dataManager) {
        mDataManager = dataManager;
        aCache = dataManager.getACache();
    }


    /**
     * Sends a flat {"uuid": ...} body with no "req" wrapper, unlike confirmQRCode. Any successful
     * response gives true and any failure gives false; the response body is never read.
     */
    public boolean scanQrcode(String uuid) {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uuid", uuid);
        return YDCipherHttp.post(YDURL.QRCode.Scan, jsonObject.toJSONString(), new YDHttpCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse response) {
                return true;
            }

            @Override
            public Boolean onFailure(YDHttpResponse response) {
                return false;
            }
        });
    }


    /**
     * Example: msgType 3, action 1 posts {"req":{"uuid":...,"action":1,"type":"login_monitor"}}.
     * For any other msgType the "type" key is left out. Returns true on success and false on
     * failure.
     */
    public boolean confirmQRCode(int msgType, String uuid, int action) {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uuid", uuid);
        jsonObject.put("action", action);
        // type 3: desktop login monitoring
        if (msgType == 3) {
            jsonObject.put("type", "login_monitor");
        }
        JSONObject jsonReq = new JSONObject();
        jsonReq.put("req", jsonObject);
        return YDCipherHttp.post(YDURL.QRCode.Confirm, jsonReq.toJSONString(), new YDHttpCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse response) {
                return true;
            }

            @Override
            public Boolean onFailure(YDHttpResponse response) {
                return false;
            }
        });
    }

    /********************************** 推荐下载部分 ***********************************/

    public JSONObject getInvitationConfig() {
        // Returns null on failure, so callers must check before use.
        return YDCipherHttp.post(YDURL.Invitation.INVITATION_GET, new YDHttpCallback<JSONObject>() {
            @Override
            public JSONObject onSuccess(YDHttpResponse response) {
                // Copies only these four fields into a new object. Missing boolean keys read as
                // false, and missing string keys become null values.
                boolean enable = response.getJsonResult().getBooleanValue("enable");
                String template = response.getJsonResult().getString("template");
                String url = response.getJsonResult().getString("url");
                boolean enableSms = response.getJsonResult().getBooleanValue("enableSms");
                JSONObject object = new JSONObject();
                object.put("enable", enable);
                object.put("template", template);
                object.put("url", url);
                object.put("enableSms", enableSms);
                return object;
            }

            @Override
            public JSONObject onFailure(YDHttpResponse response) {
                return null;
            }
        });
    }

    /**
     * Fire-and-forget: both callbacks return null, so the caller learns nothing about the outcome.
     */
    public void sendInviteMsg(List<Long> gids, String content) {
        JSONObject object = new JSONObject();
        object.put("gids", gids);
        object.put("content", content);
        YDCipherHttp.post(YDURL.Invitation.INVITE_SMSSEND, object.toJSONString(), new YDHttpCallback<Object>() {
            @Override
            public Object onSuccess(YDHttpResponse response) {
                return null;
            }

            @Override
            public Object onFailure(YDHttpResponse response) {
                return null;
            }
        });
    }

    /**
     * Returns null on failure and also when the result has no "items" array. An empty array gives
     * an empty list.
     */
    public List<DeviceInfo> getLoginDeivceList() {
        return YDCipherHttp.post(YDURL.Security.DeviceList, "{}", new YDHttpCallback<List<DeviceInfo>>() {
            @Override
            public List<DeviceInfo> onSuccess(YDHttpResponse response) {
                JSONArray array = response.getJsonResult().getJSONArray("items");
                return toDeviceInfos(array);
            }

            @Override
            public List<DeviceInfo> onFailure(YDHttpResponse response) {
                return null;
            }
        });
    }

    /**
     * The pair's first value is computed the same way in all three branches: it is true when the
     * curl code is non-zero or the error code equals HttpRequestFail. The second value is the wipe
     * list, or null when there is no JSON result, no "items" array or a failure. Example: curl
     * code 0 with some other error gives (false, null).
     */
    public Pair<Boolean, List<WipeInfo>> getWipeList() {
        JSONObject object = new JSONObject();
        // The device is identified by the IMEI read from the API client's context. It is sent via
        // postDespitesAuthed rather than post.
        object.put("deviceId", DeviceUtils.getImei(YDApiClient.INSTANCE.getContext()));
        return YDCipherHttp.postDespitesAuthed(YDURL.Security.WIPELIST, object.toJSONString(), new YDHttpCallback<Pair<Boolean, List<WipeInfo>>>() {
            @Override
            public Pair<Boolean, List<WipeInfo>> onSuccess(YDHttpResponse response) {

                JSONObject jsonObject = response.getJsonResult();
                // Guards the getJSONArray call below, which would throw on a null result.
                if (jsonObject == null) {
                    return new Pair(response.getCurlCode() != 0 ||
                            response.getErrorCode() == YDHttpResponse.HttpError.HttpRequestFail.getErrorCode(),
                            null);
                }
                JSONArray array = response.getJsonResult().getJSONArray("items");
                return new Pair(response.getCurlCode() != 0 ||
                        response.getErrorCode() == YDHttpResponse.HttpError.HttpRequestFail.getErrorCode(),
                        toWipeInfos(array));
            }


            @Override
            public Pair<Boolean, List<WipeInfo>> onFailure(YDHttpResponse response) {
                return new Pair(response.getCurlCode() != 0 ||
                        response.getErrorCode() == YDHttpResponse.HttpError.HttpRequestFail.getErrorCode(),
                        null);
            }
        });

    }

    /**
     * Posts only the device id. The result is true on success and false otherwise.
     */
    public boolean setWipe(String deviceId) {
        JSONObject object = new JSONObject();
        object.put("deviceId", deviceId);
        return YDCipherHttp.post(YDURL.Security.DeviceWipe, object.toJSONString(), new YDHttpCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse response) {
                return true;
            }

            @Override
            public Boolean onFailure(YDHttpResponse response) {
                return false;
            }
        });
    }

    /**
     * Unlike setWipe, this sends the gid along with the deviceId and uses postDespitesAuthed.
     */
    public boolean setWiped(long gid, String deviceId) {
        JSONObject object = new JSONObject();
        object.put("deviceId", deviceId);
        object.put("gid", gid);
        return YDCipherHttp.postDespitesAuthed(YDURL.Security.DeviceWiped, object.toJSONString(), new YDHttpCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse response) {
                return true;
            }

            @Override
            public Boolean onFailure(YDHttpResponse response) {
                return false;
            }
        });
    }

    /**
     * Maps each array element onto a new DeviceInfo. A null array gives null, and an empty array
     * gives an empty list.
     */
    private List<DeviceInfo> toDeviceInfos(JSONArray array) {
        if (array == null) {
            return null;
        }
        List<DeviceInfo> deviceInfoList = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            DeviceInfo info = new DeviceInfo();
            JSONObject object = array.getJSONObject(i);
            info.setDeviceId(object.getString("deviceId"));
            info.setDeviceName(object.getString("deviceName"));
            info.setDeviceLabel(object.getString("deviceLabel"));
            // Missing numeric fields read as 0 through getLongValue and getIntValue.
            info.setLoginTime(object.getLongValue("loginTime"));
            info.setFlag(object.getIntValue("flag"));
            deviceInfoList.add(info);
        }
        return deviceInfoList;
    }

    /**
     * Keeps only buin and gid from each element; missing values read as 0. Null input gives null.
     */
    private List<WipeInfo> toWipeInfos(JSONArray array) {
        if (array == null) {
            return null;
        }
        List<WipeInfo> wipeInfoList = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            WipeInfo info = new WipeInfo();
            JSONObject object = array.getJSONObject(i);
            info.setBuin(object.getLongValue("buin"));
            info.setGid(object.getLongValue("gid"));
            wipeInfoList.add(info);
        }
        return wipeInfoList;
    }

    public boolean offlinePswEnable() {
        // True only when the config value is "true" in any letter case. A null value yields false,
        // because equalsIgnoreCase is called on the literal.
        return "true".equalsIgnoreCase(mDataManager.getCommonConfigManager().getCommonCfg("offlinePswEnable", true).value);
    }


    public boolean hasEnterDeviceList() {
        // Reads from the private "Common" preferences file, and the flag defaults to false until
        // setHasEnterDeviceList stores a value.
        SharedPreferences sp = YDApiClient.INSTANCE.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        return sp.getBoolean("hasEnterDeviceList", false);
    }

    public void setHasEnterDeviceList(boolean option) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate hasEnterDeviceList call already sees the new value.
        YDApiClient.INSTANCE.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE).edit().putBoolean("hasEnterDeviceList", option).apply();
    }

    public boolean hasRemindScreenShot() {
        // Shares the "Common" file with the other flags; it defaults to false.
        SharedPreferences sp = YDApiClient.INSTANCE.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        return sp.getBoolean("hasRemindScreenShot", false);
    }

    public void setHasRemindScreenShot(boolean option) {
        YDApiClient.INSTANCE.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE).edit().putBoolean("hasRemindScreenShot", option).apply();
    }

    public void setHasVideoConferenceFeature(boolean option) {
        // Writes a flag that no method here reads back.
        YDApiClient.INSTANCE.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE).edit().putBoolean("hasVideoConferenceFeature", option).apply();
    }

    // 检测是否修改密码
    public boolean getChangePsw() {
        // Sends an empty JSON object as the body.
        JSONObject object = new JSONObject();
        return YDCipherHttp.post(YDURL.Security.ChangePsw, object.toJSONString(), new YDHttpCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse response) {
                // Returns the server's "value" boolean. It returns false when the result is absent
                // or the key is missing, and the failure path also returns false.
                if (response.getJsonResult() != null) {
                    boolean value = response.getJsonResult().getBooleanValue("value");
                    return value;
                }
                return false;
            }

            @Override
            public Boolean onFailure(YDHttpResponse response) {
                return false;
            }
        });
    }
}
