/*
 * Paints a button's own rounded background and 2px border from one of three colour sets chosen by
 * the type style attribute, then lets the base class draw the text on top. When pressed and
 * enabled it uses the press colours. Otherwise it layers the normal fill at strength alpha over
 * the disabled fill and blends the text colour the same way. Changing the enabled state after the
 * first draw posts a 16-step, 40 ms fade task to the global executor, which moves alpha and posts
 * invalidate() through handler.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;

public class ColorGradButton extends AppCompatButton {

    /**
     * Corner radius in pixels; the constructor always replaces this with round_angle converted
     * from dp, which defaults to 0.
     */
    private int roundLen = 30;
    private boolean isPress;
    private final Paint p = new Paint();
    private int normalColor, pressColor, disableColor;
    private int normalBorderColor, pressBorderColor, disableBorderColor;
    private int pressTextColor, normalTextColor, disableTextColor;

    private RectF rect, borderRect;
    /**
     * Strength of the normal layer from 0 to 255: at 255 only the normal colours show, at 0 only
     * the disabled ones; the fade tasks write it while onDraw reads it.
     */
    private int alpha;
    /**
     * Last enabled state seen by setEnabled or onSubmit; setEnabled only reacts when the new state
     * differs from it.
     */
    private boolean light;
    /**
     * Shared by the two fade tasks: showRunnable sets it true, which ends a running hide loop, and
     * hideRunnable sets it false, which ends a running show loop.
     */
    private boolean isShow;
    /**
     * Bound to the looper of the thread that builds the view; the fade tasks post invalidate()
     * through it instead of calling it directly.
     */
    private final Handler handler = new Handler();

    public ColorGradButton(Context context, AttributeSet attr) {
        super(context, attr);
        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.ColorGradButton);
        int roundAngle = a.getInteger(R.styleable.ColorGradButton_round_angle, 0);
        int type = a.getInteger(R.styleable.ColorGradButton_type, 0);
        a.recycle();
        init(type);
        // Starts fully normal when enabled and fully disabled otherwise, with no fade.
        light = isEnabled();
        alpha = light ? 255 : 0;

        // A transparent base background leaves the rounded shapes from onDraw as the only visible
        // background.
        setBackgroundColor(Color.argb(0, 0, 0, 0));
        roundLen = Utils.dip2px(context, roundAngle);
    }

    private void init(int type) {
        // Type 0 is the blue big set, 1 the white big set and 2 the blue small set; any other
        // value leaves every colour at 0, which is fully transparent.
        switch (type) {
            case 2:
                normalColor = ContextCompat.getColor(getContext(), R.color.blue_small_button_normal_bg);
                pressColor = ContextCompat.getColor(getContext(), R.color.blue_small_button_press_bg);
                disableColor = ContextCompat.getColor(getContext(), R.color.blue_small_button_disable_bg);
                normalBorderColor = ContextCompat.getColor(getContext(), R.color.blue_small_button_normal_border);
                pressBorderColor = ContextCompat.getColor(getContext(), R.color.blue_small_button_press_border);
                disableBorderColor = ContextCompat.getColor(getContext(), R.color.blue_small_button_disable_border);

                normalTextColor = ContextCompat.getColor(getContext(), R.color.blue_small_button_normal_text);
                pressTextColor = ContextCompat.getColor(getContext(), R.color.blue_small_button_press_text);
                disableTextColor = ContextCompat.getColor(getContext(), R.color.blue_small_button_disable_text);
                break;
            case 1:
                normalColor = ContextCompat.getColor(getContext(), R.color.white_big_button_normal_bg);
                pressColor = ContextCompat.getColor(getContext(), R.color.white_big_button_press_bg);
                disableColor = ContextCompat.getColor(getContext(), R.color.white_big_button_disable_bg);
                normalBorderColor = ContextCompat.getColor(getContext(), R.color.white_big_button_normal_border);
                pressBorderColor = ContextCompat.getColor(getContext(), R.color.white_big_button_press_border);
                disableBorderColor = ContextCompat.getColor(getContext(), R.color.white_big_button_disable_border);

                normalTextColor = ContextCompat.getColor(getContext(), R.color.white_big_button_normal_text);
                pressTextColor = ContextCompat.getColor(getContext(), R.color.white_big_button_press_text);
                disableTextColor = ContextCompat.getColor(getContext(), R.color.white_big_button_disable_text);
                break;
            case 0:
                normalColor = ContextCompat.getColor(getContext(), R.color.blue_big_button_normal_bg);
                pressColor = ContextCompat.getColor(getContext(), R.color.blue_big_button_press_bg);
                disableColor = ContextCompat.getColor(getContext(), R.color.blue_big_button_disable_bg);
                normalBorderColor = ContextCompat.getColor(getContext(), R.color.blue_big_button_normal_border);
                pressBorderColor = ContextCompat.getColor(getContext(), R.color.blue_big_button_press_border);
                disableBorderColor = ContextCompat.getColor(getContext(), R.color.blue_big_button_disable_border);

                normalTextColor = ContextCompat.getColor(getContext(), R.color.blue_big_button_normal_text);
                pressTextColor = ContextCompat.getColor(getContext(), R.color.blue_big_button_press_text);
                disableTextColor = ContextCompat.getColor(getContext(), R.color.blue_big_button_disable_text);
                break;

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        p.setAntiAlias(true);
        p.setStrokeWidth(2f);

        // Both rectangles are cached and rebuilt only after onLayout clears them on a size change.
        if (rect == null) {
            rect = new RectF(0, 0, getWidth(), getHeight());
        }
        if (borderRect == null) {
            // Inset by 1px so the 2px stroke, centred on this outline, stays inside the view.
            borderRect = new RectF(1, 1, getWidth() - 1, getHeight() - 1);
        }
        if (isPress && isEnabled()) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(pressColor);
            canvas.drawRoundRect(rect, roundLen, roundLen, p);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(pressBorderColor);
            canvas.drawRoundRect(borderRect, roundLen, roundLen, p);
            setTextColor(pressTextColor);
        } else {
            // During a fade the disabled layer is drawn first and the normal fill with partial
            // alpha goes over it; at 255 only the normal layer is drawn, and at 0 only the
            // disabled one.
            if (alpha != 255) {
                p.setStyle(Paint.Style.FILL);
                p.setColor(disableColor);
                canvas.drawRoundRect(rect, roundLen, roundLen, p);
                p.setStyle(Paint.Style.STROKE);
                p.setColor(disableBorderColor);
                canvas.drawRoundRect(borderRect, roundLen, roundLen, p);
            }
            if (alpha != 0) {
                p.setStyle(Paint.Style.FILL);
                p.setColor(createAlphaColor(normalColor, alpha));
                canvas.drawRoundRect(rect, roundLen, roundLen, p);
                p.setStyle(Paint.Style.STROKE);
                p.setColor(normalBorderColor);
                canvas.drawRoundRect(borderRect, roundLen, roundLen, p);
            }
            // Text colour moves from the disabled text colour to the normal one in step with
            // alpha.
            setTextColor(makeColor(disableTextColor, normalTextColor, alpha));
        }
        super.onDraw(canvas);
    }

    /**
     * Disables through the base class and bypasses the override, so no fade runs and alpha keeps
     * its value; light is set true, so a later setEnabled(false) still counts as a change and
     * fades out.
     */
    public void onSubmit() {
        if (isEnabled()) {
            light = true;
            super.setEnabled(false);
        }
    }

    /**
     * Linear blend per ARGB channel: light 0 returns start and 255 returns end. For example, red
     * going from 0 to 255 at light 128 gives 0 + 255 * 128 / 255 = 128.
     */
    private int makeColor(int start, int end, int light) {
        int a1 = start >>> 24;
        int r1 = (start & 0x00ff0000) >> 16;
        int g1 = (start & 0x0000ff00) >> 8;
        int b1 = start & 0x000000ff;
        int a2 = end >>> 24;
        int r2 = (end & 0x00ff0000) >> 16;
        int g2 = (end & 0x0000ff00) >> 8;
        int b2 = end & 0x000000ff;
        a1 += (a2 - a1) * light / 255;
        r1 += (r2 - r1) * light / 255;
        g1 += (g2 - g1) * light / 255;
        b1 += (b2 - b1) * light / 255;
        return Color.argb(a1, r1, g1, b1);
    }

    /**
     * Keeps the RGB channels of color and replaces only its alpha byte.
     */
    private int createAlphaColor(int color, int alpha) {
        int r = (color & 0x00ff0000) >> 16;
        int g = (color & 0x0000ff00) >> 8;
        int b = color & 0x000000ff;
        return Color.argb(alpha, r, g, b);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Only DOWN, UP and CANCEL change the pressed look; the event still reaches the base
        // class, so click handling works as usual.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isPress = true;
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isPress = false;
                invalidate();
                break;
        }
        return super.onTouchEvent(event);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            borderRect = null;
            rect = null;
        }
    }

    public void setEnabled(boolean enabled) {
        // Acts only on a real change; before the first draw (rect still null) alpha jumps straight
        // to its end value, and after it a fade task is posted.
        if (light ^ enabled) {
            light = enabled;
            if (rect == null) {
                if (enabled) {
                    alpha = 255;
                } else {
                    alpha = 0;
                }
            } else {
                if (enabled) {
                    show();
                } else {
                    hide();
                }
            }
        }
        super.setEnabled(enabled);
    }

    private void hide() {
        TaskManager.getGlobalExecutor().post(hideRunnable);
    }

    Task hideRunnable = new Task() {
        public void run() {
            // Starts one above 255, so the first decrement gives 240 and the sixteenth gives 0.
            alpha = 0x100;
            isShow = false;
            for (int i = 1; i <= 0x10 && !isShow; i++) {
                alpha -= 0x10;
                handler.post(new Runnable() {
                    public void run() {
                        invalidate();
                    }
                });
                try {
                    // A failed sleep is ignored, so the loop continues without the pause.
                    Thread.sleep(40);
                } catch (Exception ex) {
                }
            }
            isShow = true;
        }
    };

    private void show() {
        TaskManager.getGlobalExecutor().post(showRunnable);
    }

    Task showRunnable = new Task() {
        public void run() {
            // Starts at -1, so sixteen steps of 16 give 15, 31, ... up to 255.
            alpha = -1;
            isShow = true;
            for (int i = 1; i <= 0x10 && isShow; i++) {
                alpha += 0x10;
                handler.post(new Runnable() {
                    public void run() {
                        invalidate();
                    }
                });
                try {
                    Thread.sleep(40);
                } catch (Exception ex) {
                }
            }
            isShow = false;
        }
    };
}
