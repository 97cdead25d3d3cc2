/*
 * Declares an abstract model for meetings, built on BaseModel with a ModelManager. Subclasses
 * create, join and list meetings, fetch details, joiners and an RTC token, and report results
 * through TaskCallback. Static fields holding the current meeting id and MeetingInfo are shared by
 * every instance.
 */
package im.xinda.youdu.sdk.model;

import androidx.core.util.Pair;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.item.MeetingInfo;
import im.xinda.youdu.sdk.item.MeetingJoiner;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.List;

public abstract class YDMeetingModel extends BaseModel{
    public static final String kNOTIFICATION_ON_MEETING_CREATE = "kNotificationOnMeetingCreate";

    public YDMeetingModel(ModelManager mModelManager) {
        super(mModelManager);
    }

    public static MeetingInfo currentMeetingInfo;

    public static String currentMeetingId;


    /**
     * The Pair's Boolean travels with the MeetingInfo; its meaning is set by the subclass.
     */
    public abstract void createMeeting(String meetingName, TaskCallback<Pair<Boolean,MeetingInfo>> taskCallback);
    public abstract void createMeetingAndSendMessage(String to, TaskCallback<MeetingInfo> taskCallback);
    public abstract void joinMeeting(String meetingId, TaskCallback<Pair<Boolean,MeetingInfo>> taskCallback);
    public abstract void getMeetDetail(String meetId, TaskCallback<JSONObject> taskCallback);
    public abstract void getMeetingList(TaskCallback<List<MeetingInfo>> taskCallback);
    public abstract void getJoinerList(String meetingId, TaskCallback<List<MeetingJoiner>> taskCallback);
    /**
     * Takes no callback, so any result must reach callers by some other path the subclass chooses.
     */
    public abstract void getCurrentJoiner(String meetingId);
    public abstract void getRTCToken(String meetingId, TaskCallback<MeetingInfo> taskCallback);

}
