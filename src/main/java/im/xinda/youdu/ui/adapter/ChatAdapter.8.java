package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.Reaction;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.ClickObserver;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.utils.LinkMovementClickMethod;
import im.xinda.youdu.ui.widget.AsyImageView;
import im.xinda.youdu.ui.widget.AsyRoundedImageView;
import im.xinda.youdu.ui.widget.ChatMenuPopup;
import im.xinda.youdu.ui.widget.LikeItemView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener,
        ChatMenuPopup.MenuSelectListener {

    public enum Type {
        Chat, App, FileTransfer, Assistant, Channel
    }

    private final Context context;
    private List<ChatMsgInfo> list;

    public class LikeItemViewHolder extends RecyclerView.ViewHolder {
        public LikeItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class ReactionsAdapter extends RecyclerView.Adapter {

        private ChatMsgInfo msgInfo;
        private List<Reaction> reactions;
        private final int MESSAGE_MODE = 0;
        private final int DETAIL_MODE = 1;

        private int mode = MESSAGE_MODE;

        private Set<Reaction> selectedReaction = new HashSet<>();

        public Set<Reaction> getSelectedReaction() {
            return selectedReaction;
        }

        public void clearSelected() {
            selectedReaction.clear();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new LikeItemViewHolder(new LikeItemView(context, null, 0));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((LikeItemView) holder.itemView).setData(reactions.get(position));
            holder.itemView.setTag(R.id.tag_first, msgInfo);
            if (mode == DETAIL_MODE) {
                if (selectedReaction.contains(reactions.get(position))){
                    holder.itemView.findViewById(R.id.likeItemView).setBackgroundResource(R.drawable.like_background_selected);
                    ((TextView)holder.itemView.findViewById(R.id.tvReactionCount)).setTextColor(RUtilsKt.getColor(R.color.white));
                }else{
                    holder.itemView.findViewById(R.id.likeItemView).setBackgroundResource(R.drawable.like_background);
                    ((TextView)holder.itemView.findViewById(R.id.tvReactionCount)).setTextColor(RUtilsKt.getColor(R.color.tab_color));
                }
            } else {
                long mine = YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getGid();
                boolean contains = reactions.get(position).getUsers().contains(mine);
                if (msgInfo.getSender() == mine) {
                    holder.itemView.findViewById(R.id.likeItemView).setBackgroundResource(contains ? R.drawable.like_background_mine_clicked : R.drawable.like_background_mine);
                    ((TextView)holder.itemView.findViewById(R.id.tvReactionCount)).setTextColor(RUtilsKt.getColor(R.color.tab_color));
                } else {
                    holder.itemView.findViewById(R.id.likeItemView).setBackgroundResource(contains ? R.drawable.like_background_clicked : R.drawable.like_background);
                    ((TextView)holder.itemView.findViewById(R.id.tvReactionCount)).setTextColor(RUtilsKt.getColor(R.color.tab_color));
                }
            }

            int position1 = position;
            holder.itemView.setOnLongClickListener(itemLongClickListener == null ? new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showReactionMemberListPopup(msgInfo,reactions, position1);
                    return true;
                }
            } : itemLongClickListener);

            if (itemOnClickListener == null) {
                holder.itemView.setOnClickListener(ChatAdapter.this::onClick);
            } else {
                holder.itemView.setOnClickListener(itemOnClickListener);
            }
        }

        @Override
        public int getItemCount() {
            if (reactions == null) {
                return 0;
            }
            return reactions.size();
        }

        private View.OnLongClickListener itemLongClickListener;
        private View.OnClickListener itemOnClickListener;

        public void setReactions(ChatMsgInfo msgInfo, List<Reaction> reactions, int mode) {
            this.reactions = reactions;
            this.msgInfo = msgInfo;
            this.mode = mode;
            notifyDataSetChanged();
        }
    }

    ChatMemberAdapter reactionsMemberAdapter;

    private void showReactionMemberListPopup(ChatMsgInfo chatMsgInfo, List<Reaction> list, int position){
        Reaction reaction = list.get(position);

        QMUIBottomSheet bottomSheet = new QMUIBottomSheet(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.layout_reaction_list, null, false);

        RecyclerView rvReactions = layout.findViewById(R.id.rvReactions);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvReactions.setLayoutManager(layoutManager);
        rvReactions.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int childLayoutPosition = parent.getChildLayoutPosition(view);
                if (childLayoutPosition > 0){
                    outRect.left = Utils.dip2px(context, 16f);
                }
            }
        });
        ReactionsAdapter reactionsAdapter = new ReactionsAdapter();
        reactionsAdapter.setReactions(chatMsgInfo, list, 1);
        reactionsAdapter.itemOnClickListener = v -> {
            if (v instanceof LikeItemView){
                Reaction reactionData = ((LikeItemView) v).getReaction();
                if (reactionData != null) {
                    stuffMemberList(reactionData);
                    reactionsAdapter.clearSelected();
                    reactionsAdapter.getSelectedReaction().add(reactionData);
                    reactionsAdapter.notifyDataSetChanged();
                }
            }
        };

        reactionsAdapter.itemLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        };

        reactionsAdapter.getSelectedReaction().add(reaction);
        rvReactions.setAdapter(reactionsAdapter);

        RecyclerView rvMemberList = layout.findViewById(R.id.rvMemberList);
        rvMemberList.setLayoutManager(new LinearLayoutManager(context));

        if (reactionsMemberAdapter == null) {
            reactionsMemberAdapter = new ChatMemberAdapter(context, new ArrayList<>());
            reactionsMemberAdapter.setHideExpand(true);
            reactionsMemberAdapter.setListener(new ChatMemberAdapter.MemberLayoutListener() {
                @Override
                public boolean removable() {
                    return true;
                }

                @Override
                public boolean addable() {
                    return true;
                }

                @Override
                public boolean canShowMemberLayout() {
                    return false;
                }

                @Override
                public void onAddMember() {

                }

                @Override
                public void onRemoveMember() {

                }

                @Override
                public String getParticipantTitle() {
                    return null;
                }
            });
        }
        rvMemberList.setAdapter(reactionsMemberAdapter);

        stuffMemberList(reaction);
        bottomSheet.addContentView(layout);
        bottomSheet.show();
    }

    private void stuffMemberList(Reaction reactionData) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                List<UserInfo> userInfos = YDApiClient.INSTANCE.getModelManager().getOrgModel().findUserInfo(reactionData.getUsers());
                List peopleInfoList = new ArrayList<>(userInfos.size());
                for(int i = 0; i < userInfos.size(); i++){
                    peopleInfoList.add(UIModel.toUIPeopleInfo(userInfos.get(i)));
                }

                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        reactionsMemberAdapter.setList(peopleInfoList);
                        reactionsMemberAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }


    public int getReceiptIndex(int readPartCount, int totalPart) {
        if (readPartCount == 0){
            return 0;
        }
        int percentage = 360 * readPartCount / totalPart;
        int divide = percentage / 30;
        int remainder = percentage % 30;
        int index = divide + (remainder >= 15 ? 1 : 0);
        if (index % 3 == 0){
            //整除
            if (remainder > 0 && remainder < 15){
                //整除余数0-15
                index++;
            }else if (remainder >= 15 && remainder < 30){
                //整除余数15-30
                index--;
            }
        }
        return index;
    }

    private static boolean supportReceipt(int type) {
        return type != 6
                && type != 4
                && type != 21
                && type != 22
                && type != 20;
    }

    private long toSetId(long msgId, long sendId) {
        if (msgId < 0 && msgId > -10000) {
            return msgId * 10000 + sendId;
        } else {
            return msgId;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class TextViewHolder extends MViewHolder {

        TextView content;

        LinearLayout llDivider;
        TextView translateContent;
        View translateIndicator;

        LinearLayout llOtherText;

        public TextViewHolder(View view, boolean isMine) {
            super(view, isMine);

            content = (TextView) view.findViewById(R.id.content);
            if (!isMine) {
                llDivider = view.findViewById(R.id.ll_divider);
                llOtherText = view.findViewById(R.id.ll_other_text);
                translateContent = view.findViewById(R.id.tranlate_content);
                translateIndicator = view.findViewById(R.id.translate_indicator);
                if (llOtherText != null) {
                    llOtherText.setOnLongClickListener(ChatAdapter.this);
                }
                if (translateContent != null) {
                    translateContent.setOnLongClickListener(ChatAdapter.this);
                }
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
        void updateClickBackground(boolean isSelected) {
            int id;
            if (isMine) {
                id = isSelected ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me;
                content.setBackgroundResource(id);
            } else {
                id = isSelected ? R.drawable.left_chat_bg : R.drawable.selector_chat_other;
                if (llOtherText != null) {
                    llOtherText.setBackgroundResource(id);
                }
            }

            content.setMovementMethod(isSelected ? null : LinkMovementClickMethod.getInstance());

            ClickObserver.add(content, isSelected ? null : textDoubleClickAction);
        }
    }

    class ChannelTextImageViewHolder extends ChannelViewHolder {

        public AsyImageView img, img1;
        public AsyImageView translateImg, translateImg1;
        TextView content, content1, content2;
        TextView translateContent, translateContent1, translateContent2;

        LinearLayout ll;
        RelativeLayout rlTranslated;

        public ChannelTextImageViewHolder(View view, boolean isMine) {
            super(view, isMine);
            img = view.findViewById(R.id.img);
            img1 = view.findViewById(R.id.img1);
            content = view.findViewById(R.id.content);
            content1 = view.findViewById(R.id.content1);
            content2 = view.findViewById(R.id.content2);

            ll = view.findViewById(R.id.text_image_ll);
            img.setOnClickListener(ChatAdapter.this);
            img.setOnLongClickListener(ChatAdapter.this);
            img1.setOnClickListener(ChatAdapter.this);
            img1.setOnLongClickListener(ChatAdapter.this);
            content.setOnLongClickListener(ChatAdapter.this);
            content.setOnClickListener(ChatAdapter.this);
            content1.setOnLongClickListener(ChatAdapter.this);
            content1.setOnClickListener(ChatAdapter.this);
            content2.setOnLongClickListener(ChatAdapter.this);
            content2.setOnClickListener(ChatAdapter.this);
            ll.setOnClickListener(ChatAdapter.this);
            ll.setOnLongClickListener(ChatAdapter.this);

            if (!isMine) {
                translateImg = view.findViewById(R.id.translate_img);
                translateImg1 = view.findViewById(R.id.translate_img1);
                translateContent = view.findViewById(R.id.translate_content);
                translateContent1 = view.findViewById(R.id.translate_content1);
                translateContent2 = view.findViewById(R.id.translate_content2);
                rlTranslated = view.findViewById(R.id.rl_translate);

                translateImg.setOnClickListener(ChatAdapter.this);
                translateImg.setOnLongClickListener(ChatAdapter.this);
                translateImg1.setOnClickListener(ChatAdapter.this);
                translateImg1.setOnLongClickListener(ChatAdapter.this);

                translateContent.setOnLongClickListener(ChatAdapter.this);
                translateContent.setOnClickListener(ChatAdapter.this);
                translateContent1.setOnLongClickListener(ChatAdapter.this);
                translateContent1.setOnClickListener(ChatAdapter.this);
                translateContent2.setOnLongClickListener(ChatAdapter.this);
                translateContent2.setOnClickListener(ChatAdapter.this);
            }
        }

        @Override
        void updateClickBackground(boolean isSelected) {
            int id;
            if (isMine) {
                id = isSelected ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me;
                ll.setBackgroundResource(id);
            } else {
                id = isSelected ? R.drawable.left_chat_bg : R.drawable.selector_chat_other;
                ll.setBackgroundResource(id);
            }

            content.setMovementMethod(isSelected ? null : LinkMovementClickMethod.getInstance());
            content1.setMovementMethod(isSelected ? null : LinkMovementClickMethod.getInstance());
            content2.setMovementMethod(isSelected ? null : LinkMovementClickMethod.getInstance());

            if (!isMine) {
                translateContent.setMovementMethod(isSelected ? null : LinkMovementClickMethod.getInstance());
                translateContent1.setMovementMethod(isSelected ? null : LinkMovementClickMethod.getInstance());
                translateContent2.setMovementMethod(!isSelected ? LinkMovementClickMethod.getInstance() : null);
            }
        }

        public void hideTranslate() {
            if (!isMine) {
                rlTranslated.setVisibility(View.GONE);
            }
        }

        public void showTranslate() {
            if (!isMine) {
                rlTranslated.setVisibility(View.VISIBLE);
            }
        }

    }

    public class TextImageViewHolder extends MViewHolder {

        public AsyImageView img, img1;
        public AsyImageView translateImg, translateImg1;
        TextView content, content1, content2;
        TextView translateContent, translateContent1, translateContent2;

        LinearLayout ll;
        RelativeLayout rlTranslated;

        public TextImageViewHolder(View view, boolean isMine) {
            super(view, isMine);
            img = (AsyImageView) view.findViewById(R.id.img);
            img1 = (AsyImageView) view.findViewById(R.id.img1);
            content = (TextView) view.findViewById(R.id.content);
            content1 = (TextView) view.findViewById(R.id.content1);
            content2 = (TextView) view.findViewById(R.id.content2);

            ll = (LinearLayout) view.findViewById(R.id.text_image_ll);
            img.setOnClickListener(ChatAdapter.this);
            img.setOnLongClickListener(ChatAdapter.this);
            img1.setOnClickListener(ChatAdapter.this);
            img1.setOnLongClickListener(ChatAdapter.this);
            content.setOnLongClickListener(ChatAdapter.this);
            content.setOnClickListener(ChatAdapter.this);
            content1.setOnLongClickListener(ChatAdapter.this);
            content1.setOnClickListener(ChatAdapter.this);
            content2.setOnLongClickListener(ChatAdapter.this);
            content2.setOnClickListener(ChatAdapter.this);
            ll.setOnClickListener(ChatAdapter.this);
            ll.setOnLongClickListener(ChatAdapter.this);

            if (!isMine) {
                translateImg = (AsyImageView) view.findViewById(R.id.translate_img);
                translateImg1 = (AsyImageView) view.findViewById(R.id.translate_img1);
                translateContent = (TextView) view.findViewById(R.id.translate_content);
                translateContent1 = (TextView) view.findViewById(R.id.translate_content1);
                translateContent2 = (TextView) view.findViewById(R.id.translate_content2);
                rlTranslated = (RelativeLayout) view.findViewById(R.id.rl_translate);

                translateImg.setOnClickListener(ChatAdapter.this);
                translateImg.setOnLongClickListener(ChatAdapter.this);
                translateImg1.setOnClickListener(ChatAdapter.this);
                translateImg1.setOnLongClickListener(ChatAdapter.this);

                translateContent.setOnLongClickListener(ChatAdapter.this);
                translateContent.setOnClickListener(ChatAdapter.this);
                translateContent1.setOnLongClickListener(ChatAdapter.this);
                translateContent1.setOnClickListener(ChatAdapter.this);
                translateContent2.setOnLongClickListener(ChatAdapter.this);
                translateContent2.setOnClickListener(ChatAdapter.this);
            }
        }

        @Override
        void updateClickBackground(boolean isSelected) {
            int id;
            if (isMine) {
                id = isSelected ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me;
                ll.setBackgroundResource(id);
            } else {
                id = isSelected ? R.drawable.left_chat_bg : R.drawable.selector_chat_other;
                ll.setBackgroundResource(id);
            }

            content.setMovementMethod(isSelected ? null : LinkMovementClickMethod.getInstance());
            content1.setMovementMethod(isSelected ? null : LinkMovementClickMethod.getInstance());
            content2.setMovementMethod(isSelected ? null : LinkMovementClickMethod.getInstance());

            if (!isMine) {
                translateContent.setMovementMethod(isSelected ? null : LinkMovementClickMethod.getInstance());
                translateContent1.setMovementMethod(isSelected ? null : LinkMovementClickMethod.getInstance());
                translateContent2.setMovementMethod(!isSelected ? LinkMovementClickMethod.getInstance() : null);
            }
        }

        public void hideTranslate() {
            if (!isMine) {
                rlTranslated.setVisibility(View.GONE);
            }
        }

        public void showTranslate() {
            if (!isMine) {
                rlTranslated.setVisibility(View.VISIBLE);
            }
        }

    }

    public class ImageViewHolder extends MViewHolder {

        public AsyRoundedImageView img;
        TextView precent;

        public ImageViewHolder(View view, boolean isMine) {
            super(view, isMine);
            img = (AsyRoundedImageView) view.findViewById(R.id.img);
            precent = (TextView) view.findViewById(R.id.upload_textview);
            img.setBorderWidth(1);
            img.setBorderColor(RUtilsKt.getColor(R.color.black_10));
            img.setCornerRadius(24);
            img.setOnClickListener(ChatAdapter.this);
            img.setOnLongClickListener(ChatAdapter.this);
        }

        @Override
        void updateClickBackground(boolean isSelected) {
        }
    }
}
