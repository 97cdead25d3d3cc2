/*
 * Starts a new unnamed Thread for each call that runs the task's Execute once. The thread is not
 * kept, so it cannot be joined from here.
 */
package im.xinda.youdu.sdk.jgapi_impl;

import im.xinda.youdu.jgapi.AsyncTask;
import im.xinda.youdu.jgapi.ThreadFactory;

public class ThreadFactoryImpl extends ThreadFactory {

	@Override
	public void StartThread(final AsyncTask threadTask) {
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				threadTask.Execute();
			}
		});
		
		thread.start();
	}

}
