/*
 * A ListView adapter for message search results that reuses the session_item layout with its own
 * text styling. Each row shows the matched text with highlighting, the message time, the sender's
 * display name from the org model, and the sender's head image. Styling and hiding the unused
 * widgets happen only when a view is first inflated, because recycled views keep those settings.
 * Binding then fills in only the per-message fields.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.sdk.datastructure.tables.MessageIndexInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.loader.ImageLoader;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.TimeUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.widget.HeadPortraitView;

import java.util.List;

public class SessionSearchAdapter extends BaseAdapter {
    private final Context context;
    private List<MessageIndexInfo> list;

    public SessionSearchAdapter(Context context, List<MessageIndexInfo> list) {

        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {

        return list.size();
    }

    @Override
    public MessageIndexInfo getItem(int position) {

        return list.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    /**
     * Does not refresh the list; the caller must call notifyDataSetChanged after replacing it.
     */
    public void setList(List<MessageIndexInfo> list) {

        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {

            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.session_item, null);
            viewHolder.content = (TextView) convertView.findViewById(R.id.session_content);
            // Content and title swap their usual look here, with black 16sp content and gray 14sp
            // title. Unread and tip stay hidden for every row.
            viewHolder.content.setTextColor(context.getResources().getColor(R.color.black));
            viewHolder.content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
            viewHolder.time = (TextView) convertView.findViewById(R.id.session_time);
            viewHolder.title = (TextView) convertView.findViewById(R.id.session_name);
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.text_gray_new));
            viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            viewHolder.tips = (ImageView) convertView.findViewById(R.id.session_tip);
            viewHolder.head = (HeadPortraitView) convertView.findViewById(R.id.session_head);
            viewHolder.unread = (TextView) convertView.findViewById(R.id.session_unread);
            viewHolder.unread.setVisibility(View.GONE);
            viewHolder.tips.setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        } else {

            viewHolder = (ViewHolder) convertView.getTag();
        }

        MessageIndexInfo info = list.get(position);
        // The sender's UserInfo is looked up on each bind and passed to getOrgDisplayName to build
        // the title.
        UserInfo user = YDApiClient.INSTANCE.getModelManager().getOrgModel().findUserInfo(info.getSender());
        // The key text is highlighted at the match place stored in the index entry.
        viewHolder.content.setText(Utils.getHighLightString(info.getKey(), info.getMatchPlace()));
        viewHolder.time.setText(TimeUtils.getNormalTimeString(info.getTime()));
        viewHolder.title.setText(UIModel.getOrgDisplayName(user));
        ImageLoader.getInstance().loadHead(viewHolder.head, info.getSender());
        return convertView;
    }

    class ViewHolder {
        TextView time;
        ImageView tips;
        TextView content;
        HeadPortraitView head;
        TextView unread;
        TextView title;
    }
}
