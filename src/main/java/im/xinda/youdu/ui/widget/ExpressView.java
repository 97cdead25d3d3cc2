package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import im.xinda.youdu.sdk.item.ExpressInfo;
import im.xinda.youdu.sdk.utils.ExpressUtils;

/**
 * One cell of the expression panel (23 expressions per page, then the delete cell). Square, with the
 * image centred and a grey disc behind it while pressed.
 */
public class ExpressView extends AppCompatImageView {

    private static final int PER_PAGE = 23;

    private final Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ExpressView(Context context) {
        this(context, null);
    }

    public ExpressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_INSIDE);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        pressedPaint.setColor(Color.argb(0x22, 0, 0, 0));
    }

    /** The cell shows expression pageId * 23 + position, or the delete key after the page's last one. */
    public void setPageIdAndPosition(int pageId, int position) {
        int index = pageId * PER_PAGE + position;
        ExpressInfo[] infos = ExpressUtils.expressInfos;
        int onPage = infos == null ? 0 : Math.min(PER_PAGE, Math.min(infos.length, ExpressUtils.PANEL_SIZE) - pageId * PER_PAGE);
        // read out by accessibility services; the delete cell has no text of its own
        setContentDescription(position < onPage ? ExpressUtils.getText(infos[index].key) : null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // square cells, as wide as the grid column
        int w = getMeasuredWidth();
        setMeasuredDimension(w, w);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isPressed()) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, pressedPaint);
        }
        super.onDraw(canvas);
    }
}
