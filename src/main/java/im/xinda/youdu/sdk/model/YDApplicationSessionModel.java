package im.xinda.youdu.sdk.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.ArrayList;

public abstract class YDApplicationSessionModel {

    /**
     * Notification key whose value equals its name. Listeners match the string, so keep both
     * unchanged.
     */
    public static final String kAppCustomButtonBarUpdated = "kAppCustomButtonBarUpdated";

    /**
     * 助手消息 (S->C)
     */
    public static final String kAssistantHelperMessage = "kAssistantHelperMessage";

    /**
     * 助手点击移动端回复 (C->S)
     */
    public static final String kAssistantHelperOpenMobileView = "kAssistantHelperOpenMobileView";

    /**
     * 添加 app 消息 (S->C)
     */
    public static final String kAddFileAppFirstMessageInfo = "kAddFileAppFirstMessageInfo";

    /**
     * 根据 sessionAppId 查询最新的消息
     *
     * @param sessionId  sessionId
     * @param startId    开始id， 倒序。 < startId
     * @param count      页size
     * @param callback   回调
     */
    public abstract void findNativeMessageInfos(String sessionId, long startId, int count, final TaskCallback<MessageInfo[]> callback);

    /**
     * 根据 sessionAppId 查询最新的消息
     * @param sessionId     sessionId
     * @param startId       开始id， 倒序。 < startId
     * @param count         页size
     * @param callback      回调
     */
    public abstract void findMessageInfos(String sessionId, long startId, long count, final TaskCallback<Pair<Boolean, MessageInfo[]>> callback);

    /**
     * 从自己的服务端获取ButtonsInfo信息(TinyApp的配置信息)
     * @param sessionAppId 例如 app-178
     */
    public abstract void updateCustomJsonIfNeeded(String sessionAppId);

    /**
     * 发送文本消息
     * @param sessionId 会话ID
     * @param text 文本内容
     */
    public abstract void sendText(String sessionId, String text);

    /**
     * 发送图片消息
     * @param sessionId 会话ID
     * @param filePath 本地图片的path
     * @param original 是否是原图
     */
    public abstract void sendImage(String sessionId, String filePath, boolean original);

    /**
     * Sends the local file at filePath into the given session.
     */
    public abstract void sendFile(String sessionId, String filePath);

    /**
     * 根据sessionBarStyle => 1 生成一则快捷消息
     *
     * @param sessionAppId session's appId
     */
    public abstract MessageInfo addFirstMessageInfoByAppDetailIfNeeded(final String sessionAppId);

    /**
     * 未读数设置为0
     * @param sessionId sessionId
     */
    public abstract void pushHasRead(String sessionId);

    /**
     * 生成、调用接口、添加本地消息
     */
    public abstract void requestMessageForClickKey(final String sessionid, final String clickKey, final TaskCallback<Boolean> callback);

    /**
     * Reposts one message by id. logMark is passed through for logging.
     */
    protected abstract void repost(final String sessionId, final long mid, final String logMark);

    /**
     * 获取到自定义 jsonobject
     * @param appId appId
     */
    public abstract JSONObject findCustomButtonJsonObject(String appId);

    /**
     * List form of repost, taking several message ids in one call.
     */
    protected abstract void repost(final String sessionId, final ArrayList<Long> mids, final String logMark);

    /**
     * Resends a message in the session, identified by its mid.
     */
    public abstract void resend(final String sessionId, final long mid);

}
