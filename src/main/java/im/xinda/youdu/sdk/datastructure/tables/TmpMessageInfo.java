/*
 * A MessageInfo with the same mapped columns, stored under a separate table name, plus a
 * constructor that copies an existing message.
 */
package im.xinda.youdu.sdk.datastructure.tables;

import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;

// 未发送成功(发送中/失败)的消息, 与 messages 表同列, msgId 为负的本地 id
@Table(name = "t_temp_msg")
public class TmpMessageInfo extends MessageInfo {

    public TmpMessageInfo() {
    }

    /**
     * Copies fields one by one, id included. Any MessageInfo field not listed here is left at its
     * default in the copy.
     */
    public TmpMessageInfo(MessageInfo info) {
        setId(info.getId());
        setBuin(info.getBuin());
        setSessionId(info.getSessionId());
        setSender(info.getSender());
        setContent(info.getContent());
        setMsgId(info.getMsgId());
        setSendTime(info.getSendTime());
        setOffTime(info.getOffTime());
        setType(info.getType());
        setMsgState(info.getMsgState());
    }
}
