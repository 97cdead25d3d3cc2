/*
 * Holds one account's fields as plain values, with every String kept non-null by nonNull. A login
 * answer is merged in through update, which changes only the keys present. load overwrites every
 * field from a saved JSON object, and toJson writes the same fifteen keys back, so passing a
 * toJson result to load restores the account. reset reuses load with an empty object to zero
 * everything, then restores buin when asked. authed and httpToken are volatile, so a change made
 * on one thread is seen by readers on others.
 */
package im.xinda.youdu.jgapi;

import com.alibaba.fastjson.JSONObject;

/**
 * The last logged-in account, kept by Api and saved (with the session token) as JSON in
 * &lt;root path&gt;/jgapi/account.json. Api.GetLastAccountInfo always returns the same instance.
 */
public final class AccountInfo {
    private int buin;
    private long gid;
    private int orgId;
    private String userName = "";
    private String identifyToken = "";
    private String chsName = "";
    private String engName = "";
    private String email = "";
    private int gender;
    private String phone = "";
    private String mobile = "";
    private String serverType = "";
    private long serverVer;
    private volatile boolean authed;
    private volatile String httpToken = "";

    /**
     * Package-private: instances come from Api, which creates and keeps one per Api object.
     */
    AccountInfo() {
    }

    public int GetBuin() {
        return buin;
    }

    public long GetGid() {
        return gid;
    }

    public int GetOrgId() {
        return orgId;
    }

    public String GetUserName() {
        return userName;
    }

    public String GetIdentifyToken() {
        return identifyToken;
    }

    public String GetChsName() {
        return chsName;
    }

    public String GetEngName() {
        return engName;
    }

    public String GetEmail() {
        return email;
    }

    public int GetGender() {
        return gender;
    }

    public String GetPhone() {
        return phone;
    }

    public String GetMobile() {
        return mobile;
    }

    public String GetServerType() {
        return serverType;
    }

    public long GetServerVer() {
        return serverVer;
    }

    public boolean IsAuthed() {
        return authed;
    }

    public void SetChsName(String value) {
        chsName = nonNull(value);
    }

    public void SetEngName(String value) {
        engName = nonNull(value);
    }

    public void SetEmail(String value) {
        email = nonNull(value);
    }

    public void SetGender(int value) {
        gender = value;
    }

    public void SetPhone(String value) {
        phone = nonNull(value);
    }

    public void SetMobile(String value) {
        mobile = nonNull(value);
    }

    /* ---- kept by Api ---- */

    String httpToken() {
        // Not public: outside the package the token is read through Api.GetHttpToken, which
        // returns "" unless the account is authed.
        return httpToken;
    }

    void setAuthed(boolean value) {
        authed = value;
    }

    void setHttpToken(String value) {
        httpToken = nonNull(value);
    }

    void setBuin(int value) {
        buin = value;
    }

    void setUserName(String value) {
        userName = nonNull(value);
    }

    /** Clears the account (logout of this device); keeps buin when asked. */
    void reset(boolean retainBuin) {
        // Read before load, because load with an empty object sets buin to 0 (fastjson's
        // getIntValue gives 0 for a missing key) and every String to "".
        int keptBuin = retainBuin ? buin : 0;
        load(new JSONObject());
        buin = keptBuin;
    }

    /** Fills in what a login answer carries; absent keys keep their value. */
    void update(JSONObject rsp) {
        // Uses containsKey rather than a null check. A key sent with a null value still clears a
        // String field to "" through nonNull, while a missing key leaves the field unchanged.
        if (rsp.containsKey("buin")) buin = rsp.getIntValue("buin");
        if (rsp.containsKey("gid")) gid = rsp.getLongValue("gid");
        if (rsp.containsKey("orgId")) orgId = rsp.getIntValue("orgId");
        if (rsp.containsKey("userName")) userName = nonNull(rsp.getString("userName"));
        if (rsp.containsKey("identifyToken")) identifyToken = nonNull(rsp.getString("identifyToken"));
        if (rsp.containsKey("serverType")) serverType = nonNull(rsp.getString("serverType"));
        if (rsp.containsKey("serverVer")) serverVer = rsp.getLongValue("serverVer");
        // User details may sit under a nested "user" object or at the top level. With no "user"
        // object the top-level keys are read instead, so {"chsName":"A"} sets chsName just as
        // {"user":{"chsName":"A"}} does.
        JSONObject user = rsp.getJSONObject("user");
        if (user == null) {
            user = rsp;
        }
        if (user.containsKey("chsName")) chsName = nonNull(user.getString("chsName"));
        if (user.containsKey("engName")) engName = nonNull(user.getString("engName"));
        if (user.containsKey("email")) email = nonNull(user.getString("email"));
        if (user.containsKey("gender")) gender = user.getIntValue("gender");
        if (user.containsKey("phone")) phone = nonNull(user.getString("phone"));
        if (user.containsKey("mobile")) mobile = nonNull(user.getString("mobile"));
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("buin", buin);
        json.put("gid", gid);
        json.put("orgId", orgId);
        json.put("userName", userName);
        json.put("identifyToken", identifyToken);
        json.put("chsName", chsName);
        json.put("engName", engName);
        json.put("email", email);
        json.put("gender", gender);
        json.put("phone", phone);
        json.put("mobile", mobile);
        json.put("serverType", serverType);
        json.put("serverVer", serverVer);
        // authed and httpToken are saved too, so after a restart Api.CreateApi can find a session
        // to resume.
        json.put("authed", authed);
        json.put("httpToken", httpToken);
        return json;
    }

    void load(JSONObject json) {
        buin = json.getIntValue("buin");
        gid = json.getLongValue("gid");
        orgId = json.getIntValue("orgId");
        userName = nonNull(json.getString("userName"));
        identifyToken = nonNull(json.getString("identifyToken"));
        chsName = nonNull(json.getString("chsName"));
        engName = nonNull(json.getString("engName"));
        email = nonNull(json.getString("email"));
        gender = json.getIntValue("gender");
        phone = nonNull(json.getString("phone"));
        mobile = nonNull(json.getString("mobile"));
        serverType = nonNull(json.getString("serverType"));
        serverVer = json.getLongValue("serverVer");
        authed = json.getBooleanValue("authed");
        httpToken = nonNull(json.getString("httpToken"));
    }

    /**
     * Maps null to "", which keeps the rule that no String field is ever null.
     */
    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    @Override
    public String toString() {
        // Prints only ids, the user name and authed; the token and personal details are left out.
        return "AccountInfo{buin=" + buin + ",gid=" + gid + ",user=" + userName + ",authed=" + authed + "}";
    }
}
