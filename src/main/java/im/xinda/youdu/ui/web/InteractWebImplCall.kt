/*
 * The set of host actions a web page bridge can ask of the activity that owns the WebView. These
 * include toolbar and menu control, orientation, camera, location, uploads and SMS fetching. Tasks
 * in this package use it to get the current WebView and Context for their results.
 */
package im.xinda.youdu.ui.web

import android.content.Context

import com.tencent.smtt.sdk.WebView

interface InteractWebImplCall {
    fun scanQRCode(needResult: Boolean)

    /**
     * The web tasks pass this WebView to their YDWebImpl result callbacks.
     */
    fun getActivityCurrentWebView(): WebView

    fun enableToolbar(enable: Boolean)

    fun enableGoBack(enable: Boolean)

    fun enableHome(enable: Boolean)

    fun enableMenu(enable: Boolean)

    fun setMenuName(title: String)

    fun startCamera()

    fun getContext(): Context

    fun goBackToLoginTab()

    fun orientationLandscape()

    fun orientationPortrait()

    fun orientationUnspecified()

    fun setStatusBarColor(color: String, isWhite: Boolean)

    fun observerLocation(detectMock: Boolean)

    fun onUploadImage(fileUrl: String, isSizeControl: Boolean)

    fun fetchSmsBy(requestId: Int, index: Int, count: Int, lowerTime: Long, key: String)

    fun getDevId()

    fun onSmsContentObserver()

    fun share(title: String)

    fun disableLongClick(disable: Boolean)

    fun requestMediaPermission()
}
