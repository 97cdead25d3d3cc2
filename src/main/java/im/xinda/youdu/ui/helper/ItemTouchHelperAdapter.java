package im.xinda.youdu.ui.helper;

/**
 * Adapter side of drag and swipe: told when an item is dragged to another position or swiped away.
 */
public interface ItemTouchHelperAdapter {

    /** The dragged item moved from one position to another; true if the adapter accepted the move. */
    boolean onItemMove(int fromPosition, int toPosition);

    /** The item at that position was swiped away. */
    void onItemDismiss(int position);
}
