/*
 * Inflates a layout whose button opens the search-index download screen through
 * ActivityDispatcher.
 */
package im.xinda.youdu.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

public class SearchNoIndexView extends RelativeLayout {
    private final ColorGradButton downloadBtn;

    public SearchNoIndexView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflate(context, R.layout.search_no_index, this);
        downloadBtn = findViewById(R.id.downloadBtn);
        downloadBtn.setEnabled(true);
        // The click casts getContext() to Activity, so this view must be created with an Activity
        // context.
        downloadBtn.setOnClickListener(view -> ActivityDispatcher.gotoSearchIndexDownload((Activity) getContext()));
    }

    public SearchNoIndexView(Context context) {
        this(context, null);
    }
}
