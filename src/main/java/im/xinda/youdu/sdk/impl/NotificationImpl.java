package im.xinda.youdu.sdk.impl;

import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.item.AppNotice;
import im.xinda.youdu.sdk.item.ImmediateEventInfo;

/**
 * System notifications shown by the app for SDK events.
 */
public interface NotificationImpl {

    void onImmediateEvent(ImmediateEventInfo immediateEventInfo);

    void onAppNotice(AppNotice notice, String notifyId);

    /**
     * Called for each incoming message. Compare sid with nowChatSessionId() to tell if its session
     * is open.
     */
    void onMessageInfo(MessageInfo messageInfo);

    /** removes the notifications of one session */
    void cancel(String sid);

    /**
     * Unlike cancel(sid), this clears the notifications of every session.
     */
    void cancelAll();

    /** removes the notifications a vendor push channel showed while the app was not connected */
    void cancelExternalPushIfNeeded();

    /** id of the session open in the chat screen, null if none */
    String nowChatSessionId();
}
