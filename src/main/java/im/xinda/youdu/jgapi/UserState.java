/*
 * Immutable pair of a user's gid and online state code, read through getters and printed together
 * by toString.
 */
package im.xinda.youdu.jgapi;

/** Online state of a user (OnUserState / OnRcaUserState). */
public final class UserState {
    final long mGid;
    final int mState;

    public UserState(long gid, int state) {
        this.mGid = gid;
        this.mState = state;
    }

    public long getGid() {
        return mGid;
    }

    public int getState() {
        return mState;
    }

    @Override
    public String toString() {
        return "UserState{gid=" + mGid + ",state=" + mState + "}";
    }
}
