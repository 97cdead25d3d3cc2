package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.utils.ClickObserver;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.SpannableStringParser;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.utils.LinkMovementClickMethod;
import im.xinda.youdu.ui.widget.AsyImageView;
import im.xinda.youdu.ui.widget.AsyRoundedImageView;
import im.xinda.youdu.ui.widget.BarChart;
import im.xinda.youdu.ui.widget.ChatMenuPopup;
import im.xinda.youdu.ui.widget.ColorTextView;
import im.xinda.youdu.ui.widget.SectorProgressView;
import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter implements View.OnClickListener, View
        .OnLongClickListener, ChatMenuPopup.MenuSelectListener {

    private List<ChatMsgInfo> list;
    private final Context context;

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

    class RecordViewHolder extends MViewHolder {
        TextView content;
        LinearLayout ll;
        TextView title;

        public RecordViewHolder(View convertView, boolean isMine) {
            super(convertView, isMine);
            content = convertView.findViewById(R.id.record_textview);
            ll = convertView.findViewById(R.id.chat_record_ll);
            title = convertView.findViewById(R.id.record_title);
            ll.setOnClickListener(ChatAdapter.this);
            ll.setOnLongClickListener(ChatAdapter.this);
        }

        @Override
        void updateClickBackground(boolean isClick) {
            if (isClick)
                ll.setBackgroundResource(isMine ? R.drawable.right_chat_bg : R.drawable.left_chat_bg);
            else
                ll.setBackgroundResource(isMine ? R.drawable.seletor_chat_me : R.drawable.selector_chat_other);
        }
    }

    class TipViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        View leftLine;
        View rightLine;

        public TipViewHolder(View convertView) {
            super(convertView);
            name = convertView.findViewById(R.id.chat_tip_textview);
            leftLine = convertView.findViewById(R.id.chat_tip_left_line);
            rightLine = convertView.findViewById(R.id.chat_tip_right_line);
        }
    }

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

        public void cancelClickBackground(boolean isClick) {
            getItem(0).setBackgroundResource(isClick ? R.drawable.shape_first_white : R.drawable.selector_first_white);
            getItem(size - 1).setBackgroundResource(isClick ? R.drawable.shape_end_white :
                    R.drawable.selector_end_white);
            for (int i = 1; i < size - 1; i++)
                getItem(i).setBackgroundResource(isClick ? R.drawable.shape_middle_white : R.drawable.selector_middle_white);
        }

        public void setSize(int size) {
            this.size = Math.min(8, Math.max(2, size));
            for (int i = 0; i < 8 - this.size; i++)
                items[5 - i].setVisibility(View.GONE);
            for (int i = 0; i < this.size - 2; i++)
                items[i].setVisibility(View.VISIBLE);
        }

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

    class TightLinkViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ll;

        private final TextView tvTag;
        private final TextView tvTitle;
        private final TextView tvAction;

        public TightLinkViewHolder(View itemView) {
            super(itemView);
            this.ll = itemView.findViewById(R.id.chat_single_link_content_ll);
            this.tvTag = itemView.findViewById(R.id.chat_single_link_tag);
            this.tvTitle = itemView.findViewById(R.id.chat_single_link_title);
            this.tvAction = itemView.findViewById(R.id.tvLinkAction);
        }
    }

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

    class EmailViewHolder extends RecyclerView.ViewHolder {
        ImageView selectIV;
        View all;
        LinearLayout contentAll;
        TextView titleTV;
        TextView contentTV;
        TextView tvViewFull;

        public EmailViewHolder(View convertView) {
            super(convertView);
            selectIV = convertView.findViewById(R.id.chat_selected);
            all = convertView.findViewById(R.id.main_ll);
            contentAll = convertView.findViewById(R.id.email_all);
            titleTV = convertView.findViewById(R.id.email_title_textview);
            contentTV = convertView.findViewById(R.id.email_content_textview);
            tvViewFull = convertView.findViewById(R.id.tvViewFull);
        }

        public void cancelClickBackground(boolean isClick) {
            contentAll.setBackgroundResource(isClick ? R.drawable.shape_white_border_card_round :
                    R.drawable.selector_white_card);
        }
    }

    class VoipViewHolder extends TextViewHolder {
        LinearLayout ll;
        ImageView icon;

        public VoipViewHolder(View convertView, boolean isMine) {
            super(convertView, isMine);
            ll = convertView.findViewById(R.id.voip_ll);
            icon = convertView.findViewById(R.id.icon);
            ClickObserver.add(content, null);
            content.setClickable(false);
            content.setLongClickable(false);
            ll.setOnLongClickListener(ChatAdapter.this);
            ll.setOnClickListener(ChatAdapter.this);
        }

        @Override
        void updateClickBackground(boolean isClick) {
            if (isClick)
                ll.setBackgroundResource(isMine ? R.drawable.right_chat_bg : R.drawable.left_chat_bg);
            else
                ll.setBackgroundResource(isMine ? R.drawable.seletor_chat_me : R
                        .drawable.selector_chat_other);
        }
    }

    class LocationViewHolder extends MViewHolder {

        RelativeLayout rl;
        AsyRoundedImageView img;
        TextView content;
        TextView title;

        public LocationViewHolder(View convertView, boolean isMine) {
            super(convertView, isMine);
            rl = convertView.findViewById(R.id.location_rl);
            img = convertView.findViewById(R.id.img);
            content = convertView.findViewById(R.id.content_textview);
            title = convertView.findViewById(R.id.title_textview);

            img.setBorderWidth(1);
            img.setBorderColor(RUtilsKt.getColor(R.color.black_10));
            img.setCornerRadius(24);
            rl.setOnLongClickListener(ChatAdapter.this);
            rl.setOnClickListener(ChatAdapter.this);
        }

        @Override
        void updateClickBackground(boolean isClick) {

        }
    }
}
