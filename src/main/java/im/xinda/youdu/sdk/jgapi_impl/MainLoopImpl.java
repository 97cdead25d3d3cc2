/*
 * Hands jgapi tasks to TaskManager's main executor by wrapping each in a Task whose run calls
 * Execute. The executor is looked up on each call.
 */
package im.xinda.youdu.sdk.jgapi_impl;

import im.xinda.youdu.jgapi.AsyncTask;
import im.xinda.youdu.jgapi.MainLoop;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskExecutor;
import im.xinda.youdu.sdk.lib.task.TaskManager;

public class MainLoopImpl extends MainLoop {

	@Override
	public void Post(final AsyncTask task) {
		final TaskExecutor executor = TaskManager.getMainExecutor();
		executor.post(new Task() {

			@Override
			public void run() throws Exception {
				task.Execute();
			}
		});
	}

	@Override
	public void PostDelayed(final AsyncTask task, int delay) {
		final TaskExecutor executor = TaskManager.getMainExecutor();
		// The delay goes through unchanged, so its unit is whatever TaskExecutor.postDelayed
		// takes.
		executor.postDelayed(new Task() {

			@Override
			public void run() throws Exception {
				task.Execute();
			}
		}, delay);
	}

}
