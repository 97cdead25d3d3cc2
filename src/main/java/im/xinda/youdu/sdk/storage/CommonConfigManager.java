/*
 * Keeps a per-key config cache as one JSON object in which each key maps to an object holding
 * value, time and version, and persists it as a single string in ACache under
 * kCommonConfigManagerKey. Reads go through getCommonConfigResult, which either answers from the
 * cache or pulls from the server with the cached version and writes the answer back. Writes go
 * through doSetCommonCfg, which pushes the value and stores the version the server returns. The
 * JSON is loaded lazily by initJson on first use by findValue, putValue or saveValue.
 * YDCipherHttp.post hands back whatever its callback returns, and the callers use that value
 * directly.
 */
package im.xinda.youdu.sdk.storage;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.model.YDCipherHttp;
import im.xinda.youdu.sdk.model.YDHttpCallback;
import im.xinda.youdu.sdk.model.YDHttpResponse;
import im.xinda.youdu.sdk.model.YDURL;
import im.xinda.youdu.sdk.utils.ACache;
import im.xinda.youdu.sdk.utils.CommonConfigResult;

public class CommonConfigManager {

    private final DataManager mDataManager;
    private final ACache aCache;

    /**
     * In-memory copy of the whole cached JSON, null until initJson runs.
     */
    private JSONObject commonConfigJson;

    /**
     * Chooses the pull endpoint in pullCommonCfg: TYPE_COMMON_CONFIG uses CommonCfg and
     * TYPE_COMMON_CONFIG_SINGLE uses CommonConfigSingle. Pushes always go to SetCommonCfg.
     */
    private final int TYPE_COMMON_CONFIG = 0;
    private final int TYPE_COMMON_CONFIG_SINGLE = 1;

    protected CommonConfigManager(DataManager dataManager){
        mDataManager = dataManager;
        aCache = mDataManager.getACache();
    }

    /**
     * Loads commonConfigJson once from the cache. If the stored string fails to parse, the cache
     * entry is reset to an empty object. If parsing yields null, an empty object is used in memory
     * but nothing is written back.
     */
    private void initJson(){
        if(commonConfigJson != null){
            return ;
        }
        // Uses the same class-wide lock as saveValue.
        synchronized (CommonConfigManager.class){
            try {
                commonConfigJson = JSONObject.parseObject(aCache.getAsString("kCommonConfigManagerKey"));
            }catch (Exception e){
                Logger.error(e.toString());
                aCache.put("kCommonConfigManagerKey", "{}");
                commonConfigJson = new JSONObject();
            }

            if(commonConfigJson == null){
                commonConfigJson = new JSONObject();
            }
        }

    }

    public CommonConfigResult getCommonCfg(final String key , boolean pullFromServer){
        return getCommonConfigResult(TYPE_COMMON_CONFIG, key, pullFromServer);
    }

    public CommonConfigResult getCommonCfgSingle(final String key, boolean pullFromServer){
        return getCommonConfigResult(TYPE_COMMON_CONFIG_SINGLE, key, pullFromServer);
    }

    /**
     * With pullFromServer false, the code is NATIVE_OK or NATIVE_NotExist and the fields come from
     * the cached entry only. With pullFromServer true, the server is asked and the cache is
     * updated from its answer.
     */
    private CommonConfigResult getCommonConfigResult(int type, final String key, boolean pullFromServer){
        JSONObject j = findValue(key);
        CommonConfigResult ret = new CommonConfigResult();
        if(!pullFromServer) {
            if (j != null) {
                ret.code = CommonConfigResult.KeyCommonResult.NATIVE_OK;
                ret.value = j.getString("value");
                ret.time = j.getLongValue("time");
                ret.version = j.getLongValue("version");
            } else {
                ret.code = CommonConfigResult.KeyCommonResult.NATIVE_NotExist;
            }
        }
        else{
            // Example: a cached entry at version 3 sends version 3, and a missing entry sends 0.
            final long version = j==null? 0: j.getLongValue("version");
            ret =  pullCommonCfg(type, key, version);
            // On success, the fresh value and version are stored with the current time as the
            // fetch time, and the whole JSON is persisted.
            if(ret.code == CommonConfigResult.KeyCommonResult.HTTP_OK){
                ret.time = System.currentTimeMillis();
                final JSONObject json = new JSONObject();
                json.put("time", ret.time);
                json.put("value", ret.value);
                json.put("version", ret.version);
                saveValue(key, json);
            }
            else{
                // On any other code the caller still gets the cached value and time, or an empty
                // string and 0 when nothing is cached. ret.version keeps what pullCommonCfg set,
                // which on failure is the version that was sent.
                ret.value = (j==null?"": j.getString("value"));
                ret.time = (j==null?0: j.getLongValue("time"));
                // An unchanged-version answer confirms the cached value, so only its time is
                // refreshed and saved.
                if(ret.code == CommonConfigResult.KeyCommonResult.HTTP_VersionNotChange && j!=null){
                    ret.time = System.currentTimeMillis();
                    j.put("time", ret.time);
                    saveValue(key, j);
                }
            }
        }
        return ret;
    }

    public boolean setCommonCfg(String key , String value ){
        return setCommonCfg(key, value, null, null);
    }

    public boolean setCommonCfgWith(String key ,String value, Long gid){
        return setCommonCfg(key, value, gid, null);
    }

    public boolean setCommonCfgWith(String key ,String value, String sessionId){
        return setCommonCfg(key, value, null, sessionId);
    }


    /**
     * Every set path ends here with TYPE_COMMON_CONFIG, so the retry pull in doSetCommonCfg uses
     * the CommonCfg endpoint.
     */
    public boolean setCommonCfg(String key , String value, Long gid, String sessionId){
        return doSetCommonCfg(TYPE_COMMON_CONFIG, key, value, gid, sessionId);
    }

    /**
     * Returns true only when the push finally yields a positive version.
     */
    private boolean doSetCommonCfg(int type, String key, String value, Long gid, String sessionId){
        final JSONObject j = findValue(key);
        long version = 0;
        if(j != null){
            version =  j.getLongValue("version");
        }
        // The new entry keeps the old version until a push succeeds, and its time is the local
        // write time.
        final JSONObject json = new JSONObject();
        json.put("value", value);
        json.put("time", System.currentTimeMillis());
        json.put("version", version);
        boolean commit = false ;
        // Without a session id, the entry goes into memory before the push and is saved afterwards
        // even if the push fails. With a session id, nothing is cached unless the push returns a
        // positive version.
        if(sessionId == null) {
            commit = true;
        }
        if(commit){
            putValue(key, json);
        }
        // 上传到服务器
        Long newVersion =  pushCommonCfg(key, value, version, gid, sessionId);
        // pushCommonCfg maps server status 6000 to -6000. In that case the current server version
        // is pulled and the push is retried once with it. If that pull fails, newVersion stays
        // -6000 and the method returns false.
        if(newVersion!=null && -6000 == newVersion){
            final CommonConfigResult res = pullCommonCfg(type, key, version);
            if(res.code == CommonConfigResult.KeyCommonResult.HTTP_OK){
                newVersion = pushCommonCfg(key, value, res.version, gid, sessionId);
            }
        }
        // Example: a push answered with version 5 stores version 5, while a null or -6000 result
        // leaves the old version in the entry.
        if(newVersion != null && newVersion > 0){
            json.put("version", newVersion);
            commit = true;
        }
        if(commit){
            saveValue(key, json);
        }
        return newVersion!=null && newVersion > 0;
    }

    /**
     * Returns null when the key is absent.
     */
    private JSONObject findValue(String key){
        initJson();
        JSONObject j = commonConfigJson.getJSONObject(key);
        return j;
    }

    /**
     * Changes memory only. The entry reaches the cache on the next saveValue for any key, since
     * saveValue writes the whole JSON.
     */
    private void putValue(String key, JSONObject value){
        initJson();
        commonConfigJson.put(key, value);
    }

    /**
     * Updates memory and rewrites the full JSON string while holding the class lock.
     */
    private void saveValue(String key, JSONObject value){
        initJson();
        synchronized (CommonConfigManager.class){
            commonConfigJson.put(key, value);
            aCache.put("kCommonConfigManagerKey", commonConfigJson.toJSONString());
        }
    }

    /**
     * Success yields HTTP_OK with the server's version and value. Failure starts as HTTP_Failure
     * with the sent version and an empty value. Only a status-code error maps 6001, 6002 and 6003
     * to VersionNotChange, KeyNotExist and KeyInvalid, and any other code is logged.
     */
    private CommonConfigResult pullCommonCfg(int type, final String key, final long version){
        final JSONObject json = new JSONObject();
        json.put("key", key);
        json.put("version" , version);
        return YDCipherHttp.post(type == TYPE_COMMON_CONFIG? YDURL.Setting.CommonCfg : YDURL.Setting.CommonConfigSingle, json.toJSONString(), new YDHttpCallback<CommonConfigResult>() {
            @Override
            public CommonConfigResult onSuccess(YDHttpResponse httpResponse) {
                CommonConfigResult res = new CommonConfigResult();
                res.code = CommonConfigResult.KeyCommonResult.HTTP_OK;
                res.version = httpResponse.getJsonResult().getLongValue("version");
                res.value = httpResponse.getJsonResult().getString("value");
                return res;
            }

            @Override
            public CommonConfigResult onFailure(YDHttpResponse httpResponse) {
                CommonConfigResult res = new CommonConfigResult();
                res.code = CommonConfigResult.KeyCommonResult.HTTP_Failure;
                res.version = version;
                res.value = "";
                if(YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(httpResponse.getErrorString())) {
                    int statusCode = httpResponse.getJsonStatusCode();
                    switch (statusCode) {
                        case 6001: {
                            res.code = CommonConfigResult.KeyCommonResult.HTTP_VersionNotChange;
                            break;
                        }
                        case 6002: {
                            res.code = CommonConfigResult.KeyCommonResult.HTTP_KeyNotExist;
                            break;
                        }
                        case 6003: {
                            res.code = CommonConfigResult.KeyCommonResult.HTTP_KeyInvalid;
                            break;
                        }
                        default:
                            Logger.error("pull config failed, errorcode is " + httpResponse.getJsonStatusCode());
                    }
                }
                return res;
            }
        });
    }

    /**
     * Adds sessionId when given and otherwise gid when given, never both. Returns null on any
     * failure except status 6000.
     */
    private Long pushCommonCfg(final String key, final String value, final long version, final Long gid, String sessionId){
        final JSONObject json = new JSONObject();
        json.put("key", key);
        json.put("value", value);
        json.put("version" , version);
        if(sessionId != null){
            json.put("sessionId", sessionId);
        }else {
            if (gid != null) {
                json.put("gid", gid);
            }
        }
        return YDCipherHttp.post(YDURL.Setting.SetCommonCfg, json.toJSONString(), new YDHttpCallback<Long>() {
            @Override
            public Long onSuccess(YDHttpResponse httpResponse) {
                // Example: if 4 is sent and the server returns 2, or no version at all, 4 is
                // returned. If 0 is sent and the server returns 0, the 0 makes doSetCommonCfg
                // report failure.
                return Math.max(version, httpResponse.getJsonResult().getLongValue("version"));
            }

            @Override
            public Long onFailure(YDHttpResponse httpResponse) {
                if(YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(httpResponse.getErrorString()) && httpResponse.getJsonStatusCode() == 6000){
                    return -6000l;
                }
                return null;
            }
        });
    }

}
