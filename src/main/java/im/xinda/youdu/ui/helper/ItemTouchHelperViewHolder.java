package im.xinda.youdu.ui.helper;

/**
 * ViewHolder side of drag and swipe: told when its item is picked up and when it is let go.
 */
public interface ItemTouchHelperViewHolder {

    /** The item started being dragged or swiped. */
    void onItemSelected();

    /** The drag or swipe is over (dropped, or swiped back). */
    void onItemClear();
}
