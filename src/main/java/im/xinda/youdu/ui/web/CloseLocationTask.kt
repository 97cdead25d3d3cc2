/*
 * A task that stops location updates through LocationObserver.
 */
package im.xinda.youdu.ui.web

import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.ui.observer.LocationObserver

class CloseLocationTask : Task() {

    override fun run() {
        LocationObserver.closeClientAndLocation()
    }
}
