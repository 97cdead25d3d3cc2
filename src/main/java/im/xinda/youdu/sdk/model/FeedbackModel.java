/*
 * Sends user feedback and crash reports to the server as multipart HTTP posts. A crash report is
 * built as a JSON object; when Wi-Fi is not active it is appended to a cached array under
 * "kCrashKeys" instead of being sent. resendCrashReport later drains that array on the global
 * executor once Wi-Fi is active. User feedback is uploaded through an OperationManager task
 * together with the log file and images, and the outcome is broadcast as FEEDBACK_NOTIFICATION.
 */
package im.xinda.youdu.sdk.model;

import im.xinda.youdu.jgapi.ApiClient;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.HttpResp;
import im.xinda.youdu.jgapi.RedirectHttp;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.jgapi_impl.PlatformApiImpl;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.DeviceUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.statistics.NetworkTrafficStatistics;
import im.xinda.youdu.sdk.utils.ACache;
import im.xinda.youdu.sdk.utils.OperationManager.OperationManager;
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask;
import im.xinda.youdu.sdk.utils.OperationManager.YDCallable;
import im.xinda.youdu.sdk.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedbackModel extends YDFeedbackModel {

    protected FeedbackModel() {
    }

    public static void resendCrashReport() {
        // Off Wi-Fi nothing is attempted, so queued reports stay cached until a later call finds
        // Wi-Fi active.
        if (!Utils.isWiFiActive(YDApiClient.INSTANCE.getContext())) {
            return;
        }
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                JSONArray array = ACache.get(YDApiClient.INSTANCE.getContext()).getAsJSONArray("kCrashKeys");
                if (array == null) {
                    return;
                }
                for (int i = 0; i < array.length(); ++i) {
                    sendCrashReport(array.getJSONObject(i));
                }
                // The cache is reset to an empty array after the loop whatever each upload
                // returned, because sendCrashReport logs its failures and does not report them
                // back; reports that failed are not kept.
                ACache.get(YDApiClient.INSTANCE.getContext()).put("kCrashKeys", new JSONArray());
            }
        });
    }

    /**
     * Every field is read with getString, so a queued object missing any key throws, is logged,
     * and that report is skipped.
     */
    private static void sendCrashReport(JSONObject crash) {
        RedirectHttp http = ApiWrapper.getInstance().createFeedbackHttp("/v3/api/jgstatisc/crash.feedback");
        try {
            http.AddMultiTextPart("buin", crash.getString("buin"));
            http.AddMultiTextPart("gid", crash.getString("gid"));
            http.AddMultiTextPart("clientVer", crash.getString("clientVer"));
            http.AddMultiTextPart("osVer", crash.getString("osVer"));
            http.AddMultiTextPart("deviceId", crash.getString("deviceId"));
            http.AddMultiTextPart("deviceType", crash.getString("deviceType"));
            http.AddMultiTextPart("content", crash.getString("content"));
            http.AddMultiFilePart("file1", crash.getString("file1"));
            final HttpResp resp = http.PostFile("");
            // A null response, a non-OK HTTP status and a JSON status that is not OK are all
            // treated as a failed upload.
            if (resp == null || !resp.IsHttpOk() || !resp.IsJsonStatusCodeOk()) {
                Logger.error("Upload log fail");
                return;
            }
            Logger.info("Upload log success " + Utils.toMbOrKb((int) new File(crash.getString("file1")).length()));
            // Counts the uploaded crash file toward the network traffic statistics only after a
            // successful upload.
            NetworkTrafficStatistics.getInstance().onSendFile(null, new File(crash.getString("file1")), 0);
        } catch (Exception e) {
            Logger.error(e);
        }
    }


    @Override
    public void sendFeedBackInfo(final String buin, final String gid, final String logFilePath, final List<String> imageList, final String content, final String mobile) {
        // File ids are computed on the calling thread before the task is queued, so the task only
        // builds and posts the request.
        final String logFileId = CipherHttp.FileId(logFilePath);
        // Keyed by file id, so two image paths with the same id collapse to the last one, and
        // images whose id is empty or null are dropped.
        final HashMap<String, String> imageIdAndPath = new HashMap<>();
        if (imageList != null) {
            for (String imagePath : imageList) {
                String imageId = CipherHttp.FileId(imagePath);
                if (StringUtils.isEmptyOrNull(imageId)) {
                    continue;
                }
                imageIdAndPath.put(imageId, imagePath);
            }
        }
        OperationTask<Void> task = new OperationTask<>(new YDCallable<Void>() {

            @Override
            public Void call() {
                final ApiClient apiClient = new PlatformApiImpl().GetApiClient();
                RedirectHttp http = ApiWrapper.getInstance().createFeedbackHttp("/v3/api/jgstatisc/client.feedback");
                // add text fields
                http.AddMultiTextPart("clientVer", apiClient.Version());
                http.AddMultiTextPart("osVer", apiClient.OsVersion());
                http.AddMultiTextPart("lcid", apiClient.Lcid());
                http.AddMultiTextPart("deviceId", DeviceUtils.getFirstUUIDFrom(YDApiClient.INSTANCE.getContext()));
                http.AddMultiTextPart("deviceType", String.valueOf(apiClient.DeviceType()));
                http.AddMultiTextPart("deviceName", apiClient.DeviceName());
                http.AddMultiTextPart("buin", String.valueOf(buin));
                http.AddMultiTextPart("gid", String.valueOf(gid));
                http.AddMultiTextPart("content", content);
                http.AddMultiTextPart("mobile", mobile);
                http.AddMultiTextPart("fileId", logFileId);
                http.AddMultiFilePart("file", logFilePath);
                // add image fields
                int i = 1;
                for (Map.Entry<String, String> entry : imageIdAndPath.entrySet()) {
                    String key = "image" + i;
                    http.AddMultiFilePart(key, entry.getValue());
                    http.AddMultiTextPart(key + "Id", entry.getKey());
                    i++;
                }

                if (http == null) {
                    return null;
                }
                HttpResp resp = http.PostFile("");
                final String jsonStr = resp.Body();
                // Success here depends only on the HTTP status, unlike the crash upload, which
                // also requires an OK JSON status code.
                if (resp.IsHttpOk()) {
                    notifySendFeedBackResult(true);
                } else {
                    if (Logger.DEBUG) {
                        Logger.debug("feedback failed:" + jsonStr);
                    }
                    notifySendFeedBackResult(false);
                }
                return null;
            }

        });
        OperationManager.post(task);
    }

    @Override
    public void sendCrashFeedBackInfo(String content, String file) {
        ApiClient apiClient = new PlatformApiImpl().GetApiClient();
        // Concatenating with an empty string turns the numeric account values into strings for the
        // JSON object.
        String buin = "" + YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getBuin();
        String gid = "" + YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getGid();
        final JSONObject object = new JSONObject();
        try {
            object.put("buin", buin);
            object.put("gid", gid);
            object.put("clientVer", apiClient.Version());
            object.put("osVer", apiClient.OsVersion());
            object.put("deviceId", apiClient.DeviceId());
            object.put("deviceType", String.valueOf(apiClient.DeviceType()));
            object.put("content", content);
            object.put("file1", file);
        } catch (Exception e) {
            Logger.error(e);
        }
        // Off Wi-Fi the report is queued for resendCrashReport; otherwise it is uploaded right
        // away on the caller's thread.
        if (!Utils.isWiFiActive(YDApiClient.INSTANCE.getContext())) {
            JSONArray array = ACache.get(YDApiClient.INSTANCE.getContext()).getAsJSONArray("kCrashKeys");
            if (array == null) {
                array = new JSONArray();
            }
            array.put(object);
            ACache.get(YDApiClient.INSTANCE.getContext()).put("kCrashKeys", array);
            return;
        }
        sendCrashReport(object);
    }

    private void notifySendFeedBackResult(final boolean result) {
        NotificationCenter.post("FEEDBACK_NOTIFICATION", new Object[]{result});
    }

}
