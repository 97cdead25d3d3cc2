/*
 * Binds chat, app, file-transfer, assistant and channel messages to a RecyclerView, and keeps the
 * row list those views show. getItemViewType encodes msgType*2 plus an own-side bit.
 * onCreateViewHolder decodes that into a layout and holder, and onBindViewHolder sends each holder
 * to a binder that fills text, media, files, translations, receipts and reactions. The add, update
 * and remove methods change the shared list in place and keep synthetic msgType 4 time rows
 * wherever messages are more than 300000 ms apart. Clicks, long presses and popup choices all come
 * back here, and either toggle multi-select or go on to ChatActivity and the item listener.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.AppInfo;
import im.xinda.youdu.sdk.item.ChatImageInfo;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.CommentCountInfo;
import im.xinda.youdu.sdk.item.CustomChatMenuItem;
import im.xinda.youdu.sdk.item.IChatMenuItem;
import im.xinda.youdu.sdk.item.Reaction;
import im.xinda.youdu.sdk.item.UIAppLinkInfo;
import im.xinda.youdu.sdk.item.UIAppUrlInfo;
import im.xinda.youdu.sdk.item.UIEmailInfo;
import im.xinda.youdu.sdk.item.UIFileInfo;
import im.xinda.youdu.sdk.item.UIHelperInfo;
import im.xinda.youdu.sdk.item.UILinkInfo;
import im.xinda.youdu.sdk.item.UILocationInfo;
import im.xinda.youdu.sdk.item.UITextInfo;
import im.xinda.youdu.sdk.item.UITipInfo;
import im.xinda.youdu.sdk.item.YDChatMenuItem;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.model.ApiWrapper;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.model.YDURL;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.ClickObserver;
import im.xinda.youdu.sdk.utils.FileIconHelper;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.SimpleUser;
import im.xinda.youdu.sdk.utils.SpannableStringParser;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.TimeUtils;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.presenter.MessageViewPresenter;
import im.xinda.youdu.ui.utils.LinkMovementClickMethod;
import im.xinda.youdu.ui.widget.AsyImageView;
import im.xinda.youdu.ui.widget.AsyRoundedImageView;
import im.xinda.youdu.ui.widget.BarChart;
import im.xinda.youdu.ui.widget.ChatMenuPopup;
import im.xinda.youdu.ui.widget.ColorTextView;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.ui.widget.LikeItemView;
import im.xinda.youdu.ui.widget.SectorProgressView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The adapter is its own click listener, long-click listener and popup MenuSelectListener. Every
 * bubble view registers this one instance, and the handlers find the source message through the
 * ChatMsgInfo stored on the view under R.id.tag_first.
 */
public class ChatAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener, ChatMenuPopup.MenuSelectListener {

    /**
     * Session kind set through setType. It picks the supported-type table, whether receipts and
     * group sender names appear, how heads are loaded, and which menu items are built. A new
     * adapter starts as Chat.
     */
    public enum Type {
        Chat,
        App,
        FileTransfer,
        Assistant,
        Channel;
    }

    /**
     * Static, so shared by every adapter instance; each constructor resets it and preGotoWeb to
     * false.
     */
    public static boolean isShowDialog;
    /**
     * Localized menu labels shared by all instances and filled by initStaticString.
     */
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
    /**
     * Reads every option label from LanguageUtil. The static block runs it once when the class
     * loads, and calling it again replaces the labels with whatever LanguageUtil returns at that
     * moment.
     */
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

    /**
     * Chat text size in pixels, read once in the constructor from the setting model's font-size
     * mode. Because it is final, a setting change is not seen by an adapter that already exists.
     */
    private final float fontSize;
    /**
     * onClick returns at once while this is null. File, voice, image, record, video, vote, voip
     * and location taps are passed to it with the row position and an item index.
     */
    private OnItemClickListener onItemClickListener;
    /**
     * Colour of sender names above other people's messages. It defaults to chat_hint and
     * setNameColor replaces it for later binds.
     */
    private int nameColor;
    // 是否多选
    private boolean isMultiSelected;
    /**
     * Set together with isMultiSelected by setMode. In create-task selection, messages whose
     * canCreateTask is false show the ban icon and cannot be toggled, and the 4000-character text
     * limit is not applied.
     */
    private boolean isCreateTask;
    /**
     * Keys built by toSetId for the selected messages. The set exists only while multi-select is
     * on and is null otherwise, so isSelected, addSelectedMsg and getSelectedMsgList expect that
     * mode.
     */
    private HashSet<Long> selectedMsgSet;
    /**
     * Running total of text length across selected messages in chat sessions. addSelectedMsg and
     * removeSelectedMsg change it, and setMode resets it to 0.
     */
    private int selectedTextLen;
    /**
     * Created on the first long press and reused afterwards; showPopGridMenu only swaps its grid
     * items.
     */
    private ChatMenuPopup chatMenuPopup;//长摁弹出
    /**
     * Send time of the newest time row added at the tail. addMsgInfoToEnd compares each appended
     * message with it to decide whether a new time row is needed.
     */
    private long lastTime;
    /**
     * Member list adapter for the reaction popup. It is created by the first popup and reused by
     * later ones, and stuffMemberList fills it on the main executor.
     */
    ChatMemberAdapter reactionsMemberAdapter;
    /**
     * Thirteen receipt icons indexed 0 to 12 by getReceiptIndex: index 0 when nothing has been
     * read, index 12 when everything has.
     */
    private final Integer[] receipts = {R.drawable.a_02_052, R.drawable.a_02_053, R.drawable.a_02_054,
            R.drawable.a_02_055, R.drawable.a_02_076, R.drawable.a_02_077, R.drawable.a_02_078, R.drawable.a_02_079,
            R.drawable.a_02_080, R.drawable.a_02_081, R.drawable.a_02_082, R.drawable.a_02_083, R.drawable.a_02_051};
    /**
     * Last holder bound at each position for image (type 1) and text-image (type 5) rows, exposed
     * through getViewHolder. Entries are overwritten on rebind and never removed, so a stored
     * holder may by now show a different row.
     */
    private final HashMap<Integer, RecyclerView.ViewHolder> viewHolders = new HashMap<>();
    private final Set<Long> hasShownMsgId = new HashSet<>();
    private long lastNotifyTime = 0;//最后一次刷新列表的时间
    /**
     * Counts notifyView calls made inside the 1500 ms throttle window; only the first of them
     * schedules the deferred refresh.
     */
    private int notifiyCount = 0;
    private int repositionCount = 0;//待重新定位的次数
    private final Context context;
    /**
     * Backing rows, including synthetic msgType 4 tip rows. The caller's list is stored as is and
     * is changed in place by every add, update and remove method.
     */
    private List<ChatMsgInfo> list;

    /**
     * Shared ClickObserver action for text parts: a double tap opens the single-message preview
     * for the ChatMsgInfo tagged on the view. Single taps and long presses are left to the views'
     * own listeners.
     */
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

    /**
     * Head action used outside chat sessions. A tap goes to the adapter's onClick, which opens a
     * user profile or the application detail depending on the session kind.
     */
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

    /**
     * Head action for chat sessions. Taps go to onClick, and long presses on other people's heads
     * are handed to ChatActivity.
     */
    private final ClickObserver.Action chatHeadClickAction = new ClickObserver.Action() {
        @Override
        public void onLongClick(View v, boolean isFingerUp) {
            // On another user's head, while the finger is still down, the user's name and gid go
            // to handleHeadOnLongClick; on release the activity is asked to relocate and show the
            // keyboard. Own messages and deleted users are ignored.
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

    /**
     * Time rows are inserted into the given list at once through countTime, so the caller's list
     * gains msgType 4 entries here. fontSize and nameColor are read once.
     */
    public ChatAdapter(Context context, List<ChatMsgInfo> list) {
        this.context = context;
        this.list = list;
        isShowDialog = false;
        preGotoWeb = false;
        countTime(list);
        fontSize = UIModel.getFontSize(YDApiClient.INSTANCE.getModelManager().getSettingModel().getChatFontSizeMode());
        nameColor = RUtilsKt.getColor(R.color.chat_hint);
    }

    /**
     * Chooses the allowed-type table by session kind: chat and file transfer share one, channel
     * has its own, and app and assistant use the app table. Then it searches linearly. Example:
     * type 19 is in the app table but not in the chat table, so in a Chat session it counts as
     * unsupported.
     */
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

    /**
     * Send time of the time row at the top of the list. addMsgInfoToHead inserts a new top row
     * only for a message more than 300000 ms older than this.
     */
    private long topTime;

    /**
     * onCreateViewHolder and isSupportType read this value, so holders that already exist keep the
     * receipt wiring and layout they were created with.
     */
    public void setType(Type type) {
        this.type = type;
    }

    public void setNameColor(int textColor) {
        this.nameColor = textColor;
    }

    /**
     * Switches tip rows between the white and black hint styles, with matching line and text
     * colours, in onBindViewHolder.
     */
    public void setTimeThemeWhite(boolean timeThemeWhite) {
        this.timeThemeWhite = timeThemeWhite;
    }

    private boolean timeThemeWhite = false;

    /**
     * When true, updateReceiptUI hides the receipt icon on other people's messages.
     */
    public void setDefaultReceipt(boolean defaultReceipt) {
        isDefaultReceipt = defaultReceipt;
    }

    private boolean isDefaultReceipt = false;

    /**
     * When the message type is not in the current session's table, the main text is replaced with
     * UIModel's unsupported-message text. The msgType itself is kept, so the view type does not
     * change.
     */
    private void setUnsupportIfNeeded(ChatMsgInfo info) {
        boolean supportType = isSupportType(info.getMsgType());
        if (!supportType)
            info.getUiTextInfo().setContent(UIModel.setUnsupportMsg(info));
    }

    // type=Chat,表示是聊天详情界面
    // type=App, 表示是应用聊天界面
    // type=FileTransfer, 表示是文件传输界面
    private Type type = Type.Chat;

    /**
     * Entering multi-select starts an empty selection and resets the text count; leaving it drops
     * the set. Rows show the new mode only when they are rebound.
     */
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

    /**
     * Returns null instead of throwing when the list is null or the position is outside 0 to
     * size-1.
     */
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
                // Time rows and text tips share this one layout whichever side they belong to.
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
            // Types 20 and 22 share the vote layout; setData then picks setVoteViewHolder or
            // setAppUrlViewHolder from the exact type.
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
            // Channel types 100, 101 and 105 get channel layouts. setChannelData maps them back to
            // 0, 1 and 5 by subtracting 100.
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
        // Only chat sessions wire receipts, and only for types supportReceipt allows. receipt is
        // looked up only here, while icReceipt was already found by MViewHolder and only gets its
        // click listener here.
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

    /**
     * Reads the cache filled by setData and setChannelData. It returns null for rows other than
     * image or text-image, and for positions not yet bound.
     */
    public RecyclerView.ViewHolder getViewHolder(int position) {
        return viewHolders.get(position);
    }

    /**
     * Holder for type 1 images: a rounded image with a 1px black_10 border and radius 24, plus an
     * upload percentage label. Its updateClickBackground is empty, so multi-select does not
     * restyle it.
     */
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

    /**
     * Holder for type 23 email cards. It is not an MViewHolder, so setEmailViewHolder handles the
     * selection icon and background itself.
     */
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

        /**
         * Plain card shape while multi-select is on, pressable selector otherwise.
         */
        public void cancelClickBackground(boolean showClickableWhenLongClick) {
            contentAll.setBackgroundResource(showClickableWhenLongClick ? R.drawable.shape_white_border_card_round :
                    R.drawable.selector_white_card);
        }
    }

    /**
     * Holder for type 8 records; the ll block takes clicks and long clicks.
     */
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

        /**
         * Static bubble drawable during multi-select, pressed-state selector otherwise, chosen by
         * side.
         */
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

    /**
     * Holder for msgType 4 rows, both time stamps and text tips. The side lines are shown only for
     * tip type 1.
     */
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


    /**
     * type is an item index inside the message, for example 0 or 1 for the two images of a
     * text-image row. view is the tapped view for image taps and null otherwise.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, int type, View view);
    }

    /**
     * Holder for type 25 compact app links; setTightLInkViewHolder fills it from the first link
     * info.
     */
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

    /**
     * Text holder for codes onCreateViewHolder has no case for. setData's default branch casts to
     * it.
     */
    class UnsupportViewHolder extends TextViewHolder {
        public UnsupportViewHolder(View view, boolean isMine) {
            super(view, isMine);
        }
    }

    /**
     * Text-based holder for type 21 calls. The ll row takes clicks and long clicks, while the
     * inner text has its ClickObserver action cleared and is made non-clickable, so touches reach
     * ll.
     */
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

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setId((int) list.get(position).getSendId());

        if (holder instanceof MViewHolder) {
            setData((MViewHolder) holder, position);
        } else if (holder instanceof TipViewHolder) {
            TipViewHolder tipViewHolder = (TipViewHolder) holder;
            ChatMsgInfo info = list.get(position);
            // Tip type 1 draws side lines. Type 0 shows the formatted send time, and type 3 with
            // saved re-edit text adds a re-edit link. Any other type shows the tip text, with link
            // spans when link info is present.
            boolean showLine = info.getUiTipInfo().getType() == 1;

            tipViewHolder.leftLine.setVisibility(showLine ? View.VISIBLE : View.GONE);
            tipViewHolder.rightLine.setVisibility(showLine ? View.VISIBLE : View.GONE);
            tipViewHolder.leftLine.setBackgroundResource(timeThemeWhite ? R.color.white_40 : R.color.black_10);
            tipViewHolder.rightLine.setBackgroundResource(timeThemeWhite ? R.color.white_40 : R.color.black_10);
            tipViewHolder.name.setBackgroundResource(timeThemeWhite ? R.drawable.chat_hint_white : R.drawable.chat_hint_black);
            // The text colour flips with the theme: black on the white hint background, white on
            // the black one.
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
                    // Links are switched off in multi-select, so tapping a tip does not open them.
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

    /**
     * Fills the shared channel parts first, then maps channel types back to base types. Example:
     * 105 - 100 = 5, so the text-image binder runs; plain 0, 1 and 5 pass through unchanged. Image
     * and text-image holders are cached in viewHolders as in setData, and reactions and comment
     * counts are read from cache synchronously.
     */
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

    /**
     * Sizes the image to ImagePresenter's chat size for the stored width and height, with a 100dp
     * square when either side comes out 0. The upload percent shows only while the message is
     * pending.
     */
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

    /**
     * Draws the original text and images first, then handles translation only for other people's
     * translatable messages. Messages that are all emoji or links, and sessions without
     * auto-translate, show none. A message with no translated text in any of its three parts
     * requests one; otherwise the cached translation is shown at once.
     */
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
                        // Any answer that reaches this point asks for a full refresh through the
                        // throttled notifyView.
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

    /**
     * Channel version of the first part of setData. Own rows show send state (1 spinner, 2 resend
     * warning tagged with the message). Other rows show the sender name, with the enterprise
     * suffix for users of another enterprise. Head, selection icon and click background follow.
     */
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

        // In multi-select the whole row toggles selection through onClick; outside it, the row is
        // made non-clickable.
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

    /**
     * Expects at least one link info. Index 0 goes under tag_second so onClick opens the first
     * link, and title, subtitle and summary fill the tag, title and action labels.
     */
    private void setTightLInkViewHolder(TightLinkViewHolder holder, int position, ChatMsgInfo chatMsgInfo) {
        UIAppLinkInfo info = (UIAppLinkInfo) chatMsgInfo.getAppLinkInfos().get(0);
        holder.ll.setTag(R.id.tag_first, chatMsgInfo);
        holder.ll.setTag(R.id.tag_second, 0);
        holder.ll.setOnClickListener(this);
        holder.tvTag.setText(info.getTitle());
        holder.tvTitle.setText(info.getSubTitle());
        holder.tvAction.setText(info.getSummary());
    }

    /**
     * Appends a clickable re-edit label after the tip text. A tap first asks the setting model
     * whether the current user is muted in the session: a mute shows a hint, otherwise doReedit
     * runs. The label uses the highlight colour without underline.
     */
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

    /**
     * Broadcasts the message id for re-editing, schedules removal of the saved re-edit text 300000
     * ms later on the global executor, and rebinds the row at the given position.
     */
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

    private boolean isChatType() {
        return type == Type.Chat;
    }

    private boolean isChannelType() {
        return type == Type.Channel;
    }

    /**
     * FileTransfer counts as an app session here, but Assistant does not.
     */
    private boolean isAppType() {
        return type == Type.App || type == Type.FileTransfer;
    }

    /**
     * Matches on the toSetId key, so pending messages with small negative ids are told apart by
     * their sendId.
     */
    public boolean isSelected(long msgId, long sendId) {
        return selectedMsgSet.contains(toSetId(msgId, sendId));
    }

    /**
     * Holder for type 24 locations: a map image, a title and an address, with the rl block taking
     * clicks and long clicks.
     */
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

    /**
     * Common binding for every MViewHolder row, in this order: send state, sender name, head,
     * selection icon and click background, translation spinner reset, receipts, the per-type
     * binder, then cached reactions and the selection overlay.
     */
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
            // Names appear for other people's rows in chat sessions only while
            // ChatActivity.isSession is set, and always in channels; everywhere else they are
            // hidden.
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

        // Incoming rows outside chat and channel sessions show the session's icon instead of the
        // sender's head.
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
            // In create-task selection, messages that cannot become a task get the ban icon
            // instead of a check box.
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
        // Receipt icons are updated only in chat sessions and for types that supportReceipt
        // allows.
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
            // Type 4 rows normally bind through TipViewHolder, so there is nothing to fill here.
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

    /**
     * The icon is hidden when default-receipt mode applies to another person's row, when the
     * message has no receipt, or while its receipt is pending. Otherwise only own messages show
     * it, with an icon chosen from read = total - unread. Example: total 4 and unread 3 give read
     * 1 and index 3. Both receipt views get the message tag for onClick.
     */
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

    /**
     * Channel version of setTextViewHolder, with the same translation rules and visible-row
     * checks, using ChannelTextViewHolder's own translation views.
     */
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
            // Translation is automatic only when the message is not all emoji or links and
            // auto-translate is on for the session; otherwise the translation area is hidden.
            if (!chatMsgInfo.isAllEmojiOrLinks() && YDApiClient.INSTANCE.getModelManager().getSettingModel().isAutoTranslate(chatMsgInfo.getSessionId())) {
                if (chatMsgInfo.getUiTranslateTextInfo() != null && !StringUtils.isEmptyOrNull(chatMsgInfo.getUiTranslateTextInfo().getContent())) {
                    displayTranslationForChannel(viewHolder, chatMsgInfo, isTranslateOnly);
                    viewHolder.hideTranslateLoading();
                } else {
                    viewHolder.showTranslateLoading();
                    // The callback is ignored for rows off screen. It draws only if the content
                    // view is still tagged with the same message, and then calls
                    // repositionAfterTranslate so the list can follow the taller row.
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
            // Debug trace of the spinner's visibility after binding.
            Logger.debug(chatMsgInfo.getOnlyText(true) + " translate getvisibility :" + viewHolder.translateLoading.getVisibility());
        } else {
            Logger.debug(chatMsgInfo.getOnlyText(true) + " translate getvisibility :loading is null");
        }
    }

    /**
     * Binds plain text, then handles translation for other people's translatable messages. A
     * cached first part is shown at once; otherwise a spinner appears and a translation is
     * requested. The callback checks visibility and holder identity before drawing, then calls
     * repositionAfterTranslate.
     */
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

    /**
     * True when the message's current index lies inside ChatActivity's visible range. A message no
     * longer in the list gets index -1, so it fails whenever the first visible index is 0 or more.
     */
    private boolean itemRefreshable(ChatMsgInfo chatMsgInfo) {
        int actualPos = getPositionWithChatMsgInfo(chatMsgInfo);
        int firstVisiblePos = ((ChatActivity) context).getFirstVisiblePosition();
        int lastVisiblePos = ((ChatActivity) context).getLastVisiblePosition();
        return actualPos >= firstVisiblePos && actualPos <= lastVisiblePos;
    }

    /**
     * Limits full refreshes to one per 1500 ms. Outside the window it refreshes at once; inside
     * it, the first extra call schedules a retry 1500 ms later and further calls are dropped until
     * that retry clears the counter. Example: calls at 0, 200 and 400 ms give a refresh at 0 and
     * one retry at 1700 ms, which refreshes because 1500 ms have passed.
     */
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

    /**
     * Compares the id and session id of the message the request was made for with the holder's
     * current tag. A missing tag counts as a different item.
     */
    private boolean isSameItem(ChatMsgInfo chatMsgInfo, ChatMsgInfo tagMsgInfo) {
        if (tagMsgInfo==null ) return false;
         return tagMsgInfo.getMsgId() == chatMsgInfo.getMsgId() && tagMsgInfo.getSessionId().equals(chatMsgInfo.getSessionId());
    }

    /**
     * Rebinds the row, and scrolls to the bottom only on the first call in a 1500 ms window; later
     * calls in the window only raise repositionCount. When the delay ends the count drops by one,
     * and if calls came in meanwhile it resets and runs once more. Example: three calls in a burst
     * reach count 3; after 1500 ms it is 2, so it resets to 0 and repeats once.
     */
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

    /**
     * With translation-only on, the translated text replaces the original in content and the
     * separate area stays hidden. Otherwise the area is shown under the original and filled.
     */
    private void displayTranslationForChannel(ChannelTextViewHolder viewHolder, ChatMsgInfo chatMsgInfo, boolean isTranslateOnly) {
        if (!isTranslateOnly) {
            viewHolder.showTranslate();
        } else {
            viewHolder.hideTranslate();
        }
        setTextView((isTranslateOnly ? viewHolder.content : viewHolder.translateContent), chatMsgInfo.getUiTranslateTextInfo(), chatMsgInfo.getAtUserName(), chatMsgInfo.isMine());
    }

    /**
     * Same choice as the channel version: translation-only writes into content, otherwise into the
     * separate translateContent area.
     */
    private void displayTranslation(TextViewHolder viewHolder, ChatMsgInfo chatMsgInfo, boolean isTranslateOnly) {
        if (!isTranslateOnly) {
            viewHolder.showTranslate();
        } else {
            viewHolder.hideTranslate();
        }
        setTextView((isTranslateOnly ? viewHolder.content : viewHolder.translateContent), chatMsgInfo.getUiTranslateTextInfo(), chatMsgInfo.getAtUserName(), chatMsgInfo.isMine());
    }

    /**
     * Same sizing rule as channel images: ImagePresenter's chat size, or a 100dp square when width
     * or height comes out 0. The percent label shows only for pending uploads.
     */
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

    /**
     * Draws original text and images, then handles translation for other people's translatable
     * messages. A translation counts as missing only when all three translated parts are empty.
     */
    private void setTextImageViewHolder(TextImageViewHolder textImageViewHolder, final int position, final ChatMsgInfo msgInfo) {
        final boolean translationOnly = YDApiClient.INSTANCE.getModelManager().getSettingModel().showTranslationOnly();
        displayImageTextViewHolder(textImageViewHolder, msgInfo, false);
        //translation part
        textImageViewHolder.hideTranslate();

        if (!msgInfo.isMine() && msgInfo.translatable()) {
            if (!msgInfo.isAllEmojiOrLinks() && YDApiClient.INSTANCE.getModelManager().getSettingModel().isAutoTranslate(msgInfo.getSessionId())) {
                //no translated text yet: request it; otherwise show it directly
                if (StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo().getContent()) && StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo(1).getContent())
                        && StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo(2).getContent())) {
                    textImageViewHolder.showTranslateLoading();
                    textImageViewHolder.hideTranslate();
                    YDApiClient.INSTANCE.getModelManager().getTranslateModel().translateMsgInfo(msgInfo, new TaskCallback<Pair<Integer, UITextInfo>>() {
                        @Override
                        public void onFinished(Pair<Integer, UITextInfo> result) {
                            if (!itemRefreshable(msgInfo)) return;
                            ChatMsgInfo tag = (ChatMsgInfo) textImageViewHolder.ll.getTag(R.id.tag_first);
                            if (result.first == 0 && result.second == null) {
                                textImageViewHolder.hideTranslateLoading();
                                return;
                            }
                            // The holder is drawn only if its ll is still tagged with the
                            // requested message and the result carries text.
                            if (isSameItem(msgInfo, tag)) {
                                if (result.second != null) {
                                    textImageViewHolder.hideTranslateLoading();
                                    displayImageTextTranslation(textImageViewHolder, msgInfo, translationOnly);
                                }
                            }
                            notifyView();
                        }
                    });

                } else {//自动翻译就回现翻译
                    displayImageTextTranslation(textImageViewHolder, msgInfo, translationOnly);
                    textImageViewHolder.hideTranslateLoading();
                }
            } else {//手动翻译（只会显示手动的）
                textImageViewHolder.hideTranslate();
                textImageViewHolder.hideTranslateLoading();
            }
        }
    }

    /**
     * Fills the three text parts and two images of a text-image message from the original or the
     * translated text, depending on isTranslate. The first part is bold and 2sp larger for
     * announcements, and empty parts are hidden. Every part carries the message tag and the
     * double-tap action. Images without an id are hidden; the rest use the chat size or a 100dp
     * fallback.
     */
    private void displayImageTextViewHolder(TextImageViewHolder textImageViewHolder, final ChatMsgInfo msgInfo, boolean isTranslate) {
        setTextView(textImageViewHolder.content, isTranslate?msgInfo.getUiTranslateTextInfo():msgInfo.getUiTextInfo(), msgInfo.getAtUserName(), msgInfo.isMine());
        setTextView(textImageViewHolder.content1, isTranslate?msgInfo.getUiTranslateTextInfo(1):msgInfo.getUiTextInfo(1), msgInfo.getAtUserName(), msgInfo.isMine());
        setTextView(textImageViewHolder.content2, isTranslate?msgInfo.getUiTranslateTextInfo(2):msgInfo.getUiTextInfo(2), msgInfo.getAtUserName(), msgInfo.isMine());
        textImageViewHolder.content.getPaint().setFakeBoldText(msgInfo.isAnnouncement());
        textImageViewHolder.content.setTextSize(TypedValue.COMPLEX_UNIT_PX, msgInfo.isAnnouncement() ? fontSize + Utils.sp2px(context, 2) : fontSize);
        textImageViewHolder.content.setVisibility(StringUtils.isEmptyOrNull((isTranslate?msgInfo.getUiTranslateTextInfo():msgInfo.getUiTextInfo()).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.content1.setVisibility(StringUtils.isEmptyOrNull((isTranslate?msgInfo.getUiTranslateTextInfo(1):msgInfo.getUiTextInfo(1)).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.content2.setVisibility(StringUtils.isEmptyOrNull((isTranslate?msgInfo.getUiTranslateTextInfo(2):msgInfo.getUiTextInfo(2)).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.content.setTag(R.id.tag_first, msgInfo); // textview 可以点击
        textImageViewHolder.content1.setTag(R.id.tag_first, msgInfo); // textview 可以点击
        textImageViewHolder.content2.setTag(R.id.tag_first, msgInfo); // textview 可以点击
        textImageViewHolder.ll.setTag(R.id.tag_first, msgInfo);
        ClickObserver.add(textImageViewHolder.ll, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.content, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.content1, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.content2, textDoubleClickAction);
        if (msgInfo.getUiImageInfo(0).getId() != null) {
            textImageViewHolder.img.setVisibility(View.VISIBLE);
            textImageViewHolder.img.setTag(R.id.tag_first, msgInfo);
            ImageLoader.getInstance().loadImage(textImageViewHolder.img, msgInfo.getUiImageInfo().getId(), msgInfo.getUiImageInfo().isGif(),
                    ImageLoader.Flag.CHAT);
            Point point = ImagePresenter.countUIChatSize(msgInfo.getUiImageInfo().getWidth(), msgInfo.getUiImageInfo().getHeight());
            ViewGroup.LayoutParams layoutParams = textImageViewHolder.img.getLayoutParams();
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            if (point.x == 0 || point.y == 0) {
                layoutParams.width = layoutParams.height = Utils.dip2px(context, 100);
            }
            textImageViewHolder.img.setLayoutParams(layoutParams);
        } else {
            textImageViewHolder.img.setVisibility(View.GONE);
        }

        if (msgInfo.getUiImageInfo(1).getId() != null) {
            textImageViewHolder.img1.setVisibility(View.VISIBLE);
            textImageViewHolder.img1.setTag(R.id.tag_first, msgInfo);
            ImageLoader.getInstance().loadImage(textImageViewHolder.img1, msgInfo.getUiImageInfo(1).getId(), msgInfo.getUiImageInfo(1).isGif(),
                    ImageLoader.Flag.CHAT);
            Point point = ImagePresenter.countUIChatSize(msgInfo.getUiImageInfo(1).getWidth(), msgInfo.getUiImageInfo(1).getHeight());
            ViewGroup.LayoutParams layoutParams = textImageViewHolder.img1.getLayoutParams();
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            if (point.x == 0 || point.y == 0) {
                layoutParams.width = layoutParams.height = Utils.dip2px(context, 100);
            }
            textImageViewHolder.img1.setLayoutParams(layoutParams);
        } else {
            textImageViewHolder.img1.setVisibility(View.GONE);
        }
    }

    //for channel
    private void displayImageTextViewHolderForChannel(ChannelTextImageViewHolder textImageViewHolder, final ChatMsgInfo msgInfo, boolean isTranslate) {
        // Channel copy of displayImageTextViewHolder with the same visibility, announcement and
        // image-size rules.
        setTextView(textImageViewHolder.content, isTranslate?msgInfo.getUiTranslateTextInfo():msgInfo.getUiTextInfo(), msgInfo.getAtUserName(), msgInfo.isMine());
        setTextView(textImageViewHolder.content1, isTranslate?msgInfo.getUiTranslateTextInfo(1):msgInfo.getUiTextInfo(1), msgInfo.getAtUserName(), msgInfo.isMine());
        setTextView(textImageViewHolder.content2, isTranslate?msgInfo.getUiTranslateTextInfo(2):msgInfo.getUiTextInfo(2), msgInfo.getAtUserName(), msgInfo.isMine());
        textImageViewHolder.content.getPaint().setFakeBoldText(msgInfo.isAnnouncement());
        textImageViewHolder.content.setTextSize(TypedValue.COMPLEX_UNIT_PX, msgInfo.isAnnouncement() ? fontSize + Utils.sp2px(context, 2) : fontSize);
        textImageViewHolder.content.setVisibility(StringUtils.isEmptyOrNull((isTranslate?msgInfo.getUiTranslateTextInfo():msgInfo.getUiTextInfo()).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.content1.setVisibility(StringUtils.isEmptyOrNull((isTranslate?msgInfo.getUiTranslateTextInfo(1):msgInfo.getUiTextInfo(1)).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.content2.setVisibility(StringUtils.isEmptyOrNull((isTranslate?msgInfo.getUiTranslateTextInfo(2):msgInfo.getUiTextInfo(2)).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.content.setTag(R.id.tag_first, msgInfo); // textview 可以点击
        textImageViewHolder.content1.setTag(R.id.tag_first, msgInfo); // textview 可以点击
        textImageViewHolder.content2.setTag(R.id.tag_first, msgInfo); // textview 可以点击
        textImageViewHolder.ll.setTag(R.id.tag_first, msgInfo);
        ClickObserver.add(textImageViewHolder.ll, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.content, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.content1, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.content2, textDoubleClickAction);
        if (msgInfo.getUiImageInfo(0).getId() != null) {
            textImageViewHolder.img.setVisibility(View.VISIBLE);
            textImageViewHolder.img.setTag(R.id.tag_first, msgInfo);
            ImageLoader.getInstance().loadImage(textImageViewHolder.img, msgInfo.getUiImageInfo().getId(), msgInfo.getUiImageInfo().isGif(),
                    ImageLoader.Flag.CHAT);
            Point point = ImagePresenter.countUIChatSize(msgInfo.getUiImageInfo().getWidth(), msgInfo.getUiImageInfo().getHeight());
            ViewGroup.LayoutParams layoutParams = textImageViewHolder.img.getLayoutParams();
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            if (point.x == 0 || point.y == 0) {
                layoutParams.width = layoutParams.height = Utils.dip2px(context, 100);
            }
            textImageViewHolder.img.setLayoutParams(layoutParams);
        } else {
            textImageViewHolder.img.setVisibility(View.GONE);
        }

        if (msgInfo.getUiImageInfo(1).getId() != null) {
            textImageViewHolder.img1.setVisibility(View.VISIBLE);
            textImageViewHolder.img1.setTag(R.id.tag_first, msgInfo);
            ImageLoader.getInstance().loadImage(textImageViewHolder.img1, msgInfo.getUiImageInfo(1).getId(), msgInfo.getUiImageInfo(1).isGif(),
                    ImageLoader.Flag.CHAT);
            Point point = ImagePresenter.countUIChatSize(msgInfo.getUiImageInfo(1).getWidth(), msgInfo.getUiImageInfo(1).getHeight());
            ViewGroup.LayoutParams layoutParams = textImageViewHolder.img1.getLayoutParams();
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            if (point.x == 0 || point.y == 0) {
                layoutParams.width = layoutParams.height = Utils.dip2px(context, 100);
            }
            textImageViewHolder.img1.setLayoutParams(layoutParams);
        } else {
            textImageViewHolder.img1.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the separate translation area (translateContent and translateImg views) with
     * translated text and the original images. It uses the same visibility, announcement and
     * fallback-size rules as the main area. These views are found only for other people's holders.
     */
    private void setTranslateImageText(TextImageViewHolder textImageViewHolder, final ChatMsgInfo msgInfo) {
        setTextView(textImageViewHolder.translateContent, msgInfo.getUiTranslateTextInfo(),
                msgInfo.getAtUserName(), msgInfo.isMine());
        setTextView(textImageViewHolder.translateContent1, msgInfo.getUiTranslateTextInfo(1),
                msgInfo.getAtUserName(), msgInfo.isMine());
        setTextView(textImageViewHolder.translateContent2, msgInfo.getUiTranslateTextInfo(2),
                msgInfo.getAtUserName(), msgInfo.isMine());
        textImageViewHolder.translateContent.getPaint().setFakeBoldText(msgInfo.isAnnouncement());
        textImageViewHolder.translateContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, msgInfo.isAnnouncement() ? fontSize + Utils.sp2px(context, 2) : fontSize);
        textImageViewHolder.translateContent.setVisibility(StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo().getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.translateContent1.setVisibility(StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo(1).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.translateContent2.setVisibility(StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo(2).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.translateContent.setTag(R.id.tag_first, msgInfo); // textview 可以点击
        textImageViewHolder.translateContent1.setTag(R.id.tag_first, msgInfo);
        textImageViewHolder.translateContent2.setTag(R.id.tag_first, msgInfo);
        ClickObserver.add(textImageViewHolder.rlTranslated, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.translateContent, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.translateContent1, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.translateContent2, textDoubleClickAction);
        if (msgInfo.getUiImageInfo(0).getId() != null) {
            textImageViewHolder.translateImg.setVisibility(View.VISIBLE);
            textImageViewHolder.translateImg.setTag(R.id.tag_first, msgInfo);
            ImageLoader.getInstance().loadImage(textImageViewHolder.translateImg, msgInfo.getUiImageInfo().getId(), msgInfo.getUiImageInfo().isGif(),
                    ImageLoader.Flag.CHAT);
            Point point = ImagePresenter.countUIChatSize(msgInfo.getUiImageInfo().getWidth(), msgInfo.getUiImageInfo().getHeight());
            ViewGroup.LayoutParams layoutParams = textImageViewHolder.translateImg.getLayoutParams();
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            if (point.x == 0 || point.y == 0) {
                layoutParams.width = layoutParams.height = Utils.dip2px(context, 100);
            }
            textImageViewHolder.translateImg.setLayoutParams(layoutParams);
        } else {
            textImageViewHolder.translateImg.setVisibility(View.GONE);
        }

        if (msgInfo.getUiImageInfo(1).getId() != null) {
            textImageViewHolder.translateImg1.setVisibility(View.VISIBLE);
            textImageViewHolder.translateImg1.setTag(R.id.tag_first, msgInfo);
            ImageLoader.getInstance().loadImage(textImageViewHolder.translateImg1, msgInfo.getUiImageInfo(1).getId(), msgInfo.getUiImageInfo(1).isGif(),
                    ImageLoader.Flag.CHAT);
            Point point = ImagePresenter.countUIChatSize(msgInfo.getUiImageInfo(1).getWidth(), msgInfo.getUiImageInfo(1).getHeight());
            ViewGroup.LayoutParams layoutParams = textImageViewHolder.translateImg1.getLayoutParams();
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            if (point.x == 0 || point.y == 0) {
                layoutParams.width = layoutParams.height = Utils.dip2px(context, 100);
            }
            textImageViewHolder.translateImg1.setLayoutParams(layoutParams);
        } else {
            textImageViewHolder.translateImg1.setVisibility(View.GONE);
        }
    }

    //for channel
    private void setTranslateImageTextForChannel(ChannelTextImageViewHolder textImageViewHolder, final ChatMsgInfo msgInfo) {
        // Channel copy of setTranslateImageText for ChannelTextImageViewHolder.
        setTextView(textImageViewHolder.translateContent, msgInfo.getUiTranslateTextInfo(),
                msgInfo.getAtUserName(), msgInfo.isMine());
        setTextView(textImageViewHolder.translateContent1, msgInfo.getUiTranslateTextInfo(1),
                msgInfo.getAtUserName(), msgInfo.isMine());
        setTextView(textImageViewHolder.translateContent2, msgInfo.getUiTranslateTextInfo(2),
                msgInfo.getAtUserName(), msgInfo.isMine());
        textImageViewHolder.translateContent.getPaint().setFakeBoldText(msgInfo.isAnnouncement());
        textImageViewHolder.translateContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, msgInfo.isAnnouncement() ? fontSize + Utils.sp2px(context, 2) : fontSize);
        textImageViewHolder.translateContent.setVisibility(StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo().getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.translateContent1.setVisibility(StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo(1).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.translateContent2.setVisibility(StringUtils.isEmptyOrNull(msgInfo.getUiTranslateTextInfo(2).getContent()) ? View.GONE : View.VISIBLE);
        textImageViewHolder.translateContent.setTag(R.id.tag_first, msgInfo); // textview 可以点击
        textImageViewHolder.translateContent1.setTag(R.id.tag_first, msgInfo);
        textImageViewHolder.translateContent2.setTag(R.id.tag_first, msgInfo);
        ClickObserver.add(textImageViewHolder.rlTranslated, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.translateContent, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.translateContent1, textDoubleClickAction);
        ClickObserver.add(textImageViewHolder.translateContent2, textDoubleClickAction);
        if (msgInfo.getUiImageInfo(0).getId() != null) {
            textImageViewHolder.translateImg.setVisibility(View.VISIBLE);
            textImageViewHolder.translateImg.setTag(R.id.tag_first, msgInfo);
            ImageLoader.getInstance().loadImage(textImageViewHolder.translateImg, msgInfo.getUiImageInfo().getId(), msgInfo.getUiImageInfo().isGif(),
                    ImageLoader.Flag.CHAT);
            Point point = ImagePresenter.countUIChatSize(msgInfo.getUiImageInfo().getWidth(), msgInfo.getUiImageInfo().getHeight());
            ViewGroup.LayoutParams layoutParams = textImageViewHolder.translateImg.getLayoutParams();
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            if (point.x == 0 || point.y == 0) {
                layoutParams.width = layoutParams.height = Utils.dip2px(context, 100);
            }
            textImageViewHolder.translateImg.setLayoutParams(layoutParams);
        } else {
            textImageViewHolder.translateImg.setVisibility(View.GONE);
        }

        if (msgInfo.getUiImageInfo(1).getId() != null) {
            textImageViewHolder.translateImg1.setVisibility(View.VISIBLE);
            textImageViewHolder.translateImg1.setTag(R.id.tag_first, msgInfo);
            ImageLoader.getInstance().loadImage(textImageViewHolder.translateImg1, msgInfo.getUiImageInfo(1).getId(), msgInfo.getUiImageInfo(1).isGif(),
                    ImageLoader.Flag.CHAT);
            Point point = ImagePresenter.countUIChatSize(msgInfo.getUiImageInfo(1).getWidth(), msgInfo.getUiImageInfo(1).getHeight());
            ViewGroup.LayoutParams layoutParams = textImageViewHolder.translateImg1.getLayoutParams();
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            if (point.x == 0 || point.y == 0) {
                layoutParams.width = layoutParams.height = Utils.dip2px(context, 100);
            }
            textImageViewHolder.translateImg1.setLayoutParams(layoutParams);
        } else {
            textImageViewHolder.translateImg1.setVisibility(View.GONE);
        }
    }

    /**
     * translationOnly redraws the main area with translated text and hides the extra area.
     * Otherwise the original stays and the extra area shows the translation.
     */
    private void displayImageTextTranslation(TextImageViewHolder textImageViewHolder, ChatMsgInfo msgInfo, boolean translationOnly) {
        if (!translationOnly) {
            textImageViewHolder.showTranslate();
            setTranslateImageText(textImageViewHolder, msgInfo);
        } else {
            textImageViewHolder.hideTranslate();
            displayImageTextViewHolder(textImageViewHolder, msgInfo, true);
        }
    }

    /**
     * Callers pass the translation-only setting as this flag. True hides the extra area and
     * redraws the main area with translated text; false shows the extra area and fills it.
     */
    private void displayImageTextTranslationForChannel(ChannelTextImageViewHolder textImageViewHolder, ChatMsgInfo msgInfo, boolean useOriginalContent) {
        if (useOriginalContent) {
            textImageViewHolder.hideTranslate();
            displayImageTextViewHolderForChannel(textImageViewHolder, msgInfo, true);
        } else {
            textImageViewHolder.showTranslate();
            setTranslateImageTextForChannel(textImageViewHolder, msgInfo);
        }
    }

    /**
     * Shows the bar chart and percent while sending (state 1) or downloading. Otherwise the suffix
     * label shows a status from the file state: not on server, download failed, not downloaded, or
     * downloaded (received files only). Assistant sessions never show a status. The icon is chosen
     * from the file name's suffix.
     */
    private void setFileViewHolder(FileViewHolder fileViewHolder, int position, ChatMsgInfo msgInfo) {
        fileViewHolder.size.setText(Utils.toMbOrKb(msgInfo.getUIFileInfo().getSize()));
        fileViewHolder.fileName.setText(msgInfo.getUIFileInfo().getName());
        fileViewHolder.fileLl.setTag(R.id.tag_first, msgInfo);
        fileViewHolder.barRl.setVisibility(View.INVISIBLE);
        if (msgInfo.getMsgState() == 1 || msgInfo.getUIFileInfo().isDownloading()) {
            // 要发送的
            fileViewHolder.barRl.setVisibility(View.VISIBLE);
            fileViewHolder.barChart.setPercent(msgInfo.getUIFileInfo().getPercent());
            fileViewHolder.suffix.setText(msgInfo.getUIFileInfo().getPercent() + "%");
        } else {
            // UIFileInfo state
            UIFileInfo.State state = msgInfo.getUIFileInfo().getState();
            String status = "";
            if (UIFileInfo.State.NOT_IN_SERVER == state) {
                status = LanguageUtil.getString(R.string.not_exist);
            } else if (UIFileInfo.State.FAILED == state) {
                status = LanguageUtil.getString(R.string.failed_to_download);
            } else if (UIFileInfo.State.PENDING == state) {
                status = LanguageUtil.getString(R.string.undownload);
            } else if (!msgInfo.isMine() && UIFileInfo.State.EXITS == state) {
                status = LanguageUtil.getString(R.string.downloaded);
            }
            if(type == Type.Assistant)
                status = "";
            fileViewHolder.suffix.setText(status);
        }
        Drawable drawable = RUtilsKt.getDrawable(FileIconHelper.getFileDrawable(FileUtils.getSuffix(msgInfo.getUIFileInfo().getName())));
        fileViewHolder.file.setImageDrawable(drawable);
    }

    /**
     * tag_second holds the unread dot only for unread messages and tag_third holds the voice icon;
     * playVoice reads both from the tapped view. Own messages never show the dot.
     */
    private void setVoiceViewHolder(VoiceViewHolder voiceViewHolder, int position, ChatMsgInfo msgInfo) {
        voiceViewHolder.voiceRl.setTag(R.id.tag_first, msgInfo);
        if (!msgInfo.isRead())
            voiceViewHolder.voiceRl.setTag(R.id.tag_second, voiceViewHolder.unread);
        voiceViewHolder.voiceRl.setTag(R.id.tag_third, voiceViewHolder.voice);
        voiceViewHolder.content.setText(msgInfo.getUiAudioInfo().getLen() + "''");
        voiceViewHolder.setIsRead(msgInfo.isRead() || msgInfo.isMine());

        ViewGroup.LayoutParams params = voiceViewHolder.voiceRl.getLayoutParams();
        int len = msgInfo.getUiAudioInfo().getLen();
        // Example on a 1080px screen at density 3: minimum 150, maximum 648, delta 498. A 10 s
        // clip gives 150 + (int)(0.562*498) = 280, plus 50, so 480 px. A 1 s clip gives 200 px,
        // and clips of 60 s or more are capped at 648.
        int screenWidth = Utils.getDeviceWidth(context);
        int minWidth = Utils.dip2px(context, 50);
        int maxWidth = screenWidth * 3 / 5;
        int deltaWidth = maxWidth - minWidth;
        // width grows logarithmically with the length, reaching the maximum at 60 seconds
        params.width = Math.min(maxWidth, minWidth + (int) ((Math.log(len) / Math.log(60)) * deltaWidth) + 50);
        voiceViewHolder.voiceRl.setLayoutParams(params);
    }

    /**
     * The preview size comes from ImagePresenter's video size and is used for both the image and
     * its container, with a 160dp square fallback. While sending or downloading, the play icon is
     * swapped for a sector progress view. Cancel and loading are always hidden on bind.
     */
    public void setVideoViewHolder(VideoViewHolder videoViewHolder, int position, ChatMsgInfo msgInfo) {
        videoViewHolder.img.setTag(R.id.tag_first, msgInfo);
        videoViewHolder.cancel.setTag(R.id.tag_first, msgInfo);
        ImageLoader.getInstance().loadVideoPreview(videoViewHolder.img, msgInfo.getUiVideoInfo().getId(), ImageLoader.Flag.CHAT);
        Point point = ImagePresenter.countUIChatVideoSize(msgInfo.getUiVideoInfo().getWidth(), msgInfo.getUiVideoInfo().getHeight());
        ViewGroup.LayoutParams param = videoViewHolder.img.getLayoutParams();
        param.width = point.x;
        param.height = point.y;
        if (point.x == 0 || point.y == 0)
            param.width = param.height = Utils.dip2px(context, 160);
        videoViewHolder.img.setLayoutParams(param);
        // Layout
        ViewGroup.LayoutParams param2 = videoViewHolder.content.getLayoutParams();
        param2.width = point.x;
        param2.height = point.y;
        if (point.x == 0 || point.y == 0)
            param2.width = param2.height = Utils.dip2px(context, 160);
        videoViewHolder.content.setLayoutParams(param2);
        // 大小
        videoViewHolder.size.setText(Utils.toMbOrKb(msgInfo.getUiVideoInfo().getSize()));
        // time
        videoViewHolder.time.setText(Utils.getTimeTip(msgInfo.getUiVideoInfo().getLen()));
        // 状态
        if (msgInfo.getMsgState() == 1 || msgInfo.getUiVideoInfo().isDownloading()) {
            videoViewHolder.icon.setVisibility(View.GONE);
            int percent = msgInfo.getUiVideoInfo().getPercent();
            videoViewHolder.percent.setVisibility(View.VISIBLE);
            videoViewHolder.percent.setPercent(percent);
        } else {
            videoViewHolder.icon.setVisibility(View.VISIBLE);
            videoViewHolder.percent.setVisibility(View.GONE);
        }
        videoViewHolder.cancel.setVisibility(View.GONE);
        if (videoViewHolder.loading != null)
            videoViewHolder.loading.setVisibility(View.GONE);
    }

    /**
     * Fills the title and address and loads the map image by its file id; rl carries the message
     * for click and long-click handling.
     */
    private void setLocationViewHolder(LocationViewHolder locationViewHolder, int position, ChatMsgInfo msgInfo) {
        UILocationInfo uiLocationInfo = msgInfo.getUILocationInfo();
        locationViewHolder.title.setText(uiLocationInfo.getTitle());
        locationViewHolder.content.setText(uiLocationInfo.getContent());
        ImageLoader.getInstance().loadMapImage(locationViewHolder.img, uiLocationInfo.getFileId(), ImageLoader.Flag.CHAT);
        locationViewHolder.rl.setTag(R.id.tag_first, msgInfo);
    }

    /**
     * Shows the content text, which setUnsupportIfNeeded may already have replaced, with the
     * normal text styling.
     */
    public void setUnsupportViewHolder(UnsupportViewHolder unspportViewHolder, int position, ChatMsgInfo msgInfo) {
        setTextView(unspportViewHolder.content, msgInfo.getUiTextInfo(), msgInfo.getAtUserName(), msgInfo.isMine());
        unspportViewHolder.content.setTag(R.id.tag_first, msgInfo);
    }

    /**
     * Draws the quote as an opening quote mark, the quoted sender name, a full-width colon and the
     * quoted content. Emoji are converted by the parser, and the text is 2px smaller than chat
     * text. The reply body is then bound through setTextViewHolder, so it gets translation
     * handling too.
     */
    private void setReferenceViewHolder(ReferenceViewHolder referenceViewHolder, int position, ChatMsgInfo msgInfo) {
        referenceViewHolder.contentLl.setTag(R.id.tag_first, msgInfo);
        referenceViewHolder.reference.setTag(R.id.tag_first, msgInfo);
        referenceViewHolder.reference.setLineSpacing(0f, 1.2f);
        referenceViewHolder.reference.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize - 2);
        String contentTxt = "“"+msgInfo.getUIReferenceInfo().getName() + "： " + msgInfo.getUIReferenceInfo().getContent();
        SpannableStringBuilder spannableString = new SpannableStringBuilder(contentTxt);
        SpannableStringParser parser = new SpannableStringParser();
        parser.changeExpressionWithColor(context, contentTxt, spannableString);
        referenceViewHolder.reference.setText(spannableString);
        setTextViewHolder(referenceViewHolder, position, msgInfo);
    }

    /**
     * The record title uses chat font size, and the content has expressions converted by
     * SpannableStringParser.
     */
    public void setRecordViewHolder(RecordViewHolder recordViewHolder, int position, ChatMsgInfo msgInfo) {
        recordViewHolder.title.setText(msgInfo.getUIRecordInfo().getTitle());
        recordViewHolder.title.setLineSpacing(0f, 1.2f);
        recordViewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        SpannableStringBuilder spannableString = new SpannableStringBuilder(msgInfo.getUIRecordInfo().getContent());
        SpannableStringParser parser = new SpannableStringParser();
        parser.changeExpression(context, msgInfo.getUIRecordInfo().getContent(), spannableString);
        recordViewHolder.content.setText(spannableString);
        recordViewHolder.ll.setTag(R.id.tag_first, msgInfo);
    }

    /**
     * The deadline is stored in seconds and multiplied by 1000 for TimeUtils.
     */
    public void setVoteViewHolder(VoteViewHolder voteViewHolder, int position, ChatMsgInfo msgInfo) {
        voteViewHolder.voteLL.setTag(R.id.tag_first, msgInfo);
        voteViewHolder.vote.setImageResource(R.drawable.a400_028);
        voteViewHolder.voteTitle.setText(msgInfo.getUIVoteInfo().getTitle());
        voteViewHolder.deadline.setText(LanguageUtil.getString(R.string.fs_deadline_is, TimeUtils.getTimeStringForChat(msgInfo.getUIVoteInfo().getDeadline() * 1000L)));
    }

    /**
     * appAction 1 picks one icon and any other value the other; the tips text goes into the
     * deadline line.
     */
    public void setAppUrlViewHolder(VoteViewHolder voteViewHolder, int position, ChatMsgInfo msgInfo) {
        voteViewHolder.voteLL.setTag(R.id.tag_first, msgInfo);
        UIAppUrlInfo appUrlInfo = msgInfo.getUIAppUrlInfo();
        int imgId = (appUrlInfo.getAppAction() == 1) ? R.drawable.a400_003 : R.drawable.a400_018;
        voteViewHolder.vote.setImageResource(imgId);
        voteViewHolder.voteTitle.setText(appUrlInfo.getTitle());
        voteViewHolder.deadline.setText(appUrlInfo.getTips());
    }

    /**
     * Video calls and voice calls get different icons next to the call text.
     */
    public void setVoipViewHolder(VoipViewHolder voipViewHolder, int position, ChatMsgInfo msgInfo) {
        voipViewHolder.content.setText(msgInfo.getUiTextInfo().getContent());
        Drawable image = RUtilsKt.getDrawable(msgInfo.isVideo() ? R.drawable.a12300_031 : R.drawable.a12300_041);
        voipViewHolder.icon.setImageDrawable(image);
        voipViewHolder.ll.setTag(R.id.tag_first, msgInfo);
    }

    /**
     * Binds the first app link: summary, tips, title, subtitle, date, media image and link label.
     * Because this is not an MViewHolder, it also handles selection.
     */
    public void setLinkViewHolder(LinkViewHolder linkViewHolder, int position, ChatMsgInfo msgInfo) {
        List<UIAppLinkInfo> list = msgInfo.getAppLinkInfos();
        UIAppLinkInfo info = list.get(0);
        linkViewHolder.summary.setVisibility(StringUtils.isEmptyOrNull(info.getSummary().trim()) ? View.GONE : View.VISIBLE);
        linkViewHolder.rlTips.setVisibility(StringUtils.isEmptyOrNull(info.getTips()) ? View.GONE : View.VISIBLE);

        final String tips = info.getTips();

        // Tips containing one of three report keywords are shown as they are. Other tips are
        // quoted and cut to fit after layout, because the row width is known only once it has been
        // measured.
        if (tips != null) {
            if (tips.contains("日报") || tips.contains("周报") || tips.contains("年报")) {
                linkViewHolder.tvTips.setText(tips);
            } else {
                final TextView view = linkViewHolder.tvTips;
                final RelativeLayout layout = linkViewHolder.rlTips;
                // truncate the quoted tips to the laid-out width of the tips row
                layout.post(() -> {
                    int width = layout.getWidth();
                    Paint paint = view.getPaint();
                    Logger.debug("tvTips layout getWidth is " + width);
                    int length = tips.length();
                    String content = "";
                    int j = -1;
                    // Finds the first prefix length i whose first i+4 characters are wider than
                    // the row, leaving four characters' room, and keeps i characters plus an
                    // ellipsis. Example: if 12 characters fit, i = 9 is the first where 13
                    // overflow, so nine are kept. Tips of five characters or fewer skip the loop,
                    // and tips that never overflow are shown whole.
                    for (int i = 1; i < length - 4; i++) {
                        float w = paint.measureText(tips, 0, i + 4);
                        Logger.debug("content measure text width is " + width);
                        if (w > width) {
                            content = "“" + tips.substring(0, i) + "...”";
                            j = i;
                            break;
                        }
                    }
                    if (j == -1) {
                        content = "“" + tips + "”";
                    }
                    linkViewHolder.tvTips.setText(content);
                });
            }
        }

        linkViewHolder.subTitle.setVisibility(StringUtils.isEmptyOrNull(info.getSubTitle()) ? View.GONE : View.VISIBLE);
        linkViewHolder.subTitle.setText(info.getSubTitle());
        linkViewHolder.summary.setText(info.getSummary());
        linkViewHolder.title.setVisibility(StringUtils.isEmptyOrNull(info.getTitle()) ? View.GONE : View.VISIBLE);
        linkViewHolder.title.setText(info.getTitle());
        linkViewHolder.blank.setVisibility(StringUtils.isEmptyOrNull(info.getTitle()) ? View.VISIBLE : View.GONE);

        // setPadding works in pixels: 10 under a title, and 20 when the blank spacer stands in for
        // a missing title.
        if (linkViewHolder.blank.getVisibility() == View.GONE) {
            linkViewHolder.subTitle.setPadding(0, 10, 0, 0);
        } else {
            linkViewHolder.subTitle.setPadding(0, 20, 0, 0);
        }


        // Sessions for which SessionInfo.isDailyReportApp is true hide the date.
        linkViewHolder.time.setVisibility(SessionInfo.isDailyReportApp(msgInfo.getSessionId())?View.GONE:View.VISIBLE);
        linkViewHolder.img.setVisibility(StringUtils.isEmptyOrNull(info.getMediaId()) ? View.GONE : View.VISIBLE);

        if (!StringUtils.isEmptyOrNull(info.getMediaId())) {
            ImageLoader.getInstance().loadAppSessionImage(linkViewHolder.img, info.getMediaId(), ImageLoader.Flag.CHAT);
        }

        if (info.getLinkType() == 2) {
            linkViewHolder.tvLinkType.setText(R.string.write_immediately);
        } else {
            linkViewHolder.tvLinkType.setText(R.string.view_full_text);
        }

        // Month and day of the send time, in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
        String date = format.format(new Date(msgInfo.getSendTime()));
        linkViewHolder.time.setText(date);

        linkViewHolder.ll.setTag(R.id.tag_first, msgInfo);
        linkViewHolder.ll.setTag(R.id.tag_second, Integer.valueOf(0));
        linkViewHolder.ll.setOnClickListener(ChatAdapter.this);
        linkViewHolder.ll.setOnLongClickListener(ChatAdapter.this);

        // Link rows are not MViewHolders, so selection is applied here: card shape, row clicks for
        // toggling, and the check icon.
        linkViewHolder.cancelClickBackground(isMultiSelected);
        linkViewHolder.contain.setOnClickListener(this);
        linkViewHolder.contain.setTag(R.id.tag_first, msgInfo);
        linkViewHolder.selected.setVisibility(isMultiSelected ? View.VISIBLE : View.GONE);
        if (isMultiSelected) {
            linkViewHolder.selected.setImageBitmap(isSelected(msgInfo.getMsgId(), msgInfo.getSendId()) ? UiUtils.INSTANCE.getSelectedBitmap() : UiUtils.INSTANCE.getUnselectedBitmap());
        }
    }

    /**
     * The first link becomes the header, in its image variant only when it has media. Up to eight
     * links fill the slots that MultiLinkViewHolder maps by index, and each slot stores its link
     * index under tag_second for onClick.
     */
    public void setMultiLinkViewHolder(MultiLinkViewHolder viewHolder, int position, final ChatMsgInfo msgInfo) {
        List<UIAppLinkInfo> list = msgInfo.getAppLinkInfos();
        viewHolder.setSize(list.size());
        viewHolder.setShowHeaderImage(!StringUtils.isEmptyOrNull(list.get(0).getMediaId()), list.get(0).getSummary());
        int size = Math.min(8, list.size());
        for (int i = 0; i < size; i++) {
            UIAppLinkInfo info = list.get(i);
            viewHolder.getItem(i).setTag(R.id.tag_first, msgInfo);
            viewHolder.getItem(i).setTag(R.id.tag_second, Integer.valueOf(i));
            viewHolder.getItem(i).setOnClickListener(this);
            viewHolder.getItem(i).setOnLongClickListener(this);
            viewHolder.getTextView(i).setText(info.getTitle());

            viewHolder.getImageView(i).setVisibility(StringUtils.isEmptyOrNull(info.getMediaId()) ? View.GONE : View.VISIBLE);

            if (!StringUtils.isEmptyOrNull(info.getMediaId())) {
                ImageLoader.getInstance().loadAppSessionImage(viewHolder.getImageView(i), info.getMediaId(), ImageLoader.Flag.CHAT);
            }
        }
        viewHolder.cancelClickBackground(isMultiSelected);
        viewHolder.contain.setOnClickListener(this);
        viewHolder.contain.setTag(R.id.tag_first, msgInfo);
        viewHolder.selected.setVisibility(isMultiSelected ? View.VISIBLE : View.GONE);
        if (isMultiSelected) {
            viewHolder.selected.setImageBitmap(isSelected(msgInfo.getMsgId(), msgInfo.getSendId()) ? UiUtils.INSTANCE.getSelectedBitmap() : UiUtils.INSTANCE.getUnselectedBitmap());
        }
    }

    /**
     * Searches by object identity (==), not by id. A ChatMsgInfo that has been replaced in the
     * list, for example by updateForRevocation, is not found, and the result is -1.
     */
    private int getPositionWithChatMsgInfo(ChatMsgInfo chatMsgInfo) {
        for (int i = 0; i < list.size(); i++)
            if (list.get(i) == chatMsgInfo)
                return i;
        return -1;
    }

    /**
     * Always consumes the long press. In multi-select, or for a message no longer in the list,
     * nothing else happens; otherwise the message menu opens.
     */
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

    /**
     * Menu items are rebuilt for each message; the popup itself is created once and only
     * re-gridded after that.
     */
    private void showPopGridMenu(ChatMsgInfo chatMsgInfo) {

        List<IChatMenuItem> menuItems = getChatMenuItems(chatMsgInfo);
        if (chatMenuPopup == null) {
            chatMenuPopup = new ChatMenuPopup(this.context, menuItems, this);
        } else {
            chatMenuPopup.initGridWith(menuItems);
        }

        chatMenuPopup.showChatMenu(chatMsgInfo);
    }

    /**
     * Each helper title row opens the URL at the same index in the helper info; the index arrives
     * as a string from SimpleStringAdapter. In multi-select any tap toggles the whole row instead.
     */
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

        // The height is fixed at 46dp plus 1px per title. Example at density 3 with three titles:
        // (138 + 1) * 3 = 417 px.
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

    /**
     * Fills the title and sender line. Both the card and the whole row carry the message and
     * position, so a tap either opens the email or, in multi-select, toggles the row.
     */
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

    /**
     * Largest positive id among real messages, ignoring tip rows and negative ids; 0 when there
     * are none.
     */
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

    /**
     * Keeps the input order: it walks from the end, so msgInfos[0] ends up at the top, and ids
     * already present are skipped. Returns the total rows inserted, time rows included.
     */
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

        // Makes sure the list starts with a time row: if the top row is a message, a row with its
        // time is inserted and counted.
        if (list.get(0).getMsgType() != 4) {
            topTime = msgInfos.get(0).getSendTime();
            addTimeItemToTop(list, list.get(0).getSendTime());
            notifyItemInserted(0);
            addSize++;
        }
        return addSize;
    }

    /**
     * Inserts at position, then looks for the nearest time row above. If that row is more than
     * 300000 ms older than the new message, a new time row goes directly above the message, and
     * the next time row below is removed when it is less than 300000 ms after the message.
     * Example: rows above at 0, message at 400000, next row at 500000 gives a new row and the
     * later one removed. Returns 2 when a row was added, otherwise 1.
     */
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

    /**
     * Skips time rows forward from position and returns the first real message's id; 0 for a
     * negative position or when only time rows remain.
     */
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

    /**
     * Merges messages by ascending msgId. With an empty list everything is appended and 0 is
     * returned. For each new id it finds the first real message with a larger id and inserts at
     * the end, the head or the middle. The return value counts rows added above the message that
     * was first at firstPosition; middle inserts count only when their id is smaller than that
     * message's.
     */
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
                        // When the larger message has a time row just above it, the new message
                        // goes above that row instead.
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
            notifyItemInserted(0);
            addSize++;
        }
        return addSize;
    }

    /**
     * Appends the message. If it is more than 300000 ms after lastTime, a time row is inserted
     * just before it and lastTime moves to it. Example: lastTime 0 and a message at 400000 put a
     * time row at size-1, with the message after it.
     */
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

    /**
     * Searches from the end for the last real message with id up to lastReadMsgId and inserts a
     * tip of type 1 after it. If the row after the tip is a message, a time row for it is added
     * too. Returns the rows added, or 0 when every loaded message is newer.
     */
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

        // Any row already holding the new msgId is removed first, so the message is not shown
        // twice. The row still holding oldMsgId is then replaced with the given info, marked
        // succeeded or failed, and given the new id. Returns false when no row has oldMsgId.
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
        // Only pending rows with the matching sendId take the percent, written into the file,
        // image or video info by type, and each such row is rebound.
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
        // updatePercent stores the percent on any row holding that file id; only rows other than
        // image and text-image are rebound.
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
        // Only a failed row with that id goes back to pending with the new send time; the search
        // stops at the first match from the end.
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
        // Puts the revoked message's info at the same index and reports whether the id was found.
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
        // True when a pending row still carries this id.
        boolean autoResend = false;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getMsgState() == MessageInfo.MsgState.MSG_PENDING.getValue() && msgId == list.get(i).getMsgId()) {
                autoResend = true;
                break;
            }
        }
        return autoResend;
    }

    /**
     * Stores the read count, clears the unread-receipt flag and rebinds the row; false when the id
     * is not in the list.
     */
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
        // The two lists are read in parallel: readList[k] is the new read flag for msgIdList[k],
        // and each id updates only its first matching row.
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

        // Removing a message also removes a time row directly above it, then re-adds a time row
        // for the message that moves up. Example: rows [time, A, time, B, C]; removing B at 3
        // drops the time row at 2, then inserts a time row for C at 2.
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

    /**
     * Callers pass the adapter's own list. A top time row goes in for the first message, and the
     * scan starts at index 2, where index 1 now holds that first message. A time row is inserted
     * before each non-failed message more than 300000 ms after the last one, and the extra i++
     * skips the message the insert shifted down.
     */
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

    /**
     * A time row is a blank ChatMsgInfo with msgType 4, the timestamp, and isMine set. Nothing is
     * notified here; the callers do that.
     */
    private void addTimeItemTo(List<ChatMsgInfo> chatLists, long timestamp, int position) {
        ChatMsgInfo chatMsgInfo = new ChatMsgInfo();
        chatMsgInfo.setMsgType(4);
        chatMsgInfo.setSendTime(timestamp);
        chatMsgInfo.setIsMine(true);
        chatLists.add(position, chatMsgInfo);
    }

    /**
     * Replaces the backing list with the caller's list and inserts its time rows. No notify call
     * is made, so the caller has to refresh.
     */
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
        // Looks the id up through MessageViewPresenter.getPosition.
        return getPosition(msgId) != -1;
    }

    /**
     * 得到这条消息的索引
     */
    public int getPosition(long msgId) {
        return MessageViewPresenter.getPosition(list, msgId);
    }

    /**
     * The live list, time rows included, not a copy.
     */
    public List<ChatMsgInfo> getListMsgInfo() {
        return list;
    }

    public android.util.Pair<List<ChatImageInfo>, Integer> getImageList(int nowPosition, int secondPosition) {
        return UIModel.getImageList(list, nowPosition, secondPosition);
    }

    /**
     * The menu depends on session kind. Chat offers sticker, task, copy for types 0, 7 and 5,
     * resend when failed, and for valid messages voice routing, repost, collect, recall, reply and
     * move. Channel has a smaller set, with reply only when the session allows comments. Other
     * kinds get copy, resend, and repost for authenticated app sessions. Non-channel menus end
     * with delete and more, then custom items. A null info gives an empty list.
     */
    public List<IChatMenuItem> getChatMenuItems(ChatMsgInfo info) {
        List<IChatMenuItem> menuList = new ArrayList<>();
        SessionInfo sessionInfo = info == null ? null : YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(info.getSessionId());

        if (info != null) {
            if (isChatType()) {
                if (((ChatActivity) context).canAddSticker(info)) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_ADD_STICKER));
                }

                if (info.canCreateTask() && ((ChatActivity) context).canCreateTask()) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_CREATE_TASK));
                }

                if (info.getMsgType() == 0 || info.getMsgType() == 7 || info.getMsgType() == 5) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_COPY));
                }

                if (info.getMsgState() == MessageInfo.MsgState.MSG_FAIL.getValue()) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_RESEND));
                }//重发

                if (!info.isInvalid()) {
                    if (info.getMsgType() == 3) {
                        // Offers the opposite of the current output: speaker when earphone mode is
                        // on, earpiece otherwise.
                        YDChatMenuItem.YDMenuType type = YDApiClient.INSTANCE.getModelManager().getSettingModel().isEarphoneMode() ? YDChatMenuItem.YDMenuType.OPTION_SPEAKER : YDChatMenuItem.YDMenuType.OPTION_EAR;
                        menuList.add(new YDChatMenuItem(type));
                    }
                    if (info.canShowRepostMenu()) {
                        menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_REPOST));
                    }
                    if (info.canCollect()) {
                        menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_COLLECT));
                    }
                    if (info.isRevocable()) {
                        menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_REVOCATION));
                    }

                    if (info.canReply()) {
                        menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_REPLY));
                    }

                    if (info.canMoveToSessionSpace()) {
                        menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_MOVE_TO_SESSION_SPACE));
                    }
                }
            } else if (isChannelType()) {
                if (((ChatActivity) context).canAddSticker(info)) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_ADD_STICKER));
                }

                if (info.getMsgType() == 0 || info.getMsgType() == 100 || info.getMsgType() == 7) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_COPY));
                }


                if (info.canShowRepostMenu()) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_REPOST));
                }

                if (info.getMsgState() == MessageInfo.MsgState.MSG_FAIL.getValue()) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_RESEND));
                }//重发

                if (!info.isInvalid()) {
                    if (info.getMsgType() == 3) {
                        YDChatMenuItem.YDMenuType type = YDApiClient.INSTANCE.getModelManager().getSettingModel().isEarphoneMode() ? YDChatMenuItem.YDMenuType.OPTION_SPEAKER : YDChatMenuItem.YDMenuType.OPTION_EAR;
                        menuList.add(new YDChatMenuItem(type));
                    }
                    if (info.canCollect()) {
                        menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_COLLECT));
                    }
                    if (info.isRevocable()) {
                        menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_REVOCATION));
                    }
                    if (info.canReply() && sessionInfo.isChannelComment()) {
                        menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_REPLY));
                    }
                }
            } else {

                if (info.getMsgType() == 0 || info.getMsgType() == 100) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_COPY));
                }

                if (info.getMsgState() == MessageInfo.MsgState.MSG_FAIL.getValue()) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_RESEND));
                }//重发

                if (!info.isInvalid() && (info.canShowRepostMenu()) && isAppType() && YDLoginModel.isAuthed()) {
                    menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_REPOST));
                }
            }

            if(!isChannelType()) {
                menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_DELETE));
                menuList.add(new YDChatMenuItem(YDChatMenuItem.YDMenuType.OPTION_MORE));
            }

            addCustomMenuForChatMsg(info, menuList);

            // Also asks the activity to close the keyboard, with an empty follow-up action.
            if (context instanceof ChatActivity) {
                ((ChatActivity) context).closeKeyBoardAnd(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
        return menuList;
    }

    /**
     * Only for messages allowed to upload to a third party. Each custom item from settings whose
     * isCompatible accepts the converted msg type is appended, and items are cast to
     * CustomChatMenuItem.
     */
    private void addCustomMenuForChatMsg(ChatMsgInfo info, List<IChatMenuItem> menuList) {
        if (info.canUploadToThirdPart()) {
            List<IChatMenuItem> customChatMenuItems = YDApiClient.INSTANCE.getModelManager().getSettingModel().getCustomChatMenuItems();
            if (!(customChatMenuItems == null || customChatMenuItems.isEmpty())) {
                for (int i = 0; i < customChatMenuItems.size(); i++) {
                    if (((CustomChatMenuItem) customChatMenuItems.get(i)).isCompatible(CustomChatMenuItem.convertMsgType(info.getMsgType()))) {
                        menuList.add(customChatMenuItems.get(i));
                    }
                }
            }
        }
    }

    /**
     * Turns selection keys back into ids. Keys strictly between -10000 and 0 are divided by 10000
     * with Java's truncating division; other keys are returned unchanged. The order follows the
     * HashSet, not the list.
     */
    public ArrayList<Long> getSelectedMsgList() {
        ArrayList<Long> list = new ArrayList<>();
        for (Long l : selectedMsgSet) {
            if (l < 0 && l > -10000) {
                l = l / 10000;
            }

            list.add(l);
        }

        return list;
    }

    /**
     * Sums the lengths of the three text parts of the row with this sendId; 0 when there is no
     * such row or it has no text.
     */
    private int getTextLen(long sendId) {
        int position = MessageViewPresenter.getPositionForSendId(list, sendId);

        if (position != -1) {
            ChatMsgInfo info = list.get(position);
            int size = 0;

            for (int i = 0; i < 3; i++) {
                if (info.getUiTextInfo(i).getContent() != null) {
                    size += info.getUiTextInfo(i).getContent().length();
                }
            }
            return size;
        }

        return 0;
    }

    /**
     * Refuses with a hint once 100 messages are selected. In chat sessions outside create-task
     * mode it also refuses when the selected text would pass 4000 characters. Example: 3900
     * selected plus a 150-character message gives 4050, so it is refused. The first selection
     * shows ChatActivity's more bar.
     */
    public void addSelectedMsg(long msgId, long sendId) {
        if (selectedMsgSet.size() >= 100) {
            ((BaseActivity) context).showHint(LanguageUtil.getString(R.string.msg_selection_reach_limit), false);
            return;
        }
        if (isChatType()) {
            int textLen = getTextLen(sendId);

            if (!isCreateTask && selectedTextLen + textLen > 4000) {
                ((BaseActivity) context).showHint(LanguageUtil.getString(R.string.msg_selection_reach_limit), false);
                return;
            }

            selectedTextLen += textLen;
        }

        if (selectedMsgSet.size() == 0) {
            ((ChatActivity) context).setShowMoreBar(true);
        }

        selectedMsgSet.add(toSetId(msgId, sendId));
    }

    /**
     * Mirrors addSelectedMsg: subtracts the row's text length in chat sessions and hides the more
     * bar once nothing is selected.
     */
    public void removeSelectedMsg(long msgId, long sendId) {
        if (isChatType()) {
            selectedTextLen -= getTextLen(sendId);
        }

        selectedMsgSet.remove(toSetId(msgId, sendId));

        if (selectedMsgSet.size() == 0) {
            ((ChatActivity) context).setShowMoreBar(false);
        }
    }

    /**
     * Hides the unread dot stored under tag_second and hands the voice icon from tag_third, with
     * the audio id, to ChatActivity.mediaPlayer. It then marks the message read and reports the
     * tap to the item listener. With a null view the player gets a null icon.
     */
    private void playVoice(View view, int position) {
        ImageView imageView1;
        ImageView imageView2 = null;

        if (view != null) {
            imageView1 = (ImageView) view.getTag(R.id.tag_second);
            if (imageView1 != null) {
                imageView1.setVisibility(View.GONE);
            }

            imageView2 = (ImageView) view.getTag(R.id.tag_third);
        }

        if (ChatActivity.mediaPlayer != null && list != null && list.get(position) != null) {
            ChatActivity.mediaPlayer.setView(list.get(position).getUiAudioInfo().getId(), imageView2, list.get(position).isMine());

            // For an unread clip from someone else, the completion listener moves on to the next
            // unread clip.
            ChatActivity.mediaPlayer.setOnCompletionListener((!list.get(position).isRead() && !list.get(position).isMine()) ? () -> {
                playIfHasUnreadVoice(position);
                Logger.info("play next");
            } : null);

            // The message is marked read only after the check above, so the chaining listener is
            // set for this play.
            list.get(position).setIsRead(true);
            onItemClickListener.onItemClick(position, 0, null);
        }
    }

    /**
     * Walks forward from the clip that finished to the next unread voice message from someone
     * else, recursing past every other row, and stops at the end of the list. The view is looked
     * up only when that row is on screen, as a child offset from the first visible position;
     * off-screen rows play with a null view.
     */
    private void playIfHasUnreadVoice(int lastPosition) {
        int nextPosition = lastPosition + 1;

        if (nextPosition >= getItemCount()) {
            return;
        } else if (list.get(nextPosition).getMsgType() != 3 || list.get(nextPosition).isMine() || list.get(nextPosition).isRead()) {
            // not an unread incoming voice message, keep looking further down
            playIfHasUnreadVoice(nextPosition);
            return;
        }

        int firstIndex = ((ChatActivity) context).getFirstVisiblePosition();
        View nextView = nextPosition >= firstIndex && nextPosition <= ((ChatActivity) context).getLastVisiblePosition() ? ((ChatActivity) context).getListView().getChildAt(nextPosition - firstIndex).findViewById(R.id.chat_voice_rl) : null;

        playVoice(nextView, nextPosition);
    }

    @Override
    public void onClick(View v) {
        if (onItemClickListener == null) {
            return;
        }

        ChatMsgInfo msgInfo = (ChatMsgInfo) v.getTag(R.id.tag_first);


        if (isMultiSelected) {
            if (!isCreateTask || msgInfo.canCreateTask()) {
                if (isSelected(msgInfo.getMsgId(), msgInfo.getSendId())) {
                    removeSelectedMsg(msgInfo.getMsgId(), msgInfo.getSendId());
                } else {
                    addSelectedMsg(msgInfo.getMsgId(), msgInfo.getSendId());
                }

                // Rebinds every row carrying the same msgId, not only the tapped one.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getMsgId() == msgInfo.getMsgId()) {
                        notifyItemChanged(i);
                    }
                }
            }
            return;
        }

        // Index found by object identity; -1 when the message has been replaced in the list.
        Integer position = getPositionWithChatMsgInfo(msgInfo);

        int id = v.getId();
        if (id == R.id.chat_file_ll) {
            if (isChatType() || isAppType()) {
                onItemClickListener.onItemClick(position, 0, null);
            }
        } else if (id == R.id.chat_voice_rl) {
            playVoice(v, position);
        } else if (id == R.id.img || id == R.id.translate_img) {
            onItemClickListener.onItemClick(position, 0, v);
        } else if (id == R.id.img1 || id == R.id.translate_img1) {
            onItemClickListener.onItemClick(position, 1, v);
        } else if (id == R.id.warn) {
            if (context instanceof ChatActivity) {
                ((ChatActivity) context).showResendDialog(position);
            }
        } else if (id == R.id.head_imageview) {
            // Chat sessions open the sender's profile. Elsewhere, own messages open it only for a
            // sender gid above 1, and incoming app rows open the application detail.
            if (isChatType()) {
                ActivityDispatcher.gotoUser(context, msgInfo.getSender(), 4, 0L);
            } else if (msgInfo.isMine()) {
                if (msgInfo.getSender() > 1) {
                    ActivityDispatcher.gotoUser(context, msgInfo.getSender(), 4, 0L);
                }
            } else if (isAppType()) {
                ActivityDispatcher.gotoApplicationDetail(context, msgInfo.getSessionId());
            }
        } else if (id == R.id.reference_content) {
            ((ChatActivity) context).locationMsgIdForReference(msgInfo.getUIReferenceInfo().getSessionId(), msgInfo.getUIReferenceInfo().getMsgId());
        } else if (id == R.id.chat_record_ll) {
            onItemClickListener.onItemClick(position, 0, null);
        } else if (id == R.id.video_img) {
            onItemClickListener.onItemClick(position, 0, null);
        } else if (id == R.id.cancel) {
            // clicks on the cancel view are ignored here
        } else if (id == R.id.chat_vote_ll) {
            onItemClickListener.onItemClick(position, 0, null);
        } else if (id == R.id.voip_ll) {
            onItemClickListener.onItemClick(position, 0, null);
        } else if (id == R.id.location_rl) {
            onItemClickListener.onItemClick(position, 0, null);
        } else if (id == R.id.receipt || id == R.id.icReceipt) {
            // Receipt status opens only for own messages in sessions where SessionInfo.getOtherGid
            // returns 0.
            if (msgInfo.isMine() && SessionInfo.getOtherGid(msgInfo.getSessionId()) == 0) {
                ActivityDispatcher.gotoReceiptStatus(context, msgInfo.getSessionId(), msgInfo.getMsgId());
            }
        } else if (id == R.id.email_all) {
            if (context instanceof ChatActivity) {
                ((ChatActivity) context).handleHome();
            }
            UIEmailInfo emailInfo = msgInfo.getUIEmailInfo();
            requestAppWebUrlWithParam(msgInfo.getSessionId(), emailInfo.getParams());
        } else if (id == R.id.chat_single_link_content_ll
                || id == R.id.app_multi_link_item1
                || id == R.id.app_multi_link_item2
                || id == R.id.app_multi_link_item3
                || id == R.id.app_multi_link_item4
                || id == R.id.app_multi_link_item5
                || id == R.id.app_multi_link_item6
                || id == R.id.app_multi_link_item7
                || id == R.id.chat_app_multi_link_header_rl
                || id == R.id.chat_app_multi_link_header_ll) {
            // tag_second holds the link index set by the link binders; an index past the end of
            // the link list is ignored.
            Integer index = ((Integer) v.getTag(R.id.tag_second));
            if (index < msgInfo.getAppLinkInfos().size()) {
                UIAppLinkInfo appLinkInfo = msgInfo.getAppLinkInfos().get(index);

                // Links with an article id open through the article endpoint, with session and
                // article ids added as query parameters; the fixed prefix string is passed on as
                // it is.
                if (!StringUtils.isEmptyOrNull(appLinkInfo.getArticleId())) {
                    String url = YDURL.AppSession.GetArticle.getUrl();
                    url = "http://$ip:port$" + url + "?sessionId=" + msgInfo.getSessionId() + "&articleId=" + appLinkInfo.getArticleId();
                    ActivityDispatcher.gotoYouduWeb(context, url, 1, UIModel.getTitleName(msgInfo.getSessionId()), false);
                } else {
                    String link = appLinkInfo.getUrl();
                    if (StringUtils.isEmptyOrNull(link)) {
                        if (isAppType()) {
                            requestAppWebUrlWithParam(msgInfo.getSessionId(), appLinkInfo.getParams());
                            return;
                        }
                    }

                    // App sessions wrap the link in the jgapp openurl redirect on the server
                    // address, trimming one trailing slash. An empty link, or no server address,
                    // falls back to requesting the app web page with the link's params.
                    if (isAppType()) {
                        String ip = ApiWrapper.getInstance().getServerAddr("jgapp");
                        if ("".equals(ip)) {
                            requestAppWebUrlWithParam(msgInfo.getSessionId(), appLinkInfo.getParams());
                            return;
                        } else {
                            ip = ip.lastIndexOf("/") == ip.length() - 1 && ip.length() != 0 ? ip.substring(0, ip.length() - 1) : ip;
                        }

                        link = String.format("%s/v3/api/jgapp/openurl?redirect=%s&devtype=mobile&appver=$appVer$", ip, Utils.toURLEncoded(link));
                    }

                    // The last flag is false only for app sessions whose AppInfo.hideMenu is true.
                    ActivityDispatcher.gotoYouduWeb(context, link, 0, "",
                            !(isAppType() && AppInfo.hideMenu(msgInfo.getSessionId())));
                }
            }
        } else if (v instanceof LikeItemView) {
            // Toggles the tapped reaction type on this message. On success the row is rebound only
            // if it is visible, and the list follows the bottom if it was already there.
            String reactionType = ((LikeItemView) v).getType();
            YDApiClient.INSTANCE.getModelManager().getReactionModel()
                    .reactionOnMessage(msgInfo.getSessionId(), msgInfo.getMsgId(), reactionType, new TaskCallback<Boolean>() {
                        @Override
                        public void onFinished(Boolean aBoolean) {
                            if (aBoolean && itemRefreshable(msgInfo)) {
                                int position = getPositionWithChatMsgInfo(msgInfo);
                                notifyItemChanged(position);
                                scrollToBottomIfNeeded();
                            }
                        }
                    });
        }
    }

    /**
     * Finds the app for the session's app id, sets the given param on it, and opens the web app
     * request with it.
     */
    private void requestAppWebUrlWithParam(String sessionId, String param) {
        AppInfo appInfo = YDApiClient.INSTANCE.getModelManager().getCollectionModel().findAppInfo(SessionInfo.getAppId(sessionId), false);
        appInfo.setParam(param);
        ActivityDispatcher.gotoRequestWebApp(context, appInfo, null);
    }

    @Override
    public void onMenuItemSelect(IChatMenuItem iChatMenuItem, ChatMsgInfo msgInfo) {
        int position = getPositionWithChatMsgInfo(msgInfo);
        if (position == -1) {
            return;
        }

        if (context instanceof ChatActivity) {
            if (iChatMenuItem instanceof YDChatMenuItem) {
                YDChatMenuItem.YDMenuType type = ((YDChatMenuItem) iChatMenuItem).getType();
                if (type == YDChatMenuItem.YDMenuType.OPTION_RESEND) {
                    ((ChatActivity) context).showResendDialog(position);
                } else {
                    ((ChatActivity) context).onItemLongClick(msgInfo, type);
                }
            } else if (iChatMenuItem instanceof CustomChatMenuItem) {
                ((ChatActivity) context).onItemLongClickForCustomMenu(msgInfo, iChatMenuItem);
            }
        }
    }

    @Override
    public void onEmojiSelect(String emojiKey, ChatMsgInfo msgInfo) {
        YDApiClient.INSTANCE.getModelManager().getReactionModel()
                .reactionOnMessage(msgInfo.getSessionId(), msgInfo.getMsgId(), emojiKey, new TaskCallback<Boolean>() {
                    @Override
                    public void onFinished(Boolean aBoolean) {
                        if (aBoolean && itemRefreshable(msgInfo)) {
                            int position = getPositionWithChatMsgInfo(msgInfo);
                            notifyItemChanged(position);
                            scrollToBottomIfNeeded();
                        }
                    }
                });
    }

    /**
     * Scrolls only when the last row is already visible, so someone reading older messages is not
     * moved.
     */
    private void scrollToBottomIfNeeded() {
        if (((ChatActivity) context).getLastVisiblePosition() == getItemCount() - 1) {
            ((ChatActivity) context).scrollToBottom();
        }
    }

    public class LikeItemViewHolder extends RecyclerView.ViewHolder {
        public LikeItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Lists the reactions of one message. MESSAGE_MODE (0), used under bubbles, marks a chip when
     * the current user reacted, with separate styles when the current user sent the message.
     * DETAIL_MODE (1), used in the member popup, highlights the chips in selectedReaction.
     */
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
            // Without a custom long-click listener, a long press opens the member list popup at
            // this reaction. Without a custom click listener, a tap goes to ChatAdapter.onClick,
            // whose LikeItemView branch toggles the reaction.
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

        /**
         * Replaces the reactions, message and mode, then refreshes every chip; the list is used as
         * given.
         */
        public void setReactions(ChatMsgInfo msgInfo, List<Reaction> reactions, int mode) {
            this.reactions = reactions;
            this.msgInfo = msgInfo;
            this.mode = mode;
            notifyDataSetChanged();
        }
    }

    /**
     * Opens a bottom sheet with a horizontal reaction list in detail mode and a member list below
     * it. The long-pressed reaction starts selected and its users are loaded. Tapping another chip
     * makes it the only selection and reloads members, and long presses inside the sheet do
     * nothing.
     */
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
                // A 16dp gap before every chip except the first.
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

        // Created by the first popup and reused by later ones. Its listener turns the member
        // layout off and hides the expand control.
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

    /**
     * Resolves the reaction's user ids to UserInfo on the global executor, converts them to people
     * info, and hands the list to the member adapter on the main executor.
     */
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

    /**
     * Maps read/total to one of the 13 icons using the angle 360*read/total in 30° steps, rounding
     * at 15°. A result that lands on a multiple of 3 without an exact fit moves to the other
     * neighbouring step. Examples: 1 of 4 is 90°, index 3; 2 of 7 is 102°, step 3 remainder 12,
     * moved to 4; 1 of 7 is 51°, rounded to 2; all read gives 12; none read gives 0.
     */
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

    /**
     * Types without receipts are 6, 4, 21, 22 and 20; every other type may show one.
     */
    private static boolean supportReceipt(int type) {
        return type != 6
                && type != 4
                && type != 21
                && type != 22
                && type != 20;
    }

    /**
     * Selection key. Ids strictly between -10000 and 0 become msgId*10000 + sendId, so the sendId
     * tells them apart; other ids are used as they are. Example: msgId -3 with sendId 42 gives
     * -29958.
     */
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

    /**
     * Holder for type 0 text and the base of the reference, voip and unsupported holders. The
     * translation views are looked up only on received layouts and may be missing even there, so
     * every use checks for null.
     */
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

        /**
         * In multi-select the bubble gets a static background, and content loses link handling and
         * the double-tap action; leaving it restores the selector, links and double tap.
         */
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

    /**
     * Channel copy of TextImageViewHolder: three text parts and two images, all wired to the
     * adapter's click and long-click handlers, with translation views only on received layouts.
     */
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

        /**
         * Same restyling as TextImageViewHolder: a static bubble and no link handling in
         * multi-select.
         */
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

    /**
     * Holder for type 5 text-image rows. Three text parts and two images sit in ll, and a separate
     * translation area (rl_translate) exists only on received layouts.
     */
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

    /**
     * Holder for type 2 files. The bar chart starts with two coloured entries before
     * setFileViewHolder sets the percent on bind.
     */
    class FileViewHolder extends MViewHolder {

        ImageView file;
        TextView fileName;
        TextView size;
        //progressbar
        BarChart barChart;
        RelativeLayout barRl;
        TextView suffix;
        LinearLayout fileLl;
        LinearLayout innerFileLl;

        public FileViewHolder(View convertView, boolean isMine) {
            super(convertView, isMine);
            file = convertView.findViewById(R.id.file_imageview);
            fileName = convertView.findViewById(R.id.file_name);
            size = convertView.findViewById(R.id.file_size);
            barChart = convertView.findViewById(R.id.chat_file_barchart);
            barRl = convertView.findViewById(R.id.progressRl);
            suffix = convertView.findViewById(R.id.file_suffix);
            fileLl = convertView.findViewById(R.id.chat_file_ll);
            innerFileLl = convertView.findViewById(R.id.ll_file);

            ArrayList<android.util.Pair<Integer, Long>> barChartList = new ArrayList<>();
            barChartList.add(new android.util.Pair<>(Color.rgb(60, 186, 54), 1L));
            barChartList.add(new android.util.Pair<>(Color.rgb(204, 204, 204), 0L));
            barChart.setData(barChartList);
            fileLl.setOnClickListener(ChatAdapter.this);
            fileLl.setOnLongClickListener(ChatAdapter.this);
        }

        @Override
        void updateClickBackground(boolean isClick) {
            if (isClick)
                fileLl.setBackgroundResource(isMine ? R.drawable.right_chat_doc_bg : R.drawable.left_chat_doc_bg);
            else
                fileLl.setBackgroundResource(isMine ? R.drawable.selector_chat_me_file : R
                        .drawable.selector_chat_other_file);
        }
    }

    /**
     * Holder for type 3 voice clips; isRead follows the unread dot state set by setIsRead.
     */
    class VoiceViewHolder extends MViewHolder {
        TextView content;
        ImageView unread;
        ImageView voice;
        RelativeLayout voiceRl;
        LinearLayout voiceLL;

        boolean isRead = false;

        public VoiceViewHolder(View convertView, boolean isMine) {
            super(convertView, isMine);
            content = convertView.findViewById(R.id.chat_voice_len_textview);
            unread = convertView.findViewById(R.id.chat_voice_unread);
            voice = convertView.findViewById(R.id.chat_voice_iamgeview);
            voiceRl = convertView.findViewById(R.id.chat_voice_rl);
            voiceLL = convertView.findViewById(R.id.ll_voice);
            voiceRl.setOnClickListener(ChatAdapter.this);
            voiceRl.setOnLongClickListener(ChatAdapter.this);
        }

        @Override
        void updateClickBackground(boolean isClick) {
            if (isClick)
                voiceLL.setBackgroundResource(isMine ? R.drawable.right_chat_bg : R.drawable.left_chat_bg);
            else
                voiceLL.setBackgroundResource(isMine ? R.drawable.seletor_chat_me : R.drawable.selector_chat_other);
        }

        public void setIsRead(boolean isRead) {
            this.isRead = isRead;
            unread.setVisibility(isRead ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Holder for type 9 videos. The sector progress view is styled once here, and cancel taps
     * reach onClick, which ignores them.
     */
    class VideoViewHolder extends MViewHolder {
        RelativeLayout content;
        AsyRoundedImageView img;
        TextView time;
        TextView size;
        SectorProgressView percent;
        ImageView icon;
        ImageButton cancel;

        public VideoViewHolder(View convertView, boolean isMine) {
            super(convertView, isMine);
            content = convertView.findViewById(R.id.video_content_rl);
            img = convertView.findViewById(R.id.video_img);
            time = convertView.findViewById(R.id.video_time);
            size = convertView.findViewById(R.id.video_size);
            percent = convertView.findViewById(R.id.sector_chart);

            img.setBorderWidth(1);
            img.setBorderColor(RUtilsKt.getColor(R.color.black_10));
            img.setCornerRadius(24);

            percent.setBorderColor(Color.rgb(230, 255, 255));
            percent.setProgressBarColor(Color.argb(230, 255, 255, 255));
            percent.setBorder(Utils.dip2px(context, 1.5f));
            percent.setProgressBarWidth(Utils.dip2px(context, 3));
            percent.setTextColor(Color.WHITE);
            icon = convertView.findViewById(R.id.icon);
            cancel = convertView.findViewById(R.id.cancel);
            cancel.setOnClickListener(ChatAdapter.this);
            img.setOnClickListener(ChatAdapter.this);
            img.setOnLongClickListener(ChatAdapter.this);
        }

        @Override
        void updateClickBackground(boolean isClick) {

        }
    }

    /**
     * Adds the quoted block above TextViewHolder's body. Tapping the quote asks ChatActivity to
     * locate the referenced message.
     */
    class ReferenceViewHolder extends TextViewHolder {
        LinearLayout contentLl;
        ColorTextView reference;

        public ReferenceViewHolder(View convertView, boolean isMine) {
            super(convertView, isMine);
            contentLl = convertView.findViewById(R.id.content_ll);
            reference = convertView.findViewById(R.id.reference_content);
            content.setOnLongClickListener(ChatAdapter.this);
            contentLl.setOnLongClickListener(ChatAdapter.this);
            reference.setOnLongClickListener(ChatAdapter.this);
            reference.setOnClickListener(ChatAdapter.this);
        }

        @Override
        void updateClickBackground(boolean isClick) {
            if (isClick)
                contentLl.setBackgroundResource(isMine ? R.drawable.right_chat_bg : R.drawable.left_chat_bg);
            else
                contentLl.setBackgroundResource(isMine ? R.drawable.seletor_chat_me : R.drawable.selector_chat_other);

            content.setMovementMethod(isClick ? null : LinkMovementClickMethod.getInstance());
        }
    }

    /**
     * Maps link indices to slots: 0 is the header (image or plain variant), the last index size-1
     * is always items[6], and indices in between use items[index-1]. Example with size 4: header,
     * items[0], items[1], items[6].
     */
    class MultiLinkViewHolder extends RecyclerView.ViewHolder {
        private int size;
        private boolean haveHeaderImage;

        private final LinearLayout[] items = new LinearLayout[7];
        private final AsyImageView[] imgs = new AsyImageView[7];
        private final TextView[] titles = new TextView[7];

        private final View contain;

        private final LinearLayout ll;

        private final ImageView selected;

        private final RelativeLayout header;
        private final AsyImageView headerImg;
        private final TextView headerTitle;

        private final LinearLayout header1;
        private final TextView headerTitle1;
        private final TextView headSummary;

        public MultiLinkViewHolder(View itemView) {
            super(itemView);
            this.contain = itemView;

            this.ll = itemView.findViewById(R.id.chat_multi_link_content_ll);
            this.selected = itemView.findViewById(R.id.chat_selected);

            header = itemView.findViewById(R.id.chat_app_multi_link_header_rl);
            headerImg = itemView.findViewById(R.id.chat_multi_link_header_img);
            headerTitle = itemView.findViewById(R.id.chat_multi_link_header_title);

            header1 = itemView.findViewById(R.id.chat_app_multi_link_header_ll);
            headerTitle1 = itemView.findViewById(R.id.chat_multi_link_header_title1);
            headSummary = itemView.findViewById(R.id.chat_multi_link_header_summary);

            items[0] = itemView.findViewById(R.id.app_multi_link_item1);
            imgs[0] = itemView.findViewById(R.id.img1);
            titles[0] = itemView.findViewById(R.id.textView1);

            items[1] = itemView.findViewById(R.id.app_multi_link_item2);
            imgs[1] = itemView.findViewById(R.id.img2);
            titles[1] = itemView.findViewById(R.id.textView2);

            items[2] = itemView.findViewById(R.id.app_multi_link_item3);
            imgs[2] = itemView.findViewById(R.id.img3);
            titles[2] = itemView.findViewById(R.id.textView3);

            items[3] = itemView.findViewById(R.id.app_multi_link_item4);
            imgs[3] = itemView.findViewById(R.id.img4);
            titles[3] = itemView.findViewById(R.id.textView4);

            items[4] = itemView.findViewById(R.id.app_multi_link_item5);
            imgs[4] = itemView.findViewById(R.id.img5);
            titles[4] = itemView.findViewById(R.id.textView5);

            items[5] = itemView.findViewById(R.id.app_multi_link_item6);
            imgs[5] = itemView.findViewById(R.id.img6);
            titles[5] = itemView.findViewById(R.id.textView6);

            items[6] = itemView.findViewById(R.id.app_multi_link_item7);
            imgs[6] = itemView.findViewById(R.id.img7);
            titles[6] = itemView.findViewById(R.id.textView7);
        }

        /**
         * The first and last slots get end shapes and the ones in between get middle shapes;
         * multi-select uses static shapes, otherwise pressable selectors.
         */
        public void cancelClickBackground(boolean isClick) {
            getItem(0).setBackgroundResource(isClick ? R.drawable.shape_first_white : R.drawable.selector_first_white);
            getItem(size - 1).setBackgroundResource(isClick ? R.drawable.shape_end_white :
                    R.drawable.selector_end_white);
            for (int i = 1; i < size - 1; i++)
                getItem(i).setBackgroundResource(isClick ? R.drawable.shape_middle_white : R.drawable.selector_middle_white);
        }

        /**
         * Clamps size to 2 to 8 and shows size-2 middle slots: items[5] down to items[size-2] are
         * hidden, and items[0] to items[size-3] are shown. Example: size 3 hides items[5] to
         * items[1] and shows items[0].
         */
        public void setSize(int size) {
            this.size = Math.min(8, Math.max(2, size));
            for (int i = 0; i < 8 - this.size; i++)
                items[5 - i].setVisibility(View.GONE);
            for (int i = 0; i < this.size - 2; i++)
                items[i].setVisibility(View.VISIBLE);
        }

        /**
         * Only one header variant is visible at a time. The summary below it is shown with emoji
         * parsed, or hidden when blank, and headerName is trimmed, so it must not be null.
         */
        public void setShowHeaderImage(boolean haveHeaderImage, String headerName) {
            this.haveHeaderImage = haveHeaderImage;
            header.setVisibility(haveHeaderImage ? View.VISIBLE : View.GONE);
            header1.setVisibility(haveHeaderImage ? View.GONE : View.VISIBLE);
            if (StringUtils.isEmptyOrNull(headerName.trim())) {
                headSummary.setVisibility(View.GONE);
            } else {
                SpannableStringBuilder ssb = new SpannableStringParser().match(context,
                        headerName, false);
                headSummary.setText(ssb);
                headSummary.setVisibility(View.VISIBLE);
            }
        }

        public View getItem(int position) {
            if (position == 0)
                return haveHeaderImage ? header : header1;
            if (position == size - 1)
                return items[6];
            return items[position - 1];
        }

        public AsyImageView getImageView(int position) {
            if (position == 0)
                return headerImg;
            else if (position == size - 1)
                return imgs[6];
            else
                return imgs[position - 1];
        }

        public TextView getTextView(int position) {
            if (position == 0)
                return haveHeaderImage ? headerTitle : headerTitle1;
            else if (position == size - 1)
                return titles[6];
            else
                return titles[position - 1];
        }
    }

    /**
     * Holder for type 18 single app links; its fields are filled by setLinkViewHolder.
     */
    class LinkViewHolder extends RecyclerView.ViewHolder {
        private final View contain;

        private final LinearLayout ll;
        private final RelativeLayout rlTips;

        private final ImageView selected;

        private final TextView title;
        private final TextView time;
        private final AsyImageView img;

        private final TextView tvTips;

        private final TextView subTitle;
        private final TextView summary;
        private final TextView tvLinkType;

        private final View blank;

        public LinkViewHolder(View itemView) {
            super(itemView);
            this.contain = itemView;

            this.ll = itemView.findViewById(R.id.chat_single_link_content_ll);
            this.rlTips = itemView.findViewById(R.id.rl_tips);
            this.selected = itemView.findViewById(R.id.chat_selected);
            this.title = itemView.findViewById(R.id.chat_single_link_title);
            this.time = itemView.findViewById(R.id.chat_single_link_time);
            this.img = itemView.findViewById(R.id.chat_single_link_img);
            this.tvTips = itemView.findViewById(R.id.tvTips);

            this.subTitle = itemView.findViewById(R.id.chat_single_link_subTitle);
            this.summary = itemView.findViewById(R.id.chat_single_link_summary);
            this.tvLinkType = itemView.findViewById(R.id.tvLinkType);
            this.blank = itemView.findViewById(R.id.blank);
        }

        public void cancelClickBackground(boolean isClick) {
            ll.setBackgroundResource(isClick ? R.drawable.shape_white_border_card_round : R
                    .drawable.selector_white_card);
        }
    }

    /**
     * Views are found through Utils.securityFindViewById. The title list is a vertical, fixed-size
     * RecyclerView backed by SimpleStringAdapter.
     */
    class HelperViewHoler extends RecyclerView.ViewHolder {
        private final View contain;

        private final TextView titleTV;
        private final TextView mobileTV;
        private final TextView mobileTitleTV;
        private final LinearLayout mobileLl;
        private final TextView qqTV;
        private final TextView qqTitleTV;
        private final LinearLayout qqLl;
        private final RecyclerView recyclerView;
        private final ImageView selected;

        private final SimpleStringAdapter adapter;

        public HelperViewHoler(View itemView) {
            super(itemView);
            this.contain = itemView;

            this.titleTV = Utils.securityFindViewById(itemView, R.id.helper_title_textview);

            this.mobileTV = Utils.securityFindViewById(itemView, R.id.helper_mobile_textview);
            this.mobileTitleTV = Utils.securityFindViewById(itemView, R.id
                    .helper_mobile_title_textview);
            this.mobileLl = Utils.securityFindViewById(itemView, R.id.helper_mobile_ll);

            this.qqTV = Utils.securityFindViewById(itemView, R.id.helper_qq_textview);
            this.qqTitleTV = Utils.securityFindViewById(itemView, R.id.helper_qq_title_textview);
            this.qqLl = Utils.securityFindViewById(itemView, R.id.helper_qq_ll);

            this.recyclerView = Utils.securityFindViewById(itemView, R.id.helper_recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(context,
                    LinearLayoutManager.VERTICAL, false));
            recyclerView.setHasFixedSize(true);

            this.selected = Utils.securityFindViewById(itemView, R.id.chat_selected);

            this.adapter = new SimpleStringAdapter(context, null);
            recyclerView.setAdapter(adapter);
        }

        public void cancelClickBackground(boolean isClick) {
            adapter.cancelClickBackground(isClick);
        }
    }

    /**
     * Used for both type 20 votes and type 22 app URLs; voteLL takes clicks and long clicks.
     */
    class VoteViewHolder extends MViewHolder {

        TextView deadline;
        ImageView vote;
        TextView voteTitle;
        LinearLayout voteLL;

        public VoteViewHolder(View convertView, boolean isMine) {
            super(convertView, isMine);
            deadline = convertView.findViewById(R.id.vote_deadline);
            vote = convertView.findViewById(R.id.vote_imageview);
            voteTitle = convertView.findViewById(R.id.vote_title);
            voteLL = convertView.findViewById(R.id.chat_vote_ll);
            voteLL.setOnClickListener(ChatAdapter.this);
            voteLL.setOnLongClickListener(ChatAdapter.this);
            voteLL.setOnLongClickListener(ChatAdapter.this);
        }

        @Override
        void updateClickBackground(boolean isClick) {
            if (isClick)
                voteLL.setBackgroundResource(isMine ? R.drawable.right_chat_bg : R.drawable.left_chat_bg);
            else
                voteLL.setBackgroundResource(isMine ? R.drawable.seletor_chat_me : R.drawable.selector_chat_other);
        }
    }

    /**
     * Channel text holder. Own layouts use llTextRight as the bubble, and received layouts have
     * the optional translation views.
     */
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

    /**
     * The bubble background goes on rl_right or rl_left depending on the side.
     */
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

    /**
     * Base for bubble rows. It finds the shared parts by id: head, selection icon, spinner,
     * warning, name and reactions grid. Parts that do not apply to a side stay null: loading and
     * warn on received rows, name on own rows.
     */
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

        /**
         * When the layout has a reactions list, sets up a 4-column grid with 5dp spacing and its
         * own ReactionsAdapter; a long press on the grid opens the message menu through the
         * adapter.
         */
        private void initReactions() {
            if (rvReactions != null) {
                rvReactions.setLayoutManager(new GridLayoutManager(context, 4));
                rvReactions.addItemDecoration(new SpacesItemDecoration(Utils.dip2px(context,5)));
                reactionsAdapter = new ReactionsAdapter();

                rvReactions.setAdapter(reactionsAdapter);
                rvReactions.setOnLongClickListener(ChatAdapter.this);
            }
        }

        /**
         * The overlay view shows only in multi-select and sends taps and long presses for the
         * tagged message to the adapter.
         */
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

        /**
         * Hides the grid when there are no reactions. Otherwise it binds them in message mode with
         * one column per reaction, up to 4. Example: 2 reactions give 2 spans, 6 give 4 spans over
         * two rows.
         */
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
            // Voice rows get a side-specific background around the clip only when reactions exist.
            // File rows swap the outer selector for a plain bubble and give the inner file block a
            // white background.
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

        /**
         * updateClickBackground runs only when the state changes. A new holder starts at false, so
         * binding outside multi-select keeps the layout's own background.
         */
        public void setClickBackground(boolean cancel) {
            if (this.cancel ^ cancel) {
                this.cancel = cancel;
                updateClickBackground(cancel);
            }
        }

        /**
         * The loading animation restarts each time it is shown; hiding only changes visibility.
         */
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

    /**
     * Channel version of MViewHolder with the same shared parts plus the comment row (ll_comment,
     * tv_comment, comment_icon).
     */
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

        /**
         * No count, or a count of 0, shows the leave-a-comment label with its icon; 1 uses the
         * singular label, and higher counts use the formatted plural. Tapping the row asks the
         * channel model to open the post and goes to the returned session id when it is not empty.
         */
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

        /**
         * Empty, so channel rows keep the same background whether or not they have reactions.
         */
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

    /**
     * For the 4-column reactions grid: every chip gets space on the right, the first row
     * (positions 0 to 3) gets the same space on top, and later rows get 8dp on top.
     */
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
