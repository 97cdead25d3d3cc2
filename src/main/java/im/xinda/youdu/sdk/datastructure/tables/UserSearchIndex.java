/*
 * Common read view of a user search index row: the user's gid and displayed name.
 */
package im.xinda.youdu.sdk.datastructure.tables;

public interface UserSearchIndex {
    public long getGid();
    public String getVisibleName();
}
