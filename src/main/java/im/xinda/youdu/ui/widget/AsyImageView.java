/*
 * Image view that takes thumbnails from the image loader and can show a local file, decoding it as
 * an animated GIF when possible. The last decoded GifDrawable is cached together with its path, so
 * repeated calls with the same path reuse it. Bitmaps can be shown either at once or with a 150 ms
 * fade-in.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import im.xinda.youdu.sdk.loader.Thumbnail;
import im.xinda.youdu.ui.utils.AnimationFactory;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class AsyImageView extends GifImageView implements Thumbnail {

    private String path;
    private GifDrawable gifDrawable;
    private String gifPath;

    public AsyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public void setBitmap(Bitmap bitmap, boolean startFadeInAnimation) {
        // A fade-in request goes through the one-argument setBitmap, which starts the alpha
        // animation after setting the bitmap.
        if (startFadeInAnimation) {
            setBitmap(bitmap);
        } else {
            setImageBitmap(bitmap);
        }
    }

    public GifDrawable getGifDrawable() {
        return gifDrawable;
    }

    public void setImagePath(String path) {
        Uri uri = Uri.fromFile(new File(path));
        // gifDrawable is tested first, so gifPath, which stays null until a decode succeeds, is
        // compared only once a drawable exists.
        if (gifDrawable == null || !gifPath.equals(path)) {
            try {
                gifDrawable = new GifDrawable(getContext().getContentResolver(), uri);
                gifPath = path;
            } catch (IOException e) {
                // A failed decode clears the cache, so the next call retries whatever its path,
                // and this file is shown through setImageURI instead.
                gifDrawable = null;
            }
        }
        if (gifDrawable != null) {
            setImageDrawable(gifDrawable);
        } else {
            setImageURI(uri);
        }
    }

    public void setBitmap(final Bitmap thumb) {
        setImageBitmap(thumb);
        AnimationFactory.setAlphaIn(this, 150L);
    }

    @Override
    public String getUri() {
        return path;
    }

    @Override
    public void setUri(String s) {
        path = s;
    }

    @Override
    public void setSelect(boolean b) {
        // do nothing
    }

    @Override
    public void setDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }
}
