/*
 * Measures how long analytics events and logins take, appends each finished event as one line to
 * today's data file through AnalyticsUtils, and uploads that file through AnalyticsUploadModel.
 * The start-time map, login mode and waiting flag are only touched inside tasks posted to
 * reportExecutor, which the constructor creates. A caller gets a key from analyticStart and passes
 * it to analyticsEnd, or pairs loginStart with loginEnd. Each end step writes the event and calls
 * postTaskIfNeeded, which uploads at once for a large file or schedules one delayed upload with
 * retries.
 */
package im.xinda.youdu.sdk.analytics;

import im.xinda.youdu.sdk.lib.task.SerialTaskExecutor;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;

import java.util.HashMap;
import java.util.UUID;

public class AnalyticsModel extends YDAnalytics {
    private final boolean hasFetchServerCfg = false;
    private boolean collect = false;
    private boolean commit = false;
    private final AnalyticsUploadModel uploadModel;
    private final HashMap<String, Long> starTimes;
    private boolean isReportWaiting;
    private SerialTaskExecutor reportExecutor;
    private int loginMode;

    private AnalyticsModel() {
        uploadModel = new AnalyticsUploadModel();
        starTimes = new HashMap<>();
        getReportThreadExecutor();
    }

    /**
     * Each call returns a new instance with its own executor, start-time map and flags, so a key
     * from analyticStart only has a start time in the instance that produced it.
     */
    public static AnalyticsModel getInstance() {
        return new AnalyticsModel();
    }

    @Override
    public String analyticStart() {
        // The key is returned at once, but the start time is taken when the posted task runs, so
        // timing begins when the executor reaches it.
        final String uuid = UUID.randomUUID().toString();
        reportExecutor.post(new Task() {
            @Override
            protected void run() throws Exception {
                starTimes.put(uuid, System.currentTimeMillis());
            }
        });
        return uuid;
    }

    @Override
    public void analyticsEnd(final String key, final EventInfo info) {

        reportExecutor.post(new Task() {
            @Override
            protected void run() throws Exception {

                if (!collect) {
                    return;
                }

                // The key must have a recorded start on this instance; the lookup relies on
                // reportExecutor running the start task before this one, in post order.
                long useTIme = System.currentTimeMillis() - starTimes.get(key);

                info.setTime(useTIme);

                // VOIP message events also carry the elapsed time in use_time.
                if (info instanceof MsgEventInfo) {
                    if (((MsgEventInfo) info).getType().equals(EventContentType.VOIP.name())) {
                        ((MsgEventInfo) info).setUse_time(useTIme);
                    }
                }

                AnalyticsUtils.appendEventDataToCurrentEventFile(info.generateParams());
                postTaskIfNeeded();

            }
        });
    }

    @Override
    public void loginStart(final int theLoginMode) {
        reportExecutor.post(new Task() {
            @Override
            protected void run() throws Exception {
                // A fixed key is used, so a second loginStart replaces the first and loginEnd
                // measures from the latest one.
                starTimes.put("login_start_time", System.currentTimeMillis());
                loginMode = theLoginMode;
            }
        });
    }

    @Override
    public void loginEnd(final int errorCode) {
        reportExecutor.post(new Task() {
            @Override
            protected void run() throws Exception {
                if (!collect) {
                    return;
                }
                LoginEventInfo loginEventInfo = new LoginEventInfo();
                loginEventInfo.setEventType(EventType.LOGIN);
                // An error code of 0 counts as success; any other code is stored as the error.
                loginEventInfo.setIs_success(errorCode == 0);
                loginEventInfo.setErr_co(errorCode);
                loginEventInfo.setLogin_mode(loginMode);
                long time = System.currentTimeMillis();
                loginEventInfo.setTime(time - starTimes.get("login_start_time"));
                AnalyticsUtils.appendEventDataToCurrentEventFile(loginEventInfo.generateParams());
                postTaskIfNeeded();
            }
        });
    }

    private void postTaskIfNeeded() {
        reportExecutor.post(new Task() {
            @Override
            protected void run() throws Exception {
                // The path is computed when this task runs, so the delayed upload sends that day's
                // file even if the date has changed by then.
                String filePath = AnalyticsUtils.getTodayFile();
                if (!FileUtils.isFileExists(filePath)) {
                    return;
                }
                // A file of at least 10240 bytes is sent now with one attempt. A smaller one gets
                // a single upload with up to three attempts after 300000 ms (five minutes), and
                // isReportWaiting stops later events from scheduling another while that one is
                // pending.
                if (uploadRightNow()) {
                    uploadToServer(filePath, 1);
                } else {
                    // 这里可能存在，设定时间的空档不上传的问题，分析后期在处理
                    if (!isReportWaiting) {
                        TaskManager.getMainExecutor().postDelayed(new Task() {
                            @Override
                            protected void run() throws Exception {
                                uploadToServer(filePath, 3);
                            }
                        }, 300000);

                        isReportWaiting = true;
                    }
                }
            }
        });

    }

    private boolean uploadRightNow() {
        String filePath = AnalyticsUtils.getTodayFile();
        if (FileUtils.getFileLength(filePath)  >= 10240) {
            return true;
        }
        return false;
    }


    /**
     * times is the number of attempts left: with 3 and a failing server the file is tried three
     * times, each retry queued on reportExecutor behind other work, and 0 or less returns without
     * trying.
     */
    private void uploadToServer(final String filePath, final int times) {
        if (times <= 0) {
            return;
        }
        reportExecutor.post(new Task() {
            @Override
            protected void run() throws Exception {
                boolean success = uploadModel.uploadDataFile(filePath);
                // Runs on reportExecutor even when the delay fired on the main executor, so the
                // flag is only written from this executor.
                isReportWaiting = !success;
                // 失败时重试，剩余次数减一
                if (!success && times > 0) {
                    uploadToServer(filePath, times - 1);
                } else {
                    isReportWaiting = false;
                }
            }
        });

    }


    /**
     * Synchronized lazy creation of the serial executor that all of this instance's tasks go
     * through.
     */
    private synchronized SerialTaskExecutor getReportThreadExecutor() {
        if (reportExecutor == null) {
            reportExecutor = new SerialTaskExecutor("Analytics");
        }
        return reportExecutor;
    }


}
