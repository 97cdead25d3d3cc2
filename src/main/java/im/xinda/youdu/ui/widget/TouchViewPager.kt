/*
 * Extends ViewPager so that, outside the pages in noLongTouchRange, it takes every touch itself
 * and reports taps and long presses through OnLongTouchListener; pages inside the range act as a
 * plain ViewPager. mode tracks the gesture: 0 while a press may still be a tap, 1 after the pager
 * scrolls, 2 after a 400 ms hold becomes a long touch. onTouchEvent, onPageScrolled and
 * longTouchRunnable move mode and send start, move and end points to the listener.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

/**
 * 1.增加自定义长按触发逻辑
 * 2.支持指定区间内的page不拦截和消费事件
 */
class TouchViewPager : ViewPager {

    /**
     * Down position, reported when a long touch starts and when a scroll cancels it.
     */
    private var startPoint = PointF()

    var onLongTouchListener : OnLongTouchListener? = null

    /**
     * Half-open range [first, second) of page indices; the default 0 to 0 holds no page.
     */
    lateinit var noLongTouchRange: Pair<Int, Int>

    var mode = 0

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        noLongTouchRange = 0 to 0
    }

    /**
     * Returning true outside the range sends the whole gesture to onTouchEvent, so children of
     * those pages get no touches.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (isNoLongTouchPage()) {
            return super.onInterceptTouchEvent(ev)
        }
        return true
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (isNoLongTouchPage()) {
            return super.onTouchEvent(ev)
        }
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                startPoint.set(ev.x, ev.y)
                handler?.postDelayed(longTouchRunnable, 400)
                onLongTouch(startPoint,false, false)
                mode = 0
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                handler?.removeCallbacks(longTouchRunnable)
                onLongTouch(PointF(ev.x, ev.y), false, true)
                // A tap counts only when no scroll or long touch happened; a cancel never does.
                if (ev.action == MotionEvent.ACTION_UP && mode == 0) {
                    onLongTouchListener?.onClick(this, PointF(ev.x, ev.y))
                }
                mode = 0
            }
        }
        // During a long touch each move goes to the listener and is consumed, so dragging does not
        // turn the page.
        if (mode == 2) {
            onLongTouch(PointF(ev.x, ev.y), true, false)
            return true
        }
        return super.onTouchEvent(ev)
    }


    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels)
        // A nonzero offset marks a swipe: the pending long touch is dropped and an end event is
        // sent once per swipe.
        if (positionOffsetPixels != 0 && mode != 1) {
            mode = 1
            handler?.removeCallbacks(longTouchRunnable)
            onLongTouch(startPoint, false, true)
        }
    }

    private fun isNoLongTouchPage(): Boolean {
        // Example: with range 2 to 5, pages 2, 3 and 4 match and page 5 does not; a match also
        // drops any pending long touch.
        if (!(currentItem < noLongTouchRange.second && currentItem >= noLongTouchRange.first)) return false
        handler?.removeCallbacks(longTouchRunnable)
        mode = 0
        return true
    }

    /**
     * Acts only if mode is still 0, so a scroll or lift before 400 ms cancels it.
     */
    private val longTouchRunnable = Runnable {
        if (mode == 0) {
            mode = 2
            onLongTouch(startPoint, true, false)
        }
    }

    private fun onLongTouch(point : PointF, longTouch: Boolean, end: Boolean) {
        onLongTouchListener?.onLongTouch(this, point, longTouch, end)
    }

    companion object

    public interface OnLongTouchListener {
        public fun onLongTouch(pager: TouchViewPager, point: PointF, longTouch: Boolean, end: Boolean)
        public fun onClick(pager: TouchViewPager, point: PointF)
    }
}
