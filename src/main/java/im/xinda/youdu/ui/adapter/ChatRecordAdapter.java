/*
 * Shows a list of chat messages as rows. Each row's layout is picked by message type, and a
 * recycled row is reused only if its ViewHolder records the same type. getView fills the shared
 * header (sender name, head image, send time, divider), then setData tags clickable views with the
 * row index and hands type-specific binding to MessageViewPresenter. The adapter puts itself into
 * the shared listeners as the click handler. onClick reads the index back from the tag and
 * forwards it to the listener given to setOnItemClickListener.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.utils.TimeUtils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.MessageViewPresenter;
import im.xinda.youdu.ui.widget.AsyImageButton;
import im.xinda.youdu.ui.widget.HeadPortraitView;

import java.util.ArrayList;
import java.util.List;

public class ChatRecordAdapter extends BaseAdapter implements View.OnClickListener {
    private final Context context;
    private final List<ChatMsgInfo> list;
    /**
     * Shared bundle passed to every MessageViewPresenter call. It carries this adapter as the
     * click handler and the CHAT_PREVIEW_MORE image flag, so presenter-bound views report clicks
     * back to onClick.
     */
    private final MessageViewPresenter.Listeners listeners;
    /**
     * One entry per message. An entry is true when that message's sender differs from the one
     * before it, so senders A, A, B give true, false, true.
     */
    private final List<Boolean> showHeadList;

    public ChatRecordAdapter(Context context, List<ChatMsgInfo> list) {
        this.context = context;
        this.list = list;
        listeners = new MessageViewPresenter.Listeners();
        listeners.onClickListener = this;
        listeners.flag = ImageLoader.Flag.CHAT_PREVIEW_MORE;
        showHeadList = new ArrayList<>();
        // Built only here, so it reflects the list contents at construction time.
        initForShowHead();
    }

    private void initForShowHead() {
        showHeadList.clear();
        // An empty list leaves showHeadList empty rather than holding a single true.
        if (list.size() == 0) return;

        // The first message has no predecessor, so it always starts a new sender run.
        showHeadList.add(true);
        for (int i = 1; i < list.size(); i++) {
            showHeadList.add(list.get(i).getSender() != list.get(i - 1).getSender());
        }
    }

    /**
     * Stored in the shared listeners so both onClick and presenter-bound views see it; while it is
     * null, onClick returns without doing anything.
     */
    public void setOnItemClickListener(ChatAdapter.OnItemClickListener listener) {
        listeners.onItemClickListener = listener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, not the ChatMsgInfo.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChatMsgInfo msg = list.get(position);
        ViewHolder holder = null;
        // A recycled view is reused only when it is non-null, carries a ViewHolder tag and that
        // holder's msgType equals this message's type; otherwise a fresh layout is inflated.
        boolean rebind = false;
        if (convertView == null){
            rebind = true;
        }

        if (!rebind) {
            holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                rebind = true;
            }
        }

        if (!rebind) {
            int msgType = msg.getMsgType();
            // For example, a recycled image row (type 1) offered for a text message (type 0) is
            // re-inflated. A type-3 row offered for type 0 is also re-inflated, even though both
            // use the text layout, because holder.msgType stores the exact type.
            if (holder.msgType != msgType) {
                rebind = true;
            }
        }

        if (rebind) {
            switch (msg.getMsgType()) {
                case 9:
                    holder = new ViewHolder();
                    holder.msgType = 9;
                    convertView = View.inflate(context, R.layout.chat_record_video, null);
                    convertView.setTag(holder);
                    break;
                // Types 0, 3, 6 and 8 share the text layout; holder.msgType keeps the actual type
                // so the recycle check above stays exact.
                case 0:
                case 3:
                case 6:
                case 8:
                    holder = new ViewHolder();
                    holder.msgType = msg.getMsgType();
                    convertView = View.inflate(context, R.layout.chat_record_text, null);
                    convertView.setTag(holder);
                    break;
                case 1:
                    holder = new ViewHolder();
                    holder.msgType = 1;
                    convertView = View.inflate(context, R.layout.chat_record_image, null);
                    convertView.setTag(holder);
                    break;
                case 2:
                    holder = new ViewHolder();
                    holder.msgType = 2;
                    convertView = View.inflate(context, R.layout.chat_record_file, null);
                    convertView.setTag(holder);
                    break;
                case 5:
                    holder = new ViewHolder();
                    holder.msgType = 5;
                    convertView = View.inflate(context, R.layout.chat_record_text_image, null);
                    convertView.setTag(holder);
                    break;
                case 7: {
                    holder = new ViewHolder();
                    holder.msgType = 7;
                    convertView = View.inflate(context, R.layout.chat_record_reference, null);
                    convertView.setTag(holder);
                    break;
                }
            }

            //通用
            holder = (ViewHolder) convertView.getTag();
            // Every row layout must contain name, time, line and head_imageview, since these
            // lookups run after any branch. They run once per inflation and are cached in the
            // holder.
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.line = (View) convertView.findViewById(R.id.line);
            holder.head = convertView.findViewById(R.id.head_imageview);
            holder.head.setBorderWidth(1);
        }
        ChatMsgInfo info = list.get(position);
        holder.name.setText(info.getSenderName());
        // The head image is loaded by sender id, while the name comes from the message's own
        // sender name.
        ImageLoader.getInstance().loadHead(holder.head, msg.getSender());
        // The divider is hidden only on the last row.
        holder.line.setVisibility(position == list.size() - 1 ? View.GONE : View.VISIBLE);
        holder.time.setText(TimeUtils.getNormalTimeString(msg.getSendTime()));

        // Runs after the header so the type-specific binding and index tags apply to the final
        // convertView.
        setData(convertView, position, msg);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        if (listeners.onItemClickListener == null) {
            return;
        }

        // The index was stored under tag_first by setData; only the file, image, second image and
        // video views receive that tag.
        Integer position = (Integer) v.getTag(R.id.tag_first);
        int id = v.getId();
        // File and video clicks pass no view. The first image passes 0 and img1 passes 1 together
        // with the clicked view, so a text-image row reports which of its two images was hit.
        if (id == R.id.chat_file_ll) {
            listeners.onItemClickListener.onItemClick(position, 0, null);
        } else if (id == R.id.img) {
            listeners.onItemClickListener.onItemClick(position, 0, v);
        } else if (id == R.id.img1) {
            listeners.onItemClickListener.onItemClick(position, 1, v);
        } else if (id == R.id.video_img) {
            listeners.onItemClickListener.onItemClick(position, 0, null);
        }
    }

    /**
     * Tags each clickable view with the row index before delegating, so onClick can map a click
     * back to a row. Text-like rows (0, 3, 6, 8) and reference rows (7) get no index tag here.
     */
    public void setData(View view, int index, ChatMsgInfo chatMsgInfo) {
        switch (chatMsgInfo.getMsgType()) {
            case 0:
            case 3:
            case 6:
            case 8:
                MessageViewPresenter.setTextViewHolder(context, view, chatMsgInfo, listeners);
                break;
            case 1:
                ImageView imageView = view.findViewById(R.id.img);
                imageView.setTag(R.id.tag_first, index);
                MessageViewPresenter.setImageViewHolder(context, view, chatMsgInfo, listeners);
                break;
            case 2:
                LinearLayout file = view.findViewById(R.id.chat_file_ll);
                file.setTag(R.id.tag_first, index);
                MessageViewPresenter.setFileViewHolder(context, view, chatMsgInfo, listeners);
                break;
            case 5:
                ImageView imageView1 = view.findViewById(R.id.img);
                imageView1.setTag(R.id.tag_first, index);
                ImageView imageView2 = view.findViewById(R.id.img1);
                imageView2.setTag(R.id.tag_first, index);
                MessageViewPresenter.setTextImageViewHolder(context, view, chatMsgInfo, listeners);
                break;
            case 7:
                MessageViewPresenter.setReferenceViewHolder(context, view, chatMsgInfo, listeners);
                break;
            case 9:
                AsyImageButton videoView = view.findViewById(R.id.video_img);
                videoView.setTag(R.id.tag_first, index);
                MessageViewPresenter.setVideoViewHolder(context, view, chatMsgInfo, listeners);
                break;
        }
    }


    /**
     * Cached on each inflated row as its tag. msgType is what getView compares to decide whether
     * the row can be reused.
     */
    public class ViewHolder {
        public int msgType;
        TextView name;
        HeadPortraitView head;
        TextView time;
        View line;
    }
}
