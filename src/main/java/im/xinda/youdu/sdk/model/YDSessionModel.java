/*
 * Declares the model's session operations as abstract methods, and names its notification keys as
 * string constants whose values repeat their names. Most network-backed operations report through
 * a TaskCallback, often carrying a Pair of a status or flag with a message or a SessionInfo. Local
 * lookups such as findSessionInfo(String) and findDraftString return their result directly.
 * Protected members such as renew, loginSuccess, clearAtMsg and receiveSessionChangedPush can be
 * reached only from subclasses and this package.
 */
package im.xinda.youdu.sdk.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.PushSessionInfo;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.item.AtMsgInfo;
import im.xinda.youdu.sdk.item.SessionListRequestInfo;
import im.xinda.youdu.sdk.item.UIDepartmentInfo;
import im.xinda.youdu.sdk.item.UIReferenceInfo;
import im.xinda.youdu.sdk.utils.ACache;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.ArrayList;
import java.util.List;

public abstract class YDSessionModel {

    /**
     * Every notification key below is a String whose value equals its constant name, so comparing
     * against the constant or against the literal gives the same result.
     */
    public static final String kLoadSessionStart                         = "kLoadSessionStart";
    public static final String kLoadSessionEnd                           = "kLoadSessionEnd";
    public static final String kPullNewSessionInfo                       = "kPullNewSessionInfo";
    public static final String kSessionInfoList                          = "kSessionInfoList";
    public static final String kSessionModelNotificationName            = "kSessionModelNotificationName";
    public static final String kExitSession                              = "kExitSession";
    public static final String kSessionAdminChange                       = "kSessionAdminChange";
    public static final String kSessionRead                              = "kSessionRead";
    public static final String kSessionMemberChange                      = "kSessionMemberChange";
    public static final String kSessionAdminChangeNotifyCheckMute        = "kSessionAdminChangeNotifyCheckMute";
    public static final String kSessionRightChange                       = "kSessionRightChange";
    public static final String kSessionTitleChange                       = "kSessionTitleChange";
    public static final String kSessionBackgroundChanged                 = "kSessionBackgroundChanged";
    public static final String kRecoverAppSession                        = "kRecoverAppSession";

    /**
     * Result constants in upper case; like the keys above, each value repeats its constant name.
     */
    public static final String CREATE_SINGLE_SESSION_SUCCESS             = "CREATE_SINGLE_SESSION_SUCCESS";
    public static final String CREATE_MULTIPLE_SESSION_SUCCESS           = "CREATE_MULTIPLE_SESSION_SUCCESS";
    public static final String CREATE_APP_SESSION_SUCCESS                = "CREATE_APP_SESSION_SUCCESS";
    public static final String ADD_DRAFT                                 = "ADD_DRAFT";
    public static final String DELETE_SESSION_RESULT                     = "DELETE_SESSION_RESULT";
    public static final String DELETE_MULTI_SESSION_RESULT               = "DELETE_MULTI_SESSION_RESULT";
    public static final String SESSION_IS_NOT_EXIST                      = "SESSION_IS_NOT_EXIST";

    /**
     * The protected constructor means instances come only from subclasses or classes in this
     * package.
     */
    protected YDSessionModel() {

    }

    abstract protected void clearAtMsg();
    abstract public void createSingleSession(long userId);
    /**
     * extra is a varargs String array, so a caller may pass no extra strings, and the method then
     * receives an empty array.
     */
    abstract public void createConversation(final List<Long> memberList, String... extra);
    /**
     * Unlike the other create methods, this one returns the SessionInfo directly and declares a
     * checked Exception, so callers must catch or rethrow it.
     */
    abstract public SessionInfo createSingleSessionIfNotExist(final long userId, String showTime) throws Exception;


    /**
     * The outcome arrives through the callback as a Pair of an Integer and a SessionInfo, not as a
     * return value.
     */
    abstract public void createAppSession(String appId, final TaskCallback<Pair<Integer, SessionInfo>> callback);
    abstract public void createSessionByUiDepartmentInfo(final UIDepartmentInfo departmentInfo, final TaskCallback<Boolean> callback);
    abstract public void createSessionByDeptWithAllMember(long deptId, final TaskCallback<Boolean> callback);
    abstract public void createMutipleSession(final List<Long> memberList, String... extra);

    /**
     * A draft is given per session as text, a UIReferenceInfo and a list of AtMsgInfo. The find
     * methods below return a String, a JSONObject and a JSONArray for the same sessionId.
     */
    abstract public void addDraft(final String sessionId, final String draft, final UIReferenceInfo reference, final List<AtMsgInfo> atList);

    abstract public JSONObject findDraftReference(String sessionId);

    abstract public JSONArray findDraftAtList(String sessionId);

    /**
     * 返回草稿消息的字符串
     * @param sessionId
     * @return
     */
    abstract public String findDraftString(String sessionId);

    /**
     * There are two overloads: this one returns synchronously, while the other delivers the
     * SessionInfo through a callback and takes a boolean flag spelled lastSnycServer.
     */
    abstract public SessionInfo findSessionInfo(String sessionId);
    abstract public void findSessionInfo(String sessionId, boolean lastSnycServer, final TaskCallback<SessionInfo> taskCallback);

    /**
     *
     * @param sessionId
     * 设置"message与session"设置已读
     */
    abstract public void pushHasRead(String sessionId);


    abstract public Pair<String, Integer> findBackground(String sessionId);


    abstract public ACache getAcache();


    /**
     * Adding and removing members share one signature: the session id, a list of user ids, and a
     * callback carrying a Boolean and a String.
     */
    abstract public void pushUpdateMemberForAdd(final String sessionId, final List<Long> toMemberList, final TaskCallback<Pair<Boolean, String>> callback);
    abstract public void pushUpdateMemberForRemove(final String sessionId, final List<Long> toMemberList, final TaskCallback<Pair<Boolean, String>> callback);

    abstract public void pushUpdateTitle(final String sessionId, final String title, final TaskCallback<Pair<Boolean, String>> callback);
    abstract public void pullSessionInfo(final String sessionId, final TaskCallback<SessionInfo> taskCallback);
    /**
     * Takes a long lastSyncId and yields, in one Pair, a list of SessionInfo and a list of
     * MessageInfo.
     */
    abstract public void pullSessionInfos(final long lastSyncId, final TaskCallback<Pair<List<SessionInfo>, List<MessageInfo>>> taskCallback);

    abstract public void findNewestSessions(final TaskCallback<SessionListRequestInfo> callback);


    abstract public void opForSessionDelete(String sessionId);

    /**
     * 通过用户id删除会话
     * @param memberId
     */
    abstract public void renewSessionByMember(String memberId);

    /**
     * 通过appId删除应用
     * @param appId
     */
    abstract public void renewSessionByAppId(String appId);

    /**
     * 清理本地会话列表，处理事件
     */
    abstract public void handleEventList();

    /**
     * renew and loginSuccess are protected, so only subclasses or this package can call them.
     */
    abstract protected void renew(String sessionId);

    abstract protected void loginSuccess();


    abstract public void setBackground(final String sessionId, final String background, final TaskCallback<Boolean> callback);

    abstract public boolean setBackgroundGlobal();
    abstract public void setDefaultBackground(final String sessionId, final String type, final int default_);


    /**
     * 标识删除会话
     * @param sessionId
     */
    abstract public void signSessionDeleted(String sessionId);
    abstract public void deleteSession(String sessionId);
    /**
     * Each entry pairs a session id String with a Long value, unlike deleteSession, which takes
     * the id alone.
     */
    abstract public void deleteSessions(final List<Pair<String, Long>> sessionList);

    /**
     * 删除某条消息、文件、图片等；更新这条消息；更新消息里的各种部件；如输入框状态、@列表、预留信息；更新会话状态
     *
     * @param messageInfo
     */
    abstract protected void updateSessionWithLastMessageInfo(MessageInfo messageInfo);

    /**
     * 对于已经渲染过的消息，要使用这个在回调里拿
     * @param messageId
     * @return
     */
    abstract public MessageInfo findMessageInfo(String messageId);

    /**
     * Both message-id lookups return a primitive long, so neither can signal absence with null.
     */
    abstract public long findMaxShowMsgId(String sessionId);

    /**
     * 用于寻找消息时间分割线更新的。从最老的消息往前数。
     * @param sessionId
     * @return
     */
    abstract public long findNativeFirstMsgId(String sessionId);

    /**
     * 取出最新的
     * @param taskCallback
     */
    abstract public void findNewestSessionsForShare(final TaskCallback<List<SessionInfo>> taskCallback);

    /**
     * taskCallbacks is varargs, so a call may pass no callback at all, and the method then
     * receives an empty array.
     */
    abstract public void pullNewestSessions(boolean isFirst, final TaskCallback<Integer>... taskCallbacks);


    /**
     * Takes raw bytes rather than a decoded object.
     */
    abstract public void onSessionSetNoDisturb(final byte[] data);

    /**
     * 更新会话的群主
     * @param sessionId
     * @param toManagerId
     * @param taskCallback
     */
    abstract public void updateAdmin(final String sessionId, final long toManagerId, final TaskCallback<Pair<Boolean, String>> taskCallback);


    /**
     * Both admin-list methods take an ArrayList<Long> named toAddMemberList, including
     * delAdminList, and report a Boolean and a String.
     */
    abstract public void addAdminList(final String sessionId, final ArrayList<Long> toAddMemberList,  final TaskCallback<Pair<Boolean, String>> callback);
    abstract public void delAdminList(final String sessionId, final ArrayList<Long> toAddMemberList,  final TaskCallback<Pair<Boolean, String>> callback);
    /**
     * 更新会话的套间信息
     * @param sessionId
     * @param isGroup
     * @param taskCallback
     */
    abstract public void updateGroup(String sessionId, boolean isGroup, final TaskCallback<Pair<Boolean, String>> taskCallback);
    /**
     * 更新权限
     * @param sessionId
     * @param right
     * @param taskCallback
     */
    abstract public void updateRight(final String sessionId, final int right, final TaskCallback<Pair<Boolean, String>> taskCallback);
    /**
     * 群主直接解散会话
     * @param sessionId
     */
    abstract public void dismiss(final String sessionId, final TaskCallback<Pair<Integer, String>> taskCallback);
    /**
     * 删除自己的会话
     * @param sessionId
     */
    abstract public void exit(final String sessionId, final TaskCallback<Pair<Integer, String>> taskCallback);



    /**
     * Protected handler that takes a PushSessionInfo from the jgapi layer.
     */
    abstract protected void receiveSessionChangedPush(PushSessionInfo data);

    /**
     * recoverAppSession reports a SessionInfo through its callback, whereas recoverFileApp takes
     * no arguments and returns nothing.
     */
    abstract public void recoverAppSession(final String appId, final TaskCallback<SessionInfo> taskCallback);
    abstract public void recoverFileApp();

}
