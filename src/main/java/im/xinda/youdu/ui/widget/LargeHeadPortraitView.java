package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Head portrait shown big (video conference tiles): the loader gives it the large image, and it can
 * be drawn without rounded corners.
 */
public class LargeHeadPortraitView extends HeadPortraitView {

    private boolean corner = true;

    public LargeHeadPortraitView(Context context) {
        super(context);
    }

    public LargeHeadPortraitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LargeHeadPortraitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean getCorner() {
        return corner;
    }

    /** false: fill the whole view, square. */
    public void setCorner(boolean corner) {
        this.corner = corner;
        updateCorner(getWidth(), getHeight());
    }

    @Override
    protected void updateCorner(int w, int h) {
        if (corner) {
            super.updateCorner(w, h);
        } else {
            setCornerRadius(0);
        }
    }

    @Override
    public boolean isLarge() {
        return true;
    }
}
