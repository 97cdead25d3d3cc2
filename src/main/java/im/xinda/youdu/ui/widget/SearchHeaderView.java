/*
 * Header row for search results: it inflates its own layout and lets callers set an icon, a title
 * and the top margin of the inner row.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.ui.R;

public class SearchHeaderView extends LinearLayout {
    TextView headerTitle;
    ImageView headIcon;
    LinearLayout headLin;

    public SearchHeaderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflate(context, R.layout.search_header, this);
        headerTitle = findViewById(R.id.headerTitle);
        headIcon = findViewById(R.id.headerIcon);
        headLin = findViewById(R.id.head_lin);
    }

    public SearchHeaderView(Context context) {
        this(context,null);
    }

    public void setIcon(Drawable icon) {
        headIcon.setImageDrawable(icon);
    }

    public void setTitle(String title) {
        headerTitle.setText(title);
    }

    public void setTopMagin(int px) {
        // LayoutParams resolves to LinearLayout.LayoutParams, and the cast throws if head_lin's
        // parent supplies another type. The margin is changed on the existing params object.
        LayoutParams lp = (LayoutParams) headLin.getLayoutParams();
        lp.topMargin = px;
    }
}
