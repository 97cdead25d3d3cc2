/*
 * One chat message row in the "messages" table. The columns sit between the database markers, and
 * the @Transient fields are kept in memory only. Two factories build an instance from a WCDB
 * Cursor or from an xutils DbModel. Both go through the setters, so setContent recomputes isJson
 * as each row loads, and getBase64Content later uses that flag to choose an encoding. msgState
 * stores MsgState numbers as an int, which isDeleted, setDeleted and isRead compare against.
 */
package im.xinda.youdu.sdk.datastructure.tables;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.tencent.wcdb.Cursor;

import im.xinda.youdu.sdk.item.Reaction;
import im.xinda.youdu.sdk.item.UIFileInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Id;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Transient;
import im.xinda.youdu.sdk.lib.xutils.db.table.DbModel;
import im.xinda.youdu.sdk.model.UIModel;

import java.io.Serializable;
import java.util.List;

@Table(name = "messages")
public class MessageInfo implements Serializable, Cloneable {

    public static final String ADMIN_REVOKE = "adminRevoke";
    public static final String MSGTYPE = "msgType";
    /**
     * The type value that isReceipt checks for.
     */
    public static final int TYPE_RECEIPT = 1000;
    public static final String IMAGE_ID = "id";
    /**
     * These numbers are what the msgState column stores. Changing one would misread rows already
     * saved.
     */
    public enum MsgState {
        MSG_SUCC(0),              // 消息没有失败
        MSG_PENDING(1),           // 消息处理中, 对于接收到的消息就是指未读消息; 发出的消息就是指发送中
        MSG_FAIL(2),              // 消息发送失败, 对于接收到的消息就是指消息已被删除

        MSG_CREATE_SESSION(3),    // 创建一个会话
        MSG_UNREAD(4),            // 未读
        MSG_ISREAD_NOT_SERVER(5), // 已读(本地状态, 如果是这种状态的消息, 不需要向cgi更新已读状态)
        MSG_ISREAD(6),            // 已读(正常状态)

        MSG_DELETED(7),           // 本地删除
        ;

        private final int value;
        private MsgState(int aValue) {
            this.value = aValue;
        }
        public int getValue() {
            return this.value;
        }
    }




    //================= database start ========================
    @Id(column = "id")
    private long id;

    @Column(column = "buin")
    private int buin;

    // 消息sessionId
    @Column(column = "sessionId")
    private String sessionId;

    // 发送者
    @Column(column = "sender")
    private long sender;

    // 消息内容
    @Column(column = "content")
    private String content;

    @Column(column = "msgId")
    private long msgId;

    // 消息发送时间
    @Column(column = "sendTime")
    private long sendTime;

    // 服务注销时间，单位：秒
    @Column(column = "offTime")
    private int offTime;

    // 消息类型
    @Column(column = "type")
    private int type;

    // 消息状态
    @Column(column = "msgState")
    private int msgState;

    //================= database end ========================

    // 消息修改,如重新发送消息,需要记录之前的 id
    @Transient
    private long oldMsgId;

    /**
     * Set only inside setContent and never persisted, so it reflects the last content that passed
     * through that setter.
     */
    @Transient
    private boolean isJson;

    /**
     * Kept in memory only; the getters and setters are the only way it is filled here.
     */
    @Transient
    private List<Reaction> reactions;

    @Transient
    private JSONObject receiptJson;

    /**
     * Matches each column by name, so column order does not matter and unknown columns are
     * skipped. Fields whose columns are absent keep Java defaults (0 or null). A null cursor
     * yields an all-default message rather than null.
     */
    public static MessageInfo createByCursor(Cursor cursor) {

        MessageInfo messageInfo = new MessageInfo();
        if (cursor != null) {
            String tmpName;
            int tmpCount = cursor.getColumnCount();
            for (int i = 0; i < tmpCount; i++) {
                tmpName = cursor.getColumnName(i);
                if ("id".equals(tmpName)) {
                    messageInfo.setId(cursor.getLong(i));
                }
                else if ("buin".equals(tmpName)) {
                    messageInfo.setBuin(cursor.getInt(i));
                }
                else if ("sessionId".equals(tmpName)) {
                    messageInfo.setSessionId(cursor.getString(i));
                }
                else if ("sender".equals(tmpName)) {
                    messageInfo.setSender(cursor.getLong(i));
                }
                else if ("content".equals(tmpName)) {
                    messageInfo.setContent(cursor.getString(i));
                }
                else if ("msgId".equals(tmpName)) {
                    messageInfo.setMsgId(cursor.getLong(i));
                }
                else if ("sendTime".equals(tmpName)) {
                    messageInfo.setSendTime(cursor.getLong(i));
                }
                else if ("type".equals(tmpName)) {
                    messageInfo.setType(cursor.getInt(i));
                }
                else if ("offTime".equals(tmpName)) {
                    messageInfo.setOffTime(cursor.getInt(i));
                }
                else if ("msgState".equals(tmpName)) {
                    messageInfo.setMsgState(cursor.getInt(i));
                }
            }
        }
        return messageInfo;
    }

    /**
     * Same mapping from a DbModel. Each field is set only when isEmpty reports a value, so missing
     * columns leave defaults. dbModel itself must not be null.
     */
    public static MessageInfo createByDbModel(DbModel dbModel) {

        MessageInfo messageInfo = new MessageInfo();

        if (!dbModel.isEmpty("id")) {
            messageInfo.setId(dbModel.getLong("id"));
        }

        if (!dbModel.isEmpty("buin")) {
            messageInfo.setBuin(dbModel.getInt("buin"));
        }

        if (!dbModel.isEmpty("sessionId")) {
            messageInfo.setSessionId(dbModel.getString("sessionId"));
        }

        if (!dbModel.isEmpty("sender")) {
            messageInfo.setSender(dbModel.getLong("sender"));
        }

        if (!dbModel.isEmpty("content")) {
            messageInfo.setContent(dbModel.getString("content"));
        }

        if (!dbModel.isEmpty("msgId")) {
            messageInfo.setMsgId(dbModel.getLong("msgId"));
        }

        if (messageInfo.getMsgId() == 1631836765L){
            Logger.error("");
        }

        if (!dbModel.isEmpty("sendTime")) {
            messageInfo.setSendTime(dbModel.getLong("sendTime"));
        }

        if (!dbModel.isEmpty("type")) {
            messageInfo.setType(dbModel.getInt("type"));
        }

        if (!dbModel.isEmpty("offTime")) {
            messageInfo.setOffTime(dbModel.getInt("offTime"));
        }

        if (!dbModel.isEmpty("msgState")) {
            messageInfo.setMsgState(dbModel.getInt("msgState"));
        }

        return messageInfo;
    }



    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getBuin() {
        return buin;
    }

    public void setBuin(int buin) {
        this.buin = buin;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getSender() {
        return sender;
    }

    public void setSender(long sender) {
        this.sender = sender;
    }

    public String getContent(){
        return content;
    }

    public void setContent(String content) {
        // isJson becomes true when content is null or contains '{'. For example, "{\"a\":1}" gives
        // true and "hello" gives false. A null content still returns null from getBase64Content,
        // because that null check comes first.
        isJson = content == null || content.contains("{");
        this.content = content;
    }

    /**
     * JSON-looking content is returned as Base64 of its bytes in the platform default charset,
     * with NO_WRAP so the output has no line breaks. Any other content is returned unchanged.
     */
    public String getBase64Content() {
        if (this.content == null){
            return null;
        }
        if (isJson){
            return Base64.encodeToString(this.content.getBytes(), Base64.NO_WRAP);
        } else {
            return this.content;
        }
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public int getOffTime() {
        return offTime;
    }

    public void setOffTime(int offTime) {
        this.offTime = offTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getOldMsgId() {
        return oldMsgId;
    }

    public void setOldMsgId(long oldMsgId) {
        this.oldMsgId = oldMsgId;
    }

    public boolean isDeleted(){
        return (msgState == MsgState.MSG_DELETED.getValue());
    }

    /**
     * Changes only the in-memory state; the row is updated only if a caller saves this object.
     */
    public void setDeleted(){
        msgState = MsgState.MSG_DELETED.getValue();
    }

    /**
     * Both read states count, MSG_ISREAD (6) and MSG_ISREAD_NOT_SERVER (5). Every other state,
     * including MSG_UNREAD (4), returns false.
     */
    public boolean isRead(){
        return (msgState == MsgState.MSG_ISREAD.getValue() || msgState == MsgState.MSG_ISREAD_NOT_SERVER.getValue());
    }

    public boolean isJson(){
        return isJson;
    }

    /**
     * Each call converts the whole message through UIModel.toChatMsgInfo before collecting its
     * files, so the work is repeated on every call.
     */
    public List<UIFileInfo> getUIFileInfos() {
        return UIModel.toChatMsgInfo(this).getAllFile();
    }

    public int getMsgState() {
        return msgState;
    }

    public void setMsgState(int msgState) {
        this.msgState = msgState;
    }
    public List<Reaction> getReactions() {
        return reactions;
    }

    public void setReactions(List<Reaction> reactions) {
        this.reactions = reactions;
    }

    public boolean isReceipt() {
        return type == TYPE_RECEIPT;
    }

    public JSONObject getReceiptJson() {
        return receiptJson;
    }

    public void setReceiptJson(JSONObject receiptJson) {
        this.receiptJson = receiptJson;
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the same reactions list and
     * receiptJson object with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
