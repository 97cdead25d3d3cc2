/*
 * Draws a read-only row of rounded boxes with one character centred in each. There are at least
 * six boxes, and more when the text is longer. setText stores the text, uses it as the
 * accessibility description and asks for a new layout, because the box count and therefore the
 * size can change. Measuring and drawing both use boxSize, so the row fits the width the view is
 * given.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A code shown like a verification-code input: one character per box, boxes in a row (read only).
 */
public class FixVerificationCodeInput extends View {

    private static final int DEFAULT_BOXES = 6;

    /**
     * Never null: setText turns null into an empty string, which draws six empty boxes.
     */
    private CharSequence text = "";
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;

    public FixVerificationCodeInput(Context context) {
        this(context, null);
    }

    public FixVerificationCodeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(density);
        boxPaint.setColor(Color.rgb(0xd9, 0xd9, 0xd9));
        textPaint.setColor(Color.rgb(0x33, 0x33, 0x33));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public void setText(CharSequence text) {
        this.text = text == null ? "" : text;
        setContentDescription(this.text);
        requestLayout();
        invalidate();
    }

    public CharSequence getText() {
        return text;
    }

    private int boxCount() {
        return Math.max(DEFAULT_BOXES, text.length());
    }

    private float spacing() {
        return 8 * density;
    }

    /**
     * Shares the width left after padding and gaps among the boxes, capped at 48 dp and never
     * negative. Example: at density 2, width 600, no padding and six boxes, (600 - 5 * 16) / 6
     * gives about 86.7 px, under the 96 px cap.
     */
    private float boxSize(int width) {
        int n = boxCount();
        float size = (width - getPaddingLeft() - getPaddingRight() - spacing() * (n - 1)) / n;
        return Math.max(0, Math.min(size, 48 * density));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no width constraint the row takes its full natural size; six boxes at density 2
        // give 6 * 96 + 5 * 16 = 656 px plus padding.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = (int) (boxCount() * 48 * density + (boxCount() - 1) * spacing()) + getPaddingLeft() + getPaddingRight();
        }
        // Boxes are square, so the height is one box side plus vertical padding, then fitted to
        // the parent's height rule.
        int height = (int) boxSize(width) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = boxCount();
        float size = boxSize(getWidth());
        float total = n * size + (n - 1) * spacing();
        // Any width the boxes leave unused, after the 48 dp cap, is split evenly on both sides,
        // and the row is centred vertically the same way.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        float radius = 4 * density;
        textPaint.setTextSize(size * 0.5f);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        for (int i = 0; i < n; i++) {
            float x = left + i * (size + spacing());
            // Insetting by half the stroke keeps the outline inside the box's square rather than
            // half outside it.
            float inset = boxPaint.getStrokeWidth() / 2f;
            rect.set(x + inset, top + inset, x + size - inset, top + size - inset);
            canvas.drawRoundRect(rect, radius, radius, boxPaint);
            if (i < text.length()) {
                // The ascent is negative, so subtracting the average of ascent and descent puts
                // the middle of the glyph on the middle of the box.
                float baseline = top + size / 2f - (fm.ascent + fm.descent) / 2f;
                canvas.drawText(text, i, i + 1, x + size / 2f, baseline, textPaint);
            }
        }
    }
}
