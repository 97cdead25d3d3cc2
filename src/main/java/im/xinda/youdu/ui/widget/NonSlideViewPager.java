package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that the finger cannot swipe: pages change only through setCurrentItem, and touches go to
 * the page's content (web views, file lists).
 */
public class NonSlideViewPager extends ViewPager {

    public NonSlideViewPager(Context context) {
        super(context);
    }

    public NonSlideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // nested content must not think the pager would take a horizontal drag
        return false;
    }
}
