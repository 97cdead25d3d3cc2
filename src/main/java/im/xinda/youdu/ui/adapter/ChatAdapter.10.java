package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.CommentCountInfo;
import im.xinda.youdu.sdk.item.Reaction;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.utils.ClickObserver;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.utils.LinkMovementClickMethod;
import im.xinda.youdu.ui.widget.AsyRoundedImageView;
import im.xinda.youdu.ui.widget.ChatMenuPopup;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import java.util.List;

/**
 * 聊天界面的适配器
 */
public class ChatAdapter extends RecyclerView.Adapter
        implements View.OnClickListener, View.OnLongClickListener,
        ChatMenuPopup.MenuSelectListener {
    private final Context context;
    // 是否多选
    private boolean isMultiSelected;

    class ChannelTextViewHolder extends ChannelViewHolder {

        TextView content;
        LinearLayout llOtherText;
        LinearLayout llTextRight;
        TextView translateContent;
        LinearLayout llDivider;
        View translateIndicator;


        public ChannelTextViewHolder(View view, boolean isMine) {
            super(view, isMine);
            content = (TextView) view.findViewById(R.id.content);
            if (!isMine) {
                llDivider = (LinearLayout) view.findViewById(R.id.ll_divider);
                llOtherText = (LinearLayout) view.findViewById(R.id.ll_other_text);
                translateContent = (TextView) view.findViewById(R.id.tranlate_content);
                translateIndicator = view.findViewById(R.id.translate_indicator);
                if (llOtherText != null) {
                    llOtherText.setOnLongClickListener(ChatAdapter.this);
                }
                if (translateContent != null) {
                    translateContent.setOnLongClickListener(ChatAdapter.this);
                }
            } else {
                llTextRight = (LinearLayout) view.findViewById(R.id.llTextRight);
            }
            content.setOnClickListener(ChatAdapter.this);
            content.setOnLongClickListener(ChatAdapter.this);
            ClickObserver.add(content, textDoubleClickAction);
        }

        public void showTranslate() {
            if (!isMine) {
                if (llDivider != null) {
                    llDivider.setVisibility(View.VISIBLE);
                }
                if (translateContent != null) {
                    translateContent.setVisibility(View.VISIBLE);
                }
                if (translateIndicator != null) {
                    translateIndicator.setVisibility(View.VISIBLE);
                }
            }
        }

        public void hideTranslate() {
            if (!isMine) {
                if (llDivider != null) {
                    llDivider.setVisibility(View.GONE);
                }
                if (translateContent != null) {
                    translateContent.setVisibility(View.GONE);
                }
                if (translateIndicator != null) {
                    translateIndicator.setVisibility(View.GONE);
                }
            }
        }

        @Override
        void updateClickBackground(boolean hide) {
            if (isMine) {
                int resid = hide ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me;
                llTextRight.setBackgroundResource(resid);
            } else {
                int resid = hide ? R.drawable.left_chat_bg : R.drawable.selector_chat_other;
                if (llOtherText != null) {
                    llOtherText.setBackgroundResource(resid);
                }
            }
            content.setMovementMethod(hide ? null : LinkMovementClickMethod.getInstance());
            ClickObserver.add(content, hide ? null : textDoubleClickAction);
        }

    }

    public class ChannelImageViewHolder extends ChannelViewHolder {

        public AsyRoundedImageView img;
        TextView precent;
        RelativeLayout rlImage;

        public ChannelImageViewHolder(View view, boolean isMine) {
            super(view, isMine);
            img = (AsyRoundedImageView) view.findViewById(R.id.img);
            precent = (TextView) view.findViewById(R.id.upload_textview);
            img.setBorderWidth(1);
            img.setBorderColor(RUtilsKt.getColor(R.color.black_10));
            img.setCornerRadius(24);
            img.setOnClickListener(ChatAdapter.this);
            img.setOnLongClickListener(ChatAdapter.this);
            if (isMine) {
                rlImage = (RelativeLayout) view.findViewById(R.id.rl_right);
            } else {
                rlImage = (RelativeLayout) view.findViewById(R.id.rl_left);
            }
        }

        @Override
        void updateClickBackground(boolean hide) {
            int resid = isMine ? (hide ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me)
                    : (hide ? R.drawable.left_chat_bg : R.drawable.selector_chat_other);
            rlImage.setBackgroundResource(resid);
        }
    }

    class UnsupportViewHolder extends TextViewHolder {

        public UnsupportViewHolder(View view, boolean isMine) {
            super(view, isMine);
        }
    }

    public abstract class MViewHolder extends RecyclerView.ViewHolder {

        ReactionsAdapter reactionsAdapter;
        TextView receipt;
        private boolean cancel = false;
        View contain;
        View chatSelectedView;
        boolean isMine;
        ProgressBar loading;
        ImageButton warn;
        TextView name;
        HeadPortraitView head;
        ImageView selected;
        ImageView translateLoading;
        RecyclerView rvReactions;
        ImageView icReceipt;

        public MViewHolder(View view, boolean isMine) {
            super(view);
            contain = view;
            chatSelectedView = view.findViewById(R.id.chat_selected_view);
            this.isMine = isMine;
            if (isMine) {
                loading = (ProgressBar) view.findViewById(R.id.loading);
                warn = (ImageButton) view.findViewById(R.id.warn);
            } else {
                name = (TextView) view.findViewById(R.id.name);
            }
            head = (HeadPortraitView) view.findViewById(R.id.head_imageview);
            head.setClickable(true);
            head.setBorderWidth(1);
            selected = (ImageView) view.findViewById(R.id.chat_selected);
            translateLoading = (ImageView) view.findViewById(R.id.translateLoading);
            rvReactions = (RecyclerView) view.findViewById(R.id.rvReactions);
            icReceipt = (ImageView) view.findViewById(R.id.icReceipt);
            initReactions();
        }

        private void initReactions() {
            if (rvReactions != null) {
                rvReactions.setLayoutManager(new GridLayoutManager(context, 4));
                rvReactions.addItemDecoration(new SpacesItemDecoration(Utils.dip2px(context,5)));
                reactionsAdapter = new ReactionsAdapter();

                rvReactions.setAdapter(reactionsAdapter);
                rvReactions.setOnLongClickListener(ChatAdapter.this);
            }
        }

        public void setChatSelectedView(ChatMsgInfo msgInfo) {
            if (chatSelectedView != null) {
                chatSelectedView.setTag(R.id.tag_first, msgInfo);
                chatSelectedView.setClickable(true);
                chatSelectedView.setOnClickListener(ChatAdapter.this);
                chatSelectedView.setOnLongClickListener(ChatAdapter.this);
                if (isMultiSelected) {
                    chatSelectedView.setVisibility(View.VISIBLE);
                } else {
                    chatSelectedView.setVisibility(View.GONE);
                }
            }
        }

        public void initReactionWithReactions(ChatMsgInfo msgInfo,List<Reaction> reactions) {
            setViewHolderBackgroundBy(this,rvReactions,reactions);
            if (reactionsAdapter != null) {
                if (reactions.isEmpty()) {
                    rvReactions.setVisibility(View.GONE);
                }else {
                    rvReactions.setVisibility(View.VISIBLE);
                    rvReactions.setTag(R.id.tag_first,msgInfo);
                    reactionsAdapter.setReactions(msgInfo,reactions,0);
                    GridLayoutManager layoutManager = (GridLayoutManager) rvReactions.getLayoutManager();
                    layoutManager.setSpanCount(Math.min(reactions.size(),4));
                }
            }
        }

        // 语音和文件消息在有表情回应时切换气泡背景
        private void setViewHolderBackgroundBy(MViewHolder viewHolder,RecyclerView recyclerView,List<Reaction> reactions) {
            if (viewHolder instanceof VoiceViewHolder) {
                if (reactions.isEmpty()) {
                    ((VoiceViewHolder) viewHolder).voiceRl.setBackground(null);
                } else {
                    ((VoiceViewHolder) viewHolder).voiceRl.setBackgroundResource(
                            isMine ? R.drawable.voice_bg_me : R.drawable.voice_bg_other);
                }
            } else if (viewHolder instanceof FileViewHolder) {
                FileViewHolder holder = (FileViewHolder) viewHolder;
                if (reactions.isEmpty()) {
                    holder.fileLl.setBackgroundResource(
                            isMine ? R.drawable.selector_chat_me_file : R.drawable.selector_chat_other_file);
                    holder.innerFileLl.setBackground(null);
                } else {
                    holder.fileLl.setBackgroundResource(
                            isMine ? R.drawable.seletor_chat_me : R.drawable.selector_chat_other);
                    holder.innerFileLl.setBackgroundResource(R.color.white);
                }
            }
        }

        public void setClickBackground(boolean cancel) {
            if (this.cancel ^ cancel) {
                this.cancel = cancel;
                updateClickBackground(cancel);
            }
        }

        public void showTranslateLoading() {
            if (translateLoading != null) {
                translateLoading.setVisibility(View.VISIBLE);
                translateLoading.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading));
            }
        }

        public void hideTranslateLoading() {
            if (translateLoading != null) {
                translateLoading.setVisibility(View.GONE);
            }
        }

        abstract void updateClickBackground(boolean cancel);
    }

    public abstract class ChannelViewHolder extends RecyclerView.ViewHolder {

        View contain;
        View chatSelectedView;
        boolean isMine;
        ProgressBar loading;
        ImageButton warn;
        TextView name;
        HeadPortraitView head;
        ImageView selected;
        private boolean cancel = false;
        ImageView translateLoading;
        ReactionsAdapter reactionsAdapter;
        RecyclerView rvReactions;
        LinearLayout llComments;
        TextView tvComment;
        ImageView iconComment;

        public ChannelViewHolder(View view, boolean isMine) {
            super(view);
            this.isMine = isMine;
            contain = view;
            chatSelectedView = view.findViewById(R.id.chat_selected_view);
            if (isMine) {
                loading = (ProgressBar) view.findViewById(R.id.loading);
                warn = (ImageButton) view.findViewById(R.id.warn);
            } else {
                name = (TextView) view.findViewById(R.id.name);
            }
            head = (HeadPortraitView) view.findViewById(R.id.head_imageview);
            head.setClickable(true);
            head.setBorderWidth(1);
            selected = (ImageView) view.findViewById(R.id.chat_selected);
            translateLoading = (ImageView) view.findViewById(R.id.translateLoading);
            rvReactions = (RecyclerView) view.findViewById(R.id.rvReactions);
            llComments = (LinearLayout) view.findViewById(R.id.ll_comment);
            tvComment = (TextView) view.findViewById(R.id.tv_comment);
            iconComment = (ImageView) view.findViewById(R.id.comment_icon);
            initReactions();
        }

        public void setChatSelectedView(ChatMsgInfo msgInfo) {
            if (chatSelectedView != null) {
                chatSelectedView.setTag(R.id.tag_first, msgInfo);
                chatSelectedView.setClickable(true);
                chatSelectedView.setOnClickListener(ChatAdapter.this);
                chatSelectedView.setOnLongClickListener(ChatAdapter.this);
                if (isMultiSelected) {
                    chatSelectedView.setVisibility(View.VISIBLE);
                } else {
                    chatSelectedView.setVisibility(View.GONE);
                }
            }
        }

        private void initReactions() {
            if (rvReactions != null) {
                rvReactions.setLayoutManager(new GridLayoutManager(context, 4));
                rvReactions.addItemDecoration(new SpacesItemDecoration(Utils.dip2px(context,5)));
                reactionsAdapter = new ReactionsAdapter();

                rvReactions.setAdapter(reactionsAdapter);
                rvReactions.setOnLongClickListener(ChatAdapter.this);
            }
        }

        private void initCommentCounts(final ChatMsgInfo msgInfo,final CommentCountInfo commentCountInfo) {
            if(tvComment == null) {
                return;
            }
            if (commentCountInfo == null || commentCountInfo.getCount() == 0) {
                tvComment.setText(R.string.leave_a_comment);
                iconComment.setVisibility(View.VISIBLE);
            } else {
                if(commentCountInfo != null && commentCountInfo.getCount() == 1 ){
                    tvComment.setText(R.string.one_comment);
                } else if(commentCountInfo != null){
                    tvComment.setText(LanguageUtil.getString(R.string.fs_comment_counts,String.valueOf(commentCountInfo.getCount())));
                }
            }
            llComments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    YDApiClient.INSTANCE.getModelManager()
                            .getChannelModel().openChannelPost(msgInfo.getSessionId(),msgInfo.getMsgId(), new TaskCallback<String>() {
                        @Override
                        public void onFinished(String sessionId) {
                            if(!StringUtils.isEmptyOrNull(sessionId)) {
                                ActivityDispatcher.gotoSession(context,sessionId);
                            }
                        }
                    });
                }
            });
        }

        public void initReactionWithReactions(ChatMsgInfo msgInfo,List<Reaction> reactions) {
            setViewHolderBackgroundBy(this,rvReactions,reactions);
            if (reactionsAdapter != null) {
                if (reactions.isEmpty()) {
                    rvReactions.setVisibility(View.GONE);
                }else {
                    rvReactions.setVisibility(View.VISIBLE);
                    rvReactions.setTag(R.id.tag_first,msgInfo);
                    reactionsAdapter.setReactions(msgInfo,reactions,0);
                    GridLayoutManager layoutManager = (GridLayoutManager) rvReactions.getLayoutManager();
                    layoutManager.setSpanCount(Math.min(reactions.size(),4));
                }
            }
        }

        private void setViewHolderBackgroundBy(ChannelViewHolder viewHolder,RecyclerView recyclerView,List<Reaction> reactions) {
        }

        public void setClickBackground(boolean cancel) {
            if (this.cancel ^ cancel) {
                this.cancel = cancel;
                updateClickBackground(cancel);
            }
        }

        abstract void updateClickBackground(boolean cancel);

        public void showTranslateLoading() {
            if (translateLoading != null) {
                translateLoading.setVisibility(View.VISIBLE);
                translateLoading.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading));
            }
        }

        public void hideTranslateLoading() {
            if (translateLoading != null) {
                translateLoading.setVisibility(View.GONE);
            }
        }

    }

    public interface OnItemClickListener {
        void onItemClick(int position, int type, View view);
    }

    public class LikeItemViewHolder extends RecyclerView.ViewHolder {
        public LikeItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private final int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.right = space;
            if(parent.getChildLayoutPosition(view) / 4 == 0) {
                outRect.top = space;
            }

            if (parent.getChildLayoutPosition(view) >= 4) {
                outRect.top = Utils.dip2px(context,8);
            }
        }
    }

    public class GridAutofitLayoutManager extends GridLayoutManager {

        private int columnWidth;
        private boolean isColumnWidthChanged;
        private int lastWidth;
        private int lastHeight;

        protected GridAutofitLayoutManager() {
            super(null, 0);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            int width = getWidth();
            int height = getHeight();
            if (columnWidth > 0 && width > 0 && height > 0
                    && (isColumnWidthChanged || lastWidth != width || lastHeight != height)) {
                int totalSpace;
                if (getOrientation() == RecyclerView.VERTICAL) {
                    totalSpace = width - getPaddingRight() - getPaddingLeft();
                } else {
                    totalSpace = height - getPaddingTop() - getPaddingBottom();
                }
                int spanCount = Math.max(1, totalSpace / columnWidth);
                setSpanCount(spanCount);
                isColumnWidthChanged = false;
            }
            lastWidth = width;
            lastHeight = height;
            super.onLayoutChildren(recycler, state);
        }


    }

}
