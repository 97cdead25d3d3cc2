package im.xinda.youdu.sdk.jgapi_impl;

import im.xinda.youdu.jgapi.LogQueue;
import im.xinda.youdu.sdk.lib.log.Logger;

public class LogQueueImpl extends LogQueue {

	private static final String TAG = "YOUDU";

	@Override
	public void Put(int level, String log) {
		// Progress and error both log as error. Debug, dump and any unknown level all log as
		// debug.
		switch (level) {
		case -3: //progress=-3, error=-2, warning=-1, info=0, debug=1, dump=2
			Logger.error(log);
			break;
		case -2: //progress=-3, error=-2, warning=-1, info=0, debug=1, dump=2
			Logger.error(log);
			break;
		case -1: //progress=-3, error=-2, warning=-1, info=0, debug=1, dump=2
			Logger.warn(log);
			break;
		case 0: //progress=-3, error=-2, warning=-1, info=0, debug=1, dump=2
			Logger.info(log);
			break;
		case 1: //progress=-3, error=-2, warning=-1, info=0, debug=1, dump=2
			Logger.debug(log);
			break;
		case 2: //progress=-3, error=-2, warning=-1, info=0, debug=1, dump=2
			Logger.debug(log);
			break;
		default:
			Logger.debug(log);
			break;
		}
	}
}
