/*
 * Keeps locally sent messages in t_local_msg under one string key that joins the session id and
 * the message id. The constructor packs a MessageInfo's two ids into that key through toLocalId.
 * getSessionId and getMsgId split the key back apart at the separator, and toMessageInfo depends
 * on that round trip to rebuild a MessageInfo.
 */
package im.xinda.youdu.sdk.datastructure.tables;

import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Id;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;

import java.io.Serializable;

// 用于保存本地发送的消息, id的组成为: sessionId://id
@Table(name="t_local_msg")
public class LocalMessageInfo implements Serializable {

    public static final String separator = "://";
    public static final String separator_up = ":/}";


    public static String toLocalId(String sessionId,long id){
        return sessionId + separator + id;
    }

    /**
     * Only content, sender, sendTime, type and the two ids are copied. A later toMessageInfo
     * therefore returns default values for msgState, buin and offTime.
     */
    public LocalMessageInfo(MessageInfo msgInfo){
        setContent(msgInfo.getContent());
        setSender(msgInfo.getSender());
        setSendTime(msgInfo.getSendTime());
        setType(msgInfo.getType());
        setId(msgInfo.getSessionId(),msgInfo.getMsgId());
    }

    public MessageInfo toMessageInfo(){
        MessageInfo msgInfo = new MessageInfo();
        msgInfo.setContent(content);
        msgInfo.setType(type);
        msgInfo.setSessionId(getSessionId());
        // id must contain the separator followed by a number here, because the Long returned by
        // getMsgId is unboxed into setMsgId's long parameter.
        msgInfo.setMsgId(getMsgId());
        msgInfo.setSendTime(sendTime);
        msgInfo.setSender(sender);
        // The rebuilt message uses its msgId as its row id as well.
        msgInfo.setId(msgInfo.getMsgId());

        return msgInfo;
    }

    @Id(column = "id")
    private String id;

    @Column(column = "sender")
    private long sender;

    @Column(column = "content")
    private String content;

    @Column(column = "sendTime")
    private long sendTime;

    @Column(column = "type")
    private int type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setId(String sessionId,long id) {
        setId(toLocalId(sessionId,id));
    }

    public String getSessionId(){
        int pos = id.indexOf(separator);
        if (pos == -1) {
            return null;
        }

        return id.substring(0, pos);
    }

    public long getSender() {
        return sender;
    }

    public void setSender(long sender) {
        this.sender = sender;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getMsgId(){
        int pos = id.indexOf(separator);
        if (pos == -1) {
            return null;
        }

        Long msgId;
        try{
            msgId = Long.parseLong(id.substring(pos + 3));
        } catch (Exception e){
            return null;
        }
        return msgId;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
