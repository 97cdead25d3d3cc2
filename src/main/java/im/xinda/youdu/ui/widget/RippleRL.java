/*
 * Draws an expanding ripple inside a RelativeLayout each time a touch goes down. onTouchEvent
 * picks a centre, and showBackground turns the end distance into a per-frame speed. A background
 * thread then steps the radius and posts invalidate, so onDraw paints either a circle or a scaled
 * bitmap. The radius, the isTouch flag and the centre are shared between the UI thread and that
 * animation thread. Settings come from XML attributes in the two-argument constructor or from the
 * setters, and timing and distance are read when a ripple starts.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;

public class RippleRL extends RelativeLayout {
    // 基本参数
    private int mode;
    /**
     * 0 centres the ripple on the touch point, 1 on the layout centre.
     */
    private int startMode;
    /**
     * Positive values are a distance in dp; -1, -2 and -3 select the farthest corner, the farthest
     * edge and the nearest edge, as resolved in getDistance(float, float).
     */
    private int endMode;
    private int paintStyle;

    Paint pp = new Paint();

    /**
     * Length in ms of the main growth phase, after which the ripple has reached its end distance.
     */
    private int ANIMATION_TIME = 68 * 13;
    private final int FRAME_TIME = 40;
    private final int DEFAULT_TIME = 240;
    private float radius;
    private int paintColor;
    /**
     * Extra ms the ripple keeps growing past its end distance; the default 240 ms adds 6 frames.
     */
    private int extraTime;
    public static final int DEFAULT_COLOR = Color.argb(125, 255, 255, 255);
    /**
     * 动画进行状态。
     */
    private boolean isTouch = false;
    /**
     * 动画刷新帧。
     */
    private final Handler handler = new Handler();

    private Bitmap bm;
    /**
     * Added to radius when drawing, so radius counts only the growth beyond this base.
     */
    private int minRadius;
    private float x;
    private float y;
    private Paint p;
    private boolean haveAnimation = true;
    private final PointF lastPoint = new PointF();
    private final Context context;
    private int backgourndColor;
    public static final int BACKGROUND_COLOR = Color.argb(0, 0, 0, 0);

    public RippleRL(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.setWillNotDraw(false);
        p = new Paint();
    }

    /**
     * 通过预设时间计算动画帧数
     */
    private int getAnimationSize(int time) {
        // Integer division drops the remainder, so the default 884 ms at 40 ms per frame gives 22
        // frames.
        return time / FRAME_TIME;
    }

    /**
     * 计算点到点距离
     *
     * @param nowX 点1x
     * @param nowY 点1y
     * @param desX 点2x
     * @param desY 点2y
     * @return 返回点1到点2的距离
     */
    private float getDistance(float nowX, float nowY, float desX, float desY) {
        return (float) Math.sqrt(((nowX - desX) * (nowX - desX)) + (nowY - desY)
                * (nowY - desY));
    }

    private float max(float a, float b, float c, float d) {
        return Math.max(a, Math.max(b, Math.max(c, d)));
    }


    /**
     * 获取舞台终点距离
     *
     * @param startX 起始x
     * @param startY 起始y
     * @return 终点距离减去最小半径，不足时为0
     */
    private int getDistance(float startX, float startY) {
        float distance;
        // The result is a pixel distance from the start point minus minRadius, because onDraw adds
        // minRadius back.
        if (endMode == -2 || endMode == -3) {
            // Only the largest or smallest of these four values is used, so the edge each variable
            // is named after does not change the result. Example: in a 100 x 60 view touched at
            // (30, 20), the edge distances are 30, 70, 20 and 40, giving 70 for -2 and 20 for -3.
            float top = Math.abs(startX);
            float right = Math.abs(getWidth() - startX);
            float left = Math.abs(startY);
            float bottom = Math.abs(getHeight() - startY);
            if (endMode == -2) {
                distance = max(top, bottom, left, right);
            } else {
                // Negating, taking the maximum and negating back yields the minimum of the four
                // edge distances.
                distance = max(top * -1, bottom * -1, left * -1, right * -1)*-1;

            }
        } else {
            if (endMode == -1) {
                // Distances to the four corners; for the same 100 x 60 view touched at (30, 20),
                // the farthest is (100, 60) at sqrt(70² + 40²) ≈ 80.6.
                float dt = getDistance(startX, startY, 0, 0);
                float db = getDistance(startX, startY, 0, getHeight());
                float dl = getDistance(startX, startY, getWidth(), 0);
                float dr = getDistance(startX, startY, getWidth(), getHeight());
                distance = max(dt, db, dr, dl);
            } else {
                // Any other endMode, including 0, is taken as dp and converted to pixels.
                distance = Utils.dip2px(context, endMode);
            }
        }

        // Rounds up and clamps to 0 when the end lies within minRadius; for example 80.6 with
        // minRadius 0 gives 81.
        if (distance > minRadius) {
            return (int) Math.ceil(distance) - minRadius;
        } else {
            return 0;
        }
    }

    /**
     * 根据终点距离计算每帧的速度
     *
     * @param endDistance 结束距离
     * @return 当前速度
     */
    private float countSpeed(int endDistance) {
        float speed;
        // The step is chosen so that getNextRadius reaches endDistance exactly at frame
        // animationSize.
        int animationSize = getAnimationSize(ANIMATION_TIME);
        switch (mode) {
            case 0:
                // Linear mode: endDistance / animationSize per frame after the division below.
                speed = endDistance * 1f;
                break;
            case 1:
                // In mode 1 the radius is speed * n(n+1)/2, so dividing by (n+1) here and by n
                // below lands frame n on endDistance. For example, d = 230 and n = 22 give
                // 230*2/23/22 ≈ 0.909, and 0.909 * 253 = 230.
                speed = endDistance * 2.0f / (animationSize + 1);
                break;
            default:
                // Unknown modes return a fixed 20 without the division; getNextRadius returns 0
                // for them.
                return 5 * 4;
        }
        speed /= animationSize;
        return speed;
    }

    /**
     * 根据当前帧序号和速度计算当前半径
     *
     * @param num   当前帧序号
     * @param going 速度
     * @return 当前半径
     */
    private float getNextRadius(int num, float going) {
        float size;
        switch (mode) {
            case 0:
                size = num;
                break;
            case 1:
                // Triangular number; num * (num + 1) is always even, so the integer division is
                // exact. Frames past animationSize keep growing beyond the end distance.
                size = (num + 1) * num / 2;
                break;
            default:
                return 0;
        }
        size *= going;
        return size;
    }


    /**
     * 发起背景的停靠波纹
     */
    private void showBackground(final float startX, final float startY) {
        // Set before the thread starts, so a second ACTION_DOWN is ignored until this ripple ends.
        this.isTouch = true;
        final float speed = countSpeed(getDistance(startX, startY));
        final int standardNum = getAnimationSize(ANIMATION_TIME);
        // Frames continue past standardNum for the extra time; with the defaults, endNum = 22 + 6
        // = 28.
        final int endNum = getAnimationSize(extraTime) + standardNum;
        new Thread(() -> {
            int num = 0;
            // num is incremented before use, so the loop computes frames 1 through endNum + 1.
            while (num <= endNum) {
                num++;
                radius = getNextRadius(num, speed);
                // The radius is written on this thread and the redraw is posted to the handler's
                // thread.
                handler.post(() -> invalidate());
                // onFullView fires once, through the handler, when the ripple reaches its end
                // distance.
                if (num == standardNum && onTouchLisener != null) {
                    handler.post(() -> onTouchLisener.onFullView());
                }
                // Hiding the view ends the animation early, and onFullView is skipped if it had
                // not fired yet.
                if (getVisibility() != View.VISIBLE) {
                    break;
                }
                try {
                    // Sleeps 33 ms per frame, so real pacing is shorter than FRAME_TIME.
                    Thread.sleep(FRAME_TIME - 7);
                } catch (Exception ignored) {
                }
            }
            // Clearing the flag stops onDraw from painting the ripple and lets the next
            // ACTION_DOWN start a new one; the final redraw removes the last frame.
            isTouch = false;
            if (getVisibility() == View.VISIBLE) {
                handler.post(() -> invalidate());
            }

        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background colour, transparent by default, is painted on every draw beneath the
        // ripple.
        pp.setColor(backgourndColor);
        canvas.drawRect(0, 0, getWidth(), getHeight(), pp);
        if (isTouch) {
            if (bm == null) {
                canvas.drawCircle(x, y, radius + minRadius, p);
            } else {
                // The whole bitmap is scaled into a square of side 2 * (radius + minRadius)
                // centred on the ripple point.
                Rect r2 = new Rect(0, 0, bm.getWidth(), bm.getHeight());
                Rect r = new Rect((int) (x - radius - minRadius), (int) (y
                        - radius - minRadius), (int) (x + minRadius + radius),
                        (int) (y + minRadius + radius));

                canvas.drawBitmap(bm, r2, r, p);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent m) {
        // The point is stored even when animation is disabled.
        lastPoint.x = m.getX();
        lastPoint.y = m.getY();
        if (!haveAnimation) {
            return false;
        }
        // Only a down event that arrives while no ripple is running starts one.
        if (m.getAction() == MotionEvent.ACTION_DOWN && !isTouch) {
            // Any other startMode leaves x and y from the previous ripple.
            switch (startMode) {
                case 1:
                    x = getWidth() / 2f;
                    y = getHeight() / 2f;
                    break;
                case 0:
                    x = m.getX();
                    y = m.getY();
                    break;
            }

            showBackground(x, y);
            if (onTouchLisener != null) {
                onTouchLisener.onTouchEvent();
            }
        }
        // Always returns false, so this view never consumes touches; under Android dispatch it
        // then gets no later events of that gesture, and they go back to the parent.
        return false;
    }

    /**
     * onFullView is called when growth reaches the end distance, and onTouchEvent right after a
     * ripple starts.
     */
    public interface OnTouchLisener {
        void onFullView();

        void onTouchEvent();
    }


    private OnTouchLisener onTouchLisener;

    /**
     * 设置动画时间总长。
     *
     * @param time 设置时间，参考值1000左右
     */
    public void setAnimationTime(int time) {
        this.ANIMATION_TIME = time;
    }

    /**
     * 设置动画模式。
     *
     * @param isMath 数学模式为true，匀速为false，默认为true
     */
    public void setMode(boolean isMath) {
        this.mode = isMath ? 1 : 0;
    }

    /**
     * 设置动画起始点。
     *
     * @param isTouchStart 触摸点为true，布局中心点为false，默认为触摸点
     */
    public void setStartMode(boolean isTouchStart) {
        this.startMode = isTouchStart ? 0 : 1;
    }

    /**
     * 设置动画结束点。
     *
     * @param dp dp值。除此之外，还可以是-1，-2，-3。当-1时，动画结束点是起始点到最远角的距离。当-2时，是起始点到各边的最大距离，-3时是起始点到各边的最小距离
     */
    public void setEndDistance(int dp) {
        this.endMode = dp;
    }

    /**
     * 设置填充模式。
     *
     * @param isFull 填充为true，线为false，默认为填充。
     */
    public void setPaintStyle(boolean isFull) {
        if (isFull) {
            p.setStyle(Paint.Style.FILL);
        } else {
            p.setStyle(Paint.Style.STROKE);
        }
    }

    /**
     * 设置波纹颜色。
     *
     * @param color 颜色值
     */
    public void setPaintColor(int color) {
        this.paintColor = color;
        p.setColor(paintColor);
    }

    public int getExtraTime() {
        return extraTime;
    }

    public void setExtraTime(int extraTime) {
        this.extraTime = extraTime;
    }

    public void setBitmap(Bitmap b) {
        this.bm = b;
    }

    public void setBackgourndColor(int color) {
        this.backgourndColor = color;
    }

    /**
     * Overloads View.setOnTouchListener with this class's listener type rather than overriding it.
     */
    public void setOnTouchListener(OnTouchLisener o) {
        onTouchLisener = o;
    }

    /**
     * When false, touch points are still recorded but no ripple starts.
     */
    public void setHaveAnimation(boolean has) {
        haveAnimation = has;
    }

    /**
     * Defaults are mode 1, touch-point start, farthest-corner end, fill style, semi-transparent
     * white, 884 ms, 240 ms extra and a transparent background.
     */
    public RippleRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setWillNotDraw(false);
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.RippleRL);
        mode = ta.getInt(R.styleable.RippleRL_mode, 1);
        startMode = ta.getInt(R.styleable.RippleRL_start, 0);
        endMode = ta.getInt(R.styleable.RippleRL_end, -1);
        paintStyle = ta.getInt(R.styleable.RippleRL_paint, 0);
        paintColor = ta.getInt(R.styleable.RippleRL_animation_color,
                DEFAULT_COLOR);
        ANIMATION_TIME = ta.getInt(R.styleable.RippleRL_animation_time,
                ANIMATION_TIME);
        extraTime = ta.getInt(R.styleable.RippleRL_extra_time,
                DEFAULT_TIME);
        backgourndColor = ta.getInt(R.styleable.RippleRL_background_color,
                BACKGROUND_COLOR);
        int res = ta.getResourceId(R.styleable.RippleRL_src, -1);
        // Recycled before the bitmap loads, since only the resource id is needed.
        ta.recycle();
        if (res != -1) {
            bm = RUtilsKt.getBitmap(res);
        }
        p = new Paint();
        // The width matters only when paintStyle selects STROKE.
        p.setStrokeWidth(20);
        p.setColor(paintColor);
        minRadius = Math.min(getWidth(), getHeight()) * 2 / 5;// 小边的2/5
        if (paintStyle == 0) {
            p.setStyle(Paint.Style.FILL);
        } else {
            p.setStyle(Paint.Style.STROKE);
        }
    }
}
