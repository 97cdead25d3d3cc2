/*
 * Posts jgapi tasks to one executor that TaskManager creates from the queue name when the queue is
 * built. PlatformApiImpl caches these queues by name, so each name builds its executor once
 * through it.
 */
package im.xinda.youdu.sdk.jgapi_impl;

import im.xinda.youdu.jgapi.AsyncTask;
import im.xinda.youdu.jgapi.SerialTaskQueue;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskExecutor;
import im.xinda.youdu.sdk.lib.task.TaskManager;

public class SerialTaskQueueImpl extends SerialTaskQueue {
	private final TaskExecutor taskExecutor;
	
	public SerialTaskQueueImpl(final String queueName) {
		taskExecutor = TaskManager.createSerialExecutor(queueName);
	}
	
	@Override
	public void Post(final AsyncTask task) {
		taskExecutor.post(new Task() {
			
			@Override
			public void run() throws Exception {
				task.Execute();
			}
		});
	}

}
