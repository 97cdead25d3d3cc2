/*
 * Builds every page of a sticker pager up front. It creates five built-in expression grids (pages
 * 0 to 4), then grids for custom stickers with 8 per page, each grid backed by its own adapter.
 * instantiateItem and destroyItem only add or remove these prebuilt GridViews, so pages are never
 * recreated.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import im.xinda.youdu.sdk.item.StickerInfo;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;

import java.util.ArrayList;
import java.util.List;

public class ExpressPagerAdapter extends PagerAdapter {
    private final Context context;
    /**
     * Indices 0 to 4 hold built-in expression grids; any index from 5 on holds a custom sticker
     * grid.
     */
    private final List<GridView> grids;

    public ExpressPagerAdapter(final Context context, List<StickerInfo> infoList) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        this.grids = new ArrayList<>();

        // Five pages of up to 23 expressions cover the 114 that ExpressionAdapter counts: pages 0
        // to 3 hold 23 each and page 4 holds the last 22.
        for (int i = 0; i < 5; i++) {
            GridView gridView = (GridView) inflater.inflate(R.layout.express_gridview, null);
            gridView.setAdapter(new ExpressionAdapter(context, i));
            this.grids.add(gridView);
        }

        // With no sticker list, only the five built-in pages exist.
        if (infoList == null)
            return;

        // Page count comes from Utils.getPageSize with the sticker count and 8. Each custom
        // adapter gets its page index and the whole list.
        for (int i = 0; i < Utils.getPageSize(infoList.size(), 8); i++) {
            GridView gridView = (GridView) inflater.inflate(R.layout.express_custom_gridview, null);
            gridView.setAdapter(new ExpressionCustomAdapter(context, i, infoList));
            this.grids.add(gridView);
        }

    }

    public void notifyPage(int where) {
        // Only custom pages can be refreshed; built-in indices and out-of-range values are
        // ignored, which keeps the cast below valid.
        if (where < 5 || where >= grids.size()) return;
        ((ExpressionCustomAdapter) grids.get(where).getAdapter()).notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return grids.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Each page's key object is its GridView, as returned by instantiateItem.
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(View view, int position, Object object) {
        ((ViewPager) view).removeView(grids.get(position));
    }

    @Override
    public Object instantiateItem(View view, int position) {
        ((ViewPager) view).addView(grids.get(position));
        return grids.get(position);
    }

}
