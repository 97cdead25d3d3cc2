/*
 * Shows a list of strings in a RecyclerView, one row per string, and passes row clicks and long
 * clicks to listeners set from outside. Each bound row stores its position as a tag on its
 * LinearLayout, so onClick can report which row was tapped. cancelClickBackground switches every
 * row between a plain white background and a pressed-state selector, then rebinds all rows.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;

import java.util.List;

public class SimpleStringAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    private final Context context;
    private List<String> list;
    private OnItemClickListener onItemClickListener;
    /**
     * When true, rows are bound with plain white and show no pressed feedback.
     */
    private boolean cancel;

    public SimpleStringAdapter(Context context, List<String> list) {

        this.context = context;
        this.list = list;
    }

    public void setList(List<String> list) {
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.list_string_item, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final ViewHolder holder = (ViewHolder) viewHolder;
        holder.textView.setText(list.get(position));
        // This is the position at bind time; onClick reads it back with an int cast.
        holder.ll.setTag(position);
        holder.ll.setOnClickListener(this);
        holder.ll.setOnLongClickListener(this);
        // cancel chooses a flat white color; otherwise a selector drawable gives touch feedback.
        holder.ll.setBackgroundResource(cancel ? R.color.white : R.drawable.selector_middle_white);

    }

    private View.OnLongClickListener onLongClickListener;

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of throwing.
        return list == null ? 0 : list.size();
    }

    @Override
    public void onClick(View v) {
        // Only the row layout carries this id, because onBindViewHolder registers this listener
        // only on it.
        if (v.getId() == R.id.list_string_item_ll) {
            if (onItemClickListener != null) {
                int i = (int) v.getTag();
                // The index is passed as its decimal text, so position 3 is reported as "3".
                onItemClickListener.onItemClick(i+"");
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // With no long-click listener set, the event is not consumed and false is returned.
        if (onLongClickListener != null) {
            return onLongClickListener.onLongClick(v);
        }
        return false;
    }

    //取消点击效果
    public void cancelClickBackground(boolean cancel) {
        this.cancel = cancel;
        // A full rebind is needed so rows already on screen pick up the new background.
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ll;
        private final TextView textView;

        public ViewHolder(View view) {
            super(view);
            ll = Utils.securityFindViewById(view, R.id.list_string_item_ll);
            textView = Utils.securityFindViewById(view, R.id.list_string_item_textview);
        }
    }


}
