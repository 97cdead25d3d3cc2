/*
 * Declares the message-handling contract as a stateless abstract class with no method bodies. It
 * holds string event keys, one numeric error code, and abstract operations that query, delete,
 * send, resend, repost, revoke and track read state for messages grouped under a session id
 * string. Results come back either as return values or through TaskCallback parameters, and some
 * operations offer both, such as the synQueryMsg overload that returns an array and also takes a
 * callback. Protected members are hooks for subclasses and same-package callers, while public ones
 * serve outside code. The class itself enforces no call order.
 */
package im.xinda.youdu.sdk.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.MsgReadInfo;
import im.xinda.youdu.jgapi.PushMsgInfo;
import im.xinda.youdu.sdk.datastructure.tables.Attachment;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.ReceiptInfo;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.PoiInfo;
import im.xinda.youdu.sdk.item.UIReferenceInfo;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class YDMessageModel {
    /**
     * The only numeric constant here. This class never reads it; it is public so callers can
     * compare integer result codes against it.
     */
    public final static int ERROR_CODE_SESSION_MUTE = 1001705;
    /**
     * Each event key's value equals its constant's name, so matching by the literal string and
     * matching by the constant give the same result only while the two stay identical.
     */
    public final static String RECEIVE_NEW_MSG = "RECEIVE_NEW_MSG";
    public final static String RECEIVE_AT_MSG = "RECEIVE_AT_MSG";
    public final static String DELETE_MESSAGE = "DELETE_MESSAGE";

    /**
     * These are separate keys from DELETE_MESSAGE, so code that matches one of them does not match
     * the others.
     */
    public final static String DELETE_SINGLE_MESSAGE = "DELETE_SINGLE_MESSAGE";
    public final static String DELETE_MULTI_MESSAGE = "DELETE_MULTI_MESSAGE";
    public final static String NOTIFICATION_READ_RECEIPT = "NOTIFICATION_READ_RECEIPT";
    public final static String SESSION_DELETE = "SESSION_DELETE";
    public final static String UPLOAD_ATTACHMENT_PROGRESS = "UPLOAD_ATTACHMENT_PROGRESS";
    public static final String NOTIFICATION_SEND_MSG_FAILED_DUE_TO_MUTE = "NOTIFICATION_SEND_MSG_FAILED_DUE_TO_MUTE";
    public static final String NOTIFICATION_UPDATE_SESSION = "NOTIFICATION_UPDATE_SESSION";
    public static final String NONOTIFICATION_REVOCATION_MESSAGE = "NONOTIFICATION_REVOCATION_MESSAGE";
    public static final String NOTIFICATION_REEDIT_MESSAGE = "NOTIFICATION_REEDIT_MESSAGE";
    public static final String NOTIFICATION_UNSUPPORT_TEXT_GET = "NOTIFICATION_UNSUPPORT_TEXT_GET";
    public static final String NOTIFICATION_RETRY_MESSAGE_FROM_TO = "NOTIFICATION_RETRY_MESSAGE_FROM_TO";
    public static final String NOTIFICATION_FILE_NOT_DOWNLOADED_NOR_EXIST = "NOTIFICATION_FILE_NOT_DOWNLOADED_NOR_EXIST";
    public static final String NOTIFICATION_FILE_TOO_LARGE = "NOTIFICATION_FILE_TOO_LARGE";
    public static final String NOTIFICATION_FILE_LENGTH_LIMITED = "NOTIFICATION_FILE_LENGTH_LIMITED";
    public static final String NOTIFICATION_VOICE_IS_READ = "NOTIFICATION_VOICE_IS_READ";
    public static final String NOTIFICATION_VOICE_STATE = "NOTIFICATION_VOICE_STATE";
    public static final String NOTIFICATION_UPLOAD_FAIL = "NOTIFICATION_UPLOAD_FAIL";
    public static final String NOTIFICATION_REPOST_FINISH = "NOTIFICATION_REPOST_FINISH";
    /**
     * Breaks the upper-case naming pattern, but like the others its value is identical to its
     * name.
     */
    public static final String FetchMessageNotification = "FetchMessageNotification";
    public static final String MSG_NOT_IN_SERVER = "MSG_NOT_IN_SERVER";

    /**
     * Protected abstract members can be called by subclasses and by classes in this package, not
     * by code in other packages.
     */
    protected abstract void createAndSendAnnouncement(final String sessionId, final String content, final String type);

    protected abstract void clearLoadMessageId(String sessionId);


    /**
     * Returns a boolean, while the public clearMessageInfo returns nothing, so only package or
     * subclass callers see a result from clearing.
     */
    protected abstract boolean _clearMessageInfo(String sessionId);

    public abstract void deleteMessageInfo(String sessionId, long messageLocalId);


    /**
     * Requires an ArrayList specifically, so a caller holding another List type must copy the ids
     * into an ArrayList first.
     */
    public abstract void deleteMessageInfos(String sessionId, ArrayList<Long> messages);

    /**
     * Both overloads return MessageInfo[] directly. The second also takes a callback whose Pair
     * carries a Boolean with the same array type, so a result can arrive both ways.
     */
    public abstract MessageInfo[] synQueryMsg(String sessionId, long messageLocalId, long messageServerId);

    public abstract MessageInfo[] synQueryMsg(String sessionId, long messageLocalId, long messageServerId, final TaskCallback<Pair<Boolean, MessageInfo[]>> callback);

    /**
     * The two findMessageInfos overloads differ in arity. One takes a local id and a server id and
     * reports Pair<Boolean, MessageInfo[]>. The other takes start, end and an int type and reports
     * a plain array.
     */
    public abstract void findMessageInfos(String sessionId, long messageLocalId, long messageServerId, TaskCallback<Pair<Boolean, MessageInfo[]>> callback);

    public abstract void findMessageInfos(String sessionId, long start, long end, int type, TaskCallback<MessageInfo[]> callback);

    public abstract MessageInfo findMessageInfo(final String sessionId, final long messageId);

    public abstract void findReceiptInfo(String sessionId, long localId, TaskCallback<ReceiptInfo> callback);

    public abstract List<MessageInfo> findFailSendMessageInfos(String sessionId);


    public abstract void findChatRecord(String sessionId, long localId, TaskCallback<List<ChatMsgInfo>> callback);


    public abstract void clearMessageInfo(String sessionId);

    public abstract void onReceiveReadReceipt(final long userId, final String sessionId, final long maxId, final long deviceTime);

    protected abstract void pushReadReceiptToServerIfNeed();

    /**
     * The push entry points take the jgapi push types and are protected, so only package code or
     * subclasses can feed pushes in.
     */
    protected abstract void receiveNewMessagePush(PushMsgInfo info);

    protected abstract void receiveMsgReadPush(MsgReadInfo info);

    public abstract JSONObject getUnsupportMessageTypeText();

    protected abstract void resendUnDone();

    public abstract void repost(String destSid, ArrayList<Long> messages, String postTip);

    public abstract void repost(String destSid, long message, String postTip);


    public abstract void setIsReadAndPushToServer(String sessionId, List<Long> messageIds);

    public abstract void readReceiptMessages(final String sessionId, final List<Long> messageIds, final TaskCallback<Boolean> callback);

    public abstract void updateReceiptStatus();

    protected abstract void sendMessage(MessageInfo message);

    protected abstract void sendMessageWithJsonObject(String sessionId, JSONObject msg);

    /**
     * The at-user list is a generic varargs parameter, so each call builds a Pair array and
     * callers get an unchecked generic-array warning. A call with only a session and text resolves
     * to the two-argument sendText, because Java tries fixed-arity overloads before varargs ones.
     */
    public abstract void sendText(String sessionId, String text, Pair<Long, String>... atUser);

    public abstract void sendText(String sessionId, String text, UIReferenceInfo referenceInfo, Pair<Long, String>... atUser);

    public abstract void sendText(String sessionId, String text);

    public abstract void sendFileWithMessageAttachmentId(String sessionId, long attachmentId);

    public abstract void sendImages(String sessionId, List<String> images, boolean origin);

    public abstract void sendImage(String sessionId, String image, boolean origin);

    public abstract void sendAudio(String sessionId, String path, int duration);

    public abstract void sendVideo(String sessionId, String path);

    public abstract void sendFile(String sessionId, String filePath);

    public abstract void sendLocation(String sessionId, PoiInfo location, int zoom, String image);

    public abstract void sendSticker(String sessionId, String stickerId);

    /**
     * The callback carries a nested Pair: an Integer plus two lists of strings.
     */
    public abstract void sendSms(String sessionId, List<String> numbers, String content, String resource, TaskCallback<Pair<Integer, Pair<List<String>, List<String>>>> callback);

    public abstract void sendFileRecvDoneMsg(final String sessionId, Attachment attachment);

    public abstract boolean pullSingleMsgState(String sessionId, long messageLocalId);

    /**
     * 批量查询idList消息中未读群成员以及已读群成员
     *
     * @param sessionId
     * @param msgIdList
     */
    public abstract void pullMultiMessageState(String sessionId, List<Long> msgIdList);

    /**
     * Unlike pullMultiMessageState, this returns a List<Boolean> instead of void. How its entries
     * line up with msgIdList is decided by the implementation.
     */
    public abstract List<Boolean> pullMultiMessageState1(String sessionId, List<Long> msgIdList);

    /**
     * The declared return type is the concrete HashMap, keyed by string, and each value holds two
     * lists of ids.
     */
    public abstract HashMap<String, Pair<List<Long>, List<Long>>> getAtMsgList();

    /*
     * revocation 消息撤回
     * */
    public abstract void revocation(final String sessionId, final long messageId, final boolean isRedit);

    public abstract void revocationByNetwork(final String sessionId, final long messageId, final boolean isRedit);

    /**
     * resend identifies the message by session and id. resendWithRequestId also passes the earlier
     * request id alongside the earlier message id.
     */
    public abstract void resend(final String sessionId, final long messageId);

    public abstract void resendWithRequestId(final String sessionId, final String previousRequestId, final long previousMessageId);

    public abstract void uploadFileToNetDisk(String fileName, final String path, final TaskCallback<JSONObject> callback);

    public abstract void uploadFileToSessionSpace(String sessionId, final String path, final TaskCallback<JSONObject> callback);

    public abstract void uploadImageOnly(String image, final boolean origin, final TaskCallback<Pair<String, Integer>> callback);

    public abstract void setHotContact(final List<MessageInfo> chatMsgInfos);
}
