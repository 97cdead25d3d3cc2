/*
 * Identifies what to wipe by a user's buin and a group id, and passes both through a Parcel as two
 * longs.
 */
package im.xinda.youdu.sdk.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 擦除信息
 */

public class WipeInfo implements Parcelable{

    /**
     * 用户buin
     */
    private long buin;

    /**
     * 群id
     */
    private long gid;

    public WipeInfo(){
    }

    public WipeInfo(long buin,long gid){
        this.buin = buin;
        this.gid = gid;
    }

    public long getBuin() {
        return buin;
    }

    public void setBuin(long buin) {
        this.buin = buin;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    /**
     * Reads buin then gid, the same order writeToParcel writes them; reordering one side alone
     * swaps the two values.
     */
    protected WipeInfo(Parcel in) {
        buin = in.readLong();
        gid = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(buin);
        dest.writeLong(gid);
    }

    /**
     * Rebuilds instances through the Parcel constructor, so a round trip keeps both ids.
     */
    public static final Creator<WipeInfo> CREATOR = new Creator<WipeInfo>() {
        @Override
        public WipeInfo createFromParcel(Parcel in) {
            return new WipeInfo(in);
        }

        @Override
        public WipeInfo[] newArray(int size) {
            return new WipeInfo[size];
        }
    };
}
