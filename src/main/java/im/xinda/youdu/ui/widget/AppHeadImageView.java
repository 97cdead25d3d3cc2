/*
 * Displays an app's head image as a rounded thumbnail and, when the view is flagged as new, draws
 * a shared tag bitmap over its top-right corner. The image loader reaches it through the Thumbnail
 * callbacks, which store the URI key and pass bitmaps straight to the image view. onDraw sets the
 * corner radius from the current width before the rounded image is drawn.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import im.xinda.youdu.sdk.loader.Thumbnail;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.ui.R;

public class AppHeadImageView extends RoundedImageView implements Thumbnail {

    private String pathOrFileId;
    private boolean isNewApp;
    private final Paint p = new Paint();
    /**
     * Built on the first onDraw of any instance and then reused by every instance, so its rounding
     * uses the width of whichever view drew first.
     */
    private static Bitmap newTagBmp;

    public AppHeadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppHeadImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setBitmap(final Bitmap bitmap, boolean startFadeInAnimation) {
        setImageBitmap(bitmap);
    }

    @Override
    public void setDrawable(Drawable drawable) {
        // Only a BitmapDrawable is accepted; any other drawable type fails the cast.
        setBitmap(((BitmapDrawable) drawable).getBitmap(), false);
    }

    @Override
    public String getUri() {
        return pathOrFileId;
    }

    @Override
    public void setUri(String s) {
        pathOrFileId = s;
    }

    @Override
    public void setSelect(boolean b) {

    }

    protected void onDraw(Canvas canvas) {
        // The radius is a tenth of the width, e.g. 8 px for an 80 px view, and it is set before
        // super.onDraw draws the image.
        setCornerRadius( getWidth()/10);
        super.onDraw(canvas);
        if(newTagBmp == null){
            Bitmap bitmap = RUtilsKt.getBitmap(R.drawable.a16000_024);
            newTagBmp = ImagePresenter.getRoundedBitmap(bitmap, getWidth()/10, 4);
        }
        if(isNewApp){
            // Right-aligned on the top edge: x is the view width minus the tag width.
            canvas.drawBitmap(newTagBmp, this.getWidth() - newTagBmp.getWidth(), 0, p);
        }

    }

    public void setIsNewApp(boolean isNewApp) {
        this.isNewApp = isNewApp;
    }

}
