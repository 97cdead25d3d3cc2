/*
 * Draws a horizontal stacked bar whose coloured segments are sized by each entry's share of the
 * total, scaled by a 0–100 progress percentage. setData stores the entries, sums the total and
 * resets progress to 0; setPercent or the animation runnable then raise the percentage and redraw.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import java.util.List;

public class BarChart extends View {
    private List<Pair<Integer, Long>> list;
    Paint p = new Paint();
    private Integer percent;
    private Long total;
    private final Handler handler = new Handler();
    /**
     * Each run adds 4 to percent and reposts itself after 20 ms until percent equals 100; starting
     * from 0 that is 25 steps, about 500 ms.
     */
    private final Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            boolean el;
            synchronized (percent) {
                el = percent == 100;
                if (!el) {
                    percent += 4;
                }
            }
            if (!el) {
                invalidate();
                handler.postDelayed(animationRunnable, 20);
            }
        }
    };

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(List<Pair<Integer, Long>> list) {
        this.list = list;
        percent = 0;
        total = 0L;
        for (int i = 0; i < list.size(); i++) {
            total += list.get(i).second;
        }
    }

    public void setPercent(int i) {
        percent = i;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (list == null) {
            return;
        }

        int width = canvas.getWidth(), height = canvas.getHeight();
        int start = 0, i;
        // Every entry except the last gets a proportional width; the last one fills the rest up to
        // the right edge, so while percent is below 100 it also takes up the unscaled space.
        for (i = 0; i < list.size() - 1; i++) {
            p.setColor(list.get(i).first);
            float fp = 1.0f * list.get(i).second / total;
            // Shares of 1% or less are raised to exactly 1%, e.g. 5 out of 1000 becomes 0.01
            // instead of 0.005.
            if (fp * 100 <= 1) {
                fp = 0.01f;
            }
            // E.g. width 200, share 0.3, percent 50: (int)(200 × 0.3 × 0.5) = 30 px.
            int count = (int) (width * (fp * percent / 100f));
            canvas.drawRect(start, 0, start + count, height, p);
            start += count;
        }
        // Reads the last entry, so the list passed to setData must not be empty.
        p.setColor(list.get(list.size() - 1).first);
        canvas.drawRect(start, 0, width, height, p);

    }
}
