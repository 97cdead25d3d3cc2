package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.UIAppLinkInfo;
import im.xinda.youdu.sdk.item.UIAppUrlInfo;
import im.xinda.youdu.sdk.item.UIFileInfo;
import im.xinda.youdu.sdk.item.UILocationInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.ClickObserver;
import im.xinda.youdu.sdk.utils.FileIconHelper;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.SpannableStringParser;
import im.xinda.youdu.sdk.utils.TimeUtils;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.widget.AsyRoundedImageView;
import im.xinda.youdu.ui.widget.ChatMenuPopup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener, ChatMenuPopup.MenuSelectListener {

    private boolean isMultiSelected;

    public enum Type {Chat, App, FileTransfer, Assistant, Channel}

    private Type type = Type.Chat;

    private final Context context;

    private final float fontSize;

    class RecordViewHolder extends MViewHolder {
        TextView content;
        LinearLayout ll;
        TextView title;

        public RecordViewHolder(View view, boolean isMine) {
            super(view,isMine);
            content = view.findViewById(R.id.record_textview);
            ll = view.findViewById(R.id.chat_record_ll);
            title = view.findViewById(R.id.record_title);
            ll.setOnClickListener(ChatAdapter.this);
            ll.setOnLongClickListener(ChatAdapter.this);
        }

        @Override
        void updateClickBackground(boolean hide) {
            int resId = -1;
            if (isMine) {
                if (hide)
                    resId = R.drawable.right_chat_bg;
                else
                    resId = R.drawable.seletor_chat_me;
            } else {
                if (hide)
                    resId = R.drawable.left_chat_bg;
                else
                    resId = R.drawable.selector_chat_other;
            }
            ll.setBackgroundResource(resId);
        }
    }

    class LocationViewHolder extends MViewHolder {

        RelativeLayout rl;
        AsyRoundedImageView img;
        TextView content;
        TextView title;

        public LocationViewHolder(View view, boolean isMine) {
            super(view, isMine);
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
        void updateClickBackground(boolean hide) {

        }
    }

    class UnsupportViewHolder extends TextViewHolder {
        public UnsupportViewHolder(View view, boolean isMine) {
            super(view, isMine);
        }
    }

    private void displayImageTextTranslationForChannel(ChannelTextImageViewHolder textImageViewHolder, ChatMsgInfo msgInfo, boolean useOriginalContent) {
        if (useOriginalContent) {
            textImageViewHolder.hideTranslate();
            displayImageTextViewHolderForChannel(textImageViewHolder, msgInfo, true);
        } else {
            textImageViewHolder.showTranslate();
            setTranslateImageTextForChannel(textImageViewHolder, msgInfo);
        }
    }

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

    private void setVoiceViewHolder(VoiceViewHolder voiceViewHolder, int position, ChatMsgInfo msgInfo) {
        voiceViewHolder.voiceRl.setTag(R.id.tag_first, msgInfo);
        if (!msgInfo.isRead())
            voiceViewHolder.voiceRl.setTag(R.id.tag_second, voiceViewHolder.unread);
        voiceViewHolder.voiceRl.setTag(R.id.tag_third, voiceViewHolder.voice);
        voiceViewHolder.content.setText(msgInfo.getUiAudioInfo().getLen() + "''");
        voiceViewHolder.setIsRead(msgInfo.isRead() || msgInfo.isMine());

        ViewGroup.LayoutParams params = voiceViewHolder.voiceRl.getLayoutParams();
        int len = msgInfo.getUiAudioInfo().getLen();
        int screenWidth = Utils.getDeviceWidth(context);
        int minWidth = Utils.dip2px(context, 50);
        int maxWidth = screenWidth * 3 / 5;
        int deltaWidth = maxWidth - minWidth;
        // width grows logarithmically with the length, reaching the maximum at 60 seconds
        params.width = Math.min(maxWidth, minWidth + (int) ((Math.log(len) / Math.log(60)) * deltaWidth) + 50);
        voiceViewHolder.voiceRl.setLayoutParams(params);
    }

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

    private void setLocationViewHolder(LocationViewHolder locationViewHolder, int position, ChatMsgInfo msgInfo) {
        UILocationInfo uiLocationInfo = msgInfo.getUILocationInfo();
        locationViewHolder.title.setText(uiLocationInfo.getTitle());
        locationViewHolder.content.setText(uiLocationInfo.getContent());
        ImageLoader.getInstance().loadMapImage(locationViewHolder.img, uiLocationInfo.getFileId(), ImageLoader.Flag.CHAT);
        locationViewHolder.rl.setTag(R.id.tag_first, msgInfo);
    }

    public void setUnsupportViewHolder(UnsupportViewHolder unspportViewHolder, int position, ChatMsgInfo msgInfo) {
        setTextView(unspportViewHolder.content, msgInfo.getUiTextInfo(), msgInfo.getAtUserName(), msgInfo.isMine());
        unspportViewHolder.content.setTag(R.id.tag_first, msgInfo);
    }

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

    public void setVoteViewHolder(VoteViewHolder voteViewHolder, int position, ChatMsgInfo msgInfo) {
        voteViewHolder.voteLL.setTag(R.id.tag_first, msgInfo);
        voteViewHolder.vote.setImageResource(R.drawable.a400_028);
        voteViewHolder.voteTitle.setText(msgInfo.getUIVoteInfo().getTitle());
        voteViewHolder.deadline.setText(LanguageUtil.getString(R.string.fs_deadline_is, TimeUtils.getTimeStringForChat(msgInfo.getUIVoteInfo().getDeadline() * 1000L)));
    }

    public void setAppUrlViewHolder(VoteViewHolder voteViewHolder, int position, ChatMsgInfo msgInfo) {
        voteViewHolder.voteLL.setTag(R.id.tag_first, msgInfo);
        UIAppUrlInfo appUrlInfo = msgInfo.getUIAppUrlInfo();
        int imgId = (appUrlInfo.getAppAction() == 1) ? R.drawable.a400_003 : R.drawable.a400_018;
        voteViewHolder.vote.setImageResource(imgId);
        voteViewHolder.voteTitle.setText(appUrlInfo.getTitle());
        voteViewHolder.deadline.setText(appUrlInfo.getTips());
    }

    public void setVoipViewHolder(VoipViewHolder voipViewHolder, int position, ChatMsgInfo msgInfo) {
        voipViewHolder.content.setText(msgInfo.getUiTextInfo().getContent());
        Drawable image = RUtilsKt.getDrawable(msgInfo.isVideo() ? R.drawable.a12300_031 : R.drawable.a12300_041);
        voipViewHolder.icon.setImageDrawable(image);
        voipViewHolder.ll.setTag(R.id.tag_first, msgInfo);
    }

    public void setLinkViewHolder(LinkViewHolder linkViewHolder, int position, ChatMsgInfo msgInfo) {
        List<UIAppLinkInfo> list = msgInfo.getAppLinkInfos();
        UIAppLinkInfo info = list.get(0);
        linkViewHolder.summary.setVisibility(StringUtils.isEmptyOrNull(info.getSummary().trim()) ? View.GONE : View.VISIBLE);
        linkViewHolder.rlTips.setVisibility(StringUtils.isEmptyOrNull(info.getTips()) ? View.GONE : View.VISIBLE);

        final String tips = info.getTips();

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

        if (linkViewHolder.blank.getVisibility() == View.GONE) {
            linkViewHolder.subTitle.setPadding(0, 10, 0, 0);
        } else {
            linkViewHolder.subTitle.setPadding(0, 20, 0, 0);
        }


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

        SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
        String date = format.format(new Date(msgInfo.getSendTime()));
        linkViewHolder.time.setText(date);

        linkViewHolder.ll.setTag(R.id.tag_first, msgInfo);
        linkViewHolder.ll.setTag(R.id.tag_second, Integer.valueOf(0));
        linkViewHolder.ll.setOnClickListener(ChatAdapter.this);
        linkViewHolder.ll.setOnLongClickListener(ChatAdapter.this);

        linkViewHolder.cancelClickBackground(isMultiSelected);
        linkViewHolder.contain.setOnClickListener(this);
        linkViewHolder.contain.setTag(R.id.tag_first, msgInfo);
        linkViewHolder.selected.setVisibility(isMultiSelected ? View.VISIBLE : View.GONE);
        if (isMultiSelected) {
            linkViewHolder.selected.setImageBitmap(isSelected(msgInfo.getMsgId(), msgInfo.getSendId()) ? UiUtils.INSTANCE.getSelectedBitmap() : UiUtils.INSTANCE.getUnselectedBitmap());
        }
    }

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

    class VoipViewHolder extends TextViewHolder {
        LinearLayout ll;
        ImageView icon;

        public VoipViewHolder(View view, boolean isMine) {
            super(view, isMine);
            ll = view.findViewById(R.id.voip_ll);
            icon = view.findViewById(R.id.icon);
            ClickObserver.add(content, null);

            content.setClickable(false);
            content.setLongClickable(false);

            ll.setOnLongClickListener(ChatAdapter.this);
            ll.setOnClickListener(ChatAdapter.this);
        }

        @Override
        void updateClickBackground(boolean hide) {
            int resId = -1;
            if (isMine) {
                if (hide)
                    resId = R.drawable.right_chat_bg;
                else
                    resId = R.drawable.seletor_chat_me;
            } else {
                if (hide)
                    resId = R.drawable.left_chat_bg;
                else
                    resId = R.drawable.selector_chat_other;
            }
            ll.setBackgroundResource(resId);
        }
    }
}
