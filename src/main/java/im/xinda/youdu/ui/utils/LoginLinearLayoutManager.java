/*
 * Layout manager whose measure pass sizes the RecyclerView from its items. It binds and measures
 * every adapter item through the recycler, adds the margins, and sums sizes along the orientation.
 * The first item's size supplies the cross axis. An EXACTLY spec overrides the sum.
 */
package im.xinda.youdu.ui.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LoginLinearLayoutManager extends LinearLayoutManager {
    /**
     * Reused output buffer filled by measureScrapChild with width then height, margins included.
     */
    private int[] mMeasuredDimension = new int[2];

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);

        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);

        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        int width = 0;

        int height = 0;

        // If an item throws IndexOutOfBoundsException, the buffer keeps the previous item's values
        // and those are added again.
        for (int i = 0; i < getItemCount(); i++) {
            try {

                measureScrapChild(recycler, i, widthSpec, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), mMeasuredDimension);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }


            if (getOrientation() == LinearLayoutManager.HORIZONTAL) {

                width = width + mMeasuredDimension[0];

                if (i == 0) {

                    height = mMeasuredDimension[1];

                }

            } else {

                height = height + mMeasuredDimension[1];

                if (i == 0) {

                    width = mMeasuredDimension[0];

                }

            }

        }

        // EXACTLY replaces the measured total with the spec size; AT_MOST and UNSPECIFIED keep the
        // summed value.
        switch (widthMode) {

            case View.MeasureSpec.EXACTLY:
                width = widthSize;

            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        switch (heightMode) {

            case View.MeasureSpec.EXACTLY:
                height = heightSize;

            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        // The height passed here is the summed or exact value computed above.
        setMeasuredDimension(widthSpec, height);
    }

    /**
     * The child height spec comes from the item's layout height and the vertical padding. The view
     * is recycled after measuring so the later layout can reuse it.
     */
    private void measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] measuredDimension) {
        View view = recycler.getViewForPosition(position);

        if (view != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
            int childHeightSpec;

            childHeightSpec = ViewGroup
                    .getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);

            view.measure(widthSpec, childHeightSpec);

            measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;

            measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;

            recycler.recycleView(view);

        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
    }

    protected LoginLinearLayoutManager() {
        super(null);
    }
}
