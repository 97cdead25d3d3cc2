package im.xinda.youdu.sdk.model;

import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.item.Reaction;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.List;

/**
 * Reaction API on BaseModel. Every message here is addressed by session id plus globalSeqId, never
 * by local id.
 */
public abstract class YDReactionModel extends BaseModel {
    /**
     * reaction 变更时给到UI的通知
     */
    public final static String kREACTION_UPDATE_NOTIFICATION = "kREACTION_UPDATE_NOTIFICATION";

    /**
     * 构造函数。
     *
     * @param manager 管理器
     */
    public YDReactionModel(ModelManager manager) {
        // Only forwards the manager to BaseModel. This class holds no instance state of its own.
        super(manager);
    }

    /**
     * 对某条消息表态
     *
     * @param sessionId      会话id
     * @param globalSeqId    消息的globalSeqId
     * @param encodedEmejoji 要表态的emojji的Encode格式(utf8 encoded String)
     */
    public abstract void  reactionOnMessage(final String sessionId, final long globalSeqId, final String encodedEmejoji, final TaskCallback<Boolean> callback);

    /**
     * 获取所有message的reactions
     *
     * @param sessionId    会话id
     * @param messageInfos message
     */
    public abstract void  getReactionsWithMessageInfos(final String sessionId, final List<MessageInfo> messageInfos);

    /**
     * 获取message的reations（UserIds）
     *
     * @param sessionId   会话id
     * @param globalSeqId globalSeqId
     * @return reaction 列表
     */
    public abstract List<Reaction> getReactionsFromCache(final String sessionId, final long globalSeqId);

    /**
     * 从服务器获取message的reactions
     *
     * @param sessionId   会话id
     * @param globalSeqId globalSeqId
     *
     * @param callback
     */
    public abstract void getReactionsOfMsgFromServer(final String sessionId, final long globalSeqId, TaskCallback<List<Reaction>> callback);

    /**
     * 判断消息是否含有reaction
     *
     * @param sessionId   会话ID
     * @param globalSeqId globalSeqId
     * @return true | false
     */
    public abstract boolean hasReactions(final String sessionId, final long globalSeqId);

    /**
     * 清空reaction缓存
     */
    public abstract void clearReactions();

    /**
     * Boxed Long and Integer parameters accept null, and unboxing a null in an implementation
     * throws NullPointerException. The other methods take primitive long.
     */
    public abstract void messageReactionsChange(String sessionId, Long globalSeqId, Long reactionSeqId, String encodedEmoji, Integer action) ;
}
