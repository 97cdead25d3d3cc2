package agora.openvcall.model;

/**
 * Engine events as the call screens receive them from YouduEngineEventHandler. The less common
 * events come through onExtraCallback with a type code (3 stream message, 6 remote video muted,
 * 8 volume indication, 9 error, 10 remote video stats, 13 connection lost, 18 audio route).
 */
public interface AGEventHandler {

    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onUserOffline(int uid, int reason);

    void onUserJoined(int uid, int elapsed);

    /**
     * type is one of the codes above; data holds that event's values, so its length and types
     * depend on type.
     */
    void onExtraCallback(int type, Object... data);
}
