/*
 * Search result for a single indexed message, with the index entry, an optional contained user
 * name and a match offset. Ordering comes from SearchItem's match result.
 */
package im.xinda.youdu.sdk.datastructure.searchresult;

import im.xinda.youdu.sdk.datastructure.tables.MessageIndexInfo;

public class SearchCollectionMsgItem extends SearchItem {
    private MessageIndexInfo messageIndexInfo;

    private String containUserName;

    /**
     * Stays 0 until a caller sets an offset.
     */
    private int matchOffset=0;

    public String getContainUserName() {
        return containUserName;
    }

    public void setContainUserName(String containUserName) {
        this.containUserName = containUserName;
    }

    public int getMatchOffset() {
        return matchOffset;
    }

    public void setMatchOffset(int matchOffset) {
        this.matchOffset = matchOffset;
    }

    public MessageIndexInfo getMessageIndexInfo() {
        return messageIndexInfo;
    }

    public void setMessageIndexInfo(MessageIndexInfo messageIndexInfo) {
        this.messageIndexInfo = messageIndexInfo;
    }
}
