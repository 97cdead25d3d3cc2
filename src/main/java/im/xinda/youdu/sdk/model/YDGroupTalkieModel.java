/*
 * Declares an abstract model for talkies, built on BaseModel with a ModelManager. Subclasses
 * supply the map of active talkies, handling of incoming JSON event arrays, and list or
 * single-session lookups that return through a TaskCallback or directly. Two notification name
 * constants and two static fields for the current session id and its TalkieInfo are shared by
 * every instance and subclass.
 */
package im.xinda.youdu.sdk.model;

import com.alibaba.fastjson.JSONArray;

import im.xinda.youdu.sdk.item.TalkieInfo;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class YDGroupTalkieModel extends BaseModel {
    //对讲电台状态变化
    public final static String NOTIFICATION_TALKIE_STATE_CHANGE = "NOTIFICATION_TALKIE_STATE_CHANGE";
    public final static String NOTIFICATION_TALKIE_MICROPHONE_STATE_CHANGE = "NOTIFICATION_TALKIE_MICROPHONE_STATE_CHANGE";
    //当前正在通话的电台id
    public static String currentTalkieSessionId;
    public static TalkieInfo currentTalkieInfo;
    public YDGroupTalkieModel(ModelManager modelManager) {
        super(modelManager);
    }

    public abstract ConcurrentHashMap<String, TalkieInfo> getActiveTalkies();
    public abstract void onTalkieEvent(JSONArray mData);
    public abstract void getTalkieList(final TaskCallback<List<TalkieInfo>> callback);
    public abstract void getTalkieBySessionID(String sessionID, final TaskCallback<TalkieInfo> callback);
    public abstract List<TalkieInfo> fetchGroupTalkies();
}
