package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.ClickObserver;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.SimpleUser;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.widget.AsyRoundedImageView;
import im.xinda.youdu.ui.widget.ChatMenuPopup;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener, ChatMenuPopup.MenuSelectListener {

    public enum Type {
        Chat,
        App,
        FileTransfer,
        Assistant,
        Channel;
    }

    public static boolean isShowDialog;
    public static String optionCopy;
    public static String optionResend;
    public static String optionMore;
    public static String optionReply;
    public static String optionRevocation;
    public static String optionCreateTask;
    public static String optionAddToSticker;
    public static String optionMoveFileToSessionSpace;
    public static boolean preGotoWeb;
    public static String optionCollect;
    public static String optionRepost;
    public static String optionEar;
    public static String optionSpeaker;
    public static String optionDeleted;
    public static void initStaticString() {
        optionCopy = LanguageUtil.getString(R.string.ydcopy);
        optionCollect = LanguageUtil.getString(R.string.favorit);
        optionRepost = LanguageUtil.getString(R.string.repost);
        optionEar = LanguageUtil.getString(R.string.play_with_earpices);
        optionSpeaker = LanguageUtil.getString(R.string.play_with_speaker);
        optionDeleted = LanguageUtil.getString(R.string.yddelete);
        optionResend = LanguageUtil.getString(R.string.resend);
        optionMore = LanguageUtil.getString(R.string.more);
        optionReply = LanguageUtil.getString(R.string.reply);
        optionRevocation = LanguageUtil.getString(R.string.recall);
        optionCreateTask = LanguageUtil.getString(R.string.create_task);
        optionAddToSticker = LanguageUtil.getString(R.string.add_to_stickers);//添加到表情
        optionMoveFileToSessionSpace = LanguageUtil.getString(R.string.move_to_group_zone);
    }
    static {
        initStaticString();
    }

    // message types shown in chat and file-transfer sessions
    private static final int[] supportType = new int[]{0, 1, 5, 6, 2, 3, 9, 8, 7, 4, 20, 22, 21, 24};

    // message types shown in app sessions
    private static final int[] supportTypeForApp = new int[]{0, 1, 5, 6, 2, 19, 4, 18, 17, 23, 24, 25};

    // message types shown in channel sessions
    private static final int[] supportTypeForChannel = new int[]{100, 101, 105, 0, 1, 5, 6, 2, 3, 9, 8, 7, 4, 20, 22, 21, 24};

    private final float fontSize;
    private OnItemClickListener onItemClickListener;
    private int nameColor;
    private boolean isMultiSelected;
    private boolean isCreateTask;
    private HashSet<Long> selectedMsgSet;
    private int selectedTextLen;
    private ChatMenuPopup chatMenuPopup;
    private long lastTime;
    ChatMemberAdapter reactionsMemberAdapter;
    private final Integer[] receipts = {R.drawable.a_02_052, R.drawable.a_02_053, R.drawable.a_02_054,
            R.drawable.a_02_055, R.drawable.a_02_076, R.drawable.a_02_077, R.drawable.a_02_078, R.drawable.a_02_079,
            R.drawable.a_02_080, R.drawable.a_02_081, R.drawable.a_02_082, R.drawable.a_02_083, R.drawable.a_02_051};
    private final HashMap<Integer, RecyclerView.ViewHolder> viewHolders = new HashMap<>();
    private final Set<Long> hasShownMsgId = new HashSet<>();
    private long lastNotifyTime = 0L;
    private int notifiyCount = 0;
    private int repositionCount = 0;
    private final Context context;
    private List<ChatMsgInfo> list;

    private final ClickObserver.Action textDoubleClickAction = new ClickObserver.Action() {
        @Override
        public void onDoubleClick(View v) {
            ChatMsgInfo info = (ChatMsgInfo) v.getTag(R.id.tag_first);
            ActivityDispatcher.gotoSingleMessagePreview(context, info.getSessionId(), info.getMsgId());
        }

        @Override
        public int clickOptionType() {
            return 2;
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        public void onLongClick(View v, boolean isFingerUp) {
        }
    };

    private final ClickObserver.Action appHeadClickAction = new ClickObserver.Action() {
        @Override
        public void onClick(View v) {
            ChatAdapter.this.onClick(v);
        }

        @Override
        public int clickOptionType() {
            return 0;
        }

        @Override
        public void onDoubleClick(View v) {
        }

        @Override
        public void onLongClick(View v, boolean isFingerUp) {
        }
    };

    private final ClickObserver.Action chatHeadClickAction = new ClickObserver.Action() {
        @Override
        public void onLongClick(View v, boolean isFingerUp) {
            ChatMsgInfo info = (ChatMsgInfo) v.getTag(R.id.tag_first);
            if (info.isMine())
                return;
            UserInfo userInfo = YDApiClient.INSTANCE.getModelManager().getOrgModel().findUserInfo(info.getSender());
            if (userInfo.isDeleted())
                return;
            if (!isFingerUp) {
                SimpleUser user = UIModel.toSimpleUser(userInfo);
                ((ChatActivity) context).handleHeadOnLongClick(user.name, user.gid);
            } else {
                ((ChatActivity) context).relocationAndShowKeyboard();
            }
        }

        @Override
        public void onClick(View v) {
            ChatAdapter.this.onClick(v);
        }

        @Override
        public int clickOptionType() {
            // long press on the head is only handled outside multi-select mode
            return ((ChatActivity) context).isSessionNotInter() && !isMultiSelected ? 1 : 0;
        }

        @Override
        public void onDoubleClick(View v) {
        }
    };

    public ChatAdapter(Context context, List<ChatMsgInfo> list) {
        this.context = context;
        this.list = list;
        isShowDialog = false;
        preGotoWeb = false;
        countTime(list);
        fontSize = UIModel.getFontSize(YDApiClient.INSTANCE.getModelManager().getSettingModel().getChatFontSizeMode());
        nameColor = RUtilsKt.getColor(R.color.chat_hint);
    }

    private boolean isSupportType(int type) {
        int[] types;
        if (isChatType() || this.type == Type.FileTransfer)
            types = supportType;
        else {
            if (isChannelType()) {
                types = supportTypeForChannel;
            } else {
                types = supportTypeForApp;
            }
        }
        for (int i : types) {
            if (i == type)
                return true;
        }
        return false;
    }

    private long topTime;

    public void setType(Type type) {
        this.type = type;
    }

    public void setNameColor(int textColor) {
        this.nameColor = textColor;
    }

    public void setTimeThemeWhite(boolean timeThemeWhite) {
        this.timeThemeWhite = timeThemeWhite;
    }

    private boolean timeThemeWhite = false;

    public void setDefaultReceipt(boolean defaultReceipt) {
        isDefaultReceipt = defaultReceipt;
    }

    private boolean isDefaultReceipt = false;

    private void setUnsupportIfNeeded(ChatMsgInfo info) {
        boolean supportType = isSupportType(info.getMsgType());
        if (!supportType)
            info.getUiTextInfo().setContent(UIModel.setUnsupportMsg(info));
    }

    private Type type = Type.Chat;

    public void setMode(boolean isMultiSelected, boolean isCreateTask) {
        this.isMultiSelected = isMultiSelected;
        this.isCreateTask = isCreateTask;
        if (isMultiSelected) {
            selectedMsgSet = new HashSet<>();
            selectedTextLen = 0;
        } else {
            selectedMsgSet = null;
        }
    }

    public boolean isMultiSelected() {
        return isMultiSelected;
    }

    public boolean isCreateTaskMode() {
        return isMultiSelected() && isCreateTask;
    }

    public ChatMsgInfo getItem(int position) {
        if (list != null && position >= 0 && position < list.size())
            return list.get(position);
        else
            return null;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // the lowest bit of the view type tells whether the message is the user's own
        int viewCode = viewType / 2;
        boolean isMine = viewType % 2 == 1;
        View view;
        RecyclerView.ViewHolder viewHolder;
        switch (viewCode) {
            case 0:
                view = LayoutInflater.from(context).inflate(isMine ? R.layout.chat_me_text : R.layout.chat_other_text, parent, false);
                viewHolder = new TextViewHolder(view, isMine);
                break;
            case 1:
                view = LayoutInflater.from(context).inflate(isMine ? R.layout.chat_me_image : R.layout.chat_other_image, parent, false);
                viewHolder = new ImageViewHolder(view, isMine);
                break;
            case 3:
                view = LayoutInflater.from(context).inflate(isMine ? R.layout.chat_me_voice : R.layout.chat_other_voice, parent, false);
                viewHolder = new VoiceViewHolder(view, isMine);
                break;
            case 9:
                view = LayoutInflater.from(context).inflate(isMine ? R.layout.chat_me_video : R.layout.chat_other_video, parent, false);
                viewHolder = new VideoViewHolder(view, isMine);
                break;
            case 2:
                view = LayoutInflater.from(context).inflate(isMine ? R.layout.chat_me_file : R.layout.chat_other_file, parent, false);
                viewHolder = new FileViewHolder(view, isMine);
                break;
            case 5:
                view = LayoutInflater.from(context).inflate(isMine ? R.layout.chat_me_text_image: R.layout.chat_other_text_image, parent, false);
                viewHolder = new TextImageViewHolder(view, isMine);
                break;
            case 7:
                view = LayoutInflater.from(context).inflate(isMine ? R.layout.chat_me_text_reference: R.layout.chat_other_text_reference, parent, false);
                viewHolder = new ReferenceViewHolder(view, isMine);
                break;
            case 8:
                view = LayoutInflater.from(context).inflate(isMine ? R.layout.chat_me_record : R.layout.chat_other_record, parent, false);
                viewHolder = new RecordViewHolder(view,isMine);
                break;
            case 4:
                view = LayoutInflater.from(context).inflate(R.layout.chat_tip, parent, false);
                viewHolder = new TipViewHolder(view);
                break;
            case 25:
                //单个
                view = LayoutInflater.from(context).inflate(R.layout.chat_single_link_style_fix, parent, false);
                viewHolder = new TightLinkViewHolder(view);
                break;
            case 18:
                view = LayoutInflater.from(context).inflate(R.layout.chat_app_single_link, parent, false);
                viewHolder = new LinkViewHolder(view);
                break;
            case 17:
                //内容为聚合消息
                view = LayoutInflater.from(context).inflate(R.layout.chat_app_multi_link, parent, false);
                viewHolder = new MultiLinkViewHolder(view);
                break;
            case 20:
            case 22:
                view = LayoutInflater.from(context).inflate(isMine ? R.layout.chat_me_vote : R.layout.chat_other_vote, parent, false);
                viewHolder = new VoteViewHolder(view, isMine);
                break;
            case 19:
                view = LayoutInflater.from(context).inflate(R.layout.chat_helper, parent, false);
                viewHolder = new HelperViewHoler(view);
                break;
            case 21:
                view = LayoutInflater.from(context).inflate(isMine ? R.layout.chat_me_voip : R.layout.chat_other_voip, parent, false);
                viewHolder = new VoipViewHolder(view, isMine);
                break;
            case 23:
                view = LayoutInflater.from(context).inflate(R.layout.email_msg_item, parent, false);
                viewHolder = new EmailViewHolder(view);
                break;
            case 24:
                view = LayoutInflater.from(context).inflate(isMine ? R.layout.chat_me_location : R.layout.chat_other_location, parent, false);
                viewHolder = new LocationViewHolder(view, isMine);
                break;
            case 105:
                view = LayoutInflater.from(context).inflate(isMine ? R.layout.chat_channel_right_text_image : R.layout.chat_channel_left_text_image, parent, false);
                viewHolder = new ChannelTextImageViewHolder(view, isMine);
                break;
            case 100:
                view = LayoutInflater.from(context).inflate(isMine ? R.layout.chat_channel_right_text : R.layout.chat_channel_left_text, parent, false);
                viewHolder = new ChannelTextViewHolder(view, isMine);
                break;

            case 101:
                view = LayoutInflater.from(context).inflate(isMine ? R.layout.chat_channel_right_image : R.layout.chat_channel_left_image, parent, false);
                viewHolder = new ChannelImageViewHolder(view, isMine);
                break;
            default:
                view = LayoutInflater.from(context).inflate(isMine ? R.layout.chat_me_text : R.layout.chat_other_text, parent, false);
                viewHolder = new UnsupportViewHolder(view, isMine);
                break;
        }
        if (isChatType() && viewHolder instanceof MViewHolder && supportReceipt(viewCode)) {
            MViewHolder holder = (MViewHolder) viewHolder;
            holder.receipt = (TextView) view.findViewById(R.id.receipt);
            holder.receipt.setOnClickListener(ChatAdapter.this);
            holder.icReceipt = (ImageView) view.findViewById(R.id.icReceipt);
            if (holder.icReceipt != null) {
                holder.icReceipt.setOnClickListener(ChatAdapter.this);
            }
        }
        return viewHolder;
    }

    public RecyclerView.ViewHolder getViewHolder(int position) {
        return viewHolders.get(position);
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
        void updateClickBackground(boolean showClickableWhenLongClick) {

        }
    }

    class EmailViewHolder extends RecyclerView.ViewHolder {
        TextView titleTV;
        TextView contentTV;
        LinearLayout contentAll;
        TextView tvViewFull;
        View all;
        ImageView selectIV;

        public EmailViewHolder(View convertView) {
            super(convertView);
            selectIV = (ImageView) convertView.findViewById(R.id.chat_selected);
            all = convertView.findViewById(R.id.main_ll);
            contentAll = (LinearLayout) convertView.findViewById(R.id.email_all);
            titleTV = (TextView) convertView.findViewById(R.id.email_title_textview);
            contentTV = (TextView) convertView.findViewById(R.id.email_content_textview);
            tvViewFull = convertView.findViewById(R.id.tvViewFull);
        }

        public void cancelClickBackground(boolean showClickableWhenLongClick) {
            contentAll.setBackgroundResource(showClickableWhenLongClick ? R.drawable.shape_white_border_card_round :
                    R.drawable.selector_white_card);
        }
    }

    class RecordViewHolder extends MViewHolder {
        TextView content;
        LinearLayout ll;
        TextView title;

        public RecordViewHolder(View view,boolean isMine) {
            super(view,isMine);
            content = (TextView) view.findViewById(R.id.record_textview);
            ll = (LinearLayout) view.findViewById(R.id.chat_record_ll);
            title = (TextView) view.findViewById(R.id.record_title);
            ll.setOnClickListener(ChatAdapter.this);
            ll.setOnLongClickListener(ChatAdapter.this);
        }

        void updateClickBackground(boolean showClickableWhenLongClick) {
            int background = 0;
            if(isMine){
                if (showClickableWhenLongClick) {
                    background = R.drawable.right_chat_bg;
                } else {
                    background = R.drawable.seletor_chat_me;
                }
            }else {
                if (showClickableWhenLongClick) {
                    background = R.drawable.left_chat_bg;
                } else {
                    background = R.drawable.selector_chat_other;
                }
            }
            ll.setBackgroundResource(background);
        }
    }

    class TipViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        View leftLine;
        View rightLine;

        public TipViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.chat_tip_textview);
            leftLine = view.findViewById(R.id.chat_tip_left_line);
            rightLine = view.findViewById(R.id.chat_tip_right_line);
        }
    }


    public interface OnItemClickListener {
        void onItemClick(int position, int type, View view);
    }

    class TightLinkViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ll;
        private final TextView tvTag;
        private final TextView tvTitle;
        private final TextView tvAction;

        public TightLinkViewHolder(View itemView) {
            super(itemView);
            ll = itemView.findViewById(R.id.chat_single_link_content_ll);
            tvTag = itemView.findViewById(R.id.chat_single_link_tag);
            tvTitle = itemView.findViewById(R.id.chat_single_link_title);
            tvAction = itemView.findViewById(R.id.tvLinkAction);
        }
    }

    class UnsupportViewHolder extends TextViewHolder {
        public UnsupportViewHolder(View view, boolean isMine) {
            super(view, isMine);
        }
    }

    class VoipViewHolder extends TextViewHolder {
        LinearLayout ll;
        ImageView icon;

        public VoipViewHolder(View view, boolean isMine) {
            super(view, isMine);
            ll = (LinearLayout) view.findViewById(R.id.voip_ll);
            icon = (ImageView) view.findViewById(R.id.icon);
            ClickObserver.add(content, null);
            content.setClickable(false);
            content.setLongClickable(false);
            ll.setOnLongClickListener(ChatAdapter.this);
            ll.setOnClickListener(ChatAdapter.this);
        }

        @Override
        void updateClickBackground(boolean showClickableWhenLongClick) {
            if (isMine) {
                if (showClickableWhenLongClick) {
                    ll.setBackgroundResource(R.drawable.right_chat_bg);
                } else {
                    ll.setBackgroundResource(R.drawable.seletor_chat_me);
                }
            } else {
                if (showClickableWhenLongClick) {
                    ll.setBackgroundResource(R.drawable.left_chat_bg);
                } else {
                    ll.setBackgroundResource(R.drawable.selector_chat_other);
                }
            }
        }
    }

}
