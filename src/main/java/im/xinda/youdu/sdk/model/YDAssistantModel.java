package im.xinda.youdu.sdk.model;

import android.util.Pair;

import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.List;

public abstract class YDAssistantModel {

    /**
     * Fixed session id of the assistant conversation, shared by every call here that omits a
     * sessionId.
     */
    public static final String ASSISTANT_SESSIONID = "assistant-10000";

    public static final String kNewLoginQuestion = "kNewLoginQuestion";

    /**
     * 通知有新回复 msgId内容
     */
    public final static String NOTIFICATION_RECEIVER_REPLY_MESSAGE = "NOTIFICATION_RECEIVER_REPLY_MESSAGE";

    public final static String OPEN_MOBILE = "youdu://open_mobile";

    public abstract void initPollData();

    /**
     * Starts polling. stopPollSessionInfo is its counterpart.
     */
    public abstract void pollSessionInfo();

    public abstract void stopPollSessionInfo();

    /**
     * forceRefresh requests an update even when one is not otherwise needed.
     */
    public abstract void updateSessionInfoIfNeeded(boolean forceRefresh);

    /**
     * 根据助手会话查询最新的消息
     * @param startId 开始id， 倒序。< startId
     * @param count 页size
     * @param callback 回调
     */
    public abstract void findNativeMessageInfos(long startId, final int count, final TaskCallback<MessageInfo[]> callback);

    /**
     * 查询消息列表
     * @param startId 开始id， 倒序。< startId
     * @param callback 回调 pair 消息列表，(是否继续加载)
     */
    public abstract void findMessageInfos(long startId, long count, final TaskCallback<Pair<Boolean, MessageInfo[]>> callback);

    /**
     * 设置回复已读
     */
    public abstract void setIsRead();

    /**
     * @param text 文本
     */
    protected abstract void sendMessage(String assistantId, String text);

    /**
     * 发送文本
     * @param text 文本
     */
    public abstract void sendText(final String text);

    /**
     * 发送图片
     * @param imageFilePath imageFilePath
     * @param original original
     */
    public abstract void sendImage(final String imageFilePath, final boolean original);

    /**
     * 发送文件
     * @param filePath filePath
     */
    public abstract void sendFile(final String filePath);

    /**
     * Resends the message with this local id.
     */
    public abstract void resend(final long messageInfoId);

    public abstract String getPathAndDownload(String guid, String fileName);

    /**
     * Reposts the message with this id, tied to the reply identified by replyGuid.
     */
    public abstract void repost(final long messageInfoId, final String replyGuid);

    /**
     * force controls whether the help message is built again.
     */
    public abstract MessageInfo getHelpMessage(boolean force);

    protected abstract void deleteAutoReplyInfo(final long id);

    public abstract List<MessageInfo> getAutoReplyMessages();

}
