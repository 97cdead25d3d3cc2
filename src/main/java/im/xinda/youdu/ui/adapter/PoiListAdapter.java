/*
 * A RecyclerView adapter for PoiInfo rows. Title and address go through UIModel.highLightKeyWord
 * with the current keyWord. The now index picks the single row whose indicator image is shown. A
 * click reports the row's position as a decimal string. Binding the last row calls onScrollEnd on
 * the hosting MapLocationActivity, so the context must be that activity.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.item.PoiInfo;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.MapLocationActivity;

import java.util.List;

public class PoiListAdapter extends RecyclerView.Adapter {

    private final Context context;

    /**
     * Index of the row showing the indicator; starting at 0 marks the first row until
     * updateForPositionChanged moves it.
     */
    private int now = 0;
    /**
     * Stays null until setKeyWord and is read only at bind time, so a new keyword shows only on
     * rows bound afterwards.
     */
    private String keyWord;

    private List<PoiInfo> list;

    public PoiListAdapter(Context context, List<PoiInfo> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Swaps the list without notifying; the caller must trigger a refresh for rows to change.
     */
    public void setList (List<PoiInfo> list) {
        this.list = list;
    }

    public PoiInfo getItem(int position) {
        return list.get(position);
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with false applies its layout params without attaching, since
        // RecyclerView attaches the view itself.
        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_poi_list, parent, false);
        return new ViewHolder(contentView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, final int position) {
        ViewHolder holder = (ViewHolder) h;

        PoiInfo info = list.get(position);
        holder.titleTV.setText(UIModel.highLightKeyWord(context, getKeyWord(), info.getTitle()));
        holder.addressTV.setText(UIModel.highLightKeyWord(context, getKeyWord(), info.getContent()));

        holder.nowIV.setVisibility(now == position ? View.VISIBLE : View.GONE);

        // The lambda captures the position from this bind: a row bound at index 3 reports "3"
        // until it is bound again.
        holder.contain.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick("" + position);
            }
        });

        // With 20 items, binding index 19 fires this; it fires again each time that last row is
        // rebound.
        if(position == getItemCount() - 1) {
            ((MapLocationActivity)context).onScrollEnd();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can exist before data arrives.
        return list == null ? 0 : list.size();
    }

    public int getNow() {
        return now;
    }

    /**
     * Moving the indicator needs the old and new rows redrawn, done here by a full refresh.
     */
    public void updateForPositionChanged(int now) {
        this.now = now;
        notifyDataSetChanged();
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout contain;
        TextView titleTV;
        TextView addressTV;
        ImageView nowIV;

        public ViewHolder(View itemView) {
            super(itemView);
            // The inflated root must be a LinearLayout for this cast to succeed.
            contain = (LinearLayout) itemView;
            titleTV = (TextView) itemView.findViewById(R.id.poi_item_title_textview);
            addressTV = (TextView) itemView.findViewById(R.id.poi_item_address_textview);
            nowIV = (ImageView) itemView.findViewById(R.id.poi_item_now_imageview);
        }
    }
}
