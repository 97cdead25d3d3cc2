package im.xinda.youdu.sdk.model;

import android.util.Pair;

import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.item.ChannelInfo;
import im.xinda.youdu.sdk.item.CommentCountInfo;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.List;

/**
 * Extends BaseModel, unlike the other abstract models here, so implementations need a
 * ModelManager.
 */
public abstract class YDChannelModel extends BaseModel {

    /**
     * Subclasses must pass the ModelManager up to BaseModel.
     */
    public YDChannelModel(ModelManager modelMgr) {
        super(modelMgr);
    }

    /**
     * Notification key. Its value equals its name, and listeners match on the string.
     */
    public final static String kNOTIFICATION_CHANNEL_CREATE_SUCCESS = "kNOTIFICATION_CHANNEL_CREATE_SUCCESS";

    /**
     * 评论数结果的通知
     */
    public final static String kCOMMENT_COUNTS_UPDATE_NOTIFICATION = "kCOMMENT_COUNTS_UPDATE_NOTIFICATION";

    /**
     * 分享频道的链接生成
     *
     * @param channelId 频道Id
     */
    public abstract void shareChannel(String channelId,TaskCallback<String> callback);

    /**
     * Returns nothing. Counts are reported through kCOMMENT_COUNTS_UPDATE_NOTIFICATION, the
     * comment-count results notification above.
     */
    public abstract void getCommentCountsWithMessageInfos(String channelId,List<MessageInfo> messageInfos);

    /**
     * Takes the channel from local data when possible, otherwise from the server. The result
     * arrives through the callback.
     */
    public abstract void getChannelInfoFromLocalOrServer(String channelId, final TaskCallback<ChannelInfo> callback);

    /**
     * Uses the same sessionId and lastMessagePostId key as hasCommentCounts, which can be checked
     * before reading the cache.
     */
    public abstract CommentCountInfo getCommentCountsFromCache(String sessionId,long lastMessagePostId);

    public abstract boolean hasCommentCounts(String sessionId,long lastMessagePostId);

    /**
     * 获取channelId
     * @param proofInfo  验证信息
     * @param callback 回调
     */
    public abstract void getChannelInfoByUUID(String proofInfo, final TaskCallback<Pair<Object, Boolean>> callback);

    /**
     * 通过子频道Id（yd10001，yd10002，yd10003），找到sdk 全局的channelId(yd-xxx)
     * 和子频道的标题（yd10001，yd10002，yd10003）
     * @param commentSessionId channelId
     * @param callback callback
     */
    public abstract void getChannelByCommentSessionId(String commentSessionId, TaskCallback<Pair<String, String>> callback);

    /**
     * 删除评论
     * @param sessionId sessionId
     * @param topicId topicId
     */
    public abstract Integer revokeTopic(String sessionId,long topicId);

    /**
     * 订阅频道
     * @param channelId channelId
     * @param completionCallback 完成的callback
     */
    public abstract void subscriptChannel(final String channelId, final TaskCallback<Pair<Integer, String>> completionCallback);

    /**
     * 取消订阅频道
     * @param channelId channelId
     * @param completionCallback 完成的callback
     */
    public abstract void unsubscriptChannel(final String channelId, final TaskCallback<Pair<Integer, String>> completionCallback);

    /**
     * 加入频道
     * @param channelId channelId
     * @param callback callback
     */
    public abstract void joinChannel(final String channelId,final TaskCallback<Boolean> callback);


    /**
     * 打开频道发帖界面
     * @param channelId channelId
     * @param replyId replyId
     * @param callback callback
     */
    public abstract void openChannelPost(final String channelId, final long replyId,final TaskCallback<String> callback);

    /**
     * 创建频道
     * @param name name
     * @param description description
     * @param avatar 头像字符串
     * @param folders folders
     */
    public abstract void createChannel(final String name, final String description, final String avatar, final int folders);

    /**
     * 修改频道的头像
     * @param channelId channelId
     * @param avatar avatar
     */
    public abstract void updateChannelHead(final String channelId, final String avatar);


    /**
     * Both title and name are sent. The callback receives a Boolean and a String as a pair.
     */
    public abstract void updateChannelTitle(final String channelId, final String title, final String name,TaskCallback<Pair<Boolean ,String>> taskCallback);    //更新频道标题。


}
