/*
 * Looks up an application's custom menu configuration for a session through the common config
 * manager, under a key built from the session's app id. It also reports button clicks to the
 * server with an encrypted HTTP post. Lookups and reports do not share state; the only field is
 * the DataManager, which is fixed at construction.
 */
package im.xinda.youdu.sdk.storage;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.model.YDCipherHttp;
import im.xinda.youdu.sdk.model.YDHttpCallback;
import im.xinda.youdu.sdk.model.YDHttpResponse;
import im.xinda.youdu.sdk.model.YDURL;
import im.xinda.youdu.sdk.utils.CommonConfigResult;

/**
 * 负责管理自定义按钮数据
 */
public class ApplicationSessionDataManager {

    private final DataManager mDataManager;

    protected ApplicationSessionDataManager(DataManager dataManager) {
        mDataManager = dataManager;
    }

    /**
     * The key is "appMenu:" followed by whatever app id SessionInfo extracts from the session id.
     * For example, app id 7 gives "appMenu:7".
     */
    private String toCommonConfigKey(String sessionId) {
        String appId = SessionInfo.getAppId(sessionId);
        return "appMenu:" + appId;
    }

    /**
     * 查询json
     */
    public CommonConfigResult findCustomButtonJson(String sessionId) {
        String key = toCommonConfigKey(sessionId);
        // This lookup and pullCustomButtonJson build the same key and differ only in the boolean
        // passed to getCommonCfg.
        return mDataManager.getCommonConfigManager().getCommonCfg(key, false);
    }

    /**
     * 拉取json
     */
    public CommonConfigResult pullCustomButtonJson(String sessionId, long versionId) {
        String key = toCommonConfigKey(sessionId);
        return mDataManager.getCommonConfigManager().getCommonCfg(key, true);
    }


    /**
     * 上报按钮点击的key
     *
     * @param appId 应用id
     * @param key   点击事件的key
     */
    public boolean requestClickKey(String appId, String key) {
        // The body sent is {"req":{"appId":...,"key":...}}.
        JSONObject jsonPost = new JSONObject();
        JSONObject reqJson = new JSONObject();
        reqJson.put("appId", appId);
        reqJson.put("key", key);
        jsonPost.put("req", reqJson);

        // The result is what the callback returns: true when the request succeeds and false when
        // it fails.
        return YDCipherHttp.post(YDURL.AppSession.GetAppMenuMsg, jsonPost.toJSONString(),
                new YDHttpCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse result) {
                        return true;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse result) {
                        return false;
                    }
                });
    }
}
