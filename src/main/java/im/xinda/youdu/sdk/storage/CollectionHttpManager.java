/*
 * Wraps the server calls for frequent contacts, departments and sessions, favourite sessions,
 * favourite chat messages, app links and notices, and the privacy and help texts. Each method
 * builds a JSON body, passes it with a callback to YDCipherHttp, and returns whatever that
 * callback yields for success or failure. Most list requests send the version held by the
 * collection data manager, and on success they store the returned list and version there, so the
 * local cache and its version move together. Add and remove calls change the cache only when the
 * reply carries a positive version. The privacy text and help list are cached in this object after
 * the first fetch.
 */
package im.xinda.youdu.sdk.storage;

import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.item.AppNotice;
import im.xinda.youdu.sdk.item.HelpInfo;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.YDCipherHttp;
import im.xinda.youdu.sdk.model.YDHttpCallback;
import im.xinda.youdu.sdk.model.YDHttpResponse;
import im.xinda.youdu.sdk.model.YDURL;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionHttpManager {
    /**
     * Source of the collection data manager, which holds every version number and cached list this
     * class reads or writes.
     */
    private final DataManager mDataManager;
    /**
     * Cached privacy text. Null means it has not been fetched yet, and any non-null value,
     * including the empty string set on failure, stops later fetches.
     */
    private String termText;
    /**
     * Cached help entries. Null means not fetched or fetched with an empty list, so a later call
     * will request them again.
     */
    private List<HelpInfo> helpInfos;


    /**
     * Protected, so instances come from code in this package or from subclasses that have a
     * DataManager to hand over.
     */
    protected CollectionHttpManager(DataManager dataManager) {
        mDataManager = dataManager;
    }

    // 获取常用联系人
    public List<Long> getFreqUsers() {
        // The request carries only the locally known version, which lets the server judge what
        // this client already has.
        Map<String, Object> request = new HashMap<>();
        request.put("version", mDataManager.getCollectionDataManager().getFrequentContactVersion());

        return YDCipherHttp.post(YDURL.Frequent.ContactList, JSON.toJSONString(request), new YDHttpCallback<List<Long>>() {
            @Override
            public List<Long> onSuccess(YDHttpResponse result) {
                List<Long> users = new ArrayList<>();
                // The reply lists contact ids under "gids". getLongValue reads each entry as a
                // primitive long before it is boxed into the list.
                JSONArray list = result.getJsonResult().getJSONArray("gids");
                for (int i = 0; i < list.size(); i++) {
                    users.add(list.getLongValue(i));
                }
                // The cached list is replaced before the version is stored, so the saved version
                // always belongs to the list just written.
                mDataManager.getCollectionDataManager().setFreqUsers(users);
                mDataManager.getCollectionDataManager().setFrequentContactVersion(result.getJsonResult().getLongValue("version"));
                return users;
            }

            @Override
            public List<Long> onFailure(YDHttpResponse result) {
                // A failed request gives an empty list and leaves the cache and version unchanged.
                return new ArrayList<>();
            }
        });
    }

    //添加常用联系人
    public boolean addFreqUsers(final Long... gids) {
        Map<String, Object> request = new HashMap<>();
        // The varargs array is serialized as a JSON array under "add", so one call can add several
        // contacts. For example, addFreqUsers(1L, 2L) sends {"add":[1,2]}.
        request.put("add", gids);

        return YDCipherHttp.post(YDURL.Frequent.ContactAdd, JSON.toJSONString(request), new YDHttpCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse result) {
                long version = result.getJsonResult().getLongValue("version");
                // A positive version in the reply is treated as acceptance. A zero or missing
                // version (getLongValue gives 0 when the key is absent) returns false and leaves
                // the cache alone.
                if (version > 0) {
                    mDataManager.getCollectionDataManager().setFrequentContactVersion(version);
                    // The same gids array that was sent is added to the cache, so the cache
                    // reflects exactly what the server accepted in this call.
                    mDataManager.getCollectionDataManager().addFrequentContacts(gids);
                    return true;
                }
                return false;
            }

            @Override
            public Boolean onFailure(YDHttpResponse result) {
                return false;
            }
        });
    }

    //移除常用联系人
    public boolean removeFreqUsers(final long gid) {
        Map<String, Object> request = new HashMap<>();
        // The single id is wrapped in a one-element array because the "rem" field is an array,
        // matching the "add" format.
        request.put("rem", new long[]{gid});

        return YDCipherHttp.post(YDURL.Frequent.ContactRemove, JSON.toJSONString(request), new YDHttpCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse result) {
                long version = result.getJsonResult().getLongValue("version");
                if (version > 0) {
                    mDataManager.getCollectionDataManager().setFrequentContactVersion(version);
                    // The contact is removed locally only after a positive version is stored. A
                    // rejected call keeps the cached list as it was.
                    mDataManager.getCollectionDataManager().remFrequentContacts(gid);
                    return true;
                }
                return false;
            }

            @Override
            public Boolean onFailure(YDHttpResponse result) {
                return false;
            }
        });
    }

    //添加频繁部门
    public boolean addDepartment(final Long... deptId) {
        Map<String, Object> request = new HashMap<>();
        // Same request shape as addFreqUsers, but the department version and department cache are
        // updated.
        request.put("add", deptId);

        return YDCipherHttp.post(YDURL.Frequent.DepartmentAdd, JSON.toJSONString(request), new YDHttpCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse result) {
                long version = result.getJsonResult().getLongValue("version");
                if (version > 0) {
                    // The department version is set before the ids are added, using the same
                    // positive-version rule as the contact methods.
                    mDataManager.getCollectionDataManager().setFrequentDeptmentVersion(version);
                    mDataManager.getCollectionDataManager().addFrequentDepartment(deptId);
                    return true;
                }
                return false;
            }

            @Override
            public Boolean onFailure(YDHttpResponse result) {
                return false;
            }
        });
    }

    //获取频繁部门列表
    public List<Long> getFreqDeptIds() {
        Map<String, Object> request = new HashMap<>();
        // Sends the locally stored department version. Success replaces the cached departments, as
        // getFreqUsers does for contacts.
        request.put("version", mDataManager.getCollectionDataManager().getFrequentDeptVersion());

        return YDCipherHttp.post(YDURL.Frequent.DepartmentList, JSON.toJSONString(request), new YDHttpCallback<List<Long>>() {
            @Override
            public List<Long> onSuccess(YDHttpResponse result) {
                List<Long> users = new ArrayList<>();
                // Department ids are read from "depts". The local list keeps the name "users", but
                // it holds department ids.
                JSONArray list = result.getJsonResult().getJSONArray("depts");
                for (int i = 0; i < list.size(); i++) {
                    users.add(list.getLongValue(i));
                }

                // The cached list is replaced before the version is stored, so the pair stays
                // consistent.
                mDataManager.getCollectionDataManager().setFreqDepts(users);
                mDataManager.getCollectionDataManager().setFrequentDeptmentVersion(result.getJsonResult().getLongValue("version"));
                return users;
            }

            @Override
            public List<Long> onFailure(YDHttpResponse result) {
                return new ArrayList<>();
            }
        });
    }

    //移除频繁部门
    public boolean removeFreqDept(final long deptId) {
        Map<String, Object> request = new HashMap<>();
        request.put("rem", new long[]{deptId});

        // Removes one department using a one-element "rem" array. The cache changes only when the
        // reply version is positive.
        return YDCipherHttp.post(YDURL.Frequent.DepartmentRemove, JSON.toJSONString(request), new YDHttpCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse result) {
                long version = result.getJsonResult().getLongValue("version");
                if (version > 0) {
                    mDataManager.getCollectionDataManager().setFrequentDeptmentVersion(version);
                    mDataManager.getCollectionDataManager().remFrequentDepartment(deptId);
                    return true;
                }
                return false;
            }

            @Override
            public Boolean onFailure(YDHttpResponse result) {
                return false;
            }
        });
    }

    /**
     * Fetches frequent sessions from the locally stored session version. Unlike the contact and
     * department lists, failure returns null, not an empty list.
     */
    public List<String> getFreqSessions() {
        Map<String, Object> request = new HashMap<>();
        request.put("version", mDataManager.getCollectionDataManager().getFrequentSessionVersion());

        return YDCipherHttp.post(YDURL.Frequent.SessionList, JSON.toJSONString(request), new YDHttpCallback<List<String>>() {
            @Override
            public List<String> onSuccess(YDHttpResponse result) {
                List<String> sessions = new ArrayList<>();
                // A reply with no JSON body gives an empty list and leaves the cache untouched.
                if (result.getJsonResult() == null) {
                    return sessions;
                }
                JSONArray list = result.getJsonResult().getJSONArray("ssnes");
                // When "ssnes" is absent, the method returns an empty list without touching the
                // cache or version. A present but empty array does replace the cache with an empty
                // list.
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        sessions.add(list.getString(i));
                    }
                    mDataManager.getCollectionDataManager().setFreqSessions(sessions);
                    mDataManager.getCollectionDataManager().setFreqSessionVersion(result.getJsonResult().getLongValue("version"));
                }
                return sessions;
            }

            @Override
            public List<String> onFailure(YDHttpResponse result) {
                // Null here lets a caller tell a failed request from a successful reply that lists
                // no sessions.
                return null;
            }
        });
    }

    /**
     * Same flow as getFreqSessions, but it reads and writes the favourite-session version and list
     * and posts to the favourite-session URL.
     */
    public List<String> getFavSessions() {
        Map<String, Object> request = new HashMap<>();
        request.put("version", mDataManager.getCollectionDataManager().getFavSessionVersion());

        return YDCipherHttp.post(YDURL.Frequent.FavoSessionList, JSON.toJSONString(request), new YDHttpCallback<List<String>>() {
            @Override
            public List<String> onSuccess(YDHttpResponse result) {
                List<String> sessions = new ArrayList<>();
                if (result.getJsonResult() == null) {
                    return sessions;
                }
                JSONArray list = result.getJsonResult().getJSONArray("ssnes");
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        sessions.add(list.getString(i));
                    }
                    // Only a present "ssnes" array updates the favourite sessions and their
                    // version. The cache is replaced, not merged.
                    mDataManager.getCollectionDataManager().setFavSessions(sessions);
                    mDataManager.getCollectionDataManager().setFavSessionVersion(result.getJsonResult().getLongValue("version"));
                }
                return sessions;
            }

            @Override
            public List<String> onFailure(YDHttpResponse result) {
                return null;
            }
        });
    }

    /**
     * 添加聊天记录收藏
     */
    public int addCollectMessage(String sessionId, long msgId, long time, String requestId) {
        // One favourite entry is keyed by session id, message id and time, and the time goes under
        // "timex". This same object is later stored in the local cache.
        final JSONObject collectDic = new JSONObject();
        collectDic.put("sessionId", sessionId);
        collectDic.put("msgId", msgId);
        collectDic.put("timex", time);

        final JSONObject request = new JSONObject();
        // The entry is sent as a one-element array under "add".
        request.put("add", new JSONObject[]{collectDic});

        String jsonString = JSON.toJSONString(request);

        return YDCipherHttp.post(YDURL.Collection.MsgAdd, jsonString, new YDHttpCallback<Integer>() {
            @Override
            public Integer onSuccess(YDHttpResponse result) {
                // Returns 1 when the reply version is positive and 0 otherwise. The cache gains
                // collectDic only in the positive case.
                long version = result.getJsonResult().getLongValue("version");
                if (version > 0) {
                    mDataManager.getCollectionDataManager().setFavMsgVersion(version);
                    // The request object itself is cached, so local entries have the same fields
                    // that were sent.
                    mDataManager.getCollectionDataManager().addFavMsgs(collectDic);
                    return 1;
                }
                return 0;
            }

            @Override
            public Integer onFailure(YDHttpResponse response) {
                // Only a status-code error carries a server code worth reading. For that case 4004
                // maps to 2 and 4005 maps to 3, and every other failure returns 0.
                if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorMessage())) {
                    // The code is read as a boxed Integer from status.code. The == comparisons
                    // with int literals unbox it.
                    Integer errorCode = response.getJsonResult().getJSONObject("status").getInteger("code");
                    if (errorCode == 4004) return 2;
                    if (errorCode == 4005) return 3;
                }
                return 0;
            }
        });
    }

    /**
     * 移除聊天记录收藏
     */
    public boolean remCollectMsg(final JSONObject collectDic) {
        // The caller passes the entry object to remove, normally one in the shape built by
        // addCollectMessage, and it is sent as a one-element "rem" array.
        final JSONObject params = new JSONObject();
        params.put("rem", new JSONObject[]{collectDic});

        String jsonString = JSON.toJSONString(params);

        return YDCipherHttp.post(YDURL.Collection.MsgRemove, jsonString, new YDHttpCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse result) {
                long version = result.getJsonResult().getLongValue("version");
                if (version > 0) {
                    mDataManager.getCollectionDataManager().setFavMsgVersion(version);
                    // The same object is handed to the cache for removal, so matching there
                    // depends on the fields the caller supplied.
                    mDataManager.getCollectionDataManager().remFavMsg(collectDic);
                    return true;
                }
                return false;
            }

            @Override
            public Boolean onFailure(YDHttpResponse response) {
                return false;
            }
        });
    }

    //获取聊天记录列表
    public List<JSONObject> getFavMsg() {
        final JSONObject params = new JSONObject();
        // Sends the stored favourite-message version. The reply's "list" and "version" replace the
        // cache only when that version is positive.
        params.put("version", mDataManager.getCollectionDataManager().getFavMsgVersion());
        String param = JSON.toJSONString(params);
        return YDCipherHttp.post(YDURL.Collection.MsgList, param, new YDHttpCallback<List<JSONObject>>() {
            @Override
            public List<JSONObject> onSuccess(YDHttpResponse result) {
                final List<JSONObject> recoverMsgs = new ArrayList<>();

                long version = result.getJsonResult().getLongValue("version");
                JSONArray totalMsgs = result.getJsonResult().getJSONArray("list");
                if (version > 0) {
                    // Each element is copied as a JSONObject into a new list, which is what gets
                    // cached and returned.
                    for (int i = 0; i < totalMsgs.size(); i++) {
                        recoverMsgs.add(totalMsgs.getJSONObject(i));
                    }

                    mDataManager.getCollectionDataManager().setFavMsgVersion(version);
                    mDataManager.getCollectionDataManager().setFavMsgs(recoverMsgs);
                }
                // A non-positive version gives an empty list and leaves the existing cache
                // unchanged.
                return recoverMsgs;
            }

            @Override
            public List<JSONObject> onFailure(YDHttpResponse response) {
                return new ArrayList<>();
            }
        });

    }

    public void sendHotList() {
        final JSONObject params = new JSONObject();
        // The hot list held by the collection data manager is sent as is under "info".
        params.put("info", mDataManager.getCollectionDataManager().getmHotList());
        String param = JSON.toJSONString(params);
        // The Boolean result is stored but never read, so the caller cannot learn whether the
        // upload worked.
        Boolean hotListPost = YDCipherHttp.post(YDURL.Frequent.HotContactAdd, param, new YDHttpCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse response) {
                return true;
            }

            @Override
            public Boolean onFailure(YDHttpResponse response) {
                return false;
            }
        });

    }

    // 添加会话,成功时返回0,失败时返回错误码
    public int addSession(final String... sessionIds) {
        final JSONObject params = new JSONObject();
        // Adds favourite sessions. It returns 0 on success and an error code from
        // Utils.getErrorCode on failure.
        params.put("add", sessionIds);
        String param = JSON.toJSONString(params);
        return YDCipherHttp.post(YDURL.Frequent.SessionAdd, param, new YDHttpCallback<Integer>() {
            @Override
            public Integer onSuccess(YDHttpResponse result) {
                long version = result.getJsonResult().getLongValue("version");
                // Even with a non-positive version the method still returns 0; the cache and
                // version are simply left as they were.
                if (version > 0) {
                    mDataManager.getCollectionDataManager().setFavSessionVersion(version);
                    mDataManager.getCollectionDataManager().addFavoSession(sessionIds);
                }
                return 0;
            }

            @Override
            public Integer onFailure(YDHttpResponse response) {
                return Utils.getErrorCode(response);
            }
        });
    }

    //移除收藏的会话
    public int removeFavoSession(final String sessionId) {
        final Map<String, Object> request = new HashMap<>();
        // The single session id is wrapped in a one-element String array to fit the "rem" array
        // field.
        request.put("rem", new String[]{sessionId});
        String param = JSON.toJSONString(request);
        return YDCipherHttp.post(YDURL.Frequent.SessionRemove, param, new YDHttpCallback<Integer>() {
            @Override
            public Integer onSuccess(YDHttpResponse result) {
                long version = result.getJsonResult().getLongValue("version");
                // As in addSession, success always returns 0, and the session is removed locally
                // only when the reply version is positive.
                if (version > 0) {
                    mDataManager.getCollectionDataManager().setFavSessionVersion(version);
                    mDataManager.getCollectionDataManager().remFavoSession(sessionId);
                }
                return 0;
            }

            @Override
            public Integer onFailure(YDHttpResponse response) {
                return Utils.getErrorCode(response);
            }
        });
    }

    //上报应用被打开
    public boolean pushAppActivityOpen(String appId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appId", appId);
        // The body holds only appId. The call gives true on any successful reply, without reading
        // its content.
        return YDCipherHttp.post(YDURL.Apps.AppSessionOpen, jsonObject.toJSONString(), new YDHttpCallback<Boolean>() {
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

    /**
     * 获取应用的url地址
     *
     * @param appId 应用ID
     * @param params 附加参数
     * @return errorMessage, url
     */
    public Pair<String, String> pullAppWebUrl(String appId, String params) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appId", appId);
        // The extra params are sent only when non-empty, so an empty or null value leaves the
        // "params" key out completely.
        if (!StringUtils.isEmptyOrNull(params)) {
            jsonObject.put("params", params);
        }
        return YDCipherHttp.post(YDURL.Apps.UrlGet, jsonObject.toJSONString(), new YDHttpCallback<Pair<String, String>>() {
            @Override
            public Pair<String, String> onSuccess(YDHttpResponse result) {
                // The pair is (error message, url). On success the error side is null and the url
                // comes from the reply's "url" field.
                if (result != null) {
                    return new Pair<>(null, result.getJsonResult().getString("url"));
                }
                return new Pair<>(LanguageUtil.getString(R.string.cannot_open_failed_to_get_url), null);
            }

            @Override
            public Pair<String, String> onFailure(YDHttpResponse result) {
                String error = LanguageUtil.getString(R.string.cannot_open_failed_to_get_url);
                // Known status codes 3100 to 3103 each choose a more specific message. Any other
                // code keeps the generic failed-to-get-url text, and the url side is always null
                // on failure.
                if(result.getJsonStatusCode() == 3100){
                    error = LanguageUtil.getString(R.string.cannot_open_admin_not_config_email);
                }else  if(result.getJsonStatusCode() == 3101){
                    error = LanguageUtil.getString(R.string.cannot_open_admin_not_config_secret);
                }else  if(result.getJsonStatusCode() == 3102){
                    error = LanguageUtil.getString(R.string.cannot_open_contact_enterprise_mail);
                }else  if(result.getJsonStatusCode() == 3103){
                    error = LanguageUtil.getString(R.string.cannot_open_email_invalid);
                }
                return new Pair<>(error, null);
            }
        });
    }

    //拉取应用通知
    public List<AppNotice> pullAppNotice() {
        // This call has no request body. The result is a list of app notices, or null when there
        // are none or the request fails.
        return YDCipherHttp.post(YDURL.Apps.APP_NOTICE, new YDHttpCallback<List<AppNotice>>() {
            @Override
            public List<AppNotice> onSuccess(YDHttpResponse result) {
                List<AppNotice> appNotices = null;
                // "notices" is read as a string that holds a JSON array, which is why it is parsed
                // again with parseArray.
                String noticesJson = result.getJsonResult().getString("notices");
                if (StringUtils.isEmptyOrNull(noticesJson)) {
                    // An empty or missing notices string returns null before anything is cached.
                    return appNotices;
                }

                appNotices = new ArrayList<>();
                // If parsing yields null, the empty list made above is still cached and returned.
                JSONArray noticesArr = JSON.parseArray(noticesJson);
                if (noticesArr != null) {
                    for (int i = 0; i < noticesArr.size(); i++) {
                        JSONObject object = noticesArr.getJSONObject(i);
                        AppNotice appNotice = new AppNotice();
                        appNotice.setAppId(object.getString("appId"));
                        // A missing count reads as 0 through getIntValue.
                        appNotice.setCount(object.getIntValue("count"));
                        appNotice.setTip(object.getString("tip"));
                        appNotices.add(appNotice);
                    }
                }
                // The cache is set to the built list, which replaces earlier notices even when
                // this list is empty.
                mDataManager.getCollectionDataManager().setAppNotices(appNotices);
                return appNotices;
            }

            @Override
            public List<AppNotice> onFailure(YDHttpResponse result) {

                return null;
            }
        });
    }

    public String getPrivacyText() {
        // Any cached value, including the empty string stored on failure, is returned without a
        // new request.
        if (this.termText != null) {
            return this.termText;
        }

        // The body is an empty JSON object. The call goes through postDespitesAuthed, not post.
        return YDCipherHttp.postDespitesAuthed(YDURL.Privacy.PrivacyTerm, "{}", new YDHttpCallback<String>() {
            @Override
            public String onSuccess(YDHttpResponse result) {
                termText = result.getJsonResult().getString("term");
                return termText;
            }

            @Override
            public String onFailure(YDHttpResponse result) {
                // Caching the empty string on failure means later calls return "" and do not fetch
                // again.
                termText = "";
                return termText;
            }
        });
    }

    public List<HelpInfo> getHelpList() {
        // Any cached list is returned straight away. The list is only ever built inside the
        // callback below.
        if (this.helpInfos != null) {
            return helpInfos;
        }

        return YDCipherHttp.post(YDURL.About.HELP_LIST, "{}", new YDHttpCallback<List<HelpInfo>>() {
            @Override
            public List<HelpInfo> onSuccess(YDHttpResponse result) {

                JSONArray helpInfoArr = result.getJsonResult().getJSONArray("helpList");
                for (int i = 0; i < helpInfoArr.size(); i++) {
                    // The list is created lazily inside the loop, so an empty "helpList" leaves
                    // helpInfos null. The method then returns null, and the next call fetches
                    // again.
                    if (helpInfos == null) {
                        helpInfos = new ArrayList<>();
                    }
                    JSONObject tmpHelp = helpInfoArr.getJSONObject(i);
                    // Each entry keeps only its title and url. Entries are appended to the cached
                    // field, which is returned as is.
                    HelpInfo info = new HelpInfo(tmpHelp.getString("title"), tmpHelp.getString("url"));
                    helpInfos.add(info);
                }
                return helpInfos;
            }

            @Override
            public List<HelpInfo> onFailure(YDHttpResponse result) {
                // Failure returns null without caching, so a later call requests the list again.
                return null;
            }
        });
    }
}
