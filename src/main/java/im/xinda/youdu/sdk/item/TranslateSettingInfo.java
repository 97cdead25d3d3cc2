/*
 * Turns a fastjson object into three read-only translation settings.
 */
package im.xinda.youdu.sdk.item;

import com.alibaba.fastjson.JSONObject;

public class TranslateSettingInfo {
    private boolean on;
    private String languageCode;
    private int style;

    /**
     * With a null object all three fields keep their defaults, so translation is off, the language
     * is null and style is 0. Only an on value of exactly 1 turns it on.
     */
    public TranslateSettingInfo(JSONObject jsonObject) {
        if (jsonObject != null) {
            on = jsonObject.getIntValue("on") == 1;
            languageCode = jsonObject.getString("lang");
            style = jsonObject.getIntValue("style");
        }
    }

    public boolean isOn() {
        return on;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public boolean isOnlyTranslation() {
        return style == 1;
    }
}
