/*
 * A single-choice ListView adapter over strings. selectPosition is the only row whose check icon
 * is visible, and every row but the last shows a divider. A click on a row's radio_ll reads the
 * position stored in its tag and flips the icons directly on visible child views instead of
 * rebinding. It then updates selectPosition and reports it to the listener as a string.
 * setSelectPosition instead changes the field and redraws every row.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.ui.R;

import java.util.ArrayList;

public class RadioListAdapter extends BaseAdapter implements View.OnClickListener {

    private final Context context;
    private final ArrayList<String> list;

    /**
     * A value matching no index, such as -1, leaves every icon hidden.
     */
    private int selectPosition;

    public RadioListAdapter(Context context, ArrayList<String> list, int selectPosition) {
        this.context = context;
        this.list = list;
        this.selectPosition = selectPosition;
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public String getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Defers to BaseAdapter, so every row uses the one layout.
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RadioViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_raido_list_item, null);
            holder = new RadioViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.radio_imageview);
            holder.line = convertView.findViewById(R.id.radio_line);
            holder.title = (TextView) convertView.findViewById(R.id.radio_textview);
            holder.ll = (LinearLayout) convertView.findViewById(R.id.radio_ll);

            convertView.setTag(holder);
        } else {
            holder = (RadioViewHolder) convertView.getTag();
        }

        // INVISIBLE keeps the icon's space, so titles stay aligned whether or not a row is
        // selected.
        holder.icon.setVisibility(selectPosition == position ? View.VISIBLE: View.INVISIBLE);
        holder.title.setText(list.get(position));

        holder.line.setVisibility(position == list.size() - 1 ? View.GONE : View.VISIBLE);

        // Listener and position tag are reset on each bind, so a recycled row reports its current
        // index.
        holder.ll.setOnClickListener(this);
        holder.ll.setTag(R.id.tag_first, position);

        return convertView;
    }

    public int getSelectPosition() {
        return selectPosition;
    }

    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Only clicks from a radio_ll, which getView tags, are handled; the tag read below relies
        // on that.
        if(v.getId() == R.id.radio_ll) {
            int position = (int) v.getTag(R.id.tag_first);
            onSelected(v, position);

            if(onItemClickListener != null) {
                // Runs even when the clicked row was already selected, because onSelected returns
                // early without blocking this.
                onItemClickListener.onItemClick("" + selectPosition);
            }
        }
    }

    private void onSelected(View v, int position) {
        // Reselecting the same row changes nothing visually.
        if (position == selectPosition) {
            return;
        }

        // Requires radio_ll to sit directly in the row root and that root directly in the
        // ListView; any other nesting fails this cast.
        ListView listView = (ListView) v.getParent().getParent();
        int childSize = listView.getChildCount();

        // Only on-screen children are scanned. If the old selection is scrolled away it is not
        // touched here, and getView later draws it from the updated field.
        for (int i = 0; i < childSize; i++) {
            View view = listView.getChildAt(i);
            LinearLayout iv = (LinearLayout) view.findViewById(R.id.radio_ll);
            int p = (int) iv.getTag(R.id.tag_first);
            if (p == selectPosition) {
                updateFor(iv, false);
                break;
            }
        }

        // v is the radio_ll itself, so radio_imageview must be inside it for updateFor to find the
        // icon.
        updateFor(v, true);
        // Assigned last because the scan above searches for the old value.
        selectPosition = position;
    }

    private void updateFor(View view, boolean selected) {
        ImageView iv = (ImageView) view.findViewById(R.id.radio_imageview);
        iv.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    public class RadioViewHolder {
        LinearLayout ll;
        ImageView icon;
        TextView title;
        View line;
    }
}
