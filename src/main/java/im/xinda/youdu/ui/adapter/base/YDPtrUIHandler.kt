/*
 * Drives a pull-to-refresh header built from a fixed preview, an animated preview, a loading view
 * and a result view, switching their visibility as the PtrFrameLayout reports pull progress and
 * refresh stages. onUIRefreshPrepare looks the views up and onUIReset drops them. The callbacks
 * only act on the views between those two calls. Callers end a refresh through refreshComplete,
 * which hides the loading view and either finishes at once or first shows a failure result.
 */
package im.xinda.youdu.ui.adapter.base

import android.view.View
import android.widget.RelativeLayout
import im.xinda.youdu.sdk.YouduSDK
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.widget.LoadPreView
import im.xinda.youdu.ui.widget.LoadSuccessView
import im.xinda.youdu.ui.widget.LoadingView
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrUIHandler
import `in`.srain.cube.views.ptr.indicator.PtrIndicator
import kotlin.math.min

class YDPtrUIHandler : PtrUIHandler {
    private var loadPreView: LoadPreView? = null
    private var loadFixPreView: LoadPreView? = null
    private var loadingView: LoadingView? = null
    private var loadSuccessView: LoadSuccessView? = null

    /**
     * On success the result view is hidden and completion is posted with no delay; on failure it
     * stays visible for 700 ms before frame.refreshComplete runs.
     */
    fun refreshComplete(frame: PtrFrameLayout, result: Boolean) {
        if (loadingView != null) {
            loadingView!!.visibility = View.GONE
        }
        if (loadSuccessView != null) {
            loadSuccessView!!.setResult(result)
            loadSuccessView!!.visibility = if (result) View.GONE else View.VISIBLE
        }

        frame.postDelayed({
            frame.refreshComplete()
        }, (if (result) 0 else 700).toLong())
    }

    /**
     * Same as the two-argument form, but also passes resultCode to the result view.
     */
    fun refreshComplete(frame: PtrFrameLayout, result: Boolean, resultCode: Int) {
        if (loadingView != null) {
            loadingView!!.visibility = View.GONE
        }
        if (loadSuccessView != null) {
            loadSuccessView!!.setResult(result, resultCode)
            loadSuccessView!!.visibility = if (result) View.GONE else View.VISIBLE
        }

        frame.postDelayed({
            frame.refreshComplete()
        }, (if (result) 0 else 700).toLong())
    }

    private var lastD = -1f
    override fun onUIPositionChange(frame: PtrFrameLayout, isUnderTouch: Boolean, status: Byte, indicator: PtrIndicator) {
        // While loading, only the loading view's margin follows the pull:
        // offsetToKeepHeaderWhileLoading times the percent capped at 1, minus 38 dp.
        if (loadingView != null && loadingView!!.visibility == View.VISIBLE) {
            val margin = (indicator.offsetToKeepHeaderWhileLoading * Math.min(1f, indicator.currentPercent) - Utils.dip2px(
                YouduSDK.getContext(),
                38f
            )).toInt()
            setLoadingViewMargin(margin)
            return
        }
        if (loadPreView == null || loadFixPreView == null) {
            return
        }
        if (loadFixPreView!!.visibility != View.VISIBLE && (loadPreView == null || loadPreView!!.visibility != View.VISIBLE)) {
            return
        }
        // With percent 1.0, D is (1.0 - 0.692) * 1.488 ≈ 0.458 header heights; at or below 0.692 D
        // is not positive, and the 1.5 cap is reached near percent 1.70.
        val percent = indicator.currentPercent
        val headerH = Utils.dip2px(YouduSDK.getContext(), 32f).toFloat()
        val H = 0.692f
        // Pull distance past the threshold, capped and scaled to the header height
        var D = min(1.5f, (percent - H) * 1.488f)
        D *= headerH
        // lastD is updated only for positive D, so repeated non-positive values keep re-entering
        // the else branch.
        if (D != lastD) {
            if (D > 0f) {
                if (loadFixPreView!!.visibility == View.VISIBLE) {
                    loadFixPreView!!.visibility = View.GONE
                    loadPreView!!.visibility = View.VISIBLE
                }
                lastD = D
                // The listener that calls onUIRefreshBegin is set only when D exactly equals
                // loadPreView's maxBezierLength.
                if (D == loadPreView!!.maxBezierLength) {
                    loadPreView!!.setLoadListener(Runnable {
                        onUIRefreshBegin(frame)
                    })
                }
                loadPreView!!.setDelay(D)
            } else {
                if (loadPreView!!.visibility == View.VISIBLE) {
                    loadFixPreView!!.visibility = View.VISIBLE
                    loadPreView!!.visibility = View.GONE
                }
            }
        }
    }

    override fun onUIReset(frame: PtrFrameLayout) {
        loadFixPreView?.visibility = View.VISIBLE
        loadPreView?.visibility = View.GONE
        loadSuccessView?.visibility = View.GONE
        loadingView?.visibility = View.GONE

        // References are dropped so the views are looked up again on the next prepare.
        loadFixPreView = null
        loadPreView = null
        loadingView = null
        loadSuccessView = null
    }

    override fun onUIRefreshPrepare(frame: PtrFrameLayout) {
        // The fixed preview is looked up in the frame and the other views in its parent, which
        // must be a RelativeLayout or the cast throws.
        loadFixPreView = frame.findViewById<View>(R.id.header_fix_preview) as LoadPreView
        val layout = frame.parent as RelativeLayout
        loadPreView = layout.findViewById<View>(R.id.header_preview) as LoadPreView
        loadingView = layout.findViewById<View>(R.id.header_loadingview) as LoadingView
        loadSuccessView = layout.findViewById<View>(R.id.header_successview) as LoadSuccessView
        loadFixPreView!!.visibility = View.VISIBLE
        loadPreView!!.visibility = View.INVISIBLE
        loadSuccessView!!.visibility = View.GONE
        loadingView!!.visibility = View.GONE
        loadPreView!!.setDelay(0f)
        setLoadingViewMargin(Utils.dip2px(YouduSDK.getContext(), 14f))
        lastD = -1f
    }

    override fun onUIRefreshBegin(frame: PtrFrameLayout) {
        // A visible result view means a failed result is still on screen, so the loading view is
        // not shown again.
        if (loadSuccessView != null && loadSuccessView!!.visibility == View.VISIBLE) {
            return
        }
        if (loadPreView != null) {
            loadPreView!!.visibility = View.GONE
        }
        if (loadingView != null) {
            loadingView!!.visibility = View.VISIBLE
        }
    }

    override fun onUIRefreshComplete(frame: PtrFrameLayout) {

    }

    private fun setLoadingViewMargin(margin: Int) {
        val layoutParams = loadingView!!.layoutParams as RelativeLayout.LayoutParams
        // Skips the layout update when the top margin already matches; all four margins get the
        // same value.
        if (layoutParams.topMargin == margin) {
            return
        }
        layoutParams.setMargins(margin, margin, margin, margin)
        loadingView!!.layoutParams = layoutParams
    }
}
