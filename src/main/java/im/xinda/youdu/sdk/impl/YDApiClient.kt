package im.xinda.youdu.sdk.impl

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import im.xinda.youdu.sdk.YouduSDK
import im.xinda.youdu.sdk.item.WipeInfo
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.model.AppModel
import im.xinda.youdu.sdk.model.ModelManager
import im.xinda.youdu.sdk.utils.TaskCallback

/**
 * Root of the SDK: the application context, the models of the current account and the
 * app's implementations of the sdk.impl callbacks (set by YouduSDK.init).
 *
 * Java uses YDApiClient.INSTANCE.getX(); Kotlin uses both YDApiClient.x and YDApiClient.getX(),
 * so the members read both ways have a property (JVM getter renamed) and a get function.
 */
object YDApiClient {

    // Kotlin callers write YDApiClient.INSTANCE like Java does; Java still sees the static field
    val INSTANCE: YDApiClient
        /**
         * Returns this same object, so INSTANCE and YDApiClient are interchangeable.
         */
        @JvmName("instance") get() = this

    /**
     * Volatile, so a context set on the main thread is seen by worker threads.
     */
    @Volatile
    private var appContext: Context? = null

    val context: Context
        /**
         * Falls back to YouduSDK.getContext() before onCreate has run. It throws only when both
         * are null, so callers never get a null Context.
         */
        @JvmName("context") get() = appContext ?: YouduSDK.getContext()
            ?: throw IllegalStateException("YDApiClient.onCreate has not been called")

    fun getContext(): Context = context

    /** models of the current account (AppModel keeps one ModelManager per account) */
    val modelManager: ModelManager
        /**
         * Read on each access and never stored here, so after an account switch callers get the
         * new account's ModelManager.
         */
        @JvmName("modelManager") get() = AppModel.getModelMgr()

    fun getModelManager(): ModelManager = AppModel.getModelMgr()

    /** the application; Java reads it as the static field YDApiClient.appImpl */
    lateinit var appImpl: YouduAppImpl

    @Volatile
    var eventImpl: EventImpl? = null

    @Volatile
    var videoConferenceHelper: VideoConferenceHelper? = null

    @Volatile
    var upgradeImpl: UpgradeImpl? = null

    @Volatile
    var actionHelper: ActionHelper? = null

    @Volatile
    var notificationImpl: NotificationImpl? = null
        @JvmName("notificationImpl") get

    fun getNotificationImpl(): NotificationImpl? = notificationImpl

    @Volatile
    var configHelper: ConfigHelper? = null
        @JvmName("configHelper") get

    fun getConfigHelper(): ConfigHelper? = configHelper

    /** Called once from YouduSDK.init in the main process, on the main thread. */
    fun onCreate(application: Application, appImpl: YouduAppImpl) {
        // Set before onAppCreate so that code it starts can already read YDApiClient.context and
        // appImpl.
        appContext = application
        this.appImpl = appImpl
        // Debug logging follows the debuggable flag of the installed package, so it is on for
        // debuggable builds and off otherwise.
        Logger.DEBUG = (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // creates the core (ApiWrapper), starts YouduService and the network watch
        AppModel.getAppModel().onAppCreate(application)
    }

    /** An activity resumed: handles a kick-out / login failure missed in background, relogin, upgrade check. */
    fun restore() {
        AppModel.getAppModel().restore()
    }

    fun checkWipeList() {
        AppModel.getAppModel().checkWipeList()
    }

    /** Deletes the local data of the accounts; callback gets true on the main thread when done. */
    fun wipeData(wipeList: List<WipeInfo>, callback: TaskCallback<Boolean>?) {
        AppModel.getAppModel().wipeData(wipeList, callback)
    }

    fun setIsInBackground(context: Context, inBackground: Boolean) {
        AppModel.getAppModel().setIsInBackground(context, inBackground)
    }

    /** Takes the last authed account of the core as the current account if none is set yet (main thread). */
    fun checkAndUpdateCurrentAccountInfo() {
        AppModel.checkAndUpdateCurrentAccountInfo()
    }
}
