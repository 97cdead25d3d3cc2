/*
 * Relays Agora RTC engine callbacks to every registered AGEventHandler. The single
 * IRtcEngineEventHandler built here is returned by getRtcEventHandler. Each callback it receives
 * goes to the registered handlers, either through a matching method or through onExtraCallback
 * with a numeric code as its first argument. It also records each user's video mute state, which
 * isMutedVideo reads and initMutedVideoMap clears.
 */
package im.xinda.youdu.sdk.presenter;

import agora.openvcall.model.AGEventHandler;

import android.content.Context;

import androidx.collection.LongSparseArray;

import im.xinda.youdu.sdk.lib.notification.NotificationCenter;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Agora Engine 事件处理类
 */

public class YouduEngineEventHandler {
    private final Context mContext;
    /**
     * Used as a concurrent set; the Integer value is never read. Iterating its keySet is weakly
     * consistent, so adding or removing a handler during a dispatch does not throw. Adding the
     * same handler twice keeps one entry.
     */
    private final ConcurrentHashMap<AGEventHandler, Integer> mEventHandlerList = new ConcurrentHashMap<>();
    /**
     * Maps a remote uid to whether its video is muted. Entries come from first decoded frames,
     * stored as false, and from mute callbacks.
     */
    private final LongSparseArray<Boolean> mutedVideoMap = new LongSparseArray<>();

    public YouduEngineEventHandler(Context ctx) {
        this.mContext = ctx;
    }

    /**
     * Clears every recorded mute state, so all uids read as unknown again.
     */
    public void initMutedVideoMap(){
        mutedVideoMap.clear();
    }

    /**
     * Returns null, not false, for a uid with no recorded state, so callers must handle the boxed
     * null.
     */
    public Boolean isMutedVideo(long uid){
        return mutedVideoMap.get(uid);
    }

    public void addEventHandler(AGEventHandler handler) {
        this.mEventHandlerList.put(handler, 0);
    }

    public void removeEventHandler(AGEventHandler handler) {
        this.mEventHandlerList.remove(handler);
    }

    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {

        @Override
        public void onJoinChannelSuccess(final String channel, final int uid, final int elapsed) {
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onJoinChannelSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onWarning(int warn) {
        }

        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            // A rejoin is reported through onJoinChannelSuccess, so handlers see a rejoin the same
            // way as a first join.
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onJoinChannelSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
        }

        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
                // Decoding the first frame marks that user's video as not muted.
                mutedVideoMap.put(uid, false);
            }
        }

        //其他用户加入频道时的回调，会返回该用户的uid
        @Override
        public void onUserJoined(final int uid, final int elapsed) {
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onUserJoined(uid, elapsed);
            }
        }

        //用户离开频道回调
        @Override
        public void onUserOffline(final int uid, final int reason) {
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onLastmileQuality(int quality) {
        }

        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onExtraCallback(6,
                        uid, muted);
                // Stores the latest mute state, replacing the false set when the first frame was
                // decoded.
                mutedVideoMap.put(uid, muted);
            }
        }

        @Override
        public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onExtraCallback(10, stats);
            }

        }

        @Override
        public void onAudioVolumeIndication(final IRtcEngineEventHandler.AudioVolumeInfo[] speakers, final int totalVolume) {
            // A null speaker array is dropped before any handler is called.
            if (speakers == null) {
                return;
            }
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                // The (Object) cast passes the whole array as one argument instead of letting it
                // spread into the argument list.
                handler.onExtraCallback(
                        8, (Object) speakers);
            }
        }

        @Override
        public void onConnectionLost() {
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                // Lost and interrupted connections both send code 13 with 3, so handlers cannot
                // tell them apart.
                handler.onExtraCallback(13, 3);
            }
        }

        @Override
        public void onConnectionInterrupted() {
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onExtraCallback(13, 3);
            }
        }

        @Override
        public void onError(int error) {
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                // Each handler gets the error code together with the engine's text description.
                // Error 101 also posts a notification through NotificationCenter.
                handler.onExtraCallback(9, error, RtcEngine.getErrorDescription(error));
                if(error == 101){
                    NotificationCenter.post("kAgoraAppIdErrorNotificaiton", new Object[0]);
                }
            }
        }

        @Override
        public void onAudioRouteChanged(final int routing) {
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onExtraCallback(18,
                        routing);
            }
        }

        @Override
        public void onRtcStats(final IRtcEngineEventHandler.RtcStats stats) {
        }

        @Override
        public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        }

        @Override
        public void onStreamMessage(final int uid, final int streamId, final byte[] data) {
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onExtraCallback(3,
                        uid, data);
            }
        }

        @Override
        public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached){
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                // The uid is masked to an unsigned 32-bit value before it is printed, so -1 shows
                // as 4294967295.
                handler.onExtraCallback(9,
                        error, "on stream msg error " + (uid&0xFFFFFFFFL) + " " + missed + " " + cached);
            }
        }

    };

    /**
     * Always returns the same listener instance, built once with this object.
     */
    public IRtcEngineEventHandler getRtcEventHandler() {
        return mRtcEventHandler;
    }
}
