package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import im.xinda.youdu.sdk.loader.Thumbnail;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.ui.activities.AlbumActivity;

/**
 * One square picture of the album grid. Outside browser mode it carries a check box at the top right:
 * tapping it adds the picture to (or removes it from) the AlbumActivity selection; a tap elsewhere is
 * left to the grid (preview). GIFs and videos get a mark at the bottom left.
 */
public class ImageOneItem extends AppCompatImageView implements Thumbnail {

    private String uri;
    private boolean browserMode;
    private boolean selected;
    private boolean showSign;
    private boolean isVideo;
    private boolean checkPressed;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path triangle = new Path();
    private final RectF rect = new RectF();
    private final float density;

    public ImageOneItem(Context context, boolean browserMode) {
        this(context, (AttributeSet) null);
        this.browserMode = browserMode;
    }

    public ImageOneItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        setScaleType(ScaleType.CENTER_CROP);
        int gap = (int) density;
        setPadding(gap, gap, gap, gap);
    }

    /** Browser mode picks one picture by tapping it: no check box. */
    public void setIsBrowserMode(boolean browserMode) {
        if (this.browserMode != browserMode) {
            this.browserMode = browserMode;
            invalidate();
        }
    }

    /** show: a GIF or video mark; isVideo tells which. */
    public void setSignIcon(boolean show, boolean isVideo) {
        this.showSign = show;
        this.isVideo = isVideo;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        setMeasuredDimension(w, w);
    }

    // the check box and the area around it that takes the tap
    private float checkSize() {
        return 24 * density;
    }

    private boolean inCheckArea(float x, float y) {
        float area = checkSize() + 16 * density;
        return x >= getWidth() - area && y <= area;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (browserMode || !(getContext() instanceof AlbumActivity)) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                checkPressed = inCheckArea(event.getX(), event.getY());
                // anywhere else the grid handles the tap
                return checkPressed;
            case MotionEvent.ACTION_UP:
                if (checkPressed && inCheckArea(event.getX(), event.getY()) && uri != null) {
                    toggle();
                }
                checkPressed = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                checkPressed = false;
                return true;
            default:
                return checkPressed;
        }
    }

    private void toggle() {
        AlbumActivity activity = (AlbumActivity) getContext();
        if (selected) {
            if (activity.remove(uri)) setSelect(false);
        } else if (activity.add(uri)) {
            setSelect(true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            return;
        }
        int w = getWidth(), h = getHeight();
        if (!browserMode && selected) {
            canvas.drawColor(Color.argb(0x66, 0, 0, 0));
        }
        if (showSign) {
            drawSign(canvas, h);
        }
        if (!browserMode) {
            Bitmap box = selected ? UiUtils.INSTANCE.getSelectedBitmap() : UiUtils.INSTANCE.getUnselectedBitmap();
            if (box != null) {
                float size = checkSize();
                float margin = 6 * density;
                rect.set(w - margin - size, margin, w - margin, margin + size);
                canvas.drawBitmap(box, null, rect, paint);
            }
        }
    }

    private void drawSign(Canvas canvas, int h) {
        float margin = 6 * density;
        if (isVideo) {
            // play triangle in a dark disc
            float r = 10 * density;
            float cx = margin + r, cy = h - margin - r;
            paint.setColor(Color.argb(0x99, 0, 0, 0));
            canvas.drawCircle(cx, cy, r, paint);
            triangle.reset();
            triangle.moveTo(cx - r * 0.35f, cy - r * 0.5f);
            triangle.lineTo(cx + r * 0.55f, cy);
            triangle.lineTo(cx - r * 0.35f, cy + r * 0.5f);
            triangle.close();
            paint.setColor(Color.WHITE);
            canvas.drawPath(triangle, paint);
        } else {
            // "GIF" label
            paint.setTextSize(10 * density);
            paint.setFakeBoldText(true);
            float textW = paint.measureText("GIF");
            float pad = 3 * density;
            rect.set(margin, h - margin - 14 * density, margin + textW + 2 * pad, h - margin);
            paint.setColor(Color.argb(0x99, 0, 0, 0));
            canvas.drawRoundRect(rect, 2 * density, 2 * density, paint);
            paint.setColor(Color.WHITE);
            Paint.FontMetrics fm = paint.getFontMetrics();
            canvas.drawText("GIF", rect.left + pad, rect.centerY() - (fm.ascent + fm.descent) / 2f, paint);
        }
    }

    @Override
    public String getUri() {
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
        setImageBitmap(bitmap);
    }

    @Override
    public void setSelect(boolean select) {
        if (selected != select) {
            selected = select;
            invalidate();
        }
    }
}
