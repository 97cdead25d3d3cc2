/*
 * Keeps the emoji reactions for each message in an in-memory map keyed by session and message id,
 * backed by a key-value SQLite table and by the server's reaction endpoints. When a message list
 * is shown, stored rows are loaded for keys not yet cached. A background request over the list's
 * message id range then refreshes both the map and the store and posts an update notification.
 * Toggling a reaction edits the cached list in place, sends the matching send or cancel request,
 * and puts the list back in the map. Network and disk work runs on the global executor, and
 * callbacks run on the main executor.
 */
package im.xinda.youdu.sdk.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.datastructure.tables.KVInfo;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.Reaction;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.utils.FeloHttpUtil;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ReactionModel extends YDReactionModel {
    /**
     * Cache from "MESSAGE_REACTION:<session>:<message>" keys to reaction lists. It is a concurrent
     * map because global-executor tasks and callers on other threads read and write it, but the
     * lists it holds are plain ArrayLists that reactionOnMessage edits in place.
     */
    private final ConcurrentHashMap<String, List<Reaction>> reactionMap = new ConcurrentHashMap<>();

    public ReactionModel(ModelManager mgr) {
        super(mgr);
    }

    /**
     * Posts the reaction for one message to the send endpoint on the calling thread. The callback,
     * if given, runs on the main executor and is invoked only when the response's JSON status is
     * OK.
     */
    private void sendReaction(final String sessionId, final long messageId, final String reaction, final TaskCallback<Boolean> callback) {
        JSONObject parameters = new JSONObject();
        parameters.put("sessId", sessionId);
        parameters.put("msgId", messageId);
        parameters.put("content", reaction);
        YDHttpResponse resp = FeloHttpUtil.post(YDURL.REACTION.SEND.getUrl(), parameters.toJSONString());
        if (resp.isJsonStatusCodeOk()) {
            TaskManager.getMainExecutor().post(new Task() {
                @Override
                protected void run() throws Exception {
                    if (callback != null) {
                        callback.onFinished(true);
                    }
                }
            });
        }
    }

    /**
     * Same parameters and callback handling as sendReaction, but against the cancel endpoint.
     */
    private void cancelReaction(final String sessionId, final long messageId, final String reaction, final TaskCallback<Boolean> callback) {
        JSONObject parameters = new JSONObject();
        parameters.put("sessId", sessionId);
        parameters.put("msgId", messageId);
        parameters.put("content", reaction);
        YDHttpResponse resp = FeloHttpUtil.post(YDURL.REACTION.CANCEL.getUrl(), parameters.toJSONString());
        if (resp.isJsonStatusCodeOk()) {
            TaskManager.getMainExecutor().post(new Task() {
                @Override
                protected void run() throws Exception {
                    if (callback != null) {
                        callback.onFinished(true);
                    }
                }
            });
        }
    }

    /**
     * Fetches on the global executor and hands the list to the main executor. The callback is
     * invoked without a null check, so callers must pass one.
     */
    @Override
    public void getReactionsOfMsgFromServer(final String sessionId, final long messageId, final TaskCallback<List<Reaction>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                final List<Reaction> reactions = syncReactionsOfMsgFromServer(sessionId, messageId);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.onFinished(reactions);
                    }
                });
            }
        });
    }

    /**
     * Blocking fetch that returns an empty list when the status is not OK or "data" is absent. The
     * result is persisted but not put into reactionMap; callers that need it cached put it there
     * themselves.
     */
    private List<Reaction> syncReactionsOfMsgFromServer(String sessionId, long messageId) {
        List<Reaction> reactions = new ArrayList<>();
        JSONObject parameters = new JSONObject();
        parameters.put("sessId", sessionId);
        parameters.put("msgId", messageId);
        YDHttpResponse resp = FeloHttpUtil.post(YDURL.REACTION.INFO.getUrl(), parameters.toJSONString());
        if (resp.isJsonStatusCodeOk()) {
            JSONObject infosJObj = resp.getJsonResult().getJSONObject("data");
            if (infosJObj != null) {
                JSONArray reactionsJArray = infosJObj.getJSONArray("reactions");
                for (int i = 0; i < reactionsJArray.size(); i++) {
                    reactions.add(new Reaction(reactionsJArray.getJSONObject(i)));
                }
                // Persisting only happens when "data" was present, so a failed fetch leaves the
                // stored row as it was.
                saveReactionsToLocal(reactions, sessionId, messageId);
            }
        }
        return  reactions;
    }

    /**
     * Range fetch: each entry in the "data" array carries its own sessId, msgId and reactions
     * array, and each entry is cached and stored separately.
     */
    private void getReactionsOfMsgListFromServer(final String sessionId, final long minMessageId, final long maxMessageId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject parameters = new JSONObject();
                parameters.put("sessId", sessionId);
                parameters.put("minMsgId", minMessageId);
                parameters.put("maxMsgId", maxMessageId);
                YDHttpResponse resp = FeloHttpUtil.post(YDURL.REACTION.LIST.getUrl(), parameters.toJSONString());
                if (resp.isJsonStatusCodeOk()) {
                    final JSONArray infosArrayJObj = resp.getJsonResult().getJSONArray("data");
                    if (infosArrayJObj != null) {
                        for (int i = 0; i < infosArrayJObj.size(); i++) {
                            JSONObject msgReactionJObj = infosArrayJObj.getJSONObject(i);
                            JSONArray reactionsJArray = msgReactionJObj.getJSONArray("reactions");
                            List<Reaction> reactions = new ArrayList<>();
                            String curSessionId = msgReactionJObj.getString("sessId");
                            long curMessageId = msgReactionJObj.getLongValue("msgId");
                            for (int j = 0; j < reactionsJArray.size(); j++) {
                                Reaction reaction = new Reaction(reactionsJArray.getJSONObject(j));
                                // Each reaction is stamped with its entry's message and session id
                                // before it is cached and serialized.
                                reaction.setMsgId(curMessageId);
                                reaction.setSessionId(curSessionId);
                                reactions.add(reaction);
                            }
                            // Replaces any cached list for that message, including one that
                            // reactionOnMessage edited locally.
                            reactionMap.put(getMapKey(msgReactionJObj.getString("sessId"), msgReactionJObj.getLongValue("msgId")), reactions);
                            saveReactionsToLocal(reactions, curSessionId, curMessageId);
                        }
                        // A single notification is posted after the whole batch, and only when
                        // "data" was an array.
                        NotificationCenter.post("kREACTION_UPDATE_NOTIFICATION");
                    }
                }
            }
        });
    }

    /**
     * Writes asynchronously as a JSON array under the name "reactions", using the same key as
     * reactionMap so that syncGetFromLocal can look rows up by cache key. The list is serialized
     * when the task runs, not when this method is called.
     */
    private void saveReactionsToLocal(final List<Reaction> reactions, final String sessionId, final long messageId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                KVInfo kvInfo = new KVInfo();
                kvInfo.setName("reactions");
                kvInfo.setKey(getMapKey(sessionId, messageId));
                kvInfo.setValue(JSON.toJSONString(reactions));
                modelMgr.getDataManager().getKVSQLiteManager().saveKVInfo(kvInfo);
            }
        });
    }

    /**
     * Returns immediately on the main thread because the local lookup below is a synchronous
     * SQLite read. The first element's id is sent as minMsgId and the last element's id as
     * maxMsgId, so the list is expected to be in ascending order; for example, messages 100..140
     * give 100 and 140.
     */
    @Override
    public void getReactionsWithMessageInfos(String sessionId, List<MessageInfo> messageInfos) {
        if (TaskManager.isMainThread()) return;
        if (messageInfos == null) return;
        syncGetFromLocal(sessionId, messageInfos);

        if (messageInfos != null && messageInfos.size() > 0) {
            // The server refresh is skipped when either end of the list is null, although
            // syncGetFromLocal tolerates null entries in the middle.
            if (messageInfos.get(0) != null && messageInfos.get(messageInfos.size() - 1) != null) {
                getReactionsOfMsgListFromServer(sessionId, messageInfos.get(0).getMsgId(), messageInfos.get(messageInfos.size() - 1).getMsgId());
            }
        }
    }

    /**
     * Returns the live cached list, so changes to it change the cache. An unknown key gets a fresh
     * empty list that is not stored in the map.
     */
    @Override
    public List<Reaction> getReactionsFromCache(String sessionId, long messageId) {
        String key = getMapKey(sessionId, messageId);
        List<Reaction> reactions = reactionMap.get(key);
        return reactions == null ? new ArrayList<Reaction>() : reactions;
    }

    /**
     * A cached empty list still counts as present, which keeps reactionOnMessage from refetching
     * that message.
     */
    @Override
    public boolean hasReactions(String sessionId, long messageId) {
        return reactionMap.containsKey(getMapKey(sessionId, messageId));
    }

    /**
     * Uses the cached list or fetches one. If an entry with the same content exists
     * (case-insensitive), the current user is toggled in it and the entry is dropped once no users
     * remain; otherwise a new entry is appended with the current user alone. For example,
     * thumbs-up with users {7,9} tapped by user 7 becomes {9} and a cancel request is sent. The
     * callback gets true once the local edit is done, whatever the server replied.
     */
    @Override
    public void reactionOnMessage(final String sessionId, final long messageId, final String reaction, final TaskCallback<Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                List<Reaction> otherReactions;
                if (hasReactions(sessionId, messageId)) {
                    otherReactions = getReactionsFromCache(sessionId, messageId);
                } else {
                    otherReactions = syncReactionsOfMsgFromServer(sessionId, messageId);
                }
                int emojiIndex = containAction(otherReactions, reaction);
                if (emojiIndex != -1) {
                    addOrRemoveUserMember(otherReactions.get(emojiIndex), reaction, sessionId, messageId);
                    if (otherReactions.get(emojiIndex).getUsers().isEmpty()) {
                        otherReactions.remove(emojiIndex);
                    }
                } else {
                    addNewActionToList(otherReactions, sessionId, messageId, reaction);
                }
                // Needed when the list came from the server, because syncReactionsOfMsgFromServer
                // does not cache it.
                saveToMap(otherReactions, sessionId, messageId);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        if (callback != null) {
                            callback.onFinished(true);
                        }
                    }
                });
            }
        });
    }

    /**
     * Handles a pushed reaction change by refetching the message's whole list rather than applying
     * sender and content, then replaces the cache entry and notifies. Only action 0 is also
     * forwarded to the event handler with the sender and content.
     */
    @Override
    public void messageReactionsChange(final String sessionId, final Long messageId, final Long sender, final String content, final Integer action) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                List<Reaction> otherReactions = syncReactionsOfMsgFromServer(sessionId, messageId);
                reactionMap.put(getMapKey(sessionId, messageId), otherReactions);
                if (action == 0) {
                    YDApiClient.INSTANCE.getEventImpl().onMessageReaction(sessionId, messageId, sender, content);
                }
                NotificationCenter.post("kREACTION_UPDATE_NOTIFICATION");
            }
        });
    }

    /**
     * Clears memory only; rows in SQLite remain, and syncGetFromLocal can reload them.
     */
    @Override
    public void clearReactions() {
        reactionMap.clear();
    }

    private void saveToMap(List<Reaction> reactions, String sessionId, long messageId) {
        String key = getMapKey(sessionId, messageId);
        reactionMap.put(key, reactions);
    }

    /**
     * Builds an entry whose only user is the signed-in account's gid, then sends the request
     * synchronously on the calling thread.
     */
    private void addNewActionToList(List<Reaction> otherReactions, String sessionId, long messageId, String content) {
        Reaction reaction = new Reaction();
        reaction.getUsers().add(modelMgr.getAccountInfo().getGid());
        reaction.setContent(content);
        reaction.setSessionId(sessionId);
        reaction.setMsgId(messageId);
        otherReactions.add(reaction);
        sendReaction(sessionId, messageId, content, null);
    }

    /**
     * Whether the current gid is already among the users decides between cancel and send; for
     * example, gid 7 present means it is removed and a cancel request is posted.
     */
    private void addOrRemoveUserMember(Reaction reaction, String content, String sessionId, long messageId) {
        long mid = modelMgr.getAccountInfo().getGid();
        if (reaction.getUsers().contains(mid)) {
            reaction.getUsers().remove(mid);
            cancelReaction(sessionId, messageId, content, null);
        } else {
            reaction.getUsers().add(mid);
            sendReaction(sessionId, messageId, content, null);
        }
    }

    /**
     * Returns the index of the first entry whose content equals emoji ignoring case, or -1. For
     * example, contents ["smile","ok"] with "OK" give 1.
     */
    private int containAction(List<Reaction> oldActions, String emoji) {
        int index = -1;
        for (int i = 0; i < oldActions.size(); i++) {
            if (oldActions.get(i).getContent().equalsIgnoreCase(emoji)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * For example, session "s1" and message 42 give "MESSAGE_REACTION:s1:42"; the same string is
     * the SQLite row key.
     */
    private String getMapKey(String sessionId, long messageId) {
        return String.format("MESSAGE_REACTION:%s:%d", sessionId, messageId);
    }

    /**
     * Loads stored reactions when any of the messages is uncached. The lookup is by every key, so
     * cached lists are also overwritten by stored rows. Exceptions, such as malformed stored JSON,
     * are logged and swallowed so that the caller's server refresh still runs.
     */
    private void syncGetFromLocal(String sessionId, List<MessageInfo> messageInfos) {
        try {
            List<String> keys = new ArrayList<>();
            for (int i = 0; i < messageInfos.size(); i++) {
                if (messageInfos.get(i) != null) {
                    keys.add(getMapKey(sessionId, messageInfos.get(i).getMsgId()));
                }
            }

            // skip the local lookup when every message is already cached
            boolean isAllContains = true;
            for (int i = 0; i < keys.size(); i++) {
                if (!reactionMap.containsKey(keys.get(i))) {
                    isAllContains = false;
                    break;
                }
            }
            if (isAllContains) return;
            List<KVInfo> kvInfos = modelMgr.getDataManager().getKVSQLiteManager().findKVInfos("reactions", keys);
            if (kvInfos != null) {
                for (int i = 0; i < kvInfos.size(); i++) {
                    List<Reaction> reactions = JSON.parseArray(kvInfos.get(i).getValue(), Reaction.class);
                    // The row's key equals the map key because saveReactionsToLocal writes rows
                    // with getMapKey.
                    reactionMap.put(kvInfos.get(i).key, reactions);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
