/*
 * Plain holder for a vote's title, id and deadline in a template message. The fields are
 * package-private, so same-package code may set them without the setters.
 */
package im.xinda.youdu.sdk.item;

//模版消息详情 投票详情

public class UIVoteInfo {
     String title; //投票标题
     long voteId; //投票ID
     long deadline; //投票截止日期

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getVoteId() {
        return voteId;
    }

    public void setVoteId(long voteId) {
        this.voteId = voteId;
    }

    public long getDeadline() {
        return deadline;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }
}
