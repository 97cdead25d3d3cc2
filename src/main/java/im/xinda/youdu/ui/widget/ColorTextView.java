/*
 * Tints a TextView with a translucent black rounded rectangle while it is pressed, but only when
 * it is clickable or long-clickable. drawableStateChanged triggers a redraw on every state change,
 * so the tint appears and disappears with the press.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that tints itself while pressed, for clickable text blocks such as a quoted message.
 */
public class ColorTextView extends AppCompatTextView {

    private static final int PRESSED_COLOR = Color.argb(0x1f, 0, 0, 0);

    private final Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public ColorTextView(Context context) {
        this(context, null);
    }

    public ColorTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ColorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pressedPaint.setColor(PRESSED_COLOR);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Without this redraw the press tint would lag until something else invalidated the view.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isPressed() && (isClickable() || isLongClickable())) {
            float r = 4 * getResources().getDisplayMetrics().density;
            // The canvas in onDraw is shifted by the scroll offset, so adding it keeps the tint
            // over the visible area of scrolled text.
            rect.set(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
            // Drawn before super.onDraw, so the text stays on top of the tint; the 4 dp corner
            // radius becomes 12 px at a density of 3.
            canvas.drawRoundRect(rect, r, r, pressedPaint);
        }
        super.onDraw(canvas);
    }
}
