/*
 * Lists enterprise accounts, one row each. The title shows the account's enterprise name and the
 * second line shows the name from LoginActivity.getEntName. Tapping a row's container reports the
 * row position, as a string, to the registered OnItemClickListener. setList replaces the data
 * without refreshing the view.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.jgapi.EntAccount;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.LoginActivity;

import java.util.ArrayList;

public class EnterpriseSelectorAdapter extends BaseAdapter {
    private ArrayList<EntAccount> list;

    private final Context context;
    private OnItemClickListener onItemClickListener;

    /**
     * Only swaps the reference; notifyDataSetChanged must follow for the change to show.
     */
    public void setList(ArrayList<EntAccount> list) {
        this.list = list;
    }

    public EnterpriseSelectorAdapter(Context context, ArrayList<EntAccount> list) {
        this.context = context;
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup buttonView) {
        EnterpriseViewHolder holder;
        // Views are looked up only when a row is first inflated and then reused through the holder
        // tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.enterprise_selector_item, null);
            holder = new EnterpriseViewHolder();
            holder.title = convertView.findViewById(R.id.enterprise_title);
            holder.name = convertView.findViewById(R.id.enterprise_name);
            holder.ll = convertView.findViewById(R.id.enterprise_ll);
            convertView.setTag(holder);
        } else {
            holder = (EnterpriseViewHolder) convertView.getTag();
        }

        // The handler is replaced on every bind so a recycled row reports its current position.
        // The null check runs at click time, so a listener set after binding still receives
        // clicks.
        holder.ll.setOnClickListener((view) -> {
            if (onItemClickListener != null) {
                // The position is sent as a decimal string, for example position 2 becomes "2".
                onItemClickListener.onItemClick("" + position);
            }
        });

        holder.title.setText(list.get(position).getEntName());
        holder.name.setText(LoginActivity.getEntName(list.get(position)));

        return convertView;
    }

    class EnterpriseViewHolder {

        TextView title;
        TextView name;
        LinearLayout ll;
    }
}
