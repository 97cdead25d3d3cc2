/*
 * Translates chat messages through a remote HTTP service and keeps the results in SQLite and a
 * shared in-memory cache. translateMsgInfo queues one background job per message and language
 * pair. That job calls getTranslationFromServer, decodes and stores the reply, and posts a (code,
 * UITextInfo) pair to the callback on the main executor. getLocalTranslation reads the memory
 * cache first, then SQLite. loadTranslations fills that cache for a whole session, and
 * clearTranslations empties it.
 */
package im.xinda.youdu.sdk.model;

import androidx.core.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.datastructure.tables.Translation;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.UITextInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.utils.OperationManager.OperationManager;
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask;
import im.xinda.youdu.sdk.utils.OperationManager.SerialOperationManager;
import im.xinda.youdu.sdk.utils.OperationManager.YDCallable;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

public class TranslateModel2 extends YDTranslateModel {
    private final SerialOperationManager serialOperationManager = SerialOperationManager.createSerialOperationManager("translate");

    /**
     * Cache of stored translations keyed by getTranslationKey. It is static, so every instance of
     * this model shares it; only loadTranslations and getLocalTranslation add entries.
     */
    private static final ConcurrentHashMap<String, Translation> translationsMap = new ConcurrentHashMap<>();
    /**
     * Counts the HTTP requests actually executed per translation key; getTranslationFromServer
     * stops sending once a key reaches 3. Nothing in this class removes entries, so counts last as
     * long as the instance.
     */
    private ConcurrentHashMap<String, Integer> translateTimes = new ConcurrentHashMap<>();

    /// <doc>
    /// <brief>翻译对应的unique key</brief>
    /// <param>sessionId sessionid</param>
    /// <param>msgId 消息id</param>
    /// <param>sourceLanguageCode 翻译前的语言类型</param>
    /// <param>targetLanguageCode 翻译后的语言类型</param>
    /// <returns>unique key，用于判断同一个消息请求是否重复发送</returns>
    /// </doc>
    public static String getTranslationKey(String sessionId, long msgId, String sourceLanguageCode, String targetLanguageCode) {
        // The translator code is not part of the key. Lookups that share session, message and both
        // language codes therefore match regardless of translator; e.g. session "s1", message 7,
        // "en" to "zh" always yields the same string.
        return String.format("sessionId:%s,msgId:%d,sourceLanguageCode:%s,targetLanguageCode:%s",
                sessionId, msgId, sourceLanguageCode, targetLanguageCode);
    }

    protected TranslateModel2(ModelManager modelManager) {
        super(modelManager);
    }

    /**
     * OkHttp calls the authenticator after a 401 reply; it resends the same request with a fresh
     * JWT in the Authorization header. Only the connect timeout is raised to 60 seconds; read and
     * write timeouts keep OkHttp's defaults.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    return response.request().newBuilder()
                            .header("Authorization", YDApiClient.INSTANCE.getModelManager().getOtherModel().getJWTToken())
                            .build();
                }
            })
            .connectTimeout(60, TimeUnit.SECONDS)
            .build();

    // 从服务器获取翻译，成功后保存到本地
    @Override
    public void translateMsgInfo(final ChatMsgInfo chatMsgInfo, final TaskCallback<Pair<Integer, UITextInfo>> callback) {

        // The key reads the current language settings, so changing them between calls produces a
        // different key for the same message.
        String translationKey = getTranslationKey(chatMsgInfo.getSessionId(), chatMsgInfo.getMsgId(),
                YDApiClient.INSTANCE.getModelManager().getSettingModel().getSourceLanguageCode(),
                YDApiClient.INSTANCE.getModelManager().getSettingModel().getTargetLanguageCode());

        // A request already queued under this key is not sent again; the caller instead receives
        // code -1 with a null text info, posted to the main executor.
        if (OperationManager.isInLine(translationKey)) {
            Logger.debug("already in line");
            TaskManager.getMainExecutor().post(new Task() {
                @Override
                protected void run() throws Exception {
                    if (callback != null) {
                        callback.onFinished(new Pair<>(-1, null));
                    }
                }
            });

            return;
        }

        // Runs in the background through OperationManager, so the blocking HTTP call and SQLite
        // write stay off the main thread.
        YDCallable callable = new YDCallable() {
            @Override
            public Object call() throws Exception {
                // Messages sent by the current user are skipped: the callable returns before any
                // callback is posted.
                if (chatMsgInfo.isMine()) {
                    return null;
                }
                UITextInfo translateTextInfo = new UITextInfo();

                // get fromserver
                Pair<Integer, String> temp = getTranslationFromServer(chatMsgInfo);
                // A first value of 0 means the server returned content; the second value is a
                // base64 string that decodes to JSON.
                if (temp.first == 0) {
                    JSONObject translationboy = UIModel.jsonStringToJSONObject(UIModel.base64StringToJsonString(temp.second));
                    // The decoded JSON is applied to chatMsgInfo, and the returned array supplies
                    // the text shown in the UI.
                    String[] translations = UIModel.setChatMsgInfoTranslateContent(chatMsgInfo, translationboy);


                    // Only message type 0 copies translations[0] into the text info; for other
                    // types the content stays unset, but the stored translation is still saved
                    // below.
                    switch (chatMsgInfo.getMsgType()) {
                        case 0:
                            translateTextInfo.setContent(translations[0]);
                            break;
                    }

                    // start sqlite
                    modelMgr.getDataManager().getTranslateSQLiteManager().saveTranslation(chatMsgInfo, temp.second,
                            modelMgr.getSettingModel().getSourceLanguageCode(),
                            modelMgr.getSettingModel().getTargetLanguageCode(), modelMgr.getSettingModel().getTranslatorCode());
                    // end sqlite
                } else {
                    // On failure the message's UI translation is cleared, and the callback still
                    // receives code 0, with a null text info.
                    translateTextInfo = null;
                    chatMsgInfo.setUiTranslateTextInfo(null);
                }

                final UITextInfo finalTranslateTextInfo = translateTextInfo;

                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        if (callback != null) {
                            callback.onFinished(new Pair<>(0, finalTranslateTextInfo));
                        }
                    }
                });
                return null;
            }
        };

        OperationTask task = new OperationTask(callable);
        OperationManager.post(translationKey, task);

    }

    /**
     * Returns (0, translated content) on success and (-1, "") on every failure. It retries by
     * calling itself on 503, 504 or server error code A004; translateTimes bounds those retries.
     */
    private Pair<Integer, String> getTranslationFromServer(ChatMsgInfo chatMsgInfo) {
        Logger.debug("translate: get from server");
        // No request is sent when there is no original text to translate.
        if (StringUtils.isEmptyOrNull(chatMsgInfo.getOriginalContent())) {
            Logger.debug("translate: get from server originalcontent is empty " + chatMsgInfo.getUnTranslate());
            return new Pair<>(-1, "");
        }
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        String url = "https://api.translator.example/v4/translator/translate";
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        // The body holds a one-element contentList of {msgId, content} plus the session id,
        // language codes and translator code. The reply is read back from contentList[0].
        JSONObject object = new JSONObject();
        object.put("msgId", chatMsgInfo.getMsgId());
        object.put("content", chatMsgInfo.getOriginalContent());
        jsonArray.add(object);
        jsonObject.put("contentList", jsonArray);
        jsonObject.put("sessionId", chatMsgInfo.getSessionId());
        jsonObject.put("source", modelMgr.getSettingModel().getSourceLanguageCode());
        jsonObject.put("target", modelMgr.getSettingModel().getTargetLanguageCode());
        jsonObject.put("translatorCode", modelMgr.getSettingModel().getTranslatorCode());
        String requestBody = jsonObject.toJSONString();

        RequestBody body = RequestBody.create(mediaType, requestBody);
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Call call = client.newCall(request);

        try {
            String translationKey = getTranslationKey(chatMsgInfo.getSessionId(), chatMsgInfo.getMsgId(), YDApiClient.INSTANCE.getModelManager().getSettingModel().getSourceLanguageCode(),
                    YDApiClient.INSTANCE.getModelManager().getSettingModel().getTargetLanguageCode());
            // Worked example: the first call finds no count (0) and sends. A 503 sets the count to
            // 1 and recurses; the retries set it to 2 and 3. The next call sees 3 and returns -1,
            // so a key gets at most three requests.
            int oldTranslateCount = translateTimes.get(translationKey) == null ? 0 : translateTimes.get(translationKey);
            if (oldTranslateCount >= 3) {
                return new Pair<>(-1, "");
            }
            Response response = call.execute();
            // The count rises only after execute returns, so an IOException thrown by execute does
            // not use up an attempt.
            translateTimes.put(translationKey, oldTranslateCount + 1);
            if (response.code() != 200) {
                if (response.code() == 504 || response.code() == 503) {
                    return getTranslationFromServer(chatMsgInfo);
                }
                Logger.debug("translate: get from server code not == 200 " + response.code());
                return new Pair<>(-1, "");
            }
            String body1 = response.body().string();
            JSONObject data = JSON.parseObject(body1);
            // If parsing yields null, control falls through to the final (-1, "") return.
            if (data != null) {
                String errCode = data.getJSONObject("status").getString("errCode");
                JSONArray contentList = data.getJSONArray("contentList");
                // Success requires errCode exactly "0000"; any other code, apart from A004, is
                // logged along with the request body.
                if ("0000".equals(errCode)) {
                    String ret = contentList.getJSONObject(0).getString("content");
                    return new Pair<>(0, ret);
                } else {
                    if ("A004".equalsIgnoreCase(errCode)) {
                        return getTranslationFromServer(chatMsgInfo);
                    }
                    Logger.info("translate body:" + body1 + "  " + chatMsgInfo.getUnTranslate() + " and req is " + requestBody);
                    Logger.debug("translate: get from server status not == 00000 " + errCode);
                    return new Pair<>(-1, "");
                }
            }
        } catch (IOException e) {
            Logger.error(e);
        }
        Logger.debug("translate: get from server code exception");
        return new Pair<>(-1, "");
    }

    @Override
    public String getLocalTranslation(String sessionId, long msgId) {

        String translationKey = getTranslationKey(sessionId, msgId,
                YDApiClient.INSTANCE.getModelManager().getSettingModel().getSourceLanguageCode(),
                YDApiClient.INSTANCE.getModelManager().getSettingModel().getTargetLanguageCode());


        // Cached entries are served without touching SQLite, so this path is cheap on any thread.
        if (translationsMap.containsKey(translationKey)) {
            return translationsMap.get(translationKey).getTranslation();
        }

        // Reaching SQLite from the main thread only logs an error; the lookup still runs.
        if (TaskManager.isMainThread()) {
            Logger.error("should not run in uithread");
        }


        // Unlike the cache key, the SQLite lookup also filters by translator code.
        String translation = modelMgr.getDataManager().getTranslateSQLiteManager().getTranslation(
                sessionId, msgId,
                YDApiClient.INSTANCE.getModelManager().getSettingModel().getSourceLanguageCode(),
                YDApiClient.INSTANCE.getModelManager().getSettingModel().getTargetLanguageCode(),
                modelMgr.getSettingModel().getTranslatorCode()
        );

        // Only non-null results are cached, so a missing translation is queried from SQLite again
        // on each call.
        if (translation != null) {
            Translation obj = new Translation();
            obj.setTranslation(translation);
            translationsMap.put(translationKey, obj);
        }

        return translation;
    }

    @Override
    public List<Translation> getTranslationsOfSession(String sessionId) {
        // Returns every stored translation of the session for the current source, target and
        // translator settings.
        return modelMgr.getDataManager().getTranslateSQLiteManager().getTranslationOfSession(sessionId,
                YDApiClient.INSTANCE.getModelManager().getSettingModel().getSourceLanguageCode(),
                YDApiClient.INSTANCE.getModelManager().getSettingModel().getTargetLanguageCode(),
                modelMgr.getSettingModel().getTranslatorCode());
    }

    @Override
    public void loadTranslations(String sessionId) {

        // Keys are built with the language codes current at load time; rows saved under other
        // settings are not returned by the query above.
        List<Translation> translationList = getTranslationsOfSession(sessionId);

        for (int i = 0; i < translationList.size(); i++) {

            translationsMap.put(getTranslationKey(sessionId, translationList.get(i).getMsgId(),
                    YDApiClient.INSTANCE.getModelManager().getSettingModel().getSourceLanguageCode(),
                    YDApiClient.INSTANCE.getModelManager().getSettingModel().getTargetLanguageCode()), translationList.get(i));
        }
    }

    @Override
    public void clearTranslations() {
        // Affects every instance, since the map is static; stored rows in SQLite are kept.
        translationsMap.clear();
    }

}
