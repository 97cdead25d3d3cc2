/*
 * Collects network-traffic statistics for the last logged-in account in two JSON objects, one for
 * file transfers and one for HTTP. Each object is loaded from today's log file and falls back to
 * an empty object when the file is missing or unparsable. Each is then stamped with the
 * "buin-username" key and the date. init rebuilds the shared instance and then queues a background
 * task that asks the current instance to fetch and save the previous day's TCP data. The HTTP,
 * file-send and fetch callbacks are empty here.
 */
package im.xinda.youdu.sdk.statistics;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.model.ApiWrapper;
import im.xinda.youdu.sdk.model.YDHttpResponse;

import java.io.File;

public class NetworkTrafficStatistics extends YDNetworkTrafficStatistics {
    private static NetworkTrafficStatistics networkTrafficStatistics;
    private final String key;
    private JSONObject fileJsonObject;
    private JSONObject httpJsonObject;


    public NetworkTrafficStatistics() {
        AccountInfo accountInfo = ApiWrapper.getInstance().getLastAccountInfo();
        // For example, buin 5 with user name user01 gives the key "5-user01".
        key = accountInfo.GetBuin() + "-" + accountInfo.GetUserName();
        loadJsonData();
    }

    public static void init() {
        networkTrafficStatistics = null;
        getInstance();
        // The fetch runs on the global executor, not on the caller's thread. Because it goes
        // through getInstance, it acts on whichever instance is current when the task runs.
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                NetworkTrafficStatistics.getInstance().fetchYesterdayTCPDataAndSave();
            }
        });
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized YDNetworkTrafficStatistics getInstance() {
        if (networkTrafficStatistics == null) {
            networkTrafficStatistics = new NetworkTrafficStatistics();
        }
        return networkTrafficStatistics;
    }

    private void loadJsonData() {
        // Both objects are loaded under one class lock, the same monitor getInstance holds, so
        // another thread never sees one object loaded and the other not.
        synchronized (NetworkTrafficStatistics.class) {
            loadFileJsonData();
            loadHttpJsonData();
        }
    }

    private void loadFileJsonData() {
        // The file is today's date plus ".file.txt" under LOG_ROOT; the HTTP object uses
        // ".http.txt" in the same place.
        String path = FileUtils.LOG_ROOT + "/" + StatisticsUtils.getTodayString() + ".file.txt";
        String jsonString = FileUtils.getFileContent(new File(path));
        if (jsonString != null) {
            try {
                fileJsonObject = JSONObject.parseObject(jsonString);
            } catch (Exception e) {
                Logger.error(e);
                fileJsonObject = null;
            }
        } else {
            fileJsonObject = null;
        }
        if (fileJsonObject == null) {
            fileJsonObject = new JSONObject();
        }
        // These stamps always overwrite any user or time values read from the file.
        fileJsonObject.put("user", getKey());
        fileJsonObject.put("time", StatisticsUtils.getTodayString());
    }

    private void loadHttpJsonData() {
        String path = FileUtils.LOG_ROOT + "/" + StatisticsUtils.getTodayString() + ".http.txt";
        String jsonString = FileUtils.getFileContent(new File(path));
        if (jsonString != null) {
            try {
                httpJsonObject = JSONObject.parseObject(jsonString);
            } catch (Exception e) {
                Logger.error(e);
                httpJsonObject = null;
            }
        } else {
            httpJsonObject = null;
        }
        if (httpJsonObject == null) {
            httpJsonObject = new JSONObject();
        }
        httpJsonObject.put("user", getKey());
        httpJsonObject.put("time", StatisticsUtils.getTodayString());
    }

    /**
     * The request, response, outcome and duration are all ignored here, so nothing is added to
     * httpJsonObject.
     */
    @Override
    public void onHttpFinished(String requestJsonString, YDHttpResponse ydHttpResponse, boolean success, int time) {

    }

    @Override
    public void onSendFile(JSONObject requestJson, File file, int type) {

    }

    @Override
    public void fetchYesterdayTCPDataAndSave() {

    }

    public String getKey() {
        return key;
    }
}
