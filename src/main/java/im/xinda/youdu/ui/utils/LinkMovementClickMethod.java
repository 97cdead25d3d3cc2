/*
 * Lets a TextView open a link on a short tap while leaving long presses and touches outside links
 * to the view's own handlers. ACTION_DOWN records the span under the finger and the press time.
 * ACTION_MOVE drops that span once the finger leaves it. ACTION_UP fires the span only if the
 * press was shorter than the long-press timeout and still ends on that same span. Only a DOWN on a
 * link and a tap that fires a link return true. While the finger is down on a link, that link's
 * text is selected as press feedback.
 */
package im.xinda.youdu.ui.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Link handling for message text: a tap on a link opens it, while a long press, or a touch outside
 * any link, is left to the text view itself (the message bubble's click and long-click menu).
 */
public class LinkMovementClickMethod extends LinkMovementMethod {

    /**
     * One lazily created instance is shared by every text view that uses it, so pressedSpan and
     * downTime always describe the latest gesture on any of them.
     */
    private static LinkMovementClickMethod instance;

    private ClickableSpan pressedSpan;
    private long downTime;

    public static LinkMovementClickMethod getInstance() {
        if (instance == null) {
            instance = new LinkMovementClickMethod();
        }
        return instance;
    }

    /**
     * Turns the touch point into layout coordinates by subtracting padding and adding scroll, maps
     * it to a line and then a character offset, and returns the first ClickableSpan covering that
     * offset. It returns null before the first layout, above or below the text, and beside a
     * line's text.
     */
    private static ClickableSpan spanAt(TextView widget, Spannable buffer, MotionEvent event) {
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null || y < 0 || y > layout.getHeight()) {
            return null;
        }
        int line = layout.getLineForVertical(y);
        // a touch right of the line's end is not on its last character
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedSpan = spanAt(widget, buffer, event);
                downTime = event.getEventTime();
                // Returning true on a link keeps the rest of the gesture in this method; elsewhere
                // false lets the view treat the touch as its own click or long click.
                if (pressedSpan != null) {
                    Selection.setSelection(buffer, buffer.getSpanStart(pressedSpan), buffer.getSpanEnd(pressedSpan));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Sliding off the link cancels it for the rest of the gesture, even if the finger
                // comes back onto the link.
                if (pressedSpan != null && spanAt(widget, buffer, event) != pressedSpan) {
                    pressedSpan = null;
                    Selection.removeSelection(buffer);
                }
                return false;
            case MotionEvent.ACTION_UP:
                ClickableSpan span = pressedSpan;
                pressedSpan = null;
                Selection.removeSelection(buffer);
                // Example: with a 500 ms timeout, a press from 1000 ms to 1600 ms counts as a long
                // press, so the link is not opened and the bubble's long-click menu takes it.
                boolean longPress = event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout();
                if (span != null && !longPress && spanAt(widget, buffer, event) == span) {
                    span.onClick(widget);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                pressedSpan = null;
                Selection.removeSelection(buffer);
                return false;
            default:
                return false;
        }
    }
}
