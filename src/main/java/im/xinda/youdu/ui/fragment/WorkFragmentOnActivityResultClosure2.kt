/*
 * Turns the group IDs returned by a user chooser into per-user key/value lists and hands them to
 * the fragment's web bridge. run does the user lookups, avatar loading and Base64 encoding on
 * whichever executor runs this task. It then posts a second task to the main executor, which
 * passes the finished list to ydWebImpl with the current web view.
 */
package im.xinda.youdu.ui.fragment

import android.content.Intent

import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.model.AppModel
import im.xinda.youdu.sdk.presenter.ImagePresenter

/**
 * Description 将得到的数据封装，以便于网页端调用该结果
 */

class WorkFragmentOnActivityResultClosure2(
        private val data: Intent?,
        private val fragment: WorkFragment
) : Task() {
    override fun run() {
        // Needs a non-null intent whose SELECTED_GIDS extra holds a list; if the intent or the
        // extra is missing, the non-null assertion or the cast throws.
        val selectedUserGIdList = data!!.getSerializableExtra("SELECTED_GIDS") as ArrayList<Long>
        val selectedUsers =
                ArrayList<Pair<Long, List<Pair<String/**key*/, String/**value*/>>>>()

        for (gid in selectedUserGIdList) {
            var user = AppModel.getModelMgr().orgModel.findUserInfo(gid)
            // Fake or deleted users are skipped, so the result can hold fewer entries than the
            // number of IDs selected.
            if (user.isFake || user.isDeleted) continue

            val account = user.account
            val name = user.chsName

            // Gender is turned into a string because every value in a user's pair list is a
            // String.
            val gender = (user.gender).toString()

            val head = YDApiClient.getModelManager().avatarModel.getHeadPath(gid.toString(), false, true)
            var bitmap = ImagePresenter.getHeadBitmap(head, true)
            var base64: String? = null
            // If encoding fails, the error is only printed and the user is still sent, with an
            // empty avatar.
            try {
                base64 = ImagePresenter.bitmap2StrInBase64(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val selectedUser =
                    ArrayList<Pair</*key:*/String, /*vaue:*/String>>()


            selectedUser.add(Pair("account", account))
            selectedUser.add(Pair("name", name))
            selectedUser.add(Pair("gender", gender))

            if (base64 != null) {
                Logger.info("avatar Base64 produced")
                selectedUser.add(Pair("avatar",base64))
            } else {
                // An empty string keeps the avatar key present, so each user entry always holds
                // exactly four pairs: account, name, gender and avatar.
                selectedUser.add(Pair("avatar",""))
            }
            selectedUsers.add(Pair(gid, selectedUser))
        }
        // 调用YDWebImpl方法将结果发送给网页端
        TaskManager.getMainExecutor().post(object : Task() {
            override fun run() {
                fragment.ydWebImpl!!.onUserChooserResult(fragment.currentWebView!!, selectedUsers)
            }
        })
    }
}
