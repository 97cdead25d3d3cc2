/*
 * Runs continuous speech recognition on microphone audio through Microsoft Cognitive Services and
 * uploads each recognized phrase to the meeting server. The constructor queues a background token
 * fetch that builds the shared speechConfig, and startRecognize returns early until that fetch has
 * finished. startRecognize chooses a language, attaches a listener, starts recognition and opens a
 * sync session whose id is kept in syncSpeechResultId. Each non-empty phrase is posted with that
 * id on the global executor, and stopRecognize stops the recognizer and clears the state once the
 * stop completes.
 */
package im.xinda.youdu.sdk.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.microsoft.cognitiveservices.speech.SourceLanguageConfig;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.loader.MicrophoneStream;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.MeetingHttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class SpeechRecognitionModel extends YDSpeechRecognitionModel {

    /**
     * Assigned on a background thread by initSpeechConfig; stays null when the token is empty or
     * the native engine fails to load.
     */
    private SpeechConfig speechConfig;
    private SpeechRecognizer speechRecognizer;
    /**
     * Becomes true once the start future has been waited on, even if it ended in a logged
     * exception; stopRecognize does nothing while this is false.
     */
    private boolean recoStarted = false;

    private MicrophoneStream microphoneStream;

    /**
     * Session id returned by the init endpoint; it is reset to null on each start and after each
     * stop.
     */
    private String syncSpeechResultId = null;

    public SpeechRecognitionModel(ModelManager modelManager) {
        super(modelManager);
        initSpeechConfig();
    }

    @Override
    public void startRecognize(String meetingId) {
        showToast("startReco");
        // If the token fetch has not finished yet, the start request is dropped without any retry.
        if (speechConfig == null) {
            return;
        }
        showToast("startReco 2");
        recoStarted = false;
        syncSpeechResultId = null;
        final List<String> recognizedTexts = new ArrayList<>();
        AudioConfig audioConfig = AudioConfig.fromStreamInput(createMicrophoneStream());
        SourceLanguageConfig sourceLanguageConfig;
        // The mapping is "en" to en-US, "zh-hant" to zh-TW, and any other key to ja-JP.
        if ("en".equalsIgnoreCase(LanguageUtil.getLanguageKey())) {
            sourceLanguageConfig = SourceLanguageConfig.fromLanguage("en-US");
        } else if ("zh-hant".equalsIgnoreCase(LanguageUtil.getLanguageKey())) {
            sourceLanguageConfig = SourceLanguageConfig.fromLanguage("zh-TW");
        } else {
            sourceLanguageConfig = SourceLanguageConfig.fromLanguage("ja-JP");
        }
        speechRecognizer = new SpeechRecognizer(speechConfig, sourceLanguageConfig, audioConfig);

        // Empty results are logged and are neither uploaded nor collected.
        speechRecognizer.recognized.addEventListener((o, speechRecognitionEventArgs) -> {
            showToast("startReco recognized");
            final String s = speechRecognitionEventArgs.getResult().getText();
            if (StringUtils.isEmptyOrNull(s)) {
                Logger.error(JSON.toJSONString(speechRecognitionEventArgs));
                return;
            }

            // Passes the id as read when the phrase arrives, so a phrase recognized before init
            // returns carries null and triggers another init inside the task.
            syncSpeechResult(meetingId, syncSpeechResultId, speechRecognitionEventArgs);

            // The collected texts are used only for the joined debug log below.
            recognizedTexts.add(s);
            showToast("startReco recognized has content");
            Logger.debug("recognized: " + TextUtils.join(" ", recognizedTexts));

        });

        final Future<Void> task = speechRecognizer.startContinuousRecognitionAsync();
        // Runs the init HTTP call synchronously on the caller's thread after recognition has been
        // requested, so early phrases may race it.
        syncSpeechResultInit(meetingId);
        try {
            // Blocks the caller until the recognizer reports that it has started.
            task.get();
        } catch (ExecutionException e) {
            Logger.error(e);
        } catch (InterruptedException e) {
            Logger.error(e);
        }
        recoStarted = true;
    }

    /**
     * Returns the session id, or an empty string on a null response or a non-OK status; on success
     * it also stores the id in the field.
     */
    private String syncSpeechResultInit(String meetId) {
        JSONObject jsonObject = new JSONObject();
        //  1.初始化
        jsonObject.put("meetId", meetId);
        jsonObject.put("offset", 0);
        jsonObject.put("transcribeChannel", "MS");

        YDHttpResponse response = MeetingHttpUtil.post(YDURL.Meeting.SYNC_SPEECH_RESULT_INIT.getUrl(), jsonObject.toJSONString());
        if (response == null) return "";

        if (response.isMeetingStatusCodeOk()) {
            // Expects the body to contain a "result" object holding "syncResultId".
            syncSpeechResultId = response.getJsonResult().getJSONObject("result").getString("syncResultId");
            return syncSpeechResultId;
        } else {
            return "";
        }
    }

    private void syncSpeechResult(String meetId, String syncResultId, SpeechRecognitionEventArgs s) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                showToast("startReco recognized has content upload data");
                // After this retry the upload reads the field rather than the parameter, so it
                // carries the new id if init succeeded and null otherwise.
                if (StringUtils.isEmptyOrNull(syncResultId)) {
                    syncSpeechResultInit(meetId);
                }
                showToast("startReco recognized has content upload data....");
                String content = s.getResult().getText();

                JSONObject jsonObject = new JSONObject();
                //  2.up
                JSONObject result = new JSONObject();
                result.put("Id", s.getResult().getResultId());
                // Offset comes from the event args, while the id, duration and text come from the
                // result.
                result.put("Offset", s.offset);
                result.put("Duration", s.getResult().getDuration());
                result.put("DisplayText", content);
                result.put("RecognitionStatus", "Success");
                jsonObject.put("syncResultId", syncSpeechResultId);
                jsonObject.put("thirdTranscribeResult", result.toJSONString());
                Logger.error("sync upload data" + jsonObject.toJSONString());
                YDHttpResponse response = MeetingHttpUtil.post(YDURL.Meeting.SYNC_SPEECH_RESULT_UP.getUrl(), jsonObject.toJSONString());
                // A null response drops the phrase silently; only non-OK bodies are logged.
                if (response == null) return;
                showToast("startReco recognized has content upload data finished");
                if (!response.isMeetingStatusCodeOk()) {
                    Logger.error(response.getBody());
                }
            }
        });
    }

    @Override
    public void stopRecognize(String meetId) {
        if (recoStarted) {
            if (speechRecognizer != null) {
                final Future<Void> task = speechRecognizer.stopContinuousRecognitionAsync();
                // Waiting on the stop future happens off the caller's thread, and the state is
                // cleared only after the stop has completed.
                TaskManager.getGlobalExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        task.get();
                        recoStarted = false;
                        syncSpeechResultId = null;
                    }
                });
            } else {
                recoStarted = false;
                syncSpeechResultId = null;
            }
        }
    }

    @Override
    public void initSpeechConfig() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                String token = YDApiClient.INSTANCE.getModelManager().getOtherModel().getRecognitionSDKToken();
                if (!StringUtils.isEmptyOrNull(token)) {
                    try {
                        // The recognizer is authorised with a token rather than a key, and the
                        // region is fixed.
                        speechConfig = SpeechConfig.fromAuthorizationToken(token, "japaneast");
                        speechConfig.enableDictation();
                    } catch (LinkageError e) {
                        // Microsoft's speech engine is a native library: where it can't load there is no recogniser
                        Logger.error("speech engine not available: " + e);
                    }
                }
            }
        });
    }

    /**
     * Closes any stream left from a previous start, so each session reads from a new stream.
     */
    private MicrophoneStream createMicrophoneStream() {
        if (this.microphoneStream != null) {
            this.microphoneStream.close();
            this.microphoneStream = null;
        }

        this.microphoneStream = new MicrophoneStream();
        return this.microphoneStream;
    }

    private void showToast(String s) {
    }
}
