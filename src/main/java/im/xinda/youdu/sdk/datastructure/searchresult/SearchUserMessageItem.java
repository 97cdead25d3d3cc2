/*
 * Search result that pairs a user with one matching index entry. It gives that entry's time and
 * plain key text for display.
 */
package im.xinda.youdu.sdk.datastructure.searchresult;

import android.text.SpannableStringBuilder;

import im.xinda.youdu.sdk.datastructure.tables.MessageIndexInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;

public class SearchUserMessageItem extends SearchItem {
    private UserInfo userInfo;
    private MessageIndexInfo messageIndexInfo;

    public SearchUserMessageItem() {
    }

    public long getFirstTime() {
        // Needs messageIndexInfo to be set first; unlike SearchMessageItem there is no null check
        // here.
        return messageIndexInfo.getTime();
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public CharSequence getMessageTip() {
        // Wraps the key in a SpannableStringBuilder with no spans, so no highlight is added,
        // unlike SearchMessageItem's single-message tip.
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(messageIndexInfo.getKey());
        return stringBuilder;
    }

    public MessageIndexInfo getMessageIndexInfo() {
        return messageIndexInfo;
    }

    public void setMessageIndexInfo(MessageIndexInfo messageIndexInfo) {
        this.messageIndexInfo = messageIndexInfo;
    }
}
