/*
 * Holds one meeting participant record: the joiner's ids, name and type plus four gmt-prefixed
 * timestamps kept as strings. It can be passed through Android Parcels. The Parcel constructor and
 * writeToParcel handle the nine fields in one fixed order, so both must change together when a
 * field is added or moved.
 */
package im.xinda.youdu.sdk.item;

import android.os.Parcel;
import android.os.Parcelable;

public class MeetingJoiner implements Parcelable {
    private String gmtCreate;
    private String gmtJoin;
    private String gmtLeave;
    private String gmtModified;
    private int id;
    private String joinerId;
    private String joinerName;
    private String joinerType;
    private String meetId;

    /**
     * Empty constructor so a joiner can be filled through the setters.
     */
    public MeetingJoiner() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: the four gmt strings, id,
     * joinerId, joinerName, joinerType, meetId.
     */
    protected MeetingJoiner(Parcel in) {
        gmtCreate = in.readString();
        gmtJoin = in.readString();
        gmtLeave = in.readString();
        gmtModified = in.readString();
        id = in.readInt();
        joinerId = in.readString();
        joinerName = in.readString();
        joinerType = in.readString();
        meetId = in.readString();
    }

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, so this returns 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any reordering here must be mirrored in the Parcel constructor, or values land in the
        // wrong fields.
        dest.writeString(gmtCreate);
        dest.writeString(gmtJoin);
        dest.writeString(gmtLeave);
        dest.writeString(gmtModified);
        dest.writeInt(id);
        dest.writeString(joinerId);
        dest.writeString(joinerName);
        dest.writeString(joinerType);
        dest.writeString(meetId);
    }

    /**
     * Used by Android to recreate joiners and arrays of them from a Parcel.
     */
    public static final Creator<MeetingJoiner> CREATOR = new Creator<MeetingJoiner>() {
        @Override
        public MeetingJoiner createFromParcel(Parcel in) {
            return new MeetingJoiner(in);
        }

        @Override
        public MeetingJoiner[] newArray(int size) {
            return new MeetingJoiner[size];
        }
    };

    public String getGmtCreate() {
        return gmtCreate;
    }

    public void setGmtCreate(String gmtCreate) {
        this.gmtCreate = gmtCreate;
    }

    public String getGmtJoin() {
        return gmtJoin;
    }

    public void setGmtJoin(String gmtJoin) {
        this.gmtJoin = gmtJoin;
    }

    public String getGmtLeave() {
        return gmtLeave;
    }

    public void setGmtLeave(String gmtLeave) {
        this.gmtLeave = gmtLeave;
    }

    public String getGmtModified() {
        return gmtModified;
    }

    public void setGmtModified(String gmtModified) {
        this.gmtModified = gmtModified;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getJoinerId() {
        return joinerId;
    }

    public void setJoinerId(String joinerId) {
        this.joinerId = joinerId;
    }

    public String getJoinerName() {
        return joinerName;
    }

    public void setJoinerName(String joinerName) {
        this.joinerName = joinerName;
    }

    public String getJoinerType() {
        return joinerType;
    }

    public void setJoinerType(String joinerType) {
        this.joinerType = joinerType;
    }

    public String getMeetId() {
        return meetId;
    }

    public void setMeetId(String meetId) {
        this.meetId = meetId;
    }
}
