/*
 * Draws 1-pixel grid lines between the cells of a RecyclerView laid out by GridLayoutManager or
 * StaggeredGridLayoutManager, with one Drawable for every line. getItemOffsets reserves room
 * beside and below each item. onDraw then paints a line under every visible child and a line to
 * the right of every child not in the last column. When drawTop is set, it also paints a line
 * above the first row. The span count is read again from the layout manager on each pass.
 */
package im.xinda.youdu.ui.decorations

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import im.xinda.youdu.sdk.R
import im.xinda.youdu.sdk.utils.getDrawable

class GridDecoration
/**
 * 接收 一个 分割线通过Drawable
 *
 * @param mDivider
 */
@JvmOverloads constructor(
    mDivider: Drawable = getDrawable(R.color.app_li),
    drawTop: Boolean = false
) : RecyclerView.ItemDecoration() {
    // When true, a line is also drawn above items whose adapter position is below the span count,
    // and top offset is reserved for it.
    private var drawTop = false

    // Thickness in pixels of vertical lines; height is the thickness of horizontal ones.
    private val width = 1

    private val height = 1

    private var mDivider: Drawable

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        drawHorizontal(c, parent)
        drawVertical(c, parent)
    }

    // Yields -1 for any other layout manager. Then (pos + 1) % -1 is always 0, so drawVertical
    // skips every child, and pos < -1 never holds, so no top line is drawn.
    private fun getSpanCount(parent: RecyclerView): Int {
        // 列数
        var spanCount = -1
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            spanCount = layoutManager.spanCount
        } else if (layoutManager is StaggeredGridLayoutManager) {
            spanCount = layoutManager.spanCount
        }
        return spanCount
    }

    private fun drawHorizontal(c: Canvas, parent: RecyclerView) {
        val childCount = parent.childCount

        val spanCount = getSpanCount(parent)
        var params: RecyclerView.LayoutParams

        for (i in 0 until childCount) {

            val child = parent.getChildAt(i)

            val pos = parent.getChildAdapterPosition(child)

            params = child.layoutParams as RecyclerView.LayoutParams
            // 左右边线
            var left = child.left - params.leftMargin
            // Extending right by the line width lets the bottom line also cover the corner where
            // it meets the child's right-hand line.
            val right = child.right + params.rightMargin + width

            // 底部边线
            val top = child.bottom + params.bottomMargin
            val bottom = top + height

            mDivider.setBounds(left, top, right, bottom)
            mDivider.draw(c)

            if (drawTop) {
                // 顶部线条
                if (pos < spanCount) {
                    left = child.left - params.leftMargin
                    val topRight = child.right + params.rightMargin + width
                    val topBottom = child.top - params.topMargin
                    val topTop = topBottom - height
                    mDivider.setBounds(left, topTop, topRight, topBottom)
                    mDivider.draw(c)
                }
            }

        }
    }

    private fun drawVertical(c: Canvas, parent: RecyclerView) {
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)

            val pos = parent.getChildAdapterPosition(child)
            val spanCount = getSpanCount(parent)
            // With spanCount 4, positions 3, 7 and 11 close a row and get no right-hand line.
            if ((pos + 1) % spanCount == 0) {
                continue
            }

            val params = child.layoutParams as RecyclerView.LayoutParams
            val top = child.top - params.topMargin
            val bottom = child.bottom + params.bottomMargin

            // 右边线
            val left = child.right + params.rightMargin
            val right = left + width
            mDivider.setBounds(left, top, right, bottom)
            mDivider.draw(c)
        }
    }

    private fun isLastColumn(parent: RecyclerView, pos: Int, spanCount: Int, childCount: Int): Boolean {
        val layoutManager = parent.layoutManager
        var lastColumn = false

        if (layoutManager is GridLayoutManager) {
            lastColumn = if ((pos + 1) % spanCount == 0) {
                true
            } else {
                false
            }
        } else if (layoutManager is StaggeredGridLayoutManager) {
            val orientation = layoutManager.orientation
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                lastColumn = (pos + 1) % spanCount == 0
            } else {
                // For a horizontal staggered grid with 10 items and spanCount 3, this rounds down
                // to 9, so only position 9 counts as last.
                val childCount = childCount - childCount % spanCount
                lastColumn = pos >= childCount
            }
        }
        return lastColumn
    }

    override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
        val spanCount = getSpanCount(parent)
        val childCount = parent.adapter!!.itemCount

        if (isLastColumn(parent, itemPosition, spanCount, childCount)) {
            outRect.set(0, height, 0, height)
        } else {
            outRect.set(0, height, width, height)
        }

        // Via Kotlin's indexed-set operator this calls outRect.set(0, top, width, height). The
        // final offsets for every item are therefore 0 left, height or 0 on top depending on
        // drawTop, width right and height bottom.
        outRect[0, if (drawTop) height else 0, width] = height
    }

    init {
        this.mDivider = mDivider
        this.drawTop = drawTop
    }
}
