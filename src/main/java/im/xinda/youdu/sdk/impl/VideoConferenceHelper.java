package im.xinda.youdu.sdk.impl;

import im.xinda.youdu.sdk.item.ConferenceInfo;

/**
 * Audio/video call and conference UI of the app.
 */
public interface VideoConferenceHelper {

    void onOpenViduConferenceReminder(ConferenceInfo conferenceInfo);

    boolean hasVideoCall();

    /** an incoming call / conference invitation */
    void onVideoConference(String callId, long sender, boolean isVideo);

    /**
     * Dismisses the invitation raised by onVideoConference.
     */
    void cancelVideoConference();

    void hideFloatView();

    void changeFloatView();
}
