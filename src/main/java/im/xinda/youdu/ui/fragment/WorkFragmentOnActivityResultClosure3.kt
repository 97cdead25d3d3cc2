/*
 * Maps department IDs returned by a department chooser to (id, name) pairs and passes them to the
 * fragment's web bridge on the main executor.
 */
package im.xinda.youdu.ui.fragment

import android.content.Intent

import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.model.AppModel

/**
 * Description 将得到的数据封装，以便于网页端调用该结果
 */

class WorkFragmentOnActivityResultClosure3(
        private val data: Intent?,
        private val fragment: WorkFragment
) : Task() {
    override fun run() {
        val selectedDepts = data!!.getSerializableExtra("SELECTED_DEPTS") as ArrayList<Long>
        val list = ArrayList<Pair<Long, String>>()

        for (deptId in selectedDepts) {
            // Passes 0 as the first argument for every lookup and adds one pair per selected ID,
            // so duplicate IDs give duplicate pairs.
            val dept = AppModel.getModelMgr().orgModel.getDeptById(0, deptId)
            list.add(Pair(deptId, dept.deptName))
        }
        // 调用YDWebImpl方法将结果发送给网页端
        TaskManager.getMainExecutor().post(object : Task() {
            override fun run() {
                fragment.ydWebImpl!!.onDeptChooserResult(fragment.currentWebView!!, list)
            }
        })
    }
}
