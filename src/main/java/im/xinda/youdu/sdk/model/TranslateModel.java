/*
 * Translates incoming chat messages through a remote JSON translation service and caches the
 * results in a database and in a process-wide map keyed by session, message and language pair.
 * translateMsgInfo sends the request on the global executor, attaches the text to the message,
 * saves it to the database, then reports the status code and text on the main executor.
 * getLocalTranslation reads the map first and falls back to the database, filling the map on a
 * hit. loadTranslations fills the map for one session in the background, and clearTranslations
 * empties it. Emoji and link markers in the service's reply are swapped back for the message's
 * original tokens on the client.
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
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.utils.ExpressUtils;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TranslateModel extends YDTranslateModel {

    /**
     * Static, so every instance shares it. It is a concurrent map because loadTranslations writes
     * from a background task while getLocalTranslation may read from another thread. Keys come
     * from getTranslationKey.
     */
    private static final ConcurrentHashMap<String, Translation> translationsMap = new ConcurrentHashMap<>();

    /**
     * Only the connect timeout is raised, to 60 seconds; read and write timeouts keep the OkHttp
     * defaults.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .build();


    protected TranslateModel(ModelManager modelManager) {
        super(modelManager);
    }

    /**
     * Example: session "s1", message 42 and codes "en" and "zh" give
     * "sessionId:s1,msgId:42,sourceLanguageCode:en,targetLanguageCode:zh".
     */
    public static String getTranslationKey(String sessionId, long msgId, String sourceLanguageCode, String targetLanguageCode) {
        //按会话、消息及语言区分缓存
        return String.format("sessionId:%s,msgId:%d,sourceLanguageCode:%s,targetLanguageCode:%s", sessionId, msgId, sourceLanguageCode, targetLanguageCode);
    }

    @Override
    public void translateMsgInfo(ChatMsgInfo chatMsgInfo, TaskCallback<Pair<Integer, UITextInfo>> callback) {
        // The network call blocks, so the whole job runs off the main thread, and only the
        // callback is posted back to the main executor.
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                if (chatMsgInfo.isMine()) {
                    //TODO 目前只支持对方消息翻译
                    return;
                }
                // An empty UITextInfo is still attached when the code is nonzero, so a failed
                // message carries a translation slot with no content.
                final UITextInfo translateTextInfo = new UITextInfo();
                Pair<Integer, String> result = getTranslationFromServer(chatMsgInfo);
                if (result.first == 0) {
                    translateTextInfo.setContent(result.second);
                }
                chatMsgInfo.setUiTranslateTextInfo(translateTextInfo);
                //保存翻译结果
                modelMgr.getDataManager().getTranslateSQLiteManager().saveTranslation(chatMsgInfo, result.second, modelMgr.getSettingModel().getSourceLanguageCode(), modelMgr.getSettingModel().getTargetLanguageCode(), modelMgr.getSettingModel().getTranslatorCode());
                // The code is passed through unchanged: 0 means success, -1 means nothing to
                // translate or a failed or unparseable request, and any other value is the
                // service's own code.
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        if (callback != null) {
                            callback.onFinished(new Pair<>(result.first, translateTextInfo));
                        }
                    }
                });
            }
        });
    }

    //从服务器获取翻译
    private Pair<Integer, String> getTranslationFromServer(ChatMsgInfo chatMsgInfo) {
        // 无可翻译内容时直接返回
        if (StringUtils.isEmptyOrNull(chatMsgInfo.getUnTranslate())) {
            // The caller then saves this empty string and reports -1.
            return new Pair<>(-1, "");
        }

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        // The same four terminology names are sent with every request, whatever languages are
        // selected.
        jsonArray.add("emoji_en");
        jsonArray.add("emoji_zh");
        jsonArray.add("emoji_zh-TW");
        jsonArray.add("emoji_ja");
        jsonObject.put("Text", chatMsgInfo.getUnTranslate());
        jsonObject.put("SourceLanguageCode", modelMgr.getSettingModel().getSourceLanguageCode());
        jsonObject.put("TargetLanguageCode", modelMgr.getSettingModel().getTargetLanguageCode());
        jsonObject.put("TerminologyNames", jsonArray);

        // The body looks like
        // {"Text":...,"SourceLanguageCode":...,"TargetLanguageCode":...,"TerminologyNames":[...]}.
        RequestBody requestBody = RequestBody.create(mediaType, jsonObject.toJSONString());
        Request request = new Request.Builder()
                .url("https://translate.example/default/translate")
                .post(requestBody)
                .build();
        Call call = client.newCall(request);
        try {
            // execute() is synchronous, which is why this method must run on a background thread,
            // as it does from translateMsgInfo.
            Response response = call.execute();
            String resultString = response.body().string();
            JSONObject responseJsonObject = JSON.parseObject(resultString);
            if (responseJsonObject != null) {
                int code = responseJsonObject.getIntValue("code");
                JSONObject dataJsonObject = responseJsonObject.getJSONObject("data");
                // getIntValue yields 0 when the field is absent, so a reply without a code field
                // also counts as success.
                if (code == 0) {
                    String translateText = replaceEmoji(dataJsonObject.getString("translatedText"), chatMsgInfo.getUnTranslateEmojOrLinks()); //由客户端处理 emoji
                    return new Pair<>(code, translateText);
                } else {
                    return new Pair<>(code, "");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when the body does not parse to an object or when the request throws
        // IOException.
        return new Pair<>(-1, "");
    }

    private String replaceEmoji(String translatedText, ArrayList<String> unTranslateEmojiOrLink) {
        if (StringUtils.isEmptyOrNull(translatedText)) {
            return "";
        }
        // Uppercase markers are lowered first, so a single pattern per kind matches either case.
        String tmp = translatedText.replace("[EM]", "[em]").replace("[LK]", "[lk]");
        // Tokens are used in list order, and each replaces the first remaining marker of its kind,
        // so the list must follow the markers' order in the text. Example: for "hi [em] see [lk]"
        // with an emoji key followed by a non-key token, the first token fills [em] and the second
        // fills [lk].
        for (int i = 0; i < unTranslateEmojiOrLink.size(); i++) {
            String emojiText = unTranslateEmojiOrLink.get(i);
            boolean isEmo = false;
            // A token counts as an emoji only if it exactly equals one of ExpressUtils.keys; any
            // other token is placed into a link marker.
            for (int emLength = 0; emLength < ExpressUtils.keys.length; emLength++) {
                if (emojiText.equals(ExpressUtils.keys[emLength])) {
                    isEmo = true;
                    break;
                }
            }
            //只能替换第一个emoji
            tmp = tmp.replaceFirst(isEmo ? "\\[em\\]" : "\\[lk\\]", emojiText);
        }
        return tmp;

    }

    @Override
    public String getLocalTranslation(String sessionId, long msgId) {
        String key = getTranslationKey(sessionId, msgId, YDApiClient.INSTANCE.getModelManager().getSettingModel().getSourceLanguageCode(), YDApiClient.INSTANCE.getModelManager().getSettingModel().getTargetLanguageCode());
        // On a map hit, the stored Translation's text is returned without touching the database.
        if (translationsMap.containsKey(key)) {
            return translationsMap.get(key).getTranslation();
        } else {
            //内存中没有时从数据库读取
            String translateResult = modelMgr.getDataManager().getTranslateSQLiteManager().getTranslation(sessionId, msgId, YDApiClient.INSTANCE.getModelManager().getSettingModel().getSourceLanguageCode(), YDApiClient.INSTANCE.getModelManager().getSettingModel().getTargetLanguageCode(), modelMgr.getSettingModel().getTranslatorCode());
            // Only non-null database results are cached, so a miss is queried again on the next
            // call.
            if (translateResult != null) {
                Translation translationSave = new Translation();
                translationSave.setTranslation(translateResult);
                translationsMap.put(key, translationSave);
            }
            return translateResult;
        }
    }

    @Override
    public List<Translation> getTranslationsOfSession(String sessionId) {
        // Reads straight from the database with the current language and translator settings,
        // bypassing the map.
        return modelMgr.getDataManager().getTranslateSQLiteManager().getTranslationOfSession(sessionId, YDApiClient.INSTANCE.getModelManager().getSettingModel().getSourceLanguageCode(), YDApiClient.INSTANCE.getModelManager().getSettingModel().getTargetLanguageCode(), modelMgr.getSettingModel().getTranslatorCode());
    }

    @Override
    public void loadTranslations(final String sessionId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                // Goes through the model manager's registered translate model rather than calling
                // this instance directly.
                List<Translation> translationList = YDApiClient.INSTANCE.getModelManager().getTranslateModel().getTranslationsOfSession(sessionId);
                for (int i = 0; i < translationList.size(); i++) {
                    // Each row is keyed with the current language pair taken from settings, not
                    // with anything stored on the row.
                    translationsMap.put(getTranslationKey(sessionId, translationList.get(i).getMsgId(), YDApiClient.INSTANCE.getModelManager().getSettingModel().getSourceLanguageCode(), YDApiClient.INSTANCE.getModelManager().getSettingModel().getTargetLanguageCode()), translationList.get(i));
                }
            }
        });
    }

    @Override
    public void clearTranslations() {
        // Only the in-memory map is cleared; database rows remain, and getLocalTranslation reloads
        // them on demand.
        translationsMap.clear();
    }


}
