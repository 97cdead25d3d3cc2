/*
 * Drives a looping progress strip with a Handler. show() waits 500 ms, then _show advances
 * progress by 5 every 40 ms and wraps past max. stop() switches to _stop, which steps progress up
 * every 15 ms until it equals max and then hides the bar. Each loop checks the shared show flag
 * first, so a stop within the first 500 ms means the delayed _show does nothing.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class ToolbarProgressbar extends ProgressBar {
    private Handler handler = new Handler();
    private boolean show = false;

    public ToolbarProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        if (!show) {
            show = true;

            handler.postDelayed(this::_show, 500);
        }
    }

    private void _show() {
        if (show) {
            setVisibility(View.VISIBLE);
            int i = getProgress() + 5;
            // Wraps past max: with max 100, progress 98 becomes 103 and then 3.
            setProgress(i > getMax() ? i - getMax() : i);
            handler.postDelayed(this::_show, 40);
        }
    }

    public void stop() {
        if (!show) return;
        show = false;
        _stop();
    }

    private void _stop() {
        // If show() runs again during the finish animation, this loop exits.
        if (show) return;
        int progress = getProgress();
        if (progress == getMax()) {
            setVisibility(View.GONE);
            return;
        }

        int i = 80;
        while (i > 5 && getProgress() % i != 0) i /= 2;

        setProgress(progress + i);

        handler.postDelayed(this::_stop, 15);
    }
}
