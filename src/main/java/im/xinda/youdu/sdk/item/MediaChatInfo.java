/*
 * Tracks one audio or video call as it moves from Idle to Connecting to Conversational. initCalled
 * or initCalling enter Connecting and record the session and which side was called. connected()
 * stamps the start time and enters Conversational, and reset() returns to Idle and clears the
 * per-call fields. getConnectTime derives elapsed seconds from that stamp, while mute, speaker,
 * float-window, camera and encoder settings are kept alongside.
 */
package im.xinda.youdu.sdk.item;

import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * 媒体消息的缓存信息类
 */
public class MediaChatInfo {
    public enum State {Idle, Connecting, Conversational}

    public enum Type {None, DoubleMeeting, VideoConference}

    private Type type = Type.None;
    private boolean called;//是否为被叫
    private int uid;
    private boolean mutedVideo;
    private boolean mutedAudio;
    private int otherGid;//非群连接时，对方的账户GID
    private String sessionId;//非群连接时，会话编号
    private long connectStartTime;
    private State state = State.Idle;
    private String channel;
    private boolean speaker;
    private boolean floatWindow;
    private int videoProfile;
    private boolean backCamera;

    public VideoEncoderConfiguration getConfig() {
        return config;
    }

    public void setConfig(VideoEncoderConfiguration config) {
        this.config = config;
    }

    private VideoEncoderConfiguration config;

    public boolean isCalled() {
        return called;
    }

    public void setCalled(boolean called) {
        this.called = called;
    }

    public int getVideoProfile() {
        return videoProfile;
    }

    public void setVideoProfile(int videoProfile) {
        this.videoProfile = videoProfile;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }


    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public boolean isMutedVideo() {
        return mutedVideo;
    }

    public void setMutedVideo(boolean mutedVideo) {
        this.mutedVideo = mutedVideo;
    }

    public boolean isMutedAudio() {
        return mutedAudio;
    }

    public void setMutedAudio(boolean mutedAudio) {
        this.mutedAudio = mutedAudio;
    }

    public boolean isConversational() {
        // Both checks matter: a state set to Conversational through setState without connected()
        // has no start stamp and does not count.
        return (State.Conversational == state) && (connectStartTime > 0);
    }

    public boolean isConnecting() {
        return State.Connecting == state;
    }

    public boolean isIdle() {
        return State.Idle == state;
    }

    public int getOtherGid() {
        return otherGid;
    }

    public void setOtherGid(int otherGid) {
        this.otherGid = otherGid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getConnectTime() {
        // Returns 0 unless a call is live and its stamp is not in the future. Example: start 10000
        // ms, now 75500 ms gives 65500 / 1000 = 65 seconds, truncated.
        if (!isConversational()) {
            return 0;
        }
        long now = System.currentTimeMillis();
        if (connectStartTime != 0 && connectStartTime <= now) {
            return (int) (now - connectStartTime) / 1000;
        }
        return 0;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isSpeaker() {
        return speaker;
    }

    public void setSpeaker(boolean speaker) {
        this.speaker = speaker;
    }

    public boolean isFloatWindow() {
        return floatWindow;
    }

    public void setFloatWindow(boolean floatWindow) {
        this.floatWindow = floatWindow;
    }

    /**
     * Clears per-call fields only. called, uid, otherGid, videoProfile, backCamera and config keep
     * their values, and sessionId becomes an empty string, not null.
     */
    public void reset() {
        channel = null;
        state = State.Idle;
        type = Type.None;
        floatWindow = false;
        sessionId = "";
        connectStartTime = 0;
        mutedVideo = false;
        mutedAudio = false;
        speaker = false;
    }

    /**
     * Incoming side: enters Connecting with called true; the start time comes later from
     * connected().
     */
    public void initCalled(String sessionId, boolean muteVideo) {
        state = State.Connecting;
        this.sessionId = sessionId;
        called = true;
        this.mutedVideo = muteVideo;
    }

    /**
     * Outgoing side: same as initCalled but with called false.
     */
    public void initCalling(String sessionId, boolean muteVideo) {
        state = State.Connecting;
        this.sessionId = sessionId;
        called = false;
        this.mutedVideo = muteVideo;
    }

    public void connected() {
        // The stamp must be set for isConversational and getConnectTime to treat the call as live.
        connectStartTime = System.currentTimeMillis();
        state = State.Conversational;
    }

    public boolean isBackCamera() {
        return backCamera;
    }

    /**
     * Flips between front and back; reset does not restore it.
     */
    public void toggleCamera() {
        backCamera = !backCamera;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("state:").append(state).append(",");
        sb.append("called:").append(called).append(",");
        sb.append("sessionId:").append(sessionId).append(",");
        sb.append("floatWindow:").append(floatWindow).append(",");
        sb.append("mutedVideo:").append(mutedVideo).append(",");
        sb.append("mutedAudio:").append(mutedAudio).append(",");
        sb.append("time:").append(connectStartTime);
        return sb.toString();
    }
}
