/*
 * A `RecyclerView` that can paint a watermark behind its rows, either a custom bitmap or a text
 * tile, over an optional background color. It can also keep itself scrolled to the bottom. A
 * scroll listener sums vertical scrolling into `nowScrolled`. `onDraw` uses that total to shift
 * the watermark with the content unless it is pinned. `onLayout` jumps to the end whenever bounds
 * change while always-scroll-end mode is on.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.sdk.utils.Utils;

public class YDRecyclerView extends RecyclerView {

    public YDRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private final Paint paint = new Paint();

    private String waterMarkText=null;
    private int waterMarkColor = 0;

    private int waterMarkBackgroundColor = 0;

    // 总共已经滑动的距离
    private int nowScrolled = 0;

    public void scrollToEnd(){
        // Scrolls by an oversized distance, so the list goes as far down as its content allows.
        scrollBy(0, 1073741823);
    }

    private boolean alwaysScrollEnd = false;

    /**
     * Enables jumping to the end on each layout change. `setSearchScroll` turns it off again.
     */
    public void setAlwaysScrollEnd(){
        alwaysScrollEnd = true;
    }

    public void setSearchScroll(){
        alwaysScrollEnd = false;
    }

    public YDRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        waterMarkColor = Color.argb(128, 0xef, 0xef, 0xef);

        setOverScrollMode(OVER_SCROLL_NEVER);
        this.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 累加y值
                YDRecyclerView.this.nowScrolled += dy;

            }
        });
    }

    public void setWaterMarkText(String text){
        setWaterMarkText(text, 0);
    }

    /**
     * A null text clears the text watermark. Otherwise the text is cut to 36 characters, then
     * shortened one character at a time until `Utils.countStringLength` reports 36 or less. A
     * background color of 0 means no background is painted.
     */
    public void setWaterMarkText(String text,int backgroundColor){
        waterMarkBackgroundColor = backgroundColor;
        if(text!=null) {
            if (text.length()>36){
                text = text.substring(0,36);
            }
            while (Utils.countStringLength(text) > 36)
                text = text.substring(0, text.length() - 1);
        }
        waterMarkText = text;
        invalidate();
    }

    private boolean pinnedWaterMarker = false;
    private Bitmap customWaterMarker = null;

    public void setPinWaterMarker(){
        pinnedWaterMarker = true;
    }

    /**
     * The view takes ownership of the bitmap. The previous bitmap is recycled when replaced, so
     * callers must not keep drawing it elsewhere.
     */
    public void setCustomWaterMarker(Bitmap bitmap) {
        if (customWaterMarker != null && !customWaterMarker.isRecycled()) {
            customWaterMarker.recycle();
        }
        customWaterMarker = bitmap;
        invalidate();
    }

    public int getWaterMarkColor() {
        return waterMarkColor;
    }

    /**
     * No redraw is triggered here. The color also only matters when the shared text watermark is
     * first built.
     */
    public void setWaterMarkColor(int waterMarkColor) {
        this.waterMarkColor = waterMarkColor;
    }

    @Override
    public void onDraw(Canvas c) {
        if (waterMarkBackgroundColor != 0) {
            paint.setColor(waterMarkBackgroundColor);
            // 绘制背景，高度减一
            c.drawRect(0, 0, c.getWidth(), c.getHeight() - 1, paint);
        }

        // A custom bitmap takes precedence over the text. The offset is 0 when pinned, otherwise
        // the total vertical scroll so far.
        if (customWaterMarker != null) {
            // 绘制自定义水印图片
            UiUtils.INSTANCE.drawWaterMark1(c, paint, pinnedWaterMarker ? 0: nowScrolled, customWaterMarker);
        } else if (waterMarkText != null) {
            // The text tile is cached in the static `ImagePresenter.WaterMarker` and built only
            // when that field is null. The first view to draw fixes its width, text and color for
            // every view until the field is reset.
            if(ImagePresenter.WaterMarker == null) {
                if (Logger.DEBUG) Logger.debug("WaterMarkText:" + waterMarkText);
                ImagePresenter.WaterMarker = UiUtils.INSTANCE.createWaterMarkItem(c.getWidth(), waterMarkText, Utils.sp2px(getContext(),13), waterMarkColor);
            }
            UiUtils.INSTANCE.drawWaterMark1(c, paint, pinnedWaterMarker ? 0: nowScrolled, ImagePresenter.WaterMarker);
        }
        // `super.onDraw` runs after the watermark, and child rows are drawn after `onDraw`, so the
        // watermark stays beneath the items.
        super.onDraw(c);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only real bounds changes trigger the jump, such as the view shrinking when a keyboard
        // appears. This keeps the last row visible in always-scroll-end mode.
        if(changed){
            if(alwaysScrollEnd){
                scrollToEnd();
            }
        }
    }
}
