package im.xinda.youdu.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * Pager over a fixed list of fragments.
 */
public class YDPagerAdapter extends FragmentPagerAdapter {

    private final FragmentManager fragmentManager;
    private final List<Fragment> fragments;

    public YDPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragmentManager = fm;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * The fragment the pager shows at that position: after a re-creation the fragment manager holds
     * a restored instance (tagged by FragmentPagerAdapter), not the one of the list.
     */
    public Fragment getFragment(ViewPager viewPager, int position) {
        // Positions outside the list return null rather than throwing.
        if (position < 0 || position >= fragments.size()) {
            return null;
        }
        // FragmentPagerAdapter tags each fragment it adds as "android:switcher:" + pager id + ":"
        // + item id. By default the item id is the position, so position 2 of pager 7 is tagged
        // "android:switcher:7:2".
        Fragment restored = fragmentManager.findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + getItemId(position));
        return restored != null ? restored : fragments.get(position);
    }
}
