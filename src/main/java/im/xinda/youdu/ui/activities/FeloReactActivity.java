/*
 * Hosts a React Native screen whose JS bundle is picked from an integer bundle type, and hands one
 * JSON event string to the JS side. handleIntent reads the bundle type and session id from the
 * intent; for "felo" scheme links it turns host and path into an event JSON (registration steps,
 * login key, hex-encoded raw event, invitation, meeting join), and otherwise it takes a ready
 * event from an extra. loadDataAndBindListeners then builds or reuses a ReactInstanceManager and
 * mounts "FeloApp". JS pulls the stored event by calling the native module's getEvent, which also
 * captures the React context so later intents can push their event directly. The group-talk
 * manager lives in a static field so it outlives this activity and is reused.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSONObject;
import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;
import com.swmansion.reanimated.ReanimatedJSIModulePackage;
import com.swmansion.reanimated.ReanimatedPackage;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.lib.digest.Hex;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.YDGroupTalkieModel;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.presenter.PermissionPresenter;
import im.xinda.youdu.ui.react.MyAppPackage;

import io.agora.rtc.react.RCTAgoraRtcPackage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * React calls invokeDefaultOnBackPressed through the DefaultHardwareBackBtnHandler interface when
 * JS does not consume a back press.
 */
public class FeloReactActivity extends BaseActivity implements DefaultHardwareBackBtnHandler {
    public static final int SIGNUP = 0;
    public static final int GROUP_TALK = 1;
    public static final int CHANNEL = 2;

    public static final String FELO_SCHEME = "felo";
    public static final String REGISTER_HOST = "register";
    public static final String PATH_SET_USER_INFO = "/set_user_info";
    public static final String PATH_CREATE_ORG = "/create_org";
    public static final String HOST_LOGIN = "login";
    public static final String HOST_FELO_EVENT = "felo_event";

    public static final String TAG = "FeloReactActivity";
    public static final String FELO_EVENT = "FeloEvent";

    public static final String BUNDLE_TYPE = "bundleType";
    public static final String EVENT_DATA = "eventData";

    public static final String SIGNUP_ANDROID_BUNDLE = "signup.android.bundle";
    public static final String CHANNEL_ANDROID_BUNDLE = "channel.android.bundle";
    public static final String GROUP_TALKIE_ANDROID_BUNDLE = "groupTalkie.android.bundle";

    public static final String SESSION_ID = "sessionId";

    /**
     * Event JSON derived from the latest intent; it waits here until JS asks for it via getEvent,
     * and it is overwritten by later intents but never cleared.
     */
    private String eventData;

    public static final String INVITE = "join.felo.me";
    public static final String JS_MAIN_MODULE_PAGE = "index";
    public static final String ABOUT_ANDROID_BUNDLE = "about.android.bundle";
    public static final int ABOUT = 3;
    public static final String MEETING_ANDROID_BUNDLE = "meeting.android.bundle";
    public static final int MEETING = 4;
    public static final String SCHEME_MEETING_HOST = "meet.felo.me";

    /**
     * Set the first time a GROUP_TALK screen builds its manager, then reused by every later
     * GROUP_TALK screen; onDestroy never destroys it.
     */
    public static ReactInstanceManager groupTalkieReactInstanceManager = null;
    private ReactInstanceManager reactInstanceManager;
    private ReactRootView reactRootView;

    private int bundleType = SIGNUP;
    public static final String TOKEN = "token";
    /**
     * Stays null until JS calls getEvent, which is how handleIntent knows whether it can emit an
     * event right away.
     */
    private ReactApplicationContext reactApplicationContext;

    /**
     * Theme resource id applied before super.onCreate; -1 keeps the theme the activity would
     * otherwise use.
     */
    public static int current_theme = -1;

    @Override
    public int getContentViewId() {
        // No layout resource; the content view is set to the ReactRootView in setReactView
        // instead.
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate so the views created afterwards pick up the
        // theme.
        if (current_theme!=-1){
            setTheme(current_theme);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void findViewsId() {

    }

    @Override
    public void initSetting(Setting setting) {

    }

    @Override
    public boolean handleIntent(Intent intent) {
        // Defaults to SIGNUP when the extra is missing; the meeting branch below may still
        // override it. The session id goes into a static model field and is null when absent.
        bundleType = intent.getIntExtra(BUNDLE_TYPE, SIGNUP);
        YDGroupTalkieModel.currentTalkieSessionId = intent.getStringExtra(SESSION_ID);
        String intentScheme = intent.getScheme();
        Uri intentUri = intent.getData();
        // For felo scheme links the host chooses which event is built; an unrecognized host leaves
        // eventData as it was.
        if (FELO_SCHEME.equals(intentScheme)&&intentUri!=null) {//处理Felo协议

            String host = intentUri.getHost();
            String path = intentUri.getPath();
            // Hex-decoded value of the first "token" query parameter; only the register branch
            // uses it.
            String token = getToken(intentUri);
            if (REGISTER_HOST.equals(host)) {
                if (PATH_SET_USER_INFO.equals(path)) {//邮箱注册步骤一
                    eventData = getFeloEmailVerifyAfterEvent(token, 1);
                } else if (PATH_CREATE_ORG.equals(path)) {//邮箱注册步骤二
                    eventData = getFeloEmailVerifyAfterEvent(token, 2);
                }
            } else if (HOST_LOGIN.equals(host)) {//扫码登陆
                // Unlike getToken, the login branch takes the raw token without hex decoding, and
                // returns early with nothing sent if it is missing.
                String token2 = null;
                List<String> tokenList = intentUri.getQueryParameters(TOKEN);
                if (tokenList != null && !tokenList.isEmpty()) {
                    token2 = tokenList.get(0);
                }
                if (StringUtils.isEmptyOrNull(token2)) {
                    Logger.error("loginkey is null");
                    return false;
                }
                eventData = getLoginEventData(token2, 3);

            } else if (HOST_FELO_EVENT.equals(host)) {//felo用户事件
                String dataString = intent.getDataString();
                // Keeps only the text after the last slash, so a data string ending in "/ab12"
                // yields "ab12", which is then hex-decoded as UTF-8 JSON.
                dataString = dataString.substring(dataString.lastIndexOf("/") + 1);
                try {
                    eventData = new String(Hex.hexStringToBytes(dataString), StandardCharsets.UTF_8);
                } catch (Exception exception) {
                    // On a decode failure only an error is logged, so eventData keeps any earlier
                    // value.
                    Logger.error(getString(R.string.wrong_login_info));
                }
            } else if (INVITE.equals(host)) {//处理邀请事件
                String dataString = intent.getDataString();
                // The invitation key is the last path segment; it is forwarded to the main screen
                // only when the user is logged in, while the WelcomePage route event below is set
                // in either case.
                String inviationKey = dataString.substring(dataString.lastIndexOf("/") + 1);

                if (YDLoginModel.isAuthed()) {
                    Intent data = getIntent();
                    data.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    data.putExtra("invitation_key", inviationKey);
                    ActivityDispatcher.gotoMain(this, data);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("eventName", "RoutePageName");
                // Here "data" is a JSON-encoded string rather than a nested object, unlike the
                // register and login events, so JS must parse it a second time.
                jsonObject.put("data", "{\"pageName\":\"WelcomePage\"}");
                eventData = jsonObject.toJSONString();
            } else if (SCHEME_MEETING_HOST.equalsIgnoreCase(host)) {
                String dataString = intent.getDataString();
                String meetingId = dataString.substring(dataString.lastIndexOf("/") + 1);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("eventName", "RoutePageName");
                JSONObject data = new JSONObject();
                data.put("pageName", "JoinMeeting");
                // A link ending in "/" gives an empty meetingId, which is then left out and only
                // the JoinMeeting page name is sent.
                if (!StringUtils.isEmptyOrNull(meetingId)) {
                    data.put("meetingId", meetingId);
                }
                jsonObject.put("data", data.toJSONString());
                bundleType = MEETING;
                eventData = jsonObject.toJSONString();
            }


        } else if (intent.hasExtra(EVENT_DATA)) {
            // Intents that are not felo links may carry a ready-made event JSON.
            eventData = intent.getStringExtra(EVENT_DATA);
        }

        // On first launch the context is still null and the event waits for getEvent; once JS has
        // called getEvent, a later call here emits the new event at once.
        if (reactApplicationContext != null && !StringUtils.isEmptyOrNull(eventData)) {
            sendTransMission(eventData);
        }

        return false;
    }


    /**
     * Emits on the "FeloEvent" device-event channel; a null or empty event is sent as "".
     */
    private void sendTransMission(String eventData) {
        if (reactApplicationContext == null) {
            Logger.error("ReactApplicationContext not ready");
            return;
        }
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(FELO_EVENT, StringUtils.isEmptyOrNull(eventData) ? "" : eventData);
    }

    /**
     * Status 1 or 2 marks which email registration step the link came from; "data" is a nested
     * object.
     */
    private String getFeloEmailVerifyAfterEvent(String token, int status) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("eventName", "FeloEmailVerifyAfter");
        JSONObject data = new JSONObject();
        data.put("token", token);
        data.put("status", status);
        jsonObject.put("data", data);
        return jsonObject.toJSONString();
    }

    /**
     * Reuses the FeloEmailVerifyAfter event name with status 3 and a loginKey field in place of
     * token, so JS tells login from registration by status.
     */
    private String getLoginEventData(String loginKey, int status) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("eventName", "FeloEmailVerifyAfter");
        JSONObject data = new JSONObject();
        data.put("loginKey", loginKey);
        data.put("status", status);
        jsonObject.put("data", data);
        return jsonObject.toJSONString();
    }

    /**
     * Takes the first "token" query value and decodes it from hex to UTF-8; any exception is
     * printed and null is returned.
     */
    private String getToken(Uri data) {
        String token = null;
        List<String> tokenList = data.getQueryParameters(TOKEN);
        if (tokenList != null && !tokenList.isEmpty()) {
            token = tokenList.get(0);
        }
        try {
            byte[] bytes = Hex.hexStringToBytes(token);
            String result = new String(bytes, StandardCharsets.UTF_8);
            return result;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    @Override
    public void loadDataAndBindListeners() {

        // setReactView reads bundleType, so which bundle loads depends on handleIntent having set
        // it first.
        setReactView();

    }


    private void setReactView() {
        // Native libraries must be initialised before a ReactRootView is created.
        SoLoader.init(YouduSDK.getContext(), false);
        reactRootView = new ReactRootView(this);
        String reactBundle;
        // Maps the bundle type to an asset name, e.g. MEETING (4) gives "meeting.android.bundle";
        // an unknown value falls back to the signup bundle.
        switch (bundleType) {
            case SIGNUP:
                reactBundle = SIGNUP_ANDROID_BUNDLE;
                break;
            case GROUP_TALK:
                reactBundle = GROUP_TALKIE_ANDROID_BUNDLE;
                break;
            case CHANNEL:
                reactBundle = CHANNEL_ANDROID_BUNDLE;
                break;
            case ABOUT:
                reactBundle = ABOUT_ANDROID_BUNDLE;
                break;
            case MEETING:
                reactBundle = MEETING_ANDROID_BUNDLE;
                break;
            default:
                reactBundle = SIGNUP_ANDROID_BUNDLE;
        }

        // A reused group-talk manager only needs resuming with this activity; packages and builder
        // settings are not rebuilt.
        if (bundleType == GROUP_TALK && groupTalkieReactInstanceManager != null) {
            reactInstanceManager = groupTalkieReactInstanceManager;
            groupTalkieReactInstanceManager.onHostResume(this);
        } else {

            List<ReactPackage> packages = new PackageList(getApplication()).getPackages();
            // ABOUT and SIGNUP drop the Reanimated package, and the check below also skips its JSI
            // package for them; the two conditions must stay in step. Only the first match is
            // removed.
            if (bundleType == ABOUT || bundleType == SIGNUP) {

                Iterator<ReactPackage> iterator = packages.iterator();

                while (iterator.hasNext()) {
                    ReactPackage item = iterator.next();
                    if (item instanceof ReanimatedPackage) {
                        iterator.remove();
                        break;
                    }
                }
            }

            // The app package is always added; the Agora RTC package only for the meeting bundle.
            packages.add(new MyAppPackage());

            if (bundleType == MEETING) {
                packages.add(new RCTAgoraRtcPackage());
            }

            // Inline package that exposes a native module named "FeloEvent" with getEvent and
            // close to JS.
            packages.add(new ReactPackage() {
                @Override
                public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                    List<NativeModule> modules = new ArrayList<>();
                    modules.add(new ReactContextBaseJavaModule(reactContext) {

                        @Override
                        public String getName() {
                            return FELO_EVENT;
                        }

                        @ReactMethod
                        public void getEvent() {
                            // Capturing the context here lets later intents emit events directly
                            // instead of waiting for JS to ask.
                            FeloReactActivity.this.reactApplicationContext = reactContext;
                            sendTransMission(eventData);
                        }

                        @ReactMethod
                        public void close() {
                            // Lets JS close this screen.
                            FeloReactActivity.this.finish();
                        }
                    });
                    return modules;
                }

                @Override
                public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
                    return Collections.emptyList();
                }
            });
            ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                    .setApplication(getApplication())
                    .setCurrentActivity(this)
                    .setBundleAssetName(reactBundle)
                    .setJSMainModulePath(JS_MAIN_MODULE_PAGE)
                    .addPackages(packages);

            if(bundleType != ABOUT && bundleType != SIGNUP){
                builder.setJSIModulesPackage(new ReanimatedJSIModulePackage());
            }

            // The bundle is loaded from assets with developer support off, and the instance starts
            // in the RESUMED state.
            builder.setUseDeveloperSupport(false);
            builder.setInitialLifecycleState(LifecycleState.RESUMED);
            reactInstanceManager = builder.build();
            // Storing it lets later group-talk screens reuse it and makes onDestroy skip
            // destroying it.
            if (bundleType == GROUP_TALK) {
                groupTalkieReactInstanceManager = reactInstanceManager;
            }
        }
        // Every bundle is started under the same module name "FeloApp".
        reactRootView.startReactApplication(reactInstanceManager, "FeloApp", null);
        reactRootView.setBackgroundColor(getResources().getColor(R.color.felo_white));
        setContentView(reactRootView);
    }

    /**
     * The grant callback is empty, so the permission request has no follow-up here.
     */
    private final PermissionPresenter.PermissionListener permissionListener = new PermissionPresenter.PermissionListener() {
        @Override
        public BaseActivity getActivity() {
            return FeloReactActivity.this;
        }

        @Override
        public void onPermissionsGranted(int requestCode, boolean fromDangerousPermission) {

        }


    };

    public void requestMediaPermission() {
        // Asks for the audio permission set with request code 5.
        PermissionPresenter.checkPermission(permissionListener, PermissionPresenter.permissionsAudio, 5, false);

    }


    public static int REQUEST_CODE_OPEN_USER_CHOOSER = 0x1001;

    @Override
    public void invokeDefaultOnBackPressed() {

        // Reached only when JS did not handle back; in group talk the screen then stays open.
        if (bundleType == GROUP_TALK) {
            // Back is ignored in group talk
        } else {
            super.onBackPressed();
        }
    }

    public int getBundleType() {
        return bundleType;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Forwarding pause and resume keeps the React instance's lifecycle state in step with the
        // activity.
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reactInstanceManager != null) {
            // Passing this as the back handler is what lets React call invokeDefaultOnBackPressed.
            reactInstanceManager.onHostResume(this, this);
        }

        // Group talk re-checks the audio permission on every resume.
        if (bundleType==GROUP_TALK){
            requestMediaPermission();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes notification handlers registered for this object, such as
        // onCreateChannelSuccess.
        NotificationCenter.clearHandlers(this);

        if (reactInstanceManager != null) {
            reactInstanceManager.onHostDestroy(this);
        }
        if (reactRootView!=null){
            reactRootView.unmountReactApplication();
        }
        // The shared group-talk manager is only paused and unmounted, never destroyed, so the next
        // group-talk screen can reuse it.
        if (reactInstanceManager != null && reactInstanceManager != groupTalkieReactInstanceManager) {
            reactInstanceManager.destroy();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key opens the React developer options dialog instead of the normal menu.
        if (keyCode == KeyEvent.KEYCODE_MENU && reactInstanceManager != null) {
            reactInstanceManager.showDevOptionsDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public void onBackPressed() {
        // Back goes to JS first; if JS does not handle it, React calls invokeDefaultOnBackPressed.
        if (reactInstanceManager != null) {
            reactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Finishes the screen after a successful channel creation, but only when it shows the channel
     * bundle.
     */
    @NotificationHandler(name = "kNOTIFICATION_CHANNEL_CREATE_SUCCESS")
    private void onCreateChannelSuccess(boolean succ, SessionInfo sessionInfo) {
        if (succ && bundleType == CHANNEL) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to React modules that started activities.
        reactInstanceManager.onActivityResult(this,
                requestCode,
                resultCode,
                data
        );
    }
}
