/*
 * Connects RecyclerView's ItemTouchHelper to an ItemTouchHelperAdapter and to view holders that
 * implement ItemTouchHelperViewHolder. getMovementFlags picks the allowed directions from the
 * layout manager. onMove and onSwiped pass adapter positions on to the adapter. onSelectedChanged
 * and clearView tell the holder when its gesture starts and when it ends.
 */
package im.xinda.youdu.ui.helper;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * ItemTouchHelper callback that hands drags and swipes to an {@link ItemTouchHelperAdapter}.
 * Grids drag in all four directions and do not swipe; lists drag up/down and swipe sideways.
 * Dragging starts on long press unless turned off.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter adapter;
    /**
     * ItemTouchHelper reads this through isLongPressDragEnabled, so a change applies from the next
     * long press.
     */
    private boolean longPressDragEnable = true;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    public void setLongPressDragEnable(boolean enable) {
        longPressDragEnable = enable;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnable;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swiping is always enabled here, yet grids still never swipe because getMovementFlags
        // gives them no swipe directions.
        return true;
    }

    private static boolean isGrid(RecyclerView recyclerView) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        return lm instanceof GridLayoutManager || lm instanceof StaggeredGridLayoutManager;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (isGrid(recyclerView)) {
            // Grid cells can move to a neighbour on any side, so drags run in all four directions
            // and the swipe flags are zero.
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(dragFlags, 0);
        }
        // Lists reorder vertically and dismiss with a horizontal swipe; START and END follow the
        // layout direction, so right-to-left layouts mirror the swipe.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // only items of the same kind trade places
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // The adapter's answer is returned, so ItemTouchHelper treats the move as done only when
        // the adapter accepted it.
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Drag and swipe states both count as picked up. The idle state is left to clearView,
        // which reports the end of the gesture.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The base reset of the item view runs first, and only then does the holder restore its
        // own look.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
    }
}
