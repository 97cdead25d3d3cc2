/*
 * A ListView whose first row is a header View of height zero. onTouchEvent grows that header while
 * the list sits at its top and the finger moves down, and animateHeader opens or closes it
 * afterwards. The fields refreshing, pulling and startY carry the gesture from one event to the
 * next. A release at or past the threshold height sets refreshing, spins the ring and calls the
 * listener. From then on every touch goes straight to ListView until onRefreshComplete clears the
 * flag and collapses the header.
 */
package im.xinda.youdu.ui.lib.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that refreshes when pulled down from its top: a header opens as the finger drags (at half
 * the finger's speed), its ring filling up; released past the threshold, the ring spins and the
 * {@link OnRefreshListener} is called until {@link #onRefreshComplete()}.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshListView listView);
    }

    private final Indicator indicator;
    /**
     * This is 56 dp in pixels. It is both the release height that starts a refresh and the height
     * the header holds while refreshing.
     */
    private final int threshold;
    private OnRefreshListener onRefreshListener;

    private boolean refreshing;
    private boolean pulling;
    private float startY;
    /**
     * Kept so that a new header animation can cancel the one still running, and the two never
     * fight over the height.
     */
    private ValueAnimator animator;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        threshold = (int) (56 * density);
        indicator = new Indicator(context);
        // A height of zero hides the header until a pull. The header is added as not selectable,
        // so it takes no clicks.
        indicator.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(indicator, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Ends the refresh and closes the header. */
    public void onRefreshComplete() {
        refreshing = false;
        indicator.setSpinning(false);
        animateHeader(0);
    }

    private boolean atTop() {
        // Position 0 is the header, so this means the header row is showing and its top is not
        // scrolled under the top padding. An empty list counts as at the top.
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // No pull can start while a refresh runs, so the list scrolls normally during that time.
        if (refreshing) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The header height follows half the finger's travel; for example, a 120 px drag
                // gives a 60 px header.
                float dy = (ev.getY() - startY) / 2f;
                if (!pulling && dy > 0 && atTop()) {
                    pulling = true;
                    // The pull is measured from here, so the header opens from zero instead of
                    // jumping by the distance the finger moved before the list reached its top.
                    startY = ev.getY();
                    dy = 0;
                }
                if (pulling) {
                    // The finger went back above the start point, so the pull ends, the header
                    // closes and this event falls through to ListView.
                    if (dy < 0) {
                        pulling = false;
                        setHeaderHeight(0);
                        break;
                    }
                    setHeaderHeight((int) dy);
                    indicator.setProgress(Math.min(1f, dy / threshold));
                    // The event is consumed so that the list does not scroll while the header
                    // grows.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    // The test uses the header's height, which is half the drag distance. Without
                    // a listener no refresh starts and the header simply closes.
                    if (indicator.getLayoutParams().height >= threshold && onRefreshListener != null) {
                        refreshing = true;
                        indicator.setSpinning(true);
                        // The header settles at the threshold height from wherever the finger left
                        // it, for example from 80 dp down to 56 dp.
                        animateHeader(threshold);
                        onRefreshListener.onRefresh(this);
                    } else {
                        animateHeader(0);
                    }
                    // the press must not turn into an item click
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    // A copy of the event, turned into ACTION_CANCEL, lets ListView drop its
                    // pressed state. The copy came from obtain, so it is recycled after use.
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = indicator.getLayoutParams();
        // Skips a layout pass when the height has not changed.
        if (lp.height != height) {
            lp.height = height;
            indicator.setLayoutParams(lp);
        }
    }

    private void animateHeader(int to) {
        if (animator != null) {
            animator.cancel();
        }
        // The animation starts from the current height, so an interrupted animation continues from
        // where it stopped. Every open or close takes 200 ms.
        animator = ValueAnimator.ofInt(indicator.getLayoutParams().height, to);
        animator.setDuration(200);
        animator.addUpdateListener(a -> setHeaderHeight((int) a.getAnimatedValue()));
        animator.start();
    }

    /** The header: a ring that fills with the pull and spins while refreshing. */
    private static class Indicator extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final float density;
        private float progress;
        private boolean spinning;
        private float angle;

        Indicator(Context context) {
            super(context);
            density = getResources().getDisplayMetrics().density;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(2.5f * density);
            paint.setColor(Color.rgb(0x99, 0x99, 0x99));
        }

        void setProgress(float progress) {
            this.progress = progress;
            invalidate();
        }

        void setSpinning(boolean spinning) {
            this.spinning = spinning;
            // A spinning ring shows 80 percent of a circle, and stopping the spin empties it.
            progress = spinning ? 0.8f : 0f;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float r = 10 * density;
            // Below 2r plus 4 dp, which is 24 dp of header, the ring would not fit, so nothing is
            // drawn.
            if (getHeight() < 2 * r + 4 * density) return;
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            rect.set(cx - r, cy - r, cx + r, cy + r);
            // The arc starts at the top of the circle, turned by the spin angle, and sweeps
            // clockwise by progress times 360 degrees. At a progress of 0.5 it is a half circle.
            canvas.drawArc(rect, angle - 90, 360 * progress, false, paint);
            if (spinning) {
                // Each frame turns the ring 8 degrees and asks for another frame, so the spin goes
                // on for as long as spinning stays true.
                angle = (angle + 8) % 360;
                postInvalidateOnAnimation();
            }
        }
    }
}
