// Stand-in for imagezoomcrop's PhotoView (io.togoto.imagezoomcrop), which no registry here serves: an
// ImageView that pans/zooms its image over a crop window (from IGetImageBounds) and crops the bitmap
// under that window through the image matrix.
package io.togoto.imagezoomcrop.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

// Scales here are relative to the scale at which the drawable just covers the crop window, so the
// smallest scale that still fills the window is always 1.
public class PhotoView extends ImageView {

    private static final float EPSILON = 0.01f;

    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = () -> {
        resetIfNeeded();
        return true;
    };

    private IGetImageBounds boundsListener;
    private float minScale = 1f;
    private float mediumScale = 2f;
    private float maxScale = 3f;
    private float requestedScale = 1f;
    private boolean needsReset = true;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(currentScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (needsReset || scaleDetector.isInProgress()) {
                    return false;
                }
                matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = currentScale();
                float next = scale < mediumScale - EPSILON ? mediumScale
                        : scale < maxScale - EPSILON ? maxScale : minScale;
                zoomTo(next, e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setImageBoundsListener(IGetImageBounds listener) {
        boundsListener = listener;
        needsReset = true;
        invalidate();
    }

    /**
     * The drawable is ignored and 1 is returned, because scales here are relative to the covering
     * scale; the library computes this minimum from the drawable's size.
     */
    public float setMinimumScaleToFit(Drawable drawable) {
        minScale = 1f;
        return minScale;
    }

    /**
     * There is no order check here, unlike PhotoView, which throws IllegalArgumentException when
     * the minimum, medium and maximum scales are not increasing; clamp() only caps scales at the
     * larger of the minimum and maximum.
     */
    public void setMediumScale(float scale) {
        mediumScale = scale;
    }

    public void setMaximumScale(float scale) {
        maxScale = scale;
    }

    public void setScale(float scale) {
        requestedScale = scale;
        if (needsReset) {
            invalidate();
            return;
        }
        RectF crop = cropBounds();
        if (crop != null) {
            zoomTo(scale, crop.centerX() + getPaddingLeft(), crop.centerY() + getPaddingTop());
        }
    }

    public Bitmap getCroppedImage() {
        resetIfNeeded();
        Drawable drawable = getDrawable();
        RectF crop = cropBounds();
        if (drawable == null || crop == null || needsReset) {
            return null;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) {
            return null;
        }
        Bitmap source = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        if (source == null) {
            source = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
            Rect oldBounds = drawable.copyBounds();
            drawable.setBounds(0, 0, dw, dh);
            drawable.draw(new Canvas(source));
            drawable.setBounds(oldBounds);
        }
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return null;
        }
        RectF inDrawable = new RectF(crop);
        inverse.mapRect(inDrawable);
        // the drawable's intrinsic size can differ from the bitmap's (density scaling)
        float sx = source.getWidth() / (float) dw;
        float sy = source.getHeight() / (float) dh;
        Rect area = new Rect(Math.round(inDrawable.left * sx), Math.round(inDrawable.top * sy),
                Math.round(inDrawable.right * sx), Math.round(inDrawable.bottom * sy));
        if (!area.intersect(0, 0, source.getWidth(), source.getHeight()) || area.isEmpty()) {
            return null;
        }
        return Bitmap.createBitmap(source, area.left, area.top, area.width(), area.height());
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor calls this before the fields above are set
        if (values != null) {
            needsReset = true;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        needsReset = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    // Runs once layout is done (also the overlay's), so the crop window is known.
    private void resetIfNeeded() {
        if (!needsReset) {
            return;
        }
        Drawable drawable = getDrawable();
        RectF crop = cropBounds();
        if (drawable == null || crop == null || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        float scale = clamp(requestedScale) * coverScale(drawable, crop);
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(crop.centerX() - dw * scale / 2f, crop.centerY() - dh * scale / 2f);
        needsReset = false;
        applyMatrix();
    }

    // x, y in view coordinates
    private void zoomTo(float scale, float x, float y) {
        if (needsReset) {
            return;
        }
        float current = currentScale();
        if (current <= 0) {
            return;
        }
        float factor = clamp(scale) / current;
        matrix.postScale(factor, factor, x - getPaddingLeft(), y - getPaddingTop());
        applyMatrix();
    }

    // Keeps the crop window covered by the image, then shows the matrix.
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        RectF crop = cropBounds();
        if (drawable != null && crop != null) {
            RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(image);
            matrix.postTranslate(fit(image.left, image.right, crop.left, crop.right),
                    fit(image.top, image.bottom, crop.top, crop.bottom));
        }
        setImageMatrix(matrix);
        invalidate();
    }

    private static float fit(float imageStart, float imageEnd, float cropStart, float cropEnd) {
        if (imageEnd - imageStart < cropEnd - cropStart) {
            return (cropStart + cropEnd) / 2f - (imageStart + imageEnd) / 2f;
        }
        if (imageStart > cropStart) {
            return cropStart - imageStart;
        }
        if (imageEnd < cropEnd) {
            return cropEnd - imageEnd;
        }
        return 0;
    }

    private float currentScale() {
        Drawable drawable = getDrawable();
        RectF crop = cropBounds();
        if (drawable == null || crop == null) {
            return 0;
        }
        matrix.getValues(values);
        float cover = coverScale(drawable, crop);
        return cover > 0 ? values[Matrix.MSCALE_X] / cover : 0;
    }

    private float clamp(float scale) {
        return Math.max(minScale, Math.min(Math.max(minScale, maxScale), scale));
    }

    private static float coverScale(Drawable drawable, RectF crop) {
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) {
            return 0;
        }
        return Math.max(crop.width() / dw, crop.height() / dh);
    }

    // The crop window in the image's coordinates (inside the padding), or null before layout.
    private RectF cropBounds() {
        Rect bounds = boundsListener != null ? boundsListener.getImageBounds() : null;
        if (bounds == null || bounds.isEmpty()) {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            int side = Math.min(width, height);
            if (side <= 0) {
                return null;
            }
            int left = getPaddingLeft() + (width - side) / 2;
            int top = getPaddingTop() + (height - side) / 2;
            bounds = new Rect(left, top, left + side, top + side);
        }
        RectF crop = new RectF(bounds);
        crop.offset(-getPaddingLeft(), -getPaddingTop());
        return crop;
    }
}
