/*
 * Footer row for search results: it inflates its layout into itself and exposes an HTML title and
 * a container for a "more" action.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.ui.R;

public class SearchFooterView extends LinearLayout {
    private final TextView headerTitle;
    private final LinearLayout moreLL;

    public SearchFooterView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflate(context, R.layout.search_footer, this);
        headerTitle = findViewById(R.id.footerTitle);
        moreLL = findViewById(R.id.moreLL);
    }

    public SearchFooterView(Context context) {
        this(context, null);
    }

    public void setTitle(String title) {
        // Html.fromHtml renders markup in the title, such as bold tags, instead of showing it
        // literally.
        headerTitle.setText(Html.fromHtml(title));
    }

    public LinearLayout getMoreLL() {
        return moreLL;
    }
}
