/*
 * Represents one member in a member list: id, name, job, avatar, admin and initiator marks,
 * gender, pinyin and enterprise name. Its natural ordering puts the initiator first, then admins,
 * and then orders by user state and pinyin. It exposes its id through the Signable interface.
 */
package im.xinda.youdu.sdk.item;

import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.Signable;

public class UIPeopleInfo implements Signable, Comparable {
    private long gid;   //Member id
    private String name; //Member name
    private String job;   //Member position
    private String head;   //Member head portrait
    private boolean admin;
    private boolean isInitiator;
    private boolean isMale;
    private String pinyin;
    private String entName;

    public UIPeopleInfo() {
    }

    /**
     * admin, initiator and pinyin are left unset here and must be set separately. pinyin must be
     * non-null before sorting, because compareStateAndName calls compareTo on it.
     */
    public UIPeopleInfo(long gid, String name, String head, String job, boolean isMale, String entName) {
        this.gid = gid;
        this.name = name;
        this.job = job;
        this.head = head;
        this.isMale = isMale;
        this.entName = entName;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isInitiator() {
        return isInitiator;
    }

    public void setInitiator(boolean initiator) {
        isInitiator = initiator;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public boolean isMale() {
        return isMale;
    }

    public void setIsMale(boolean male) {
        isMale = male;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getEntName() {
        return entName;
    }

    public void setEntName(String entName) {
        this.entName = entName;
    }

    @Override
    public int compareTo(Object another) {
        // The other object must be a UIPeopleInfo, or the cast throws ClassCastException.
        UIPeopleInfo info = (UIPeopleInfo) another;
        // The other member's initiator flag is checked before this member's own, so this member
        // sorts after an initiator.
        if (info.isInitiator()) {
            return 1;
        } else if (isInitiator()) {
            return -1;
        } else {
            // Admins come before non-admins. Two admins, or two non-admins, are ordered by user
            // state and then by pinyin.
            if (info.isAdmin() && isAdmin()) {
                return compareStateAndName(info);
            } else if (info.isAdmin() && !isAdmin()) {
                return 1;
            } else if (!info.isAdmin() && isAdmin()) {
                return -1;
            } else {
                return compareStateAndName(info);
            }
        }
    }

    private int compareStateAndName(UIPeopleInfo info) {
        // UIModel decides the user state order. Only on a tie does pinyin decide: with equal
        // states, pinyin "a" against "b" gives a negative result, so "a" sorts first.
        int r = UIModel.compareForUserStateType(gid, info.getGid());
        if (r != 0) {
            return r;
        }
        return pinyin.compareTo(info.getPinyin());
    }

    @Override
    public long getUserGid() {
        return gid;
    }
}
