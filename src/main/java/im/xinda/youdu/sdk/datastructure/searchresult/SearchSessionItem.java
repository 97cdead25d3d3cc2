/*
 * Search result for a session, with the session record, an optional name of a user it contains and
 * a match offset. It is ordered through SearchItem.
 */
package im.xinda.youdu.sdk.datastructure.searchresult;

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;

public class SearchSessionItem extends SearchItem {

    private SessionInfo sessionInfo;

    private String containUserName;

    /**
     * Stays 0 until a caller sets an offset.
     */
    private int matchOffset = 0;

    public int getMatchOffset() {
        return matchOffset;
    }

    public void setMatchOffset(int matchOffset) {
        this.matchOffset = matchOffset;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public void setSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public String getContainUserName() {
        return containUserName;
    }

    public void setContainUserName(String containUserName) {
        this.containUserName = containUserName;
    }

}
