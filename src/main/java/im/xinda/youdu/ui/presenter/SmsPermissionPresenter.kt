/*
 * Reads text messages from the SMS content provider on a background executor once the read
 * permission is granted, then hands the results to an SmsImpl on the main executor. With index -1
 * it looks for the newest incoming message received shortly before the presenter was created and
 * reports it through onNewSms, using a shared id so the same message is not reported twice.
 * Otherwise it gets up to count messages newer than lowerTime, starting at row index, and reports
 * them through onSms tagged with requestId. A denied permission shows a hint instead.
 */
package im.xinda.youdu.ui.presenter

import android.net.Uri
import im.xinda.youdu.sdk.R
import im.xinda.youdu.sdk.item.SmsInfo
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.lib.utils.StringUtils
import im.xinda.youdu.sdk.observer.SmsImpl
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.sdk.utils.Utils
import im.xinda.youdu.ui.activities.BaseActivity

class SmsPermissionPresenter(private var activity: BaseActivity, val requestId: Int,
                             val index: Int, private val count: Int, private val lowerTime: Long,
                             private val key: String?, val smsImpl: SmsImpl?) : PermissionPresenter.PermissionListener() {

    companion object {
        /**
         * Id of the last message delivered through onNewSms, shared by all instances so a later
         * presenter skips a message already reported; -1 until the first delivery.
         */
        var callbackId = -1
    }

    private var projection: Array<String> = arrayOf("_id", "address", "body", "date", "read")
    /**
     * Captured at construction; the new-message query looks back 30 seconds from this moment.
     */
    private var onChangeTime: Long = System.currentTimeMillis()

    override fun getActivity(): BaseActivity {
        return activity
    }

    override fun onPermissionsGranted(requestCode: Int, isAsk: Boolean) {
        when (requestCode) {
            // Only request code 4 starts a read; other codes do nothing.
            4 -> TaskManager.getGlobalExecutor().post(object : Task() {
                override fun run() {
                    val list = readSms(index)
                    // In new-message mode an empty result means there is nothing to report, while
                    // page mode still delivers an empty list.
                    if (list.isEmpty() && index == -1) {
                        return
                    }
                    if (smsImpl != null) {
                        if (index == -1) {
                            // A newest id equal to the one stored last time means this message was
                            // already delivered.
                            if (callbackId == list[0].id) {
                                return
                            }
                            callbackId = list[0].id
                        }
                        // The query runs off the main thread, and the callback is posted back to
                        // the main executor.
                        TaskManager.getMainExecutor().post(object : Task() {
                            override fun run() {
                                if (index == -1) {
                                    smsImpl.onNewSms(list[0])
                                } else {
                                    smsImpl.onSms(requestId, list)
                                }
                            }
                        })
                    }
                }
            })
        }
    }

    override fun onPermissionDenied(requestCode: Int) {
        if (activity.isFinishing) {
            return
        }
        activity.showHint(LanguageUtil.getString(R.string.could_not_read_sms), false)
    }

    private fun createSelectionString(): String {
        val selection = StringBuilder()
        if (index == -1) {
            // For example, with onChangeTime 100000 only rows with type 1 and date above 70000
            // match.
            selection.append("type = 1 and date > " + (onChangeTime - 30000))
        } else {
            selection.append("date > " + lowerTime)
        }
        if (!StringUtils.isEmptyOrNull(key)) {
            // The search key is bound as a query argument rather than joined into the SQL, and
            // backslash is declared the LIKE escape character.
            selection.append(" and body like ? escape '\\' ")
        }
        return selection.toString()
    }

    private fun readSms(index: Int): List<SmsInfo> {
        val list = ArrayList<SmsInfo>()

        val cursor = activity.contentResolver.query(Uri.parse("content://sms/"), projection, createSelectionString(), if (!StringUtils.isEmptyOrNull(key)) arrayOf(Utils.replaceKey(key)) else null, "date DESC")
        if (cursor == null) {
            return list
        }
        // Rows come newest first; new-message mode starts at row 0, while page mode skips the
        // first index rows and yields an empty list when there are not that many.
        if (cursor.moveToPosition(if (index == -1) 0 else index)) {
            do {
                val id = cursor.getInt(cursor.getColumnIndex("_id"))
                val address = cursor.getString(cursor.getColumnIndex("address"))
                val body = cursor.getString(cursor.getColumnIndex("body"))
                val date = cursor.getLong(cursor.getColumnIndex("date"))
                val isRead = cursor.getInt(cursor.getColumnIndex("read")) == 1
                val smsInfo = SmsInfo()
                smsInfo.content = body
                smsInfo.id = id
                smsInfo.address = address
                smsInfo.time = date
                smsInfo.isRead = isRead
                list.add(smsInfo)
            } while (cursor.moveToNext() && list.size < count)
        }
        cursor.close()
        return list
    }
}
