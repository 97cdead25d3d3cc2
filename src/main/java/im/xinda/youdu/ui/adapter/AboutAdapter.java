/*
 * Shows a list of MoreInfo entries as rows with a label and an unread marker. A click on a row
 * passes that entry's tag string to the one listener. Each click reads the listener field when it
 * fires, so the listener can be set or replaced at any time.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import im.xinda.youdu.sdk.item.MoreInfo;
import im.xinda.youdu.ui.R;

import java.util.List;

public class AboutAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Kept by reference, not copied: getCount and getView read it on each call.
     */
    List<MoreInfo> list;

    private OnItemClickListener onItemClickListener;

    public AboutAdapter(Context context, List<MoreInfo> list) {
        this.context = context;
        this.list = list;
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
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // The two TextViews are looked up and cached in a ViewHolder only for a new row; a
        // recycled row brings its holder back through the view tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.about_item, null);
            holder = new ViewHolder();
            holder.tag = (TextView) view.findViewById(R.id.tag);
            holder.tvUnreaded = (TextView) view.findViewById(R.id.indicator_item_un_read);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final MoreInfo info = list.get(position);
        holder.tag.setText(list.get(position).tag);
        // Both branches are needed because a recycled row may still show the marker from the entry
        // it showed before.
        if (info.showUnReaded){
            holder.tvUnreaded.setVisibility(View.VISIBLE);
        }else{
            holder.tvUnreaded.setVisibility(View.GONE);
        }

        // The click listener is set again on every bind, so a recycled row reports the entry now
        // at this position; a null listener makes clicks do nothing.
        view.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(info.tag);
            }
        });

        return view;
    }

    class ViewHolder {
        TextView tag;
        TextView tvUnreaded;
    }


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

}
