/*
 * Wraps the avatar HTTP endpoints: a service switch check, avatar uploads for a user or a channel,
 * and lookups of avatar file ids for a list of gids or for one session. Each method hands a
 * YDHttpCallback to YDCipherHttp and returns whatever that callback's onSuccess or onFailure
 * produces, so results come back as plain return values. In the upload and lookup calls, null
 * stands for failure.
 */
package im.xinda.youdu.sdk.storage;

import android.util.LongSparseArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.model.YDCipherHttp;
import im.xinda.youdu.sdk.model.YDHttpCallback;
import im.xinda.youdu.sdk.model.YDHttpResponse;
import im.xinda.youdu.sdk.model.YDURL;

import java.util.List;

public class AvatarHttpManager {

    private final DataManager mDataManager;

    protected AvatarHttpManager(DataManager dataManager) {
        this.mDataManager = dataManager;
    }

    public boolean isAvatarServiceAvailable() {
        return YDCipherHttp.post(
                YDURL.Avatar.Switch,
                new YDHttpCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse result) {
                        // The service counts as available only when the response's switch field
                        // equals 1; any other value means it is switched off.
                        return result.getJsonResult().getInteger("switch") == 1;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse result) {
                        return true;
                    }
                }); // assume avatar server is available if the request fails
    }

    /**
     * Uploads the file at localPath and returns the fileId the server assigns to it, or null when
     * the request fails.
     */
    public String uploadAvatar(String localPath) {
        String fileId = YDCipherHttp.upload(
                YDURL.Avatar.Upload,
                localPath,
                null,
                new YDHttpCallback<String>() {
                    @Override
                    public String onSuccess(YDHttpResponse result) {
                        JSONObject jsonObject = result.getJsonResult();
                        String fileId = jsonObject.getString("fileId");
                        return fileId;
                    }

                    @Override
                    public String onFailure(YDHttpResponse result) {
                        return null;
                    }
                });
        return fileId;
    }

    /**
     * Works like uploadAvatar but uses the channel upload endpoint, sending channelCode along with
     * the file.
     */
    public String uploadChannelAvatar(String localPath, String channelCode) {
        String fileId = YDCipherHttp.uploadChannelAvatar(
                YDURL.Avatar.UploadChannelAvatar,
                localPath,
                channelCode,
                new YDHttpCallback<String>() {
                    @Override
                    public String onSuccess(YDHttpResponse result) {
                        JSONObject jsonObject = result.getJsonResult();
                        String fileId = jsonObject.getString("fileId");
                        return fileId;
                    }

                    @Override
                    public String onFailure(YDHttpResponse result) {
                        return null;
                    }
                });
        return fileId;
    }

    /**
     * Sends {"gids": [...]} and maps each entry of the response's list to gid → fileId. For
     * example, a list of [{gid: 7, fileId: "f1"}] gives a one-entry array with key 7. It returns
     * null when the response has no JSON body or the request fails, and logs the error text in the
     * failure case.
     */
    public LongSparseArray<String> fetchAvatarFileIdList(List<Long> gids) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("gids", gids);
        return YDCipherHttp.post(
                YDURL.Avatar.UserFileIdList,
                jsonObject.toJSONString(),
                new YDHttpCallback<LongSparseArray<String>>() {
                    @Override
                    public LongSparseArray<String> onSuccess(YDHttpResponse result) {
                        if (result.getJsonResult() != null) {
                            JSONArray jsonArray = result.getJsonResult().getJSONArray("list");
                            // Sized to the list length since each element adds one entry; a
                            // repeated gid keeps the last fileId put for it.
                            LongSparseArray<String> avatarMap = new LongSparseArray<>(jsonArray.size());
                            for (int i = 0; i < jsonArray.size(); i++) {
                                avatarMap.put(jsonArray.getJSONObject(i).getLongValue("gid"),
                                        jsonArray.getJSONObject(i).getString("fileId"));
                            }
                            return avatarMap;
                        }
                        return null;
                    }

                    @Override
                    public LongSparseArray<String> onFailure(YDHttpResponse result) {
                        Logger.error(result.getErrorString());
                        return null;
                    }
                });
    }

    /**
     * Posts {"sessionId": ...} and returns the fileId string from the response, or null on
     * failure.
     */
    public String fetchAvatarFileId(String sessionId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sessionId", sessionId);
        return YDCipherHttp.post(
                YDURL.Avatar.GetSessionFileId,
                jsonObject.toJSONString(),
                new YDHttpCallback<String>() {
                    @Override
                    public String onSuccess(YDHttpResponse result) {
                        String fileId = result.getJsonResult().getString("fileId");
                        return fileId;
                    }

                    @Override
                    public String onFailure(YDHttpResponse result) {
                        return null;
                    }
                });
    }
}
