/*
 * Wraps one shared OkHttpClient, built when the object is first used, for two kinds of request.
 * postTo sends a text/plain body synchronously and hands back the raw Response. download enqueues
 * an asynchronous GET and streams the body into the file dir/name in 2048-byte chunks. It posts
 * percentage progress to the main executor and reports true or false once through callback.
 */
package im.xinda.youdu.sdk.storage

import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.lib.utils.FileUtils
import im.xinda.youdu.sdk.lib.utils.PackageUtils
import im.xinda.youdu.sdk.utils.TaskCallback

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object YDOkHttp {

    private val TAG = "YDOkHttp"

    private val CERTIFICATES_DATA = ArrayList<ByteArray>()

    private val ips = LinkedHashSet<String>()
    private val serviceIps = LinkedHashMap<String, String>()

    /**
     * Object properties initialize from top to bottom, so CERTIFICATES_DATA must stay declared
     * above this line. Otherwise createOkHttp would read it before it is set.
     */
    private var client: OkHttpClient = createOkHttp()
    private val lock = ReentrantLock()
    private val versionCode = PackageUtils.getVersionCode(YDApiClient.context)

    private val certificatesData: List<ByteArray>
        get() = CERTIFICATES_DATA

    /**
     * The returned client sets a 10-second connect timeout and keeps OkHttp's defaults for
     * everything else.
     */
    private fun createOkHttp(): OkHttpClient {
        val certificates = ArrayList<ByteArrayInputStream>()
        val certificatesData = certificatesData
        if (certificatesData != null && certificatesData.isNotEmpty()) {
            for (data in certificatesData) {
                certificates.add(ByteArrayInputStream(data))
            }
        }

        return OkHttpClient.Builder()
                .connectTimeout((10).toLong(), TimeUnit.SECONDS)
                .build()
    }

    fun postTo(url: String, json: String): Response {
        val body = json.toRequestBody("text/plain".toMediaTypeOrNull())
        val request = Request.Builder()
                .url(url)
                .post(body)
                .build()
        // execute blocks the calling thread and throws IOException on network failure. The caller
        // owns the returned Response and must close it.
        return client.newCall(request).execute()
    }

    fun download(url: String, dir: String, name: String, callback: TaskCallback<Boolean>?, progressCallback: TaskCallback<Int>?, headers: Headers?) {
        val builder = Request.Builder().url(url)
        if (headers != null) {
            builder.headers(headers)
        }
        // Both callbacks run on an OkHttp dispatcher thread. Only progress updates are moved to
        // the main executor; the final result is reported from the background thread.
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback?.onFinished(false)
            }

            override fun onResponse(call: Call, response: Response) {
                var `is`: InputStream? = null
                val buf = ByteArray(2048)
                var len = 0
                var fos: FileOutputStream? = null
                try {
                    val file = File(dir, name)
                    if (file.exists() && file.isFile) {
                        val millisecond = System.currentTimeMillis() - file.lastModified()
                        // A file modified within the last hour (3600000 ms) counts as already
                        // downloaded. For example, a file changed 10 minutes ago has an age of
                        // 600000 and reports success without writing. A negative age, from a
                        // timestamp in the future, falls through to deletion and a fresh download.
                        if (millisecond <= 3600000 && millisecond >= 0) {
                            callback?.onFinished(true)
                            return
                        }

                        file.delete()
                    }

                    if (!File(dir).exists()) {
                        FileUtils.mkdirs(dir)
                    }

                    // On a non-2xx status, nothing is written and false is reported.
                    if (!response.isSuccessful) {
                        response.close()
                        callback?.onFinished(false)
                        return
                    }

                    `is` = response.body!!.byteStream()
                    val total = response.body!!.contentLength()
                    var sum = 0
                    fos = FileOutputStream(file)
                    while (true) {
                        len = `is`!!.read(buf)
                        if (len != -1) {
                            fos.write(buf, 0, len)
                            sum += len
                            // Percentage of bytes received so far: 1024 of 4096 gives 25.0,
                            // reported as 25. temp is a fresh val on each pass, so every posted
                            // task keeps its own value.
                            val temp = sum * 1.0f / total * 100
                            TaskManager.getMainExecutor().post(object : Task() {
                                override fun run() {
                                    progressCallback?.onFinished(temp.toInt())
                                }
                            })
                        } else {

                            break
                        }
                    }

                    fos.flush()

                    // Success is reported only after the whole body has been written and flushed.
                    callback?.onFinished(true)

                } catch (e: Exception) {
                    Logger.error(e)
                    // Any exception here, including failure to open the output file, is logged and
                    // reported as false.
                    callback?.onFinished(false)
                    return
                } finally {
                    try {
                        `is`?.close()

                    } catch (e: IOException) {
                        return
                    }

                    try {
                        fos?.close()

                    } catch (e: IOException) {
                    }

                }
            }
        })

    }
}
