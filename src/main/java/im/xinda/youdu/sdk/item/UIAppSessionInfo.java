/*
 * Builds the display data for an application session screen from a session id. At construction it
 * looks up the stored session, picks a title and a type, and fetches any custom button
 * configuration. The getters then supply what the screen shows, falling back to a default input
 * hint and hiding the custom bar when no configuration was found.
 */
package im.xinda.youdu.sdk.item;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.RUtilsKt;

/**
 * 应用会话 基本信息
 */

public class UIAppSessionInfo {
    private String sessionId;
    private String title;
    private int type;
    private SessionInfo sessionInfo;
    private JSONObject customBarJsonObject;
    private boolean showCustomBar;
    private String editTextTip;

    /**
     *
     * @param sessionId 会话id
     * @param editTextTip 输入框提示
     * @param showCustomBar 是否显示自定义按钮 true：如果有按钮配置 则显示自定义按钮 ， false不显示
     */
    public UIAppSessionInfo(String sessionId, String editTextTip, boolean showCustomBar) {
        // The lookup runs first because the else branch below derives the title from sessionInfo.
        sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(sessionId);
        this.sessionId = sessionId;
        this.editTextTip = editTextTip;
        this.showCustomBar = showCustomBar;
        // The fixed id assistant-10000 gets type 1 and a title from a string resource. Any other
        // id gets type 0 and a title built from its session info. sessionId must be non-null,
        // since equals is called on it.
        if (sessionId.equals("assistant-10000")) {
            type = 1;
            title = RUtilsKt.getString(R.string.suggestions);
        } else {
            type = 0;
            title = UIModel.getTitleName(sessionInfo);
        }
        // isShowCustomBar treats a null result here as having no button configuration.
        customBarJsonObject = YDApiClient.INSTANCE.getModelManager().getApplicationSessionModel().findCustomButtonJsonObject(sessionId);
    }

    public boolean isShowCustomBar() {
        // Both must hold: the caller asked for the bar, and a button configuration was found at
        // construction or set later.
        return showCustomBar && customBarJsonObject != null;
    }

    public void setShowCustomBar(boolean showCustomBar) {
        this.showCustomBar = showCustomBar;
    }

    public JSONObject getCustomBarJsonObject() {
        return customBarJsonObject;
    }

    public void setCustomBarJsonObject(JSONObject customBarJsonObject) {
        this.customBarJsonObject = customBarJsonObject;
    }

    public String getEditTextTip() {
        // A null or empty hint falls back to the localized default new-message prompt.
        return StringUtils.isEmptyOrNull(editTextTip) ? LanguageUtil.getString(R.string.type_a_new_message) : editTextTip;
    }

    public void setEditTextTip(String editTextTip) {
        this.editTextTip = editTextTip;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public void setSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }
}
