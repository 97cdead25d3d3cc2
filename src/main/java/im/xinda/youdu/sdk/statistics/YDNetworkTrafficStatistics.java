/*
 * Callbacks for each finished HTTP request with its outcome and duration, for each sent file, and
 * a hook to fetch and save the previous day's TCP data.
 */
package im.xinda.youdu.sdk.statistics;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.model.YDHttpResponse;

import java.io.File;

public abstract class YDNetworkTrafficStatistics {

    public abstract void onHttpFinished(String requestJsonString, YDHttpResponse ydHttpResponse, boolean success, int time);

    public abstract void onSendFile(JSONObject requestJson, File file, int type);

    public abstract void fetchYesterdayTCPDataAndSave();
}
