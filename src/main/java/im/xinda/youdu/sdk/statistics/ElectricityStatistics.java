/*
 * Keeps one shared statistics object for the last logged-in account, with a key of the form
 * "buin-username". On creation it loads today's wakeup JSON from the log directory into memory,
 * falling back to an empty object, and stamps it with the user key and date. init throws away the
 * current instance and builds a new one, so a new account or day is picked up. The login and
 * wakeup callbacks do nothing in this class.
 */
package im.xinda.youdu.sdk.statistics;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.model.ApiWrapper;

import java.io.File;

public class ElectricityStatistics extends YDElectricityStatistics {
    private static ElectricityStatistics electricityStatistics;
    private final String key;
    private JSONObject json;

    public ElectricityStatistics() {
        AccountInfo accountInfo = ApiWrapper.getInstance().getLastAccountInfo();
        key = accountInfo.GetBuin() + "-" + accountInfo.GetUserName();
        loadJsonData();
    }

    public static void init() {
        // Clearing the field first makes getInstance build a fresh instance even when one already
        // exists.
        electricityStatistics = null;
        getInstance();
    }

    public static synchronized YDElectricityStatistics getInstance() {
        if (electricityStatistics == null) {
            electricityStatistics = new ElectricityStatistics();
        }
        return electricityStatistics;
    }

    private void loadJsonData() {
        // This locks the class monitor, which is also the one the static synchronized getInstance
        // holds, so a load never overlaps instance creation on another thread.
        synchronized (ElectricityStatistics.class) {
            loadJson();
        }
    }

    public String getKey() {
        return key;
    }

    public void loadJson() {
        // The file is named after today's yyyy-MM-dd string plus ".wakeup.txt", under LOG_ROOT.
        String path = FileUtils.LOG_ROOT + "/" + StatisticsUtils.getTodayString() + ".wakeup.txt";
        String jsonString = FileUtils.getFileContent(new File(path));
        if (jsonString != null) {
            try {
                json = JSONObject.parseObject(jsonString);
            } catch (Exception e) {
                Logger.error(e);
                json = null;
            }
        } else {
            json = null;
        }
        if (json == null) {
            json = new JSONObject();
        }
        // The user and time fields are overwritten on every load, so an object read from disk
        // always carries the current key and today's date.
        json.put("user", getKey());
        json.put("time", StatisticsUtils.getTodayString());
    }

    @Override
    public void onLogin(boolean isSuccess) {

    }

    @Override
    public void onSystemWakeup() {

    }

    @Override
    public void onPushWakeup() {

    }
}
