// Stand-in for SlidingLayout (lib.homhomlib.design), which no registry here serves: over-scroll
// sliding. When the front view cannot scroll further, dragging moves it (damped) to reveal the
// background view behind it; on release it slides back. Offsets go to the SlidingListener.
package lib.homhomlib.design;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

public class SlidingLayout extends FrameLayout {

    public interface SlidingListener {
        void onSlidingOffset(View view, float delta);

        void onSlidingStateChange(View view, int state);

        void onSlidingChangePointer(View view, int pointerId);
    }

    private static final int STATE_IDLE = 1;
    private static final int STATE_SLIDING = 2;
    private static final int INVALID_POINTER = -1;
    private static final float DAMPING = 0.5f;
    private static final long RESET_DURATION_MS = 250;

    private final int touchSlop;
    private final int backgroundLayoutId;
    private View backgroundView;
    private View targetView;
    private SlidingListener slidingListener;

    private int state = STATE_IDLE;
    private int activePointerId = INVALID_POINTER;
    private float initialDownY;
    private float lastY;
    private boolean dragging;
    private ValueAnimator resetAnimator;

    public SlidingLayout(Context context) {
        this(context, null);
    }

    public SlidingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        backgroundLayoutId = findBackgroundLayout(attrs);
    }

    // The library's XML attribute app:background_view="@layout/..." names the view shown behind.
    private static int findBackgroundLayout(AttributeSet attrs) {
        // Only background_view is read; the library's other attributes, such as sliding_mode and
        // top_max, are ignored, so the view slides both ways and its offset is capped only by this
        // layout's height.
        if (attrs == null) {
            return 0;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("background_view".equals(attrs.getAttributeName(i))) {
                return attrs.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        targetView = getChildAt(count - 1);
        if (backgroundLayoutId != 0) {
            backgroundView = LayoutInflater.from(getContext()).inflate(backgroundLayoutId, this, false);
            addView(backgroundView, 0);
        } else if (count > 1) {
            backgroundView = getChildAt(0);
        }
    }

    public void setSlidingListener(SlidingListener listener) {
        slidingListener = listener;
    }

    public View getBackgroundView() {
        return backgroundView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (targetView == null || !isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                initialDownY = lastY = ev.getY();
                // catch a front view that is still sliding back
                dragging = targetView.getTranslationY() != 0;
                if (dragging) {
                    cancelReset();
                    setState(STATE_SLIDING);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0 || dragging) {
                    break;
                }
                float y = ev.getY(index);
                float dy = y - initialDownY;
                if (Math.abs(dy) > touchSlop && !canTargetScroll(dy > 0 ? -1 : 1, ev.getX(index), y)) {
                    dragging = true;
                    lastY = y;
                    setState(STATE_SLIDING);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                activePointerId = INVALID_POINTER;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (targetView == null || !isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                initialDownY = lastY = ev.getY();
                cancelReset();
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = ev.getActionIndex();
                activePointerId = ev.getPointerId(index);
                lastY = ev.getY(index);
                if (slidingListener != null) {
                    slidingListener.onSlidingChangePointer(this, activePointerId);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float y = ev.getY(index);
                if (!dragging) {
                    if (Math.abs(y - initialDownY) <= touchSlop) {
                        break;
                    }
                    dragging = true;
                    lastY = y;
                    setState(STATE_SLIDING);
                    break;
                }
                float dy = y - lastY;
                lastY = y;
                float current = targetView.getTranslationY();
                float next = current + dy * DAMPING;
                // moving back across the rest position: stop there if the content can scroll that way
                if (current != 0 && Math.signum(next) != Math.signum(current)
                        && canTargetScroll(next > 0 ? -1 : 1, ev.getX(index), y)) {
                    next = 0;
                }
                float max = getHeight();
                if (max > 0) {
                    next = Math.max(-max, Math.min(max, next));
                }
                offsetTo(next);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                activePointerId = INVALID_POINTER;
                slideBack();
                break;
            default:
                break;
        }
        return true;
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        int index = ev.getActionIndex();
        if (ev.getPointerId(index) != activePointerId) {
            return;
        }
        int newIndex = index == 0 ? 1 : 0;
        activePointerId = ev.getPointerId(newIndex);
        lastY = ev.getY(newIndex);
        initialDownY = lastY;
        if (slidingListener != null) {
            slidingListener.onSlidingChangePointer(this, activePointerId);
        }
    }

    private void offsetTo(float offset) {
        targetView.setTranslationY(offset);
        if (slidingListener != null) {
            slidingListener.onSlidingOffset(this, offset);
        }
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            if (slidingListener != null) {
                slidingListener.onSlidingStateChange(this, newState);
            }
        }
    }

    private void slideBack() {
        float current = targetView.getTranslationY();
        if (current == 0) {
            setState(STATE_IDLE);
            return;
        }
        cancelReset();
        resetAnimator = ValueAnimator.ofFloat(current, 0f);
        resetAnimator.setDuration(RESET_DURATION_MS);
        resetAnimator.setInterpolator(new DecelerateInterpolator());
        resetAnimator.addUpdateListener(animation -> offsetTo((Float) animation.getAnimatedValue()));
        resetAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    setState(STATE_IDLE);
                }
            }
        });
        resetAnimator.start();
    }

    private void cancelReset() {
        if (resetAnimator != null) {
            resetAnimator.cancel();
            resetAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelReset();
        if (targetView != null && targetView.getTranslationY() != 0) {
            offsetTo(0);
        }
        setState(STATE_IDLE);
        super.onDetachedFromWindow();
    }

    // x, y in this layout's coordinates
    private boolean canTargetScroll(int direction, float x, float y) {
        return canScroll(targetView, direction,
                x - targetView.getLeft() - targetView.getTranslationX(),
                y - targetView.getTop() - targetView.getTranslationY());
    }

    private static boolean canScroll(View view, int direction, float x, float y) {
        if (view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() != VISIBLE) {
                    continue;
                }
                float cx = x + group.getScrollX() - child.getLeft() - child.getTranslationX();
                float cy = y + group.getScrollY() - child.getTop() - child.getTranslationY();
                if (cx >= 0 && cy >= 0 && cx < child.getWidth() && cy < child.getHeight()
                        && canScroll(child, direction, cx, cy)) {
                    return true;
                }
            }
        }
        return false;
    }
}
