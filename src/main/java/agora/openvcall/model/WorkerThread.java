package agora.openvcall.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.AgoraInfo;
import im.xinda.youdu.sdk.item.MediaChatInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.AgoraModel;
import im.xinda.youdu.sdk.presenter.YouduEngineEventHandler;
import im.xinda.youdu.sdk.utils.TaskCallback;
import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * Owns the Agora RtcEngine of the current call. A thread with its own Looper: engine work
 * (create, configure, join, leave, preview) runs on it in call order. The engine is created by
 * initRtcEngine with the app id of AgoraModel's AgoraInfo; getRtcEngine() is null until then, and
 * stays null where the SDK can't create one.
 */
public class WorkerThread extends Thread {

    private static final int VOLUME_INDICATION_INTERVAL = 500;
    private static final int VOLUME_INDICATION_SMOOTH = 3;

    private final Context mContext;
    private final MediaChatInfo mMediaChatInfo;
    private final YouduEngineEventHandler mEventHandler;
    /**
     * Released once run() has set mHandler; waitForReady blocks on it, so work posted after it
     * returns reaches the Looper.
     */
    private final CountDownLatch mReady = new CountDownLatch(1);
    // render views by Agora uid, the local one included
    private final Map<Integer, SurfaceView> mViews = new ConcurrentHashMap<>();

    /**
     * Read by callers on any thread; null before run() and after the Looper ends, and calls made
     * then are dropped.
     */
    private volatile Handler mHandler;
    private volatile RtcEngine mRtcEngine;
    private String mEngineAppId;

    public WorkerThread(Context context, MediaChatInfo mediaChatInfo) {
        super("AgoraWorkerThread");
        // The engine and the render views keep this context, so the application one is used where
        // there is one.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mMediaChatInfo = mediaChatInfo;
        mEventHandler = new YouduEngineEventHandler(mContext);
    }

    @Override
    public void run() {
        Looper.prepare();
        mHandler = new Handler(Looper.myLooper());
        mReady.countDown();
        Looper.loop();
        mHandler = null;
        Logger.info("WorkerThread exited");
    }

    /** Blocks until the thread's Looper accepts work; call after start(). */
    public void waitForReady() {
        boolean interrupted = false;
        // An interrupt doesn't end the wait: it waits again and restores the flag at the end.
        while (mReady.getCount() > 0) {
            try {
                mReady.await();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Destroys the engine and ends the Looper; join() the thread afterwards. */
    public void exit() {
        // Queued behind earlier engine calls, so they finish first; if the thread isn't running,
        // nothing happens.
        runOnWorker(() -> {
            mViews.clear();
            if (mRtcEngine != null) {
                // Cleared before destroy() so readers on other threads stop getting the engine
                // being torn down.
                mRtcEngine = null;
                RtcEngine.destroy();
            }
            Looper looper = Looper.myLooper();
            if (looper != null) {
                looper.quit();
            }
        });
    }

    /**
     * Creates the engine (again, if the server's app id changed) and reports on the main thread
     * whether there is one.
     */
    public void initRtcEngine(TaskCallback<Boolean> callback) {
        boolean queued = runOnWorker(() -> {
            boolean ok = ensureRtcEngine() != null;
            if (callback != null) {
                TaskManager.getMainExecutor().post(() -> callback.onFinished(ok));
            }
        });
        // Not queued (thread not running): the callback still gets false, so it is called exactly
        // once either way.
        if (!queued && callback != null) {
            TaskManager.getMainExecutor().post(() -> callback.onFinished(false));
        }
    }

    public void configEngine(VideoEncoderConfiguration configuration, String encryptionKey, String encryptionMode) {
        // Stored at once on the calling thread, even when the engine call below is dropped.
        mMediaChatInfo.setConfig(configuration);
        runOnWorker(() -> {
            RtcEngine engine = ensureRtcEngine();
            if (engine == null) {
                return;
            }
            if (configuration != null) {
                engine.setVideoEncoderConfiguration(configuration);
            }
            // no key: the built-in encryption stays off
            if (!StringUtils.isEmptyOrNull(encryptionKey)) {
                engine.setEncryptionMode(encryptionMode);
                engine.setEncryptionSecret(encryptionKey);
            }
        });
    }

    public YouduEngineEventHandler getEventHandler() {
        return mEventHandler;
    }

    public RtcEngine getRtcEngine() {
        return mRtcEngine;
    }

    /** Starts (with the view as local canvas) or stops the local camera preview. */
    public void preview(boolean start, SurfaceView view, int uid) {
        runOnWorker(() -> {
            RtcEngine engine = mRtcEngine;
            if (engine == null) {
                return;
            }
            if (start) {
                engine.setupLocalVideo(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                engine.startPreview();
            } else {
                engine.stopPreview();
            }
        });
    }

    public void joinChannel(String channel, int uid) {
        // Recorded before queuing: renderLocalView keys the local view by this uid.
        mMediaChatInfo.setChannel(channel);
        mMediaChatInfo.setUid(uid);
        runOnWorker(() -> {
            RtcEngine engine = ensureRtcEngine();
            if (engine == null) {
                Logger.error("WorkerThread joinChannel " + channel + " without an engine");
                return;
            }
            String token = null;
            AgoraInfo info = getAgoraInfo();
            // A token only when the app id has a certificate; otherwise the join goes without one.
            if (info != null && !StringUtils.isEmptyOrNull(info.getCert())) {
                token = AgoraModel.calcToken(info.getAppId(), info.getCert(), channel);
            }
            mEventHandler.initMutedVideoMap();
            int ret = engine.joinChannel(token, channel, "", uid);
            // The uid is logged as unsigned: -2 shows as 4294967294.
            Logger.info("WorkerThread joinChannel " + channel + " uid " + (uid & 0xFFFFFFFFL) + " ret " + ret);
        });
    }

    public void leaveChannel(String channel) {
        // Cleared on the calling thread at once, so views asked for after this are created anew.
        mViews.clear();
        runOnWorker(() -> {
            RtcEngine engine = mRtcEngine;
            if (engine == null) {
                return;
            }
            int ret = engine.leaveChannel();
            Logger.info("WorkerThread leaveChannel " + channel + " ret " + ret);
        });
    }

    /** The local camera view (created and previewed on first use); call on the main thread. */
    public SurfaceView renderLocalView() {
        int uid = mMediaChatInfo.getUid();
        SurfaceView view = mViews.get(uid);
        if (view == null) {
            view = createRenderView();
            mViews.put(uid, view);
            preview(true, view, uid);
        }
        return view;
    }

    /** The view already rendering uid (local or remote), or null. */
    public SurfaceView getRenderView(int uid) {
        return mViews.get(uid);
    }

    /** The view rendering remote user uid, set up on first use; call on the main thread. */
    public SurfaceView renderRemoteViewFor(int uid) {
        SurfaceView view = mViews.get(uid);
        if (view == null) {
            view = createRenderView();
            mViews.put(uid, view);
            // Runs on the calling thread. Without an engine the view is cached with no remote
            // canvas and returned as is afterwards.
            RtcEngine engine = mRtcEngine;
            if (engine != null) {
                engine.setupRemoteVideo(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid));
            }
        }
        return view;
    }

    /** For a gid: Agora uids are the account gids cut to int. */
    public SurfaceView renderRemoteViewFor(long gid) {
        // The cast keeps the low 32 bits: gid 4294967301 (2^32 + 5) becomes uid 5.
        return renderRemoteViewFor((int) gid);
    }

    private SurfaceView createRenderView() {
        SurfaceView view = null;
        if (mRtcEngine != null) {
            view = RtcEngine.CreateRendererView(mContext);
        }
        // without an engine (or its GL view) an empty view keeps the layouts intact
        return view != null ? view : new SurfaceView(mContext);
    }

    // On the worker thread: the engine for the current app id, created if needed; null on failure.
    private RtcEngine ensureRtcEngine() {
        AgoraInfo info = getAgoraInfo();
        String appId = info != null ? info.getAppId() : null;
        // Without an app id any existing engine is kept; with none, null.
        if (StringUtils.isEmptyOrNull(appId)) {
            Logger.error("WorkerThread no Agora app id");
            return mRtcEngine;
        }
        if (mRtcEngine != null && appId.equals(mEngineAppId)) {
            return mRtcEngine;
        }
        RtcEngine engine = null;
        try {
            engine = RtcEngine.create(mContext, appId, mEventHandler.getRtcEventHandler());
        } catch (Throwable t) {
            // Exception from the SDK, or UnsatisfiedLinkError where its native library is missing
            Logger.error("WorkerThread RtcEngine.create failed", t);
        }
        if (engine == null) {
            Logger.error("WorkerThread no RtcEngine for app id " + appId);
            // Both cleared so the next call tries to create the engine again.
            mRtcEngine = null;
            mEngineAppId = null;
            return null;
        }
        // Configured once per created engine: communication profile, video on, volume reports
        // every 500 ms with smoothing 3.
        engine.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION);
        engine.enableVideo();
        engine.enableAudioVolumeIndication(VOLUME_INDICATION_INTERVAL, VOLUME_INDICATION_SMOOTH, false);
        mEngineAppId = appId;
        mRtcEngine = engine;
        return engine;
    }

    private static AgoraInfo getAgoraInfo() {
        return YDApiClient.INSTANCE.getModelManager().getAgoraModel().getAgoraInfo();
    }

    // Runs r on this thread: directly when already on it, else queued behind earlier work.
    private boolean runOnWorker(Runnable r) {
        // A call from a task already running here runs at once instead of after the queue.
        if (Thread.currentThread() == this) {
            r.run();
            return true;
        }
        Handler handler = mHandler;
        if (handler == null || !handler.post(r)) {
            Logger.warn("WorkerThread not running, dropped an engine call");
            return false;
        }
        return true;
    }
}
