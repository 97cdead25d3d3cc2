/*
 * Tracks audio/video call rooms per chat session and drives the single active call through an
 * Agora RTC worker thread. Server requests run on the global executor through YDCipherHttp, and
 * their results come back to callers on the main executor. Pushed room events go through
 * onVoipInfoChange, which updates the shared session-to-VoipInfo map, picks at most one invite and
 * one type change per batch, and posts NotificationCenter events. The one MediaChatInfo holds the
 * current call's state. Leaving a call, the RTC engine and analytics all read and reset it.
 */
package im.xinda.youdu.sdk.model;

import agora.openvcall.model.AGEventHandler;
import agora.openvcall.model.WorkerThread;

import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.analytics.YDAnalytics;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.VideoConferenceHelper;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.AgoraInfo;
import im.xinda.youdu.sdk.item.MediaChatInfo;
import im.xinda.youdu.sdk.item.VoipEventInfo;
import im.xinda.youdu.sdk.item.VoipInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.DeviceUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.TaskCallback;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AgoraModel extends YDAgoraModel {
    /**
     * Names of the NotificationCenter events posted here, with payloads: kOnPullVoipSessions an
     * empty array, kVoipInfoChanged and kVoipTypeChanged [sessionId], kVoipUserJoin [sessionId,
     * sender], and kVoipUserReuse [sessionId, sender, deviceId].
     */
    public static final String kAgoraAppIdErrorNotificaiton = "kAgoraAppIdErrorNotificaiton";
    public static final String kOnPullVoipSessions = "kOnPullVoipSessions";
    public static final String kVoipInfoChanged = "kVoipInfoChanged";
    public static final String kVoipTypeChanged = "kVoipTypeChanged";
    public static final String kVoipUserJoin = "kVoipUserJoin";
    public static final String kVoipUserReuse = "kVoipUserReuse";
    public static final String kVoipUserLeave = "kVoipUserLeave";
    public static final String kReceiverVoipInvite = "kReceiverVoipInvite";

    /**
     * The ModelManager supplies account ids, settings and session lookups to every other method.
     */
    protected AgoraModel(ModelManager modelMgr) {
        this.modelMgr = modelMgr;
    }

    private final ModelManager modelMgr;
    /**
     * Latest known room state per session id. Pushed events replace entries, and onLoginSuccess
     * swaps in a whole new map rather than editing this one.
     */
    private HashMap<String, VoipInfo> map = new HashMap<>();
    /**
     * The one current call, shared with the WorkerThread it is passed to. reset() returns it to
     * its idle state after each leave.
     */
    private final MediaChatInfo mediaChatInfo = new MediaChatInfo();
    private WorkerThread mWorkerThread;
    private AgoraInfo agoraInfo;
    /**
     * Key from YDAnalytics.analyticStart, set when a room is created or an invite is opened, and
     * handed back to analyticsEnd when the call is left.
     */
    private String uuidKey;
    private boolean isVideo;

    /**
     * Two lowercase hex digits per byte, high nibble first, so the output is twice the input
     * length. The masks drop the sign extension of negative bytes: 0xAB gives (0xF0 & 0xAB) >>> 4
     * = 10, then 0x0F & 0xAB = 11, so "ab".
     */
    public static String hexlify(byte[] data) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        char[] toDigits = new char[data.length << 1];
        for (int i = 0, j = 0; i < data.length; i++) {
            toDigits[j++] = hexDigits[(0xF0 & data[i]) >>> 4];
            toDigits[j++] = hexDigits[0x0F & data[i]];
        }

        return String.valueOf(toDigits);
    }

    /**
     * MD5 digest of source as lowercase hex. If the platform has no MD5, the stack trace is
     * printed and hex keeps its initial value.
     */
    public static String md5hex(byte[] source) {
        String hex = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(source);
            byte[] tmp = md5.digest();
            hex = hexlify(tmp);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hex;
    }

    /**
     * Builds a token that expires one hour after now, in Unix seconds: at curTime 1000, ts is
     * 4600. The MD5 covers channel, app, cert and ts joined in that order, with the platform
     * default charset. Only app and ts appear in clear in the token.
     */
    public static String calcToken(String app, String cert, String channel) {
        long curTime = System.currentTimeMillis() / 1000L;
        long ts = curTime + 3600;
        String content = channel + app + cert + ts;
        String token = "1:" + app + ":" + ts + ":" + md5hex(content.getBytes());
        return token;
    }

    /**
     * The uid is refreshed from the account gid on every call, narrowed to int, so readers always
     * see the current account.
     */
    public MediaChatInfo getMediaChatInfo() {
        mediaChatInfo.setUid((int) modelMgr.getYdAccountInfo().getGid());
        return mediaChatInfo;
    }

    public AgoraInfo getAgoraInfo() {
        return agoraInfo;
    }

    @Override
    public boolean isOpen() {
        return agoraInfo != null && agoraInfo.isOk();
    }

    /**
     * The float view is hidden first because leave() does nothing while mediaChatInfo is in
     * float-window mode.
     */
    public void leaveForce(TaskCallback<Boolean> leaveRoom) {
        YDApiClient.INSTANCE.getVideoConferenceHelper().hideFloatView();
        leave(Reason.Leave, leaveRoom);
    }

    /**
     * Ends the local call. A non-null reason also tells the server. A null reason is used when
     * another device of the same account took over, so only the local side is torn down.
     * leaveRoom's callback reports true once the server call returns, whatever its result. It
     * reports false when there is no engine or no session id.
     */
    private void leave(Reason reason, final TaskCallback<Boolean> leaveRoom) {
        // While the float window is shown, leaving is skipped entirely; closeFloatView and
        // leaveForce hide it first.
        if (mediaChatInfo.isFloatWindow()) {
            return;
        }

        YDApiClient.INSTANCE.getVideoConferenceHelper().cancelVideoConference();

        // This getter builds the worker thread if it does not exist yet. A null engine means there
        // is no media to stop, so only the state is reset.
        if (getRtcEngine() == null) {
            mediaChatInfo.reset();
            if (leaveRoom != null) {
                leaveRoom.onFinished(false);
            }
            return;
        }

        getWorkerThread().preview(false, null, 0);

        if (reason != null) {
            if (!StringUtils.isEmptyOrNull(mediaChatInfo.getSessionId())) {
                // The session id is read here, before reset() below clears it, because the server
                // request runs later on another thread.
                leaveRoom(mediaChatInfo.getSessionId(), reason, leaveRoom != null ? new TaskCallback<Boolean>() {
                    @Override
                    public void onFinished(Boolean ok) {
                        leaveRoom.onFinished(true);
                    }
                } : null);
            } else if (leaveRoom != null) {
                leaveRoom.onFinished(false);
            }
        }
        if (!StringUtils.isEmptyOrNull(mediaChatInfo.getChannel())) {
            getWorkerThread().leaveChannel(mediaChatInfo.getChannel());
        }
        // Reset comes last so the channel name and session id above are still available.
        mediaChatInfo.reset();
    }

    @Override
    public void leave(Reason reason) {
        leave(reason, null);

        YDAnalytics.MsgEventInfo msgEventInfo = new YDAnalytics.MsgEventInfo();
        msgEventInfo.setContentType(YDAnalytics.EventContentType.VOIP);
        msgEventInfo.setErr_co(0);
        msgEventInfo.setIs_receipt(false);
        msgEventInfo.setIs_success(reason == Reason.Leave);
        // Member count comes from the cached room if there is one, otherwise from the session's
        // member size.
        VoipInfo voipInfo = map.get(mediaChatInfo.getSessionId());
        if (voipInfo != null) {
            msgEventInfo.setNumber(voipInfo.getMembers().size());
        } else {
            SessionInfo sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(mediaChatInfo.getSessionId());
            if (sessionInfo != null) {
                msgEventInfo.setNumber(sessionInfo.getMemberSize());
            }
        }
        msgEventInfo.setSize(0);
        msgEventInfo.setSubtype("");
        msgEventInfo.setEventType(YDAnalytics.EventType.MESSAGE);
        msgEventInfo.setContentType(YDAnalytics.EventContentType.VOIP);
        YDAnalytics.getInstance().analyticsEnd(uuidKey, msgEventInfo);
    }

    /**
     * Posted to the main executor because it hides a view and shows a Toast. Hiding comes before
     * leave so the float-window check in leave passes.
     */
    public void closeFloatView() {
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                YDApiClient.INSTANCE.getVideoConferenceHelper().hideFloatView();
                leave(Reason.Leave);
                Toast.makeText(YDApiClient.INSTANCE.getContext(), LanguageUtil.getString(R.string.hand_up_conversation_end), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void configEngine(VideoEncoderConfiguration videoProfile, String encryptionKey, String encryptionMode) {
        getWorkerThread().configEngine(videoProfile, encryptionKey, encryptionMode);
    }

    public void addEventHandler(AGEventHandler handler) {
        getWorkerThread().getEventHandler().addEventHandler(handler);
    }

    public void removeEventHandler(AGEventHandler handler) {
        getWorkerThread().getEventHandler().removeEventHandler(handler);
    }

    /**
     * Get RtcEngine instance.
     *
     * @return The rtcEngine.
     */
    public RtcEngine getRtcEngine() {
        return getWorkerThread().getRtcEngine();
    }

    /**
     * Lazily creates, starts and blocks until the RTC worker thread is ready. Synchronized so
     * concurrent callers share one thread. getRtcEngine and the handler methods create it as a
     * side effect.
     */
    public synchronized WorkerThread getWorkerThread() {
        if (mWorkerThread == null) {
            mWorkerThread = new WorkerThread(YDApiClient.INSTANCE.getContext(), mediaChatInfo);
            mWorkerThread.start();
            mWorkerThread.waitForReady();
        }
        return mWorkerThread;
    }

    /**
     * Stops the thread and waits for it to finish. Clearing the field makes the next
     * getWorkerThread build a fresh one.
     */
    public synchronized void deInitWorkerThread() {
        mWorkerThread.exit();
        try {
            mWorkerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mWorkerThread = null;
    }

    public VoipInfo getVoipInfo(String sessionId) {
        return map.get(sessionId);
    }

    /**
     * For the local user the call's own mute flag is used. For a remote uid with no report from
     * the event handler, the user is assumed muted when the call is not video: currentVideo false
     * gives true.
     */
    public boolean isMutedVideo(long uid, boolean currentVideo) {
        if (uid == getMediaChatInfo().getUid()) {
            return getMediaChatInfo().isMutedVideo();
        }
        Boolean remote = mWorkerThread.getEventHandler().isMutedVideo(uid);
        return remote != null ? remote : !currentVideo;
    }

    /**
     * Returns 2 when the room cannot be left and this account has joined. Returns 1 when it cannot
     * be left but this account has not joined, or when it can be left but is still active. Returns
     * 0 otherwise, including when the session has no cached room.
     */
    public int getSessionVoipType(String sessionId) {
        VoipInfo voipInfo = getVoipInfo(sessionId);
        if (voipInfo != null) {
            if (!voipInfo.canLeave()) {
                if (voipInfo.isJoin(modelMgr.getYdAccountInfo().getGid())) {
                    return 2;
                } else {
                    return 1;
                }
            }
            return voipInfo.isActive() ? 1 : 0;
        }
        return 0;
    }

    /**
     * Handles a batch of pushed room events. Each event is cached first. invite and typeChange
     * keep the last qualifying event, and later events in the same batch can cancel them.
     * Notifications and leaving happen only after the whole batch is read.
     */
    public void onVoipInfoChange(List<VoipEventInfo> infos) {
        // Events are ignored entirely while audio/video is turned off in settings or no usable
        // config is loaded.
        if (!modelMgr.getSettingModel().showAudioVideo()) {
            return;
        }
        if (!isOpen()) {
            return;
        }
        if (Logger.DEBUG) {
            Logger.debug("onVoipInfoChange " + infos.size() + "," + mediaChatInfo.getState());
        }
        VoipEventInfo invite = null;
        VoipEventInfo typeChange = null;
        Set<String> sessionIds = new HashSet<>();
        final long mine = modelMgr.getAccountInfo().getGid();

        for (VoipEventInfo info : infos) {
            // An event without a device id inherits it from the cached entry before the put below
            // replaces that entry.
            if (info.getDeviceId() == null) {
                VoipInfo old = map.get(info.getSessionId());
                if (old != null) {
                    info.setDeviceId(old.getDeviceId());
                }
            }
            map.put(info.getSessionId(), info);
            switch (info.getAction()) {
                case Invite:
                    // An invite is only shown when no call is in progress, this account is a
                    // member, and it did not send the invite itself.
                    if (mediaChatInfo.isIdle() && info.contain(mine) && info.getSender() != mine) {
                        invite = info;
                    }
                    // While connecting with video on, an audio (type 0) invite counts as a type
                    // change.
                    if (mediaChatInfo.isConnecting() && !mediaChatInfo.isMutedVideo() && info.getType() == 0) {
                        typeChange = info;
                    }
                // Invite falls through into this case on purpose. The Join-only checks test the
                // action again, so invites only reach the sessionIds.add below.
                case Join:
                    if (info.getAction() == Action.Join && mediaChatInfo.isConnecting() && info.getSessionId().equals(mediaChatInfo.getSessionId())) {
                        // This account was called and its own account joined from another device.
                        // The call is dropped locally without a server leave, since the other
                        // device now holds it.
                        if (mediaChatInfo.isCalled() && info.getSender() == mine && DeviceUtils.isOtherDevice(YDApiClient.appImpl.getContext(), info.getDeviceId())) {
                            leave(null);
                            NotificationCenter.post(kVoipUserJoin, new Object[]{info.getSessionId(), info.getSender()});
                        } else if (!mediaChatInfo.isCalled() && info.getSender() != mine) {
                            NotificationCenter.post(kVoipUserJoin, new Object[]{info.getSessionId(), info.getSender()});
                        }
                    }
                    // This account joining a session means its pending invite was answered
                    // elsewhere, so the invite and any type change are dropped.
                    if (info.getAction() == Action.Join && info.getSender() == mine) {
                        if (invite != null && invite.getSessionId().equals(info.getSessionId())) {
                            invite = null;
                            typeChange = null;
                        }
                    }
                    sessionIds.add(info.getSessionId());
                    break;
                case TypeChange:
                    typeChange = info;
                    break;
                case Refuse:
                case Leave:
                case TimeOut:
                    sessionIds.add(info.getSessionId());
                    if (info.getAction() == Action.Leave || info.getAction() == Action.Refuse) {
                        if (invite != null && info.getSessionId().equals(invite.getSessionId())) {
                            // A leave or refuse cancels the pending invite when this account sent
                            // it or the room can now be left.
                            if (info.getSender() == mine || info.canLeave()) {
                                invite = null;
                                typeChange = null;
                            }
                        }
                    }
                    // A refuse for the call being connected: if it came from this account on
                    // another device, the call is dropped locally. The UI is told either way.
                    if (info.getAction() == Action.Refuse && info.getSessionId().equals(mediaChatInfo.getSessionId()) && mediaChatInfo.isConnecting()) {
                        if (info.getSender() == mine && DeviceUtils.isOtherDevice(YDApiClient.appImpl.getContext(), info.getDeviceId())) {
                            leave(null);
                        }
                        NotificationCenter.post(kVoipUserReuse, new Object[]{info.getSessionId(), info.getSender(), info.getDeviceId()});
                    }
                    break;
            }
        }

        // Each touched session gets a change notification. If it is the current call and the room
        // can now be left, the float window is closed or the call is left. A call already in
        // conversation leaves with Reason.Leave, one still ringing with Reason.Refuse.
        for (String sessionId : sessionIds) {
            NotificationCenter.post(kVoipInfoChanged, new Object[]{sessionId});
            if (sessionId.equals(mediaChatInfo.getSessionId())) {
                VoipInfo voipInfo = map.get(sessionId);
                if (voipInfo != null && voipInfo.canLeave()) {
                    if (mediaChatInfo.isFloatWindow()) {
                        closeFloatView();
                    } else if (!mediaChatInfo.isIdle()) {
                        leave(mediaChatInfo.isConversational() ? Reason.Leave : Reason.Refuse);
                    }
                }
            }
        }

        // The session id is set before the UI opens so later events in the call match it. Type 1
        // means video, matching the voipType written by createVoipRoom.
        if (invite != null) {
            if (Logger.DEBUG) {
                Logger.debug("invite:" + invite.getSender());
            }
            getMediaChatInfo().setSessionId(invite.sessionId);
            gotoConferenceForce(invite.getSessionId(), invite.getSender(), invite.getType() == 1);
        }

        // Only a type change for the current call matters. A two-party call shown in the float
        // window is switched to audio on the main thread and the float view is swapped.
        if (typeChange != null && typeChange.getSessionId().equals(mediaChatInfo.getSessionId())) {
            NotificationCenter.post(kVoipTypeChanged, new Object[]{typeChange.getSessionId()});
            if (mediaChatInfo.isFloatWindow() && mediaChatInfo.getType() == MediaChatInfo.Type.DoubleMeeting && mediaChatInfo.getSessionId().equals(typeChange.getSessionId())) {
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        setRtcState(false, false);
                        VideoConferenceHelper helper = YDApiClient.INSTANCE.getVideoConferenceHelper();
                        if (helper != null) {
                            helper.changeFloatView();
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs the request on the global executor and reports on the main executor. The code is 0 on
     * success, the server's status code on a failure with a JSON body, or -1. A copy of members is
     * sent because createVoipRoom removes this account's gid from the list it is given.
     */
    public void createMultiRoom(final String sessionId, final List<Long> members, final boolean video, final TaskCallback<Integer> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // An unknown session is pulled into local storage first so later session lookups
                // find it.
                if (modelMgr.getSessionModel().findSessionInfo(sessionId) == null) {
                    modelMgr.getDataManager().getSessionSQLiteManager().pullSession(sessionId);
                }
                getMediaChatInfo().setSessionId(sessionId);
                final int code = createVoipRoom(sessionId, new ArrayList<>(members), video);
                // Analytics timing and the video flag are only started for a room that was
                // actually created.
                if (code == 0) {
                    uuidKey = YDAnalytics.getInstance().analyticStart();
                    isVideo = video;
                }

                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        // The caller's own list has this account's gid removed before the callback
                        // sees it.
                        members.remove(modelMgr.getYdAccountInfo().getGid());
                        callback.onFinished(code);
                    }
                });
            }
        });
    }

    /**
     * A one-to-one call is a multi-party room with a single invited member.
     */
    public void createSingleRoom(final String sessionId, long gid, final boolean video, final TaskCallback<Integer> callback) {
        ArrayList<Long> members = new ArrayList<Long>();
        members.add(gid);
        createMultiRoom(sessionId, members, video, callback);
    }

    /**
     * The callback gets the server result on the main executor. It must not be null.
     */
    public void joinRoom(final String sessionId, final TaskCallback<Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                final boolean ret = joinVoipRoom(sessionId);

                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        callback.onFinished(ret);
                    }
                });
            }
        });
    }

    /**
     * callback null or VoipInfo not null or null
     */
    public void updateVoipInfo(final String sessionId, final TaskCallback<VoipInfo> callback) {
        // The callback is invoked once, with the cached room (possibly null), before any network
        // request. A fresh pull then replaces the cache and posts kVoipInfoChanged, so callers
        // that need the fresh state must listen for that notification.
        if (!modelMgr.getSettingModel().showAudioVideo()) {
            callback.onFinished(null);
            return;
        }
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The setting is checked again because it may have changed between posting and
                // running.
                if (!modelMgr.getSettingModel().showAudioVideo()) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onFinished(null);
                        }
                    });
                    return;
                }
                final VoipInfo nativeInfo = getVoipInfo(sessionId);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        callback.onFinished(nativeInfo);
                    }
                });
                VoipInfo info = pullVoipRoomInfo(sessionId);
                // A pulled room without a session id is discarded rather than cached under an
                // empty key.
                if (info != null && !StringUtils.isEmptyOrNull(info.getSessionId())) {
                    map.put(info.getSessionId(), info);
                    NotificationCenter.post(kVoipInfoChanged, new Object[]{sessionId});
                }
            }
        });
    }

    /**
     * The reason is sent as its enum ordinal, so Leave is 0, Cancel 1 and Refuse 2. The callback
     * may be null.
     */
    public void leaveRoom(final String sessionId, final Reason reason, final TaskCallback<Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                final boolean ret = leaveVoipRoom(sessionId, reason.ordinal());
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        if (callback != null) {
                            callback.onFinished(ret);
                        }
                    }
                });
            }
        });
    }

    /**
     * Always requests an audio room (voipType 0) through the private overload. The callback must
     * not be null.
     */
    public void changeVoipType(final String sessionId, final TaskCallback<Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                final boolean ret = changeVoipType(sessionId, false);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        callback.onFinished(ret);
                    }
                });
            }
        });
    }

    /**
     * Passing false stops receiving all remote video streams.
     */
    public void setRtcStateForFloatView(boolean video) {
        getRtcEngine().muteAllRemoteVideoStreams(!video);
    }

    /**
     * In a multi-party video conference, video stays enabled and only the local stream is muted,
     * with the speakerphone on. Otherwise audio-only disables video and the speakerphone, and
     * video re-enables video.
     */
    public void setRtcState(boolean video, boolean isMutilVideoConference) {
        mediaChatInfo.setMutedVideo(!video);
        if (isMutilVideoConference) {
            getRtcEngine().enableVideo();
            getRtcEngine().muteLocalVideoStream(!video);
            getRtcEngine().setDefaultAudioRoutetoSpeakerphone(false);
            getRtcEngine().setEnableSpeakerphone(true);
        } else {
            if (!video) {
                getRtcEngine().disableVideo();
                getRtcEngine().setEnableSpeakerphone(false);
            } else {
                getRtcEngine().enableVideo();
            }
        }
    }

    /**
     * Refreshes the config, keeping the previous one if the pull fails. When the feature is usable
     * and on, it rebuilds the room cache from the server's list of active sessions.
     */
    void onLoginSuccess() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                AgoraInfo agoraInfo = pullAgoraInfo();
                if (agoraInfo != null) {
                    AgoraModel.this.agoraInfo = agoraInfo;
                }
                if (AgoraModel.this.agoraInfo == null || !AgoraModel.this.agoraInfo.isOk()) {
                    return;
                }
                if (!modelMgr.getSettingModel().showAudioVideo()) {
                    return;
                }
                List<String> all = pullAllVoipSessions();
                if (all != null) {
                    // This local map shadows the field. Cached rooms are reused and marked active,
                    // listed sessions with no cache get a new VoipInfo(true), and sessions the
                    // server did not list are dropped. The field is swapped once the map is
                    // complete.
                    HashMap<String, VoipInfo> map = new HashMap<>();
                    for (String sessionId : all) {
                        VoipInfo info = AgoraModel.this.map.get(sessionId);
                        if (info == null) {
                            info = new VoipInfo(true);
                            info.setSessionId(sessionId);
                        } else {
                            info.setActive(true);
                        }
                        map.put(sessionId, info);
                    }
                    AgoraModel.this.map = map;
                }
                // A failed pull or an empty list stops here, so neither the own-room pull nor
                // kOnPullVoipSessions happens.
                if (all == null || all.isEmpty()) {
                    return;
                }
                VoipInfo aviInfo = pullMyRoomInfo();
                if (aviInfo != null) {
                    // The local map is out of scope here, so this writes into the field, which is
                    // already the rebuilt map.
                    map.put(aviInfo.getSessionId(), aviInfo);
                }
                NotificationCenter.post(kOnPullVoipSessions, new Object[]{});
            }
        });
    }

    /**
     * Replaces the config as given. isOpen treats null as unavailable.
     */
    public void onNewAgoraInfo(AgoraInfo agoraInfo) {
        this.agoraInfo = agoraInfo;
    }

    /**
     * Removes this account's gid from the list it is given and sends {"req":{sessionId, members,
     * voipType}}, where voipType is 1 for video and 0 for audio.
     */
    private int createVoipRoom(String sessionId, List<Long> members, boolean video) {
        members.remove(modelMgr.getYdAccountInfo().getGid());

        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        req.put("members", members);
        req.put("voipType", video ? 1 : 0);

        JSONObject reqForm = new JSONObject();
        reqForm.put("req", req);

        return YDCipherHttp.post(YDURL.VOIP.CreateRoom, reqForm.toJSONString(), new YDHttpCallback<Integer>() {
            @Override
            public Integer onSuccess(YDHttpResponse result) {
                return 0;
            }

            @Override
            public Integer onFailure(YDHttpResponse result) {
                // The server status code is used only when the failure carries a JSON body;
                // anything else maps to -1.
                if (result.getJsonResult() != null) {
                    return result.getJsonStatusCode();
                }
                return -1;
            }
        });
    }

    private boolean joinVoipRoom(String sessionId) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);

        JSONObject reqForm = new JSONObject();
        reqForm.put("req", req);

        return YDCipherHttp.post(YDURL.VOIP.JoinRoom, reqForm.toJSONString(), new YDHttpCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse result) {
                return true;
            }

            @Override
            public Boolean onFailure(YDHttpResponse result) {
                return false;
            }
        });
    }

    /**
     * Returns the room decoded from "rsp", or null when the request fails or has no JSON body.
     */
    private VoipInfo pullVoipRoomInfo(String sessionId) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);

        JSONObject reqForm = new JSONObject();
        reqForm.put("req", req);

        return YDCipherHttp.post(YDURL.VOIP.GetRoomInfo, reqForm.toJSONString(), new YDHttpCallback<VoipInfo>() {
            @Override
            public VoipInfo onSuccess(YDHttpResponse result) {
                if (result.getJsonResult() != null) {
                    JSONObject voipInfo = result.getJsonResult().getJSONObject("rsp");
                    return UIModel.jsonObjectToVpipInfo(voipInfo);
                }
                return null;
            }

            @Override
            public VoipInfo onFailure(YDHttpResponse result) {
                return null;
            }
        });
    }

    /**
     * Same decoding as pullVoipRoomInfo, but with no request body: it asks for the room this
     * account is in.
     */
    private VoipInfo pullMyRoomInfo() {
        return YDCipherHttp.post(YDURL.VOIP.MyRoom, new YDHttpCallback<VoipInfo>() {
            @Override
            public VoipInfo onSuccess(YDHttpResponse result) {
                if (result.getJsonResult() != null) {
                    JSONObject voipInfo = result.getJsonResult().getJSONObject("rsp");
                    return UIModel.jsonObjectToVpipInfo(voipInfo);
                }
                return null;
            }

            @Override
            public VoipInfo onFailure(YDHttpResponse result) {
                return null;
            }
        });
    }

    private boolean leaveVoipRoom(String sessionId, int reason) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        req.put("reason", reason);

        JSONObject reqForm = new JSONObject();
        reqForm.put("req", req);

        return YDCipherHttp.post(YDURL.VOIP.LeaveRoom, reqForm.toJSONString(), new YDHttpCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse result) {
                return true;
            }

            @Override
            public Boolean onFailure(YDHttpResponse result) {
                return false;
            }
        });
    }

    private boolean changeVoipType(String sessionId, boolean video) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        req.put("voipType", video ? 1 : 0);

        JSONObject reqForm = new JSONObject();
        reqForm.put("req", req);

        return YDCipherHttp.post(YDURL.VOIP.ChangeType, reqForm.toJSONString(), new YDHttpCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse result) {
                return true;
            }

            @Override
            public Boolean onFailure(YDHttpResponse result) {
                return false;
            }
        });
    }

    /**
     * Returns null, not an empty list, on failure or when "sessList" is missing. onLoginSuccess
     * relies on that to keep its cache.
     */
    private List<String> pullAllVoipSessions() {
        return YDCipherHttp.post(YDURL.VOIP.Session, new YDHttpCallback<List<String>>() {
            @Override
            public List<String> onSuccess(YDHttpResponse result) {
                if (result.getJsonResult() != null) {
                    JSONArray sessList = result.getJsonResult().getJSONArray("sessList");
                    if (sessList != null) {
                        return sessList.toJavaList(String.class);
                    }
                }
                return null;
            }

            @Override
            public List<String> onFailure(YDHttpResponse result) {
                return null;
            }
        });
    }

    /**
     * Unlike onNewAgoraInfo, a failed pull leaves the current config in place.
     */
    public void updateAgoraInfo() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                AgoraInfo agoraInfo = pullAgoraInfo();
                if (agoraInfo == null) {
                    return;
                }
                AgoraModel.this.agoraInfo = agoraInfo;
            }
        });
    }

    /**
     * This request body is not wrapped in "req". The response's "rsp" supplies appId and cert.
     */
    private AgoraInfo pullAgoraInfo() {
        JSONObject req = new JSONObject();
        req.put("version", 0);

        return YDCipherHttp.post(YDURL.VOIP.Config, req.toJSONString(), new YDHttpCallback<AgoraInfo>() {
            @Override
            public AgoraInfo onSuccess(YDHttpResponse result) {
                if (result.getJsonResult() != null) {
                    JSONObject rsp = result.getJsonResult().getJSONObject("rsp");
                    if (rsp != null) {
                        String appId = rsp.getString("appId");
                        String cert = rsp.getString("cert");
                        return new AgoraInfo(appId, cert);
                    }
                }
                return null;
            }

            @Override
            public AgoraInfo onFailure(YDHttpResponse result) {
                return null;
            }
        });
    }

    /**
     * Analytics timing and the video flag are set even when no conference helper is registered to
     * show the call.
     */
    private void gotoConferenceForce(final String sessionId, final long sender, final boolean video) {
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                uuidKey = YDAnalytics.getInstance().analyticStart();
                isVideo = video;

                VideoConferenceHelper videoConferenceHelper = YDApiClient.INSTANCE.getVideoConferenceHelper();
                if (videoConferenceHelper == null) {
                    return;
                }

                videoConferenceHelper.onVideoConference(sessionId, sender, video);
            }
        });
    }

    /**
     * Kinds of pushed room event, with codes 0 to 5 in declaration order.
     */
    public enum Action {
        Invite(0), Refuse(1), Join(2), Leave(3), TypeChange(4), TimeOut(5);

        private final int code;

        Action(int code) {
            this.code = code;
        }
    }

    /**
     * Sent to the server by ordinal in leaveRoom, so the order of these constants must not change.
     */
    public enum Reason {
        Leave, Cancel, Refuse
    }
}
