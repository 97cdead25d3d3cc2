/*
 * WebViewClient for a window that a page opens: on each page start it trims fragment.webViews to
 * currentItem + 1 entries, destroying the removed views. It then appends a view from newWebView,
 * resets the pager adapter, scrolls to the last page and loads url there.
 */
package im.xinda.youdu.ui.fragment

import android.graphics.Bitmap
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import im.xinda.youdu.ui.web.YDWebView

/**
 * onCreateWindow 时使用
 */
class WorkFragmentYDWebChromeClientOnCreateWindowClosure(fragment: WorkFragment) : WebViewClient() {
    private val fragment: WorkFragment
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        val index = fragment.viewPager!!.currentItem + 1
        // check if the index is the tail.
        if (fragment.webViews!!.size > index) {
            // 如果是中间的WebView，那么先删除，再添加
            var temp: YDWebView
            // E.g. currentItem 0 with three views: index is 1, so two views are popped and
            // destroyed.
            do {
                temp = fragment.webViews!!.pop()
                temp.removeAllViews()
                temp.destroy()
            } while (fragment.webViews!!.size > index)
        }
        // viewPager 的页面过时时刷新adapter
        if (fragment.webViews!!.size <= index) {
            val mWebView = fragment.newWebView()
            fragment.webViews!!.add(mWebView)
            fragment.pagerAdapter!!.notifyDataSetChanged()
            fragment.viewPager!!.adapter = fragment.pagerAdapter
            fragment.viewPager!!.setCurrentItem(fragment.pagerAdapter!!.count - 1, true)
            if (url != null) {
                mWebView.loadUrl(url)
                mWebView.reload()
            }
        }
        super.onPageStarted(view, url, favicon)
    }

    init {
        this.fragment = fragment
    }
}
