/*
 * Runs the assistant chat, which always uses the fixed session id "assistant-10000" and talks to a
 * helper server through YDRedirectHttp. A local session is created on first contact with two
 * built-in welcome messages. After that, polled session data (first, last-read and max message ids
 * plus active time) keeps it current, and missing id ranges are fetched from the server and
 * stored. Outgoing text, image and file messages go through a three-step operation chain:
 * pre-save, optional file upload, then the message post. The success path can also upload today's
 * log file and show a cached auto-reply. Poll interval state, the last announced message id and a
 * per-account SharedPreferences file of timestamps are shared across these flows.
 */
package im.xinda.youdu.sdk.model;

import android.util.Base64;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.HttpResp;
import im.xinda.youdu.jgapi.RedirectHttp;
import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.datastructure.tables.Attachment;
import im.xinda.youdu.sdk.datastructure.tables.LocalMessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.NotificationImpl;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.ConcurrentTaskExecutor;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.segment.FileSegment;
import im.xinda.youdu.sdk.segment.ImageSegment;
import im.xinda.youdu.sdk.segment.MsgSegmentBase;
import im.xinda.youdu.sdk.statistics.NetworkTrafficStatistics;
import im.xinda.youdu.sdk.storage.MessageSQLiteManager;
import im.xinda.youdu.sdk.storage.YDAccountInfo;
import im.xinda.youdu.sdk.utils.ACache;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.OperationManager.OperationManager;
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask;
import im.xinda.youdu.sdk.utils.OperationManager.YDCallable;
import im.xinda.youdu.sdk.utils.SharedPreferenceManager;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.TimeUtils;
import im.xinda.youdu.sdk.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AssistantModel extends YDAssistantModel {
    /**
     * ACache keys under which the auto-reply JSON and the helper-message record are stored as JSON
     * strings.
     */
    private static final String AutoReplyContent = "KEY_ASSISTANT_AUTO_REPLY_CONTENT";
    private static final String HelperMessage = "KEY_ASSISTANT_HELPER_MESSAGE";

    /**
     * Both titles are resolved once when the class loads; initStaticString reassigns them from the
     * current language resources.
     */
    public static String ASSISTANT_TITLE = LanguageUtil.getString(R.string.suggestions);
    public static String ASSISTANT_URL_TITLE = LanguageUtil.getString(R.string.usage_guide);

    private final ModelManager modelMgr;

    /**
     * Wall-clock milliseconds of the last pull made by the pollSessionInfo loop; compared against
     * pollDistanceTime, which is in seconds.
     */
    private long pollTime;

    /**
     * Current poll interval in seconds, grown or reset by updatePollTime from the result of the
     * previous pull.
     */
    private long pollDistanceTime;

    /**
     * Previous interval in seconds; adding it to the current one gives the next interval when
     * nothing changed.
     */
    private long lastPollDistanceTime;

    /**
     * Outcome of the last session pull: 0 means the session got a newer message, 1 means the pull
     * worked but nothing changed, 2 means the pull returned null.
     */
    private int lastPullSessionInfoType = 0;

    /**
     * Highest message id already announced by receiveNewMessage; used as the lower bound of the
     * next announced range so messages are not posted twice.
     */
    private long nativeMaxMsgId;

    protected AssistantModel(ModelManager modelMgr) {
        this.modelMgr = modelMgr;
    }

    public static void initStaticString() {
        ASSISTANT_TITLE = LanguageUtil.getString(R.string.suggestions);
        ASSISTANT_URL_TITLE = LanguageUtil.getString(R.string.usage_guide);
    }

    /**
     * Message content is the Base64 of a JSON object holding a "text" array of segments plus
     * "msgType"; this one holds a single text segment with the welcome text.
     */
    public static String getWelcomeString() {
        JSONObject object = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject subObject = new JSONObject();
        subObject.put("txt", LanguageUtil.getString(R.string.welcome_string));
        jsonArray.add(subObject);

        object.put("text", jsonArray);
        object.put("msgType", 0);
        return base64(JSON.toJSONString(object));
    }

    /**
     * Builds three segments in order: a text segment, a link segment whose title and url come from
     * the usage-guide title and the FAQ page, and a closing text segment.
     */
    public static String getWelcomeString1() {
        JSONObject object = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject subObject = new JSONObject();
        subObject.put("txt", LanguageUtil.getString(R.string.click_usage_guide));
        jsonArray.add(subObject);

        JSONObject linkSubObject = new JSONObject();
        linkSubObject.put("title", ASSISTANT_URL_TITLE);
        linkSubObject.put("url", YDURL.Html.FaqIndex.getUrl());

        subObject = new JSONObject();
        subObject.put("link", linkSubObject);
        jsonArray.add(subObject);

        subObject = new JSONObject();
        subObject.put("txt", LanguageUtil.getString(R.string.find_a_solution_in_faq));
        jsonArray.add(subObject);


        object.put("text", jsonArray);
        object.put("msgType", 0);
        return base64(JSON.toJSONString(object));
    }

    /**
     * String.getBytes() uses the platform default charset, and NO_WRAP keeps the output on one
     * line with no trailing newline.
     */
    public static String base64(String code) {
        return Base64.encodeToString(code.getBytes(), Base64.NO_WRAP);
    }

    /**
     * 初始化如果还不存在会话，会初始化
     * 若存在，不做任何处理
     */
    public SessionInfo addAssistantSessionIfNeeded(long firstMsgId, long lastReadMsgId, long msgId, long activeTime) {
        // Returns the new session only when none exists yet and null when one does, so the caller
        // can tell a fresh creation from an existing session.
        SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo("assistant-10000");
        if (sessionInfo == null) {
            // An activeTime of 0 is taken as unknown and replaced with the current time.
            if (activeTime == 0) {
                activeTime = System.currentTimeMillis();
            }
            sessionInfo = new SessionInfo();
            sessionInfo.setSessionId("assistant-10000");
            sessionInfo.setMaxMsgId(0);//初始化msgId为0
            sessionInfo.setFirstMsgId(firstMsgId);
            sessionInfo.setLastReadMsgId(lastReadMsgId);
            sessionInfo.setMaxMsgId(msgId);
            sessionInfo.setActiveTime(activeTime);
            sessionInfo.setTitle(ASSISTANT_TITLE);
            sessionInfo.setType(100);
            if (sessionInfo.getType() == 9) {
                sessionInfo.setUrl(YDApiClient.INSTANCE.getModelManager().getSessionModel().getAcache().getAsString(String.format("session_%s_url", sessionInfo.getSessionId())));
            }
            // The session row is saved before the welcome messages, which take ids firstMsgId+1
            // and firstMsgId+2. updateSessionInfo passes the server's first id minus 2, so a
            // server first id of 10 gives a local first id of 8 and welcome ids 9 and 10.
            modelMgr.getDataManager().saveOrUpdate(sessionInfo);
            //添加欢迎语言
            MessageInfo msg = getWelcomeMessage(firstMsgId + 1, activeTime);
            modelMgr.getDataManager().saveOrUpdate(msg);
            msg = getWelcomeMessage1(firstMsgId + 2, activeTime);
            modelMgr.getDataManager().saveOrUpdate(msg);
            return sessionInfo;
        } else {
            return null;
        }
    }

    /**
     * Sender 0 marks the message as coming from the assistant side, matching toMessageInfo for
     * server messages not sent by this user. The state is set to success because the message never
     * goes through the send pipeline.
     */
    private MessageInfo getWelcomeMessage(long msgId, long sendTime) {
        MessageInfo msgInfo = new MessageInfo();
        msgInfo.setSessionId("assistant-10000");
        msgInfo.setMsgId(msgId);
        msgInfo.setSendTime(sendTime);
        msgInfo.setSender(0);
        msgInfo.setContent(getWelcomeString());
        msgInfo.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        return msgInfo;
    }

    private MessageInfo getWelcomeMessage1(long msgId, long sendTime) {
        MessageInfo msgInfo = new MessageInfo();
        msgInfo.setSessionId("assistant-10000");
        msgInfo.setMsgId(msgId);
        msgInfo.setSendTime(sendTime);
        msgInfo.setSender(0);
        msgInfo.setContent(getWelcomeString1());
        msgInfo.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        return msgInfo;
    }

    /**
     * Every helper request sends this value as sessId, and uploads also send it as token. For buin
     * 5 and user "a" it is the Base64 of "5-a".
     */
    public String getToken() {
        return base64(modelMgr.getYdAccountInfo().getBuin() + "-" + modelMgr.getYdAccountInfo().getUserName());
    }

    /**
     * Interval rule in seconds. After an update (type 0) the pair resets to 6 and 10. While
     * nothing changes (type 1) the next interval is the sum of the last two: 10, 16, 26, 42 and so
     * on, capped at 7200, or at 300 while the assistant chat is open. After a failure (type 2) the
     * pair is only reset when the interval is below 10, for example after initPollData set it to
     * 0.
     */
    public void updatePollTime() {
        if (lastPullSessionInfoType == 0) {
            lastPollDistanceTime = 6;
            pollDistanceTime = 10;
        } else if (lastPullSessionInfoType == 1) {
            long newPollDistanceTime = lastPollDistanceTime + pollDistanceTime;
            long distanceTime = 2 * 60 * 60;
            NotificationImpl impl = YDApiClient.INSTANCE.getNotificationImpl();
            // The shorter five-minute cap applies only when the notification layer reports the
            // currently open chat as an assistant session.
            if (impl != null && impl.nowChatSessionId() != null && SessionInfo.isAssistant(impl.nowChatSessionId())) {
                distanceTime = 5 * 60;
            }
            if (newPollDistanceTime < distanceTime) {//6秒 10秒 20秒 等
                lastPollDistanceTime = pollDistanceTime;
                pollDistanceTime = newPollDistanceTime;
            } else {
                // Once the cap is reached only pollDistanceTime is set; lastPollDistanceTime keeps
                // its old value, so the interval stays at the cap.
                pollDistanceTime = distanceTime;
            }
        } else {
            if (pollDistanceTime < 10) {
                lastPollDistanceTime = 6;
                pollDistanceTime = 10;
            }
        }
    }



    @Override
    public void updateSessionInfoIfNeeded(final boolean must) {
        // Nothing is pulled while the configuration hides the assistant.
        if ( UIModel.isHideAssistantInConfig()) {
            return;
        }
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                boolean mustF = must;
                int cHour = TimeUtils.getCurrentHour();
                long pullTime = getPullTime();

                // && binds tighter than ||, so the automatic checks run when there has never been
                // a pull (pullTime 0) or the current hour is from 10 to 17.
                if (pullTime == 0 || cHour >= 10 && cHour < 18) {
                    long sendTime = getSendTime();
                    // Example: at 14:00, with the last pull 15 minutes ago and the last successful
                    // send 5 minutes ago, a pull is forced. With the last send 50 minutes ago this
                    // rule does not force one.
                    if (pullTime + 10 * 60 * 1000 < System.currentTimeMillis()
                            && (sendTime + 40 * 60 * 1000) > System.currentTimeMillis()) {
                        mustF = true;
                    }

                    // A pull is also forced when the stored pull time falls on a different day
                    // than now, so at least one pull happens per day inside the window.
                    if (TimeUtils.getCurrentDay() != TimeUtils.getDay(pullTime)) {
                        mustF = true;
                    }
                }

                if (mustF) {
                    JSONObject object = pullSessionInfo();
                    if (object != null) {
                        long lastReadMsgId = object.getLongValue("lastReadMsgId");
                        long maxMsgId = object.getLongValue("maxMsgId");
                        long firstMsgId = object.getLongValue("firstMsgId");
                        // The server sends activeTime in seconds and the session stores
                        // milliseconds.
                        long activeTime = object.getLongValue("activeTime") * 1000;
                        if (updateSessionInfo(firstMsgId, lastReadMsgId, maxMsgId, activeTime)) {
                            AssistantModel.this.lastPullSessionInfoType = 0;
                        } else {
                            AssistantModel.this.lastPullSessionInfoType = 1;
                        }
                        // The pull time is saved only when a response arrived, so after a failed
                        // pull the 10-minute and day rules can force another one on the next call.
                        savePullTime();
                    } else {
                        AssistantModel.this.lastPullSessionInfoType = 2;
                    }
                }
            }
        });
    }

    @Override
    public void initPollData() {
        lastPollDistanceTime = 10;
        pollDistanceTime = 0;
        lastPullSessionInfoType = 0;
    }

    private ACache getaCache() {
        return modelMgr.getDataManager().getACache();
    }

    private int ids = 0;
    /**
     * Returns 1 to 99 and then 0, cycling, because of the pre-increment modulo 100. It gives each
     * helper-message id a different low part.
     */
    private int getInt() {
        return ++ids % 100;
    }

    /**
     * Turns the server's helper object into the cached record {time, msgId, content} and returns
     * it, or null when the server gave nothing. The cache is left untouched in that case.
     */
    private JSONObject saveHelperMessage(JSONObject helperMsg ) {
        if (helperMsg == null){return null;}
        SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo("assistant-10000");
        // The record time is the later of the session's active time and now, so the helper message
        // is never older than the session's last activity.
        long time = sessionInfo.getActiveTime();
        long ptime = System.currentTimeMillis();
        if (time < ptime) {
            time = ptime;
        }

        // The id is negative and derived from the session's max id. For example, max id 42 and
        // counter 3 give -4203.
        long id = -sessionInfo.getMaxMsgId() * 100;
        id += -getInt();
        JSONObject cObject = new JSONObject();
        cObject.put("time" , time);
        cObject.put("msgId" , (long)id);
        cObject.put("content" , helperMsg);


        // The record holds the same JSONObject instance, so this msgType 100 also appears in the
        // cached content.
        helperMsg.put("msgType", 100);

        // The "article" array is stored separately as the auto-reply content with msgType 101.
        // saveAutoReplyInfoIfNeeded later shows it as a local message.
        JSONObject autoReplyJson = new JSONObject();
        autoReplyJson.put("content" , helperMsg.getJSONArray("article"));
        autoReplyJson.put("msgType"  , 101);
        saveAutoReplyMessage(autoReplyJson);

        getaCache().put(HelperMessage , cObject.toJSONString());
        return cObject;
    }

    private void saveAutoReplyMessage(JSONObject object) {
        if (object == null) {return;}
        getaCache().put(AutoReplyContent , object.toJSONString());
    }

    /**
     * Returns null when the cached entry fails to parse. The broken entry is overwritten with
     * "{}", so the next read yields an empty object rather than null.
     */
    private JSONObject getAutoReplyContentMessage() {
        try {
            JSONObject object=  JSON.parseObject(getaCache().getAsString(AutoReplyContent));
            return object;
        } catch (Exception e) {
            getaCache().put(AutoReplyContent, "{}");
            Logger.error(e);
        }
        return null;
    }

    @Override
    public List<MessageInfo> getAutoReplyMessages() {
        List<LocalMessageInfo> localMessageInfos = modelMgr.getDataManager().getMessageSQLiteManager().findLocalMessageInfos("assistant-10000");
        if (localMessageInfos == null || localMessageInfos.size() == 0) {
            return null;
        }
        List<MessageInfo> messageInfos = new ArrayList<>();
        for (LocalMessageInfo info : localMessageInfos) {
            messageInfos.add(info.toMessageInfo());
        }
        return messageInfos;
    }

    @Override
    protected void deleteAutoReplyInfo(long autoReplyMsgId) {
        modelMgr.getDataManager().getMessageSQLiteManager().deleteLocalMessageInfo("assistant-10000", autoReplyMsgId);
    }

    /**
     * The id is negated, so an auto reply stored for server message 57 gets id -57 and stays apart
     * from the real message with id 57.
     */
    private LocalMessageInfo createLocalMessageInfo(long msgId, long sendTime, JSONObject object) {
        MessageInfo msgInfo = new MessageInfo();
        msgInfo.setSessionId("assistant-10000");
        msgInfo.setMsgId(-msgId);
        msgInfo.setSendTime(sendTime);
        msgInfo.setSender(0);
        msgInfo.setContent(toBase64(object));
        return new LocalMessageInfo(msgInfo);
    }

    /**
     * Used only for accounts with buin 0. Shows the cached auto reply as a local message at most
     * once per 30 minutes. Example: with a stored time of 10:00, a send at 10:20 is skipped and
     * one at 10:31 shows it. A stored time at or after now, for example after the clock was set
     * back, also lets it through.
     */
    private void saveAutoReplyInfoIfNeeded(long msgId, long sendTime) {
        if (modelMgr.getYdAccountInfo().getBuin() != 0) {return;}
        long ptime = System.currentTimeMillis();
        long pTime = getAutoReplyTTime();
        if ((ptime - 30 * 60 * 1000) >= pTime || ptime <= pTime) {
            JSONObject cObject =  getAutoReplyContentMessage();

            boolean hasObject = cObject != null;
            // With no cached content, the helper message is pulled from the server, which stores
            // new auto-reply content as a side effect, and the cache is read again.
            if (cObject == null) {
                //服务器中获取
                pullHelpMessage();
                cObject =  getAutoReplyContentMessage();
            }

            if (cObject != null) {
                // The time is saved only when content exists, so a failed fetch does not start the
                // 30-minute wait.
                saveAutoReplyTime();
                LocalMessageInfo msgInfo = createLocalMessageInfo(msgId, sendTime, cObject);
                modelMgr.getDataManager().getMessageSQLiteManager().saveLocalMessageInfo(msgInfo);
                try {
                    // This runs inside the send-success callback, so the one-second pause delays
                    // that thread before the reply notification.
                    Thread.sleep(1000);
                } catch (Exception e) {

                }

                NotificationCenter.post("NOTIFICATION_RECEIVER_REPLY_MESSAGE", new Object[]{msgInfo.toMessageInfo()});

                // The helper message is only announced when its content had to be fetched in this
                // call, half a second after the reply.
                if (!hasObject) {
                    MessageInfo helperMsgInfo = getHelpMessage(false);
                    if (helperMsgInfo != null) {
                        try {
                            Thread.sleep(500);
                        }catch (Exception e) {

                        }
                        NotificationCenter.post("kAssistantHelperMessage", new Object[]{helperMsgInfo});
                    }
                }

            }

        }

    }

    /**
     * Same parse-or-reset handling as getAutoReplyContentMessage, but for the helper-message
     * record.
     */
    private JSONObject getHelperMessage() {
        try {
            JSONObject object=  JSON.parseObject(getaCache().getAsString(HelperMessage));
            return object;
        } catch (Exception e) {
            getaCache().put(HelperMessage, "{}");
            Logger.error(e);
        }
        return null;
    }

    @Override
    public MessageInfo getHelpMessage(boolean serverFirst) {
        JSONObject object = null;
        if (serverFirst) {
            object = pullHelpMessage();
        }
        if (object == null) {
            object = getHelperMessage();
            if (object == null) {
                if (!serverFirst) {
                    object = pullHelpMessage();
                }
            }
        }
        return object != null ? toHelpMessageInfo(object):null;
    }

    /**
     * Every helper message gets the fixed local row id -100. Its msgId and time come from the
     * cached record, and its content is Base64 encoded like any other message.
     */
    public MessageInfo toHelpMessageInfo(JSONObject object) {
        MessageInfo msgInfo = new MessageInfo();
        msgInfo.setId(-100);
        msgInfo.setSessionId("assistant-10000");
        msgInfo.setMsgId(object.getLongValue("msgId"));
        msgInfo.setSendTime(object.getLongValue("time"));
        msgInfo.setSender(0);
        msgInfo.setContent(toBase64(object.getJSONObject("content")));
        msgInfo.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        return msgInfo;
    }

    /**
     * Sends {"req":{"sessId":token}} and, on success, hands the "rsp" object to saveHelperMessage.
     * On failure the callback gives null, and null is returned without touching the cache.
     */
    public JSONObject pullHelpMessage() {
        JSONObject reqJSon = new JSONObject();
        reqJSon.put("sessId", getToken());
        JSONObject object = new JSONObject();
        object.put("req", reqJSon);
        JSONObject value= YDRedirectHttp.post(YDRedirectHttp.Type.Helper, YDURL.Assistant.SignIn,
                object.toJSONString(), new YDHttpCallback<JSONObject>() {
            @Override
            public JSONObject onSuccess(YDHttpResponse response) {
                return response.getJsonResult().getJSONObject("rsp");
            }

            @Override
            public JSONObject onFailure(YDHttpResponse response) {
                return null;
            }
        });
        return saveHelperMessage(value);
    }

    /**
     * Generation counter for the poll loop. Each loop keeps the value it started with and exits
     * once the counter moves on.
     */
    private final AtomicInteger taskId = new AtomicInteger();


    @Override
    public void stopPollSessionInfo() {
        // The loop checks the counter only between two-second sleeps, so a pull already in
        // progress still finishes.
        taskId.incrementAndGet();
    }

    @Override
    @Deprecated
    public void pollSessionInfo() {
        // The counter is bumped before the new loop starts, so any loop already running exits and
        // only one keeps pulling.
        taskId.incrementAndGet();
        initPollData();

        ((ConcurrentTaskExecutor) TaskManager.getGlobalExecutor()).
                post(new Task() {
                    @Override
                    public void run() throws Exception {
                        int dTaskId = taskId.get();
                        while (dTaskId == taskId.get()) {
                            // pollDistanceTime is in seconds. With a 26-second interval, a pull
                            // happens once more than 26000 ms have passed since pollTime.
                            if (pollTime + pollDistanceTime * 1000 < System.currentTimeMillis() ) {
                                pollTime = System.currentTimeMillis();

                                // The interval is updated from the previous pull's outcome before
                                // this pull runs, so it reflects the earlier result.
                                updatePollTime();

                                JSONObject object = pullSessionInfo();
                                if (object != null) {
                                    long lastReadMsgId = object.getLongValue("lastReadMsgId");
                                    long maxMsgId = object.getLongValue("maxMsgId");
                                    long firstMsgId = object.getLongValue("firstMsgId");
                                    long activeTime = object.getLongValue("activeTime") * 1000;
                                    if (updateSessionInfo(firstMsgId, lastReadMsgId, maxMsgId, activeTime)) {

                                        lastPullSessionInfoType = 0;
                                    } else {
                                        lastPullSessionInfoType = 1;
                                    }
                                } else {
                                    lastPullSessionInfoType = 2;
                                }
                            }
                            Thread.sleep(2000);
                        }
                    }
                }, true);
    }

    /**
     *
     * @return is update
     */
    public synchronized boolean updateSessionInfo(long firstMsgId, long lastReadMsgId, long msgId, long activeTime) {
        SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo("assistant-10000");
        boolean isNew = false;
        if (sessionInfo == null) {

            // When nothing past the first id has been read, lastReadMsgId is lowered by 2 as well.
            // This leaves the two welcome messages unread, and the active time is at least now.
            if (firstMsgId == lastReadMsgId) {
                activeTime = Math.max(System.currentTimeMillis(), activeTime);
                lastReadMsgId = lastReadMsgId - 2;
            }
            firstMsgId = firstMsgId - 2;//排除帮助说明信息
            sessionInfo = addAssistantSessionIfNeeded(firstMsgId, lastReadMsgId, msgId, activeTime);






            if (msgId == firstMsgId + 2) { //只有欢迎消息不提示
                return false;
            }
            isNew = true;
        } else {
            // The same lowering is applied to an existing session only when its stored first id is
            // already the server's first id minus 2 and the server reports nothing read past the
            // first id.
            if (sessionInfo.getFirstMsgId() + 2 == firstMsgId && firstMsgId == lastReadMsgId) {
                lastReadMsgId = lastReadMsgId - 2;
            }
            firstMsgId = firstMsgId - 2;//排除帮助说明信息
        }

        boolean isUpdate = false;
        if (sessionInfo != null) {
            // Example: a stored max of 20 and a server max of 22 mark an update, and
            // receiveNewMessage(22, false) follows the save.
            if (isNew || sessionInfo.getMaxMsgId() < msgId) {
                isUpdate = true;
            }

            sessionInfo.setActiveTime(activeTime);
            sessionInfo.setFirstMsgId(firstMsgId);
            // The read position never moves backwards, even if the server reports a lower one.
            sessionInfo.setLastReadMsgId(Math.max(sessionInfo.getLastReadMsgId(), lastReadMsgId));
            sessionInfo.setMaxMsgId(msgId);
            modelMgr.getDataManager().saveOrUpdate(sessionInfo);
            if (isUpdate) {
                receiveNewMessage(msgId, isNew);
            }
        }

        return isUpdate;
    }



    /**
     * Each account gets its own preferences file named "AssistantModel" plus buin_userName, for
     * example "AssistantModel5_a". All stored values are millisecond timestamps.
     */
    public void saveAutoReplyTime() {
        String spName = modelMgr.getYdAccountInfo().getBuin() + "_" + modelMgr.getYdAccountInfo().getUserName();
        SharedPreferenceManager userSP = new SharedPreferenceManager(YDApiClient.INSTANCE.getContext(), "AssistantModel"+spName);
        userSP.setValue("autoAutoReplyTTime", System.currentTimeMillis());
    }

    /**
     * Returns 0 when the time was never saved, which lets the 30-minute check in
     * saveAutoReplyInfoIfNeeded pass.
     */
    public long getAutoReplyTTime() {
        String spName = modelMgr.getYdAccountInfo().getBuin() + "_" + modelMgr.getYdAccountInfo().getUserName();
        SharedPreferenceManager userSP = new SharedPreferenceManager(YDApiClient.INSTANCE.getContext(), "AssistantModel"+spName);
        return  userSP.getLongValue("autoAutoReplyTTime", 0L);
    }


    /**
     * Saved just before a log upload starts, so autoUploadLogFile skips uploads for the next
     * minute even if this one fails.
     */
    public void saveAutoSendLogTime() {
        String spName = modelMgr.getYdAccountInfo().getBuin() + "_" + modelMgr.getYdAccountInfo().getUserName();
        SharedPreferenceManager userSP = new SharedPreferenceManager(YDApiClient.INSTANCE.getContext(), "AssistantModel"+spName);
        userSP.setValue("autoSendLogTime", System.currentTimeMillis());
    }

    public long getAutoSendLogTime() {
        String spName = modelMgr.getYdAccountInfo().getBuin() + "_" + modelMgr.getYdAccountInfo().getUserName();
        SharedPreferenceManager userSP = new SharedPreferenceManager(YDApiClient.INSTANCE.getContext(), "AssistantModel"+spName);
        return  userSP.getLongValue("autoSendLogTime", 0L);
    }


    /**
     * Read by updateSessionInfoIfNeeded. 0 means no pull has been saved for this account.
     */
    public void savePullTime() {
        String spName = modelMgr.getYdAccountInfo().getBuin() + "_" + modelMgr.getYdAccountInfo().getUserName();
        SharedPreferenceManager userSP = new SharedPreferenceManager(YDApiClient.INSTANCE.getContext(), "AssistantModel"+spName);
        userSP.setValue("pullTime", System.currentTimeMillis());
    }

    public long getPullTime() {
        String spName = modelMgr.getYdAccountInfo().getBuin() + "_" + modelMgr.getYdAccountInfo().getUserName();
        SharedPreferenceManager userSP = new SharedPreferenceManager(YDApiClient.INSTANCE.getContext(), "AssistantModel"+spName);
        return  userSP.getLongValue("pullTime", 0L);
    }

    /**
     * Written after each successful send. updateSessionInfoIfNeeded forces pulls within 40 minutes
     * of it.
     */
    public void saveSendTime() {
        String spName = modelMgr.getYdAccountInfo().getBuin() + "_" + modelMgr.getYdAccountInfo().getUserName();
        SharedPreferenceManager userSP = new SharedPreferenceManager(YDApiClient.INSTANCE.getContext(), "AssistantModel"+spName);
        userSP.setValue("sendTime", System.currentTimeMillis());
    }

    public long getSendTime() {
        String spName = modelMgr.getYdAccountInfo().getBuin() + "_" + modelMgr.getYdAccountInfo().getUserName();
        SharedPreferenceManager userSP = new SharedPreferenceManager(YDApiClient.INSTANCE.getContext(), "AssistantModel"+spName);
        return  userSP.getLongValue("sendTime", 0L);
    }



    /**
     * Announces, on a background task, at most the 20 newest ids up to msgId, starting after the
     * last id already announced. Example: announced 0, msgId 50 and first id 8 give lower bound
     * 30, so ids 31 to 50 are queried and missing ones fetched. If msgId itself cannot be found,
     * it returns without moving nativeMaxMsgId, so a later call retries the range.
     */
    private void receiveNewMessage(final long msgId, final boolean isNew) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                long maxMsgId = msgId;
                SessionInfo sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().
                        findSessionInfo("assistant-10000");
                if (sessionInfo == null) {return;}

                long qFirstMsgId = modelMgr.getDataManager().getSessionSQLiteManager().findNativeFirstMsgId("assistant-10000");
                // The first id is the larger of the database's native first id and the session's
                // stored first id.
                long firstMsgIdT = Math.max(qFirstMsgId, sessionInfo.getFirstMsgId());
                //客户端的最大消息确认
                long nativeMaxMsgId = AssistantModel.this.nativeMaxMsgId;

                //与服务器的最大消息 相比
                nativeMaxMsgId = Math.max(nativeMaxMsgId, maxMsgId - 20);
                nativeMaxMsgId = Math.max(nativeMaxMsgId, firstMsgIdT);

                // Nothing newer than what was already announced, so no query is made.
                if (nativeMaxMsgId >= maxMsgId) { return; }

                MessageInfo[] messageInfos = queryMessageInfos(nativeMaxMsgId, maxMsgId, null);
                MessageInfo messageInfo = null;
                for (int i = 0; i < messageInfos.length; ++i) {
                    // The match is made on the id of the converted chat message, and the last
                    // matching slot wins.
                    if (messageInfos[i] != null && UIModel.toChatMsgInfo(messageInfos[i]).getMsgId() == maxMsgId) {
                        messageInfo = messageInfos[i];
                    }
                }

                if (messageInfo == null) {
                    if (Logger.DEBUG) {
                        Logger.debug("assistant message is null for push");
                    }
                    return;
                }

                // The announced mark moves to msgId only after the message was found.
                AssistantModel.this.nativeMaxMsgId = Math.max(qFirstMsgId, msgId);
                modelMgr.getDataManager().getSessionSQLiteManager().setMaxShowMsgId(messageInfo.getSessionId(), 0);
                for (int i = 0; i < messageInfos.length; ++i) {
                    if (messageInfos[i] != null) {
                        NotificationCenter.post("RECEIVE_NEW_MSG",
                                new Object[]{messageInfos[i], true});
                    }
                }
                final MessageInfo finalMessageInfo = messageInfo;
                long delay = 0;
                // For a new session the notice waits 3 seconds on the main executor and then hops
                // back to the global executor, so the delay does not block background work.
                if (isNew) {
                    delay = 3000;
                }
                if (delay != 0) {
                    TaskManager.getMainExecutor().postDelayed(new Task() {
                        @Override
                        public void run() throws Exception {
                            TaskManager.getGlobalExecutor().post(new Task() {
                                @Override
                                public void run() throws Exception {
                                    // Accounts with buin above 0 get a message notification.
                                    // Others get a kNewLoginQuestion flag, which for a new session
                                    // is true only when there are unread messages beyond the two
                                    // welcome ones (max minus first above 2).
                                    if (modelMgr.getYdAccountInfo().getBuin() > 0) {
                                        NotificationCenter.post("FetchMessageNotification",
                                                new Object[]{finalMessageInfo});
                                        NotificationImpl impl = YDApiClient.INSTANCE.getNotificationImpl();
                                        if (impl != null) {
                                            impl.onMessageInfo(finalMessageInfo);
                                        }
                                    } else {
                                        NotificationCenter.post("kNewLoginQuestion",
                                                new Object[]{(sessionInfo.getMaxMsgId() > sessionInfo.getLastReadMsgId() &&
                                                        sessionInfo.getMaxMsgId() - sessionInfo.getFirstMsgId() > 2)});
                                    }
                                }
                            });
                        }
                    }, delay);
                } else {
                    if (modelMgr.getYdAccountInfo().getBuin() > 0) {
                        NotificationCenter.post("FetchMessageNotification",
                                new Object[]{messageInfo});

                        NotificationImpl impl = YDApiClient.INSTANCE.getNotificationImpl();
                        if (impl != null) {
                            impl.onMessageInfo(messageInfo);
                        }

                    } else {
                        // For an existing session the flag only asks whether anything is unread.
                        NotificationCenter.post("kNewLoginQuestion",
                                new Object[]{(sessionInfo.getMaxMsgId() > sessionInfo.getLastReadMsgId())});
                    }
                }
            }
        });
    }

    /**
     * Blocking call that returns the server's "rsp" object, or null on failure. Callers read
     * lastReadMsgId, maxMsgId, firstMsgId and activeTime (in seconds) from it.
     */
    public JSONObject pullSessionInfo() {
        JSONObject reqJSon = new JSONObject();
        reqJSon.put("sessId", getToken());
        JSONObject object = new JSONObject();
        object.put("req", reqJSon);
        return YDRedirectHttp.post(YDRedirectHttp.Type.Helper, YDURL.Assistant.SessionInfo, object.toJSONString(),
            new YDHttpCallback<JSONObject>() {
                    @Override
                    public JSONObject onSuccess(YDHttpResponse response) {
                        return response.getJsonResult().getJSONObject("rsp");
                    }
    
                    @Override
                    public JSONObject onFailure(YDHttpResponse response) {
                        return null;
                    }
                });
    }

    @Override
    public void findMessageInfos(final long from, final long to, final TaskCallback<Pair<Boolean, MessageInfo[]>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                modelMgr.getSettingModel().isAutoTranslate("assistant-10000");
                long from_ = from, to_ = to;
                if (from_ >= to_) {
                    if (from_ > to_) {
                        Logger.error("from > to");
                    }
                    if (callback != null) {
                        callback.onFinished(new Pair<>(false, null));
                    }
                    return;
                }
                queryMessageInfos(from_, to_, callback);
            }
        });
    }

    /**
     * Fills one slot per id from from+1 to to: first from the local database, then by one server
     * fetch covering every gap. It relies on getMessageInfo returning an array with one slot per
     * id in that range, holding null where a message is missing. The callback gets (false, local
     * array) first and (true, filled array) only if something was missing.
     */
    public MessageInfo[] queryMessageInfos(long from, long to, final TaskCallback<Pair<Boolean, MessageInfo[]>> callback) {
        MessageSQLiteManager messageSQLiteManager = modelMgr.getDataManager().getMessageSQLiteManager();
        MessageInfo[] messageInfos;
        messageInfos = messageSQLiteManager.getMessageInfo("assistant-10000", from + 1, to);
        if (callback != null) {
            modelMgr.getReactionModel().getReactionsWithMessageInfos("assistant-10000", Arrays.asList(messageInfos));
            modelMgr.getChannelModel().getCommentCountsWithMessageInfos("assistant-10000", Arrays.asList(messageInfos));
            callback.onFinished(new Pair<>(false, messageInfos));
        }
        List<Pair<Long, Long>> pullPeriods = new ArrayList<>();
        long keyFrom = from, keyTo = to;
        long prev = keyFrom;
        // Gaps are collected as (exclusive start, inclusive end). Example: from 10, to 15, with
        // only 12 and 14 stored, the gaps are (10,11), (12,13) and (14,15).
        for (long i = keyFrom + 1; i <= keyTo; i++) {
            MessageInfo message = messageInfos[(int) (i - keyFrom - 1)];
            if (message != null) {
                if (prev < i - 1) {
                    pullPeriods.add(new Pair<>(prev, i - 1));
                }
                prev = i;
            }
        }

        if (prev != keyTo) {
            pullPeriods.add(new Pair<>(prev, keyTo));
        }

        // After this loop keyTo holds the lowest gap start and keyFrom the highest gap end. For
        // the example that is 10 and 15, so ids 11 to 15 are fetched in one request, including
        // ones already present.
        for (int i = 0; i < pullPeriods.size(); i++) {
            long x = pullPeriods.get(i).first;
            long y = pullPeriods.get(i).second;
            keyTo = Math.min(x, keyTo);
            keyFrom = Math.max(y, keyFrom);
        }
        if (pullPeriods.size() > 0) {
            List<MessageInfo> pulledMessages = pullMessageList(keyTo + 1, keyFrom - keyTo);
            if (pulledMessages != null && pulledMessages.size() > 0) {
                List<MessageInfo> insertList = new ArrayList<>();
                for (int i = 0; i < pulledMessages.size(); i++) {
                    // Each fetched message goes into slot msgId - from - 1 and only fills an empty
                    // slot. Ids outside the range are logged and dropped, and only newly filled
                    // messages are saved.
                    int position = (int) (pulledMessages.get(i).getMsgId() - from - 1);
                    if (position >= messageInfos.length || position < 0) {
                        Logger.error("pull message from " + (keyTo + 1 + " to " + keyFrom + ", but requested msgId is " + pulledMessages.get(i).getMsgId()));
                    } else {
                        if (messageInfos[position] == null) {
                            insertList.add(pulledMessages.get(i));
                            messageInfos[position] = pulledMessages.get(i);
                        }
                    }
                }
                modelMgr.getDataManager().saveOrUpdateMessageList(insertList);
            }
            if (callback != null) {

                modelMgr.getReactionModel().getReactionsWithMessageInfos("assistant-10000", Arrays.asList(messageInfos));
                modelMgr.getChannelModel().getCommentCountsWithMessageInfos("assistant-10000", Arrays.asList(messageInfos));
                callback.onFinished(new Pair<>(true, messageInfos));
            }
        }
        return messageInfos;
    }

    @Override
    public void findNativeMessageInfos(final long to, final int count, final TaskCallback<MessageInfo[]> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                MessageInfo [] messageInfos = null;
                List<MessageInfo> list = modelMgr.getDataManager().getMessageSQLiteManager()
                        .getMessageInfoFromSqlite("assistant-10000", to, count);
                if (list != null) {
                    messageInfos = new MessageInfo[list.size()];
                    for (int i = list.size() - 1; i >= 0; i--) {
                        messageInfos[list.size() - i - 1] = list.get(i);
                    }
                }
                if (callback != null) {
                    callback.onFinished(messageInfos);
                }
            }
        });
    }

    /**
     * Blocking request for count messages starting at from. Each element of "rsp" is converted
     * with toMessageInfo, and a failure returns an empty list rather than null.
     */
    public List<MessageInfo> pullMessageList(long from, long count) {
        final JSONObject reqJSon = new JSONObject();
        reqJSon.put("from", from);
        reqJSon.put("count", count);
        reqJSon.put("sessId", getToken());
        JSONObject object = new JSONObject();
        object.put("req", reqJSon);
        return YDRedirectHttp.post(YDRedirectHttp.Type.Helper, YDURL.Assistant.MessageList, object.toJSONString(),

                new YDHttpCallback<List<MessageInfo>>() {
                    @Override
                    public List<MessageInfo> onSuccess(YDHttpResponse response) {
                        List<MessageInfo> infos = new ArrayList<>();
                        JSONArray array = response.getJsonResult().getJSONArray("rsp");
                        for (int i = 0; i < array.size(); ++i) {
                            infos.add(toMessageInfo(array.getJSONObject(i)));
                        }
                        return infos;
                    }

                    @Override
                    public List<MessageInfo> onFailure(YDHttpResponse response) {
                        return new ArrayList<>();
                    }
                });
    }

    @Override
    public void setIsRead() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo("assistant-10000");
                if (sessionInfo == null) {return;}
                long maxMsgId = sessionInfo.getMaxMsgId();
                sessionInfo.setLastReadMsgId(maxMsgId);
                modelMgr.getDataManager().saveOrUpdate(sessionInfo);
                NotificationCenter.post("kSessionRead",
                        new Object[]{"assistant-10000"});
                pushHasRead(maxMsgId);
            }
        });
    }

    public boolean pushHasRead(long msgId) {
        JSONObject reqJSon = new JSONObject();
        reqJSon.put("msgId", msgId);
        reqJSon.put("sessId", getToken());
        JSONObject object = new JSONObject();
        object.put("req", reqJSon);
        return YDRedirectHttp.post(YDRedirectHttp.Type.Helper, YDURL.Assistant.HasRead, object.toJSONString(),
                new YDHttpCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse response) {
                        return true;
                    }
                    @Override
                    public Boolean onFailure(YDHttpResponse response) {
                        return false;
                    }
                });
    }

    /**
     * The sender becomes this user's gid when the server's sender equals the account's user name,
     * and 0 otherwise. Time is converted from seconds to milliseconds. Any exception while reading
     * fields is logged, and the partly filled object is still returned.
     */
    public MessageInfo toMessageInfo(JSONObject object) {
        MessageInfo msgInfo = new MessageInfo();
        try {
            String userName = modelMgr.getYdAccountInfo().getUserName();
            msgInfo.setSessionId("assistant-10000");
            if (userName.equals(object.getString("sender"))) {
                msgInfo.setSender(modelMgr.getYdAccountInfo().getGid());
            } else {
                msgInfo.setSender(0);
            }
            msgInfo.setContent(object.getString("content"));
            msgInfo.setMsgId(object.getLong("msgId"));
            msgInfo.setSendTime(object.getLong("time") * 1000);
            msgInfo.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return msgInfo;
    }

    /**
     * Builds an outgoing message with no message id and a FAIL state. The send pipeline changes
     * the state and gets the real id from the server reply.
     */
    private MessageInfo makeMessageWithBase64String(String content, String sessionId) {
        YDAccountInfo ydAccountInfo = modelMgr.getYdAccountInfo();
        MessageInfo msg = new MessageInfo();
        msg.setSendTime(System.currentTimeMillis());
        msg.setSender(ydAccountInfo.getGid());
        msg.setSessionId(sessionId);
        msg.setContent(content);
        msg.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());
        return msg;
    }

    @Override
    public void sendText(final String text) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {

                // Nothing is sent when MsgModel cannot build text content for the input.
                JSONObject object = MsgModel.makeTextContent(text);
                if (object == null) {
                    return;
                }

                sendMessage(toBase64(object), "assistant-10000");
            }
        });
    }

    @Override
    public void sendImage(final String imagePath1, final boolean isOrig) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                String imagePath = imagePath1;
                // When the original is not requested, the image is reduced first and the reduced
                // file's path is used everywhere below.
                if (!isOrig) {
                    imagePath = ImagePresenter.reduceBitmapSize(imagePath);
                }

                // pair.first becomes the message content, and pair.second supplies the file id
                // under "id".
                Pair<JSONObject, JSONObject> pair = MsgModel.makeImageContent(imagePath, isOrig, false);
                if (pair == null) {
                    return;
                }

                String content = toBase64(pair.first);


                Attachment attachment = new Attachment();
                attachment.setFilePath(imagePath);
                attachment.setAttachmenType(MsgSegmentBase.ContentType.IMAGE.getValue());
                attachment.setSizeType(2);
                attachment.setFileId(pair.second.getString("id"));
                attachment.setFileState(Attachment.AttachmentState.READY.getValue());

                // The attachment record is saved before the send pipeline starts. A failed save
                // stops here, before any message is created.
                if (!modelMgr.getAttachmentModel().saveAttachment(attachment)) {
                    Logger.error("send Image failed on saving attachment");
                    return;
                }

                sendMessage(content, "assistant-10000");
            }
        });
    }

    private String toBase64(JSONObject object){
        String content = JSON.toJSONString(object);
        return base64(content);
    }

    /**
     * Serialising the segment and parsing it back gives a JSONObject of its properties, which is
     * then Base64 encoded like other content.
     */
    private String toBase64(FileSegment file) {
        if (file == null) {
            return null;
        }
        JSONObject object = JSON.parseObject(JSON.toJSONString(file));
        return toBase64(object);
    }

    @Override
    public void sendFile(final String filePath) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                if (StringUtils.isEmptyOrNull(filePath)) {
                    return;
                }

                // The shown name is taken from the path the user picked, not from the copied or
                // decrypted file.
                String fileName = FileUtils.getFileName(filePath);

                String encryptFilePath = Utils.copyLogsAndEncryptIfNeeded(filePath);
                if (encryptFilePath == null) {
                    return;
                }
                String decryptFilePath = encryptFilePath;
                // An encrypted copy is decrypted into the temp directory so that the file
                // segment's size and id are computed from the plain file. The attachment keeps the
                // encrypted path.
                if (FileUtils.isEncryptionFile(encryptFilePath)) {
                    decryptFilePath = FileUtils.decryptFile(encryptFilePath,
                            modelMgr.getDataManager().getFileDirectory(FileUtils.PathType.Tmp),
                            FileUtils.getName(encryptFilePath));
                    if (decryptFilePath == null) {
                        return;
                    }
                }

                FileSegment file = makeFileSegment(decryptFilePath);
                file.setName(fileName);

                String content = toBase64(file);
                if (StringUtils.isEmptyOrNull(content)) {
                    return;
                }
                Attachment attachment = new Attachment();
                attachment.setFilePath(encryptFilePath);
                attachment.setFileId(file.getId());
                attachment.setAttachmenType(MsgSegmentBase.ContentType.FILE.getValue());
                attachment.setFileState(Attachment.AttachmentState.READY.getValue());

                if (!modelMgr.getAttachmentModel().saveAttachment(attachment)) {
                    Logger.error("send file failed on saving attachment");
                    return;
                }

                sendMessage(content, "assistant-10000");
            }
        });
    }

    /**
     * Only for accounts with buin 0. Uploads today's log file as yyyy-MM-dd.log and then links it
     * to message msgId on the server. The method is synchronized only while it posts the task; the
     * work runs later on the executor.
     */
    private synchronized void autoUploadLogFile(final long msgId) {
        if (modelMgr.getYdAccountInfo().getBuin() != 0) {
            return;
        }
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {

                long sPTime = getAutoSendLogTime();
                long cPTime = System.currentTimeMillis();
                // Skipped when the last upload started less than a minute ago. A stored time in
                // the future does not block.
                if ((cPTime - 60 * 1000) < sPTime
                        && cPTime > sPTime) {
                    return;
                }

                String todayString = new SimpleDateFormat("yyyy-MM-dd").format(cPTime);
                String filePath = FileUtils.LOG_ROOT + "/" + todayString + ".log";

                // Without Wi-Fi, the upload happens only if the log exists and is at most 1 MiB
                // (1048576 bytes).
                if (!Utils.isWiFiActive(YDApiClient.INSTANCE.getContext())) {
                    File file = new File(filePath);
                    if (!file.exists() || file.length() > 1024 * 1024) {
                        return;
                    }
                }


                if (StringUtils.isEmptyOrNull(filePath)) {
                    return;
                }

                String fileName = FileUtils.getFileName(filePath);

                String encryptFilePath = Utils.copyLogsAndEncryptIfNeeded(filePath);
                if (encryptFilePath == null) {
                    return;
                }
                FileSegment file = makeFileSegment(encryptFilePath);
                file.setName(fileName);
                String content = toBase64(file);
                if (StringUtils.isEmptyOrNull(content)) {
                    return;
                }

                // The time is stored before uploading, so a failed upload still counts toward the
                // one-minute limit.
                saveAutoSendLogTime();
                // The extend post is sent only after the file upload reported success.
                if (sendFileToServer(YDURL.Assistant.UploadLog.getUrl(), file.getId(), filePath)) {
                    postLogFileMessage(msgId, content);
                }

            }
        });
    }

    /**
     * Blocking post of {sessId, msgId, content} to SendExtend. Returns true on success and false
     * on failure.
     */
    private boolean postLogFileMessage(long msgId, String content) {
        JSONObject reqJSon = new JSONObject();
        reqJSon.put("sessId", getToken());
        reqJSon.put("msgId", msgId);
        reqJSon.put("content", content);
        JSONObject object = new JSONObject();
        object.put("req", reqJSon);
        return YDRedirectHttp.post(YDRedirectHttp.Type.Helper, YDURL.Assistant.SendExtend, object.toJSONString(),
                new YDHttpCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse response) {
                        return true;
                    }
                    @Override
                    public Boolean onFailure(YDHttpResponse response) {
                        return false;
                    }
                });
    }

    /**
     * Returns null when the file does not exist. The file id comes from CipherHttp.FileId for the
     * path.
     */
    private FileSegment makeFileSegment(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        FileSegment fileSegment = new FileSegment();
        fileSegment.setContentType(MsgSegmentBase.ContentType.FILE);
        fileSegment.setName(file.getName());
        fileSegment.setFilePath(filePath);
        fileSegment.setSize(new File(filePath).length());
        fileSegment.setId(CipherHttp.FileId(filePath));
        return fileSegment;
    }

    /**
     * Listeners get a clone, so later state changes made by the pipeline do not alter what was
     * posted. If cloning fails, null is posted.
     */
    private void notifyNewMessage(final MessageInfo info) {
        MessageInfo cInfo = null;
        try {
            cInfo = (MessageInfo) info.clone();
        } catch (CloneNotSupportedException e) {
            Logger.error(e);
        }
        NotificationCenter.post("RECEIVE_NEW_MSG",
                new Object[]{cInfo, false});
    }

    @Override
    protected void sendMessage(String content, String sessionId) {
        sendMessage(makeMessageWithBase64String(content, sessionId));
    }

    /**
     * Three operations run in order through their dependencies. First the message is pre-saved and
     * listeners see it as pending. Next the file upload runs, only for image and log messages.
     * Last the message is posted, or it is marked failed if an earlier step failed. A step whose
     * dependency produced null treats the result as false.
     */
    private void sendMessage(final MessageInfo msg) {
        OperationTask<Boolean> preSaveMessage = new OperationTask<>(new YDCallable<Boolean>() {
            @Override
            public Boolean call() {
                // The stored copy keeps the FAIL state until sendMessageForSuccessSend saves it
                // again. Only the in-memory copy shown to listeners switches to PENDING.
                msg.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());
                boolean ret = modelMgr.getDataManager().savePreMessageInfo(msg);
                msg.setMsgState(MessageInfo.MsgState.MSG_PENDING.getValue());
                notifyNewMessage(msg);
                return ret;
            }
        });

        final OperationTask<Boolean> sendFileOperation = new OperationTask<>(new YDCallable<Boolean>() {
            @Override
            public Boolean call() {
                boolean ret = false;
                if (preSaveMessage.get() != null) {
                    ret = preSaveMessage.get();
                }
                return ret && sendFileToServer(msg);
            }
        });

        final OperationTask<Void> sendMsgOperation = new OperationTask<>(new YDCallable<Void>() {
            @Override
            public Void call() {
                boolean ret = false;
                if (sendFileOperation.get() != null) {
                    ret = sendFileOperation.get();
                }
                if (ret) {
                    sendMessageToServer(msg);
                } else {
                    setMessageForFailSend(msg);
                }
                return null;
            }
        });

        sendFileOperation.addDependency(preSaveMessage);
        sendMsgOperation.addDependency(sendFileOperation);
        OperationManager.post(preSaveMessage);
        OperationManager.post(sendFileOperation);
        // The last step is posted under the session and message task key, which resend checks with
        // isInLine to avoid queuing the same message twice.
        OperationManager.post(MsgModel.getMsgTaskKey(msg.getSessionId(), msg.getMsgId()), sendMsgOperation);
    }

    @Override
    public void resend(final long msgId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                MessageInfo msg = modelMgr.getDataManager().getMessageSQLiteManager()
                        .getUndoneMessage("assistant-10000", msgId);
                if (msg == null || msg.getContent() == null) {
                    return;
                }
                msg.setOldMsgId(msg.getMsgId());

                String taskKey = MsgModel.getMsgTaskKey(msg.getSessionId(), msg.getMsgId());
                if (OperationManager.isInLine(taskKey)) {
                    Logger.info("failed to resend " + taskKey);
                    return;
                }

                msg.setSendTime(System.currentTimeMillis());
                sendMessage(msg);
            }
        });
    }

    @Override
    public void repost(final long msgId, final String toSessionId) {
        modelMgr.getMsgModel().repost("assistant-10000", msgId, toSessionId);
    }

    private void saveMessageAndMessageAttachInfos(MessageInfo msg) {
        // The local row id is reset to 0 before the synchronous save.
        msg.setId(0L);
        modelMgr.getDataManager().synSaveOrUpdate(msg);
    }

    /**
     * Only changes the in-memory state and notifies listeners. The stored row keeps the FAIL state
     * written by the pre-save step.
     */
    private void setMessageForFailSend(final MessageInfo msg) {
        msg.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());
        notifyNewMessage(msg);
    }

    /**
     * Order matters. The unfinished record is removed by its old id, then the message is saved
     * with its server id and SUCC state, then the session's last message is updated, and listeners
     * are notified last.
     */
    private void sendMessageForSuccessSend(final MessageInfo msg) {
        modelMgr.getDataManager().getMessageSQLiteManager().removeUnDoneMessage(msg.getSessionId(), msg.getOldMsgId());
        msg.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        saveMessageAndMessageAttachInfos(msg);
        modelMgr.getSessionModel().updateSessionWithLastMessageInfo(msg);
        modelMgr.getDataManager().getSessionSQLiteManager().setMaxShowMsgId(msg.getSessionId(), 0);
        notifyNewMessage(msg);
        NotificationCenter.post("FetchMessageNotification",
                new Object[]{msg});
    }


    /**
     * Old ids of messages that are themselves log uploads (msgType 3). Their success does not
     * trigger another autoUploadLogFile. Each entry is removed once sendMessageToServer returns.
     */
    private final HashSet<Long> logFileMsgId = new HashSet<Long>();

    /**
     * Decodes the message content to decide on an upload. Type 3 goes to the log upload URL and
     * type 1 to the image upload URL. Any other type needs no upload and returns true. Undecodable
     * content or a missing file id or path returns false, which fails the send.
     */
    private boolean sendFileToServer(final MessageInfo msg) {
        String text = null;
        try {
            text = new String(Base64.decode(msg.getContent(), Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.error(e);
        }
        if (StringUtils.isEmptyOrNull(text)) {
            return false;
        }

        JSONObject object = JSON.parseObject(text);
        if (object == null) {
            return false;
        }

        int msgType  = object.getIntValue("msgType");
        YDURL.ID id = null;
        if (msgType == 3) {
            id = YDURL.Assistant.UploadLog;
            logFileMsgId.add(msg.getOldMsgId());
        } else if (msgType == 1) {
            id = YDURL.Assistant.UploadImage;
        } else {
            return true;
        }

        Pair<String, String> pair = MsgModel.getFileIdAndPathPair(object);
        if (pair == null) {
            return false;
        }
        String id_ = pair.first;

        String imagePath = pair.second;
        // An encrypted local file is decrypted into the temp directory first, so the plain file is
        // uploaded.
        if (FileUtils.isEncryptionFile(imagePath)) {
            imagePath = FileUtils.decryptFile(imagePath,
                    modelMgr.getDataManager().getFileDirectory(FileUtils.PathType.Tmp),FileUtils.getName(imagePath));
        }

        return sendFileToServer(id.getUrl(), id_, imagePath);
    }

    /**
     * Multipart upload sending the token, sessId, fileId and the file itself. Success needs an
     * HTTP OK response with both the curl code and the error code at 0, and only then is the
     * traffic recorded.
     */
    private boolean sendFileToServer(String url, String id, String path) {
        RedirectHttp http = ApiWrapper.getInstance().createHelperHttp(url);
        http.AddMultiTextPart("token", getToken());
        http.AddMultiTextPart("sessId", getToken());
        http.AddMultiTextPart("fileId", id);
        http.AddMultiFilePart("file", path);
        HttpResp resp = http.PostFile("");
        if (resp != null && resp.IsHttpOk()) {
            if (resp.CUrlCode() == 0 && resp.ErrorCode() == 0) {
                NetworkTrafficStatistics.getInstance().onSendFile(null, new File(path), 1);
                return true;
            }
        }
        return false;
    }
    
    private boolean sendMessageToServer(final MessageInfo msg) {
        JSONObject reqJSon = new JSONObject();
        reqJSon.put("content", msg.getContent());
        reqJSon.put("sessId", getToken());
        JSONObject object = new JSONObject();
        object.put("req", reqJSon);

        // The server's reply assigns the final send time (seconds, converted to milliseconds) and
        // message id, replacing the local values before anything is saved.
        Boolean ret = YDRedirectHttp.post(YDRedirectHttp.Type.Helper, YDURL.Assistant.Send, object.toJSONString(), new YDHttpCallback<Boolean>() {
                    @Override
                    public Boolean onSuccess(YDHttpResponse response) {
                        try {
                            JSONObject jsonResult = response.getJsonResult();
                            JSONObject rspObject = jsonResult.getJSONObject("rsp");
                            msg.setSendTime(rspObject.getLong("time") * 1000);
                            msg.setMsgId(rspObject.getLong("msgId"));
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                        SessionInfo info = modelMgr.getSessionModel().findSessionInfo("assistant-10000");
                        // Example: a session max of 30 and a new id of 32 mean id 31 arrived from
                        // elsewhere, so receiveNewMessage fetches and announces the gap.
                        if (msg.getMsgId() > info.getMaxMsgId() + 1) {
                            receiveNewMessage(msg.getMsgId(), false);
                        }

                        if (!logFileMsgId.contains(msg.getOldMsgId())) {
                            autoUploadLogFile(msg.getMsgId());
                        }

                        // Success handling follows the log upload trigger. saveSendTime and the
                        // auto reply come after it, so the auto reply appears after the sent
                        // message.
                        sendMessageForSuccessSend(msg);

                        saveSendTime();
                        saveAutoReplyInfoIfNeeded(msg.getMsgId(), Math.max(System.currentTimeMillis(), msg.getSendTime()));
                        return true;
                    }

                    @Override
                    public Boolean onFailure(YDHttpResponse response) {
                        setMessageForFailSend(msg);
                        return false;
                    }
                });
        // The log marker is cleared whether the post succeeded or failed.
        logFileMsgId.remove(msg.getOldMsgId());
        return ret;
    }

    @Override
    public String getPathAndDownload(String fileId, String fileName) {
        Attachment attachment = modelMgr.getAttachmentModel().requestFile(fileId);
        String filePath = attachment.getFilePath();
        if (!FileUtils.pathIsOK(filePath)) {
            FileSegment fileSegment = new ImageSegment();
            fileSegment.setContentType(MsgSegmentBase.ContentType.IMAGE);
            fileSegment.setId(fileId);

            fileSegment.setName(fileName);
            filePath = Utils.getFilepath(modelMgr.getDataManager().getFileDirectoryMap(), fileSegment);

            RedirectHttp http = ApiWrapper.getInstance().createHelperHttp(YDURL.Assistant.Download.getUrl());
            http.AddMultiTextPart("sessId", getToken());
            HttpResp resp = http.DownFile(fileId, filePath, modelMgr.getDataManager().getKey());
            YDHttpResponse ydHttpResponse = new YDHttpResponse(YDURL.Assistant.Download.getUrl());
            ydHttpResponse.setHttpResp(resp);

            if (ydHttpResponse.isDownloadOk()){
                attachment.setFilePath(filePath);
                attachment.setFileState(Attachment.AttachmentState.READY.getValue());
            }else {
                attachment.setFileState(Attachment.AttachmentState.FAILED.getValue());
            }


            if (attachment.getFileState() == Attachment.AttachmentState.READY.getValue() ||
                    attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                modelMgr.getDataManager().getAttachmentSQLiteManager().pushToCach(attachment);
                modelMgr.getDataManager().getAttachmentSQLiteManager().saveOrUpdateAttachment(attachment);
            }
        }
        return filePath;
    }

}
