/*
 * A generic RecyclerView view holder that inflates its layout and remembers its view type, with
 * empty data-binding and drag-selection hooks that subclasses can override.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.ui.helper.ItemTouchHelperViewHolder;

public class ItemViewHolder<T> extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

    private int viewType;

    public ItemViewHolder(int layoutId, ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        super(((LayoutInflater) viewGroup.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(layoutId, viewGroup, false));
                
        this.viewType = viewType;
    }

    public void refreshData(T t, int position) {
    }

    @Override
    public void onItemSelected() {

    }

    @Override
    public void onItemClear() {
        
    }
}
