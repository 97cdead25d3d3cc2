/*
 * Holds a static table of target translation languages with lookups from a language code to its
 * table index or display label. Also declares abstract methods for translating messages and for
 * loading, reading and clearing translations per session. Labels are read from string resources
 * once, when the class loads.
 */
package im.xinda.youdu.sdk.model;

import androidx.core.util.Pair;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.datastructure.tables.Translation;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.UITextInfo;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.List;

public abstract class YDTranslateModel {

    public static int USE_TRANSLATE_TYPE=2;
    /**
     * Each row is {language code, localized label}; row 0 is the fallback for unknown codes in
     * both lookups below.
     */
    public static String[][] TARGET_LANGUAGES_AND_CODE = {{"en",LanguageUtil.getString(R.string.english)},{"ja",LanguageUtil.getString(R.string.japanese)},{"zh-hant",LanguageUtil.getString(R.string.traditional)}};

    /**
     * Uses an exact, case-sensitive match on the code. An unknown or null code returns 0, the same
     * result as "en", so a caller cannot tell a miss from English.
     */
    public static int getLanguageCodeIndex(String languageCode) {
        for (int i = 0; i < TARGET_LANGUAGES_AND_CODE.length; i++) {
            if (TARGET_LANGUAGES_AND_CODE[i][0].equals(languageCode)) {
                return i;
            }
        }
        return 0;
    }
    public static String getLanguageCodeText(String languageCode) {
        for (int i = 0; i < TARGET_LANGUAGES_AND_CODE.length; i++) {
            if (TARGET_LANGUAGES_AND_CODE[i][0].equals(languageCode)) {
                return TARGET_LANGUAGES_AND_CODE[i][1];
            }
        }
        return TARGET_LANGUAGES_AND_CODE[0][1];
    }

    protected ModelManager modelMgr;
    public YDTranslateModel(ModelManager mgr) {
        modelMgr = mgr;
    }

    public abstract void clearTranslations();
    public abstract void loadTranslations(String sessionId);
    public abstract void translateMsgInfo(final ChatMsgInfo msgInfo, TaskCallback<Pair<Integer, UITextInfo>> callback);
    public abstract String getLocalTranslation(String sessionId, long msgId);
    public abstract List<Translation> getTranslationsOfSession(String sessionId);
}
