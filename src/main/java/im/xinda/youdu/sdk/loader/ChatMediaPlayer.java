/*
 * Plays voice-message audio through an AudioRecThread and animates the ImageView of the message
 * bubble that is playing. setView picks the file and the view, and setAudioRecThread supplies the
 * player. play or replay then starts playback. The player reports back through completeHandler on
 * the main thread, which starts the frame animation, forwards progress and ends playback. An
 * AudioSpeaker switches output between loudspeaker and earpiece, and a switch to the earpiece
 * during loudspeaker playback restarts the clip on the voice-call stream. Audio focus is requested
 * when playback starts and abandoned when it ends or pauses.
 */
package im.xinda.youdu.sdk.loader;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.utils.AudioRecThread;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ChatMediaPlayer {

    private final Context context;
    private final AudioSpeaker audioSpeaker;
    private final AudioManager mAudioMgr;
    private AudioRecThread audioRecThread;
    private OnCompletionListener mOnCompleteListener;
    private String fileId;
    private String key;
    private int frameSize;
    private boolean isStart;
    private ImageView voice;
    private boolean isMine;
    private PlayBackListener playBackListener;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = null;
    /**
     * Animation frames for received (left) and own (right) messages. startAnimation indexes them
     * with frameSize % 5, so each array must hold exactly five entries.
     */
    private final int[] left = {R.drawable.a12300_061_01, R.drawable.a12300_061_02, R.drawable.a12300_061_03, R.drawable.a12300_061_04, R.drawable.a12300_061_05};
    private final int[] right = {R.drawable.a12300_060_01, R.drawable.a12300_060_02, R.drawable.a12300_060_03, R.drawable.a12300_060_04, R.drawable.a12300_060_05};
    /**
     * Runs on the main looper so that messages from the player thread can touch views and
     * listeners. Message 2 means playback finished, 4 that it started, and 5 is a progress update
     * with the position in arg1.
     */
    private final Handler completeHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // 播放完毕
                    doCompletion(false);
                    break;
                case 4:
                    // isStart must be set before repeatVoice, because repeatVoice returns at once
                    // while it is false.
                    isStart = true;
                    if (playBackListener != null)
                        playBackListener.onPrepared();
                    requestAudioFocus();
                    repeatVoice();
                    break;
                case 5:
                    int pos = msg.arg1;
                    if (playBackListener != null) {
                        playBackListener.onProgress(pos);
                    }
                    break;
            }
            return false;
        }
    });

    @SuppressWarnings("unchecked")
    public ChatMediaPlayer(Context context) {
        this.context = context;
        mAudioMgr = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        audioSpeaker = new AudioSpeaker(context);
        audioSpeaker.setOnAudioModeChanged(new OnAudioModeChanged() {

            @Override
            public boolean onModeChanged(AudioSpeaker.Mode lastMode, AudioSpeaker.Mode currentMode) {
                if (currentMode == AudioSpeaker.Mode.Earpiece) {
                    // A restart is needed only when audio was already going out through the
                    // loudspeaker. The running stream is stopped so it can be reopened on the
                    // earpiece route.
                    boolean lastIsSpeaker = isPlaying() && lastMode == AudioSpeaker.Mode.Speaker;
                    if (lastIsSpeaker)
                        audioRecThread.stopAudioPlay();

                    closeSpeaker();

                    // playForEarNear replays from the start, and replay now picks
                    // STREAM_VOICE_CALL because the current mode is Earpiece.
                    if (lastIsSpeaker)
                        playForEarNear();
                } else if (currentMode == AudioSpeaker.Mode.Speaker) {
                    openSpeaker();
                }

                return true;
            }

        });

        mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                // On a permanent loss, playback is stopped only if it has started (message 4 was
                // seen) and is still running. Other focus changes besides gain are not acted on.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    if (isStart && isPlaying()) {
                        audioRecThread.stopAudioPlay();
                        audioSpeaker.onPause();
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    audioSpeaker.onResume();
                }
            }

        };

        if (Build.VERSION.SDK_INT >= 19) {
            // Give a SubtitleController a handler via reflection; failures are ignored
            try {
                Class<?> mediaTimeProviderCls = Class.forName("android.media.MediaTimeProvider");
                Class<?> subtitleControllerCls = Class.forName("android.media.SubtitleController");
                Class<?> anchorCls = Class.forName("android.media.SubtitleController$Anchor");
                Class<?> listenerCls = Class.forName("android.media.SubtitleController$Listener");
                Constructor<?> subtitleControllerConstructor = subtitleControllerCls.getConstructor(Context.class, mediaTimeProviderCls, listenerCls);
                Object subtitleController = subtitleControllerConstructor.newInstance(context, null, null);
                Field mHandler = subtitleControllerCls.getDeclaredField("mHandler");
                mHandler.setAccessible(true);
                try {
                    mHandler.set(subtitleController, new Handler());
                } catch (IllegalAccessException ignored) {
                } finally {
                    mHandler.setAccessible(false);
                }
                Method method = this.getClass().getMethod("setSubtitleAnchor", subtitleControllerCls, anchorCls);
                method.invoke(this, subtitleController, null);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Suspends playback without ending it: the bubble returns to frame index 1, speaker mode is
     * restored and focus is released before the player thread pauses.
     */
    public void pause() {
        stopUI();
        if (audioSpeaker != null) {
            audioSpeaker.changeToSpeakerMode();
        }
        this.abandonAudioFocus();
        if (audioRecThread != null) {
            audioRecThread.pause();
        }
    }

    /**
     * Counterpart of pause: it resets the frame counter, restores speaker mode, takes focus again
     * and lets the player thread continue.
     */
    public void resume() {
        frameSize = 1;
        if (audioSpeaker != null) {
            Logger.info("audio speaker onresume");
            audioSpeaker.changeToSpeakerMode();
        }
        this.requestAudioFocus();
        if (audioRecThread != null) {
            audioRecThread.resume();
        }
    }

    /**
     * Stops playback as an interruption, so no completion callback fires. Any exception, such as
     * one from having no player thread set yet, is swallowed so that the speaker is still paused.
     */
    public void onPause() {
        try {
            doCompletion(true);
        } catch (Exception e) {
        }
        audioSpeaker.onPause();
    }

    /**
     * Shared end-of-playback path, and it needs setAudioRecThread to have been called first.
     * interrupt true suppresses the completion listener. The handler passes false when a clip
     * plays to its end, so only then is onCompletion called.
     */
    public void doCompletion(boolean interrupt) {
        audioRecThread.stopAudioPlay();
        stopUI();
        this.abandonAudioFocus();
        if (!interrupt && mOnCompleteListener != null) {
            mOnCompleteListener.onCompletion();
        }
    }

    private void requestAudioFocus() {
        if (mAudioMgr != null) {
            Logger.info("ChatMediaPlayerRequest audio focus");
            // Asks for transient gain on the music stream. A refusal is only logged, and playback
            // goes on.
            int result = mAudioMgr.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Logger.info("ChatMediaPlayerrequest audio focus fail. " + result);
            }
        }
    }

    private void abandonAudioFocus() {
        if (mAudioMgr != null) {
            Logger.info("ChatMediaPlayerAbandon audio focus");
            mAudioMgr.abandonAudioFocus(mAudioFocusChangeListener);
        }
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompleteListener = l;
    }

    public void stop() {
        audioRecThread.stopAudioPlay();
    }

    /**
     * Binds the player to a new message bubble. The previous bubble, if there is one, is reset
     * first so it does not stay mid-animation, and clearing isStart ends any running animation
     * loop.
     */
    public void setView(final String fileId, ImageView voice, boolean isMine) {
        this.isStart = false;
        if (this.voice != null) {
            stopUI();
        }
        this.fileId = fileId;
        this.voice = voice;
        this.isMine = isMine;
    }

    public boolean isStart() {
        return isStart;
    }

    public void play() {
        if (audioSpeaker != null) {
            audioSpeaker.onResume();
        }
        replay();
    }

    public void playForEarNear() {
        replay();
    }

    /**
     * Starts fileId from the beginning. Earpiece mode routes it to STREAM_VOICE_CALL, any other
     * mode to STREAM_MUSIC. Completion and progress come back through completeHandler.
     */
    public void replay() {
        frameSize = 1;
        audioRecThread.startAudioPlay(context, audioSpeaker != null && audioSpeaker.getCurrentMode() == AudioSpeaker.Mode.Earpiece ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC, fileId, completeHandler);
    }

    public void setAudioRecThread(AudioRecThread audioRecThread) {
        this.audioRecThread = audioRecThread;
    }

    /**
     * frameSize 1 makes startAnimation show frame index 1 while nothing is playing.
     */
    public void stopUI() {
        isStart = false;
        frameSize = 1;
        startAnimation();
    }

    /**
     * Reschedules itself every 150 ms on the main executor and ends once isStart turns false.
     * Starting from frameSize 1, successive ticks show indexes 2, 3, 4, 0, 1, 2 and so on.
     */
    private void repeatVoice() {
        if (!isStart) {
            return;
        }
        frameSize++;
        startAnimation();
        TaskManager.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() throws Exception {
                repeatVoice();
            }
        }, 150);
    }

    public void startAnimation() {
        int index = frameSize % 5;
        if (voice != null) {
            if (this.isMine) {
                voice.setImageDrawable(ContextCompat.getDrawable(context, right[index]));
            } else {
                voice.setImageDrawable(ContextCompat.getDrawable(context, left[index]));
            }
        }
    }

    public void setPlayBackListener(PlayBackListener playBackListener) {
        this.playBackListener = playBackListener;
    }

    /**
     * Toggle for a tapped bubble, and it does nothing without a player thread. Any current clip is
     * first stopped without a completion callback. If fileId differs from the id the thread
     * reports as playing, play starts the clip set by setView, not the argument. Otherwise the
     * playing id is cleared and playback stays stopped.
     */
    public void playOrPause(String fileId) {
        if (audioRecThread == null)
            return;

        doCompletion(true);

        if (!fileId.equals(audioRecThread.getPlayingFileId())) {
            play();
        } else {
            audioRecThread.setPlayingFileId(null);
        }
    }

    /**
     * Both state queries read the player thread, so setAudioRecThread must have been called first.
     */
    public boolean isPlaying() {
        return audioRecThread.isAudioPlayContinue();
    }

    public boolean isPlayingState() {
        return audioRecThread.isPlaying();
    }

    /**
     * When speakerphone is off, switches to normal mode and turns the loudspeaker on unless a
     * wired headset is plugged in. Errors from the audio service are logged, not thrown.
     */
    private void openSpeaker() {
        try {
            if (!mAudioMgr.isSpeakerphoneOn()) {
                mAudioMgr.setMode(AudioManager.MODE_NORMAL);
                mAudioMgr.setSpeakerphoneOn(!mAudioMgr.isWiredHeadsetOn());
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Routes sound to the earpiece by turning speakerphone off and entering communication mode. It
     * does nothing if speakerphone is already off.
     */
    private void closeSpeaker() {
        try {
            if (mAudioMgr.isSpeakerphoneOn()) {
                mAudioMgr.setSpeakerphoneOn(false);
                mAudioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }


    /**
     * Called from the main thread when playback starts and with each progress position.
     */
    public interface PlayBackListener {
        void onPrepared();

        void onProgress(int position);
    }


    public interface OnCompletionListener {
        void onCompletion();

    }

}
