/*
 * Wraps a PtrFrameLayout pull-to-refresh from layout_ydrefresh and puts caller content into its
 * inner FrameLayout. On a pull, the PtrHandler records the start time and either calls
 * onRefreshBeginListener or, when none is set, finishes at once. The caller ends a refresh through
 * either onRefreshComplete overload. Both paths go through onRefreshCompleteListener, which keeps
 * the header showing at least 300 ms after the start before passing the result to YDPtrUIHandler.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.adapter.base.YDPtrUIHandler

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

class YDRefreshLayout : FrameLayout {
    private lateinit var contentFl: FrameLayout
    private lateinit var ptrUIHandler: YDPtrUIHandler
    private lateinit var ptrFrame: PtrFrameLayout
    var checkCanPullDownListener: CheckCanPullDownListener? = null
    var onRefreshBeginListener: OnRefreshBeginListener? = null

    /**
     * Set when a refresh begins and read to size the completion delay; still 0 before any refresh,
     * which makes the delay 0.
     */
    private var beginTime = 0L

    /**
     * Delay is max(300 - elapsed, 0): a refresh ending 120 ms after it began waits 180 ms more,
     * and one taking 500 ms completes at once. The Int overload passes false together with the
     * code.
     */
    private var onRefreshCompleteListener = object {
        fun onRefreshComplete(result: Boolean) {
            val endTime = System.currentTimeMillis()
            postDelayed({
                ptrUIHandler.refreshComplete(ptrFrame, result)
            }, Math.max(300 - (endTime - beginTime), 0L))
        }

        fun onRefreshComplete(result: Int) {
            val endTime = System.currentTimeMillis()
            postDelayed({
                ptrUIHandler.refreshComplete(ptrFrame, false, result)
            }, Math.max(300 - (endTime - beginTime), 0L))
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.layout_ydrefresh, this)
        ptrFrame = findViewById(R.id.yd_refresh_prt_frame)
        contentFl = findViewById(R.id.yd_refresh_content_fl)
        ptrUIHandler = YDPtrUIHandler()
        ptrFrame.addPtrUIHandler(ptrUIHandler)
        ptrFrame.setPtrHandler(object : PtrHandler {
            override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                // A set listener fully replaces the library's default check of whether the content
                // can be pulled down.
                if (checkCanPullDownListener != null) {
                    return checkCanPullDownListener!!.checkCanPullDown()
                } else {
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header)
                }
            }

            override fun onRefreshBegin(frame: PtrFrameLayout) {
                beginTime = System.currentTimeMillis()
                if (null != onRefreshBeginListener) {
                    onRefreshBeginListener?.onRefreshBegin()
                } else {
                    // With no listener the refresh is reported as successful at once, but the
                    // delay still shows it for 300 ms.
                    onRefreshCompleteListener.onRefreshComplete(true)
                }
            }
        })
        // Horizontal moves inside the content do not start a pull.
        ptrFrame.disableWhenHorizontalMove(true)
    }

    /**
     * Clears earlier content first, so the container holds only the given view.
     */
    fun inflateContentView(view: View) {
        contentFl.apply {
            removeAllViews()
            addView(view)
        }
    }

    fun onRefreshComplete(success: Boolean) {
        onRefreshCompleteListener.onRefreshComplete(success)
    }

    fun onRefreshComplete(result:Int) {
        onRefreshCompleteListener.onRefreshComplete(result)
    }
}
