package im.xinda.youdu.ui.widget;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch drawn as a rounded track with a sliding knob. A tap toggles it (animated) before the
 * click listener runs, so listeners read the new state from {@link #isOpened()}.
 */
public class SwitchView extends View {

    private static final int ON_COLOR = Color.rgb(0x4c, 0xd9, 0x64);
    private static final int OFF_COLOR = Color.rgb(0xe5, 0xe5, 0xe5);

    private boolean opened;
    // knob position, 0 = off (left) to 1 = on (right)
    private float progress;
    private ValueAnimator animator;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final ArgbEvaluator evaluator = new ArgbEvaluator();
    private final float density;

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        knobPaint.setColor(Color.WHITE);
        knobPaint.setShadowLayer(1.5f * density, 0, density, Color.argb(0x40, 0, 0, 0));
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setClickable(true);
    }

    public boolean isOpened() {
        return opened;
    }

    /** Sets the state at once, without animation and without calling the click listener. */
    public void setOpened(boolean opened) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        this.opened = opened;
        progress = opened ? 1f : 0f;
        invalidate();
    }

    /** Moves the knob to the given state with an animation. */
    public void toggleSwitch(boolean open) {
        opened = open;
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(progress, open ? 1f : 0f);
        animator.setDuration((long) (200 * Math.abs((open ? 1f : 0f) - progress)));
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    public boolean performClick() {
        if (isEnabled()) {
            toggleSwitch(!opened);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) (51 * density) + getPaddingLeft() + getPaddingRight();
        int h = (int) (31 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // keep the track's proportions inside whatever space the layout gives
        float trackH = Math.min(h, w * 31f / 51f);
        float trackW = trackH * 51f / 31f;
        float left = getPaddingLeft() + (w - trackW) / 2f;
        float top = getPaddingTop() + (h - trackH) / 2f;
        float r = trackH / 2f;

        paint.setColor((Integer) evaluator.evaluate(progress, OFF_COLOR, ON_COLOR));
        if (!isEnabled()) {
            paint.setAlpha(0x80);
        }
        rect.set(left, top, left + trackW, top + trackH);
        canvas.drawRoundRect(rect, r, r, paint);

        float inset = 2 * density;
        float knobR = r - inset;
        float cx = left + r + (trackW - 2 * r) * progress;
        canvas.drawCircle(cx, top + r, knobR, knobPaint);
    }
}
