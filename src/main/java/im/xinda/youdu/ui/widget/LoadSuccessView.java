package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;

/**
 * Result of a pull-to-refresh shown in its header: a green tick, or a red "!" followed by
 * "failure" (with the error code if any) or, when offline, the check-network hint.
 */
public class LoadSuccessView extends View {

    private boolean result = true;
    private String text = "";

    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public LoadSuccessView(Context context) {
        this(context, null);
    }

    public LoadSuccessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        markPaint.setColor(Color.WHITE);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeCap(Paint.Cap.ROUND);
        markPaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.rgb(0x66, 0x66, 0x66));
        textPaint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setResult(boolean result) {
        this.result = result;
        text = result ? "" : failureText(null);
        requestLayout();
        invalidate();
    }

    public void setResult(boolean result, int resultCode) {
        this.result = result;
        text = result ? "" : failureText(resultCode);
        requestLayout();
        invalidate();
    }

    private String failureText(Integer code) {
        if (!Utils.isNetworkConnected()) {
            return getContext().getString(R.string.fs_please_check_network);
        }
        String failure = getContext().getString(R.string.failure);
        return code == null || code == 0 ? failure : failure + " (" + code + ")";
    }

    private float iconSize() {
        return 18 * density;
    }

    private float gap() {
        return text.isEmpty() ? 0 : 6 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        int w = (int) Math.ceil(iconSize() + gap() + textPaint.measureText(text)) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(Math.max(iconSize(), fm.descent - fm.ascent)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float icon = iconSize();
        float contentW = icon + gap() + textPaint.measureText(text);
        float left = Math.max(getPaddingLeft(), (getWidth() - contentW) / 2f);
        float cy = getHeight() / 2f;
        float r = icon / 2f;
        float cx = left + r;
        iconPaint.setColor(result ? Color.rgb(0x3c, 0xb3, 0x71) : Color.rgb(0xf2, 0x4b, 0x4b));
        canvas.drawCircle(cx, cy, r, iconPaint);
        if (result) {
            canvas.drawLine(cx - r * 0.45f, cy, cx - r * 0.1f, cy + r * 0.35f, markPaint);
            canvas.drawLine(cx - r * 0.1f, cy + r * 0.35f, cx + r * 0.5f, cy - r * 0.3f, markPaint);
        } else {
            canvas.drawLine(cx, cy - r * 0.5f, cx, cy + r * 0.1f, markPaint);
            canvas.drawPoint(cx, cy + r * 0.45f, markPaint);
        }
        if (!text.isEmpty()) {
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            canvas.drawText(text, left + icon + gap(), cy - (fm.ascent + fm.descent) / 2f, textPaint);
        }
    }
}
