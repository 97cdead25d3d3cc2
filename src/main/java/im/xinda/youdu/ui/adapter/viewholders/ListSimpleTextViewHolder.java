/*
 * Wraps the inflated simple-text list row and caches its container, title and subtitle views for
 * binding. The static create method lets a RecyclerView be passed directly.
 */
package im.xinda.youdu.ui.adapter.viewholders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.ui.R;

public class ListSimpleTextViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout main;
    public TextView titleTv;
    public TextView subTitleTv;

    public ListSimpleTextViewHolder(Context context, ViewGroup parent) {
        // Inflation happens in a static helper because the super call must come first, before any
        // instance code runs.
        super(createView(context, parent));
        main = itemView.findViewById(R.id.list_group_item_main_ll);
        titleTv = itemView.findViewById(R.id.list_simple_text_item_tag_textview);
        subTitleTv = itemView.findViewById(R.id.list_simple_text_item_text_textview);
    }

    public static ListSimpleTextViewHolder create(Context context, RecyclerView parent) {
        return new ListSimpleTextViewHolder(context, parent);
    }

    private static View createView(Context context, ViewGroup parent) {
        // Passing false keeps the row out of the parent, since RecyclerView attaches it itself,
        // while the parent's layout params still apply.
        return LayoutInflater.from(context).inflate(R.layout.list_simpletext_item_view, parent, false);
    }
}
