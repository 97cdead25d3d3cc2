/*
 * Reserves space after each item of a RecyclerView and paints a drawable divider into that space.
 * getItemOffsets and onDraw both call hasDivider, so space and painting stay in step. hasDivider
 * excludes unbound views, the last adapter item and, when the header listener reports one, item 0.
 * The divider's thickness is its intrinsic size along the list direction, 1 px when it has none,
 * or whatever setHeight sets later.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Divider drawn between the items of a RecyclerView (none after the last one). Orientation 1 is a
 * vertical list (horizontal lines), 0 a horizontal one. With a {@link HeaderListener} that reports an
 * added header, the header (item 0) gets no divider.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public interface HeaderListener {
        boolean hasAddedHeader();
    }

    /**
     * Compared only with VERTICAL; any other value is treated as a horizontal list.
     */
    private final int orientation;
    private final Drawable divider;
    private int height;
    private HeaderListener headerListener;
    private final Rect bounds = new Rect();

    public DividerItemDecoration(Context context, int orientation, Drawable divider) {
        this.orientation = orientation;
        // mutate gives this decoration its own drawable state, so the per-item setAlpha calls do
        // not change other users of the same drawable.
        this.divider = divider == null ? null : divider.mutate();
        int intrinsic = divider == null ? -1
                : orientation == VERTICAL ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth();
        // colour drawables have no size: one pixel then
        this.height = intrinsic > 0 ? intrinsic : 1;
    }

    /** Thickness of the divider in pixels. */
    public void setHeight(int height) {
        // Changes the thickness for the next layout and draw; a change is not applied to items
        // already laid out until the list lays them out again.
        this.height = height;
    }

    public void setHeaderListener(HeaderListener headerListener) {
        this.headerListener = headerListener;
    }

    private boolean hasDivider(RecyclerView parent, View child) {
        int position = parent.getChildAdapterPosition(child);
        // Views being removed or not yet bound have no adapter position and get no divider.
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        RecyclerView.Adapter adapter = parent.getAdapter();
        // Example: with 5 items, positions 0 to 3 get a divider and position 4 does not.
        if (adapter == null || position >= adapter.getItemCount() - 1) {
            return false;
        }
        return !(position == 0 && headerListener != null && headerListener.hasAddedHeader());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A null divider or an item without a divider gets no extra space; otherwise the thickness
        // goes below the item in a vertical list or to its right in a horizontal one.
        if (divider == null || !hasDivider(parent, view)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == VERTICAL) {
            outRect.set(0, 0, 0, height);
        } else {
            outRect.set(0, 0, height, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        c.save();
        int count = parent.getChildCount();
        // Lines span the list's width inside its padding; in a horizontal list they span its
        // height instead.
        if (orientation == VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            for (int i = 0; i < count; i++) {
                View child = parent.getChildAt(i);
                if (!hasDivider(parent, child)) continue;
                parent.getDecoratedBoundsWithMargins(child, bounds);
                // The decorated bounds include the offset reserved above, so the line fills the
                // last height pixels of that space. Adding the translation keeps it attached to an
                // item that is animating.
                int bottom = bounds.bottom + Math.round(child.getTranslationY());
                divider.setBounds(left, bottom - height, right, bottom);
                // The line fades with its item, for example an item at alpha 0.5 gets a divider at
                // alpha 127.
                divider.setAlpha((int) (child.getAlpha() * 255));
                divider.draw(c);
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            for (int i = 0; i < count; i++) {
                View child = parent.getChildAt(i);
                if (!hasDivider(parent, child)) continue;
                parent.getDecoratedBoundsWithMargins(child, bounds);
                int right = bounds.right + Math.round(child.getTranslationX());
                divider.setBounds(right - height, top, right, bottom);
                divider.setAlpha((int) (child.getAlpha() * 255));
                divider.draw(c);
            }
        }
        c.restore();
    }
}
