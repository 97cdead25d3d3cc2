package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * Head portrait of a user, session, app or menu, filled by ImageLoader.loadHead/loadSessionIcon/...
 * (the Thumbnail plumbing is AsyRoundedImageView's).
 * Drawn round (corner radius = size / corner divider, 2 by default) and marked with a star when the
 * user or session is a frequent contact, unless {@link #disableCommon}.
 */
public class HeadPortraitView extends AsyRoundedImageView {

    /** Never show the frequent-contact mark (profile card, notifications). */
    public boolean disableCommon;

    private int cornerDivider = 2;
    private boolean common;

    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();

    public HeadPortraitView(Context context) {
        this(context, null);
    }

    public HeadPortraitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeadPortraitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /** Corner radius becomes size / divider: 2 is a circle, large values nearly square. */
    public void setCornerDivider(int divider) {
        cornerDivider = Math.max(1, divider);
        updateCorner(getWidth(), getHeight());
    }

    protected void updateCorner(int w, int h) {
        setCornerRadius(Math.min(w, h) / (float) cornerDivider);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateCorner(w, h);
    }

    @Override
    public void setImageResource(int resId) {
        // a fixed image: late results of an earlier load must not replace it
        setUri(null);
        common = false;
        super.setImageResource(resId);
    }

    @Override
    public void setCommon(boolean common) {
        if (this.common != common) {
            this.common = common;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (common && !disableCommon) {
            drawCommonMark(canvas);
        }
    }

    // white disc with an orange star at the bottom right
    private void drawCommonMark(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight()) * 0.34f;
        float cx = getWidth() - size / 2f;
        float cy = getHeight() - size / 2f;
        badgePaint.setStyle(Paint.Style.FILL);
        badgePaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, size / 2f, badgePaint);
        float outer = size * 0.4f;
        float inner = outer * 0.45f;
        star.reset();
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float r = i % 2 == 0 ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (i == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
        badgePaint.setColor(Color.rgb(0xff, 0xa2, 0x00));
        canvas.drawPath(star, badgePaint);
    }
}
