/*
 * Draws two single-pixel marks 48dp from the top: the left-edge pixel takes its colour from buin,
 * and the pixel at device width minus one takes its colour from gid, both through
 * Utils.value2Color. The setters do not invalidate, so new values appear on the next draw.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import im.xinda.youdu.sdk.utils.Utils;

/**
 * 水印的点
 */
public class WaterMarkView extends View {

    Paint p = new Paint();
    private int gid;
    private int buin;

    public WaterMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public void setBuin(int buin) {
        this.buin = buin;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        p.setColor(Utils.value2Color(buin));
        canvas.drawPoint(0, Utils.dip2px(getContext(), 48f), p);

        p.setColor(Utils.value2Color(gid));
        canvas.drawPoint(Utils.getDeviceWidth(getContext()) - 1, Utils.dip2px(getContext(), 48f), p);
    }
}
