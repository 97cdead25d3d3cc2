/*
 * Passes a result to a callback only while both the callback and its activity are still reachable.
 */
package im.xinda.youdu.sdk.utils

import android.app.Activity

import java.lang.ref.WeakReference

class ActivityCallback<T : Any>(
        base: Activity,
        callback: TaskCallback<T>
) {
    var task = WeakReference<TaskCallback<T>>(callback)
    var context = WeakReference<Activity>(base)
    fun onFinished(t: T) {
        val callback = task.get() ?: return
        val activity = context.get() ?: return
        // A finishing activity is also skipped, so no callback runs on it.
        if (activity.isFinishing) {
            return
        }
        callback.onFinished(t)
    }
}
