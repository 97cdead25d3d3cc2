/*
 * Maps one comment-count entry. fastjson also accepts postId for msgId and commentCount for count,
 * so either naming fills the same fields.
 */
package im.xinda.youdu.sdk.item;

import com.alibaba.fastjson.annotation.JSONField;

// 频道消息的评论数, 来自 /v4/channel/comment/count_list 的 data[] 项
public class CommentCountInfo {

    @JSONField(alternateNames = {"postId"})
    private long msgId;

    @JSONField(alternateNames = {"commentCount"})
    private int count;

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
