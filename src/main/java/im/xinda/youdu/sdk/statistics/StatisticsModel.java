/*
 * Times each login by type. onLoginStart records a start time per type, and onLoginEnd removes it
 * and appends {type, start, useTime} to the day's JSON file under LOG_ROOT. Both methods are
 * synchronized, so two ends on this instance never interleave the file's read, change and write.
 */
package im.xinda.youdu.sdk.statistics;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Login timing statistics: how long each login request (by login type) takes, kept per day in
 * LOG_ROOT/<date>.login.txt beside the wake-up and traffic statistics.
 */
public class StatisticsModel extends YDStatisticsModel {

    /**
     * Holds one pending start per login type; a second start of the same type before its end
     * overwrites the first.
     */
    private final Map<Integer, Long> startTimes = new HashMap<>();

    StatisticsModel() {
    }

    @Override
    public synchronized void onLoginStart(int loginType) {
        startTimes.put(loginType, System.currentTimeMillis());
    }

    @Override
    public synchronized void onLoginEnd(int loginType) {
        Long start = startTimes.remove(loginType);
        // An end without a matching start, or a second end for the same start, records nothing.
        if (start == null) {
            return;
        }
        long useTime = System.currentTimeMillis() - start;
        try {
            String fileName = StatisticsUtils.getTodayString() + ".login.txt";
            String content = FileUtils.getFileContent(new File(FileUtils.LOG_ROOT + "/" + fileName));
            JSONObject json = null;
            if (content != null) {
                try {
                    json = JSONObject.parseObject(content);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
            // A missing or unparsable file starts a new object for the day, so a broken file is
            // replaced by one holding only this entry.
            if (json == null) {
                json = new JSONObject();
                json.put("time", StatisticsUtils.getTodayString());
            }
            JSONArray list = json.getJSONArray("login");
            if (list == null) {
                list = new JSONArray();
                json.put("login", list);
            }
            JSONObject item = new JSONObject();
            item.put("type", loginType);
            item.put("start", start);
            item.put("useTime", useTime);
            list.add(item);
            // Rewrites the whole file each time, with all earlier entries of the day plus the new
            // one.
            StatisticsUtils.saveContent(json.toJSONString(), FileUtils.LOG_ROOT, fileName);
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
