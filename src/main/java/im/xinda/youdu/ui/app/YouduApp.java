/*
 * Android application class that boots the SDK, native loader, Facebook SDK, activity hooks and
 * image loading when the process starts, and hosts the React Native runtime. onCreate calls
 * onAppCreate, which passes the singleton BaseAppClient to YouduSDK.init before anything else is
 * set up. BaseAppClient is how the SDK calls back into the UI. Each of its getters builds a fresh
 * anonymous object that sends SDK events to activities, dialogs, NotificationService, presenters
 * or PackageConfig. Locale handling is shared through one LocaleHelperApplicationDelegate used in
 * attachBaseContext and onConfigurationChanged, and getApplicationContext also wraps its result
 * with LocaleHelper.
 */
package im.xinda.youdu.ui.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import com.alibaba.fastjson.JSONObject;
import com.facebook.FacebookSdk;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zeugmasolutions.localehelper.LocaleHelper;
import com.zeugmasolutions.localehelper.LocaleHelperApplicationDelegate;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.ActionHelper;
import im.xinda.youdu.sdk.impl.ConfigHelper;
import im.xinda.youdu.sdk.impl.EventImpl;
import im.xinda.youdu.sdk.impl.NotificationImpl;
import im.xinda.youdu.sdk.impl.UpgradeImpl;
import im.xinda.youdu.sdk.impl.VideoConferenceHelper;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.impl.YouduAppImpl;
import im.xinda.youdu.sdk.item.AppInfo;
import im.xinda.youdu.sdk.item.AppNotice;
import im.xinda.youdu.sdk.item.ConferenceInfo;
import im.xinda.youdu.sdk.item.ImmediateEventInfo;
import im.xinda.youdu.sdk.item.PushConfigInfo;
import im.xinda.youdu.sdk.item.ServerInfo;
import im.xinda.youdu.sdk.item.TalkieInfo;
import im.xinda.youdu.sdk.item.WipeInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.presenter.ErrorCodePresentListener;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.CodeReceiverActivity;
import im.xinda.youdu.ui.activities.FeloReactActivity;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.UserActivity;
import im.xinda.youdu.ui.activities.WebActivity;
import im.xinda.youdu.ui.adapter.ChatAdapter;
import im.xinda.youdu.ui.config.PackageConfig;
import im.xinda.youdu.ui.dialog.ConfirmDialog;
import im.xinda.youdu.ui.dialog.HintTextDialog;
import im.xinda.youdu.ui.dialog.MaterialDialog;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.presenter.ErroCodePresenter;
import im.xinda.youdu.ui.presenter.LoginPresenter;
import im.xinda.youdu.ui.presenter.UpgradeNotifyPresenter;
import im.xinda.youdu.ui.react.MyAppPackage;
import im.xinda.youdu.ui.service.NotificationService;
import im.xinda.youdu.ui.utils.LongLightUtils;
import im.xinda.youdu.ui.widget.LoadingIndicator;
import im.xinda.youdu.ui.widget.ProgressNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class YouduApp extends MultiDexApplication implements ReactApplication {

    /**
     * Holds the locale state shared by attachBaseContext and onConfigurationChanged, so both apply
     * the same chosen language to the base context.
     */
    private final LocaleHelperApplicationDelegate localeHelperApplicationDelegate = new LocaleHelperApplicationDelegate();

    /**
     * Convenience entry used by onCreate. It passes the process-wide BaseAppClient, so the SDK
     * always gets the same client instance for this app.
     */
    public static void onAppCreate(final Application app) {
        onAppCreate(app, BaseAppClient.getInstance(app));
    }

    /**
     * Start-up sequence for the whole process. The SDK is initialised first with the given client,
     * so its callbacks are wired before any activity runs. Then native libraries are loaded for
     * React Native, the Facebook SDK is started, a lifecycle hook is registered and the universal
     * image loader is configured.
     */
    public static void onAppCreate(final Application app, YouduSDK.IAppClient appClient) {
        YouduSDK.init(appClient);

        SoLoader.init(app, /* native exopackage */ false);

        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        FacebookSdk.sdkInitialize(app);

        // Only onActivityResumed does anything. The other callbacks are empty but must be present
        // because the interface requires them.
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // While a meeting view exists, every activity that comes to the front keeps the
                // screen lit. Leaving the meeting screen for another page therefore does not let
                // the display sleep.
                if (BaseActivity.meetingView != null) {
                    LongLightUtils.keepScreenLongLight(activity);
                }
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });

        // app.getApplicationContext() goes through the locale-wrapping override below when app is
        // a YouduApp, so the loader is built on the localized context.
        initImageLoader(app.getApplicationContext());
    }

    /**
     * Configures the global universal ImageLoader singleton once. init on that singleton is
     * expected to run only once per process, which onAppCreate ensures by calling it from
     * application start-up.
     */
    public static void initImageLoader(Context ctx) {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(ctx);
        // Java thread priorities run from 1 to 10 with 5 as normal, so 3 keeps image decoding
        // below normal UI work.
        int threadPriority = 3;
        builder.threadPriority(threadPriority);
        // Disk cache files are named by the MD5 of the image URI, so any URI maps to a
        // fixed-length, filesystem-safe name.
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 50 * 1024 * 1024 = 52,428,800 bytes, a 50 MiB cap on the disk cache.
        builder.diskCacheSize(50 * 1024 * 1024);
        // LIFO runs the most recently queued load first. When a list is scrolled quickly, the
        // images now on screen load before ones that have already scrolled away.
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);

        // Default for every display call: cache in both memory and on disk. The view is not
        // cleared before loading, so the old bitmap stays visible until the new one arrives.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).resetViewBeforeLoading(false).cacheOnDisk(true).build();

        builder.defaultDisplayImageOptions(options);

        ImageLoader.getInstance().init(builder.build());
    }

    /**
     * 提醒打开视频会议
     *
     * @param conferenceInfo 会议信息
     */
    private static void remindOpenViduConference(final ConferenceInfo conferenceInfo) {
        // The work is posted to the main executor because it inspects the current activity and
        // starts UI, and the SDK may call this from another thread.
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                // No reminder is shown when the user is already on the in-app RTC web page, since
                // they are already in the conference UI.
                if (YouduSDK.currentActivity() instanceof WebActivity && ((WebActivity) YouduSDK.currentActivity()).isYDRtcPage()) {
                    return;
                }
                // A fresh random id tags this reminder. The delayed stop notification below
                // carries the same id, so a listener can close only this reminder and not a newer
                // one.
                String uuid = UUID.randomUUID().toString();
                ActivityDispatcher.gotoConferenceReminder(YouduSDK.getContext(), conferenceInfo.getContent(), uuid);
                // After the conference's stay duration, the ring stops and the reminder closes.
                // For example, with getStayDurationInMilli() of 30000 the stop notification is
                // posted 30 seconds after the reminder opens.
                TaskManager.getMainExecutor().postDelayed(new Task() {
                    @Override
                    protected void run() throws Exception {
                        NotificationCenter.post("NOTIFICATION_STOP_RING_AND_CLOSE", new Object[]{uuid});
                    }
                }, conferenceInfo.getStayDurationInMilli());
                // Logged at error level, which makes the countdown start visible even when lower
                // log levels are filtered.
                Logger.error("stopRingAndVibrateForConference倒计时" + conferenceInfo.getStayDuration());
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must follow super.onCreate() so the Application is fully created before the SDK and
        // libraries use it.
        onAppCreate(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is replaced with one carrying the saved locale before the framework
        // attaches it, so resources resolved from the application use that language from the
        // start.
        super.attachBaseContext(localeHelperApplicationDelegate.attachBaseContext(base));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the saved locale after a system configuration change, which would otherwise
        // reset the application's resources to the device language.
        localeHelperApplicationDelegate.onConfigurationChanged(this);
    }

    @Override
    public Context getApplicationContext() {
        // Every caller of getApplicationContext gets a locale-wrapped context, including code in
        // this class such as initImageLoader and the wipe and password dispatchers.
        return LocaleHelper.INSTANCE.onAttach(super.getApplicationContext());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.info("onLowMemory");
        // Clears the SDK's own image loader caches, not the universal ImageLoader configured
        // above, then asks the VM to collect the freed bitmaps.
        im.xinda.youdu.sdk.loader.ImageLoader.getInstance().clearAll();
        System.gc();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only logs the trim level. No cache is released here, unlike onLowMemory.
        Logger.info("onTrimMemory " + level);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    /**
     * Bridge object handed to YouduSDK.init. The SDK asks it for implementations of app info,
     * events, conferences, notifications, upgrades, actions and configuration. Each getter returns
     * a new anonymous object, so callers should keep the result they get rather than expect the
     * same instance back.
     */
    public static class BaseAppClient extends YouduSDK.IAppClient {

        /**
         * Process-wide instance created lazily by getInstance.
         */
        private static BaseAppClient appClient;

        protected BaseAppClient(Application app) {
            super(app);
        }

        /**
         * The first call builds the client from the given Application. Later calls return that
         * same client and ignore their argument.
         */
        public static BaseAppClient getInstance(Application app) {
            if (appClient == null) {
                appClient = new BaseAppClient(app);
            }
            return appClient;
        }

        @Override
        public YouduAppImpl getAppImpl() {
            return new YouduAppImpl() {

                @Override
                public ErrorCodePresentListener errorCodePresenter() {
                    // Looks up the current activity through YDApiClient.appImpl, so the error
                    // presenter is bound to whatever screen is in front when the error is shown.
                    return ErroCodePresenter.getInstance(YDApiClient.appImpl.currentActivity());
                }

                @Override
                public String getAppName() {
                    // Chooses the internal-edition app name resource when the running build is the
                    // internal edition, and the normal app name otherwise.
                    return BaseAppClient.this.getApplication().getString(Utils.isAppInternalEdition(YDApiClient.INSTANCE.getContext()) ? R.string.app_name_internal : R.string.app_name);
                }

                @Override
                public Application getContext() {
                    return BaseAppClient.this.getApplication();
                }

                @Override
                public Activity currentActivity() {
                    return YouduSDK.currentActivity();
                }

                @Override
                public void currentActivityWithCallback(TaskCallback<Activity> callback) {
                    YouduSDK.currentActivityWithCallback(callback);
                }

                @Override
                public void clearActivityCallBack(TaskCallback<Activity> callback) {
                    YouduSDK.clearActivityCallBack(callback);
                }
            };
        }

        @Override
        public EventImpl getEventImpl() {
            return new EventImpl() {
                @Override
                public void onShowDialog(JSONObject info) {
                    // info is expected to contain a "token" entry, which the confirm dialog
                    // receives.
                    new ConfirmDialog(YouduSDK.currentActivity()).show(info.getString("token"));
                }

                @Override
                public void onMessageReaction(String sid, long msgId, long sender, String emojiValue) {
                    NotificationService.getInstance().showReationNotification(sid, msgId, sender, emojiValue);
                }

                @Override
                public void onUpdateChannelMember(SessionInfo session) {
                    ActivityDispatcher.gotoChannelMemberManager(YouduSDK.currentActivity(), 4, session);
                }

                @Override
                public void onGroupTalkieChanged(String sid, TalkieInfo talkieInfo) {
                    NotificationService.getInstance().showGroupTalkieNotification(talkieInfo);
                }

                @Override
                public void onChangePsw() {
                    // Waits until an activity is available before opening the password flow. The
                    // callback unregisters itself after it first runs, so one onChangePsw leads to
                    // at most one password page.
                    YouduSDK.currentActivityWithCallback(new TaskCallback<Activity>() {
                        @Override
                        public void onFinished(Activity activity) {
                            // 修改密码
                            AppInfo app = AppInfo.getSysPassModifyApp();
                            LoadingIndicator indicator = new LoadingIndicator(activity);
                            // Non-cancelable, so the user cannot dismiss the spinner while the web
                            // URL is fetched.
                            indicator.show(activity.getString(R.string.loading));
                            indicator.setCancelable(false);
                            // The result is a pair: second is the page URL on success, first is
                            // the message to show when second is null.
                            YDApiClient.INSTANCE.getModelManager().getCollectionModel().getAppWebUrl(app.getAppId(), (url) -> {
                                // The isShowing check keeps dismiss from running on an indicator
                                // that is no longer shown.
                                if (indicator.isShowing())
                                    indicator.dismiss();
                                if (url.second != null) {
                                    ActivityDispatcher.gotoWebWithStyleAndMode(activity, url.second, 1, "", false, true, 0);
                                } else {
                                    ((BaseActivity) activity).showHint(url.first, false);
                                }
                            }, app.getParam());
                            YouduSDK.clearActivityCallBack(this);
                        }
                    });
                }

                @Override
                public void onBindMobile(Activity activity, String msg) {
                    // Both activity and msg are ignored. Navigation to login is skipped when the
                    // front screen is already the login or code-receiver page, so a second login
                    // screen is not stacked on top.
                    if (!(YouduSDK.currentActivity() instanceof LoginActivity) && !(YouduSDK.currentActivity() instanceof CodeReceiverActivity)) {
                        ActivityDispatcher.gotoLogin(YouduSDK.currentActivity());
                    }
                }

                @Override
                public void onWipeData(ArrayList<WipeInfo> wipeList) {
                    ActivityDispatcher.gotoWipeData(BaseAppClient.this.getApplication().getApplicationContext(), wipeList);
                }

                @Override
                public void onEnterPassword() {
                    ActivityDispatcher.gotoEnterPsw(BaseAppClient.this.getApplication().getApplicationContext());
                }

                @Override
                public void onShowKickout(Activity activity, String msg) {
                    // The dialog cannot be cancelled by back or an outside touch, so the button is
                    // the only way out and always leads to re-login.
                    MaterialDialog hintTextDialog = new HintTextDialog(activity)
                            .setContent(msg)
                            .setFirstButton(activity.getString(im.xinda.youdu.sdk.R.string.determine))
                            .setDialogButtonClick(s -> {
                                // When the kicked-out screen is already the login page, the button
                                // only closes the dialog.
                                if (activity instanceof LoginActivity) {
                                    return;
                                }
                                ActivityDispatcher.gotoLoginCheckWipeList(activity);
                            });
                    hintTextDialog.setCancelable(false);
                    hintTextDialog.setCanceledOnTouchOutside(false);
                    hintTextDialog.show();
                }

                @Override
                public void showLoginFailedMessage(int errno, String msg, String token) {
                    // When errno is 302 and a FeloReactActivity is in front, no login result is
                    // reported.
                    if (errno == 302 && YouduSDK.currentActivity() instanceof FeloReactActivity) {
                        return;
                    }
                    // token must be non-null here. An empty token picks the result overload
                    // without a token, and any other token is passed along with the error.
                    if (token.isEmpty()) {
                        LoginPresenter.getInstance(YouduSDK.currentActivity()).setResult(errno, msg);
                    } else {
                        LoginPresenter.getInstance(YouduSDK.currentActivity()).setResult(token, errno, msg);
                    }
                }

                @Override
                public void onCreatePassword() {
                    ActivityDispatcher.gotoCreatePsw(YouduSDK.getContext(), 2);
                }

                @Override
                public void onInitStaticString() {
                    // Both UI classes rebuild their cached static strings here, for example after
                    // a language change, so later text uses current resources.
                    ChatAdapter.initStaticString();
                    UserActivity.Companion.initStaticString();
                }

                @Override
                public void onPlayAudioFailure(String info) {
                    Activity activity = YouduSDK.currentActivity();
                    // The hint is shown only on BaseActivity screens. On any other screen the
                    // failure is silently dropped.
                    if (activity != null && activity instanceof BaseActivity) {
                        ((BaseActivity) activity).showHint(info, false);
                    }
                }

                @Override
                public void onNewAvatarDownloaded(String gid) {
                    // Evicts the cached head image for gid so the next display loads the newly
                    // downloaded avatar instead of the old one.
                    im.xinda.youdu.sdk.loader.ImageLoader.getInstance().removeHead(gid);
                }
            };
        }

        @Override
        public VideoConferenceHelper getVideoConferenceHelper() {
            return new VideoConferenceHelper() {

                @Override
                public void onOpenViduConferenceReminder(ConferenceInfo conferenceInfo) {
                    YouduApp.remindOpenViduConference(conferenceInfo);
                }

                @Override
                public boolean hasVideoCall() {
                    return NotificationService.getInstance().hasVideoCall();
                }

                @Override
                public void onVideoConference(String callId, long sender, boolean isVideo) {
                    ActivityDispatcher.gotoConferenceSecureByJoin(callId, sender);
                }

                @Override
                public void cancelVideoConference() {
                    // Removes the call notification first and then stops any ring and vibration,
                    // so both the visible and audible signs of the call end together.
                    NotificationService.getInstance().cancelVideoAudioCall();
                    NotificationService.getInstance().stopRingAndVibrate();
                }

                @Override
                public void hideFloatView() {
                    NotificationService.getInstance().hideFloatView();
                }

                @Override
                public void changeFloatView() {
                    NotificationService.getInstance().changeFloatView();
                }
            };
        }

        @Override
        public NotificationImpl getNotificationImpl() {

            return new NotificationImpl() {

                @Override
                public void onImmediateEvent(ImmediateEventInfo immediateEventInfo) {
                    NotificationService.getInstance().showNoticeBar(immediateEventInfo);
                }

                @Override
                public void onAppNotice(AppNotice notice, String notifyId) {
                    // The badge count is refreshed for every notice. A notification is shown only
                    // when the notice has a non-empty tip and a positive count. For example, count
                    // 0 updates the badge alone.
                    NotificationService.getInstance().updateCornerMarkIfSupported();
                    if (!StringUtils.isEmptyOrNull(notice.getTip()) && notice.getCount() > 0) {
                        NotificationService.getInstance().showAppNotification(notice, notifyId);
                    }
                }

                @Override
                public void onMessageInfo(MessageInfo messageInfo) {
                    NotificationService.getInstance().show(messageInfo);
                }

                @Override
                public void cancel(String sid) {
                    NotificationService.getInstance().cancel(sid);
                }

                @Override
                public void cancelAll() {
                    NotificationService.getInstance().cancelAll();
                }

                @Override
                public void cancelExternalPushIfNeeded() {
                    NotificationService.getInstance().cancelExternalPushIfNeeded();
                }

                @Override
                public String nowChatSessionId() {
                    // Reads the shared static field that NotificationService keeps for the chat
                    // currently open, so the SDK can tell which session is on screen.
                    return NotificationService.nowChatSessionId;
                }
            };
        }

        @Override
        public UpgradeImpl getUpgradeImpl() {
            return new UpgradeImpl() {
                @Override
                public void checkUpgrade() {
                    // false is passed as the only argument of the presenter's upgrade check.
                    UpgradeNotifyPresenter.getInstance().checkUpgrade(false);
                }

                @Override
                public void onDownloadApk(String url, String filename) {
                    ProgressNotification.downloadApk(url, filename);
                }
            };
        }

        @Override
        public ActionHelper actionHelper() {
            // Lambda form of ActionHelper: every touchable span click is forwarded with its
            // context, view and action to UiUtils.
            return (context, view, action) -> {
                UiUtils.INSTANCE.onTouchableSpanClick(context, view, action);
            };
        }

        @Override
        public ConfigHelper configHelper() {
            return new ConfigHelper() {
                @Override
                public Bitmap getLogo() {
                    return UiUtils.INSTANCE.getLogo();
                }

                @Override
                public ServerInfo getDefaultServer() {
                    // Default server, push keys and feature switches all come from PackageConfig,
                    // so each package build can supply its own values without touching the SDK.
                    return PackageConfig.INSTANCE.getCustomServerConfig();
                }

                @Override
                public PushConfigInfo getXiaomiPushConfig() {
                    return PackageConfig.INSTANCE.getXiaomiPushConfig();
                }

                @Override
                public PushConfigInfo getHuaweiPushConfig() {
                    return PackageConfig.INSTANCE.getHuaweiPushConfig();
                }

                @Override
                public PushConfigInfo getMeizuPushConfig() {
                    return PackageConfig.INSTANCE.getMeizuPushConfig();
                }

                @Override
                public PushConfigInfo getOppoPushConfig() {
                    return PackageConfig.INSTANCE.getOppoPushConfig();
                }

                @Override
                public boolean enableAssistant() {
                    // Inverts the package flag: the assistant is enabled unless the package marks
                    // it hidden.
                    return !PackageConfig.INSTANCE.isHideAssistant();
                }

                @Override
                public boolean isLoginAccountOnly() {
                    return PackageConfig.INSTANCE.isLoginAccountOnly();
                }
            };
        }
    }

    /**
     * Created once per application instance and returned by getReactNativeHost, so all React
     * screens share one host and one JS runtime.
     */
    private final ReactNativeHost mReactNativeHost =
            new ReactNativeHost(this) {
                @Override
                public boolean getUseDeveloperSupport() {
                    // With developer support off, React Native runs the JS bundle packaged with
                    // the app and does not connect to a development server or show the dev menu.
                    return false;
                }

                @Override
                protected List<ReactPackage> getPackages() {
                    // Starts from the autolinked package list and appends the app's own package,
                    // so its native modules are registered next to the library ones.
                    List<ReactPackage> packages = new PackageList(this).getPackages();
                    packages.add(new MyAppPackage());
                    return packages;
                }

                @Override
                protected String getJSMainModuleName() {
                    // Names the JS entry module the host loads, which is the module called index.
                    return "index";
                }
            };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
