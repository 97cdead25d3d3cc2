/*
 * Implements the upload model using YDCipherHttp requests and the Qiniu UploadManager.
 * uploadApiType() picks the upload backend from a server query and caches the answer.
 * getUploadToken yields a key and token, which match uploadFile's key and token parameters.
 * qiniuUploadRecord reports a finished upload, and getDownloadUrlAndKey turns a file id back into
 * a URL and key. Each request method returns whatever its callback produces, while
 * moveFileToSessionSpace runs on the global executor and reports only through a notification.
 */
package im.xinda.youdu.sdk.model;

import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.StringUtils;

public class UploadModel extends YDUploadModel {

    /**
     * Cached backend choice; null means not yet resolved, and fetchUploadType also writes it from
     * its success callback.
     */
    UPLOAD_API_TYPE uploadApiType;

    private final ModelManager modelMgr;
    private UploadManager uploadManager;

    protected UploadModel(ModelManager modelManager) {
        this.modelMgr = modelManager;
        // If the constructor throws, the error is only logged and uploadManager stays null.
        try {
            uploadManager = new UploadManager();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public UPLOAD_API_TYPE uploadApiType() {
        if (uploadApiType == null) {
            uploadApiType = this.fetchUploadType();
        }
        return uploadApiType;
    }

    /**
     * Returns (true, (key, token)), with key first, on success, and (false, null) on status 1001.
     * Any other failure returns null, and status 1003 also posts SERVER_EXCEED_LIMIT, so callers
     * must check for null before reading the Boolean.
     */
    @Override
    public Pair<Boolean, Pair<String, String>> getUploadToken(String fileId) {
        // Sent as a flat object, not wrapped in "req".
        JSONObject json = new JSONObject();
        json.put("fileId", fileId);
        return YDCipherHttp.post(YDURL.QINIUUPLOAD.QINIU_UPLOAD_TOKEN, json.toJSONString(), new YDHttpCallback<Pair<Boolean, Pair<String, String>>>() {
            @Override
            public Pair<Boolean, Pair<String, String>> onSuccess(YDHttpResponse data) {
                JSONObject rsp = data.getJsonResult().getJSONObject("rsp");
                String token = rsp.getString("token");
                String key = rsp.getString("key");
                return new Pair<>(true, new Pair<>(key, token));
            }

            @Override
            public Pair<Boolean, Pair<String, String>> onFailure(YDHttpResponse data) {
                if (data.getJsonStatus() == 1001) {
                    return new Pair<>(false, null);
                } else if (data.getJsonStatus() == 1003) {
                    NotificationCenter.post("SERVER_EXCEED_LIMIT");
                    return null;
                } else {
                    return null;
                }
            }
        });
    }

    /**
     * Any failure response maps to false, and a success maps to true without reading the body.
     */
    @Override
    public boolean qiniuUploadRecord(String fileId, long size, String fileName, String enKey) {
        JSONObject json = new JSONObject();
        json.put("fileId", fileId);
        json.put("size", size);
        json.put("name", fileName);
        json.put("enKey", enKey);
        // Unlike the other requests here, the fields are nested under a "req" object.
        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("req", json);
        return YDCipherHttp.post(YDURL.QINIUUPLOAD.QINIU_UPLOAD_RECORD, jsonRequest.toJSONString(), new YDHttpCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse data) {
                return true;
            }

            @Override
            public Boolean onFailure(YDHttpResponse data) {
                return false;
            }
        });
    }

    @Override
    public Pair<String, String> getDownloadUrlAndKey(String fileId) {
        JSONObject json = new JSONObject();
        json.put("fileId", fileId);
        return YDCipherHttp.post(YDURL.QINIUUPLOAD.QINIU_GET_DOWNLOAD_URL, json.toJSONString(), new YDHttpCallback<Pair<String, String>>() {
            @Override
            public Pair<String, String> onSuccess(YDHttpResponse resp) {
                // The guard avoids serializing the whole response when debug logging is off.
                if (Logger.DEBUG) {
                    Logger.debug("resp " + JSON.toJSONString(resp));
                }
                JSONObject rsp = resp.getJsonResult().getJSONObject("rsp");
                String downloadUrl = rsp.getString("url");
                String enKey = rsp.getString("enKey");
                // Returns (url, enKey); any failure gives null instead.
                return new Pair<String, String>(downloadUrl, enKey);
            }

            @Override
            public Pair<String, String> onFailure(YDHttpResponse data) {
                return null;
            }
        });
    }

    /**
     * Passes the arguments unchanged to Qiniu's UploadManager.put; the outcome arrives through
     * upCompletionHandler, not a return value.
     */
    @Override
    public void uploadFile(String thumbNail, String key, String token, UpCompletionHandler upCompletionHandler, UploadOptions uploadOptions) {
        uploadManager.put(thumbNail, key, token, upCompletionHandler, uploadOptions);
    }

    private UPLOAD_API_TYPE fetchUploadType() {
        return YDCipherHttp.post(YDURL.QINIUUPLOAD.UPLOAD_API_TYPE, new YDHttpCallback<UPLOAD_API_TYPE>() {
            @Override
            public UPLOAD_API_TYPE onSuccess(YDHttpResponse data) {
                JSONObject obj = data.getJsonResult();
                String type_str = obj.getString("type");
                if (!StringUtils.isEmptyOrNull(type_str)) {
                    // Only "qiniu", compared without case, selects QINIU. For example "Qiniu"
                    // gives QINIU, while "youdu" or any other non-empty text gives YOUDU.
                    if ("qiniu".equalsIgnoreCase(type_str)) {
                        uploadApiType = UPLOAD_API_TYPE.QINIU;
                    } else {
                        uploadApiType = UPLOAD_API_TYPE.YOUDU;
                    }
                }
                return uploadApiType;
            }

            @Override
            public UPLOAD_API_TYPE onFailure(YDHttpResponse data) {
                // The failure result is not written to the field here, but uploadApiType() stores
                // it.
                return UPLOAD_API_TYPE.YOUDU;
            }
        });
    }

    @Override
    public void moveFileToSessionSpace(final String sessionId, final String fileId, final String fileName) {
        // The request runs on the global executor, so the caller returns at once and learns the
        // outcome only from NOTIFICATION_NAME_MOVE_TO_GROUP_ZONE_DONE.
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject json = new JSONObject();
                json.put("fileId", fileId);
                // The session id travels as bucketId.
                json.put("bucketId", sessionId);
                json.put("fileName", fileName);
                YDCipherHttp.post(YDURL.SessionSpace.MoveTo, json.toJSONString(), new YDHttpCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse data) {
                        JSONObject obj = data.getJsonResult();
                        obj.getString("fileGuid");
                        // Payload is {success, status}: {true, 0} here, or {false, server status}
                        // from onFailure.
                        NotificationCenter.post("NOTIFICATION_NAME_MOVE_TO_GROUP_ZONE_DONE", new Object[]{true, 0});
                        return null;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse data) {
                        Logger.info("move file to session space errorcode:" + data.getJsonStatus());
                        NotificationCenter.post("NOTIFICATION_NAME_MOVE_TO_GROUP_ZONE_DONE", new Object[]{false, data.getJsonStatus()});
                        return null;
                    }
                });
            }
        });
    }

}
