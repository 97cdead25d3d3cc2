package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.UITextInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.ClickObserver;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.SpannableStringParser;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.utils.LinkMovementClickMethod;
import im.xinda.youdu.ui.widget.AsyRoundedImageView;
import im.xinda.youdu.ui.widget.ChatMenuPopup;
import java.util.HashMap;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener, ChatMenuPopup.MenuSelectListener {
    private final Context context;
    private long lastNotifyTime = 0;//最后一次刷新列表的时间
    private int notifiyCount = 0;

    private boolean isMultiSelected = false;
    private int nameColor;
    private final float fontSize;
    private List<ChatMsgInfo> list;
    private int repositionCount = 0;//待重新定位的次数
    private boolean isCreateTask;
    private final HashMap<Integer, RecyclerView.ViewHolder> viewHolders = new HashMap<>();

    private boolean isDefaultReceipt = false;


    public class ImageViewHolder extends MViewHolder {
        public AsyRoundedImageView img;
        TextView precent;

        public ImageViewHolder(View view, boolean isMe) {
            super(view, isMe);
            img = view.findViewById(R.id.img);
            precent = view.findViewById(R.id.upload_textview);
            img.setBorderWidth(1);
            img.setBorderColor(RUtilsKt.getColor(R.color.black_10));
            img.setCornerRadius(24);
            img.setOnClickListener(ChatAdapter.this);
            img.setOnLongClickListener(ChatAdapter.this);
        }

        @Override
        void updateClickBackground(boolean isChecked) {

        }
    }

    class RecordViewHolder extends MViewHolder {
        TextView content, title;
        LinearLayout ll;

        public RecordViewHolder(View view, boolean isMe) {
            super(view, isMe);
            content = view.findViewById(R.id.record_textview);
            ll = view.findViewById(R.id.chat_record_ll);
            title = view.findViewById(R.id.record_title);
            ll.setOnClickListener(ChatAdapter.this);
            ll.setOnLongClickListener(ChatAdapter.this);
        }

        @Override
        void updateClickBackground(boolean isDown) {
            int resId = isMine ? (isDown ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me) :
                    (isDown ? R.drawable.left_chat_bg : R.drawable.selector_chat_other);
            ll.setBackgroundResource(resId);
        }
    }

    class VoipViewHolder extends TextViewHolder {
        LinearLayout ll;
        ImageView icon;

        public VoipViewHolder(View view, boolean isMe) {
            super(view, isMe);
            ll = view.findViewById(R.id.voip_ll);
            icon = view.findViewById(R.id.icon);
            ClickObserver.add(content, null);
            content.setClickable(false);
            content.setLongClickable(false);
            ll.setOnLongClickListener(ChatAdapter.this);
            ll.setOnClickListener(ChatAdapter.this);
        }

        @Override
        void updateClickBackground(boolean isDown) {
            int resId = isMine ? (isDown ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me) :
                    (isDown ? R.drawable.left_chat_bg : R.drawable.selector_chat_other);
            ll.setBackgroundResource(resId);
        }
    }

    class LocationViewHolder extends MViewHolder {
        RelativeLayout rl;
        AsyRoundedImageView img;
        TextView content, title;

        public LocationViewHolder(View view, boolean isMe) {
            super(view, isMe);
            rl = view.findViewById(R.id.location_rl);
            img = view.findViewById(R.id.img);
            content = view.findViewById(R.id.content_textview);
            title = view.findViewById(R.id.title_textview);
            img.setBorderWidth(1);
            img.setBorderColor(RUtilsKt.getColor(R.color.black_10));
            img.setCornerRadius(24);
            rl.setOnLongClickListener(ChatAdapter.this);
            rl.setOnClickListener(ChatAdapter.this);
        }

        @Override
        void updateClickBackground(boolean isDown) {

        }
    }

    class UnsupportViewHolder extends TextViewHolder {

        public UnsupportViewHolder(View view, boolean isMe) {
            super(view, isMe);
        }
    }


    private void setData(MViewHolder viewHolder, int i) {
        ChatMsgInfo info = list.get(i);
        if (info.isMine()) {
            switch (info.getMsgState()) {
                default:
                    viewHolder.warn.setVisibility(View.GONE);
                    viewHolder.loading.setVisibility(View.GONE);
                    break;
                case 1://发送中
                    viewHolder.warn.setVisibility(View.GONE);
                    viewHolder.loading.setVisibility(View.VISIBLE);
                    break;
                case 2://发送失败
                    viewHolder.warn.setVisibility(View.VISIBLE);
                    viewHolder.warn.setOnClickListener(this);
                    viewHolder.warn.setTag(R.id.tag_first, info);
                    viewHolder.loading.setVisibility(View.GONE);
                    break;
            }
        } else {
            if ((isChatType() && ChatActivity.isSession) || isChannelType()) {
                viewHolder.name.setVisibility(View.VISIBLE);
                viewHolder.name.setTextColor(nameColor);
                UserInfo user = YDApiClient.INSTANCE.getModelManager().getOrgModel().findUserInfo(info.getSender());
                if (UserInfo.isOtherEnt(user.getGid())) {
                    viewHolder.name.setText(Utils.highlightSuffix(UIModel.getOrgDisplayName(user), "·" + (info.getEntName())));
                } else {
                    viewHolder.name.setText(UIModel.getOrgDisplayName(user));
                }
            } else {
                viewHolder.name.setVisibility(View.GONE);
            }
        }

        if (!info.isMine() && !isChatType() && !isChannelType()) {
            ImageLoader.getInstance().loadSessionIcon(viewHolder.head, info.getSessionId());
        } else {
            ImageLoader.getInstance().loadHead(viewHolder.head, info.getSender());
        }

        viewHolder.head.setTag(R.id.tag_first, info);
        ClickObserver.add(viewHolder.head, isChatType() ? chatHeadClickAction : appHeadClickAction);
        viewHolder.selected.setVisibility(isMultiSelected ? View.VISIBLE : View.GONE);
        if (isMultiSelected) {
            viewHolder.contain.setOnClickListener(this);
            viewHolder.contain.setTag(R.id.tag_first, info);
            if ((isCreateTask && !list.get(i).canCreateTask())) {
                viewHolder.selected.setImageBitmap(UiUtils.INSTANCE.getBanBitmap());
            } else {
                viewHolder.selected.setImageBitmap(isSelected(info.getMsgId(), info.getSendId()) ? UiUtils.INSTANCE.getSelectedBitmap() : UiUtils.INSTANCE.getUnselectedBitmap());

            }
        } else {
            viewHolder.contain.setClickable(false);
        }
        viewHolder.setClickBackground(isMultiSelected);
        viewHolder.hideTranslateLoading();
        if (isChatType() && supportReceipt(info.getMsgType())) {
            updateReceiptUI(viewHolder, info);
        }
        switch (info.getMsgType()) {
            case 0:
                setTextViewHolder((TextViewHolder) viewHolder, i, info);
                break;
            case 1:
                setImageViewHolder((ImageViewHolder) viewHolder, i, info);
                viewHolders.put(i, viewHolder);
                break;
            case 5:
                setTextImageViewHolder((TextImageViewHolder) viewHolder, i, info);
                viewHolders.put(i, viewHolder);
                break;
            case 2:
                setFileViewHolder((FileViewHolder) viewHolder, i, info);
                break;
            case 3:
                setVoiceViewHolder((VoiceViewHolder) viewHolder, i, info);
                break;
            case 4:
                break;
            case 9:
                setVideoViewHolder((VideoViewHolder) viewHolder, i, info);
                break;
            case 24:
                setLocationViewHolder((LocationViewHolder) viewHolder, i, info);
                break;
            case 7:
                setReferenceViewHolder((ReferenceViewHolder) viewHolder, i, info);
                break;
            case 22:
            case 20:
                if (info.getMsgType() == 22) {
                    setAppUrlViewHolder((VoteViewHolder) viewHolder, i, info);
                } else {
                    setVoteViewHolder((VoteViewHolder) viewHolder, i, info);
                }
                break;
            case 8:
                setRecordViewHolder((RecordViewHolder) viewHolder, i, info);
                break;
            case 21:
                setVoipViewHolder((VoipViewHolder) viewHolder, i, info);
                break;
            default: {
                setUnsupportViewHolder((UnsupportViewHolder) viewHolder, i, info);
                break;
            }
        }
        viewHolder.initReactionWithReactions(info, YDApiClient.INSTANCE.getModelManager().getReactionModel().getReactionsFromCache(info.getSessionId(), info.getMsgId()));
        viewHolder.setChatSelectedView(info);
    }

    private void updateReceiptUI(MViewHolder viewHolder, ChatMsgInfo msgInfo) {
        if (viewHolder.icReceipt ==null) return;
        if ((isDefaultReceipt && !msgInfo.isMine()) || !msgInfo.isReceipt() || msgInfo.isPendingReceipt()) {
            viewHolder.icReceipt.setVisibility(View.GONE);
        } else {
            viewHolder.icReceipt.setVisibility(View.VISIBLE);
            if (!msgInfo.isMine()) {
                viewHolder.icReceipt.setVisibility(View.GONE);

            } else {
                int readSize =  msgInfo.getTotalReceiptSize() - msgInfo.getUnreadReceiptSize();
                viewHolder.icReceipt.setImageResource(receipts[getReceiptIndex(readSize,msgInfo.getTotalReceiptSize())]);
            }
        }
        viewHolder.icReceipt.setTag(R.id.tag_first,msgInfo);
        viewHolder.receipt.setTag(R.id.tag_first,msgInfo);

    }

    private void setTextView(TextView textView, UITextInfo uiTextInfo, List<String> atUserName, boolean isMine) {
        textView.setLineSpacing(0, 1.2F);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        textView.setText(new SpannableStringParser().mathForChat(context, uiTextInfo, atUserName));
        textView.setMovementMethod(!isMultiSelected ? LinkMovementClickMethod.getInstance() : null);
    }

    private void setTextViewHolderForChannel(ChannelTextViewHolder viewHolder, int i, ChatMsgInfo chatMsgInfo) {
        boolean isTranslateOnly = YDApiClient.INSTANCE.getModelManager().getSettingModel().showTranslationOnly();
        setTextView(viewHolder.content, chatMsgInfo.getUiTextInfo(), chatMsgInfo.getAtUserName(), chatMsgInfo.isMine());
        viewHolder.hideTranslate();
        viewHolder.content.setTag(R.id.tag_first, chatMsgInfo);


        if (!chatMsgInfo.isMine() && chatMsgInfo.translatable()) {
            if (viewHolder.llOtherText != null) {
                viewHolder.llOtherText.setTag(R.id.tag_first, chatMsgInfo);
            }
            if (viewHolder.translateContent != null) {
                viewHolder.translateContent.setTag(R.id.tag_first, chatMsgInfo);
            }
            if (!chatMsgInfo.isAllEmojiOrLinks() && YDApiClient.INSTANCE.getModelManager().getSettingModel().isAutoTranslate(chatMsgInfo.getSessionId())) {
                if (chatMsgInfo.getUiTranslateTextInfo() != null && !StringUtils.isEmptyOrNull(chatMsgInfo.getUiTranslateTextInfo().getContent())) {
                    displayTranslationForChannel(viewHolder, chatMsgInfo, isTranslateOnly);
                    viewHolder.hideTranslateLoading();
                } else {
                    viewHolder.showTranslateLoading();
                    YDApiClient.INSTANCE.getModelManager().getTranslateModel().translateMsgInfo(chatMsgInfo, (resultPair) -> {
                        if (!itemRefreshable(chatMsgInfo)) return;
                        ChatMsgInfo tag = (ChatMsgInfo) viewHolder.content.getTag(R.id.tag_first);
                        if (((Integer) resultPair.first) == 0 && resultPair.second == null) {
                            viewHolder.hideTranslateLoading();
                            return;
                        }
                        if (isSameItem(chatMsgInfo,tag) && resultPair.second!=null){
                            viewHolder.hideTranslateLoading();
                            displayTranslationForChannel(viewHolder,chatMsgInfo,isTranslateOnly);
                            repositionAfterTranslate(i, chatMsgInfo);
                        }
                        notifyView();
                    });
                }
            } else {
                viewHolder.hideTranslate();
                viewHolder.hideTranslateLoading();
            }
        }
        if (viewHolder.translateLoading != null) {
            Logger.debug(chatMsgInfo.getOnlyText(true) + " translate getvisibility :" + viewHolder.translateLoading.getVisibility());
        } else {
            Logger.debug(chatMsgInfo.getOnlyText(true) + " translate getvisibility :loading is null");
        }
    }

    private void setTextViewHolder(TextViewHolder viewHolder, int i, ChatMsgInfo chatMsgInfo) {
        boolean isTranslateOnly = YDApiClient.INSTANCE.getModelManager().getSettingModel().showTranslationOnly();
        setTextView(viewHolder.content, chatMsgInfo.getUiTextInfo(), chatMsgInfo.getAtUserName(), chatMsgInfo.isMine());
        viewHolder.hideTranslate();
        viewHolder.content.setTag(R.id.tag_first, chatMsgInfo);


        if (!chatMsgInfo.isMine() && chatMsgInfo.translatable()) {
            if (viewHolder.llOtherText != null) {
                viewHolder.llOtherText.setTag(R.id.tag_first, chatMsgInfo);
            }
            if (viewHolder.translateContent != null) {
                viewHolder.translateContent.setTag(R.id.tag_first, chatMsgInfo);
            }
            if (!chatMsgInfo.isAllEmojiOrLinks() && YDApiClient.INSTANCE.getModelManager().getSettingModel().isAutoTranslate(chatMsgInfo.getSessionId())) {
                if (chatMsgInfo.getUiTranslateTextInfo() != null && !StringUtils.isEmptyOrNull(chatMsgInfo.getUiTranslateTextInfo().getContent())) {
                    displayTranslation(viewHolder, chatMsgInfo, isTranslateOnly);
                    viewHolder.hideTranslateLoading();
                } else {
                    viewHolder.showTranslateLoading();
                    YDApiClient.INSTANCE.getModelManager().getTranslateModel().translateMsgInfo(chatMsgInfo, (resultPair) -> {
                        if (!itemRefreshable(chatMsgInfo)) return;
                        ChatMsgInfo tag = (ChatMsgInfo) viewHolder.content.getTag(R.id.tag_first);
                        if (((Integer) resultPair.first) == 0 && resultPair.second == null) {
                            viewHolder.hideTranslateLoading();
                            return;
                        }
                        if (isSameItem(chatMsgInfo,tag) && resultPair.second!=null){
                            viewHolder.hideTranslateLoading();
                            displayTranslation(viewHolder,chatMsgInfo,isTranslateOnly);
                            repositionAfterTranslate(i, chatMsgInfo);
                        }
                        notifyView();
                    });
                }
            } else {
                viewHolder.hideTranslate();
                viewHolder.hideTranslateLoading();
            }
        }
        if (viewHolder.translateLoading != null) {
            Logger.debug(chatMsgInfo.getOnlyText(true) + " translate getvisibility :" + viewHolder.translateLoading.getVisibility());
        } else {
            Logger.debug(chatMsgInfo.getOnlyText(true) + " translate getvisibility :loading is null");
        }
    }

    private boolean itemRefreshable(ChatMsgInfo chatMsgInfo) {
        int actualPos = getPositionWithChatMsgInfo(chatMsgInfo);
        int firstVisiblePos = ((ChatActivity) context).getFirstVisiblePosition();
        int lastVisiblePos = ((ChatActivity) context).getLastVisiblePosition();
        return actualPos >= firstVisiblePos && actualPos <= lastVisiblePos;
    }

    private void notifyView() {
        if (System.currentTimeMillis() - lastNotifyTime > 1500) {
            notifyDataSetChanged();
            lastNotifyTime = System.currentTimeMillis();
        } else {
            notifiyCount++;
            if (notifiyCount > 1) return;
            TaskManager.getMainExecutor().postDelayed(new Task() {
                @Override
                protected void run() throws Exception {
                    notifiyCount = 0;
                    notifyView();
                }
            }, 1500);

        }
    }

    private boolean isSameItem(ChatMsgInfo chatMsgInfo, ChatMsgInfo tagMsgInfo) {
        if (tagMsgInfo==null ) return false;
         return tagMsgInfo.getMsgId() == chatMsgInfo.getMsgId() && tagMsgInfo.getSessionId().equals(chatMsgInfo.getSessionId());
    }

    private void repositionAfterTranslate(int position, ChatMsgInfo chatMsgInfo) {
        notifyItemChanged(getPositionWithChatMsgInfo(chatMsgInfo));
        repositionCount++;
        if (repositionCount > 1) return;
        scrollToBottomIfNeeded();
        TaskManager.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() throws Exception {
                repositionCount--;
                if (repositionCount > 0) {
                    repositionCount = 0;
                    repositionAfterTranslate(position, chatMsgInfo);
                }
            }
        }, 1500);

    }

    private void displayTranslationForChannel(ChannelTextViewHolder viewHolder, ChatMsgInfo chatMsgInfo, boolean isTranslateOnly) {
        if (!isTranslateOnly) {
            viewHolder.showTranslate();
        } else {
            viewHolder.hideTranslate();
        }
        setTextView((isTranslateOnly ? viewHolder.content : viewHolder.translateContent), chatMsgInfo.getUiTranslateTextInfo(), chatMsgInfo.getAtUserName(), chatMsgInfo.isMine());
    }

    private void displayTranslation(TextViewHolder viewHolder, ChatMsgInfo chatMsgInfo, boolean isTranslateOnly) {
        if (!isTranslateOnly) {
            viewHolder.showTranslate();
        } else {
            viewHolder.hideTranslate();
        }
        setTextView((isTranslateOnly ? viewHolder.content : viewHolder.translateContent), chatMsgInfo.getUiTranslateTextInfo(), chatMsgInfo.getAtUserName(), chatMsgInfo.isMine());
    }

    private void setImageViewHolder(ImageViewHolder imgViewHolder, int i, ChatMsgInfo info) {
        imgViewHolder.img.setTag(R.id.tag_first, info);
        Point p = ImagePresenter.countUIChatSize(info.getUiImageInfo().getWidth(), info.getUiImageInfo().getHeight());
        ViewGroup.LayoutParams params = imgViewHolder.img.getLayoutParams();
        params.width = p.x;
        params.height = p.y;
        if (p.x == 0 || p.y == 0) {
            params.width = params.height = Utils.dip2px(context, 100);
        }
        imgViewHolder.img.setLayoutParams(params);
        if (info.getMsgState() == MessageInfo.MsgState.MSG_PENDING.getValue()) {
            imgViewHolder.precent.setVisibility(View.VISIBLE);
            imgViewHolder.precent.setText(info.getUiImageInfo().getPercent() + "%");
        } else {
            imgViewHolder.precent.setVisibility(View.GONE);
        }
        ImageLoader.getInstance().loadImage(imgViewHolder.img, info.getUiImageInfo().getId(), info.getUiImageInfo().isGif(), ImageLoader.Flag.CHAT);

    }


}
