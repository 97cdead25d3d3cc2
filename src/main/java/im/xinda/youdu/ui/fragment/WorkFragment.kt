/*
 * Runs the workbench tab, which has two modes. One is a list of shortcut, system and enterprise
 * apps in a RecyclerView behind a SlidingLayout. The other is a stack of web views paged in a
 * NonSlideViewPager, used when an HTML app is set. Notification handlers are registered in
 * onCreateView and cleared in onDestroyView; they refresh the banner, the shortcuts and the HTML
 * app, and a non-null HTML app swaps the list for the pager. Pages call native features through
 * the InteractWebImplCall overrides, and answers go back through ydWebImpl or injected javascript:
 * URLs. The current page is always webViews at the pager's current item, and the progress bar
 * width follows an animator fed by the chrome client.
 */
package im.xinda.youdu.ui.fragment

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

import com.alibaba.fastjson.JSONObject
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.export.external.interfaces.JsPromptResult
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.DownloadListener
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.zhihu.matisse.Matisse

import im.xinda.youdu.sdk.YouduSDK
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.item.AppInfo
import im.xinda.youdu.sdk.item.AppNotice
import im.xinda.youdu.sdk.item.Banner
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.notification.NotificationCenter
import im.xinda.youdu.sdk.lib.notification.NotificationHandler
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.lib.task.TaskWrapper
import im.xinda.youdu.sdk.lib.utils.DeviceUtils
import im.xinda.youdu.sdk.lib.utils.FileUtils
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.sdk.loader.ImageLoader
import im.xinda.youdu.sdk.model.UIModel
import im.xinda.youdu.sdk.utils.TaskCallback
import im.xinda.youdu.sdk.utils.TimeUtils
import im.xinda.youdu.sdk.utils.UiUtils
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.activities.ChatActivity
import im.xinda.youdu.ui.activities.MainActivity
import im.xinda.youdu.ui.adapter.WorkAdapter
import im.xinda.youdu.ui.config.PackageConfig
import im.xinda.youdu.ui.dialog.ConfirmDialog
import im.xinda.youdu.ui.dialog.DialogButtonClick
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.dialog.MaterialDialog
import im.xinda.youdu.ui.dialog.TextDialog
import im.xinda.youdu.ui.observer.LocationObserver
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.presenter.PermissionPresenter
import im.xinda.youdu.ui.web.InteractWebImplCall
import im.xinda.youdu.ui.web.YDWebImpl
import im.xinda.youdu.ui.web.YDWebSettings
import im.xinda.youdu.ui.web.YDWebView
import im.xinda.youdu.ui.widget.ColorGradButton
import im.xinda.youdu.ui.widget.NonSlideViewPager

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Stack
import java.util.concurrent.atomic.AtomicReference

import lib.homhomlib.design.SlidingLayout

class WorkFragment : Fragment(), InteractWebImplCall, SlidingLayout.SlidingListener {

    //view
    var viewPager: NonSlideViewPager? = null
        private set
    private var recyclerView: RecyclerView? = null
    private var slidingLayout: SlidingLayout? = null
    private var btnReload: Button? = null
    /**
     * Label inside the error page; this class only holds the reference and never writes to it.
     */
    var errorCode: TextView? = null
    private var backgroundMainLl: LinearLayout? = null
    var pagerAdapter: PagerAdapter? = null
        private set

    //vavlue or data
    var isEdit: Boolean = false
        private set
    /**
     * When false, onCreateOptionsMenu stops after the toolbar setup, so no vote, custom or "more"
     * menu is inflated. It is cleared by the page through enableMenu or by a URL containing
     * hideydmenu=1 in loadUrl.
     */
    private var enableMenu: Boolean = false
    /**
     * When true and the menu is enabled, the vote menu wins over both a custom title and the
     * "more" menu.
     */
    private var isVoteMainPage: Boolean = false
    /**
     * Allows the "more" menu only when the current URL has no custom title.
     */
    private var showMenu = true
    /**
     * Filled in onAttach by casting the host activity, so any host that does not implement the
     * interface makes attach throw ClassCastException.
     */
    private var h5ProgressbarListener: h5ProgressBarListener? = null

    private var entBackgroundTV: TextView? = null
    private var workAdapter: WorkAdapter? = null
    /**
     * Time in milliseconds of the last shortcut refresh started by onAppChange; it limits those
     * refreshes to one per 20 seconds.
     */
    private var lastRefresh: Long = 0
    /**
     * True from onPageStarted until onPageFinished of the same client.
     */
    private var loading: Boolean = false

    /**
     * Set by either onReceivedError overload and reset at each page start; onPageFinished reads it
     * to decide between hiding the error view and probing the page body.
     */
    var loadFailure = false
    /**
     * Error code from the most recent onReceivedError; the newer overload only updates it on API
     * 23 and above.
     */
    var code = 0
    /**
     * 当前webview WebView 创建一个Javascript Bridge，可以使网页中的Javascript调用本地app的方法
     */
    private var javaNative: JavaNative? = null
    /**
     * 有度定制的Javascript Bridge
     */
    var ydWebImpl: YDWebImpl? = null
    /**
     * 记录各webview的自定义标题
     */
    private val webCustomMenu = HashMap<String, String>()
    /** 多个WebView  */
    val webViews = Stack<YDWebView>()
    /**
     * One client, chrome client and download listener are shared by every web view built through
     * setWebSettings, so their state (such as showingDialog) is common to all pages.
     */
    private  val ydWebViewClient: YDWebViewClient = YDWebViewClient()
    private  val ydWebChromeClient: YDWebChromeClient = YDWebChromeClient()
    private  val ydWebViewDownLoadListener: YDWebViewDownLoadListener = YDWebViewDownLoadListener()

    /**
     * Reset to 0 only by hideProgressTask; setProgressbar refuses values that are not above it.
     */
    private var animateProgress: Int = 0 // 当前实际进度 （防止抖动的动画效果）
    /**
     * Stays at the last reported value after a page finishes; initProgress must reset it before
     * the bar can run again for the next navigation.
     */
    private var nowProgress: Int = 0//当前接口返回进度
    /**
     * A single animator reused for every update; each setProgressbar call retargets it from
     * animateProgress to the new value and restarts it.
     */
    private val valueAnimator = ValueAnimator()//webview进度条增强


    /**
     * Multi-URI chooser callback from onShowFileChooser; answered once in setFileChooserCallBack
     * and then cleared.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Single-URI chooser callback from openFileChooser; also answered once and cleared.
     */
    private var filePathCallback1: ValueCallback<Uri>? = null
    /**
     * URIs gathered by onActivityResult or the chooser dialog. setFileChooserCallBack hands them
     * to whichever chooser callback is pending.
     */
    private var fileUris = emptyArray<Uri>()

    /**
     * Returns the host activity with !!, so any use of context before attach or after detach
     * throws NullPointerException.
     */
    override fun getContext(): Context {
        return activity!!
    }

    /**
     * Used by startCamera. Permission request 3 launches the camera with result code 4, and
     * request 7 launches video capture with result code 5. onActivityResult turns both results
     * into fileUris for a pending chooser.
     */
    private val permissionListener = object : PermissionPresenter.PermissionListener() {
        override fun getActivity(): BaseActivity {
            // The activity comes from the SDK's current-activity lookup rather than this fragment,
            // and must be a BaseActivity.
            return YouduSDK.currentActivity() as BaseActivity
        }

        override fun onPermissionsGranted(requestCode: Int, isAsk: Boolean) {
            when (requestCode) {
                3 -> {
                    // The file name is kept in a static on ChatActivity so that onActivityResult
                    // (codes 4 and 18) can rebuild the photo path under SYSTEM_ALBUM_PATH.
                    ChatActivity.cameraName = "IMG_" + System.currentTimeMillis() + ".jpg"
                    ActivityDispatcher.gotoCamera(context, ChatActivity.cameraName, 4)
                }

                7 ->  ActivityDispatcher.gotoVideoCapture(context, 5)
            }
        }
    }

    /**
     * Built on the first observerLocation call and reused afterwards, so the systemCallback flag
     * from that first call is the one the listener keeps.
     */
    private var locationPermissionListener: PermissionPresenter.PermissionListener? = null

    //menu相关
    private var isShowCustomMenu: Boolean = false
    /**
     * These three flags are set from the page through enableToolbar, enableHome and enableGoBack.
     * onCreateOptionsMenu reads them after each invalidation.
     */
    private var enableToolbar = true
    private var enableHome = true
    private var enableGoback = true

    /**
     * Error page overlay: JavaNative.getSource makes it visible, and onPageFinished hides it after
     * a successful load.
     */
    internal var errorView: FrameLayout? = null
        private set

    /**
     * Throws NullPointerException when no web view is current, for example before init or when the
     * stack is empty.
     */
    override fun getActivityCurrentWebView(): WebView =
        currentWebView!!

    /**
     * Resets animateProgress to 0 so the next load animates from zero. stopProgressbar posts it
     * with an 80 ms delay, and showProgressbar removes it, so a load that starts within that
     * window keeps the bar visible.
     */
    private val hideProgressTask = TaskWrapper(object:Task(){
        override fun run() {
            animateProgress = 0
            parentActivity().progressbar.visibility = View.GONE
        }
    })

    internal var mobserver: LocationObserver? = null
    var onceLocation: Boolean = true
    /**
     * Saved by observerLocation so the delayed re-check after request 8 in onActivityResult can
     * call it again with the same flag.
     */
    var detectMockLocation:Boolean = false

    /**
     * Stores the title under the current URL, then invalidates the menu so onCreateOptionsMenu
     * shows it as a text button.
     */
    override fun setMenuName(menuName: String) {
        webCustomMenu.put(currentWebView!!.url, menuName)
        activity!!.invalidateOptionsMenu()
    }

    override fun onUploadImage(path: String, reduceQuality: Boolean) {
        // The quality flag is passed inverted (!reduceQuality). The web view is looked up when the
        // upload finishes, so the result goes to whichever page is current then, and it is dropped
        // if none is.
        YDApiClient.getModelManager().msgModel.uploadImageOnly(path, !reduceQuality) { pair ->
            val webView = currentWebView ?: return@uploadImageOnly
            ydWebImpl!!.onUploadResult(webView, path, kotlin.Pair(pair.first, pair.second))
        }
    }

    override fun observerLocation(detectMock: Boolean) {
        // checkLocationForUser answers true without a dialog whenever the current page has a host,
        // so a false result here means there is no web view or no host, and the page gets a null
        // location.
        checkLocationForUser { appAllow ->
            if (appAllow) {
                observerLocation(false ,detectMock)
            }else{
                ydWebImpl!!.onLocationResult(currentWebView, null)
            }
        }
    }

    override fun enableMenu(enable: Boolean) {
        enableMenu = enable
        activity?.invalidateOptionsMenu()
    }

    /**
     * Asks for the camera permission with request code 3. If granted, it opens the capture
     * activity with request code 2; on denial, or a "never ask again" denial, the page gets a null
     * scan result.
     */
    override fun scanQRCode(needResult: Boolean) {
        PermissionPresenter.checkPermission(object : PermissionPresenter.PermissionListener() {
            override fun getActivity(): BaseActivity {
                return context as BaseActivity
            }

            override fun onPermissionsGranted(requestCode: Int, isAsk: Boolean) {
                super.onPermissionsGranted(requestCode, isAsk)
                if (requestCode == 3) {
                    ActivityDispatcher.gotoCaptureActivity(context as Activity, 2, needResult)
                }
            }

            override fun onPermissionDenied(requestCode: Int) {
                ydWebImpl!!.onScanQRCodeResult(currentWebView, null)
            }

            override fun onPermissionsDeniedNeverAskAgain(activity: BaseActivity, requestCode: Int, deniedPermissions: Array<String>) {
                super.onPermissionsDeniedNeverAskAgain(activity, requestCode, deniedPermissions)
                ydWebImpl!!.onScanQRCodeResult(currentWebView, null)
            }
        }, PermissionPresenter.permissionsCamera, 3)
    }

    fun checkLocationForUser(callback: TaskCallback<Boolean>) {
        checkPermissionForUser(R.string.location_auth, R.string.fs_location_auth_content, callback)
    }

    /**
     * Answers false when there is no current web view or its URL yields an empty host. For the
     * location title it answers true at once with no dialog. For any other title it shows a
     * non-cancelable confirm dialog naming the host, and the click closure delivers the answer.
     */
    fun checkPermissionForUser(titleId: Int, contentId: Int, callback: TaskCallback<Boolean>) {
        val currentWebView = currentWebView
        if (currentWebView == null) {
            callback.onFinished(false)
            return
        }

        val url = currentWebView.url
        val host = Utils.getHost(url)
        if (StringUtils.isEmptyOrNull(host)) {
            callback.onFinished(false)
            return
        }

        if (titleId != R.string.location_auth) {
            val dialog: MaterialDialog = TextDialog(context)
                    .setContent(getString(contentId, host))
                    .setTitle(getString(titleId))
                    .setFirstButtonHint(true)
                    .setFirstButton(getString(R.string.confirm))
                    .setSecondButton(getString(R.string.cancel))
                    .setDialogButtonClick(WorkFragmentCheckPermissionForUserDialogClosure(callback, this))
            dialog.setCancelable(false)
            dialog.show()
        } else {
            callback.onFinished(true)
        }
    }


    /**
     * Bridge exposed as java_native; onPageFinished injects a script that sends the body HTML here
     * after a failed load.
     */
    inner class JavaNative {
        @JavascriptInterface
        fun getSource(str: String) {
            // JavaScript interface methods run off the main thread, so both the error-view change
            // and the source handling are posted to the main executor, in that order.
            TaskManager.getMainExecutor().post(object : Task() {
                override fun run() {
                    errorView!!.visibility = View.VISIBLE
                }
            })
            TaskManager.getMainExecutor().post( WorkFragmentJavaNativeGetSourceClosure(this@WorkFragment, str))
        }
    }

    fun parentActivity(): BaseActivity {
        return activity as BaseActivity
    }

    /**
     * Checks the location permission with request code 8. onActivityResult handles code 8 by
     * re-checking after 500 ms and calling back here with systemCallback set to true.
     */
    fun observerLocation(systemCallback: Boolean, detectMock: Boolean) {
        detectMockLocation = detectMock
        if (locationPermissionListener == null) {
            locationPermissionListener = WorkFragmentObserverLocationClosure2(this, systemCallback)
        }


        PermissionPresenter.checkPermission(locationPermissionListener, PermissionPresenter.permissionsAMapLocation, 8, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registers the annotated handler methods before the fetches below, so notifications that
        // follow those fetches can reach this fragment.
        NotificationCenter.scanHandlers(this)
        this.setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.work2, container, false)
        slidingLayout = view.findViewById(R.id.slidingLayout)
        slidingLayout!!.setSlidingListener(this)
        backgroundMainLl = slidingLayout!!.backgroundView.findViewById(R.id.main_ll)
        entBackgroundTV = slidingLayout!!.backgroundView.findViewById(R.id.tvEntName)
        entBackgroundTV!!.text = YDApiClient.getModelManager().orgModel.enterpriseName

        workAdapter = WorkAdapter(activity!! as Context, null, null)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.adapter = workAdapter
        viewPager = view.findViewById(R.id.viewPager)
        errorView = view.findViewById(R.id.html_errorPageFL)//找到异常问题界面
        errorCode = view.findViewById(R.id.html_error_code)//找到错误code ids
        btnReload = view.findViewById(R.id.html_btnReload)
        // The reload button always acts on the current web view and does nothing when the stack is
        // empty.
        btnReload!!.setOnClickListener {
            if (currentWebView != null)
                currentWebView!!.reload()
        }
        // Pages are the web views themselves: instantiateItem adds the stacked view directly to
        // the pager and returns it as the page key, and destroyItem removes it.
        pagerAdapter = object : PagerAdapter() {
            override fun getCount(): Int {
                return webViews.size
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                viewPager!!.removeView(obj as View)
            }

            override fun instantiateItem(container: View, position: Int): Any {
                val view = webViews.get(position)
                viewPager!!.addView(view)
                return view
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                return view === obj
            }
        }
        viewPager!!.adapter = pagerAdapter
        // Up to 20 pages on each side stay attached, so earlier web views in the stack are not
        // torn down while a deeper page is shown.
        viewPager!!.offscreenPageLimit = 20
        // These three requests only start fetches; banner and HTML app results arrive through the
        // notification handlers below.
        fetchBanner()
        fetchShortcuts()
        fetchfindHtmlApp()

        //设置轻应用的角标
        (activity as MainActivity).setUnread(MainActivity.INDICATOR.INDICATOR_WORK.ordinal, UIModel.countAppOrHtml())

        //初始化进度条颜色
        (activity as MainActivity).progressbar.setProgressDrawable((activity as MainActivity).drawableOf(R.color.logo_blue))
        (activity as MainActivity).progressbar.setSecondaryProgress(0)
        (activity as MainActivity).progressbar.setBackgroundColor(Color.argb(0, 0, 0, 0))
        // Before returning, the work-tab badge is set from UIModel.countAppOrHtml(), and the
        // progress bar gets a logo-blue drawable on a transparent background.
        return view
    }

    @NotificationHandler(name = "kNotificationLoginWithTokenSuccess")
    private fun onLoginTokenSucc(gid: Long) {
        // Shortcuts are fetched again once a token login succeeds.
        fetchShortcuts()
    }

    /**
     * 手机的返回键监听
     */
    fun goBack() {
        //先判断是否全屏,如果是则关闭全屏
        if (ydWebChromeClient != null && ydWebChromeClient.canGoBack()) {
            // A custom (full-screen) view is closed first, and nothing else happens on that press.
            ydWebChromeClient.onHideCustomView()
            return
        }
        val size = webViews.size
        // Clamps the pager index to the stack's last index. The stack must not be empty, or the
        // lookup below fails.
        val pos = Math.min(size - 1, viewPager!!.currentItem)
        //如果当前webView不是首页或者后退了回到首页,则关闭当前界面显示上一个界面
        val webView = webViews[pos]
        if (webView.canGoBack()) {
            // In-page history is used first, but only when getGoBackSteps finds an earlier entry;
            // a 0 result falls through to closing the page.
            val step = getGoBackSteps(webView)
            if (step < 0) {
                webView.goBackOrForward(step)
                return
            }
        }
        // Moves the pager to the previous page, then pops and destroys every web view from pos
        // upward. For example, with 3 views and pos 2, one view is popped and the pager shows
        // index 1.
        if (pos > 0) {
            viewPager!!.setCurrentItem(pos - 1, true)
            while (webViews.size > pos) {
                val needDelete = webViews.pop()
                needDelete.stopLoading()
                needDelete.removeAllViews()
                needDelete.destroy()
            }
            pagerAdapter!!.notifyDataSetChanged()
        }
        activity?.invalidateOptionsMenu()
    }

    /**
     * Walks back from the entry before the current one and stops at the nearest entry whose URL
     * starts with its original URL, skipping entries that fail that test. For example, with
     * currentIndex 3, entry 2 failing and entry 1 matching, i ends at 1 and the result is -2.
     */
    fun getGoBackSteps(webView: YDWebView): Int {
        val webBackForwardList = webView.copyBackForwardList()
        var i: Int
        i = webBackForwardList.currentIndex - 1
        while (i >= 0) {
            val webHistoryItem = webBackForwardList.getItemAtIndex(i)
            val url = webHistoryItem.url
            val origin = webHistoryItem.originalUrl
            if (url.startsWith(origin)) {
                break
            }
            i--
        }
        // If no entry matches, i ends at -1 and the method returns 0, meaning "no in-page back
        // step".
        return i.takeIf { it >= 0 }?.run { i - webBackForwardList.currentIndex } ?: 0
    }

    /**
     * Type 1 adds a cancel button (confirm); type 0 has only the OK button (alert). The title
     * argument is not used, and the dialog title is always empty. Any button other than
     * "determine" cancels the JsResult.
     */
    fun showJsDialog(type: Int, title: String, content: String, result: JsResult) {
        val dialog: MaterialDialog = TextDialog(context)
                .setContent(content)
                .setTitle("")
                .setFirstButton(getString(R.string.determine))
                .setDialogButtonClick(object : DialogButtonClick { override fun onClick(buttonName: String) {
                    if (buttonName == getString(R.string.determine)) {
                        result.confirm()
                    } else {
                        result.cancel()
                    }
                } })
        if (type == 1) {
            dialog.setSecondButton(getString(R.string.cancel))
        }
        // Touching outside does not close the dialog, so the JsResult is always settled through a
        // button.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Clearing nowProgress lets setProgressbar accept the new navigation's values; without it, a
     * finished page's 100 would block them.
     */
    fun initProgress(){
        nowProgress = 0
    }
    fun showProgressbar() {
        // Cancels a pending hide so a new load that starts just after the last one finished keeps
        // the bar visible.
        TaskManager.getMainExecutor().remove(hideProgressTask as Runnable)
        updateProgressbar(0)
        (activity as BaseActivity).progressbar.visibility = View.VISIBLE
    }
    fun stopProgressbar() {
        TaskManager.getMainExecutor().postDelayed(hideProgressTask, 80)
    }

    /**
     * webview进度条提升
     */
    fun setProgressbar(progress: Int) {
        // Values that are not strictly higher than both counters are ignored. For example, with
        // nowProgress 60, a report of 40 does nothing.
        if (progress <= nowProgress || progress <= animateProgress) {
            return
        }
        val progressbar = (activity as BaseActivity).progressbar
        // A hidden bar is only reshown when both counters are 0, which means hideProgressTask has
        // run and initProgress has reset nowProgress.
        if (progressbar.visibility == View.GONE) {
            if (animateProgress != 0 || nowProgress != 0) {
                return
            }
            showProgressbar()
        }

        nowProgress = progress
        // Animates from the value on screen to the new target over 300 ms.
        valueAnimator.setIntValues(animateProgress, progress)
        valueAnimator.setDuration(300)//动画持续时间毫秒
        valueAnimator.addUpdateListener {
            val animatedValue = valueAnimator.animatedValue as Int
            // Skips frames whose value has not changed, so the width is set only on real changes.
            if (animatedValue == animateProgress) {
                return@addUpdateListener
            }


            animateProgress = animatedValue
            updateProgressbar(animatedValue)
            // Reaching 100 schedules the delayed hide.
            if (animateProgress == 100) {
                stopProgressbar()
            }
        }
        valueAnimator.start()
    }

    /**
     * The bar's width is the device width times progress / 100, using integer maths. For example,
     * 1080 px at 45 gives 486 px. It needs a MainActivity host whose bar sits in a RelativeLayout.
     */
    private fun updateProgressbar(progress: Int) {
        val layoutParams = (activity as MainActivity).progressbar.layoutParams as RelativeLayout.LayoutParams
        layoutParams.width = Utils.getDeviceWidth(context) * progress / 100
        (activity as MainActivity).progressbar.layoutParams = layoutParams
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Any host not implementing h5ProgressBarListener fails here with a cast error.
        this.h5ProgressbarListener = activity as h5ProgressBarListener
    }


    /**
     * Only the current web view is emptied and destroyed here; the handler clearing pairs with
     * scanHandlers in onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (currentWebView != null) {
            currentWebView!!.removeAllViews()
        }
        if (currentWebView != null) {
            currentWebView!!.destroy()
        }
        NotificationCenter.clearHandlers(this)
    }

    override fun onSlidingStateChange(view: View, state: Int) {}

    override fun onSlidingChangePointer(view: View, pointerId: Int) {}

    /**
     * The background content starts moving down only after the pull passes 85 dp. For example, if
     * 85 dp is 255 px, a delta of 300 gives a top margin of 45.
     */
    override fun onSlidingOffset(view: View, delta: Float) {
        val layoutParams = backgroundMainLl!!.layoutParams as LinearLayout.LayoutParams
        if (delta >= Utils.dip2px(context, 85f)) {
            layoutParams.topMargin = (delta - Utils.dip2px(context, 85f)).toInt()
        } else {
            layoutParams.topMargin = 0
        }
        backgroundMainLl!!.layoutParams = layoutParams
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            R.id.action_edit -> {
                // The edit action is ignored while the adapter reports a floating item.
                if (!workAdapter!!.getHasItemFloat())
                    (activity as MainActivity).onWorkFragmentAction(false)
            }
            //返回键
            android.R.id.home -> {
                // The home arrow goes back when possible and always consumes the event.
                if (canGoBack()) {
                    goBack()
                }
                activity?.invalidateOptionsMenu()
                return true
            }
            //主页按钮
            R.id.menu_home -> {
                // Repeats goBack until nothing is left to go back to. It stops early once a press
                // leaves the pager index unchanged, which happens after an in-page history step on
                // the first page.
                while (canGoBack()) {
                    val before = viewPager!!.currentItem
                    goBack()
                    if (viewPager!!.currentItem == before) break
                }
                activity?.invalidateOptionsMenu()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Web menus are built only while a current web view is visible; otherwise only the
        // superclass menu is added.
        if (currentWebView != null && currentWebView!!.visibility == View.VISIBLE) {
            // With the toolbar enabled, the nav menu and title are shown, and the back icon and
            // home item follow enableGoback and enableHome. With it disabled, the action bar is
            // hidden.
            if (enableToolbar) {
                //轻应用不为空，并且不进行自定义设置时
                inflater.inflate(R.menu.menu_web_nav, menu)
                (activity as MainActivity).setToolbar(getString(R.string.workbench), if (this.enableGoback) BaseActivity.NavigationIcon.BACK else BaseActivity.NavigationIcon.NONE)
                parentActivity().supportActionBar?.show()// 恢复主页面时，webview设置为显示，webmenu的显示就需要为true
                menu.findItem(R.id.menu_home).isVisible = this.enableHome
            } else {
                (activity as MainActivity).supportActionBar?.hide()
            }

            if (!enableMenu) {
                super.onCreateOptionsMenu(menu, inflater)
                return
            }
            //缺陷：当前方案有遍历一次menu_web_nav，有遍历一次menu_confirm
            this.isShowCustomMenu = false
            // Priority order: vote menu, then a custom title from webCustomMenu, then the "more"
            // menu when showMenu is true.
            if (isVoteMainPage) {
                inflater.inflate(R.menu.menu_vote, menu)
            } else {
                val webViewTitle = if (currentWebView != null) webCustomMenu[currentWebView!!.url] else null
                if (!StringUtils.isEmptyOrNull(webViewTitle)) {
                    this.isShowCustomMenu = true
                    inflater.inflate(R.menu.menu_confirm, menu)
                    val textButton = menu.findItem(R.id.actionSend).actionView.findViewById<ColorGradButton>(R.id.toolbar_text_button)
                    textButton.isEnabled = true
                    // A click sends the button's current text to the page through
                    // ydWebImpl.onMenuClick; nothing happens if the bridge is not yet built.
                    textButton.setOnClickListener { view ->
                        val button = view as ColorGradButton
                        if (ydWebImpl != null)
                            ydWebImpl!!.onMenuClick(currentWebView!!, button.text.toString())
                    }
                    textButton.text = webViewTitle
                } else if (showMenu) {
                    inflater.inflate(R.menu.menu_more, menu)
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The first two names become the first and second buttons, and any further names are ignored;
     * with none, the dialog has no set buttons. The dialog cannot be cancelled by back.
     */
    fun showConfirmDialog(content: String,
                          dialogButtonClick: DialogButtonClick,
                          vararg buttonNames: String) {
        val dialog: MaterialDialog = TextDialog(activity)
                .setContent(content)
                .setDialogButtonClick(dialogButtonClick)

        if (buttonNames.size > 0) {
            dialog.setFirstButton(buttonNames[0])
        }
        if (buttonNames.size > 1) {
            dialog.setSecondButton(buttonNames[1])
        }
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Banner
     */
    private fun fetchBanner() {
        YDApiClient.getModelManager().collectionModel.getCompanyBanner()
    }

    /**
     * 获取快捷应用
     */
    private fun fetchShortcuts() {
        // The callback refreshes the adapter lists and then drops the cached head image for each
        // shortcut's appId, so icons are loaded again.
        YDApiClient.getModelManager().collectionModel.fetchShortCuts{ list ->
            updateForShortcuts(list)
            list?.forEach { info ->
                //去除所有的缓存
                ImageLoader.getInstance().removeHead(info.appId)
            }
        }
    }

    private fun fetchfindHtmlApp() {
        YDApiClient.getModelManager().collectionModel.findHtmlApp()
    }

    /**
     * 从datas中移除已在appInfos中的应用
     */
    private fun removeIfIn(appInfos: List<AppInfo>?, datas: ArrayList<AppInfo>) {
        if (appInfos != null) {
            // Iterates in reverse so removeAt does not shift indices not yet visited. For example,
            // removing index 3 of 5 leaves indices 0–2 as they were.
            for (i in datas.indices.reversed()) {
                if (UIModel.findAppInfo(appInfos, datas[i].appId) != null) {
                    datas.removeAt(i)
                }
            }
        }
    }

    /**
     * Shortcuts are copied into the adapter, and the system and enterprise lists get every app
     * except those already shown as shortcuts. Each adapter call is guarded because this can run
     * before onCreateView.
     */
    private fun updateForShortcuts(appInfos: List<AppInfo>?) {
        if (workAdapter != null)
            workAdapter!!.setShortcutAppInfos(if(appInfos!=null) ArrayList(appInfos) else null)
        val pair = UIModel.spiltToSystemAndEntAppInfos(YDApiClient.getModelManager().collectionModel.appInfos)

        removeIfIn(appInfos, pair.first)
        removeIfIn(appInfos, pair.second)
        if (workAdapter != null)
            workAdapter!!.setSystemAppInfos(pair.first)
        if (workAdapter != null)
            workAdapter!!.setEntAppInfos(pair.second)
        if (workAdapter != null)
            workAdapter!!.notifyDataSetChanged()
    }

    /**
     * Leaving edit mode saves the adapter's shortcut list through resetShortcuts. Edit mode also
     * hides the sliding background view.
     */
    fun onAction(edit: Boolean) {
        if (workAdapter == null) {
            return
        }

        isEdit = edit
        if (!isEdit) {
            YDApiClient.getModelManager().collectionModel.resetShortcuts(workAdapter!!.getShortcutAppInfos())
        }
        this.slidingLayout!!.backgroundView.visibility = if (isEdit) View.GONE else View.VISIBLE
        if (workAdapter != null) {
            workAdapter!!.setMode(edit)
        }
    }

    /** 修改标题  */
    @NotificationHandler(name = "kGetEnterpriseName")
    private fun resetTitle(enterpriseName: String) {
        if (entBackgroundTV != null) {
            entBackgroundTV!!.text = enterpriseName
        }
    }

    @NotificationHandler(name = "kFetchCompanyBanner")
    private fun onBanner(banner: Banner?) {
        // A null banner is still passed to the adapter, but the hide flag is left as it was. The
        // package config's hide setting wins over the banner's own show flag.
        if (workAdapter != null) workAdapter!!.setBanner(banner)
        if (banner != null) {
            //渠道隐藏优先级最高
            if (PackageConfig.isHideBanner()) {
                if (workAdapter != null) workAdapter!!.setHideBanner(true)
            } else {
                if (workAdapter != null) workAdapter!!.setHideBanner(!banner.show())
            }
        }
        if (workAdapter != null) workAdapter!!.notifyDataSetChanged()
    }

    @NotificationHandler(name = "kNotificationAppInfoListUpdated")
    private fun onAppChange() {
        // Throttles refreshes. For example, updates 5 s and 15 s after a refresh are ignored, and
        // one at 25 s refreshes again.
        if (System.currentTimeMillis() - lastRefresh > 20 * 1000) {
            fetchShortcuts()
            lastRefresh = System.currentTimeMillis()
        }
    }

    /**
     * WebView部分逻辑
     */
    fun init(url: String) {
        // Pushes a new web view onto the stack and refreshes the pager before the URL is loaded.
        webViews.add(newWebView())
        pagerAdapter!!.notifyDataSetChanged()
        load(url)
    }

    internal fun newWebView(): YDWebView {
        val ydWebView = YDWebView(parentActivity())

        setWebSettings(ydWebView)
        return ydWebView
    }

    fun setWebSettings(webview: WebView) {
        // Every web view set up here gets the shared clients and both bridges (java_native and
        // youdu), and is registered for the context menu.
        YDWebSettings.initialize(parentActivity(), webview.settings)
        webview.webViewClient = ydWebViewClient
        webview.setDownloadListener(ydWebViewDownLoadListener)
        webview.webChromeClient = ydWebChromeClient
        if (javaNative == null) {
            javaNative = JavaNative()
        }
        if (ydWebImpl == null) {
            ydWebImpl = YDWebImpl(this)
        }
        webview.addJavascriptInterface(this.javaNative, "java_native")
        webview.addJavascriptInterface(this.ydWebImpl, "youdu")
        registerForContextMenu(webview)
    }

    fun load(url: String) {
        // Loading is handed to a closure on the global (background) executor rather than done
        // inline.
        TaskManager.getGlobalExecutor().post(WorkFragmentLoadClosure(url, this))
    }

    fun loadUrl(url: String?) {
        if (url == null) return

        // A URL containing hideydmenu=1 turns the menu off, but only while it is still on.
        if (enableMenu && url.contains("hideydmenu=1")) {
            enableMenu(false)
        }

        // The URL always goes to the current web view, whichever view asked for it.
        if (currentWebView != null)
            currentWebView!!.loadUrl(url)
    }

    /**
     * 当轻应用的URL发送变化时
     */
    @NotificationHandler(name = "kNotificationHtmlAppUpdated")
    private fun onHtmlChange(htmlAppInfo: AppInfo?) {
        // A null app pauses the current page and shows the app list; a non-null app resumes it,
        // shows the pager and loads the app's normalized URL in the background.
        if (htmlAppInfo == null) {
            if (this.currentWebView != null)
                this.currentWebView!!.onPause()
            this.viewPager!!.visibility = View.GONE
            this.slidingLayout!!.visibility = View.VISIBLE
        } else {
            var url = htmlAppInfo!!.url

            if (this.currentWebView != null)
                this.currentWebView!!.onResume()
            this.viewPager!!.visibility = View.VISIBLE
            this.slidingLayout!!.visibility = View.GONE
                url = Utils.toFullUrl(url)
                url = Utils.processUrl(url, 0)
                TaskManager.getGlobalExecutor().post(WorkFragmentOnHtmlChangeClosure(AtomicReference(url), this))

            //如果当前新打开了一个页面，然后再去切换轻应用，就回到本轻应用的首页
            if (this.currentWebView != null)
                // One second later the current page's history is cleared, so back navigation does
                // not return to the previous app's pages.
                this.currentWebView!!.postDelayed({
                    if (this.currentWebView == null) return@postDelayed
                    this.currentWebView!!.clearHistory()
                }, 1000)
        }
    }

    @NotificationHandler(name = "SHORTCUT_CHANGED")
    private fun onFetchShortcutInfos(infos: List<AppInfo>?, user: Boolean) {
        // Changes flagged as made by the user are skipped; only the others refresh the adapter
        // lists.
        if (user)
            return

        updateForShortcuts(infos)
    }

    @NotificationHandler(name = "kSaveNewAppNotification")
    private fun onSaveNewAppNotification(newIds: Set<String>) {
        // The set of new IDs is not read; the adapter is only redrawn.
        if (workAdapter != null) {
            workAdapter!!.notifyDataSetChanged()
        }
    }

    @NotificationHandler(name = "APP_NOTICES_CHANGES")
    fun onNoticeChange(notices: List<AppNotice>) {
        if (workAdapter != null) {
            workAdapter!!.notifyDataSetChanged()
        }
        //接收到新通知，就清除菜单默认提醒蓝点
        activity?.invalidateOptionsMenu()
    }

    interface h5ProgressBarListener

    /**
     * Becoming visible clears the collection model's new-installed flag.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            YDApiClient.getModelManager().collectionModel.setNewInstalled(false)
        }
    }

    /**
     * Each of these setters stores its flag and invalidates the menu so onCreateOptionsMenu
     * applies it.
     */
    override fun enableToolbar(enable: Boolean) {
        enableToolbar = enable
        activity?.invalidateOptionsMenu()
    }

    override fun enableHome(enable: Boolean) {
        enableHome = enable
        activity?.invalidateOptionsMenu()
    }

    override fun enableGoBack(enable: Boolean) {
        enableGoback = enable
        activity?.invalidateOptionsMenu()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request 8 re-checks the location permission after 500 ms. If it is granted, location
        // runs with systemCallback true; otherwise the page gets a null location.
        if (requestCode == 8) {
            TaskManager.getMainExecutor().postDelayed(object :Task(){
                override fun run() {
                    if (PermissionPresenter.checkSelfPermissions(context, PermissionPresenter.permissionsAMapLocation)) {
                        observerLocation(true, detectMockLocation)
                    } else {
                        if (ydWebImpl != null) {
                            ydWebImpl!!.onLocationResult(currentWebView, null)
                        }
                    }
                }
            }, 500)

        } else if (requestCode == 49374) {

            // For request 49374, an OK result with no "content" extra becomes an empty string and
            // any other result code stays null, so the page can tell "cancelled" from "empty".
            var content: String? = null
            if (resultCode == Activity.RESULT_OK) {
                content = data!!.getStringExtra("content")
                if (content == null) {
                    content = ""
                }
            }
            if (ydWebImpl != null) {
                ydWebImpl!!.onScanQRCodeResult(currentWebView, content)
            }
        } else {
            // Codes 1, 2, 4 and 5 fill fileUris for the file chooser; 9 and 7 go to the bridge; 16
            // to 19 upload to session space or net disk; 100 and 102 are handled by background
            // closures.
            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                val size = data!!.getIntExtra("pathSize", 0)
                // Paths come from the extras path0 to path(N-1), where N is pathSize.
                fileUris = Array(size) { it -> Uri.fromFile(File(data.getStringExtra("path" + it))) }
                setFileChooserCallBack()
            } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
                val mSelected = Matisse.obtainResult(data)
                fileUris = mSelected.toTypedArray()
                setFileChooserCallBack()
            } else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
                val path = FileUtils.SYSTEM_ALBUM_PATH + "/" + ChatActivity.cameraName
                fileUris = arrayOf(Uri.fromFile(File(path)))
                setFileChooserCallBack()
            } else if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
                val path = data!!.getStringExtra("videoPath")
                fileUris = arrayOf(Uri.fromFile(File(path)))
                setFileChooserCallBack()
            } else if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
                val id = data!!.getStringExtra("fileId")
                val name = data.getStringExtra("fileName")
                val webView = currentWebView ?: return
                ydWebImpl!!.onOpenFileResult(webView, id, name)
            } else if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
                val path = data!!.getStringExtra("path0")
                val webView = currentWebView ?: return
                ydWebImpl!!.onAlbumSelected(webView, path)
            } else if (requestCode == 17 && resultCode == Activity.RESULT_OK) {
                //获取5.0的照片的path文件路径
                uploadFileToSessionSpace(data!!.getStringExtra("path0"))
            } else if (requestCode == 18 && resultCode == Activity.RESULT_OK) {
                uploadFileToSessionSpace(FileUtils.SYSTEM_ALBUM_PATH + "/" + ChatActivity.cameraName)
            } else if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
                //获取多个照片的path文件路径
                val size = data!!.getIntExtra("pathSize", 0)
                // Each of the pathSize paths is uploaded separately, in index order.
                for (i in 0..size - 1) {
                    uploadFileToSessionSpace(data.getStringExtra("path" + i))
                }
            } else if (requestCode == 19 && resultCode == Activity.RESULT_OK) {
                uploadFileToSessionSpace(data!!.getStringExtra("videoPath"))
            } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
                TaskManager.getGlobalExecutor().post(WorkFragmentOnActivityResultClosure2(data, this))
            } else if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
                TaskManager.getGlobalExecutor().post(WorkFragmentOnActivityResultClosure3(data, this))
            } else if (resultCode != Activity.RESULT_OK) {
                //选择相册返回没有值
                if (filePathCallback != null || filePathCallback1 != null) {
                    fileUris = emptyArray()
                    setFileChooserCallBack()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Each pending callback gets at most one answer and is then cleared. The single-URI callback
     * gets the first URI, or a Uri parsed from the not_file_selected string when none was chosen.
     */
    private fun setFileChooserCallBack() {
        if (filePathCallback != null) {
            Logger.debug("using filePathCallBack")
            filePathCallback!!.onReceiveValue(fileUris)
            filePathCallback = null
        }
        if (filePathCallback1 != null) {
            Logger.debug("using filePathCallBack1")
            val uri = if (fileUris.isNotEmpty()) fileUris[0] else Uri.parse(getString(R.string.not_file_selected))
            filePathCallback1!!.onReceiveValue(uri)
            filePathCallback1 = null
        }
    }

    private fun uploadFileToSessionSpace(path: String?) {
        // svrType 1 uploads to session space; any other value uploads to the net disk. Both paths
        // use the bridge's bucketId.
        if (ydWebImpl!!.svrType == 1) {
            YDApiClient.getModelManager().getMsgModel().uploadFileToSessionSpace(ydWebImpl!!.bucketId, path) { result ->
                val webView = currentWebView ?: return@uploadFileToSessionSpace
                // 转义后作为JS字符串字面量传入
                val json = result.toJSONString().replace("\\", "\\\\").replace("'", "\\'")
                webView.loadUrl("javascript:onUploadFileResult('" + json + "')")
            }
        } else {
            YDApiClient.getModelManager().getMsgModel().uploadFileToNetDisk(ydWebImpl!!.bucketId, path) { result ->
                val webView = currentWebView ?: return@uploadFileToNetDisk
                val json = result.toJSONString().replace("\\", "\\\\").replace("'", "\\'")
                webView.loadUrl("javascript:onUploadFileResult('" + json + "')")
            }
        }
    }

    /**
     * Null when there is no pager yet or the pager index is past the stack end; otherwise it is
     * the stacked view at the current pager index.
     */
    val currentWebView: YDWebView?
        get() = if (viewPager == null || viewPager!!.currentItem >= webViews.size) {
            null
        } else webViews[viewPager!!.currentItem]


    /**
     * Mirrors goBack's order: a custom view, then any page above the first, then in-page history
     * on the first page, which counts only when getGoBackSteps is nonzero.
     */
    fun canGoBack(): Boolean {
        if (ydWebChromeClient != null && ydWebChromeClient.canGoBack()) {
            return true
        }
        if (viewPager!!.currentItem > 0) {
            return true
        }
        if (viewPager!!.currentItem == 0 && webViews.size > 0 && webViews[0].canGoBack()) {
            val step = getGoBackSteps(webViews[0])
            if (step < 0) {
                return true
            }
        }
        return false
    }

    /**
     * Builds {"devId": ...} from DeviceUtils.getImei and passes it to the page's onGetDevId.
     */
    override fun getDevId() {
        val obj = JSONObject()
        obj["devId"] = DeviceUtils.getImei(YDApiClient.getContext())
        invokeJavaScript("javascript:onGetDevId('" + obj.toJSONString() + "')")
    }

    private fun invokeJavaScript(script: String) {
        // Posted to the main thread because bridge calls arrive on another thread; the script is
        // dropped if no web view is current.
        TaskManager.getMainExecutor().post( object : Task() {
            override fun run() {
                val webView = currentWebView ?: return
                webView.loadUrl(script)
            }
        })
    }

    override fun startCamera() {
        // Uses the shared permissionListener, so a granted camera permission opens the camera with
        // result code 4.
        PermissionPresenter.checkPermission(permissionListener, PermissionPresenter.permissionsCamera, 3)
    }

    /**
     * 分享页面
     * @param url
     */
    override fun share(url: String) {
    }

    override fun requestMediaPermission() {
        TODO("Not yet implemented")
    }

    override fun goBackToLoginTab() {}

    override fun orientationPortrait() {
        TODO("Not yet implemented")
    }

    override fun orientationLandscape() {
        TODO("Not yet implemented")
    }

    override fun orientationUnspecified() {
        TODO("Not yet implemented")
    }

    override fun disableLongClick(disable: Boolean) {}

    override fun setStatusBarColor(color: String, statusTextIsWhite: Boolean) {
        TaskManager.getMainExecutor().post( object : Task() {
            override fun run() {
                try {
                    // Color.parseColor throws IllegalArgumentException for an unparsable string;
                    // that is caught, and the status bar keeps its colour.
                    UiUtils.setStatusBarColorIfSupported((context as BaseActivity).window, Color.parseColor(color), statusTextIsWhite)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
        })
    }

    override fun fetchSmsBy(smsRequest: Int, index: Int, count: Int, beginTime: Long, namespace: String) {}
    override fun onSmsContentObserver() {}


    inner class YDWebViewClient : WebViewClient() {
        /**
         * True while the closure for an unhandled scheme is being shown; further such URLs then
         * get the default handling.
         */
        var showingDialog: Boolean = false

        override fun onFormResubmission(view: WebView, dontResend: Message, resend: Message) {
            // Form resubmission always resends, without asking the user.
            resend.sendToTarget()
        }

        override fun shouldOverrideUrlLoading(view: WebView, wri: WebResourceRequest): Boolean {
            val url: String
            // Before Lollipop, the request's toString() is used as the URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                url = wri.url.toString()
            } else url = wri.toString()
            // Any URL starting with "http" (which also covers https) resets progress and loads
            // into the current web view. data:text/plain links are swallowed.
            if (url.startsWith("http") || url.startsWith("https")) {
                initProgress()
                loadUrl(url)
                return true
            } else if (url.startsWith("data:text/plain")) {
                return true
            }
            if (showingDialog) {
                return super.shouldOverrideUrlLoading(view, wri)
            }
            // The first URL with another scheme sets the flag and posts a closure to the main
            // thread to handle it.
            showingDialog = true
            TaskManager.getMainExecutor().post(WorkFragmentYDWebViewClientShouldOverrideUrlLoadingClosure(this@WorkFragment, this, url))
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            loadFailure = false
            loading = true
        }

        override fun onPageFinished(view: WebView?, url: String) {
            super.onPageFinished(view, url)

            activity?.invalidateOptionsMenu()
            val title = if (currentWebView != null) currentWebView!!.title else ""
            // Success means no recorded error and a page title that differs from the
            // unable_to_find_page string; only then is the error page hidden.
            if (!loadFailure && getString(R.string.unable_to_find_page) != title ) {
                //如果加载成功了，就将异常界面隐藏
                errorView!!.visibility = View.GONE
            } else {
                loadFailure = true
                Logger.info("调用")
                if (currentWebView != null) {
                    // On failure, the body HTML is sent to java_native.getSource, which then shows
                    // the error page.
                    currentWebView!!.loadUrl("javascript:window.java_native.getSource(document.getElementsByTagName('body')[0].innerHTML)")
                }
            }
            loading = false
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            loadFailure = true
            // The legacy overload records the error code and marks the load as failed.
            code = errorCode
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                code = error.errorCode
            }
            loadFailure = true
        }

        override fun onReceivedSslError(view: WebView, sslErrorHandler: SslErrorHandler?, sslError: SslError) {

            // Any certificate error cancels the request without prompting the user.
            sslErrorHandler?.cancel()
        }
    }


    inner class YDWebViewDownLoadListener : DownloadListener {

        override fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mineType: String, contentLength: Long) {
            // A download from a blank page, or from the page's own URL, first calls goBack to
            // close that page.
            val currentUrl = currentWebView?.url
            //如果下载进入此地方，开始goback
            if (currentUrl == null || currentUrl.contains("about:blank")) {
                goBack()
            }
            if (url == currentWebView?.url) {
                goBack()
            }
            var name: String? = Utils.guessFileName(url, contentDisposition, null)
            try {
                // URL-decodes the guessed name and keeps only its last path part. For example,
                // a%2Fb.pdf becomes b.pdf.
                name = File(URLDecoder.decode(name, "UTF-8")).name
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            // Empty or garbled names are replaced by a timestamp in yyyy-M-d-HH-mm-ss format,
            // keeping the original suffix.
            if (StringUtils.isEmptyOrNull(name) || Utils.isMessyCode(name)) {
                //乱码的时候使用本地时间戳编码
                name = TimeUtils.getDataString("yyyy-M-d-HH-mm-ss", System.currentTimeMillis()) + FileUtils.getSuffix(name)// 否则文件名会乱码
            }
            val dest = File(FileUtils.WEB_FILE_ROOT, name)
            // An existing file with the same name under WEB_FILE_ROOT is deleted before the
            // download is handed to the closure.
            if (dest.isFile) {
                dest.delete()
            }
            TaskManager.getMainExecutor().post(WorkFragmentYDWebViewDownLoadListenerOnDownloadStartClosure(this@WorkFragment, url, userAgent, name))
        }
    }

    inner class YDWebChromeClient : WebChromeClient() {
        private var customView: View? = null


        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // Every progress report from any page goes to the shared bar logic in setProgressbar.
            setProgressbar(newProgress)
        }

        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            // Only windows opened by a user gesture are created; script-only window.open is
            // refused.
            if (!isUserGesture) {
                //用户不点击link,直接jscript中调用window.open无效，不打开窗口
                return false
            }
            //创建新WebView，并将其加入stack manager,使其有back功能
            val newWebView = WebView(context)
            // The new plain WebView gets a closure client and is returned through the transport
            // message. This method does not push it onto webViews.
            newWebView.webViewClient = WorkFragmentYDWebChromeClientOnCreateWindowClosure(this@WorkFragment)
            val transport = resultMsg!!.obj as WebView.WebViewTransport
            transport.webView = newWebView
            resultMsg.sendToTarget()
            return true
        }


        override fun onCloseWindow(window: WebView?) {
            // Removes the closing window from the stack when it is there, then empties and
            // destroys it in every case. window must not be null.
            for (webView in webViews) {
                if (webView === window) {
                    webViews.remove(webView)
                    pagerAdapter!!.notifyDataSetChanged()
                    break
                }
            }
            window!!.removeAllViews()
            window!!.destroy()
        }

        override fun onRequestFocus(view: WebView) {
            Utils.viewGetFocus(view)
        }

        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            // Alerts use dialog type 0 (single button).
            showJsDialog(0, url, message, result)
            return true
        }

        override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
            // Cancelling routes through onOK(null), which cancels the prompt; any entered text,
            // even empty, confirms it.
            val dialog = ConfirmDialog(context)
            dialog.setTitle("")
                    .setHint(defaultValue)
                    .setOnItemClickListener(object : ConfirmDialog.OnItemClickListener { override fun onCancel() = onOK(null); override fun onOK(resultContent: String?) {
                        if (resultContent == null) {
                            result.cancel()
                        } else {
                            result.confirm(resultContent)
                        }
                    } })
                    .show()
            return true
        }

        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            // Confirms use dialog type 1, which adds a cancel button.
            showJsDialog(1, url, message, result)
            return true
        }

        override fun onJsBeforeUnload(view: WebView, s: String, s1: String, jsResult: JsResult): Boolean {
            // Before-unload prompts are shown as confirm dialogs, with the second string as the
            // message.
            return onJsConfirm(view, s, s1, jsResult)
        }


        override fun openFileChooser(uploadFile: ValueCallback<Uri>, acceptType: String?, capture: String?) {
            // Legacy single-file path: the chooser counts as image-only when acceptType starts
            // with image/, and mode 1 is passed on.
            filePathCallback1 = uploadFile

            val loadImage = if (acceptType == null) false else acceptType.startsWith("image/")
            onShowFileChooser(loadImage, 1)
        }

        override fun onShowFileChooser(webView: WebView?, uploadFile: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
            val mode = fileChooserParams.mode
            var loadImage = false
            // The chooser counts as image-only when any accept type starts with image/.
            for (type in fileChooserParams.acceptTypes) {
                if (type != null && type.startsWith("image/")) {
                    loadImage = true
                    break
                }
            }
            filePathCallback = uploadFile
            onShowFileChooser(loadImage, mode)
            return true
        }

        /**
         * Always offers take picture and picture; video and file are added only when the chooser
         * is not image-only.
         */
        fun onShowFileChooser(loadImage: Boolean, mode: Int) {
            Logger.debug("onShowFileChooser: fileChooser mode is $mode")
            //调用系统对话框来选择相册
            val names = ArrayList<String>()
            names.add(getString(R.string.take_pic))// 拍照
            if (!loadImage) {
                names.add(getString(R.string.video)) // 视频
            }
            names.add(getString(R.string.picture)) // 图片
            if (!loadImage) {
                names.add(getString(R.string.file)) // 文件
            }

            val dialog = ListDialog(context, names)
            dialog.setTitle(getString(R.string.open_with))
                    .setFirstButton(getString(R.string.cancel))
                    .setCancelable(false)
            dialog.setOnItemClickListener { s ->
                if (s == getString(R.string.cancel)) {
                    fileUris = emptyArray()
                    setFileChooserCallBack()
                } else if (s == "/out_side") {
                    setFileChooserCallBack()
                } else {
                    dialog.dismiss()
                    if (getString(R.string.picture) == s) {
                        // Picture uses result code 2 from either album screen. File uses 9 in mode
                        // 1 and 1 otherwise. The camera asks for request 3 and returns code 4;
                        // video asks for 7 and returns code 5.
                        if (mode == 1) {
                            ActivityDispatcher.selectPhotoFromAlbum(activity as Activity, 2)
                        } else {
                            ActivityDispatcher.gotoAlbum(context, true, 1, !loadImage, 2)
                        }
                    } else if (getString(R.string.file) == s) {
                        ActivityDispatcher.gotoSDCard(context, if (mode == 1) 9 else 1, 1)
                    } else if (getString(R.string.take_pic) == s || getString(R.string.video) == s) {
                        val permissionLister = object : PermissionPresenter.PermissionListener() {
                            override fun getActivity(): BaseActivity {
                                return this@WorkFragment.activity as BaseActivity
                            }

                            override fun onPermissionsGranted(requestCode: Int, isAsk: Boolean) {
                                if (getString(R.string.take_pic) == s) {
                                    ChatActivity.cameraName = "IMG_" + System.currentTimeMillis() + ".jpg"
                                    ActivityDispatcher.gotoCamera(context, ChatActivity.cameraName, 4)
                                } else if (getString(R.string.video) == s) {
                                    ActivityDispatcher.gotoVideoCapture(context, 5)
                                }
                            }
                        }
                        if (getString(R.string.take_pic) == s) {
                            PermissionPresenter.checkPermission(permissionLister, PermissionPresenter.permissionsCamera, 3)
                        } else if (getString(R.string.video) == s) {
                            PermissionPresenter.checkPermission(permissionLister, PermissionPresenter.permissionsVideo, 7)
                        }
                    }
                }
            }
            dialog.show()
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissionsCallback) {
            // The app-level check passes whenever the page has a host. On API 23 and above, the
            // runtime permission is then asked with request code 6; older versions grant at once.
            // The grant is never retained.
            checkLocationForUser(object : TaskCallback<Boolean> {
                override fun onFinished(appAllow: Boolean?) {
                    if (appAllow!!) {
                        //先判断有度是否允许用户使用定位权限
                        //再判断用户是否允许系统使用定位权限
                        if (Build.VERSION.SDK_INT >= 23) {

                            PermissionPresenter.checkPermission(WorkFragmentYDWebChromeClientOnGeolocationPermissionsShowPromptClosure1x1(this@WorkFragment,
                                    callback, origin), PermissionPresenter.permissionsLocation, 6, true)
                        } else {
                            callback.invoke(origin, true, false)
                        }
                    } else {
                        callback.invoke(origin, false, false)
                    }

                }
            })
            // The superclass prompt handling is also invoked, right after the check is started.
            super.onGeolocationPermissionsShowPrompt(origin, callback)
        }

        override fun onReceivedIcon(view: WebView, icon: Bitmap) {
        }

        override fun onReceivedTitle(view: WebView, title: String) {
        }

        override fun onShowCustomView(view: View, callback: IX5WebChromeClient.CustomViewCallback) {
        }

        override fun onHideCustomView() {
        }

        /**
         * Reports whether a custom (full-screen) view is currently held; goBack and canGoBack
         * check this first.
         */
        fun canGoBack(): Boolean {
            return customView != null
        }
    }

}
