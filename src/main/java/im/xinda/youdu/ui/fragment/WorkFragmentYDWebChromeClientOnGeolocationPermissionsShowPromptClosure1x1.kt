/*
 * Permission listener that, on grant, tells the page's geolocation callback to allow origin
 * without retaining the decision (last argument false); the activity it reports is the fragment's
 * context cast to BaseActivity.
 */
package im.xinda.youdu.ui.fragment

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.presenter.PermissionPresenter

class WorkFragmentYDWebChromeClientOnGeolocationPermissionsShowPromptClosure1x1(fragment: WorkFragment,
    callback: GeolocationPermissionsCallback, origin: String) :
    PermissionPresenter.PermissionListener() {
    private val fragment: WorkFragment
    private val callback: GeolocationPermissionsCallback
    private val origin: String

    override fun getActivity(): BaseActivity? = fragment.getContext() as BaseActivity?

    override fun onPermissionsGranted(requestCode: Int, isAsk: Boolean) {
        // Any granted request code is accepted here.
        callback.invoke(origin, true, false)
    }

    init {
        this.fragment = fragment
        this.callback = callback
        this.origin = origin
    }
}
