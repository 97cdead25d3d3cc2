/*
 * Tracks whether audio should play through the earpiece, the loudspeaker or a headset, and reports
 * each change to an OnAudioModeChanged listener. The listener gets the old and new Mode before
 * currentMode is updated. It does not route audio itself. Changes come from three places: the
 * proximity sensor, a receiver for headset plug, becoming-noisy and the app's own
 * "im.xinda.youdu.bluetooth" broadcast, and the onResume/onPause lifecycle calls. onResume
 * registers the sensor listener and the receiver, and onPause unregisters both and falls back to
 * speaker.
 */
package im.xinda.youdu.sdk.loader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;

public class AudioSpeaker implements SensorEventListener {
    /**
     * Null on devices without Bluetooth; every use of it checks for null first.
     */
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private HeadsetReceiver receiver;
    private Mode currentMode = Mode.Earpiece;
    private final Context context;
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private OnAudioModeChanged onAudioModeChanged;

    public AudioSpeaker(Context context) {
        this.context = context;
        this.sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }


    /**
     * Turns the current Bluetooth headset profile state into the app's own broadcast so that
     * HeadsetReceiver handles it like a plug event. Connected sends state 1 with microphone 1, and
     * disconnected sends state -1. Any other state, such as connecting, sends nothing.
     */
    private void handleHeadsetStateChange() {
        if (adapter == null) return;
        Intent mintent = new Intent("im.xinda.youdu.bluetooth");
        if (BluetoothProfile.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothHeadset.HEADSET)) {
            mintent.putExtra("state", 1);
            mintent.putExtra("microphone", 1);
            context.sendBroadcast(mintent);
        } else if (adapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_DISCONNECTED) {
            mintent.putExtra("state", -1);
            context.sendBroadcast(mintent);
        }
    }

    public void setOnAudioModeChanged(OnAudioModeChanged onAudioModeChanged) {
        this.onAudioModeChanged = onAudioModeChanged;
    }

    /**
     * The receiver is registered at most once per resume/pause cycle. The Bluetooth state is
     * pushed through it on every call, so the mode reflects an already-connected headset.
     */
    private void registerHeadsetReceiver() {
        if (receiver == null) {
            receiver = new HeadsetReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            filter.addAction("im.xinda.youdu.bluetooth");
            context.registerReceiver(receiver, filter);
        }
        handleHeadsetStateChange();

    }

    public void onResume() {
        setDefaultMode();
        sensorManager.registerListener(this, this.sensor,
                SensorManager.SENSOR_DELAY_UI);
        registerHeadsetReceiver();
        Logger.info("audio speaker onresume");
    }

    public void onResumeForChangToEarpiece() {
        setMode(false);
        sensorManager.registerListener(this, this.sensor,
                SensorManager.SENSOR_DELAY_UI);
        registerHeadsetReceiver();
        Logger.info("audio speaker onresume");
    }

    /**
     * Clearing receiver after unregistering lets the next onResume register a fresh one.
     */
    public void onPause() {
        setMode(true);
        sensorManager.unregisterListener(this);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // While a headset is plugged in, the sensor is ignored so that moving the phone away from
        // the ear does not override headset mode.
        if (getCurrentMode() == Mode.Headset) return;
        // A reading at the sensor's maximum range is treated as nothing near the phone, which
        // restores the user's preferred mode. Any closer reading switches to the earpiece.
        if (event.values[0] >= sensor.getMaximumRange()) {
            setMode(!YDApiClient.INSTANCE.getModelManager().getSettingModel().isEarphoneMode());
        } else {
            changeToEarpieceMode();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            if (action.equals(Intent.ACTION_HEADSET_PLUG) || action.equals("im.xinda.youdu.bluetooth")) {
                // The defaults are state 0 and microphone -1 when extras are missing. State 1 with
                // microphone 1 selects speaker mode, state 1 without a microphone selects headset
                // mode, and anything else, including the -1 sent on Bluetooth disconnect, restores
                // the default mode.
                int state = intent.getIntExtra("state", 0);
                int microphone = intent.getIntExtra("microphone", -1);
                if (state == 1 && microphone == 1)
                    setMode(true);
                else if (state == 1)//没有麦克风，可能是耳机
                    changeToHeadsetMode();
                else
                    setDefaultMode();

            } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                setDefaultMode();
            }
        }
    }

    public Mode getCurrentMode() {
        return currentMode;
    }

    public void changeToEarpieceMode() {
        if (onAudioModeChanged != null)
            onAudioModeChanged.onModeChanged(currentMode, Mode.Earpiece);
        currentMode = Mode.Earpiece;
        if (Logger.DEBUG) {
            Logger.debug("changeToEarpieceMode:" + currentMode);
        }
    }

    public void changeToHeadsetMode() {
        if (onAudioModeChanged != null)
            onAudioModeChanged.onModeChanged(currentMode, Mode.Headset);
        currentMode = Mode.Headset;
        if (Logger.DEBUG) {
            Logger.debug("changeToHeadsetMode:" + currentMode);
        }
    }

    public void changeToSpeakerMode() {
        if (onAudioModeChanged != null)
            onAudioModeChanged.onModeChanged(currentMode, Mode.Speaker);
        currentMode = Mode.Speaker;
        if (Logger.DEBUG) {
            Logger.debug("changeToSpeakerMode:" + currentMode);
        }
    }

    /**
     * With the earphone-mode setting on, this passes false and gives the earpiece, unless a
     * Bluetooth headset is connected.
     */
    public void setDefaultMode() {
        setMode(!YDApiClient.INSTANCE.getModelManager().getSettingModel().isEarphoneMode());
    }

    /**
     * Speaker mode is chosen when requested or when a Bluetooth headset is connected; otherwise
     * the earpiece is used.
     */
    public void setMode(final boolean isOpen) {
            if (isOpen || (adapter != null && BluetoothProfile.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothHeadset.HEADSET))) {
                changeToSpeakerMode();
            } else {
                changeToEarpieceMode();
            }
    }

    public enum Mode {
        Earpiece,
        Speaker,
        Headset,
        BLUETOOTH
    }
}
