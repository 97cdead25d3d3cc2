/*
 * Holds one account's identity and profile fields, built from one of four sources: device
 * defaults, the native AccountInfo object, a JSON object, or another YDAccountInfo. gid and
 * userName are final and set in every constructor. The other fields have getters only, so an
 * instance does not change once built.
 */
package im.xinda.youdu.sdk.storage;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.utils.DeviceUtils;

public class YDAccountInfo {
    private int buin;
    private final long gid;
    private int orgId;
    private String identifyToken;
    private final String userName;
    private String chsName;
    private String engName;
    private String email;
    private int gender;
    private String phone;
    private String mobile;
    private String serverType;
    private long serverVersion;

    /**
     * Fallback account: the user name is the device's first UUID and gid is 1, while every other
     * field keeps its default of 0 or null.
     */
    public YDAccountInfo() {
        userName = DeviceUtils.getFirstUUIDFrom(YDApiClient.INSTANCE.getContext());
        gid = 1;
    }

    public YDAccountInfo(AccountInfo accountInfo) {
        buin = accountInfo.GetBuin();
        gid = accountInfo.GetGid();
        orgId = accountInfo.GetOrgId();
        userName = accountInfo.GetUserName();
        identifyToken = accountInfo.GetIdentifyToken();
        chsName = accountInfo.GetChsName();
        engName = accountInfo.GetEngName();
        email = accountInfo.GetEmail();
        gender = accountInfo.GetGender();
        phone = accountInfo.GetPhone();
        mobile = accountInfo.GetMobile();
        serverType = accountInfo.GetServerType();
        serverVersion = accountInfo.GetServerVer();

    }

    /**
     * Reads short JSON keys such as "org", "user", "chs" and "eng". identifyToken is not read, so
     * it stays null, and missing int keys read as 0.
     */
    public YDAccountInfo(JSONObject info) {
        buin = info.getIntValue("buin");
        gid = info.getLongValue("gid");
        orgId = info.getIntValue("org");
        userName = info.getString("user");
        chsName = info.getString("chs");
        engName = info.getString("eng");
        email = info.getString("email");
        gender = info.getIntValue("gender");
        phone = info.getString("phone");
        mobile = info.getString("mobile");
        serverType = info.getString("serverType");
        // serverVersion is read as an int and widened to long, so values beyond the int range are
        // not kept.
        serverVersion = info.getIntValue("serverVersion");
    }

    /**
     * Copies each field through the source's getters, including identifyToken, which the JSON
     * constructor leaves unset.
     */
    public YDAccountInfo(YDAccountInfo info) {
        buin = info.getBuin();
        gid = info.getGid();
        orgId = info.getOrgId();
        identifyToken = info.getIdentifyToken();
        userName = info.getUserName();
        chsName = info.getChsName();
        engName = info.getEngName();
        email = info.getEmail();
        gender = info.getGender();
        phone = info.getPhone();
        mobile = info.getMobile();
        serverType = info.getServerType();
        serverVersion = info.getServerVersion();
    }


    public long getGid() {
        return gid;
    }

    public int getBuin() {
        return buin;
    }

    public int getOrgId() {
        return orgId;
    }

    public String getIdentifyToken() {
        return identifyToken;
    }

    public String getUserName() {
        return userName;
    }

    public String getChsName() {
        return chsName;
    }

    public String getEngName() {
        return engName;
    }

    public String getEmail() {
        return email;
    }

    public int getGender() {
        return gender;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPhone() {
        return phone;
    }

    public long getServerVersion() {
        return serverVersion;
    }

    public String getServerType() {
        return serverType;
    }
}
