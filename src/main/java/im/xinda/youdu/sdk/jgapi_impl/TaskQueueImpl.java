/*
 * Runs jgapi tasks on TaskManager's global executor, wrapping each in a Task. It shares that one
 * executor, unlike the named executors of the serial queues.
 */
package im.xinda.youdu.sdk.jgapi_impl;

import im.xinda.youdu.jgapi.AsyncTask;
import im.xinda.youdu.jgapi.TaskQueue;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskExecutor;
import im.xinda.youdu.sdk.lib.task.TaskManager;

public class TaskQueueImpl extends TaskQueue {

	@Override
	public void Post(final AsyncTask task) {
		TaskExecutor executor = TaskManager.getGlobalExecutor();
		executor.post(new Task() {
			
			@Override
			public void run() throws Exception {
				task.Execute();
			}
		});
	}

}
