/*
 * Carries one team invitation, built from a JSON object and passed between Android components as a
 * Parcelable. The JSON constructor reads top-level keys, then an optional extraData object whose
 * values add to or overwrite them. The Parcel constructor and writeToParcel must handle the ten
 * fields in the same order and types, or every later field is misread.
 */
package im.xinda.youdu.sdk.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

public class InvitationInfo implements Parcelable {
    private int buin;
    private String path;
    private String teamName;
    private int status;
    private long inviteGid;
    private String inviteName;
    private String data;
    private String loginKey;
    private String teamCode;
    private int userStatus;

    /**
     * Missing numeric keys read as 0 through getIntValue and getLongValue, and missing string keys
     * give null. The team name comes from "entName" unless extraData overrides it.
     */
    public InvitationInfo(JSONObject data) {
        setBuin(data.getIntValue("buin"));
        setPath(data.getString("path"));
        setStatus(data.getIntValue("status"));
        setInviteGid(data.getLongValue("inviteGid"));
        setInviteName(data.getString("inviteName"));
        setTeamName(data.getString("entName"));
        setData(data.getString("data"));

        // Without extraData, loginKey and teamCode stay null and userStatus stays 0.
        JSONObject extraData = data.getJSONObject("extraData");
        if (extraData != null) {
            setLoginKey(extraData.getString("loginKey"));
            setTeamCode(extraData.getString("teamCode"));
            // Replaces entName whenever the key exists, even if its value is null.
            if (extraData.containsKey("teamName")) {
                setTeamName(extraData.getString("teamName"));
            }
            setUserStatus(extraData.getIntValue("userStatus"));
        }
    }

    /**
     * Field order mirrors writeToParcel; a new field must go at the same position in both.
     */
    protected InvitationInfo(Parcel in) {
        buin = in.readInt();
        path = in.readString();
        teamName = in.readString();
        status = in.readInt();
        inviteGid = in.readLong();
        inviteName = in.readString();
        data = in.readString();
        loginKey = in.readString();
        teamCode = in.readString();
        userStatus = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is buin, path, teamName, status, inviteGid, inviteName, data, loginKey, teamCode,
        // userStatus, matching the Parcel constructor.
        dest.writeInt(buin);
        dest.writeString(path);
        dest.writeString(teamName);
        dest.writeInt(status);
        dest.writeLong(inviteGid);
        dest.writeString(inviteName);
        dest.writeString(data);
        dest.writeString(loginKey);
        dest.writeString(teamCode);
        dest.writeInt(userStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild instances and arrays of them from a Parcel.
     */
    public static final Creator<InvitationInfo> CREATOR = new Creator<InvitationInfo>() {
        @Override
        public InvitationInfo createFromParcel(Parcel in) {
            return new InvitationInfo(in);
        }

        @Override
        public InvitationInfo[] newArray(int size) {
            return new InvitationInfo[size];
        }
    };

    public int getBuin() {
        return buin;
    }

    public void setBuin(int buin) {
        this.buin = buin;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getInviteGid() {
        return inviteGid;
    }

    public void setInviteGid(long inviteGid) {
        this.inviteGid = inviteGid;
    }

    public String getInviteName() {
        return inviteName;
    }

    public void setInviteName(String inviteName) {
        this.inviteName = inviteName;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getLoginKey() {
        return loginKey;
    }

    public void setLoginKey(String loginKey) {
        this.loginKey = loginKey;
    }

    public String getTeamCode() {
        return teamCode;
    }

    public void setTeamCode(String teamCode) {
        this.teamCode = teamCode;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }
}
