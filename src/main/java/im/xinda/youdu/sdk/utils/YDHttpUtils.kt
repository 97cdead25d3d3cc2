/*
 * Passes a download straight to YDOkHttp, with the URL, directory, file name, completion and
 * progress callbacks, and optional headers.
 */
package im.xinda.youdu.sdk.utils

import im.xinda.youdu.sdk.storage.YDOkHttp

import okhttp3.Headers

object YDHttpUtils{

    fun download(url: String, dir: String, name: String, callback: TaskCallback<Boolean>?, progressCallback: TaskCallback<Int>?, headers: Headers? = null){
        YDOkHttp.download(url, dir, name, callback, progressCallback, headers)
    }
}
