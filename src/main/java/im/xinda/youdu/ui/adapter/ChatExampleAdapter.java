/*
 * Shows a list of chat messages as text bubbles, using an own-side or other-side layout for each
 * message, with the text sized by the user's chat font setting. The size is read from the setting
 * model once in the constructor. setFontSize replaces it and redraws every row. getView decides
 * whether a recycled row can be reused, then fills the avatar and the side-specific views.
 * setTextViewHolder then sets the text size, link handling and parsed content.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.SpannableStringParser;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.widget.HeadPortraitView;

import java.util.List;

public class ChatExampleAdapter extends BaseAdapter {

    private final Context context;
    private final List<ChatMsgInfo> list;
    private float fontSize;

    public ChatExampleAdapter(Context context, List<ChatMsgInfo> list) {
        this.context = context;
        this.list = list;
        this.fontSize = UIModel.getFontSize(YDApiClient.INSTANCE.getModelManager().getSettingModel().getChatFontSizeMode());
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final ChatMsgInfo info = list.get(position);
        boolean createView = false;
        if (view == null)
            createView = true;

        // a recycled view is only reused when sender side and message type match
        TextViewHolder holder = null;
        if (!createView) {
            // XOR is true when exactly one of the two is own-side, meaning the recycled row was
            // built for the other side.
            if (info.isMine() ^ ((TextViewHolder) view.getTag()).isMine) {
                createView = true;
            }
        }
        // This is reached only when a non-null view passed the side test, so reading its tag here
        // is guarded.
        if (!createView && info.getMsgType() != ((TextViewHolder) view.getTag()).msgType) {
            createView = true;
        }

        if (createView) {
            holder = new TextViewHolder();
            View view1 = null;
            holder.msgType = 0;
            holder.isMine = info.isMine();
            // Only the own-side layout has a progress bar. Other-side holders keep progressBar
            // null, and the hide step below touches it only for own messages, which the side check
            // ties to this layout.
            if (info.isMine()) {
                view1 = LayoutInflater.from(context).inflate(R.layout.chat_me_text, null);
                holder.progressBar = (ProgressBar) view1.findViewById(R.id.loading);
            } else {
                view1 = LayoutInflater.from(context).inflate(R.layout.chat_other_text, null);
            }
            holder.content = (TextView) view1.findViewById(R.id.content);
            holder.head = (HeadPortraitView) view1.findViewById(R.id.head_imageview);
            holder.name = (TextView) view1.findViewById(R.id.name);
            view = view1;
            view1.setTag(holder);
        } else {
            holder = (TextViewHolder) view.getTag();
        }

        if (!info.isMine()) {
            holder.name.setVisibility(View.GONE);
        }

        if (info.isMine()) {
            holder.progressBar.setVisibility(View.GONE);
        }

        // Sender id 0 gets a fixed drawable instead of a loaded portrait.
        if (info.getSender() == 0)
            holder.head.setImageDrawable(RUtilsKt.getDrawable(R.drawable.a400_019));
        else
            ImageLoader.getInstance().loadHead(holder.head, info.getSender());

        setTextViewHolder(holder, position, info);
        return view;
    }

    private void setTextViewHolder(TextViewHolder textViewHolder, int position, ChatMsgInfo msgInfo) {
        // 注册消息内容控件的点击事件
        textViewHolder.content.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        // LinkMovementMethod lets the clickable spans made by the parser receive taps.
        textViewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());
        // Empty or null content sets an empty text, so a recycled row cannot keep the previous
        // message.
        if (!StringUtils.isEmptyOrNull(msgInfo.getUiTextInfo().getContent())) {
            SpannableStringParser parser = new SpannableStringParser();
            textViewHolder.content.setText(parser.match(context, msgInfo.getUiTextInfo().getContent(), msgInfo.isMine()));
        } else {
            textViewHolder.content.setText("");
        }
    }

    /**
     * fontPreference is a mode value that UIModel.getFontSize maps to pixels. notifyDataSetChanged
     * rebinds every row, so setTextViewHolder applies the new size.
     */
    public void setFontSize(int fontPreference) {
        fontSize = UIModel.getFontSize(fontPreference);
        notifyDataSetChanged();
    }

    /**
     * Stored as the row's tag. isMine and msgType record what the row was built for, and getView
     * compares them before reusing the row.
     */
    class TextViewHolder {
        HeadPortraitView head;
        TextView name;
        TextView content;
        ProgressBar progressBar;
        public int msgType;
        public boolean isMine;
    }
}
