/*
 * Holds a user's gid, name, head and gender flag in public fields, set directly or through the
 * full constructor.
 */
package im.xinda.youdu.sdk.utils;

public class SimpleUser {
    public long gid;
    public String name;
    public String head;
    public boolean isMale;

    public SimpleUser() {
    }

    public SimpleUser(long gid, String name, String head, boolean isMale) {
        this.gid = gid;
        this.name = name;
        this.head = head;
        this.isMale = isMale;
    }
}
