/*
 * Search result that groups the matching index entries of one session. The number of entries
 * decides how it is shown: one entry is shown as highlighted text, several as a count string.
 */
package im.xinda.youdu.sdk.datastructure.searchresult;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.datastructure.tables.MessageIndexInfo;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.Utils;

import java.util.List;

public class SearchMessageItem extends SearchItem {

    private String sessionId;
    private List<MessageIndexInfo> messageIndexInfo;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getMessageSize() {
        // A null list counts as zero, so the other methods work before any list is set.
        return messageIndexInfo != null ? messageIndexInfo.size() : 0;
    }

    public long getFirstTime() {
        if (getMessageSize() > 0) {
            // Uses the first entry's time, so the caller's list order decides which time is shown.
            return messageIndexInfo.get(0).getTime();
        }
        // With no entries it returns 0 rather than failing.
        return 0;
    }

    public CharSequence getMessageTip() {
        if (isSingleMessage()) {
            MessageIndexInfo info = messageIndexInfo.get(0);
            // One match: it shows that entry's key with its match place highlighted.
            return Utils.getHighLightString(info.getKey(), info.getMatchPlace());
        }
        // With zero or several entries it shows a count, e.g. 3 becomes "3" in the history-amount
        // string.
        return RUtilsKt.getString(R.string.fs_amout_of_history, getMessageSize() + "");
    }

    public boolean isSingleMessage() {
        return getMessageSize() == 1;
    }

    public List<MessageIndexInfo> getMessageIndexInfo() {
        return messageIndexInfo;
    }

    public void setMessageIndexInfo(List<MessageIndexInfo> messageIndexInfo) {
        this.messageIndexInfo = messageIndexInfo;
    }

}
