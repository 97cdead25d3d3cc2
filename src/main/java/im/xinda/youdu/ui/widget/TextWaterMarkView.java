/*
 * Draws a repeating watermark over the view, using either a supplied bitmap or an item built from
 * text, optionally on a solid background. The scroll listener adds each vertical scroll delta to
 * nowScrolled, and onDraw passes that offset to UiUtils.drawWaterMark1 so the watermark moves with
 * the content; pinnedWaterMarker forces the offset to 0 instead. The text item is built once and
 * cached in the static ImagePresenter.WaterMarker, so later text or colour changes do not rebuild
 * it while that cache is set.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.sdk.utils.Utils;

public class TextWaterMarkView extends View {

    private final Paint paint = new Paint();
    private String waterMarkText = null;
    private int waterMarkColor = 0;
    private int waterMarkBackgroundColor = 0;
    /**
     * Running vertical scroll total in pixels: scrolling from 100 to 250 adds 150.
     */
    private int nowScrolled = 0;
    /**
     * When true, each layout pass that changes the view's bounds scrolls to the end.
     */
    private boolean alwaysScrollEnd = false;

    private boolean pinnedWaterMarker = false;
    private Bitmap customWaterMarker = null;

    public TextWaterMarkView(Context context) {
        this(context, null);
    }

    public TextWaterMarkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextWaterMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TextWaterMarkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Default is a light grey at alpha 76 of 255, about 30% opaque.
        waterMarkColor = Color.argb(76, 210, 210, 210);
        setOverScrollMode(OVER_SCROLL_NEVER);

        setOnScrollChangeListener(new OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                nowScrolled += scrollY - oldScrollY;
            }
        });
    }

    public void scrollToEnd() {
        // Scrolls by 1,073,741,823 pixels; half of Integer.MAX_VALUE leaves headroom so that
        // adding it to a modest current scrollY stays within int range.
        scrollBy(0, (Integer.MAX_VALUE >> 1));
    }

    public void setWaterMarkText(String text) {
        setWaterMarkText(text, 0);
    }

    /**
     * Cuts the text to 36 chars, then drops one trailing char at a time until
     * Utils.countStringLength reports at most 36. A bg of 0 draws no background.
     */
    public void setWaterMarkText(String txt, int bg) {
        waterMarkBackgroundColor = bg;

        if (txt != null) {
            if (txt.length() > 36) txt = txt.substring(0, 36);
            while (Utils.countStringLength(txt) > 36) {
                txt = txt.substring(0, txt.length() - 1);
            }
        }
        waterMarkText = txt;
        invalidate();
    }

    public void setCustomWaterMarker(Bitmap customWaterMarker) {
        // The previous bitmap is recycled here, so a caller must stop using a bitmap once it has
        // been replaced.
        if (this.customWaterMarker != null && !this.customWaterMarker.isRecycled())
            this.customWaterMarker.recycle();
        this.customWaterMarker = customWaterMarker;
        invalidate();
    }

    public int getWaterMarkColor() {
        return waterMarkColor;
    }

    /**
     * Does not invalidate the view, and does not affect a text item that is already cached.
     */
    public void setWaterMarkColor(int waterMarkColor) {
        this.waterMarkColor = waterMarkColor;
    }

    @Override
    public void onDraw(Canvas c) {
        if (this.waterMarkBackgroundColor != 0) {
            paint.setColor(this.waterMarkBackgroundColor);
            // The rectangle stops at height - 1, leaving the bottom pixel row unpainted.
            c.drawRect(0, 0, c.getWidth(), c.getHeight() - 1, paint);
        }

        if (this.customWaterMarker != null) {
            UiUtils.INSTANCE.drawWaterMark1(c, paint, pinnedWaterMarker ? 0 : nowScrolled, this.customWaterMarker);
        } else {
            if (this.waterMarkText != null) {
                // Built from the current canvas width and the text at 13sp; because the field is
                // static, every instance draws this same cached item.
                if (ImagePresenter.WaterMarker == null) {
                    if (Logger.DEBUG)
                        Logger.debug("WaterMarkText:" + this.waterMarkText);

                    ImagePresenter.WaterMarker = UiUtils.INSTANCE.createWaterMarkItem(
                            c.getWidth(),
                            this.waterMarkText, Utils.sp2px(this.getContext(), 13), waterMarkColor);
                }
                UiUtils.INSTANCE.drawWaterMark1(c, paint, pinnedWaterMarker ? 0 : nowScrolled, ImagePresenter.WaterMarker);
            }
        }

        super.onDraw(c);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(changed && alwaysScrollEnd){
            scrollToEnd();
        }
    }
}
