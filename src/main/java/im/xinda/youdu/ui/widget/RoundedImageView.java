package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView whose content is cut to a rounded rectangle (or an oval), with an optional border.
 * Corner radius and border width are in pixels.
 */
public class RoundedImageView extends AppCompatImageView {

    private float cornerRadius;
    private float borderWidth;
    private int borderColor = Color.TRANSPARENT;
    private boolean oval;

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        cornerRadius = 4 * context.getResources().getDisplayMetrics().density;
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setCornerRadius(float radius) {
        if (cornerRadius != radius) {
            cornerRadius = radius;
            invalidate();
        }
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setBorderWidth(float width) {
        if (borderWidth != width) {
            borderWidth = width;
            invalidate();
        }
    }

    public void setBorderColor(int color) {
        if (borderColor != color) {
            borderColor = color;
            invalidate();
        }
    }

    /** Cuts the content to the oval inscribed in the view instead of a rounded rectangle. */
    public void setOval(boolean oval) {
        if (this.oval != oval) {
            this.oval = oval;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        float radius = Math.min(cornerRadius, Math.min(w, h) / 2f);
        if (!oval && radius <= 0) {
            super.onDraw(canvas);
        } else {
            rect.set(0, 0, w, h);
            path.reset();
            if (oval) {
                path.addOval(rect, Path.Direction.CW);
            } else {
                path.addRoundRect(rect, radius, radius, Path.Direction.CW);
            }
            // clear everything outside the shape
            path.setFillType(Path.FillType.INVERSE_WINDING);
            int save = canvas.saveLayer(0, 0, w, h, null);
            super.onDraw(canvas);
            canvas.drawPath(path, maskPaint);
            canvas.restoreToCount(save);
        }
        if (borderWidth > 0 && Color.alpha(borderColor) != 0) {
            float half = borderWidth / 2f;
            rect.set(half, half, w - half, h - half);
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);
            if (oval) {
                canvas.drawOval(rect, borderPaint);
            } else {
                float r = Math.max(0, radius - half);
                canvas.drawRoundRect(rect, r, r, borderPaint);
            }
        }
    }
}
