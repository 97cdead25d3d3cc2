/*
 * Brings the app forward from a push by starting an activity named by class string inside the
 * app's own package. FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an
 * Activity.
 */
package im.xinda.youdu.sdk.presenter

import android.content.ComponentName
import android.content.Context
import android.content.Intent

object ActivityPresenter {
    fun wakeupForPush(context: Context) {
        val intent = Intent("android.intent.action.MAIN")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED

        val cn = ComponentName(context.packageName, "im.xinda.youdu.ui.activities.DefaultActivity")
        intent.component = cn
        context.startActivity(intent)
    }

    fun wakeupForPushForMain(context: Context) {
        // Unlike wakeupForPush, this intent carries no action and relies only on the explicit
        // component.
        val intent = Intent()
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED

        val cn = ComponentName(context.packageName, "im.xinda.youdu.ui.activities.MainActivity")
        intent.component = cn
        context.startActivity(intent)
    }
}
