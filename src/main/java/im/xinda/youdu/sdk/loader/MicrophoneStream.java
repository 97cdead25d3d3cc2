/*
 * Feeds live microphone audio to the Speech SDK as a pull stream. The constructor builds an
 * AudioRecord at 16 kHz, 16-bit, mono PCM and starts it straight away. That setting matches the
 * AudioStreamFormat returned by getFormat. The SDK then pulls buffers through read and ends
 * capture through close, which releases the recorder.
 */
package im.xinda.youdu.sdk.loader;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback;

public class MicrophoneStream extends PullAudioInputStreamCallback{
    private AudioRecord recorder;
    private static final int SAMPLE_RATE = 16000;
    /**
     * This must keep the same rate, sample width and channel count as afmt in initMic, or the SDK
     * would read the bytes with the wrong layout.
     */
    private final AudioStreamFormat format = AudioStreamFormat.getWaveFormatPCM(SAMPLE_RATE, (short)16, (short)1);

    public MicrophoneStream() {
        initMic();
    }

    public AudioStreamFormat getFormat() {
        return format;
    }

    @Override
    public int read(byte[] bytes) {
        // Returns whatever AudioRecord.read reports for the buffer. Since recorder is set to null
        // in close, read must not be called after close.
        return recorder.read(bytes, 0, bytes.length);
    }

    @Override
    public void close() {
        recorder.release();
        recorder = null;
    }

    private void initMic() {

        AudioFormat afmt = new AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build();

        recorder = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(afmt)
                .build();

        recorder.startRecording();

    }


}
