/*
 * Holds one row of the session list: identity, title, last-message preview, unread count, mute,
 * mention, draft, failure and sticky state. Setting the content, a draft or a voice message
 * rebuilds a SpannableStringBuilder preview, which is capped at 100 characters and shows
 * expressions in small form. getText chooses among the draft, an unread summary and the normal
 * preview. The natural ordering puts sticky sessions first, then sorts by the latest of operation,
 * sticky and message time.
 */
package im.xinda.youdu.sdk.item;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.util.Pair;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.SpannableStringParser;
import im.xinda.youdu.sdk.utils.Utils;

public class UISessionInfo implements Comparable {
    // 会话ID
    private String sessionId;
    private long msgId;
    private long userId;
    private String title;
    private String senderName;
    private SpannableStringBuilder text;
    private SpannableStringBuilder draftText;
    private long time;
    private String content;
    private int unreadSize;
    private boolean isAvoid;
    private boolean isAt;
    private int type;
    private boolean isFail;
    private boolean isReference;
    private String draft;
    private long operationTime;
    private long stickyTime;

    /**
     * The sender name is set before the content because setContent builds the preview from the
     * current sender name.
     */
    public UISessionInfo(String sessionId, long msgId, String title, long userId, String senderName, String content, long time, int unreadSize, boolean isAvoid, boolean isAt, int sessionInfoType, long operationTime) {
        setSessionId(sessionId);
        setMsgId(msgId);
        setTitle(title);
        setUserId(userId);
        setSenderName(senderName);
        setContent(content);
        setTime(time);
        setUnreadSize(unreadSize);
        setIsAvoid(isAvoid);
        setIsAt(isAt);
        setType(sessionInfoType);
        setOperationTime(operationTime);
    }

    public boolean isSticky() {
        // Any positive sticky time marks the session as sticky; zero or a negative value does not.
        return stickyTime > 0;
    }

    public void setStickyTime(long stickyTime) {
        this.stickyTime = stickyTime;
    }

    public long getOperationTime() {
        // Takes the latest of the three times. For example, operation 100, sticky 0 and message
        // time 250 give 250, so a sticky or recently active session moves up.
        return Math.max(operationTime, Math.max(stickyTime, time));
    }

    public void setOperationTime(long operationTime) {
        this.operationTime = operationTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isReference() {
        return this.isReference;
    }

    public void setReference(boolean reference) {
        isReference = reference;
    }

    public boolean isFailSend() {
        return isFail;
    }

    /**
     * Only setNoneContent clears this flag again.
     */
    public void setFailSend() {
        isFail = true;
    }

    public void setFailSendMsg(String msg) {
        setFailSend();
        setContent(msg);
    }

    public void setPenddingMsg(String msg) {
        // Unlike setFailSendMsg, this leaves the failure flag unchanged.
        setContent(msg);
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public SpannableStringBuilder getText() {
        //draft
        if (draftText != null) {
            return draftText;
        }

        //avoid
        if (!isRead()) {
            // For an unread muted session, the preview is replaced by a count. For example, 5
            // unread gives the new-message-count string filled with "5".
            if (isAvoid) {
                return new SpannableStringBuilder(
                        LanguageUtil.getString(R.string.fs_new_msg_amount, "" + getUnreadSize())
                );
            }
            // An unread reply gets a bracketed notice in front of the normal preview. The pair
            // from 0 to the notice length is passed as the range to highlight, and the preview
            // text is appended after it.
            if (isReference) {
                final String regex = String.format("[%s] ", LanguageUtil.getString(R.string.you_have_a_new_reply));
                return Utils.getHighLightString(
                        regex,
                        new Pair<Integer, Integer>(0, regex.length()),
                        100,
                        Color.argb(255, 255, 119, 0)
                ).append(text);
            }
        }

        return text;
    }

    public boolean isAt() {
        // The mention mark shows only while there are unread messages.
        return isAt && !isRead();
    }

    public void setIsAt(boolean isAt) {
        this.isAt = isAt;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public boolean isAvoid() {
        return isAvoid;
    }

    public void setIsAvoid(boolean isAvoid) {
        this.isAvoid = isAvoid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getTime() {
        // A zero message time falls back to the operation time.
        if (time == 0) {
            return operationTime;
        }
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;

        // Worked case: a 6-character sender name plus ": " plus 120 characters of content makes
        // 128 characters, cut to the first 100. With no sender, the content is used alone.
        String finalContent = (getSenderName() != null ? getSenderName() + ": " : "") + getContent();
        if (finalContent.length() > 100) {
            finalContent = finalContent.substring(0, 100);
        }

        text = new SpannableStringBuilder(finalContent);
        // Expression codes in the preview are rendered small in place on text, using the SDK's
        // context.
        new SpannableStringParser().changeExpressionSmall(YDApiClient.INSTANCE.getContext(), finalContent, text);
    }

    public void setNoneContent() {
        // Clearing the sender first keeps the placeholder free of a name prefix, and the failure
        // flag is reset as well.
        setSenderName(null);
        this.isFail = false;
        // Broadcast and system ids are checked before the type, so they get their own placeholder
        // whatever the type is.
        if (SessionInfo.isBroadcast(this.sessionId)) {
            setContent(LanguageUtil.getString(R.string.no_broadcast_msg));
        } else if (SessionInfo.isSystem(this.sessionId)) {
            setContent(LanguageUtil.getString(R.string.no_system_msg));
        } else if (SessionInfo.isAppSession(type)) {
            setContent(LanguageUtil.getString(R.string.no_msgs));
        } else {
            setContent(LanguageUtil.getString(R.string.no_msgs_in_session));
        }
    }

    public void setNewSessionContent() {
        setSenderName(null);
        if (SessionInfo.isBroadcast(this.sessionId)) {
            setContent(LanguageUtil.getString(R.string.no_broadcast_msg));
        } else if (SessionInfo.isSystem(this.sessionId)) {
            setContent(LanguageUtil.getString(R.string.no_system_msg));
        } else if (this.type == 6) {
            setContent("");
        } else if (this.type == 7) {
            // 频道
            setContent(LanguageUtil.getString(R.string.you_have_create_a_new_channel));
        } else {
            setContent(LanguageUtil.getString(R.string.you_have_create_a_new_group));
        }
    }

    public void setVoiceContent() {
        // content is assigned directly rather than through setContent, so the preview is built
        // here. The range from the start of the voice label to the end of the text is highlighted.
        this.content = LanguageUtil.getString(R.string.voice);
        String finalContent = (getSenderName() != null ? getSenderName() + ": " : "") + getContent();
        text = Utils.getHighLightString(
                finalContent,
                new Pair<Integer, Integer>(finalContent.length() - content.length(), finalContent.length()),
                100,
                Color.argb(255, 239, 68, 80)
        );
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;

        // Worked case: a 2-character draft label plus a space plus 150 draft characters is cut to
        // 100, and only the first 3 characters (the label and its space) are highlighted.
        final String regex = LanguageUtil.getString(R.string.draft) + " ";
        String content = regex + draft;
        if (content.length() > 100) {
            content = content.substring(0, 100);
        }
        draftText = Utils.getHighLightString(
                content,
                new Pair<Integer, Integer>(0, regex.length()),
                100,
                Color.argb(255, 239, 68, 80)
        );

        // Expressions are rendered on the draft builder after highlighting, so both effects apply.
        new SpannableStringParser().changeExpressionSmall(YDApiClient.INSTANCE.getContext(), content, draftText);
    }

    public void clearDraft() {
        // Clearing draftText makes getText fall back to the unread summary or the normal preview.
        this.draft = null;
        this.draftText = null;
    }

    public boolean isRead() {
        return unreadSize == 0;
    }

    public int getUnreadSize() {
        return unreadSize;
    }

    public void setUnreadSize(int unreadSize) {
        this.unreadSize = unreadSize;
    }

    public String getUnreadText() {
        if (unreadSize > 0) {
            // Counts from 1 to 99 show as digits, so 42 gives "42". 100 or more shows an ellipsis,
            // and zero or less shows nothing.
            if (unreadSize <= 99) {
                return (unreadSize + "");
            } else {
                return "···";
            }
        } else {
            return "";
        }
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    @Override
    public int compareTo(Object another) {
        UISessionInfo info = (UISessionInfo) another;
        // When exactly one of the two is sticky, it goes first. Otherwise both are sticky or
        // neither is, and the larger operation time comes first, which gives newest-first order.
        if (isSticky() ^ info.isSticky()) {
            return isSticky() ? -1 : 1;
        } else {
            long stamp = info.getOperationTime();
            if (getOperationTime() > stamp) return -1;
            else if (getOperationTime() == stamp) return 0;
            else return 1;
        }
    }

    // 7: 频道, 8: 频道帖子
    public boolean isChannel() {
        return type == 7 || type == 8;
    }

    public boolean isChannelPost() {
        return type == 8;
    }
}
