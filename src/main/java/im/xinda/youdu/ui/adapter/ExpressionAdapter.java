/*
 * Supplies one page of built-in expressions to a grid. Page pageId shows entries of
 * ExpressUtils.expressInfos starting at pageId * 23, followed by a final back cell. Each cell's
 * drawable is loaded on first display and cached in a per-page array.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import im.xinda.youdu.sdk.item.ExpressInfo;
import im.xinda.youdu.sdk.utils.ExpressUtils;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.widget.ExpressView;

/**
 * 每页对应一个adapter。
 */
public class ExpressionAdapter extends BaseAdapter {
    private final Context context;
    private final Drawable[] drawables;
    private final int firstId;
    private final ExpressInfo[] expressInfos;
    private final int pageId;
    private final Drawable expressBack;

    public ExpressionAdapter(Context context, int pageId) {
        this.context = context;
        this.pageId = pageId;
        // getCount runs before firstId is assigned, so firstId is still 0 here and the array gets
        // min(23, 114) + 1 = 24 slots on every page. That is enough, because no page counts more
        // than 24.
        this.drawables = new Drawable[getCount()];
        this.expressBack = RUtilsKt.getDrawable(R.drawable.a12300_024);
        this.expressInfos = ExpressUtils.expressInfos;
        // Page 2 starts at index 46, for example.
        this.firstId = pageId * 23;
    }

    // 23 expressions per page, plus the back cell at the end
    @Override
    public int getCount() {
        // For page 4, firstId is 92 and min(23, 114 - 92) = 22, giving 23 cells. Pages 0 to 3 give
        // 24.
        return Math.min(23, 114 - firstId) + 1;
    }

    @Override
    public Object getItem(int position) {
        return expressInfos[firstId + position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExpressView imageView;
        if (convertView == null) {
            imageView = new ExpressView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.MATCH_PARENT));
        } else {
            imageView = (ExpressView) convertView;
        }
        // Tells the view which page and slot it shows; this is set on each bind because views are
        // recycled.
        imageView.setPageIdAndPosition(pageId, position);
        // The last position always shows the back drawable instead of an expression.
        if (position == getCount() - 1)
            imageView.setImageDrawable(expressBack);
        else {
            // Each expression drawable is fetched once per adapter and reused on later binds.
            if (drawables[position] == null)
                drawables[position] = RUtilsKt.getDrawable(expressInfos[firstId + position].sourceId);
            imageView.setImageDrawable(drawables[position]);
        }
        return imageView;
    }
}
