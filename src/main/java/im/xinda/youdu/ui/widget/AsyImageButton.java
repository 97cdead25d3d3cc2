/*
 * Image button that receives thumbnails from the image loader through the Thumbnail callbacks and
 * can also show a local file by path. Bitmaps keep the scale type from the layout, while drawables
 * are centred inside the bounds.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import im.xinda.youdu.sdk.loader.Thumbnail;

import java.io.File;

import pl.droidsonroids.gif.GifImageButton;

public class AsyImageButton extends GifImageButton implements Thumbnail {

    private String path;
    private ScaleType originScaleType;

    public AsyImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured at construction so that setBitmap can restore it after setDrawable has switched
        // to CENTER_INSIDE.
        originScaleType = getScaleType();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Any exception from drawing is swallowed, so that frame is left undrawn instead of
        // propagating.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            //do nothing
        }
    }

    public String getUri() {
        return path;
    }

    public void setUri(String s) {
        path = s;
    }

    public void setImagePath(String path) {
        setImageURI(Uri.fromFile(new File(path)));
    }

    @Override
    public void setBitmap(Bitmap bitmap, boolean anim) {
        setScaleType(originScaleType);
        setImageBitmap(bitmap);
    }

    @Override
    public void setSelect(boolean b) {
        // ignore
    }

    @Override
    public void setDrawable(Drawable drawable) {
        setScaleType(ScaleType.CENTER_INSIDE);
        setImageDrawable(drawable);
    }
}
