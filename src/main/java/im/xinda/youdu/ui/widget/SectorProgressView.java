package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress of a download or upload: a thin circle as border, an arc of the progress bar
 * inside it growing clockwise from the top, and the percentage in the middle.
 */
public class SectorProgressView extends View {

    private int percent;
    private int border = 2;
    private int borderColor = Color.WHITE;
    private int progressBarWidth = 4;
    private int progressBarColor = Color.WHITE;
    private int textColor = Color.WHITE;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SectorProgressView(Context context) {
        this(context, null);
    }

    public SectorProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** 0 to 100. */
    public void setPercent(int percent) {
        this.percent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    /** Border width in pixels. */
    public void setBorder(int border) {
        this.border = border;
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    /** Width of the progress arc in pixels. */
    public void setProgressBarWidth(int progressBarWidth) {
        this.progressBarWidth = progressBarWidth;
        invalidate();
    }

    public void setProgressBarColor(int progressBarColor) {
        this.progressBarColor = progressBarColor;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) return;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float r = size / 2f;

        paint.setStyle(Paint.Style.STROKE);
        if (border > 0) {
            paint.setStrokeWidth(border);
            paint.setColor(borderColor);
            canvas.drawCircle(cx, cy, r - border / 2f, paint);
        }

        // the arc runs just inside the border, with a little gap
        float gap = Math.max(1f, border);
        float ar = r - border - gap - progressBarWidth / 2f;
        if (ar > 0 && percent > 0) {
            paint.setStrokeWidth(progressBarWidth);
            paint.setColor(progressBarColor);
            paint.setStrokeCap(Paint.Cap.BUTT);
            rect.set(cx - ar, cy - ar, cx + ar, cy + ar);
            canvas.drawArc(rect, -90, 360f * percent / 100f, false, paint);
        }

        textPaint.setColor(textColor);
        textPaint.setTextSize(size * 0.22f);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        canvas.drawText(percent + "%", cx, cy - (fm.ascent + fm.descent) / 2f, textPaint);
    }
}
