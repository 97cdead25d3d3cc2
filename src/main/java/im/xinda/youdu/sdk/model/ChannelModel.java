/*
 * Implements the channel operations of YDChannelModel by posting JSON requests to the channel
 * endpoints through FeloHttpUtil. Most of them run inside tasks on the global executor and hand
 * their results to TaskCallback instances on the main executor. Comment counts per message go from
 * the server into the in-memory postCountMap and are also written to the KV table under the name
 * "comment_counts", so reads are served from memory first, then from the database, then refreshed
 * from the server. Channel details are cached in the KV table in the same way under the name
 * "CHANNEL". Several calls turn a returned session id into a SessionInfo through the session model
 * before they answer the caller.
 */
package im.xinda.youdu.sdk.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.datastructure.tables.KVInfo;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChannelInfo;
import im.xinda.youdu.sdk.item.CommentCountInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.FeloHttpUtil;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelModel extends YDChannelModel {

    public ChannelModel(ModelManager modelMgr){
        super(modelMgr);
    }

    /**
     * Cache of comment counts keyed by getMapKey, for example "COMMENT_COUNT:s1:42". It is a
     * concurrent map because executor tasks write to it while hasCommentCounts and
     * getCommentCountsFromCache read it from the caller's thread. This class only adds or replaces
     * entries and never removes them.
     */
    private final ConcurrentHashMap<String, CommentCountInfo> postCountMap=new ConcurrentHashMap<>();
    /**
     * Wall-clock time in milliseconds of the last accepted createChannel call; the starting value
     * of zero lets the first call through.
     */
    private long lastCreate = 0L;

    @Override
    public void createChannel(final String avatarFilePath, final String title, final String description, final int mode) {
        // ignore repeated create requests within 5 seconds
        if (System.currentTimeMillis() - lastCreate < 5000) {
            return;
        }
        // The time is stamped before the request is sent. A second call inside the window is
        // therefore dropped even if the first request is still running or later fails. Example:
        // calls at t=1000 and t=4000 mean the second is dropped; a call at t=6500 is accepted.
        lastCreate = System.currentTimeMillis();
        // The avatar is not part of this body; it is uploaded separately once the server has
        // returned the new channel's session id.
        final JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("description", description);
        json.put("mode", mode);

        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {

                YDHttpResponse response = FeloHttpUtil.post(YDURL.CHANNEL.CREATE.getUrl(), json.toJSONString());

                // When the status is not OK or data is missing, nothing is posted, so listeners of
                // the success notification hear nothing in that case.
                if (response.isJsonStatusCodeOk()) {
                    JSONObject dataJson = response.getJsonResult().getJSONObject("data");
                    if (dataJson != null) {
                        // The new channel is identified by data.channel.sessionId, and the
                        // matching SessionInfo is obtained through the session SQLite manager's
                        // pullSession.
                        String sessionId = dataJson.getJSONObject("channel").getString("sessionId");
                        SessionInfo sessionInfo = modelMgr.getDataManager().getSessionSQLiteManager().pullSession(sessionId);
                        modelMgr.getDataManager().synSaveOrUpdate(sessionInfo);// 先快速入库

                        // The avatar path is parsed as a Uri and decoded to a Bitmap on this
                        // thread. The upload itself runs as another global-executor task through
                        // setChannelAvatar, so it may finish after the notification below.
                        if (!StringUtils.isEmptyOrNull(avatarFilePath)) {
                            Bitmap bitmap = ImagePresenter.getBitmap(YouduSDK.getContext(), Uri.parse(avatarFilePath));
                            setChannelAvatar(sessionId, bitmap);
                        }

                        // The boolean argument is true only when a SessionInfo was obtained; the
                        // session itself follows as the next argument and may be null.
                        NotificationCenter.post("kNOTIFICATION_CHANNEL_CREATE_SUCCESS", sessionInfo != null, sessionInfo);
                        YDApiClient.INSTANCE.getEventImpl().onUpdateChannelMember(sessionInfo);
                    }
                }
            }
        });
    }

    @Override
    public void getCommentCountsWithMessageInfos(final String sessionId, final List<MessageInfo> messageInfos) {
        // On the main thread this returns without doing anything, because syncGetFromLocal below
        // queries the KV database synchronously; callers must invoke it from a worker thread.
        if(TaskManager.isMainThread()){
            return;
        }
        if( messageInfos == null){
            return ;
        }

        // Local values are loaded into postCountMap first so that cached reads work at once; the
        // server refresh below then overwrites them and posts kCOMMENT_COUNTS_UPDATE_NOTIFICATION.
        syncGetFromLocal(sessionId, messageInfos);
        // Only the first and last msgIds are sent, as minMsgId and maxMsgId. For example, messages
        // with ids 10, 11 and 15 give the range 10..15. An empty list or a null element at either
        // end skips the server request.
        if (messageInfos != null && messageInfos.size() > 0 && messageInfos.get(0) != null && messageInfos.get(messageInfos.size() - 1) != null) {
            getCommentsOfMsgListFromServer(sessionId, messageInfos.get(0).getMsgId(), messageInfos.get(messageInfos.size() - 1).getMsgId());
        }
    }


    @Override
    public boolean hasCommentCounts(String sessionId, long msgId) {
        // True only after a count for this exact session and msgId has been loaded from the local
        // table or the server; the database is not consulted.
        return postCountMap.containsKey(getMapKey(sessionId,msgId));
    }

    @Override
    public CommentCountInfo getCommentCountsFromCache(String sessionId, long msgId) {
        String mapKey = getMapKey(sessionId, msgId);
        // Returns null when the count is not cached yet. It never starts a load, so
        // getCommentCountsWithMessageInfos has to run first.
        return postCountMap.get(mapKey);
    }

    /**
     * Asks the server for the comment session attached to a channel post, then resolves that
     * session into a SessionInfo through the session model. The callback gets the resolved
     * session's id on the main executor; on failure, or when the session resolves to null, it is
     * not called.
     */
    @Override
    public void openChannelPost(final String channelId, final long msgId, final TaskCallback<String> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject json = new JSONObject();
                json.put("sessionId", channelId);
                json.put("msgId", msgId);

                String commentSessionId = null;
                // sessionId and msgId identify the post; the response field data.commentSessionId
                // names the session that holds its comments.
                YDHttpResponse response = FeloHttpUtil.post(YDURL.CHANNEL.COMMENT.getUrl(), json.toJSONString());
                if (response.isJsonStatusCodeOk()) {
                    JSONObject dataJson = response.getJsonResult().getJSONObject("data");
                    if (dataJson == null) {
                        return;
                    }
                    commentSessionId = dataJson.getString("commentSessionId");
                }
                // commentSessionId stays null when the status is not OK, so this guard also covers
                // the failure path.
                if (!StringUtils.isEmptyOrNull(commentSessionId)) {
                    YDApiClient.INSTANCE.getModelManager().getSessionModel()
                            .findSessionInfo(commentSessionId, true, new TaskCallback<SessionInfo>() {
                                @Override
                                public void onFinished(final SessionInfo value) {
                                    if (value != null) {
                                        TaskManager.getMainExecutor().post(new Task() {
                                            @Override
                                            protected void run() throws Exception {
                                                // The id passed on is taken from the resolved
                                                // SessionInfo rather than from commentSessionId
                                                // directly.
                                                callback.onFinished(value.getSessionId());
                                            }
                                        });

                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * The callback receives data.link on the main executor; when the status is not OK or data is
     * missing, it is not invoked.
     */
    @Override
    public void shareChannel(final String sessionId, final TaskCallback<String> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject json = new JSONObject();
                json.put("sessionId", sessionId);
                YDHttpResponse response = FeloHttpUtil.post(YDURL.CHANNEL.CHANNEL_SHARE.getUrl(), json.toJSONString());
                if (response.isJsonStatusCodeOk()) {
                    JSONObject dataJson = response.getJsonResult().getJSONObject("data");
                    if (dataJson != null) {
                        final String shareLink = dataJson.getString("link");
                        TaskManager.getMainExecutor().post(new Task() {
                            @Override
                            protected void run() throws Exception {
                                callback.onFinished(shareLink);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread and blocks for the whole HTTP round trip. Returns
     * 0 on an OK status and otherwise the server's status code from getJsonStatusCode.
     */
    @Override
    public Integer revokeTopic(final String sessionId, final long msgId) {

        JSONObject json = new JSONObject();
        json.put("sessionId", sessionId);
        json.put("msgId", msgId);

        YDHttpResponse response = FeloHttpUtil.post(YDURL.CHANNEL.CHANNEL_REVOKE.getUrl(), json.toJSONString());

        Integer code = null;
        if (response.isJsonStatusCodeOk()) {
            code = 0;
        } else {
            code = response.getJsonStatusCode();
        }

        return code;
    }

    @Override
    public void subscriptChannel(final String sessionId, final TaskCallback<Pair<Integer /* code */, String /* msg */>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                JSONObject json = new JSONObject();
                json.put("sessionId", sessionId);

                YDHttpResponse response = FeloHttpUtil.post(YDURL.CHANNEL.SUB_CHANNEL.getUrl(), json.toJSONString());

                // The code collapses to 0 or -1. The server's message is passed along in both
                // cases, so on success msg holds whatever getErrorMessage2 yields.
                final int code = response.isJsonStatusCodeOk() ? 0 : -1;
                final String msg = response.getErrorMessage2();
                // callback may be null in this method and in unsubscriptChannel; several other
                // methods in this class call it without a check.
                if (callback != null) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onFinished(new Pair<Integer, String>(code, msg));
                        }
                    });
                }
            }
        });
    }

    @Override
    public void unsubscriptChannel(final String sessionId, final TaskCallback<Pair<Integer /* code */, String /* msg */>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                JSONObject json = new JSONObject();
                json.put("sessionId", sessionId);

                YDHttpResponse response = FeloHttpUtil.post(YDURL.CHANNEL.UNSUB_CHANNEL.getUrl(), json.toJSONString());

                if (response.isJsonStatusCodeOk()) {
                    // On success the local session is removed through opForSessionDelete before
                    // the callback runs, so the caller sees the channel already gone.
                    modelMgr.getSessionModel().opForSessionDelete(sessionId);
                    if (callback != null) {
                        TaskManager.getMainExecutor().post(new Task() {
                            @Override
                            public void run() throws Exception {
                                callback.onFinished(new Pair<Integer, String>(0, ""));
                            }
                        });
                    }
                } else {
                    if (callback != null) {
                        TaskManager.getMainExecutor().post(new Task() {
                            @Override
                            public void run() throws Exception {
                                // The error message is read from the response on the main thread,
                                // when this task runs.
                                callback.onFinished(new Pair<Integer, String>(-1, response.getErrorMessage2()));
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Maps a comment session back to its parent channel. The request sends the id as
     * commentSessionId, and the reply's data.channel supplies the channel's sessionId and title.
     */
    @Override
    public void getChannelByCommentSessionId(final String sessionId, final TaskCallback<Pair<String /* sessionId */, String /* title */>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                JSONObject json = new JSONObject();
                json.put("commentSessionId", sessionId);

                YDHttpResponse response = FeloHttpUtil.post(YDURL.CHANNEL.GET_COMMENT_CHANNEL.getUrl(), json.toJSONString());

                if (response.isJsonStatusCodeOk()) {
                    JSONObject data = response.getJsonResult().getJSONObject("data");
                    if (data != null) {
                        JSONObject chanelJson = data.getJSONObject("channel");
                        final String channelSessionId = chanelJson.getString("sessionId");
                        final String title = chanelJson.getString("title");

                        if (!StringUtils.isEmptyOrNull(channelSessionId)) {
                            YDApiClient.INSTANCE.getModelManager().getSessionModel()
                                    .findSessionInfo(channelSessionId, true, new TaskCallback<SessionInfo>() {
                                        @Override
                                        public void onFinished(final SessionInfo value) {
                                            if (value != null) {
                                                TaskManager.getMainExecutor().post(new Task() {
                                                    @Override
                                                    protected void run() throws Exception {
                                                        // The pair holds the resolved channel's sessionId
                                                        // and the title taken from the response.
                                                        callback.onFinished(new Pair<String, String>(value.getSessionId(), title));
                                                    }
                                                });
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
        });
    }

    /**
     * The first element of the callback's Pair is a ChannelInfo on success, or the status-code
     * string on the "A068" branch. The second element is true only when data.inGroup is set and
     * the session resolves. Other failures produce no callback.
     */
    @Override
    public void getChannelInfoByUUID(final String uuid, final TaskCallback<Pair<Object, Boolean /** true 已添加,false 需要添加 */>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject json = new JSONObject();
                json.put("uuid", uuid);

                YDHttpResponse response = FeloHttpUtil.post(YDURL.CHANNEL.CHANNEL_INFO.getUrl(), json.toJSONString());
                if (response.isJsonStatusCodeOk()) {
                    JSONObject data = response.getJsonResult().getJSONObject("data");
                    if (data != null) {
                        final ChannelInfo channelInfo = new ChannelInfo(data);
                        // When inGroup is set, the session is resolved first so the caller can
                        // open it; if resolving yields null, the callback never runs.
                        if (data.getBooleanValue("inGroup")) {
                            YDApiClient.INSTANCE.getModelManager().getSessionModel()
                                    .findSessionInfo(channelInfo.getSessionId(), true, new TaskCallback<SessionInfo>() {
                                        @Override
                                        public void onFinished(final SessionInfo value) {
                                            if (value != null) {
                                                TaskManager.getMainExecutor().post(new Task() {
                                                    @Override
                                                    protected void run() throws Exception {
                                                        callback.onFinished(new Pair<Object, Boolean>(channelInfo, true));
                                                    }
                                                });

                                            }
                                        }
                                    });
                        } else {
                            TaskManager.getMainExecutor().post(new Task() {
                                @Override
                                protected void run() throws Exception {
                                    callback.onFinished(new Pair<Object, Boolean>(channelInfo, false));
                                }
                            });
                        }
                    }
                } else if ("A068".equals(response.getJsonStatusCode2())) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onFinished(new Pair<Object, Boolean>(response.getJsonStatusCode2(), false));
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts to the same SUB_CHANNEL endpoint as subscriptChannel but answers with a Boolean. It is
     * true only when the request succeeds and the session then resolves to a non-null SessionInfo;
     * false is delivered in every other case.
     */
    @Override
    public void joinChannel(final String sessionId, final TaskCallback<Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject json = new JSONObject();
                json.put("sessionId", sessionId);
                YDHttpResponse response = FeloHttpUtil.post(YDURL.CHANNEL.SUB_CHANNEL.getUrl(), json.toJSONString());
                if (response.isJsonStatusCodeOk()) {
                    YDApiClient.INSTANCE.getModelManager().getSessionModel()
                            .findSessionInfo(sessionId, true, new TaskCallback<SessionInfo>() {
                                @Override
                                public void onFinished(final SessionInfo value) {
                                    TaskManager.getMainExecutor().post(new Task() {
                                        @Override
                                        protected void run() throws Exception {
                                            callback.onFinished(value != null);
                                        }
                                    });
                                }
                            });
                } else {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onFinished(false);
                        }
                    });
                }
            }
        });
    }


    /**
     * Fetches counts for the msgId range from minMsgId to maxMsgId of one session. Each element of
     * data is mapped to a CommentCountInfo, stored in postCountMap under getMapKey(sessionId, its
     * msgId) and persisted through saveCommentCountsToLocal. One notification follows the whole
     * batch, even when the array is empty.
     */
    private void getCommentsOfMsgListFromServer(final String sessionId, final long minMsgId, final long maxMsgId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject json = new JSONObject();
                json.put("sessionId", sessionId);
                json.put("minMsgId", minMsgId);
                json.put("maxMsgId", maxMsgId);

                YDHttpResponse response = FeloHttpUtil.post(YDURL.CHANNEL.COMMENT_LIST_COUNT.getUrl(), json.toJSONString());

                if (response.isJsonStatusCodeOk()) {
                    JSONArray jsonArray = response.getJsonResult().getJSONArray("data");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.size(); i++) {
                            CommentCountInfo countInfo = jsonArray.getObject(i,CommentCountInfo.class);
                            postCountMap.put(getMapKey(sessionId,countInfo.getMsgId() ),countInfo);
                            // Persistence runs as a separate task for each item, so the
                            // notification below may fire before the rows reach the database; code
                            // reacting to it should read the in-memory map.
                            saveCommentCountsToLocal(countInfo, sessionId, countInfo.getMsgId());
                        }
                        NotificationCenter.post("kCOMMENT_COUNTS_UPDATE_NOTIFICATION");
                    }
                }
            }
        });
    }

    /**
     * Writes the channel as JSON under the name "CHANNEL" and the key from getChannelKey, for
     * example "CHANNEL:s1"; syncGetChannelFromLocal reads the same pair back.
     */
    private void saveChannelToLocal(final ChannelInfo channel) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                KVInfo kvInfo = new KVInfo();
                kvInfo.setName("CHANNEL");
                kvInfo.setKey(getChannelKey(channel.getSessionId()));
                kvInfo.setValue(JSON.toJSONString(channel));
                modelMgr.getDataManager().getKVSQLiteManager().saveKVInfo(kvInfo);
            }
        });
    }


    /**
     * Blocking fetch from GET_CHANNEL; on success the result is cached and returned. When the
     * status is not OK or data is missing, it falls back to the locally cached copy, which may be
     * null.
     */
    private ChannelInfo getChannelInfo(String sessionId) {
        JSONObject json = new JSONObject();
        json.put("sessionId", sessionId);
        YDHttpResponse response = FeloHttpUtil.post(YDURL.CHANNEL.GET_CHANNEL.getUrl(), json.toJSONString());
        if (response.isJsonStatusCodeOk()) {
            JSONObject dataJson = response.getJsonResult().getJSONObject("data");
            if (dataJson != null) {
                ChannelInfo channelInfo = new ChannelInfo(dataJson);
                saveChannelToLocal(channelInfo);
                return channelInfo;
            }
        } // 兼容处理本地的

        return syncGetChannelFromLocal(sessionId);
    }


    /**
     * Stores one count as JSON under the name "comment_counts" with the same key format as
     * postCountMap, which lets syncGetFromLocal copy rows back into the map by their stored key.
     */
    private void saveCommentCountsToLocal(final CommentCountInfo info, final String sessionId, final long msgId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                KVInfo kvInfo = new KVInfo();
                kvInfo.setName("comment_counts");
                kvInfo.setKey(getMapKey(sessionId, msgId));
                kvInfo.setValue(JSON.toJSONString(info));
                modelMgr.getDataManager()
                        .getKVSQLiteManager()
                        .saveKVInfo(kvInfo);
            }
        });
    }

    /**
     * Blocking KV lookup that returns null when no channel has been saved for this session.
     */
    private ChannelInfo syncGetChannelFromLocal(String sessionId) {
        KVInfo kvInfo = modelMgr
                .getDataManager()
                .getKVSQLiteManager()
                .findKVInfo("CHANNEL", getChannelKey(sessionId));
        if (kvInfo != null) {
            return new ChannelInfo(JSON.parseObject(kvInfo.getValue()));
        }
        return null;
    }

    /**
     * Loads counts from the KV table into postCountMap only when at least one message in the list
     * has no cached entry; in that case every key of the list is queried at once. Errors are
     * logged and swallowed, leaving the map as it was up to that point.
     */
    private void syncGetFromLocal(String sessionId, List<MessageInfo> messageInfos) {
        try {
            List<String> keyList = new ArrayList<>();
            for (int i = 0; i < messageInfos.size(); i++) {
                keyList.add(getMapKey(sessionId, messageInfos.get(i).getMsgId()));
            }

            // all counts already cached: nothing to load
            boolean needFromLocal = true;
            // Any missing key sets needFromLocal to false and stops the scan, which lets the load
            // go ahead; with an empty list it stays true and the method returns.
            for (String key : keyList) {
                if (!postCountMap.containsKey(key)) {
                    needFromLocal = false;
                    break;
                }
            }

            if (needFromLocal) {
                return;
            }

            List<KVInfo> kvInfoList = modelMgr
                    .getDataManager()
                    .getKVSQLiteManager()
                    .findKVInfos("comment_counts", keyList);
            if (kvInfoList != null) {
                for (int i = 0; i < kvInfoList.size(); i++) {
                    CommentCountInfo info = JSON.parseObject(kvInfoList.get(i).getValue(), CommentCountInfo.class);
                    // The row's key is already in getMapKey format, so it is used directly as the
                    // map key; messages with no stored row simply stay uncached.
                    postCountMap.put(kvInfoList.get(i).key, info);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }


    /**
     * Example: session "s1" and msgId 42 give "COMMENT_COUNT:s1:42". The same string keys both the
     * memory cache and the KV rows, so changing the format would leave previously stored counts
     * unreachable.
     */
    private String getMapKey(String sessionId, long msgId) {
        return String.format("COMMENT_COUNT:%s:%d", sessionId, msgId);
    }

    private String getChannelKey(String sessionId) {
        return String.format("CHANNEL:%s", sessionId);
    }

    /**
     * The upload runs as its own executor task, and no result is reported back to the caller.
     */
    private void setChannelAvatar(final String channelId, final Bitmap bitmap) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                modelMgr.getAvatarModel().uploadChannelAvatar(channelId, bitmap);
            }
        });
    }

    @Override
    public void updateChannelTitle(final String sessionId, final String title,final String description, final TaskCallback<Pair<Boolean /*OR code */, String /* OR msg */>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject json = new JSONObject();
                json.put("sessionId", sessionId);
                json.put("title", title);
                json.put("description", description);

                final YDHttpResponse response = FeloHttpUtil.post(YDURL.CHANNEL.UPDATE_CHANNEL.getUrl(), json.toJSONString());
                // Refreshes and re-caches the channel from the server whatever the update's
                // outcome, and does so before the callback runs. A caller that reads local channel
                // info afterwards therefore sees what the server currently holds.
                getChannelInfo(sessionId);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.onFinished(new Pair<Boolean, String>(response.isJsonStatusCodeOk(), response.getErrorMessage2()));
                    }
                });
            }
        });
    }

    @Override
    public void updateChannelHead(final String sessionId, final String path) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                if (!StringUtils.isEmptyOrNull(path)) {
                    // Unlike createChannel, the path here is passed to ImagePresenter.getBitmap
                    // directly instead of being parsed as a Uri; an empty or null path does
                    // nothing.
                    Bitmap bitmap = ImagePresenter.getBitmap(path);
                    setChannelAvatar(sessionId, bitmap);
                }
            }
        });
    }


    @Override
    public void getChannelInfoFromLocalOrServer(final String sessionId, final TaskCallback<ChannelInfo> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                // The local copy wins, and the server is asked only when nothing is cached.
                // Because getChannelInfo falls back to the local table again, the callback may
                // receive null.
                ChannelInfo channelInfo = syncGetChannelFromLocal(sessionId);
                if (channelInfo == null) {
                    channelInfo = getChannelInfo(sessionId);
                }

                final ChannelInfo finalChannelInfo = channelInfo;
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.onFinished(finalChannelInfo);
                    }
                });
            }
        });
    }


}
