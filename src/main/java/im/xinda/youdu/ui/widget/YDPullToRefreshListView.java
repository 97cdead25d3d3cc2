/*
 * A subclass of `PullToRefreshListView` that adds only the two-argument constructor used for XML
 * inflation.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import im.xinda.youdu.ui.lib.library.PullToRefreshListView;

public class YDPullToRefreshListView extends PullToRefreshListView {

    public YDPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
