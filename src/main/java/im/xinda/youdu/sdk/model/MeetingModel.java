/*
 * Wraps a meeting HTTP service behind asynchronous calls. Most public methods post the blocking
 * request to the global executor, send a small JSON body (usually {"meetId": ...}) through
 * MeetingHttpUtil, read the "result" field when isMeetingStatusCodeOk holds, and post the outcome
 * to the main executor for the callback. createMeeting and joinMeeting then make a second,
 * blocking getMeetingInfo call, which fetches token data and merges in title and id from an
 * unauthenticated info call. createMeetingAndSendMessage builds on createMeeting, then broadcasts
 * a notification and sends an invite. The class keeps no fields, so calls share no state beyond
 * the two executors.
 */
package im.xinda.youdu.sdk.model;

import androidx.core.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.MeetingInfo;
import im.xinda.youdu.sdk.item.MeetingJoiner;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.MeetingHttpUtil;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds no fields; everything it needs comes from MeetingHttpUtil, the executors and the
 * ModelManager handed to the superclass.
 */
public class MeetingModel extends YDMeetingModel {

    public MeetingModel(ModelManager mgr) {
        super(mgr);
    }

    @Override
    public void createMeeting(String title, TaskCallback<Pair<Boolean, MeetingInfo>> callback) {
        // The request runs off the main thread, but each of the three outcomes (null response, OK
        // status, failed status) posts exactly one callback to the main executor.
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("title",title);
                YDHttpResponse response = MeetingHttpUtil.post(YDURL.Meeting.CREATE_MEETING.getUrl(),jsonObject.toJSONString());
                // A null response is reported as (false, null) and returns before any field of the
                // response is read.
                if (response == null) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onFinished(new Pair<>(false, null));
                        }
                    });
                    return;
                }
                if (response.isMeetingStatusCodeOk()){
                    // The server-assigned meetId is read from the result object. getMeetingInfo
                    // then runs on this same background thread, so the callback waits for both
                    // requests. The success flag reflects creation only, so the pair can be (true,
                    // null) if that lookup returns null.
                    String meetingId = response.getJsonResult().getJSONObject("result").getString("meetId");
                    MeetingInfo meetingInfo = getMeetingInfo(meetingId);
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onFinished(new Pair<>(true, meetingInfo));
                        }
                    });
                }else {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            // Logging happens inside the main-thread task, after the background
                            // work has finished.
                            Logger.error(response.getBody());
                            response.getErrorMessage();
                            callback.onFinished(new Pair<>(false, null));
                        }
                    });
                }
            }
        });

    }

    @Override
    public void joinMeeting(String meetingId, TaskCallback<Pair<Boolean, MeetingInfo>> callback) {
        // Same shape as createMeeting, but the follow-up lookup uses the caller's meetingId rather
        // than an id from the join response.
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("meetId",meetingId);
                YDHttpResponse response = MeetingHttpUtil.post(YDURL.Meeting.JOIN_MEETING.getUrl(),jsonObject.toJSONString());
                if (response == null) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onFinished(new Pair<>(false, null));
                        }
                    });
                    return;
                }
                if (response.isMeetingStatusCodeOk()){
                    MeetingInfo meetingInfo = getMeetingInfo(meetingId);
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onFinished(new Pair<>(true, meetingInfo));
                        }
                    });
                }else {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            Logger.error(response.getBody());
                            response.getErrorMessage();
                            callback.onFinished(new Pair<>(false, null));
                        }
                    });
                }
            }
        });

    }

    @Override
    public void getRTCToken(String meetingId, TaskCallback<MeetingInfo> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                // Receives null when the token request yields a null response or a failed status,
                // and the callback is passed that null as-is.
                MeetingInfo meetingInfo = getMeetingInfo(meetingId);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.onFinished(meetingInfo);
                    }
                });
            }
        });

    }

    @Override
    public void getMeetingList(TaskCallback<List<MeetingInfo>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                // syncGetMeetingList never returns null, so the callback always gets a list, which
                // is empty on any failure.
                List<MeetingInfo> meetingInfoList = syncGetMeetingList();
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.onFinished(meetingInfoList);
                    }
                });
            }
        });
    }

    @Override
    public void getJoinerList(String meetingId, TaskCallback<List<MeetingJoiner>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                // As with the meeting list, a failed request reaches the callback as an empty
                // list, never null.
                List<MeetingJoiner> meetingJoiners = syncGetMeetingJoinerList(meetingId);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.onFinished(meetingJoiners);
                    }
                });
            }
        });
    }

    @Override
    public void getCurrentJoiner(String meetingId) {
        // Has no callback. On an OK status the response is only written to the log, and callers
        // receive nothing.
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("meetId",meetingId);
                YDHttpResponse response = MeetingHttpUtil.post(YDURL.Meeting.GET_CURRENTJOINER_INFO.getUrl(),jsonObject.toJSONString());
                if (response == null) {
                    return;
                }
                if (response.isMeetingStatusCodeOk()){
                    List<MeetingJoiner> list = new ArrayList<>();
                    JSONObject result = response.getJsonResult().getJSONObject("result");
                    Logger.error("Joiner: "+response.getJsonResult());
                }
            }
        });
    }


    /**
     * Blocking; call it only from a background thread. The "result" field must be a JSON array,
     * and each element is mapped onto MeetingJoiner by fastjson's field matching. A null response
     * or a failed status gives a new empty list.
     */
    private List<MeetingJoiner> syncGetMeetingJoinerList(String meetingId){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("meetId",meetingId);
        YDHttpResponse response = MeetingHttpUtil.post(YDURL.Meeting.GET_MEET_JOINER_LIST.getUrl(),jsonObject.toJSONString());
        if (response == null) {
            return new ArrayList<>();
        }
        if (response.isMeetingStatusCodeOk()){
            List<MeetingJoiner> list = new ArrayList<>();
            JSONArray jsonArray = response.getJsonResult().getJSONArray("result");
            for (int i=0;i<jsonArray.size();i++){
                list.add(jsonArray.getJSONObject(i).toJavaObject(MeetingJoiner.class));
            }
            return list;
        }else {
            return new ArrayList<>();
        }
    }

    /**
     * Blocking; posts an empty JSON object as the body. It accepts two shapes of "result": a bare
     * array, or an object holding a "records" array. For example,
     * {"result":{"records":[{...},{...}]}} yields two MeetingInfo entries. An object without
     * "records", or any other type, leaves jsonArray null and gives an empty list.
     */
    private List<MeetingInfo> syncGetMeetingList(){
        YDHttpResponse response = MeetingHttpUtil.post(YDURL.Meeting.GET_MEET_LIST.getUrl(),"{}");
        if (response == null) {
            return new ArrayList<>();
        }
        if (response.isMeetingStatusCodeOk()){
            List<MeetingInfo> list = new ArrayList<>();
            JSONArray jsonArray = null;
            Object result = response.getJsonResult().get("result");
            if (result instanceof JSONArray){
                jsonArray = (JSONArray) result;
            }else if (result instanceof JSONObject){
                JSONObject jsonObject = (JSONObject) result;
                if (jsonObject.containsKey("records")){
                    jsonArray = jsonObject.getJSONArray("records");
                }
            }
            if (jsonArray != null){
                for (int i=0;i<jsonArray.size();i++){
                    list.add(jsonArray.getJSONObject(i).toJavaObject(MeetingInfo.class));
                }
            }
            return list;
        }else {
            return new ArrayList<>();
        }
    }

    /**
     * Blocking. Returns null on a null response or a failed status, so every caller must accept a
     * null MeetingInfo.
     */
    private MeetingInfo getMeetingInfo(String meetingId){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("meetId",meetingId);
        YDHttpResponse response = MeetingHttpUtil.post(YDURL.Meeting.GET_RTCOKEN.getUrl(),jsonObject.toJSONString());
        if (response == null) {
            return null;
        }
        MeetingInfo result = null;
        if (response.isMeetingStatusCodeOk()){
            // The result object is serialized and parsed again so fastjson maps it onto
            // MeetingInfo.
            result = JSON.parseObject(response.getJsonResult().getJSONObject("result").toJSONString(),MeetingInfo.class);
            // The id is set from the argument first, so it is present even when the simple-info
            // lookup below returns null.
            result.setMeetingId(meetingId);
            JSONObject meetingSimpleInfo = syncGetMeetingSimpleInfo(meetingId);
            if (meetingSimpleInfo != null){
                result.setTitle(meetingSimpleInfo.getString("title"));
                // When the simple info is available, its title and meetId replace the values set
                // above.
                result.setMeetingId(meetingSimpleInfo.getString("meetId"));
            }
        }
        return result;
    }

    /**
     * Uses postNoAuth, unlike every other request here. Returns the "result" object on an OK
     * status, otherwise null.
     */
    private JSONObject syncGetMeetingSimpleInfo(String meetingId){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("meetId",meetingId);
        YDHttpResponse response = MeetingHttpUtil.postNoAuth(YDURL.Meeting.GET_MEETING_INFO.getUrl(),jsonObject.toJSONString());
        if (response.isMeetingStatusCodeOk()){
            return response.getJsonResult().getJSONObject("result");
        }
        return null;
    }

    @Override
    public void getMeetDetail(String meetingId, TaskCallback<JSONObject> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("meetId",meetingId);
                YDHttpResponse response = MeetingHttpUtil.post(YDURL.Meeting.GET_MEET_DETAIL.getUrl(),jsonObject.toJSONString());
                if (response == null) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onFinished(null);
                        }
                    });
                    return;
                }
                if (response.isMeetingStatusCodeOk()){
                    JSONObject result = response.getJsonResult().getJSONObject("result");
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onFinished(result);
                        }
                    });
                }else {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onFinished(null);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void createMeetingAndSendMessage(String sessionId, TaskCallback<MeetingInfo> callback) {
        // The default title is the localized "whose meeting" string filled with the display name
        // for the current account's gid.
        String title = LanguageUtil.getString(R.string.whose_meeting, UIModel.getOrgDisplayName(YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getGid()));
        // This lambda runs on the main executor, because createMeeting posts its callback there.
        createMeeting(title, meetingInfo -> {
            if (meetingInfo.first){
                MeetingInfo rtcInfo = meetingInfo.second;
                rtcInfo.setTitle(title);
                // A new meeting starts with the microphone and video off and the speaker on,
                // before the info is broadcast.
                rtcInfo.setMicOn(false);
                rtcInfo.setVideoOn(false);
                rtcInfo.setSpeakerOn(true);
                // The notification carries the configured MeetingInfo as its only argument.
                NotificationCenter.post("kNotificationOnMeetingCreate", new Object[] {rtcInfo});
                // The invite is fire-and-forget: it is queued on the global executor, and the
                // callback on the next line does not wait for its result.
                sendMeetingInviteMsg(rtcInfo.getMeetingId(),sessionId);
            }
            // Callers get the MeetingInfo only when creation succeeded, otherwise null.
            callback.onFinished(meetingInfo.first ? meetingInfo.second : null);
        });
    }

    /**
     * Sends the invite for one session, wrapped in a single-element "sessionIds" array. The
     * outcome is only logged, and a null response is dropped silently.
     */
    private void sendMeetingInviteMsg(String meetingId, String sessionId){
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("meetId",meetingId);
                JSONArray jsonArray = new JSONArray();
                jsonArray.add(sessionId);
                jsonObject.put("sessionIds",jsonArray);
                YDHttpResponse response = MeetingHttpUtil.post(YDURL.Meeting.SEND_MEETING_INVITE_MESSAGE.getUrl(),jsonObject.toJSONString());
                if (response == null) {
                    return;
                }
                if (response.isMeetingStatusCodeOk()){
                    Logger.info("send message success");
                }else {
                    Logger.error(response.getErrorMessage());
                }
            }
        });
    }

}
