/*
 * Holds one user search result in final fields that are set once in the constructor, so an
 * instance cannot change after creation. getType reports USER, which lets a list of mixed results
 * tell users apart from sessions.
 */
package im.xinda.youdu.sdk.item;

public class UISearchUserInfo extends UISearchInfo {
    public static final int FEMALE = 0;
    public static final int MALE = 1;

    private final long m_gid;
    private final String m_userName;
    private final String m_status;
    private final String m_position;
    private final String m_headImage;
    /**
     * Gender is stored as a raw int; the class constants give FEMALE as 0 and MALE as 1.
     */
    private final int m_gender;

    public UISearchUserInfo(long gid, String userName, String status, String position, String headImage, int gender) {
        m_gid = gid;
        m_userName = userName;
        m_status = status;
        m_position = position;
        m_headImage = headImage;
        m_gender = gender;
    }

    public long getGid() {
        return m_gid;
    }

    public String getUserName() {
        return m_userName;
    }

    public String getStatus() {
        return m_status;
    }

    public String getPosition() {
        return m_position;
    }

    public String getHeadImage() {
        return m_headImage;
    }

    public int getGender() {
        return m_gender;
    }

    @Override
    public int getType() {
        return UISearchInfo.USER;
    }
}
