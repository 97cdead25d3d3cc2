/*
 * Pages through a fixed list of views that are built in advance. Each page's key object is the
 * view itself, so instantiateItem adds the view to the pager and returns it, isViewFromObject
 * compares by identity, and destroyItem removes the same view.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class GuidePagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<View> listView;

    public GuidePagerAdapter(Context context, List<View> list) {
        this.context = context;
        this.listView = list;
    }

    public View getView(int position) {
        return listView.get(position);
    }

    @Override
    public int getCount() {
        // A null list means no pages instead of an exception.
        if (listView == null) {
            return 0;
        } else {
            return listView.size();
        }
    }

    /**
     * The view stays in the list, so a later instantiateItem for the same position adds it back.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(listView.get(position));
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(listView.get(position));
        return listView.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

}
