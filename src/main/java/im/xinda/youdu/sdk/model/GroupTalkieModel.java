/*
 * Tracks the group talkies (push-to-talk sessions) the server reports and keeps a map of active
 * talkies, keyed by session id, in step with it. The list and single-talkie lookups run the HTTP
 * request on the global executor and hand the result to the callback on the main executor.
 * fetchGroupTalkies rebuilds the map from the list endpoint. onTalkieEvent fetches each changed
 * talkie by id: found ones overwrite their map entry and may replace the current talkie, missing
 * ones are removed. Each change is broadcast as NOTIFICATION_TALKIE_STATE_CHANGE.
 */
package im.xinda.youdu.sdk.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.item.TalkieInfo;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.utils.FeloHttpUtil;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GroupTalkieModel extends YDGroupTalkieModel {

    /**
     * 当前活动的对讲，按会话ID保存
     */
    private final ConcurrentHashMap<String, TalkieInfo> activeTalkies = new ConcurrentHashMap<>();

    public GroupTalkieModel(ModelManager mgr) {
        super(mgr);
    }

    @Override
    public void getTalkieList(TaskCallback<List<TalkieInfo>> callback) {
        final TaskCallback<List<TalkieInfo>> callbackLocal = callback;
        TaskManager.getGlobalExecutor().post(new Task() {

            @Override
            protected void run() throws Exception {
                final List<TalkieInfo> talkieInfos = fetchGroupTalkies();
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callbackLocal.onFinished(talkieInfos);
                    }
                });
            }
        });
    }

    @Override
    public List<TalkieInfo> fetchGroupTalkies() {
        // The map is cleared before the request, so a failed request or a missing data array
        // leaves it empty while an empty list is returned.
        activeTalkies.clear();
        String url = YDURL.GROUP_TALK.LIST.getUrl();
        YDHttpResponse httpResp = FeloHttpUtil.post(url, "");
        if (httpResp.isJsonStatusCodeOk()) {
            JSONArray dataArray = httpResp.getJsonResult().getJSONArray("data");
            if (dataArray != null) {
                List<TalkieInfo> list = new ArrayList<>();
                for (int i = 0; i < dataArray.size(); i++) {
                    TalkieInfo g = new TalkieInfo(dataArray.getJSONObject(i));
                    list.add(g);
                    // A later talkie with the same session id overwrites an earlier one in the
                    // map, though both stay in the returned list.
                    activeTalkies.put(g.getSessionId(), g);
                }
                return list;
            }
        }
        return new ArrayList<TalkieInfo>();
    }

    @Override
    public void getTalkieBySessionID(final String sessionId, TaskCallback<TalkieInfo> callback) {
        final TaskCallback<TalkieInfo> callbackLocal = callback;
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                final Pair<String, TalkieInfo> result = getTalkInfoBySessionId(sessionId);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        // The callback gets null when the server reports no talkie for that
                        // session.
                        callbackLocal.onFinished(result.second);
                    }
                });
            }

        });
    }

    private Pair<String, TalkieInfo> getTalkInfoBySessionId(String sessionId) {
        JSONObject postData = new JSONObject();
        postData.put("sessId", sessionId);
        return getStringTalkieInfoPair(postData);
    }

    private Pair<String, TalkieInfo> getTalkInfoByTalkieId(String talkieId) {
        JSONObject postData = new JSONObject();
        postData.put("talkieId", talkieId);
        return getStringTalkieInfoPair(postData);
    }

    /**
     * Both lookups share this request; the pair holds the JSON status code string and the parsed
     * talkie, or null when the status is not OK or data is absent.
     */
    private Pair<String, TalkieInfo> getStringTalkieInfoPair(JSONObject postData) {
        String url = YDURL.GROUP_TALK.SINGLE.getUrl();
        YDHttpResponse httpResp = FeloHttpUtil.post(url, postData.toJSONString());
        if (httpResp.isJsonStatusCodeOk()) {
            JSONObject dataObj = httpResp.getJsonResult().getJSONObject("data");
            if (dataObj != null) {
                TalkieInfo g = new TalkieInfo(dataObj);
                return new Pair<>(httpResp.getJsonStatusCode2(), g);
            }
        }
        return new Pair<>(httpResp.getJsonStatusCode2(), null);
    }

    @Override
    public void onTalkieEvent(final JSONArray talkieIds) {

        if (talkieIds == null) {
            return;
        }

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                for (int i = 0; i < talkieIds.size(); i++) {
                    String talkieId = talkieIds.getString(i);
                    Pair<String, TalkieInfo> result = getTalkInfoByTalkieId(talkieId);
                    TalkieInfo talkieInfo = result.second;
                    if (result.second != null) {
                        activeTalkies.put(talkieInfo.getSessionId(), talkieInfo);
                        // Replaces the current talkie whenever the event's session equals the
                        // current session id, carrying the old microphone state onto the fresh
                        // object (0 if there was none).
                        if (talkieInfo.getSessionId().equals(currentTalkieSessionId) && ((currentTalkieInfo != null && currentTalkieInfo.getTalkieId().equals(talkieInfo.getTalkieId())) || talkieInfo.getSessionId().equals(currentTalkieSessionId))) {
                            int microphoneState = currentTalkieInfo != null ? currentTalkieInfo.getMicrophoneState() : 0;
                            currentTalkieInfo = talkieInfo;
                            currentTalkieInfo.setMicrophoneState(microphoneState);
                        }
                        NotificationCenter.post("NOTIFICATION_TALKIE_STATE_CHANGE", new Object[]{talkieInfo.getSessionId(), talkieInfo});
                    } else {
                        // The talkie no longer exists on the server, so every session entry still
                        // holding its id is dropped; ConcurrentHashMap allows removal while
                        // iterating, and remove(key, value) leaves an entry that was replaced
                        // meanwhile.
                        for (Map.Entry<String, TalkieInfo> entry : activeTalkies.entrySet()) {
                            if (talkieId.equals(entry.getValue().getTalkieId())) {
                                activeTalkies.remove(entry.getKey(), entry.getValue());
                            }
                        }
                        if (currentTalkieInfo != null && talkieId.equals(currentTalkieInfo.getTalkieId())) {
                            currentTalkieInfo = null;
                            // The notification carries the current session id with a null talkie,
                            // so listeners can tell that the current talkie ended.
                            NotificationCenter.post("NOTIFICATION_TALKIE_STATE_CHANGE", new Object[]{currentTalkieSessionId, null});
                        }
                    }
                }
            }
        });
    }

    @Override
    public ConcurrentHashMap<String, TalkieInfo> getActiveTalkies() {
        // Returns the live map itself, so callers see later updates and their changes affect this
        // model.
        return activeTalkies;
    }

}
