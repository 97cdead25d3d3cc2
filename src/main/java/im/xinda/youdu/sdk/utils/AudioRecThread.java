/*
 * Plays one voice message at a time for a caller and reports through the caller's Handler.
 * startAudioPlay releases any current playback, takes a new session number and queues load on a
 * serial background executor. load fetches the file, decrypts it into a temporary copy when needed
 * and prepares a MediaPlayer. The prepared player is adopted only if its session is still current,
 * and it starts unless pause() came first. Progress ticks run on the main looper, and every field
 * is shared under this object's lock; each stop or new start bumps the session, so work from an
 * older one is released and dropped.
 */
package im.xinda.youdu.sdk.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskExecutor;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.model.AppModel;

/**
 * Plays voice messages (AMR files, kept encrypted in the account's audio folder) for
 * ChatMediaPlayer. The caller's Handler receives: 4 when playback starts, 5 with arg1 = progress
 * in percent while playing, 2 when the voice has played to its end (or could not be played).
 * stopAudioPlay() sends nothing.
 */
public class AudioRecThread {

    private static final int MSG_COMPLETED = 2;
    private static final int MSG_STARTED = 4;
    private static final int MSG_PROGRESS = 5;
    private static final long PROGRESS_INTERVAL_MS = 200;
    /**
     * The lock is acquired with this timeout, so it lapses after ten minutes even if a release is
     * missed.
     */
    private static final long WAKE_LOCK_TIMEOUT_MS = 10 * 60 * 1000;

    private final PowerManager.WakeLock wakeLock;
    private final TaskExecutor loader = TaskManager.createSerialExecutor("AudioRecThread");
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MediaPlayer player;
    private Handler callback;
    private String playingFileId;
    private File plainFile;          // file being played
    private boolean plainOwned;      // plainFile is a decrypted copy, deleted when playback ends
    private int session;             // bumped by each start/stop, older work is dropped
    private boolean active;          // started and not stopped or finished
    private boolean prepared;
    private boolean paused;
    private boolean playing;
    private boolean startedSent;

    /**
     * The tick re-posts itself every 200 ms and ends the chain by returning early once the player
     * is gone or paused. The position is multiplied as a long before dividing, e.g. 1500 ms into a
     * 6000 ms voice gives 25, and the result is capped at 100.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            synchronized (AudioRecThread.this) {
                if (player == null || !playing) {
                    return;
                }
                try {
                    int duration = player.getDuration();
                    if (duration > 0) {
                        int percent = (int) Math.min(100, player.getCurrentPosition() * 100L / duration);
                        send(MSG_PROGRESS, percent);
                    }
                } catch (IllegalStateException ignored) {
                }
            }
            mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public AudioRecThread(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }

    /** Plays the voice fileId (downloading it first if needed) on the given audio stream. */
    public void startAudioPlay(final Context context, final int streamType, final String fileId, Handler handler) {
        final int current;
        // stopLocked already bumps the session; the second increment gives this start its own
        // number. The previous playback is released without a completion message.
        synchronized (this) {
            stopLocked();
            current = ++session;
            callback = handler;
            playingFileId = fileId;
            active = true;
        }
        // Loading runs off the caller's thread, and the serial executor runs one load at a time in
        // start order.
        loader.post(new Task() {
            @Override
            protected void run() {
                load(context, streamType, fileId, current);
            }
        });
    }

    private void load(Context context, int streamType, String fileId, int current) {
        File file = null;
        boolean encrypted = false;
        MediaPlayer mp = null;
        try {
            String path = AppModel.getModelMgr().getAttachmentModel().getAudioPathAndDownload(fileId);
            if (path == null || !new File(path).isFile()) {
                throw new IllegalStateException("voice " + fileId + " is not available");
            }
            encrypted = FileUtils.isEncryptionFile(path);
            if (encrypted) {
                // Encrypted voices are decrypted into a folder of their own as fileId.amr; that
                // copy is owned by this playback and deleted when it ends.
                String dir = FileUtils.decryptFileIfNeeded(path, fileId + ".amr");
                if (dir == null) {
                    throw new IllegalStateException("voice " + fileId + " can not be decrypted");
                }
                file = new File(dir, fileId + ".amr");
            } else {
                file = new File(path);
            }
            mp = new MediaPlayer();
            // From Lollipop on, the stream is expressed as audio attributes, with the voice-call
            // stream mapped to voice-communication usage; older systems take the stream type
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                boolean call = streamType == AudioManager.STREAM_VOICE_CALL;
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(call ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
            } else {
                mp.setAudioStreamType(streamType);
            }
            mp.setDataSource(context, Uri.fromFile(file));
            // prepare() is synchronous, which is why this runs on the loader thread.
            mp.prepare();
        } catch (Exception e) {
            Logger.error("play voice " + fileId + " failed", e);
            if (mp != null) {
                mp.release();
            }
            deletePlain(file, encrypted);
            synchronized (this) {
                // Only a load that is still current reports completion; one superseded by a stop
                // or a new start fails silently.
                if (current == session) {
                    finishLocked();
                }
            }
            return;
        }

        final MediaPlayer ready = mp;
        // Listeners are attached before the player is published under the lock, so a completion or
        // error can't be missed.
        ready.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer m) {
                onEnded(m);
            }
        });
        ready.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer m, int what, int extra) {
                Logger.error("voice player error " + what + "/" + extra);
                onEnded(m);
                return true;
            }
        });
        synchronized (this) {
            // A stop or another start happened while this file was loading, so the result is
            // thrown away.
            if (current != session) {
                ready.release();
                deletePlain(file, encrypted);
                return;
            }
            player = ready;
            plainFile = file;
            this.prepared = true;
            plainOwned = encrypted;
            // If pause() ran during loading, the player stays prepared but silent until resume().
            if (!paused) {
                startLocked();
            }
        }
    }

    private synchronized void onEnded(MediaPlayer m) {
        // Callbacks from a player that has since been replaced or released are ignored.
        if (m != player) {
            return;
        }
        finishLocked();
    }

    // natural end or failure: forget the file and tell the caller
    private void finishLocked() {
        // The handler is read before the release so the completion message still reaches the
        // caller of this playback; unlike a stop, this also clears the file id.
        Handler target = callback;
        releaseLocked();
        playingFileId = null;
        if (target != null) {
            target.obtainMessage(MSG_COMPLETED).sendToTarget();
        }
    }

    private void startLocked() {
        try {
            player.start();
        } catch (IllegalStateException e) {
            Logger.error("voice start failed", e);
            // A start that fails ends the playback the same way as a playback error, with a
            // completion message.
            finishLocked();
            return;
        }
        playing = true;
        acquireWakeLock();
        // MSG_STARTED goes out once per playback; resuming after a pause doesn't send it again.
        if (!startedSent) {
            startedSent = true;
            send(MSG_STARTED, 0);
        }
        // Removing first keeps a single tick chain even when start is called again after a resume.
        mainHandler.removeCallbacks(progressTick);
        mainHandler.post(progressTick);
    }

    public synchronized void stopAudioPlay() {
        stopLocked();
    }

    private void stopLocked() {
        // Bumping the session makes any load still in progress discard its player.
        session++;
        releaseLocked();
    }

    private void releaseLocked() {
        mainHandler.removeCallbacks(progressTick);
        if (player != null) {
            try {
                // stop() can throw in states such as not yet started; release() is still needed to
                // free the player.
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
        deletePlain(plainFile, plainOwned);
        plainFile = null;
        plainOwned = false;
        // Every flag is reset, including paused, so the next startAudioPlay begins from a clean
        // state.
        active = false;
        prepared = false;
        paused = false;
        playing = false;
        startedSent = false;
        releaseWakeLock();
    }

    public synchronized void pause() {
        // paused is set even before the player exists, so load won't start it.
        paused = true;
        if (player != null && playing) {
            try {
                player.pause();
            } catch (IllegalStateException ignored) {
            }
            playing = false;
            mainHandler.removeCallbacks(progressTick);
            releaseWakeLock();
        }
    }

    public synchronized void resume() {
        paused = false;
        // Does nothing after a stop or finish, since the player is then null.
        if (player != null && prepared && !playing) {
            startLocked();
        }
    }

    /** The voice last started; kept after stopAudioPlay(), cleared when it finished playing. */
    public synchronized String getPlayingFileId() {
        return playingFileId;
    }

    public synchronized void setPlayingFileId(String fileId) {
        playingFileId = fileId;
    }

    /** True from startAudioPlay() until stopped or finished, paused or not. */
    public synchronized boolean isAudioPlayContinue() {
        return active;
    }

    /** True while sound is actually being played. */
    public synchronized boolean isPlaying() {
        return playing;
    }

    private void send(int what, int arg1) {
        if (callback != null) {
            callback.obtainMessage(what, arg1, 0).sendToTarget();
        }
    }

    private void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                // release() throws a RuntimeException if the timed lock lapsed after isHeld() was
                // checked; that case is ignored.
                wakeLock.release();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void deletePlain(File file, boolean owned) {
        // Files that are not decrypted copies belong to the attachment store and are left in
        // place.
        if (file == null || !owned) {
            return;
        }
        File dir = file.getParentFile();
        if (file.delete() && dir != null) {
            dir.delete();   // the per-play folder, only if empty
        }
    }
}
