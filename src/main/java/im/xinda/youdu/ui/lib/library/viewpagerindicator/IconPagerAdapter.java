package im.xinda.youdu.ui.lib.library.viewpagerindicator;

/**
 * Maps each page index to a drawable resource id for indicators that show icons per page.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);

    /**
     * Return the number of views available.
     */
    int getCount();
}
