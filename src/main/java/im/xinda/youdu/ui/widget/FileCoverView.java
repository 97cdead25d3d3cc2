/*
 * Shows a file icon and, once setCollected(true) is called, draws a white disc with an orange
 * five-pointed star over its bottom-right corner. setCollected redraws only when the flag actually
 * changes.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Icon of a file in file lists; a file that is in the favourites gets a star in its corner.
 */
public class FileCoverView extends AppCompatImageView {

    private boolean collected;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();

    public FileCoverView(Context context) {
        super(context);
    }

    public FileCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCollected(boolean collected) {
        if (this.collected != collected) {
            this.collected = collected;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!collected) {
            return;
        }
        // The badge measures 40 percent of the shorter side and touches the bottom and right
        // edges; in a 50 by 50 view it is a disc of radius 10 centred at (40, 40).
        float size = Math.min(getWidth(), getHeight()) * 0.4f;
        float cx = getWidth() - size / 2f;
        float cy = getHeight() - size / 2f;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, size / 2f, paint);
        // For that 20 px badge the star's tips lie 8.4 px from the centre and its inner corners
        // 3.78 px.
        float outer = size * 0.42f;
        float inner = outer * 0.45f;
        star.reset();
        // Ten vertices 36 degrees apart, starting straight up, alternate between tip and inner
        // corner radii to form the star's outline.
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float r = i % 2 == 0 ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (i == 0) star.moveTo(x, y);
            else star.lineTo(x, y);
        }
        star.close();
        paint.setColor(Color.rgb(0xff, 0xa2, 0x00));
        canvas.drawPath(star, paint);
    }
}
