package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import im.xinda.youdu.sdk.loader.Thumbnail;
import im.xinda.youdu.sdk.utils.Utils;

/**
 * Rounded image of a chat message (picture, video cover, map), loaded asynchronously by ImageLoader.
 */
public class AsyRoundedImageView extends RoundedImageView implements Thumbnail {

    private String uri;

    public AsyRoundedImageView(Context context) {
        super(context);
    }

    public AsyRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any exception while drawing is swallowed, so that frame simply lacks the image.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            // a recycled bitmap must not take the list down
        }
    }

    @Override
    public String getUri() {
        // Only stores the value given to setUri; nothing in this class reads it.
        return uri;
    }

    @Override
    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public void setDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    @Override
    public void setBitmap(Bitmap bitmap, boolean isLarge) {
        // isLarge is ignored: every bitmap is shown the same way.
        setImageBitmap(bitmap);
    }

    @Override
    public void setSelect(boolean select) {
        // no selection mark on chat images
    }

    /** Border width in dp. */
    @Override
    public void setBorderWidth(int dp) {
        // Takes dp while the parent takes pixels. Zero or negative means no border. At density 3,
        // 1 dp becomes about 3 px.
        super.setBorderWidth(dp <= 0 ? 0 : Utils.dip2px(getContext(), dp));
    }
}
