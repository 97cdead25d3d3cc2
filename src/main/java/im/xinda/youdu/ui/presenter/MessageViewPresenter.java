/*
 * Builds and fills Android views for single chat messages, choosing a layout from the message's
 * type code and binding text, images, files, voice, video, quoted references or forwarded records
 * into it. createContentView inflates the layout and then hands it to a matching set...ViewHolder
 * method. Each of these binders finds child views by id and uses the shared helpers setTextView
 * and setImageView. A Listeners object carries the click listener, the image-loader flag, the
 * clickability switch and a height cap through every binder. Text binders read the chat font size
 * from settings on each call, and two lookup helpers find a message's index in a list.
 */
package im.xinda.youdu.ui.presenter;

import android.content.Context;
import android.graphics.Point;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.UIImageInfo;
import im.xinda.youdu.sdk.item.UITextInfo;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.loader.Thumbnail;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.FileIconHelper;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.SpannableStringParser;
import im.xinda.youdu.sdk.utils.TimeUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.ChatAdapter;
import im.xinda.youdu.ui.adapter.ChatRecordAdapter;
import im.xinda.youdu.ui.widget.AsyImageButton;
import im.xinda.youdu.ui.widget.AsyImageView;

import java.util.List;

@SuppressWarnings("deprecation")
public class MessageViewPresenter {

    /**
     * Options passed to every binder. onClickListener is attached only when it is non-null. flag
     * goes to ImageLoader unchanged. textUnclickable stops link handling in text and disables
     * focus and clicks on images and video previews. maxHeight caps the video preview height only
     * when it is above zero. onItemClickListener is read only by bindDataForChatRecord.
     */
    public static class Listeners {
        public View.OnClickListener onClickListener;
        public ImageLoader.Flag flag;
        public boolean textUnclickable;
        public int maxHeight;
        public ChatAdapter.OnItemClickListener onItemClickListener;
    }

    /**
     * Makes a new ChatRecordAdapter over the given list on every call and sets it on the ListView.
     * Only onItemClickListener is taken from listeners here.
     */
    public static void bindDataForChatRecord(Context context, ListView listView, List<ChatMsgInfo> msgs, Listeners listeners){
        ChatRecordAdapter adapter = new ChatRecordAdapter(context, msgs);
        adapter.setOnItemClickListener(listeners.onItemClickListener);
        listView.setAdapter(adapter);
    }

    /**
     * Returns null when msgInfo is null and for type 8, so callers must handle a null view. Any
     * type without its own case falls back to the plain text layout. The layouts are inflated with
     * a null parent, so the XML root's layout attributes are not applied.
     */
    public static View createContentView(Context context, ChatMsgInfo msgInfo, Listeners listeners){
        View contentView = null;
        if(msgInfo == null) return contentView;
        switch (msgInfo.getMsgType()){
            case 0:
                contentView = LayoutInflater.from(context).inflate(R.layout.content_text, null);
                setTextViewHolder(context, contentView, msgInfo, listeners);
                break;

            case 7:
                contentView = LayoutInflater.from(context).inflate(R.layout.content_reference, null);
                setReferenceViewHolder(context, contentView, msgInfo, listeners);
                break;

            case 1:
                contentView = LayoutInflater.from(context).inflate(R.layout.content_image, null);
                setImageViewHolder(context, contentView, msgInfo, listeners);
                break;

            case 5:
                contentView = LayoutInflater.from(context).inflate(R.layout.content_text_image, null);
                setTextImageViewHolder(context, contentView, msgInfo, listeners);
                break;

            case 8:
                // no content view for this type
                break;

            case 2:
                contentView = LayoutInflater.from(context).inflate(R.layout.content_file, null);
                setFileViewHolder(context, contentView, msgInfo, listeners);
                break;

            case 3:
                contentView = LayoutInflater.from(context).inflate(R.layout.content_voice, null);
                setVoiceViewHolder(context, contentView, msgInfo, listeners);
                break;

            case 9:
                contentView = LayoutInflater.from(context).inflate(R.layout.content_video, null);
                setVideoViewHolder(context, contentView, msgInfo, listeners);
                break;

            default:
                contentView = LayoutInflater.from(context).inflate(R.layout.content_text, null);
                setTextViewHolder(context, contentView, msgInfo, listeners);
                break;
        }
        return contentView;
    }


    /**
     * Line spacing is fixed at a 1.2 multiplier. A fontSize of -1 keeps the TextView's current
     * size; any other value is applied in pixels. LinkMovementMethod is set only when the text is
     * clickable, which lets link spans respond to taps. Empty or null content hides the view with
     * GONE, so missing segments take no space.
     */
    public static void setTextView(Context context, TextView textView, UITextInfo textInfo, List<String> atUserName, float fontSize, boolean isMe,boolean unclickable){
        textView.setLineSpacing(0, 1.2f);
        if(fontSize!=-1)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        if (!unclickable)
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        if (!StringUtils.isEmptyOrNull(textInfo.getContent())) {
            textView.setVisibility(View.VISIBLE);
            // SpannableStringParser.mathForChat turns the text info and the at-user names into the
            // styled text that is shown.
            textView.setText(new SpannableStringParser().mathForChat(context, textInfo, atUserName));
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    public static void setTextViewHolder(Context context, View view, ChatMsgInfo msgInfo, Listeners listeners){
        TextView contentView = (TextView) view.findViewById(R.id.content);
        // The size comes from the chat font size mode in the setting model, mapped through
        // UIModel.getFontSize and used as pixels by setTextView.
        float fontSize = UIModel.getFontSize(YDApiClient.INSTANCE.getModelManager().getSettingModel().getChatFontSizeMode());
        setTextView(context, contentView, msgInfo.getUiTextInfo(), msgInfo.getAtUserName(), fontSize, msgInfo.isMine(), listeners.textUnclickable);
    }


    /**
     * Starts the image load, then sizes the view from ImagePresenter.countUIChatSize. Each axis
     * falls back to 50dp on its own. For example, a result of (0, 120) gives a width of 50dp in
     * pixels and a height of 120. The cast to View requires the Thumbnail to be a View, such as
     * AsyImageView. The view must already have layout params from its parent layout.
     */
    public static void setImageView(Context context, Thumbnail img, UIImageInfo imageInfo, Listeners listeners) {
        ImageLoader.getInstance().loadImage(img, imageInfo.getId(), imageInfo.isGif(), listeners.flag);
        Point point = ImagePresenter.countUIChatSize(imageInfo.getWidth(), imageInfo.getHeight());
        View view = (View) img;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = point.x == 0 ? Utils.dip2px(context, 50) : point.x;
        layoutParams.height = point.y == 0 ? Utils.dip2px(context, 50) : point.y;
        view.setLayoutParams(layoutParams);
    }

    /**
     * When textUnclickable is set, the image loses focus and click handling before any listener is
     * attached; the listener is set afterwards.
     */
    public static void setImageViewHolder(Context context, View view, ChatMsgInfo msgInfo, Listeners listeners) {
        AsyImageView img = (AsyImageView) view.findViewById(R.id.img);
        setImageView(context, img, msgInfo.getUiImageInfo(), listeners);
        if (listeners.textUnclickable) {
            img.setFocusableInTouchMode(false);
            img.setFocusable(false);
            img.setClickable(false);
        }
        if(listeners.onClickListener!=null)img.setOnClickListener(listeners.onClickListener);
    }

    /**
     * The whole LinearLayout row takes the click listener. The size is formatted by
     * Utils.toMbOrKb, and the icon is picked by FileIconHelper from the suffix of the file name.
     */
    public static void setFileViewHolder(Context context, View view, final ChatMsgInfo msgInfo, Listeners listeners) {
        TextView fileSize = (TextView) view.findViewById(R.id.file_size);
        TextView fileName = (TextView) view.findViewById(R.id.file_name);
        ImageView fileImageView = (ImageView) view.findViewById(R.id.file_imageview);
        LinearLayout chatFileLl = (LinearLayout) view.findViewById(R.id.chat_file_ll);
        if(listeners.onClickListener!=null)chatFileLl.setOnClickListener(listeners.onClickListener);
        fileSize.setText(Utils.toMbOrKb(msgInfo.getUIFileInfo().getSize()));
        fileName.setText(msgInfo.getUIFileInfo().getName());
        fileImageView.setImageDrawable(RUtilsKt.getDrawable(FileIconHelper.getFileDrawable(FileUtils.getSuffix(msgInfo.getUIFileInfo().getName()))));
    }

    public static void setVoiceViewHolder(Context context, View view, ChatMsgInfo msgInfo, Listeners listeners) {
        RelativeLayout chatVoiceRl = (RelativeLayout) view.findViewById(R.id.chat_voice_rl);
        TextView chatVoiceLenTextView = (TextView) view.findViewById(R.id.chat_voice_len_textview);
        // Shows getLen() followed directly by the localized R.string.sec text. For example, a
        // length of 5 shows "5" then that string, with no space added.
        chatVoiceLenTextView.setText(msgInfo.getUiAudioInfo().getLen() + LanguageUtil.getString(R.string.sec));

        if(listeners.onClickListener!=null)chatVoiceRl.setOnClickListener(listeners.onClickListener);
    }

    /**
     * Fills three text segments, at indexes 0 (the no-argument getter), 1 and 2, and two image
     * slots from one message. Any segment with empty content is hidden by setTextView.
     */
    public static void setTextImageViewHolder(Context context, View view, ChatMsgInfo msgInfo, Listeners listeners) {
        TextView textView = (TextView) view.findViewById(R.id.content);
        TextView textView1 = (TextView) view.findViewById(R.id.content1);
        TextView textView2 = (TextView) view.findViewById(R.id.content2);
        AsyImageView[] imgs = {
            (AsyImageView) view.findViewById(R.id.img),
            (AsyImageView) view.findViewById(R.id.img1)
        };

        float fontSize = UIModel.getFontSize(YDApiClient.INSTANCE.getModelManager().getSettingModel().getChatFontSizeMode());

        setTextView(context, textView, msgInfo.getUiTextInfo(), msgInfo.getAtUserName(), fontSize, msgInfo.isMine(), listeners.textUnclickable);
        setTextView(context, textView1, msgInfo.getUiTextInfo(1), msgInfo.getAtUserName(), fontSize, msgInfo.isMine(), listeners.textUnclickable);
        setTextView(context, textView2, msgInfo.getUiTextInfo(2), msgInfo.getAtUserName(), fontSize, msgInfo.isMine(), listeners.textUnclickable);

        // Handles the two slots in the imgs array. A slot is shown and loaded only when its image
        // id is non-null. Disabling clicks applies to hidden slots as well.
        for (int i = 0; i < 2; i = i + 1) {
            if (msgInfo.getUiImageInfo(i).getId() != null) {
                setImageView(context, imgs[i], msgInfo.getUiImageInfo(i), listeners);
                if(listeners.onClickListener!=null)imgs[i].setOnClickListener(listeners.onClickListener);
                imgs[i].setVisibility(View.VISIBLE);
            } else {
                imgs[i].setVisibility(View.GONE);
            }
            if (listeners.textUnclickable) {
                imgs[i].setFocusableInTouchMode(false);
                imgs[i].setFocusable(false);
                imgs[i].setClickable(false);
            }
        }
    }

    /**
     * Reuses setTextViewHolder for the reply text, so this layout must also contain R.id.content.
     * It then formats the quoted part on its own. Unlike setTextView, the text size here is always
     * applied.
     */
    public static void setReferenceViewHolder(Context context, View view, ChatMsgInfo msgInfo, Listeners listeners){
        setTextViewHolder(context, view, msgInfo, listeners);
        TextView contentView = (TextView) view.findViewById(R.id.reference_content);
        float fontSize = UIModel.getFontSize(YDApiClient.INSTANCE.getModelManager().getSettingModel().getChatFontSizeMode());
        contentView.setLineSpacing(0, 1.2f);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        if (!listeners.textUnclickable)
            contentView.setMovementMethod(LinkMovementMethod.getInstance());

        // The quote is an opening quotation mark, the referenced name, a space, the formatted
        // time, a newline and then the referenced content.
        String content  = "\u201c" + msgInfo.getUIReferenceInfo().getName() + " " + TimeUtils.getNormalTimeString(msgInfo.getUIReferenceInfo().getTime()) + "\n" + msgInfo.getUIReferenceInfo().getContent();
        SpannableStringBuilder spannable = new SpannableStringBuilder(content);
        // The same string and the builder made from it are passed together, so the expression
        // spans line up with the text; the builder is styled in place.
        new SpannableStringParser().changeExpressionWithColor(context, content, spannable);
        contentView.setText(spannable);
    }

    /**
     * Sets the record title at the chat font size and shows the body with expressions replaced by
     * changeExpression, the variant without color.
     */
    public static void setRecordViewHolder(Context context, View view, ChatMsgInfo msgInfo, Listeners listeners){
        TextView recordTitle = (TextView) view.findViewById(R.id.record_title);
        TextView recordTV = (TextView) view.findViewById(R.id.record_textview);
        recordTitle.setText(msgInfo.getUIRecordInfo().getTitle());
        recordTitle.setLineSpacing(0, 1.2f);
        recordTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIModel.getFontSize(YDApiClient.INSTANCE.getModelManager().getSettingModel().getChatFontSizeMode()));

        SpannableStringBuilder spannable = new SpannableStringBuilder(msgInfo.getUIRecordInfo().getContent());
        new SpannableStringParser().changeExpression(context, msgInfo.getUIRecordInfo().getContent(), spannable);
        recordTV.setText(spannable);
    }

    public static void setVideoViewHolder(Context context, View view, ChatMsgInfo msgInfo, Listeners listeners) {
        TextView videoSize = (TextView) view.findViewById(R.id.video_size);
        TextView videoTime = (TextView) view.findViewById(R.id.video_time);
        RelativeLayout videoContentRl = (RelativeLayout) view.findViewById(R.id.video_content_rl);
        AsyImageButton videoImg = (AsyImageButton) view.findViewById(R.id.video_img);
        ImageLoader.getInstance().loadVideoPreview(videoImg, msgInfo.getUiVideoInfo().getId(), listeners.flag);

        // The size from countUIChatVideoSize is scaled by 1.45 on both axes and then capped in
        // height. For example, (200, 100) becomes (290, 145). With a maxHeight of 120 it becomes
        // (290, 120), because the width is not reduced.
        Point size = ImagePresenter.countUIChatVideoSize(msgInfo.getUiVideoInfo().getWidth(), msgInfo.getUiVideoInfo().getHeight());
        Point size1= new Point((int)(size.x*1.45f),(int)(size.y*1.45f));
        if(listeners.maxHeight>0 && size1.y>listeners.maxHeight)
            size1=new Point(size1.x, listeners.maxHeight);
        ViewGroup.LayoutParams layoutParams = videoImg.getLayoutParams();
        layoutParams.width = size1.x;
        layoutParams.height = size1.y;
        // If either axis is zero, both become 160dp, giving a square. setImageView instead falls
        // back on each axis separately.
        if(size1.x==0 || size1.y==0){
            layoutParams.width = layoutParams.height = Utils.dip2px(context, 160);
        }
        videoImg.setLayoutParams(layoutParams);

        // The container gets the same dimensions as the preview, including the 160dp fallback.
        layoutParams = videoContentRl.getLayoutParams();
        layoutParams.width = size1.x;
        layoutParams.height = size1.y;
        if(size1.x==0 || size1.y==0){
            layoutParams.width = layoutParams.height = Utils.dip2px(context, 160);
        }
        videoContentRl.setLayoutParams(layoutParams);

        videoSize.setText(Utils.toMbOrKb(msgInfo.getUiVideoInfo().getSize()));

        // Utils.getTimeTip formats the video length for display.
        videoTime.setText(Utils.getTimeTip(msgInfo.getUiVideoInfo().getLen()));

        if(listeners.onClickListener!=null)videoImg.setOnClickListener(listeners.onClickListener);
        if (listeners.textUnclickable) {
            videoImg.setFocusableInTouchMode(false);
            videoImg.setFocusable(false);
            videoImg.setClickable(false);
        }
    }


    /**
     * Linear scan that returns the index of the first entry where isMessage() is true and the
     * message id matches. Returns -1 for an empty list or when nothing matches.
     */
    public static int getPosition(List<ChatMsgInfo> msgs, long msgId){
        for(int i=0; i<msgs.size(); i=i+1){
            if(msgs.get(i).isMessage() && msgs.get(i).getMsgId()==msgId){
                return i;
            }
        }
        return -1;
    }

    /**
     * Same scan as getPosition, but it matches on send id. Entries where isMessage() is false are
     * skipped, and -1 means no match.
     */
    public static int getPositionForSendId(List<ChatMsgInfo> msgs, long sendId){
        for(int i=0; i<msgs.size(); i=i+1){
            if(msgs.get(i).isMessage() && msgs.get(i).getSendId()==sendId){
                return i;
            }
        }
        return -1;
    }

}
