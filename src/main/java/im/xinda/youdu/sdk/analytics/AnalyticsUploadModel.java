/*
 * Sends one analytics data file to the CollectDo address through YDCipherHttp.upload and reports
 * whether the response had an OK HTTP code.
 */
package im.xinda.youdu.sdk.analytics;

import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.model.YDCipherHttp;
import im.xinda.youdu.sdk.model.YDHttpCallback;
import im.xinda.youdu.sdk.model.YDHttpResponse;
import im.xinda.youdu.sdk.model.YDURL;

public class AnalyticsUploadModel {


    // 上传成功后删除本地文件
    public boolean uploadDataFile(String filePath) {
        YDHttpResponse result = YDCipherHttp.upload(YDURL.JgStatics.CollectDo, filePath, "", new YDHttpCallback<YDHttpResponse>() {
            @Override
            public YDHttpResponse onFailure(YDHttpResponse result) {
                return result;
            }

            @Override
            public YDHttpResponse onSuccess(YDHttpResponse result) {
                return result;
            }
        });
        // A non-OK response keeps the file, so the retries in AnalyticsModel resend the same data.
        if (result.isHttpCodeOK()) {
           FileUtils.deleteFile(filePath);
        }
        return result.isHttpCodeOK();
    }
}
