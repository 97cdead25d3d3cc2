/*
 * Feeds a BaseAdapter-backed view with one MoreView cell per icon resource id. The ids are
 * resolved to drawables once, in the constructor. Each cell shows its drawable and carries the
 * matching title as its view tag.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.ui.widget.MoreView;

import java.util.ArrayList;
import java.util.List;

public class MoreAdapter extends BaseAdapter {

    private final int pageId;
    private final List<String> titles;
    private final List<Drawable> list;
    private final Context context;

    public MoreAdapter(Context context, int pageId, List<Integer> list, List<String> titles) {
        this.context = context;
        this.pageId = pageId;
        // The item count follows the icon list. getView indexes titles with the same position, so
        // titles needs at least as many entries.
        this.list = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            this.list.add(RUtilsKt.getDrawable(list.get(i)));
        }
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MoreView moreView;
        if (convertView == null) {
            // A new cell gets the pageId and position at creation. A recycled cell keeps the
            // position it was built with, while its image and tag are updated.
            moreView = new MoreView(context, pageId, position);
            // -1 is MATCH_PARENT, so the cell fills its slot in both directions.
            moreView.setLayoutParams(new AbsListView.LayoutParams(-1, -1));
        } else {
            moreView = ((MoreView) convertView);
        }
        moreView.setImageDrawable(list.get(position));
        moreView.setTag(titles.get(position));
        return moreView;
    }
}
