/*
 * Fills the view with a tip color everywhere except a rectangular hole and consumes every touch.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RectTipView extends View {
    Paint p = new Paint();
    private Rect rect;
    private int tipColor;

    public RectTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RectTipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setRect(Rect rect) {
        this.rect = rect;
        invalidate();
    }

    /**
     * Takes effect on the next draw; setRect requests one.
     */
    public void setTipColor(int color) {
        tipColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        p.setColor(tipColor);
        // rect must be set before the first draw. In a 100x200 view with rect (10,20,60,80), the
        // bands are: top 0–20 full width, left 0–10 and right 60–100 between 20 and 80, bottom
        // 80–200 full width.
        Rect rect1 = new Rect(0, 0, getWidth(), rect.top);
        Rect rect2 = new Rect(0, rect.top, rect.left, rect.bottom);
        Rect rect3 = new Rect(rect.right, rect.top, getWidth(), rect.bottom);
        Rect rect4 = new Rect(0, rect.bottom, getWidth(), getHeight());

        canvas.drawRect(rect1, p);
        canvas.drawRect(rect2, p);
        canvas.drawRect(rect3, p);
        canvas.drawRect(rect4, p);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch, including inside the hole, so views underneath
        // receive none.
        return true;
    }

}
