/*
 * Shows collected messages as rows, using the same recycle-by-type scheme: a recycled row is kept
 * only if its holder's msgType matches, otherwise a type-specific layout is inflated. The header
 * shows a name looked up in the organization model by sender id and the collection time, not the
 * send time. Body binding goes through MessageViewPresenter with listeners that have no click
 * handler and textUnclickable set. Any type not listed falls back to the text layout and text
 * binding in both getView and setData. setMsgInfos swaps the list without refreshing.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.SimpleUser;
import im.xinda.youdu.sdk.utils.TimeUtils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.MessageViewPresenter;
import im.xinda.youdu.ui.widget.HeadPortraitView;

import java.util.List;

public class CollectionAdapter extends BaseAdapter {
    private final Context context;
    private final MessageViewPresenter.Listeners listeners;
    /**
     * Not final because setMsgInfos replaces it.
     */
    private List<ChatMsgInfo> list;

    public CollectionAdapter(Context context, List<ChatMsgInfo> list) {
        this.context = context;
        this.list = list;
        listeners = new MessageViewPresenter.Listeners();
        // The CHAT flag and textUnclickable are shared by every presenter call; no onClickListener
        // is set, so body clicks are not routed through this adapter.
        listeners.flag = ImageLoader.Flag.CHAT;
        listeners.textUnclickable = true;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // A null list or an out-of-range position yields null instead of throwing.
        if (list != null && position >= 0 && position < list.size()) {
            return list.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setMsgInfos(List<ChatMsgInfo> list) {
        // Only replaces the reference; the caller must call notifyDataSetChanged for the list view
        // to pick up the new data.
        this.list = list;
    }

    public List<ChatMsgInfo> getListMsgInfo() {
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMsgInfo item = list.get(position);
        boolean rebind = false;
        ViewHolder holder = null;
        // Same reuse rule as the chat record list: no view, no holder tag, or a different message
        // type forces a new layout.
        if (convertView == null) {
            rebind = true;
        }

        if (!rebind) {
            holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                rebind = true;
            }
        }

        if (!rebind) {
            int msgType = item.getMsgType();
            if (holder.msgType != msgType) {
                rebind = true;
            }
        }

        if (rebind) {
            switch (item.getMsgType()) {
                // Voice messages (type 3) get a dedicated layout here and are bound by
                // setVoiceViewHolder in setData.
                case 3:
                    holder = new ViewHolder();
                    convertView = View.inflate(context, R.layout.collect_chat_voice, null);
                    convertView.setTag(holder);
                    break;
                case 0:
                case 6:
                // default sits beside cases 0 and 6, so an unlisted type such as 4 gets the text
                // layout; setData's default matches this with text binding.
                default:
                    holder = new ViewHolder();
                    convertView = View.inflate(context, R.layout.collect_chat_text, null);
                    convertView.setTag(holder);
                    break;
                case 5:
                    holder = new ViewHolder();
                    convertView = View.inflate(context, R.layout.collect_text_image, null);
                    convertView.setTag(holder);
                    break;
                case 1:
                    holder = new ViewHolder();
                    convertView = View.inflate(context, R.layout.collect_chat_image, null);
                    convertView.setTag(holder);
                    break;
                case 2:
                    holder = new ViewHolder();
                    convertView = View.inflate(context, R.layout.collect_chat_file, null);
                    convertView.setTag(holder);
                    break;
                case 7:
                    holder = new ViewHolder();
                    convertView = View.inflate(context, R.layout.collect_text_reference, null);
                    convertView.setTag(holder);
                    break;
                case 8:
                    holder = new ViewHolder();
                    convertView = View.inflate(context, R.layout.collect_chat_record, null);
                    convertView.setTag(holder);
                    break;
                case 9:
                    holder = new ViewHolder();
                    convertView = View.inflate(context, R.layout.collect_chat_video, null);
                    convertView.setTag(holder);
                    break;
            }

            //通用
            holder = (ViewHolder) convertView.getTag();
            // Recorded for every layout after inflation so the next recycle check compares against
            // the real type, including types that fell to default.
            holder.msgType = list.get(position).getMsgType();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.line = (View) convertView.findViewById(R.id.line);
            holder.head = convertView.findViewById(R.id.head_imageview);
            holder.head.setBorderWidth(1);
        }

        ChatMsgInfo info = list.get(position);
        // The displayed name is resolved from the organization model by sender id at bind time.
        SimpleUser user = UIModel.toSimpleUser(YDApiClient.INSTANCE.getModelManager().getOrgModel().findUserInfo(info.getSender()));
        holder.name.setText(user.name);
        ImageLoader.getInstance().loadHead(holder.head, item.getSender());
        // The divider is hidden only on the last row.
        holder.line.setVisibility(position == list.size() - 1 ? View.GONE : View.VISIBLE);
        // Shows the collection time, not the send time.
        holder.time.setText(TimeUtils.getNormalTimeString(info.getCollecTime()));

        setData(convertView, position, item);

        return convertView;
    }

    /**
     * Chooses the presenter by type. Text, default and unknown types use setTextViewHolder,
     * matching the layout picked in getView.
     */
    public void setData(View view, int position, ChatMsgInfo chatMsgInfo) {
        switch (chatMsgInfo.getMsgType()) {
            case 0:
            case 6:
                MessageViewPresenter.setTextViewHolder(context, view, chatMsgInfo, listeners);
                break;
            case 3:
                MessageViewPresenter.setVoiceViewHolder(context, view, chatMsgInfo, listeners);
                break;
            case 1:
                MessageViewPresenter.setImageViewHolder(context, view, chatMsgInfo, listeners);
                break;
            case 2:
                MessageViewPresenter.setFileViewHolder(context, view, chatMsgInfo, listeners);
                break;
            case 5:
                MessageViewPresenter.setTextImageViewHolder(context, view, chatMsgInfo, listeners);
                break;
            case 7:
                MessageViewPresenter.setReferenceViewHolder(context, view, chatMsgInfo, listeners);
                break;
            case 8:
                MessageViewPresenter.setRecordViewHolder(context, view, chatMsgInfo, listeners);
                break;
            case 9:
                MessageViewPresenter.setVideoViewHolder(context, view, chatMsgInfo, listeners);
                break;
            default:
                MessageViewPresenter.setTextViewHolder(context, view, chatMsgInfo, listeners);
                break;
        }
    }

    public class ViewHolder {
        public int msgType;
        TextView name;
        HeadPortraitView head;
        TextView time;
        View line;
    }
}
