package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.item.ChatImageInfo;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.IChatMenuItem;
import im.xinda.youdu.sdk.item.UIEmailInfo;
import im.xinda.youdu.sdk.item.UIHelperInfo;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.presenter.MessageViewPresenter;
import im.xinda.youdu.ui.widget.ChatMenuPopup;
import java.util.List;

/**
 * Manages the chat message list: inserting, updating, removing and timestamp-grouping messages,
 * plus the long-press menu and the email and helper card view holders.
 * Message type 4 marks a time / tip item; time items are inserted when messages are more than
 * five minutes (300000 ms) apart.
 */
public class ChatAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener, ChatMenuPopup.MenuSelectListener {

    private final Context context;

    private List<ChatMsgInfo> list;

    private ChatMenuPopup chatMenuPopup;//长摁弹出

    private OnItemClickListener onItemClickListener;

    private boolean isMultiSelected = false;

    private long topTime;

    private long lastTime;

    class EmailViewHolder extends RecyclerView.ViewHolder{
        LinearLayout contentAll;
        View all;
        TextView titleTV;
        TextView contentTV;
        TextView tvViewFull;
        ImageView selectIV;
        public EmailViewHolder(View itemView) {
            super(itemView);
            selectIV=(ImageView)itemView.findViewById(R.id.chat_selected);
            contentAll=(LinearLayout)itemView.findViewById(R.id.email_all);
            all = itemView.findViewById(R.id.main_ll);
            titleTV=(TextView)itemView.findViewById(R.id.email_title_textview);
            contentTV=(TextView)itemView.findViewById(R.id.email_content_textview);
            tvViewFull=(TextView)itemView.findViewById(R.id.tvViewFull);
        }

        public void cancelClickBackground(boolean canClickBackground)
        {
            contentAll.setBackgroundResource(canClickBackground?R.drawable.shape_white_border_card_round: R.drawable.selector_white_card);
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(int type, int position, View v);
    }

    private int getPositionWithChatMsgInfo(ChatMsgInfo chatMsgInfo) {
        for (int i = 0; i < list.size(); i++)
            if (list.get(i) == chatMsgInfo)
                return i;
        return -1;
    }

    @Override
    public boolean onLongClick(View v) {
        if (isMultiSelected)
            return true;
        ChatMsgInfo chatMsgInfo = (ChatMsgInfo) v.getTag(R.id.tag_first);
        int position = getPositionWithChatMsgInfo(chatMsgInfo);
        if (position == -1)
            return true;
        showPopGridMenu(chatMsgInfo);
        return true;
    }


    private void showPopGridMenu(ChatMsgInfo chatMsgInfo) {

        List<IChatMenuItem> menuItems = getChatMenuItems(chatMsgInfo);
        if (chatMenuPopup == null) {
            chatMenuPopup = new ChatMenuPopup(this.context, menuItems, this);
        } else {
            chatMenuPopup.initGridWith(menuItems);
        }

        chatMenuPopup.showChatMenu(chatMsgInfo);
    }

    public void setHelperViewHoder(HelperViewHoler helperViewHoder, int position, ChatMsgInfo chatMsgInfo) {
        UIHelperInfo uiHelperInfo = chatMsgInfo.getUiHelperInfo();
        helperViewHoder.titleTV.setText(uiHelperInfo.getTitle());
        helperViewHoder.mobileTV.setText(uiHelperInfo.getMobile());
        helperViewHoder.mobileTitleTV.setText(uiHelperInfo.getMobileTitle());
        helperViewHoder.qqTV.setText(uiHelperInfo.getQq());
        helperViewHoder.qqTitleTV.setText(uiHelperInfo.getQqTitle());

        helperViewHoder.mobileLl.setOnClickListener(this);
        helperViewHoder.mobileLl.setOnLongClickListener(this);
        helperViewHoder.mobileLl.setTag(R.id.tag_first, chatMsgInfo);

        helperViewHoder.qqLl.setOnClickListener(this);
        helperViewHoder.qqLl.setOnLongClickListener(this);
        helperViewHoder.qqLl.setTag(R.id.tag_first, chatMsgInfo);

        helperViewHoder.adapter.setList(uiHelperInfo.getTitles());
        helperViewHoder.cancelClickBackground(isMultiSelected);
        helperViewHoder.adapter.setOnItemClickListener(s -> {
            if (isMultiSelected) {
                onClick(helperViewHoder.contain);
                return;
            }
            int index = Integer.parseInt(s);
            ActivityDispatcher.gotoYouduWeb(context, (String) uiHelperInfo.getUrls().get(index));
        });
        helperViewHoder.adapter.setOnLongClickListener(view -> onLongClick(helperViewHoder.contain));

        helperViewHoder.recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (Utils.dip2px(context,46f)+1)*uiHelperInfo.getTitles().size()));

        helperViewHoder.recyclerView.setOnLongClickListener(this);

        helperViewHoder.contain.setOnClickListener(this);
        helperViewHoder.contain.setOnLongClickListener(this);
        helperViewHoder.contain.setTag(R.id.tag_first, chatMsgInfo);

        helperViewHoder.selected.setVisibility(isMultiSelected?View.VISIBLE:View.GONE);

        if (isMultiSelected) {
            helperViewHoder.selected.setImageBitmap(isSelected(chatMsgInfo.getMsgId(),chatMsgInfo.getSendId()) ? UiUtils.INSTANCE.getSelectedBitmap() : UiUtils.INSTANCE.getUnselectedBitmap());
        }
    }

    public void setEmailViewHolder(EmailViewHolder emailViewHolder, int position, ChatMsgInfo chatMsgInfo) {
        UIEmailInfo uiEmailInfo = chatMsgInfo.getUIEmailInfo();
        emailViewHolder.titleTV.setText(uiEmailInfo.getTitle());
        emailViewHolder.contentTV.setText(LanguageUtil.getString(R.string.fs_email_from, uiEmailInfo.getSender()));
        emailViewHolder.tvViewFull.setText(LanguageUtil.getString(R.string.open_email));

        emailViewHolder.contentAll.setTag(R.id.tag_first, chatMsgInfo);
        emailViewHolder.contentAll.setTag(R.id.tag_second, position);
        emailViewHolder.contentAll.setOnClickListener(this);
        emailViewHolder.contentAll.setOnLongClickListener(this);
        emailViewHolder.cancelClickBackground(isMultiSelected);

        emailViewHolder.all.setOnClickListener(this);
        emailViewHolder.all.setTag(R.id.tag_first, chatMsgInfo);
        emailViewHolder.all.setTag(R.id.tag_second, position);

        emailViewHolder.selectIV.setVisibility(isMultiSelected?View.VISIBLE:View.GONE);

        if (isMultiSelected) {
            emailViewHolder.selectIV.setImageBitmap(isSelected(chatMsgInfo.getMsgId(),chatMsgInfo.getSendId()) ? UiUtils.INSTANCE.getSelectedBitmap() : UiUtils.INSTANCE.getUnselectedBitmap());
        }
    }

    public long getMaxMessageId() {
        long msgid = 0;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getMsgType() != 4 && list.get(i).getMsgId() > 0) {
                msgid = Math.max(msgid, list.get(i).getMsgId());
            }
        }
        return msgid;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickLisener) {
        this.onItemClickListener = onItemClickLisener;
    }

    /**
     * 添加消息
     */

    private int addMsgInfoToHead(ChatMsgInfo msgInfo) {
        list.add(0, msgInfo);
        notifyItemInserted(0);
        if ((msgInfo.getSendTime() + 300000L) < topTime) {
            topTime = msgInfo.getSendTime();
            addTimeItemToTop(list, msgInfo.getSendTime());
            notifyItemInserted(0);
            return 2;
        }
        return 1;
    }


    public int addMsgInfoToHead(List<ChatMsgInfo> msgInfos) {

        if (msgInfos.size() == 0)
            return 0;

        int addSize = 0;
        //新加的消息
        for (int i = msgInfos.size() - 1; i >= 0; i--) {
            if (!contain(msgInfos.get(i).getMsgId())) {
                addSize += addMsgInfoToHead(msgInfos.get(i));
            }
        }

        if (list.get(0).getMsgType() != 4) {
            topTime = msgInfos.get(0).getSendTime();
            addTimeItemToTop(list, list.get(0).getSendTime());
            notifyItemInserted(0);
            addSize++;
        }
        return addSize;
    }

    public int addMsgInfoToMiddle(int position, ChatMsgInfo chatMsgInfo) {
        list.add(position, chatMsgInfo);
        notifyItemInserted(position);
        //看后面有否有时间如果后面有迭代后面的
        int lastTimePosition = -1;
        for (int index = position + 1; index < list.size(); index++) {
            if (list.get(index).getMsgType() == 4) {
                lastTimePosition = index;
                break;
            }
        }
        for (int i = position - 1; i >= 0; i--) {
            if (list.get(i).getMsgType() == 4) {
                //和前面的消息隔的超过5分钟
                if ((list.get(i).getSendTime() + 300000L) < chatMsgInfo.getSendTime()) {
                    //如果现在的消息和list里时间差距不大,
                    if (lastTimePosition != -1 && ((chatMsgInfo.getSendTime() + 300000L) > list.get(lastTimePosition).getSendTime()) && list.get(lastTimePosition).getMsgType() == 4) {
                        list.remove(lastTimePosition);
                        notifyItemRemoved(lastTimePosition);
                    }
                    addTimeItemTo(list, chatMsgInfo.getSendTime(), position);
                    notifyItemInserted(position);
                    return 2;
                }
                return 1;
            }
        }

        return 1;
    }

    public long getMsgId(int position) {
        if (position < 0) return 0;
        while (position < list.size()) {
            if (list.get(position).getMsgType() != 4) break;
            position++;
        }
        if (position >= list.size())
            return 0;
        return list.get(position).getMsgId();
    }


    public int addMsgInfo(List<ChatMsgInfo> msgInfos, int firstPosition) {
        if (msgInfos.size() == 0) return 0;
        int addSize = 0;

        if (this.list.size() == 0) {
            addMsgInfoToEnd(msgInfos);
            return 0;
        }

        long id = getMsgId(firstPosition);//以前显示的第一个

        for (int i = msgInfos.size() - 1; i >= 0; i--) {
            long msgid = msgInfos.get(i).getMsgId();
            int inPosition = -1;
            if (!contain(msgid)) {
                for (int j = 0; j < this.list.size(); j++) {
                    if (this.list.get(j).getMsgType() == 4) continue;
                    if (this.list.get(j).getMsgId() > msgid) {
                        if (j > 0 && this.list.get(j - 1).getMsgType() == 4) j--;
                        inPosition = j;
                        break;
                    }
                }
                if (inPosition == -1)//已大于最后一条数据
                {
                    addMsgInfoToEnd(msgInfos.get(i));
                } else if (inPosition == 0)//小于第一条
                {
                    addSize += addMsgInfoToHead(msgInfos.get(i));
                } else {
                    int middleSize = addMsgInfoToMiddle(inPosition, msgInfos.get(i));
                    //只统计插在以前显示的第一条之前的消息
                    if (id > msgid) {
                        addSize += middleSize;
                    }
                }
            }
        }


        if (list.get(0).getMsgType() != 4) {
            topTime = msgInfos.get(0).getSendTime();
            addTimeItemToTop(list, list.get(0).getSendTime());
            addSize++;
        }
        return addSize;
    }

    public void addMsgInfoToEnd(ChatMsgInfo msgInfo) {
        list.add(msgInfo);
        notifyItemInserted(list.size() - 1);
        if (list.size() == 0) {
            lastTime = msgInfo.getSendTime();
            topTime = lastTime;
            addTimeItemToTop(list, lastTime);
            notifyItemInserted(0);
        } else {
            if ((msgInfo.getSendTime() - lastTime) > 300000L) {
                lastTime = msgInfo.getSendTime();
                addTimeItemTo(list, lastTime, list.size() - 1);
                notifyItemInserted(list.size() - 2);
            }
        }
    }

    /**
     * 多条消息加到会话末尾，遇到重复消息跳出
     */
    public void addMsgInfoToEnd(List<ChatMsgInfo> msgInfos) {

        if (msgInfos == null) return;

        for (ChatMsgInfo chatMsgInfo : msgInfos) {
            if (contain(chatMsgInfo.getMsgId())) break;
            addMsgInfoToEnd(chatMsgInfo);
        }
    }

    public int addUnreadTip(long lastReadMsgId) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getMsgId() <= lastReadMsgId && list.get(i).getMsgType() != 4 && list.get(i).getMsgId() > 0) {
                ChatMsgInfo chatMsgInfo = new ChatMsgInfo();
                chatMsgInfo.setMsgType(4);
                chatMsgInfo.getUiTipInfo().setTips(LanguageUtil.getString(R.string.above_is_history));
                chatMsgInfo.getUiTipInfo().setType(1);
                chatMsgInfo.setIsMine(true);
                list.add(i + 1, chatMsgInfo);
                notifyItemInserted(i + 1);
                if (list.size() > i + 2 && list.get(i + 2).getMsgType() != 4) {
                    long sendtime = list.get(i + 2).getSendTime();
                    addTimeItemTo(list, sendtime, i + 2);
                    notifyItemInserted(i + 2);
                    return 2;
                }
                return 1;
            }
        }
        return 0;
    }

    /**
     * 更新对应的消息
     *
     * @param succ        是否成功
     * @param msgId       发送成功更新msgid
     */
    public boolean updateForSendMessage(ChatMsgInfo chatMsgInfo, boolean succ, long oldMsgId, long msgId) {

        remove(msgId);

        for (int i = list.size() - 1; i >= 0; i--) {
            if (oldMsgId == (list.get(i).getMsgId())) {
                list.set(i, chatMsgInfo);
                list.get(i).setMsgState(succ ? MessageInfo.MsgState.MSG_SUCC.getValue()
                        : MessageInfo.MsgState.MSG_FAIL.getValue());
                list.get(i).setMsgId(msgId);
                notifyItemChanged(i);
                return true;
            }
        }
        return false;

    }

    /**
     * 更新上传进度（发送）
     */
    public void updateForUpload(long sendId, int percent) {
        for (int position = list.size() - 1; position >= 0; position--) {
            if (list.get(position).getMsgState() == MessageInfo.MsgState.MSG_PENDING.getValue() && sendId == list.get(position).getSendId()) {
                if (list.get(position).getMsgType() == 2) {
                    list.get(position).getUIFileInfo().setPercent(percent);
                } else if (list.get(position).getMsgType() == 1) {
                    list.get(position).getUiImageInfo().setPercent(percent);
                } else if (list.get(position).getMsgType() == 9) {
                    list.get(position).getUiVideoInfo().setPercent(percent);
                }
                notifyItemChanged(position);
            }
        }
    }

    /**
     * 更新下载进度 （接收）
     */
    public void updateForDownload(String fileid, int percent) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).updatePercent(fileid, percent)) {
                if (list.get(i).getMsgType() == 1 || list.get(i).getMsgType() == 5)
                    continue;
                notifyItemChanged(i);
            }
        }
    }

    /**
     * 更新重发消息状态
     *
     * @param msgId   重发的消息id
     */
    public void updateForResend(long msgId, long sendTime) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getMsgState() == MessageInfo.MsgState.MSG_FAIL.getValue() && msgId == list.get(i).getMsgId()) {
                list.get(i).setMsgState(MessageInfo.MsgState.MSG_PENDING.getValue());
                list.get(i).setSendTime(sendTime);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * 更新消息撤回
     *
     * @param chatMsgInfo msgInfo
     */
    public boolean updateForRevocation(ChatMsgInfo chatMsgInfo) {
        int position = getPosition(chatMsgInfo.getMsgId());
        if (position != -1) {
            list.set(position, chatMsgInfo);
            notifyItemChanged(position);
        }
        return position != -1;
    }

    /**
     * 发送消息成功 重发 检测
     *
     * @param msgId 原消息id
     */
    public boolean updateForAutoResend(long msgId) {
        boolean autoResend = false;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getMsgState() == MessageInfo.MsgState.MSG_PENDING.getValue() && msgId == list.get(i).getMsgId()) {
                autoResend = true;
                break;
            }
        }
        return autoResend;
    }

    public boolean updateForReadReceipt(long msgId, int readSize) {
        boolean update = false;
        int position = getPosition(msgId);
        if (position != -1) {
            list.get(position).setReadReceiptSize(readSize);
            list.get(position).setUnreadReceipt(false);
            notifyItemChanged(position);
            update = true;
        }
        return update;
    }

    public void updateForVoiceState(List<Long> msgIdList, List<Boolean> readList) {
        for (int readIndex = 0; readIndex < msgIdList.size(); readIndex++) {
            for (int msgIndex = 0; msgIndex < list.size(); msgIndex++) {
                if (list.get(msgIndex).getMsgId() == msgIdList.get(readIndex)) {
                    list.get(msgIndex).setIsRead(readList.get(readIndex));
                    notifyItemChanged(msgIndex);
                    break;
                }
            }
        }
    }

    /**
     * 删除对应的某条消息
     */
    public void remove(long msgId) {

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getMsgId() == msgId) {
                notifyItemRemoved(i);
                list.remove(i);
                if (i > 0 && list.get(i - 1).getMsgType() == 4) {
                    notifyItemRemoved(i - 1);
                    list.remove(i - 1);
                    if (list.size() > i - 1 && list.get(i - 1).getMsgType() != 4) {
                        long time = list.get(i - 1).getSendTime();
                        addTimeItemTo(list, time, i - 1);
                        notifyItemInserted(i - 1);
                    }
                }
                break;
            }
        }


    }

    private void countTime(List<ChatMsgInfo> chatLists) {
        if (chatLists == null || chatLists.size() <= 0) {
            return;
        }
        lastTime = topTime = chatLists.get(0).getSendTime();
        addTimeItemToTop(list, topTime);
        for (int i = 2; i < chatLists.size(); i++) {
            if (chatLists.get(i).getMsgState() != MessageInfo.MsgState.MSG_FAIL.getValue()) {
                long currTime = chatLists.get(i).getSendTime();
                if (currTime - lastTime > 300000L) {
                    lastTime = currTime;
                    addTimeItemTo(list, currTime, i);
                    i++;
                } else {
                    continue;
                }
            }
        }
    }

    private void addTimeItemToTop(List<ChatMsgInfo> chatLists, long timestamp) {
        addTimeItemTo(chatLists, timestamp, 0);
    }

    private void addTimeItemTo(List<ChatMsgInfo> chatLists, long timestamp, int position) {
        ChatMsgInfo chatMsgInfo = new ChatMsgInfo();
        chatMsgInfo.setMsgType(4);
        chatMsgInfo.setSendTime(timestamp);
        chatMsgInfo.setIsMine(true);
        chatLists.add(position, chatMsgInfo);
    }

    public void setMsgInfos(List<ChatMsgInfo> msgInfos) {
        this.list = msgInfos;
        countTime(msgInfos);
    }


    /**
     * 查询这个消息是否已经存在于集合中
     *
     * @return true  在集合中
     */
    public boolean contain(long msgId) {
        return getPosition(msgId) != -1;
    }

    /**
     * 得到这条消息的索引
     */
    public int getPosition(long msgId) {
        return MessageViewPresenter.getPosition(list, msgId);
    }

    public List<ChatMsgInfo> getListMsgInfo() {
        return list;
    }

    public Pair<List<ChatImageInfo>, Integer> getImageList(int nowPosition, int secondPosition) {
        return UIModel.getImageList(list, nowPosition, secondPosition);
    }

}
