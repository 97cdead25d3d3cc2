/*
 * Turns raw touch events into tap, double-tap and long-press callbacks. add() installs one
 * Listener per view; its onTouch sends DOWN to onDown and UP to onUp, and handles MOVE and CANCEL
 * inline. Per-gesture state (start point, moved, longPressed, consuming) is reset on each DOWN.
 * The last tap's time and position persist, so the next DOWN can be matched as a second tap. Long
 * presses are timed by a Runnable posted on a main-looper Handler that all listeners share. Every
 * event returns consuming, so the view still receives the gestures this class does not take.
 */
package im.xinda.youdu.sdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Watches the touches of a view and reports taps, double taps and long presses to an {@link Action}.
 * The kind of gesture wanted is asked from {@link Action#clickOptionType()} at each touch.
 */
public class ClickObserver {

    // clickOptionType(): 0 taps only, 1 taps and long presses, 2 double taps (the view keeps its own clicks)
    private static final int TYPE_LONG_CLICK = 1;
    private static final int TYPE_DOUBLE_CLICK = 2;

    public interface Action {
        void onClick(View v);

        void onDoubleClick(View v);

        /** Called with false when the press becomes long, and with true when that finger is lifted. */
        void onLongClick(View v, boolean isFingerUp);

        int clickOptionType();
    }

    /**
     * Shared by every Listener. removeCallbacks(longPress) only removes the calling listener's own
     * Runnable, because each Listener holds its own instance.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** Observes the view with the action; a null action stops observing. */
    public static void add(View view, Action action) {
        if (view == null) {
            return;
        }
        // Setting a touch listener replaces any earlier one, so a second add() on the same view
        // starts with fresh gesture state.
        view.setOnTouchListener(action == null ? null : new Listener(view, action));
    }

    private static final class Listener implements View.OnTouchListener {
        private final Action action;
        private final int touchSlop;
        private float downX, downY;
        private boolean moved;
        private boolean longPressed;
        private boolean consuming;      // this gesture is handled here, not by the view
        private long lastTapUpTime;
        private float lastTapX, lastTapY;
        private View pressedView;

        private final Runnable longPress = new Runnable() {
            @Override
            public void run() {
                // UP and CANCEL clear pressedView, and moved is set once the finger leaves the
                // slop, so a run that comes after either does nothing.
                if (pressedView != null && !moved) {
                    longPressed = true;
                    action.onLongClick(pressedView, false);
                }
            }
        };

        Listener(View view, Action action) {
            this.action = action;
            this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    return onDown(v, event);
                case MotionEvent.ACTION_MOVE:
                    // Slop is checked per axis against the DOWN point. Once moved is set, the long
                    // press is cancelled and the UP gives no click.
                    if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                        moved = true;
                        handler.removeCallbacks(longPress);
                    }
                    return consuming;
                case MotionEvent.ACTION_UP:
                    return onUp(v, event);
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(longPress);
                    if (longPressed) {
                        action.onLongClick(v, true);
                    }
                    pressedView = null;
                    if (consuming) {
                        v.setPressed(false);
                    }
                    return consuming;
                default:
                    return consuming;
            }
        }

        private boolean onDown(View v, MotionEvent event) {
            int type = action.clickOptionType();
            long now = event.getEventTime();
            // A DOWN counts as a second tap only in double-tap mode. It must come within the
            // double-tap timeout of the last recorded tap UP, and within 4 slops of that tap on
            // each axis; with a slop of 8 px, that is 32 px.
            boolean secondTap = type == TYPE_DOUBLE_CLICK
                    && now - lastTapUpTime <= ViewConfiguration.getDoubleTapTimeout()
                    && Math.abs(event.getX() - lastTapX) <= touchSlop * 4
                    && Math.abs(event.getY() - lastTapY) <= touchSlop * 4;
            downX = event.getX();
            downY = event.getY();
            moved = false;
            longPressed = false;
            pressedView = v;
            handler.removeCallbacks(longPress);
            if (secondTap) {
                // the second tap of a double tap is not given to the view
                lastTapUpTime = 0;
                consuming = true;
                action.onDoubleClick(v);
                return true;
            }
            // In double-tap mode the first tap is left to the view (false is returned). In the
            // other modes the gesture is taken here, so the pressed state has to be set by hand.
            consuming = type != TYPE_DOUBLE_CLICK;
            if (type == TYPE_LONG_CLICK) {
                handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
            }
            if (consuming) {
                v.setPressed(true);
            }
            return consuming;
        }

        private boolean onUp(View v, MotionEvent event) {
            handler.removeCallbacks(longPress);
            pressedView = null;
            if (consuming) {
                v.setPressed(false);
            }
            // A press that became long ends with onLongClick(v, true) and no tap, whatever the
            // mode.
            if (longPressed) {
                action.onLongClick(v, true);
                return true;
            }
            if (moved) {
                // A drag forgets the previous tap, so it cannot pair with the next DOWN.
                lastTapUpTime = 0;
                return consuming;
            }
            // The type is read again here rather than kept from DOWN, so a change between DOWN and
            // UP takes effect.
            int type = action.clickOptionType();
            if (type == TYPE_DOUBLE_CLICK) {
                if (!consuming) {
                    // Only the first, unconsumed tap of a pair is recorded; onDown compares the
                    // next DOWN against this time and place.
                    lastTapUpTime = event.getEventTime();
                    lastTapX = event.getX();
                    lastTapY = event.getY();
                }
                return consuming;
            }
            if (consuming) {
                action.onClick(v);
            }
            return consuming;
        }
    }
}
