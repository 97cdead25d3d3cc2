package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Point;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.UIAppLinkInfo;
import im.xinda.youdu.sdk.item.UILinkInfo;
import im.xinda.youdu.sdk.item.UITextInfo;
import im.xinda.youdu.sdk.item.UITipInfo;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.ClickObserver;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.SpannableStringParser;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.TimeUtils;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.widget.ChatMenuPopup;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener, ChatMenuPopup.MenuSelectListener {

    private final Context context;
    private List<ChatMsgInfo> list;
    private int nameColor;
    private boolean isMultiSelected;
    private boolean isCreateTask;
    private HashSet<Long> selectedMsgSet;

    private final HashMap<Integer, RecyclerView.ViewHolder> viewHolders = new HashMap<>();

    // type=Chat,表示是聊天详情界面
    // type=App, 表示是应用聊天界面
    // type=FileTransfer, 表示是文件传输界面
    private Type type = Type.Chat;

    private boolean timeThemeWhite = false;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setId((int) list.get(position).getSendId());

        if (holder instanceof MViewHolder) {
            setData((MViewHolder) holder, position);
        } else if (holder instanceof TipViewHolder) {
            TipViewHolder tipViewHolder = (TipViewHolder) holder;
            ChatMsgInfo info = list.get(position);
            boolean showLine = info.getUiTipInfo().getType() == 1;

            tipViewHolder.leftLine.setVisibility(showLine ? View.VISIBLE : View.GONE);
            tipViewHolder.rightLine.setVisibility(showLine ? View.VISIBLE : View.GONE);
            tipViewHolder.leftLine.setBackgroundResource(timeThemeWhite ? R.color.white_40 : R.color.black_10);
            tipViewHolder.rightLine.setBackgroundResource(timeThemeWhite ? R.color.white_40 : R.color.black_10);
            tipViewHolder.name.setBackgroundResource(timeThemeWhite ? R.drawable.chat_hint_white : R.drawable.chat_hint_black);
            tipViewHolder.name.setTextColor(timeThemeWhite ? 0xFF000000 : 0xFFFFFFFF);

            if (info.getUiTipInfo().getType() == 0) {
                tipViewHolder.name.setText(TimeUtils.getTimeStringForChat(info.getSendTime()));
            } else if (info.getUiTipInfo().getType() == 3 && info.isReEditable()
                    && YDApiClient.INSTANCE.getModelManager().getCollectionModel().getReEditText(info.getMsgId()) != null) {
                // 撤回的消息，且可以被再次编辑
                setReEditTips(tipViewHolder.name, info.getSessionId(), info.getMsgId(), info.getUiTipInfo().getTips(), position);
            } else {
                UITipInfo uiTipInfo = info.getUiTipInfo();
                UILinkInfo linkInfo = uiTipInfo.getLinkInfo();
                if (linkInfo != null) {
                    SpannableStringBuilder stringBuilder = new SpannableStringBuilder(uiTipInfo.getTips());
                    SpannableStringParser spannableStringParser = new SpannableStringParser();
                    spannableStringParser.changeForLink(context, uiTipInfo.getTips(), stringBuilder, uiTipInfo.getLinkInfo());
                    tipViewHolder.name.setText(stringBuilder);
                    tipViewHolder.name.setMovementMethod(isMultiSelected ? null : LinkMovementMethod.getInstance());
                } else {
                    tipViewHolder.name.setText(uiTipInfo.getTips());
                    tipViewHolder.name.setMovementMethod(null);
                }
            }

        } else if (holder instanceof LinkViewHolder) {
            setLinkViewHolder((LinkViewHolder) holder, position, list.get(position));
        } else if (holder instanceof MultiLinkViewHolder) {
            setMultiLinkViewHolder((MultiLinkViewHolder) holder, position, list.get(position));
        } else if (holder instanceof HelperViewHoler) {
            setHelperViewHoder((HelperViewHoler) holder, position, list.get(position));
        } else if (holder instanceof EmailViewHolder) {
            setEmailViewHolder((EmailViewHolder) holder, position, list.get(position));
        } else if (holder instanceof TightLinkViewHolder) {
            setTightLInkViewHolder((TightLinkViewHolder) holder, position, list.get(position));
        } else if (holder instanceof ChannelTextViewHolder || holder instanceof ChannelImageViewHolder || holder instanceof ChannelTextImageViewHolder) {
            ChatMsgInfo msgInfo = list.get(position);
            ChannelViewHolder viewHolder = (ChannelViewHolder) holder;
            setChannelData(viewHolder, position, msgInfo);
        }
    }


    private void setChannelData(ChannelViewHolder viewHolder, int position, ChatMsgInfo chatMsgInfo) {
        setChannelCommonData(viewHolder, chatMsgInfo);
        int msgType = chatMsgInfo.getMsgType() < 100 ? chatMsgInfo.getMsgType() : chatMsgInfo.getMsgType() - 100;

        switch (msgType) {
            case 0:
                setTextViewHolderForChannel((ChannelTextViewHolder) viewHolder, position, chatMsgInfo);
                break;
            case 1:
                setImageViewHolderForChannel((ChannelImageViewHolder) viewHolder, position, chatMsgInfo);
                viewHolders.put(position, viewHolder);
                break;
            case 5:
                setTextImageViewHolderForChannel((ChannelTextImageViewHolder) viewHolder, position, chatMsgInfo);
                viewHolders.put(position, viewHolder);
                break;
        }
        viewHolder.initReactionWithReactions(chatMsgInfo, YDApiClient.INSTANCE.getModelManager().getReactionModel().getReactionsFromCache(chatMsgInfo.getSessionId(), chatMsgInfo.getMsgId()));
        viewHolder.initCommentCounts(chatMsgInfo, YDApiClient.INSTANCE.getModelManager().getChannelModel().getCommentCountsFromCache(chatMsgInfo.getSessionId(), chatMsgInfo.getMsgId()));

        if (viewHolder.chatSelectedView != null) {
            viewHolder.setChatSelectedView(chatMsgInfo);
        }

    }

    private void setImageViewHolderForChannel(ChannelImageViewHolder imageViewHolder, int position, ChatMsgInfo msgInfo) {
        imageViewHolder.img.setTag(R.id.tag_first, msgInfo);
        Point size = ImagePresenter.countUIChatSize(msgInfo.getUiImageInfo().getWidth(), msgInfo.getUiImageInfo().getHeight());
        ViewGroup.LayoutParams layoutParams = imageViewHolder.img.getLayoutParams();
        layoutParams.width = size.x;
        layoutParams.height = size.y;
        if (size.x == 0 || size.y == 0) {
            layoutParams.width = layoutParams.height = Utils.dip2px(context, 100.0f);
        }
        imageViewHolder.img.setLayoutParams(layoutParams);

        if (msgInfo.getMsgState() == MessageInfo.MsgState.MSG_PENDING.getValue()) {
            imageViewHolder.precent.setVisibility(View.VISIBLE);
            imageViewHolder.precent.setText(msgInfo.getUiImageInfo().getPercent() + "%");
        } else {
            imageViewHolder.precent.setVisibility(View.GONE);
        }

        ImageLoader.getInstance().loadImage(imageViewHolder.img, msgInfo.getUiImageInfo().getId(), msgInfo.getUiImageInfo().isGif(), ImageLoader.Flag.CHAT);
    }

    private void setTextImageViewHolderForChannel(ChannelTextImageViewHolder textImageViewHolder, int position, ChatMsgInfo msgInfo) {
        boolean translationOnly = YDApiClient.INSTANCE.getModelManager().getSettingModel().showTranslationOnly();
        displayImageTextViewHolderForChannel(textImageViewHolder, msgInfo, false);
        textImageViewHolder.hideTranslate();

        if (!msgInfo.isMine() && msgInfo.translatable()) {
            //如果文本内容全是 emoji 或链接，则不需要展示翻译
            if (msgInfo.isAllEmojiOrLinks() || !YDApiClient.INSTANCE.getModelManager().getSettingModel().isAutoTranslate(msgInfo.getSessionId())) {
                textImageViewHolder.hideTranslate();
                textImageViewHolder.hideTranslateLoading();
                return;
            }
            //如果还没有翻译内容，则请求翻译
            if (StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo().getContent()) && StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo(1).getContent()) && StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo(2).getContent())) {
                textImageViewHolder.showTranslateLoading();
                textImageViewHolder.hideTranslate();
                YDApiClient.INSTANCE.getModelManager().getTranslateModel().translateMsgInfo(msgInfo, new TaskCallback<Pair<Integer, UITextInfo>>() {
                    @Override
                    public void onFinished(Pair<Integer, UITextInfo> result) {
                        if (!itemRefreshable(msgInfo)) {
                            return;
                        }

                        ChatMsgInfo tagMsgInfo = (ChatMsgInfo) textImageViewHolder.ll.getTag(R.id.tag_first);
                        if (result.first == 0 && result.second == null) {
                            //翻译失败
                            textImageViewHolder.hideTranslateLoading();
                            return;
                        }

                        if (isSameItem(msgInfo, tagMsgInfo) && result.second != null) {
                            //翻译成功，且返回内容不为空
                            textImageViewHolder.hideTranslateLoading();
                            displayImageTextTranslationForChannel(textImageViewHolder, msgInfo, translationOnly);
                        }
                        notifyView();
                    }
                });
            } else {
                //已有翻译内容，直接展示
                displayImageTextTranslationForChannel(textImageViewHolder, msgInfo, translationOnly);
                textImageViewHolder.hideTranslateLoading();
            }
        }

    }

    private void setChannelCommonData(ChannelViewHolder viewHolder, ChatMsgInfo msgInfo) {
        if (msgInfo.isMine()) {
            switch (msgInfo.getMsgState()) {
                case 1:
                    viewHolder.warn.setVisibility(View.GONE);
                    viewHolder.loading.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    viewHolder.warn.setVisibility(View.VISIBLE);
                    viewHolder.warn.setOnClickListener(this);
                    viewHolder.warn.setTag(R.id.tag_first, msgInfo);
                    viewHolder.loading.setVisibility(View.GONE);
                    break;
                default:
                    viewHolder.warn.setVisibility(View.GONE);
                    viewHolder.loading.setVisibility(View.GONE);
                    break;
            }
        } else {
            viewHolder.name.setVisibility(View.VISIBLE);
            viewHolder.name.setTextColor(nameColor);

            UserInfo userInfo = YDApiClient.INSTANCE.getModelManager().getOrgModel().findUserInfo(msgInfo.getSender());
            if (UserInfo.isOtherEnt(userInfo.getGid())) {
                viewHolder.name.setText(Utils.highlightSuffix(UIModel.getOrgDisplayName(userInfo), "·" + msgInfo.getEntName()));
            } else {
                viewHolder.name.setText(UIModel.getOrgDisplayName(userInfo));
            }
        }

        ImageLoader.getInstance().loadHead(viewHolder.head, msgInfo.getSender());
        viewHolder.head.setTag(R.id.tag_first, msgInfo);
        ClickObserver.add(viewHolder.head, isChatType() ? chatHeadClickAction : appHeadClickAction);

        viewHolder.selected.setVisibility(isMultiSelected ? View.VISIBLE : View.GONE);
        if (isMultiSelected) {
            viewHolder.contain.setOnClickListener(this);
            viewHolder.contain.setTag(R.id.tag_first, msgInfo);
            if (isCreateTask && !msgInfo.canCreateTask()) {
                viewHolder.selected.setImageBitmap(UiUtils.INSTANCE.getBanBitmap());
            } else {
                viewHolder.selected.setImageBitmap(isSelected(msgInfo.getMsgId(), msgInfo.getSendId()) ? UiUtils.INSTANCE.getSelectedBitmap() : UiUtils.INSTANCE.getUnselectedBitmap());
            }
        } else {
            viewHolder.contain.setClickable(false);
        }

        viewHolder.setClickBackground(isMultiSelected);
        viewHolder.hideTranslateLoading();

    }

    private void setTightLInkViewHolder(TightLinkViewHolder holder, int position, ChatMsgInfo chatMsgInfo) {
        UIAppLinkInfo info = (UIAppLinkInfo) chatMsgInfo.getAppLinkInfos().get(0);
        holder.ll.setTag(R.id.tag_first, chatMsgInfo);
        holder.ll.setTag(R.id.tag_second, 0);
        holder.ll.setOnClickListener(this);
        holder.tvTag.setText(info.getTitle());
        holder.tvTitle.setText(info.getSubTitle());
        holder.tvAction.setText(info.getSummary());
    }

    private void setReEditTips(TextView textView, String sessionId, Long msgId, String rawTips, int position) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(rawTips + " ");
        SpannableStringBuilder reEditBuilder = new SpannableStringBuilder(LanguageUtil.getString(R.string.re_edit_msg));
        reEditBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 会话被禁言时不允许再次编辑
                YDApiClient.INSTANCE.getModelManager().getSettingModel().isSessionMute(sessionId, YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getGid(), new TaskCallback<Boolean>() {
                    @Override
                    public void onFinished(Boolean isMute) {
                        if (isMute) {
                            ((BaseActivity) context).showHint(LanguageUtil.getString(R.string.session_mute), false);
                        } else {
                            doReedit(msgId, position);
                        }
                    }
                });
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ContextCompat.getColor(context, R.color.search_high_light));
                ds.setUnderlineText(false);
            }
        }, 0, reEditBuilder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        stringBuilder.append(reEditBuilder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(stringBuilder);
    }

    private void doReedit(Long msgId, int position) {
        NotificationCenter.post("NOTIFICATION_REEDIT_MESSAGE", new Object[]{msgId});
        // 延时移除再次编辑的内容
        TaskManager.getGlobalExecutor().postDelayed(new Task() {
            @Override
            protected void run() throws Exception {
                YDApiClient.INSTANCE.getModelManager().getCollectionModel().removeReEdit(msgId);
            }
        }, 300000L);
        notifyItemChanged(position);
    }

    @Override
    public int getItemViewType(int position) {
        setUnsupportIfNeeded(list.get(position));
        // 文件传输界面中，只有移动端发出的消息显示在自己一侧
        boolean mine = list.get(position).isMine() && (type != Type.FileTransfer || list.get(position).isMobileClientType());
        list.get(position).setIsMine(mine);
        return list.get(position).getMsgType() * 2 + (mine ? 1 : 0);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class EmailViewHolder extends RecyclerView.ViewHolder {

        ImageView selectIV;
        View all;
        LinearLayout contentAll;
        TextView titleTV;
        TextView contentTV;
        TextView tvViewFull;

        public EmailViewHolder(View convertView) {
            super(convertView);
            selectIV = (ImageView) convertView.findViewById(R.id.chat_selected);
            all = convertView.findViewById(R.id.main_ll);
            contentAll = (LinearLayout) convertView.findViewById(R.id.email_all);
            titleTV = (TextView) convertView.findViewById(R.id.email_title_textview);
            contentTV = (TextView) convertView.findViewById(R.id.email_content_textview);
            tvViewFull = (TextView) convertView.findViewById(R.id.tvViewFull);
        }

        public void cancelClickBackground(boolean cancel) {
            contentAll.setBackgroundResource(cancel ? R.drawable.shape_white_border_card_round : R.drawable.selector_white_card);
        }
    }

    class TipViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        View leftLine;
        View rightLine;

        public TipViewHolder(View convertView) {
            super(convertView);
            name = (TextView) convertView.findViewById(R.id.chat_tip_textview);
            leftLine = convertView.findViewById(R.id.chat_tip_left_line);
            rightLine = convertView.findViewById(R.id.chat_tip_right_line);
        }
    }

    public static enum Type {
        Chat,
        App,
        FileTransfer,
        Assistant,
        Channel
    }

    class TightLinkViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout ll;
        private final TextView tvTag;
        private final TextView tvTitle;
        private final TextView tvAction;

        public TightLinkViewHolder(View itemView) {
            super(itemView);
            ll = (LinearLayout) itemView.findViewById(R.id.chat_single_link_content_ll);
            tvTag = (TextView) itemView.findViewById(R.id.chat_single_link_tag);
            tvTitle = (TextView) itemView.findViewById(R.id.chat_single_link_title);
            tvAction = (TextView) itemView.findViewById(R.id.tvLinkAction);
        }
    }

    private boolean isChatType() {
        return type == Type.Chat;
    }


    private boolean isChannelType() {
        return type == Type.Channel;
    }

    private boolean isAppType() {
        return type == Type.App || type == Type.FileTransfer;
    }

    public boolean isSelected(long msgId, long sendId) {
        return selectedMsgSet.contains(toSetId(msgId, sendId));
    }
}
