/*
 * Base Android activity that screens extend. onCreate runs a fixed template: apply the saved
 * locale, start background services, register the activity tag, let the subclass handle the intent
 * (possibly finishing at once), read the subclass Setting, register notification handlers, inflate
 * the layout and toolbar, then call the subclass hooks in order. The class also holds process-wide
 * static state for two React Native surfaces, a group talkie and a meeting. Each pairs a
 * ReactRootView with its own ReactInstanceManager, is shown in a QMUI full-screen popup, shrinks
 * to a floating view through NotificationService, and is torn down when JavaScript calls close.
 * Lifecycle callbacks record the resumed activity in YouduSDK and move both static root views onto
 * it. Fade-in hint banners, dialogs, a counted toolbar progress bar, permission-result routing and
 * slide transitions round out the shared screen behaviour.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.qmuiteam.qmui.layout.QMUIFrameLayout;
import com.qmuiteam.qmui.skin.QMUISkinHelper;
import com.qmuiteam.qmui.skin.QMUISkinManager;
import com.qmuiteam.qmui.skin.QMUISkinValueBuilder;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.util.QMUIResHelper;
import com.qmuiteam.qmui.widget.popup.QMUIFullScreenPopup;
import com.qmuiteam.qmui.widget.popup.QMUIPopups;
import com.swmansion.reanimated.ReanimatedJSIModulePackage;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.broadcastreceiver.ScreenBroadcastReceiver;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ImmediateEventInfo;
import im.xinda.youdu.sdk.item.MeetingInfo;
import im.xinda.youdu.sdk.item.TalkieInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.ApiWrapper;
import im.xinda.youdu.sdk.model.PushModel;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.model.YDGroupTalkieModel;
import im.xinda.youdu.sdk.model.YDMeetingModel;
import im.xinda.youdu.sdk.model.YDURL;
import im.xinda.youdu.sdk.presenter.ActivityPresenter;
import im.xinda.youdu.sdk.service.ScreenShotService;
import im.xinda.youdu.sdk.service.YouduService;
import im.xinda.youdu.sdk.utils.ActivityCollector;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.MultiLanguageUtil;
import im.xinda.youdu.sdk.utils.NetworkDetector;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.dialog.DialogButtonClick;
import im.xinda.youdu.ui.dialog.HintTextDialog;
import im.xinda.youdu.ui.dialog.MaterialDialog;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.dialog.YDAlertDialog;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.presenter.PermissionPresenter;
import im.xinda.youdu.ui.react.MyAppPackage;
import im.xinda.youdu.ui.service.NotificationService;
import im.xinda.youdu.ui.utils.AnimationFactory;
import im.xinda.youdu.ui.utils.LongLightUtils;
import im.xinda.youdu.ui.utils.StatusBarUtil;
import im.xinda.youdu.ui.widget.LoadingIndicator;
import im.xinda.youdu.ui.widget.ToolbarProgressbar;

import io.agora.rtc.react.RCTAgoraRtcPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Implements DefaultHardwareBackBtnHandler so React Native can pass an unhandled back press to
 * onBackPressed. Implements PermissionAwareActivity so React Native modules can ask for
 * permissions with a listener that receives the result. Subclasses supply the layout and startup
 * steps through the abstract hooks at the end of the class, which onCreate calls in a fixed order.
 */
public abstract class BaseActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler,
        PermissionAwareActivity {

    /**
     * Maps a request code to the pending YDPermissionRequest. addPermissionRequest fills it and
     * onRequestPermissionsResult looks it up. onDestroy clears it and sets it to null, so it must
     * not be used after the activity is destroyed.
     */
    private SparseArray<PermissionPresenter.YDPermissionRequest> permissionRequestMap = new SparseArray<>(0);

    /**
     * Listener passed in by a React Native module through requestPermissions(String[], int,
     * PermissionListener). It is dropped once it reports the result as handled.
     */
    private PermissionListener mPermissionListener;

    private boolean isBackGround;
    /**
     * Key that UIModel derives from the concrete activity class, so every instance of one class
     * shares it. setTag registers it with ActivityCollector, onDestroy pops it, and CLOSE_ACTIVITY
     * notifications are matched against it.
     */
    private String tag;
    private View contentView;
    /**
     * Filled by the subclass in initSetting before initToolbar reads it. Its navigationIcon
     * decides whether the toolbar is set up at all.
     */
    private final Setting setting = new Setting();
    private LoadingIndicator loadingIndicator;

    /**
     * Time of the latest showAtString call. The delayed hide task compares against it, so a newer
     * show pushes the hide back instead of being cut short.
     */
    private long lastShowAtTime;
    /**
     * Time of the latest showHint call, used the same way by the 1500 ms hide check.
     */
    private long lastShowTime;
    View atHintView;
    private View hintView;
    private TextView tvHint;
    private View hintCancelView;
    /**
     * True while the plain hint is hidden or fading out. showHint plays the fade-in only in that
     * state and then clears the flag. fadeOut sets it again and removes the view at animation end
     * only if it is still true, so a show that arrives during a fade keeps the view attached.
     */
    private boolean isHintCancel = true;
    /**
     * Flag for the notice bar, with the opposite sense to isHintCancel: true while it is visible.
     * showNoticeBar ignores new notices while it is set, and fadeOut1 clears it before removing
     * the view.
     */
    private boolean showHintAt = false;

    private ImageView ivIcon;
    LinearLayout mainLl;
    ImageView noticeIconIV, noticeCloseIV;
    TextView noticeContentTV;

    /**
     * The notice currently in the bar, stored when the bar is filled.
     */
    ImmediateEventInfo uiNoticeInfo;

    public ToolbarProgressbar progressbar;
    public Toolbar toolbar;
    /**
     * Number of showProgressbar calls not yet matched by stopProgressbar. The bar stops only when
     * this count returns to zero.
     */
    private int showProgressbarCount;
    private LinearLayout llTalkie;

    public LinearLayout toolbarLayout;

    /**
     * Notification name whose single argument is a tag. Every live activity with a matching tag
     * finishes.
     */
    public static final String CLOSE_ACTIVITY = "BaseActivity.CLOSE_ACTIVITY";     //关闭页面，有tag参数

    /**
     * Static so that a screenshot hint already showing in any activity suppresses a second one.
     */
    private static MaterialDialog screenHintDialog;         //截屏提示

    /**
     * For react native
     */
    private static QMUIFullScreenPopup qmuiFullScreenPopup;
    /**
     * Popup holding the meeting root view. It is set in doShowMeetingView and set to null in
     * destroyMeeting.
     */
    private static QMUIFullScreenPopup meetingPopup;
    /**
     * Non-null while a group talkie is running. Many static and lifecycle methods branch on it,
     * and teardown sets it back to null.
     */
    public static ReactRootView reactRootView;
    /**
     * Non-null while a meeting is running. onResume, onStop and the minimize and resume paths
     * branch on it.
     */
    public static ReactRootView meetingView;
    /**
     * Manager for the talkie bundle. getReactInstanceManager replaces it and the close paths
     * destroy it and set it to null.
     */
    private static ReactInstanceManager reactInstanceManager;
    /**
     * Manager for the meeting bundle. getMeetingReactInstanceManager assigns it, remountMeeting
     * rebuilds it, and destroyMeeting sets it to null.
     */
    private static ReactInstanceManager meetingReactInstanceManager;
    protected ImageButton ibTalkie;

    private TextView talkieTextView;

    /**
     * JSON text built when a new meeting view is created. The meeting module's getEvent sends it
     * back to JavaScript.
     */
    private static String eventData;

    //是否已提示流量
    public static boolean hasPromptCellarEnv;
    /**
     * Network state recorded in onCreate, for subclasses to compare against later changes.
     */
    protected int lastNetWorkType;
    public static boolean modifyMobile;
    /**
     * Checked during talkie teardown to decide whether the talkie floating view must also be
     * hidden.
     */
    public static boolean isTalkieMinimized = false;
    public static boolean isMeetingMinimized;
    public static final String NOTIFICATION_MEETING_DISMISS = "NOTIFICATION_MEETING_DISMISS";

    /**
     * Request codes passed to the system overlay-permission screen. onActivityResult matches the
     * two meeting codes to retry minimizing.
     */
    public static final int TALKIE_AT_SYSTEM_SETTING = 1001;
    public static final int MEETING_AT_SYSTEM_SETTING = 1002;
    public static final int MEETING_AT_SYSTEM_SETTING2 = 1003;

    /**
     * Built on the context from YouduSDK.getContext rather than on an activity instance. The first
     * button name fills the first button and the second fills the second; any further names are
     * ignored. The dialog cannot be cancelled.
     */
    public static void showGlobalConfirmDialog(String content, final DialogButtonClick dialogButtonClick,
                                               String... buttonNames) {
        MaterialDialog dialog = new TextDialog(YouduSDK.getContext()).setContent(content)
                .setDialogButtonClick(dialogButtonClick);
        // With no button names the dialog keeps the buttons TextDialog gives by default.
        if (buttonNames.length > 0) {
            dialog.setFirstButton(buttonNames[0]);
        }
        if (buttonNames.length > 1) {
            dialog.setSecondButton(buttonNames[1]);
        }
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Thin entry point kept for callers; all logic is in showMeetingView.
     */
    public static void gotoReactMeetingPage(View v, MeetingInfo meetingInfo) {
        showMeetingView(v, meetingInfo);
    }

    /**
     * Starts or reopens a talkie for sessionId. If a different talkie is live, the user must
     * confirm the switch first. For example, with session A active and B requested, a dialog names
     * both titles; on confirm, A is torn down and this method is called again. Because
     * reactRootView is then null, that second call goes straight to the permission path. When no
     * other talkie is live, the floating view is hidden and audio permission is requested before
     * the popup opens.
     */
    public static void gotoReactGroupTalkiePage(View v, String sessionId, boolean isInviteReply) {
        // All three conditions are needed: a live view, a known current session, and a different
        // one requested. Reopening the same session skips the dialog.
        if (reactRootView != null && YDGroupTalkieModel.currentTalkieSessionId != null
                && !sessionId.equals(YDGroupTalkieModel.currentTalkieSessionId)) {
            SessionInfo currentTalkieSession =
                    YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(
                            YDGroupTalkieModel.currentTalkieSessionId);
            SessionInfo newTalkieSession =
                    YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(sessionId);
            // Both sessions are looked up by id to fill the switch prompt. The current activity is
            // used as the host for the dialog.
            HintTextDialog.showHintDialog(YouduSDK.currentActivity(), "", LanguageUtil.getString(
                            R.string.fs2_start_new_talkie_hint,
                            currentTalkieSession.getTitle(),
                            newTalkieSession.getTitle()), LanguageUtil.getString(R.string.determine),
                    LanguageUtil.getString(R.string.cancel), new DialogButtonClick() {
                        @Override
                        public void onClick(String buttonName) {
                            // The pressed button is identified by comparing its localized label,
                            // so the label passed for the first button must be the same determine
                            // string.
                            if (buttonName.equals(LanguageUtil.getString(R.string.determine))) {
                                reactInstanceManager.detachRootView(reactRootView);
                                reactInstanceManager.destroy();
                                reactRootView = null;
                                reactInstanceManager = null;
                                YDGroupTalkieModel.currentTalkieInfo = null;
                                // The state change is posted while currentTalkieSessionId still
                                // holds the ending session, so handlers receive that id before it
                                // is cleared.
                                NotificationCenter.post("NOTIFICATION_TALKIE_STATE_CHANGE",
                                        YDGroupTalkieModel.currentTalkieSessionId, null);
                                YDGroupTalkieModel.currentTalkieSessionId = null;
                                if (isTalkieMinimized) {
                                    NotificationService.getInstance().hideTalkieFloatView();
                                }
                                qmuiFullScreenPopup.dismiss();
                                // Re-entry after teardown. reactRootView is now null, so the
                                // confirm dialog is skipped this time.
                                gotoReactGroupTalkiePage(v, sessionId, isInviteReply);
                            }
                        }
                    });
            return;
        }
        // Any floating talkie view is removed before the full popup is shown again.
        NotificationService.getInstance().hideTalkieFloatView();
        // Asks for the audio permission group with request code 5. The listener casts the current
        // activity to BaseActivity, so this path assumes a BaseActivity is in front.
        // showTalkieView runs only once permission is granted.
        PermissionPresenter.checkPermission(new PermissionPresenter.PermissionListener() {
            @Override
            public BaseActivity getActivity() {
                return (BaseActivity) YouduSDK.currentActivity();
            }

            @Override
            public void onPermissionsGranted(int requestCode, boolean isAlwaysDenied) {
                showTalkieView(v, sessionId);
            }
        }, PermissionPresenter.permissionsAudio, 5, false);

    }

    /**
     * Does nothing while no activity is current. With no meeting view yet, it starts
     * PopupReactTransistActivity with bundleType 4 and the meeting info, if any, instead of
     * building the view here. With a live view, it opens the popup directly, anchored on v.
     */
    private static void showMeetingView(View v, MeetingInfo meetingInfo) {
        if (YouduSDK.currentActivity() == null) {
            return;
        }
        if (meetingView == null) {
            Intent intent = new Intent(YouduSDK.currentActivity(), PopupReactTransistActivity.class);
            intent.addFlags(4325376);
            if (meetingInfo != null) {
                intent.putExtra("meetingInfo", meetingInfo);
            }
            // bundleType tells PopupReactTransistActivity which surface it was started for; the
            // talkie path uses 1.
            intent.putExtra("bundleType", 4);
            YouduSDK.currentActivity().startActivity(intent);
        } else {
            doShowMeetingView(v, meetingInfo);
        }
    }

    /**
     * Waits until an activity is available through the callback rather than failing when none is
     * current. The callback unregisters itself after its first run, so each call acts once.
     */
    private static void showTalkieView(View v, String sessionId) {
        YouduSDK.currentActivityWithCallback(new TaskCallback<Activity>() {
            @Override
            public void onFinished(Activity activity) {
                if (reactRootView == null) {
                    Intent intent = new Intent(activity, PopupReactTransistActivity.class);
                    intent.putExtra("bundleType", 1);
                    intent.putExtra("sessionId", sessionId);
                    activity.startActivity(intent);
                } else {
                    doShowTalkieView(v, sessionId);
                }
                // Removing this callback keeps it from firing again on later activity changes.
                YouduSDK.clearActivityCallBack(this);
            }
        });
    }

    /**
     * Returns at once for null meeting info. Otherwise it builds a skinned frame the size of the
     * full device width and real screen height, places the meeting root view in it, and shows it
     * as a full-screen popup. Outside touches and blank clicks do not close the popup. The screen
     * is kept on while the popup is up.
     */
    public static void doShowMeetingView(View v, MeetingInfo meetingInfo) {
        if (meetingInfo == null) {
            return;
        }
        // The background is set directly and also recorded with the skin builder, so a later skin
        // change re-applies the popup background attribute.
        QMUISkinValueBuilder builder = QMUISkinValueBuilder.acquire();
        QMUIFrameLayout root = new QMUIFrameLayout(YouduSDK.currentActivity());
        root.setBackground(QMUIResHelper.getAttrDrawable(YouduSDK.currentActivity(), R.attr.qmui_skin_support_popup_bg));
        builder.background(R.attr.qmui_skin_support_popup_bg);
        QMUISkinHelper.setSkinValue(root, builder);
        // getRealHeight is used here, unlike a window height, so the popup covers the whole
        // physical screen.
        int width = Utils.getDeviceWidth(YouduSDK.getContext());
        int height = Utils.getRealHeight(YouduSDK.getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        final View view = getMeetingReactView(meetingInfo);
        // Built on the current activity, unlike the talkie popup, which uses the context from
        // YouduSDK.getContext.
        meetingPopup = QMUIPopups.fullScreenPopup(YouduSDK.currentActivity())
                .addView(root)
                .closeBtn(false)
                .dismissIfOutsideTouch(false)
                .skinManager(QMUISkinManager.defaultInstance(YouduSDK.currentActivity()))
                .onBlankClick(new QMUIFullScreenPopup.OnBlankClickListener() {
                    @Override
                    public void onBlankClick(QMUIFullScreenPopup popup) {
                    }
                })
                .dismissIfOutsideTouch(false)
                .onDismiss(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Closing the popup is treated as minimizing, not ending the meeting. The
                        // transit activity is finished, minimizeMeeting then runs against
                        // whichever activity becomes current, and NOTIFICATION_MEETING_DISMISS is
                        // posted. destroyMeeting sets meetingView to null before dismissing, so in
                        // that path the posted minimizeMeeting returns without doing anything.
                        if (YouduSDK.currentActivity() instanceof PopupReactTransistActivity) {
                            YouduSDK.currentActivity().finish();
                        }
                        // The next activity may not be current yet right after the transit
                        // activity finishes, so the minimize is deferred through the callback.
                        YouduSDK.currentActivityWithCallback(new TaskCallback<Activity>() {
                            @Override
                            public void onFinished(Activity activity) {
                                minimizeMeeting(activity);
                            }
                        });
                        NotificationCenter.post(NOTIFICATION_MEETING_DISMISS);
                    }
                });
        // The popup is shown anchored on v before the React view is added to its root frame.
        meetingPopup.show(v);
        root.addView(view, layoutParams);
        // Paired with clearScreenLongLight in destroyMeeting and in onResume when no meeting view
        // exists.
        LongLightUtils.keepScreenLongLight(YouduSDK.currentActivity());
    }

    /**
     * Same construction as the meeting popup, but with 12 dp rounded corners, built on the context
     * from YouduSDK.getContext, and with the root view added before the popup is shown.
     */
    public static void doShowTalkieView(View v, String sessionId) {
        QMUISkinValueBuilder builder = QMUISkinValueBuilder.acquire();
        QMUIFrameLayout root = new QMUIFrameLayout(YouduSDK.getContext());
        root.setBackground(QMUIResHelper.getAttrDrawable(YouduSDK.getContext(), R.attr.qmui_skin_support_popup_bg));
        builder.background(R.attr.qmui_skin_support_popup_bg);
        QMUISkinHelper.setSkinValue(root, builder);
        // Pixel values are converted from dp against the same context used for the frame.
        int radius = QMUIDisplayHelper.dp2px(YouduSDK.getContext(), 12);
        root.setRadius(radius);
        int inset = QMUIDisplayHelper.dp2px(YouduSDK.getContext(), 20);
        int width = Utils.getDeviceWidth(YouduSDK.getContext());
        int height = Utils.getRealHeight(YouduSDK.getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        final View view = getReactView(sessionId);
        root.addView(view, layoutParams);

        // Outside touches and blank clicks leave the popup open, so the talkie closes only through
        // JavaScript close or a minimize.
        qmuiFullScreenPopup = QMUIPopups.fullScreenPopup(YouduSDK.getContext())
                .addView(root)
                .closeBtn(false)
                .dismissIfOutsideTouch(false)
                .skinManager(QMUISkinManager.defaultInstance(YouduSDK.getContext()))
                .onBlankClick(new QMUIFullScreenPopup.OnBlankClickListener() {
                    @Override
                    public void onBlankClick(QMUIFullScreenPopup popup) {
                    }
                })
                .dismissIfOutsideTouch(false)
                .onDismiss(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Dismissal means minimize for the talkie too. The teardown in close sets
                        // reactRootView to null before dismissing, so minimize returns early
                        // there.
                        if (YouduSDK.currentActivity() instanceof PopupReactTransistActivity) {
                            YouduSDK.currentActivity().finish();
                        }
                        YouduSDK.currentActivityWithCallback(new TaskCallback<Activity>() {
                            @Override
                            public void onFinished(Activity activity) {
                                // minimize reads the static fields itself, so the activity passed
                                // to the callback is not used.
                                BaseActivity.minimize();
                            }
                        });
                    }
                });
        qmuiFullScreenPopup.show(v);
    }

    /**
     * Creates a new root view when none exists or when the requested meeting id differs from the
     * recorded one; otherwise it reuses the existing view. On creation it records the id and info,
     * creates a root view inside a MutableContextWrapper so onResume can later move it onto the
     * resumed activity, builds a fresh instance manager, starts the app and prepares the initial
     * event. On reuse it detaches the view, makes it visible, resumes the React host and tells
     * JavaScript the window is back.
     */
    private static View getMeetingReactView(MeetingInfo meetingInfo) {
        // Comparing ids means a second meeting replaces the view, while reopening the same meeting
        // reuses it.
        if (meetingView == null || !meetingInfo.getMeetingId().equals(YDMeetingModel.currentMeetingId)) {
            YDMeetingModel.currentMeetingId = meetingInfo.getMeetingId();
            YDMeetingModel.currentMeetingInfo = meetingInfo;
            SoLoader.init(YouduSDK.getContext(), false);
            // The transparent background lets the skinned popup frame show through the React view.
            meetingView = new ReactRootView(new MutableContextWrapper(YouduSDK.currentActivity()));
            meetingView.setBackgroundResource(android.R.color.transparent);
            getMeetingReactInstanceManager();
            meetingView.startReactApplication(meetingReactInstanceManager, "FeloApp", null);

            // Produces {"eventName":"RoutePageName","data":"..."}. The data value holds the JSON
            // text of {pageName:"AfterMeetingCreated", meetingInfo}. It is stored in eventData
            // rather than emitted now, because JavaScript pulls it through getEvent.
            JSONObject initJsObject = new JSONObject();
            initJsObject.put("eventName", "RoutePageName");
            JSONObject data = new JSONObject();
            data.put("pageName", "AfterMeetingCreated");
            data.put("meetingInfo", meetingInfo);
            // data is serialized to a string before being nested, so JavaScript receives a string
            // field that it must parse a second time.
            initJsObject.put("data", data.toJSONString());
            eventData = initJsObject.toJSONString();
        } else {
            // A view can have only one parent. The reused view may still sit in the floating view
            // or in an old popup frame, so it is removed before doShowMeetingView adds it to a new
            // frame.
            if (meetingView.getParent() != null) {
                ViewGroup parent = (ViewGroup) meetingView.getParent();
                parent.removeView(meetingView);
            }
            meetingView.setVisibility(View.VISIBLE);
            // Resumes the React context against the activity that is current now, not the one that
            // created it.
            meetingReactInstanceManager.getCurrentReactContext().onHostResume(YouduSDK.currentActivity());
            resumeWindow();
        }
        return meetingView;
    }


    /**
     * Each of these three helpers emits a one-field JSON object {"eventName": name} to the meeting
     * JavaScript through sendMeetingTransMission.
     */
    private static void resumeWindow() {
        JSONObject resumeJsObject = new JSONObject();
        resumeJsObject.put("eventName", "ResumeWindow");
        BaseActivity.sendMeetingTransMission(resumeJsObject.toJSONString());
    }

    /**
     * Sent after the meeting view moves into the floating window.
     */
    private static void minimizeWindow() {
        JSONObject minimizeJsObject = new JSONObject();
        minimizeJsObject.put("eventName", "MinimizeWindow");
        BaseActivity.sendMeetingTransMission(minimizeJsObject.toJSONString());
    }

    /**
     * Public trigger, for outside callers, that asks the meeting JavaScript to rejoin its channel.
     */
    public static void rejoinChannel() {
        JSONObject minimizeJsObject = new JSONObject();
        minimizeJsObject.put("eventName", "RejoinChannel");
        BaseActivity.sendMeetingTransMission(minimizeJsObject.toJSONString());
    }

    /**
     * Talkie counterpart of getMeetingReactView, keyed on the session id. It prepares no initial
     * event, because the talkie module's getEvent sends nothing.
     */
    private static View getReactView(String sessionId) {
        if (reactRootView == null
                || !sessionId.equals(YDGroupTalkieModel.currentTalkieSessionId)) {
            YDGroupTalkieModel.currentTalkieSessionId = sessionId;
            SoLoader.init(YouduSDK.getContext(), false);
            // Wrapped in a MutableContextWrapper so onResume can rebase the view on whichever
            // activity is in front.
            reactRootView = new ReactRootView(new MutableContextWrapper(YouduSDK.currentActivity()));
            getReactInstanceManager();
            reactRootView.startReactApplication(reactInstanceManager, "FeloApp", null);
        } else {
            if (reactRootView.getParent() != null) {
                ViewGroup parent = (ViewGroup) reactRootView.getParent();
                parent.removeView(reactRootView);
            }
            reactRootView.setVisibility(View.VISIBLE);
            reactInstanceManager.getCurrentReactContext().onHostResume(YouduSDK.currentActivity());
        }
        return reactRootView;
    }

    /**
     * Builds the meeting manager and stores it in the static field rather than returning it. The
     * package list combines the auto-linked packages, the app's own package, the RTC package and
     * an inline package whose native module lets JavaScript pull eventData and end the meeting. It
     * loads the bundled meeting asset with developer support off and starts in the RESUMED state.
     */
    private static void getMeetingReactInstanceManager() {
        // PackageList returns the auto-linked packages. The extra packages are appended to that
        // list before it is handed to the builder.
        List<ReactPackage> packages = new PackageList(YouduSDK.currentActivity().getApplication()).getPackages();
        packages.add(new MyAppPackage());
        packages.add(new RCTAgoraRtcPackage());
        packages.add(new ReactPackage() {
            @Override
            public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                List<NativeModule> modules = new ArrayList<>();
                modules.add(new ReactContextBaseJavaModule(reactContext) {
                    @Override
                    public String getName() {
                        return "FeloEvent";
                    }

                    // JavaScript calls this to fetch the initial route event. Before any meeting
                    // has been created, eventData is null, and sendMeetingTransMission then emits
                    // an empty string.
                    @ReactMethod
                    public void getEvent() {
                        BaseActivity.sendMeetingTransMission(eventData);
                    }

                    // Lets the meeting JavaScript end the meeting. destroyMeeting moves the work
                    // onto the main executor.
                    @ReactMethod
                    public void close() {
                        BaseActivity.destroyMeeting();
                    }

                });
                return modules;
            }

            @Override
            public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
                return Collections.emptyList();
            }
        });

        // The Application comes from casting YouduSDK.getContext to YouduApp, so that context must
        // be the app instance.
        meetingReactInstanceManager = ReactInstanceManager.builder()
                .setApplication((YouduApp) YouduSDK.getContext())
                .setCurrentActivity(YouduSDK.currentActivity())
                .setBundleAssetName("meeting.android.bundle")
                .setJSMainModulePath("index")
                .addPackages(packages)
                .setJSIModulesPackage(new ReanimatedJSIModulePackage())
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .build();
    }

    /**
     * Tears down the meeting on the main executor, since close is called from the React bridge.
     * Once meetingView is null it does nothing. Any exception is logged rather than thrown.
     */
    public static void destroyMeeting() {
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                try {
                    if (meetingView != null) {
                        // Speech recognition is stopped for the meeting id before that id is
                        // cleared further down.
                        YDApiClient.INSTANCE.getModelManager().getSpeechModel().stopRecognize(YDMeetingModel.currentMeetingId);
                        meetingReactInstanceManager.detachRootView(meetingView);
                        meetingReactInstanceManager.destroy();
                        meetingView = null;
                        meetingReactInstanceManager = null;
                        YDMeetingModel.currentMeetingInfo = null;
                        LongLightUtils.clearScreenLongLight(YouduSDK.currentActivity());
                        YDMeetingModel.currentMeetingId = null;
                        // The floating view is hidden only when the meeting was minimized.
                        if (isMeetingMinimized) {
                            NotificationService.getInstance().hideMeetingFloatView();
                        }
                        meetingPopup.dismiss();
                        meetingPopup = null;
                        // Last step of teardown: the meeting server flag in YDURL is reset.
                        YDURL.setMeetingServer(false);
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }

            }
        });
    }

    /**
     * Builds the talkie manager. It has the same shape as the meeting one, but without the RTC
     * package, loads the group talkie asset, and its getEvent does nothing.
     */
    private static void getReactInstanceManager() {
        List<ReactPackage> packages = new PackageList(YouduSDK.currentActivity().getApplication()).getPackages();
        packages.add(new MyAppPackage());
        packages.add(new ReactPackage() {
            @Override
            public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {

                List<NativeModule> modules = new ArrayList<>();
                modules.add(new ReactContextBaseJavaModule(reactContext) {
                    @Override
                    public String getName() {
                        return "FeloEvent";
                    }

                    @ReactMethod
                    public void close() {
                        // Same teardown order as the confirm branch in gotoReactGroupTalkiePage.
                        // The state change is posted before the session id is cleared, and
                        // reactRootView is set to null before the popup is dismissed, so
                        // onDismiss's minimize returns early.
                        TaskManager.getMainExecutor().post(new Task() {
                            @Override
                            protected void run() throws Exception {
                                reactInstanceManager.detachRootView(reactRootView);
                                reactInstanceManager.destroy();
                                reactRootView = null;
                                reactInstanceManager = null;
                                YDGroupTalkieModel.currentTalkieInfo = null;
                                NotificationCenter.post("NOTIFICATION_TALKIE_STATE_CHANGE",
                                        YDGroupTalkieModel.currentTalkieSessionId, null);
                                YDGroupTalkieModel.currentTalkieSessionId = null;
                                if (isTalkieMinimized) {
                                    NotificationService.getInstance().hideTalkieFloatView();
                                }
                                qmuiFullScreenPopup.dismiss();
                            }
                        });
                    }

                    // Present so the talkie JavaScript can call the same method names as the
                    // meeting module; it sends nothing.
                    @ReactMethod
                    public void getEvent() {
                    }

                });
                return modules;
            }

            @Override
            public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
                return Collections.emptyList();
            }
        });
        // Started in the RESUMED state so the new context does not wait for an onHostResume before
        // running.
        reactInstanceManager = ReactInstanceManager.builder()
                .setApplication((YouduApp) YouduSDK.getContext())
                .setCurrentActivity(YouduSDK.currentActivity())
                .setBundleAssetName("groupTalkie.android.bundle")
                .setJSMainModulePath("index")
                .addPackages(packages)
                .setJSIModulesPackage(new ReanimatedJSIModulePackage())
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .build();
    }

    /**
     * Drops the message with an error log when the meeting manager or its React context is not
     * ready. A null or empty payload is emitted as an empty string.
     */
    private static void sendMeetingTransMission(String data) {
        // The context can still be null right after startReactApplication, while it is created in
        // the background.
        if (meetingReactInstanceManager == null || meetingReactInstanceManager.getCurrentReactContext() == null) {
            Logger.error("ReactApplicationContext not ready");
        } else {
            meetingReactInstanceManager.getCurrentReactContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("FeloEvent", StringUtils.isEmptyOrNull(data) ? "" : data);
        }
    }

    /**
     * Talkie counterpart. It checks only for a missing manager before emitting on the current
     * React context.
     */
    private static void sendTransMission(String data) {
        if (reactInstanceManager == null) {
            Logger.error("ReactApplicationContext not ready");
            return;
        }
        reactInstanceManager
                .getCurrentReactContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("FeloEvent", StringUtils.isEmptyOrNull(data) ? "" : data);
    }

    /**
     * Keeps repeated minimizeMeeting calls, such as one from onStop followed by one from a popup
     * dismiss, from stacking overlay-permission dialogs. It is reset after either button is
     * pressed.
     */
    private static boolean hasShownDialog;

    /**
     * Runs on the main executor and does nothing without a meeting view. It keeps the screen on,
     * then either floats the meeting or, when the overlay permission is missing, explains why it
     * cannot. In that dialog, going to settings uses request code MEETING_AT_SYSTEM_SETTING2,
     * which onActivityResult handles. Choosing the other button reopens the full meeting popup
     * instead.
     */
    public static void minimizeMeeting(Activity activity) {
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                if (meetingView == null) {
                    return;
                }
                // The screen is kept on for the activity that will host the floating meeting.
                LongLightUtils.keepScreenLongLight(activity);
                // checkAlterWindow reporting false blocks floating only on API 23 and later, where
                // drawing over other apps needs a runtime grant. Earlier versions go straight to
                // doMinimizeMeeting.
                if (!PermissionPresenter.checkAlterWindow() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!hasShownDialog) {
                        hasShownDialog = true;
                        MaterialDialog materialDialog = new TextDialog(activity).setContent(
                                LanguageUtil.getString(R.string.fs_no_authorization_alert_window_permission,
                                        LanguageUtil.getAppName()))
                                .setDialogButtonClick(new DialogButtonClick() {
                                    @Override
                                    public void onClick(String buttonName) {
                                        if (buttonName.equals(LanguageUtil.getString(R.string.goto_setting))) {
                                            ActivityDispatcher.gotoSystemAlterWindowSetting(activity,
                                                    MEETING_AT_SYSTEM_SETTING2);
                                        } else {
                                            // Since the meeting cannot float, it is brought back
                                            // full screen; resumeMeeting picks its own anchor
                                            // view.
                                            resumeMeeting(null);
                                        }
                                        // Cleared for both choices so a later minimize can ask
                                        // again.
                                        hasShownDialog = false;
                                    }
                                });
                        materialDialog.setFirstButton(LanguageUtil.getString(R.string.goto_setting));
                        materialDialog.setSecondButton(LanguageUtil.getString(R.string.i_know));
                        materialDialog.setCancelable(false);
                        materialDialog.show();
                    }

                } else {
                    // The request code is passed along so React Native sees a matching successful
                    // activity result.
                    doMinimizeMeeting(activity, MEETING_AT_SYSTEM_SETTING2);
                }
            }
        });
    }

    /**
     * Talkie counterpart of minimizeMeeting. It has no duplicate-dialog guard, and the second
     * button only closes the dialog, so the talkie popup stays dismissed without floating.
     */
    public static void minimize() {
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                if (reactRootView == null) {
                    return;
                }
                // Same API 23 and later overlay-permission check as the meeting path.
                if (!PermissionPresenter.checkAlterWindow() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    MaterialDialog materialDialog = new TextDialog(YouduSDK.currentActivity()).setContent(
                            LanguageUtil.getString(R.string.fs_no_authorization_alert_window_permission,
                                    LanguageUtil.getAppName()))
                            .setDialogButtonClick(new DialogButtonClick() {
                                @Override
                                public void onClick(String buttonName) {
                                    if (buttonName.equals(LanguageUtil.getString(R.string.goto_setting))) {
                                        ActivityDispatcher.gotoSystemAlterWindowSetting(YouduSDK.currentActivity(),
                                                TALKIE_AT_SYSTEM_SETTING);
                                    }
                                }
                            });
                    materialDialog.setFirstButton(LanguageUtil.getString(R.string.goto_setting));
                    materialDialog.setSecondButton(LanguageUtil.getString(R.string.i_know));
                    materialDialog.setCancelable(false);
                    materialDialog.show();
                } else {
                    // Only reached when drawing over other apps is allowed.
                    doMinimizeTalkie();
                }
            }
        });
    }

    /**
     * Requires a live meeting view and popup. It prepares the React context, forwards the given
     * request code as RESULT_OK, resumes the host on the new activity, hands the root view to the
     * floating view, tells JavaScript it is minimized, and then dismisses the popup.
     */
    protected static void doMinimizeMeeting(Activity activity, int requestCode) {
        // Starts context creation in case the context was not yet built.
        meetingView.getReactInstanceManager().createReactContextInBackground();
        meetingView.getReactInstanceManager().onActivityResult(activity, requestCode, Activity.RESULT_OK, null);
        meetingView.getReactInstanceManager().onHostResume(activity);
        // The floating view takes the same root view, so the popup frame must let go of it; the
        // later dismiss does that.
        NotificationService.getInstance().showMeetingFloatView(activity, meetingView, requestCode);
        // JavaScript is told before the popup closes, so it can switch to its minimized layout.
        minimizeWindow();
        // The popup's onDismiss triggers another minimizeMeeting pass.
        meetingPopup.dismiss();
    }

    /**
     * Talkie minimize: shows the floating talkie control, then dismisses the popup, whose
     * onDismiss calls minimize again.
     */
    protected static void doMinimizeTalkie() {
        NotificationService.getInstance().showTalkieFloatView(YouduSDK.currentActivity(), TALKIE_AT_SYSTEM_SETTING);
        qmuiFullScreenPopup.dismiss();
    }

    /**
     * Reopens the current talkie. Because the session id matches, gotoReactGroupTalkiePage skips
     * the switch dialog and, after the permission check, reuses the existing root view.
     */
    public static void resumeTalkie(View v) {
        NotificationService.getInstance().hideTalkieFloatView();
        gotoReactGroupTalkiePage(v, YDGroupTalkieModel.currentTalkieSessionId, false);
    }

    /**
     * Reopens the full meeting popup. With no current activity, it wakes the main UI through
     * ActivityPresenter and returns. The v argument is replaced by an anchor chosen here: the
     * transit activity's anchorView or the current activity's toolbar.
     */
    public static void resumeMeeting(View v) {
        // A null current activity usually means the app is between activities or in the
        // background, so nothing can anchor the popup.
        if (YouduSDK.currentActivity() == null) {
            ActivityPresenter.INSTANCE.wakeupForPushForMain(YouduSDK.getContext());
            return;
        }
        NotificationService.getInstance().hideMeetingFloatView();
        // Casts to BaseActivity, so the current activity must extend this class.
        BaseActivity currentActivity = (BaseActivity) YouduSDK.currentActivity();
        if (currentActivity instanceof PopupReactTransistActivity) {
            v = ((PopupReactTransistActivity) currentActivity).anchorView;
        } else {
            v = currentActivity.toolbar;
        }
        gotoReactMeetingPage(v, YDMeetingModel.currentMeetingInfo);
    }

    /**
     * Asks the talkie JavaScript to toggle the microphone. It is wired to the floating mic button
     * in setTalkieState.
     */
    public static void muteOrUnmuteTalkie() {
        JSONObject microphoneJsObject = new JSONObject();
        microphoneJsObject.put("eventName", "GroupTalkieMicrophone");
        sendTransMission(microphoneJsObject.toJSONString());
    }

    /**
     * Rebuilds the meeting's React instance while keeping the same root view. It marks the view as
     * Fabric, detaches and unmounts it, destroys the old manager, builds a new one into the static
     * field, restarts the app on the same view, resumes it and creates the context.
     */
    public static void remountMeeting() {
        if (meetingView != null) {
            // The Fabric flag is set before the restart so startReactApplication mounts under the
            // new renderer.
            meetingView.setIsFabric(true);
            meetingView.getReactInstanceManager().detachRootView(meetingView);
            meetingView.unmountReactApplication();
            meetingReactInstanceManager.destroy();
            // Replaces meetingReactInstanceManager, so the line below starts the app on the new
            // manager.
            getMeetingReactInstanceManager();
            meetingView.startReactApplication(meetingReactInstanceManager, "FeloApp", null);
            // getReactInstanceManager now returns the manager passed to startReactApplication just
            // above, which is the new one.
            meetingView.getReactInstanceManager().onHostResume(YouduSDK.currentActivity());
            meetingReactInstanceManager.createReactContextInBackground();
        }
    }

    @Override
    public Intent getIntent() {
        return super.getIntent();
    }

    /**
     * Template method: each step below depends on the ones before it, so subclasses should put
     * their work in the abstract hooks rather than override this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the saved locale to the base context before any string or layout is loaded.
        LanguageUtil.updateConfiguration(getBaseContext(),
                LanguageUtil.getCurrentLocale(YDApiClient.appImpl.getContext()));

        // Recorded once per creation, for later comparison by subclasses.
        lastNetWorkType = NetworkDetector.getCurrentNetworkState(this);

        if (Logger.DEBUG) {
            Logger.debug(getTag() + " onCreate()");
            Logger.debug("language" + LanguageUtil.getLanguageKey());
        }

        //start service if needed
        if (!YouduService.CREATE) {
            // Each service is started only while its static CREATE flag is false. API 26 and later
            // need startForegroundService for a service started this way.
            Intent intent = new Intent(this, YouduService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }

        // Same start rule as the service above.
        if (!ScreenShotService.CREATE) {
            Intent intent = new Intent(this, ScreenShotService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }

        // Refreshes the account info for every new screen.
        YDApiClient.INSTANCE.checkAndUpdateCurrentAccountInfo();

        // The tag is registered before handleIntent so it exists even when the activity finishes
        // at once; onDestroy still pops it.
        setTag();

        // Uses super.getIntent to read the launching intent. A true result means the subclass
        // fully handled the intent, and the activity finishes before inflating anything, leaving
        // toolbar, ibTalkie and the other views null.
        if (handleIntent(super.getIntent())) {
            finish();
            return;
        }

        // Passes true to StatusBarUtil.setStatusBarMode for this window.
        StatusBarUtil.setStatusBarMode(this, true);

        initSetting(setting);
        // Registers this instance's @NotificationHandler methods, such as onCloseActivity,
        // onLoginFail and the talkie handlers. onDestroy removes them with clearHandlers.
        NotificationCenter.scanHandlers(this, BaseActivity.class);

        // A content view id of 0 means the subclass supplies no layout here, and contentView stays
        // null.
        if (getContentViewId() != 0) {
            contentView = LayoutInflater.from(this).inflate(getContentViewId(), null, false);
            setContentView(contentView);
        }

        // Must follow setContentView because it looks up toolbar ids in the inflated layout. It
        // also finds the talkie banner that setTalkieState wires.
        inflateToolbar();
        initToolbar();
        // Subclass lookups run after the toolbar is ready and before data loading, so
        // loadDataAndBindListeners can use any view found here.
        findViewsId();
        setTalkieState();
        loadDataAndBindListeners();
        initSecondaryIfOvermuch();
    }

    /**
     * Inflates the floating microphone button and adds it to the decor view on top of the content.
     * If a talkie is already running, its mic state and title are applied. The button toggles mute
     * and the banner reopens the talkie popup. showOrHideCurrentTalkieBar later sets their
     * visibility.
     */
    private void setTalkieState() {
        // The decor view is the root of the window, so the button overlays any content layout.
        ViewGroup view = (ViewGroup) this.getWindow().getDecorView();
        View microphoneView = LayoutInflater.from(this).inflate(R.layout.microphone, null);
        ibTalkie = microphoneView.findViewById(R.id.talkieBtn);
        // Mic state is passed with volume 0; showOrHideCurrentTalkieBar also runs inside
        // setMicrophoneState.
        if (YDGroupTalkieModel.currentTalkieInfo != null) {
            setMicrophoneState(YDGroupTalkieModel.currentTalkieInfo.getMicrophoneState(), 0);
            setTalkieTitle(YDGroupTalkieModel.currentTalkieInfo);
        }

        ibTalkie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muteOrUnmuteTalkie();
            }
        });
        // The banner exists only in layouts that have a toolbar, because inflateToolbar returns
        // before looking it up otherwise.
        if (llTalkie != null) {
            llTalkie.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resumeTalkie(v);
                }
            });
        }

        // Added on every onCreate; each activity gets its own button.
        view.addView(microphoneView);
    }

    /**
     * The toolbar is set up only when the subclass chose a navigation icon; a title alone is not
     * applied. Subclasses may call or override this.
     */
    public void initToolbar() {
        if (setting.navigationIcon != null) {
            setToolbar(setting.title, setting.navigationIcon);
        }
    }

    /**
     * Derives the tag from the concrete class, so two live instances of one screen share a tag and
     * both react to CLOSE_ACTIVITY.
     */
    private void setTag() {
        tag = UIModel.getTagByActivityClass(getClass());
        ActivityCollector.getInstance().put(tag);
    }

    public String getTag() {
        return tag;
    }

    @Override
    protected void onStart() {
        super.onStart();
        NotificationService.getInstance().clear();
    }

    /**
     * setIntent makes later getIntent calls return the new intent. The result of handleIntent is
     * ignored here, so unlike in onCreate the activity is never finished by it.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Must come before handleIntent so subclass code calling getIntent sees the new intent.
        setIntent(newIntent);
        handleIntent(newIntent);
    }

    /**
     * The layout and progress bar lookups happen even without a toolbar, which is why
     * hideToolbarLayout and showProgressbar need their own null handling. The talkie banner and
     * its text are looked up only when a toolbar exists.
     */
    private void inflateToolbar() {
        toolbarLayout = findViewById(R.id.toolbar_layout);
        toolbar = findViewById(R.id.toolbar);
        progressbar = findViewById(R.id.toolbar_progressbar);
        // Layouts without a toolbar stop here and get no support action bar.
        if (toolbar == null) {
            return;
        }
        Logger.debug("title margin start:" + toolbar.getTitleMarginStart());
        setSupportActionBar(toolbar);
        // Passes 1 to setTitleMarginStart, replacing the toolbar's default title start margin
        // logged above.
        toolbar.setTitleMarginStart(1);
        // Only present in layouts that include the talkie banner; it can still be null here.
        llTalkie = findViewById(R.id.talkieBanner);
        talkieTextView = findViewById(R.id.tvTalkie);
    }

    public void setActionBarTitle(String title) {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(title);
        }
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Requires a layout with the toolbar_layout id, since toolbarLayout is used without a null
     * check.
     */
    public void hideToolbarLayout() {
        toolbarLayout.setVisibility(View.GONE);
    }

    public void showToolbarLayout() {
        toolbarLayout.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * navigationIcon must be non-null, because switching on a null enum throws; initToolbar calls
     * this only when the icon is set. NONE removes the icon entirely.
     */
    public void setToolbar(String title, NavigationIcon navigationIcon) {
        setActionBarTitle(title);
        // BACK and CLOSE map to two fixed drawables; any other value clears the icon.
        switch (navigationIcon) {
            case BACK:
                toolbar.setNavigationIcon(R.drawable.a200_026);
                break;
            case CLOSE:
                toolbar.setNavigationIcon(R.drawable.a10000_003);
                break;
            case NONE:
            default:
                toolbar.setNavigationIcon(null);
                break;
        }
    }

    /**
     * Counts only when the bar exists, so screens without one neither start nor count.
     */
    public void showProgressbar() {
        if (progressbar != null) {
            showProgressbarCount++;
            progressbar.show();
        }
    }

    /**
     * Example: two shows and one stop leave the count at 1, so the bar keeps running; a second
     * stop brings it to 0 and stops the bar; a third stop is clamped back to 0.
     */
    public void stopProgressbar() {
        showProgressbarCount--;
        if (showProgressbarCount < 0) {
            showProgressbarCount = 0;
        }
        if (progressbar != null && showProgressbarCount == 0) {
            progressbar.stop();
        }
    }

    /**
     * Finishes only the activities whose tag equals the posted one. A null tag closes nothing.
     * Subclasses change the close behaviour by overriding closeActivityForNotification.
     */
    @NotificationHandler(name = CLOSE_ACTIVITY)
    private void onCloseActivity(String tag) {
        if (tag != null && tag.equals(getTag())) {
            closeActivityForNotification();
        }
    }

    public void closeActivityForNotification() {
        finish();
    }

    /**
     * The toolbar home button finishes the activity, but the super result is still returned, so
     * subclass menus keep their own handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Records this as the current activity for the static helpers. It moves both React root views
     * onto this activity, because their MutableContextWrapper still points at the activity that
     * was last resumed. The keep-screen-on flag is cleared when no meeting is running.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (Logger.DEBUG) {
            Logger.debug(getTag() + " onResume()");
        }

        // From here until onPause, YouduSDK.currentActivity returns this instance.
        YouduSDK.setCurrentActivity(this);

        YDApiClient.INSTANCE.restore();

        //  检测是否允许有读手机权限，没有的话自动关闭用户上次登陆下的授权
        UiUtils.INSTANCE.checkPhoneIdentifyPermissionAndTurnOffIfCancelAuthored(this);
        showOrHideCurrentTalkieBar();
        // Rebasing the wrapper lets the talkie view, even while shown elsewhere, resolve resources
        // and dialogs through the visible activity.
        if (reactRootView != null) {
            ((MutableContextWrapper) reactRootView.getContext()).setBaseContext(this);
            reactRootView.getReactInstanceManager().onHostResume(this);
        }
        // Same rebasing for the meeting view, which may live in the floating view.
        if (meetingView != null) {
            ((MutableContextWrapper) meetingView.getContext()).setBaseContext(this);
            meetingView.getReactInstanceManager().onHostResume(this);
        } else {
            // Without a meeting, any keep-screen-on left from an earlier meeting is removed from
            // this window.
            LongLightUtils.clearScreenLongLight(this);
        }
        LanguageUtil.initCurrentLocale(this);
    }

    /**
     * Clears the current activity and fades out a visible notice bar.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (Logger.DEBUG) {
            Logger.debug(getTag() + " onPause()");
        }
        // Between this call and the next onResume, no current activity is set. Static paths
        // therefore either wait with currentActivityWithCallback or return early on null.
        YouduSDK.setCurrentActivity(null);
        // The bar is faded only if it was shown and has been inflated.
        if (showHintAt && atHintView != null) {
            fadeOut1(atHintView);
        }
    }

    /**
     * Always dismisses the loading indicator. When the app has gone to the background or the
     * screen is off, it also floats a running VoIP screen, minimizes a running meeting, and marks
     * the client as backgrounded.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A loading indicator left showing would stay attached to a stopped activity.
        dismissLoadingDialog();

        // application in background or screen off
        if (!Utils.isAppOnForeground() || !ScreenBroadcastReceiver.Companion.getScreenOn()) {

            // Passes request code 1000 to the VoIP floating view.
            if (this instanceof VoipBaseActivity) {
                NotificationService.getInstance().showFloatView(this, 1000);
            }
            if (meetingView != null) {
                minimizeMeeting(this);
            }
            YDApiClient.INSTANCE.setIsInBackground(this, true);
            isBackGround = true;
        }
    }

    /**
     * Removes notification handlers and the tag registration, and empties and drops the permission
     * map. Only MainActivity unmounts the meeting app from its static root view; other screens
     * leave a running meeting alone.
     */
    @Override
    protected void onDestroy() {
        Logger.info("ondestroy");
        super.onDestroy();
        NotificationCenter.clearHandlers(this);
        ActivityCollector.getInstance().pop(tag);

        // The map is set to null after clearing, so addPermissionRequest and
        // onRequestPermissionsResult must not run after this point.
        permissionRequestMap.clear();
        permissionRequestMap = null;

        // The root view itself is kept, and reset only by destroyMeeting.
        if (this instanceof MainActivity) {
            if (meetingView != null) {
                Logger.info("ondestroy: unmount");
                meetingView.unmountReactApplication();
            }
        }
    }

    // region Toast & hint views

    public void showToast(String toast) {
        // Uses the long duration for every message.
        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
    }

    /**
     * The hint layout is inflated once and reused. A success flag of true picks one icon drawable
     * and false the other.
     */
    public void showHint(String text, boolean success) {
        if (hintView == null) {
            hintView = View.inflate(this, R.layout.hintview, null);
        }
        // Looked up on every call because tvHint is shared with the no-icon hint layout.
        tvHint = hintView.findViewById(R.id.tvHint);
        tvHint.setText(text);

        ivIcon = hintView.findViewById(R.id.ivIconWeb);
        ivIcon.setImageDrawable(drawableOf(success ? R.drawable.a1000_009 : R.drawable.a1000_010));
        showHint(hintView);
    }

    public void showHintNoIcon(String text) {
        if (hintCancelView == null) {
            hintCancelView = View.inflate(this, R.layout.hintviewcancel, null);
        }
        tvHint = hintCancelView.findViewById(R.id.tvHint);
        tvHint.setText(text);
        showHint(hintCancelView);
    }

    /**
     * Adds the view to the content once, fades it in only if it was hidden, and schedules a hide
     * check after 1500 ms. Each call moves lastShowTime forward, so only the check from the latest
     * call finds 1500 ms elapsed. For example, shows at t=0 and t=1000 give a check at 1500 that
     * sees 500 ms and does nothing, and a check at 2500 that sees 1500 ms and fades the view out.
     */
    public void showHint(final View showView) {
        lastShowTime = System.currentTimeMillis();

        // A view that already has a parent, because it is still showing or fading, is not added
        // twice.
        if (showView.getParent() == null) {
            addContentView(showView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Skipped when the hint is already visible, so repeated hints replace the text without
        // flickering.
        if (isHintCancel) {
            AnimationFactory.setAlphaIn(showView, 300);
            isHintCancel = false;
        }
        // Runs on the main executor, so the check and the fade touch the views on the UI thread.
        TaskManager.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                if (now - lastShowTime >= 1500) {
                    fadeOut(showView);
                }
            }
        }, 1500);
    }

    /**
     * Marks the hint as cancelled before the 300 ms fade. The view is removed only if no new
     * showHint cleared the flag while the fade ran.
     */
    private void fadeOut(final View view) {

        // Set first, so a showHint arriving during the fade sees the hint as hidden and fades it
        // back in.
        isHintCancel = true;

        AnimationFactory.setAlphaOut(view, 300, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is kept when a show happened during the fade.
                if (isHintCancel && view.getParent() != null) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    parent.removeView(view);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
    // endregion

    // region At hint bar
    public void showNoticeBar(ImmediateEventInfo uiNoticeInfo) {

        // An At notice for the session already open in ChatActivity is ignored. The bar is
        // inflated once. While it is showing, later notices are dropped rather than queued, so the
        // first notice stays until it fades.
        Context activity = YouduSDK.currentActivity();
        if (uiNoticeInfo.getType() == ImmediateEventInfo.Type.At && activity instanceof ChatActivity &&
                NotificationService.nowChatSessionId != null &&
                uiNoticeInfo.getSessionId().equals(NotificationService.nowChatSessionId)) {   // at 消息的会话是当前正在查看的会话
            return;
        }
        // The close button is wired once, at inflation, to fade the bar out.
        if (atHintView == null) {
            atHintView = View.inflate(this, R.layout.at_msg_view, null);
            mainLl = atHintView.findViewById(R.id.at_main_ll);
            noticeIconIV = atHintView.findViewById(R.id.at_icon_imageview);
            noticeContentTV = atHintView.findViewById(R.id.at_content_textview);
            noticeCloseIV = atHintView.findViewById(R.id.at_cancel_imageview);
            noticeCloseIV.setOnClickListener(v -> {
                fadeOut1(atHintView);
            });
        }

        // Returning here keeps the text and click target of the notice already shown.
        if (showHintAt)
            return;

        this.uiNoticeInfo = uiNoticeInfo;

        // Online, At and Reference each get their own icon; any other type keeps the previous
        // icon.
        if (uiNoticeInfo.getType() == ImmediateEventInfo.Type.Online) {
            noticeIconIV.setImageDrawable(drawableOf(R.drawable.a12000_037));
        } else if (uiNoticeInfo.getType() == ImmediateEventInfo.Type.At) {
            noticeIconIV.setImageDrawable(drawableOf(R.drawable.a12000_035));
        } else if (uiNoticeInfo.getType() == ImmediateEventInfo.Type.Reference) {
            noticeIconIV.setImageDrawable(drawableOf(R.drawable.a12000_036));
        }

        noticeContentTV.setText(uiNoticeInfo.getContent());

        // Tapping opens MainActivity with action NOTICE_NOTIFICATION. Online notices pass only the
        // session id; At and Reference notices also pass the message id. The bar then fades out.
        mainLl.setOnClickListener(v -> {
            Intent i = new Intent(activity, MainActivity.class);
            i.setAction("NOTICE_NOTIFICATION");
            if (uiNoticeInfo.getType() == ImmediateEventInfo.Type.Online) {
                i.putExtra("sessionId", uiNoticeInfo.getSessionId());
            } else if (uiNoticeInfo.getType() == ImmediateEventInfo.Type.At || uiNoticeInfo.getType() == ImmediateEventInfo.Type.Reference) {
                i.putExtra("msgId", uiNoticeInfo.getMsgId());
                i.putExtra("sessionId", uiNoticeInfo.getSessionId());
            }
            activity.startActivity(i);
            fadeOut1(atHintView);
        });

        showAtString(atHintView);
    }

    /**
     * Same attach and fade-in logic as showHint, with a 3000 ms window tracked through
     * lastShowAtTime. Only the check scheduled by the latest call hides the bar.
     */
    private void showAtString(View showView) {
        lastShowAtTime = System.currentTimeMillis();

        if (showView.getParent() == null) {
            addContentView(showView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // showHintAt is set here, so showNoticeBar rejects new notices until fadeOut1 clears it.
        if (!showHintAt) {
            AnimationFactory.setAlphaIn(showView, 300);
            showHintAt = true;
        }
        // A check from an earlier show sees less than 3000 ms since the latest one and leaves the
        // bar up.
        TaskManager.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                long now_At = System.currentTimeMillis();
                if (now_At - lastShowAtTime >= 3000) {
                    fadeOut1(showView);
                }
            }
        }, 3000);
    }

    /**
     * Clears showHintAt before the 300 ms fade, so a new notice can take the bar right away. The
     * view is removed only if no new notice set the flag again during the fade.
     */
    private void fadeOut1(final View view) {

        showHintAt = false;

        AnimationFactory.setAlphaOut(view, 300, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The bar stays attached when a new notice arrived while it was fading.
                if (!showHintAt && view.getParent() != null) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    parent.removeView(view);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
    // endregion

    //region Dialogs
    public void addPermissionRequest(PermissionPresenter.YDPermissionRequest request) {
        // Keyed by request code; a second request with the same code replaces the first.
        this.permissionRequestMap.put(request.getRequestCode(), request);
    }

    /**
     * Without an error message, the content is the operation followed by the failure string: in
     * English a space and the lower-cased string are added, otherwise the string is joined
     * directly. With an error message, it is formatted into the error-code string and the
     * operation is not shown.
     */
    public void showAlterDialogForOperation(String operation, String errorMessage) {
        String content;
        // A null or empty message counts as missing.
        if (StringUtils.isEmptyOrNull(errorMessage)) {
            content = operation + (LanguageUtil.isEnglish() ? " " + getString(R.string.failed).toLowerCase(
                    Locale.ROOT) : getString(R.string.failed));
        } else {
            content = getString(R.string.fs_error_code, errorMessage);
        }
        showAlterDialog(content);
    }

    /**
     * Does nothing once the activity is finishing. Only the first click handler passed is used,
     * and the single button carries the determine label.
     */
    public void showAlterDialog(String content, DialogButtonClick... dialogButtonClicks) {
        if (isFinishing()) {
            return;
        }
        MaterialDialog dialog = new TextDialog(this).setContent(content)
                .setFirstButton(getString(R.string.determine));
        // Any handlers after the first are ignored.
        if (dialogButtonClicks.length > 0) {
            dialog.setDialogButtonClick(dialogButtonClicks[0]);
        }
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Activity-bound version of showGlobalConfirmDialog that skips finishing activities; button
     * names follow the same first-and-second rule.
     */
    public void showConfirmDialog(String content, final DialogButtonClick dialogButtonClick,
                                  String... buttonNames) {
        if (isFinishing()) {
            return;
        }
        MaterialDialog dialog = new TextDialog(this).setContent(content)
                .setDialogButtonClick(dialogButtonClick);
        if (buttonNames.length > 0) {
            dialog.setFirstButton(buttonNames[0]);
        }
        if (buttonNames.length > 1) {
            dialog.setSecondButton(buttonNames[1]);
        }
        dialog.setCancelable(false);
        dialog.show();
    }

    public void showHintConfirmDialog(String content, final DialogButtonClick dialogButtonClick, String... buttonNames) {
        showHintConfirmDialog(null, content, dialogButtonClick, buttonNames);
    }

    /**
     * A null title leaves the dialog untitled. The first button is styled as the emphasized hint
     * button, and the dialog cannot be cancelled.
     */
    public void showHintConfirmDialog(String title, String content, final DialogButtonClick dialogButtonClick, String... buttonNames) {
        if (isFinishing()) {
            return;
        }
        MaterialDialog dialog = new TextDialog(this).setContent(content)
                .setDialogButtonClick(dialogButtonClick);
        if (title != null)
            dialog.setTitle(title);
        if (buttonNames.length > 0) {
            dialog.setFirstButton(buttonNames[0]);
        }
        if (buttonNames.length > 1) {
            dialog.setSecondButton(buttonNames[1]);
        }
        // Marks the first button as the emphasized one.
        dialog.setFirstButtonHint(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Uses YDAlertDialog, which adds a hint line above the content; the title and button rules
     * match showHintConfirmDialog.
     */
    public void showAlertDialog(String title, String hint, String content,
                                final DialogButtonClick dialogButtonClick, String... buttonNames) {
        if (isFinishing()) {
            return;
        }
        MaterialDialog dialog = new YDAlertDialog(this).setHint(hint).setContent(content)
                .setDialogButtonClick(dialogButtonClick);
        if (title != null) {
            dialog.setTitle(title);
        }
        if (buttonNames.length > 0) {
            dialog.setFirstButton(buttonNames[0]);
        }
        if (buttonNames.length > 1) {
            dialog.setSecondButton(buttonNames[1]);
        }
        dialog.setFirstButtonHint(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * One indicator is created lazily, made non-cancellable, and reused; each call only changes
     * its hint text.
     */
    public void showLoadingDialog(String hint) {
        if (loadingIndicator == null) {
            loadingIndicator = new LoadingIndicator(this);
            loadingIndicator.setCancelable(false);
        }
        loadingIndicator.show(hint);
    }

    /**
     * Safe to call before any show, since a missing indicator is skipped; onStop calls it on every
     * stop.
     */
    public void dismissLoadingDialog() {
        if (loadingIndicator != null) {
            loadingIndicator.dismiss();
        }
    }
    // endregion

    // region Locale & Color
    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is replaced by MultiLanguageUtil's version before the activity
        // attaches, so the selected language applies to resources from the first inflation.
        Context context = MultiLanguageUtil.attachBaseContext(newBase);
        super.attachBaseContext(context);
    }

    /**
     * Resolved through RUtilsKt without passing this activity as the context.
     */
    public int colorOf(int id) {
        return RUtilsKt.getColor(id);
    }

    /**
     * Same resolution route as colorOf, for drawables.
     */
    public Drawable drawableOf(int id) {
        return RUtilsKt.getDrawable(id);
    }
    // endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles three result groups. For request code 10000, Huawei Mobile Services availability
        // is rechecked with the given version argument, and push is registered only when the check
        // returns 0. The contact-chooser result is forwarded to the meeting's React instance. The
        // two meeting overlay-settings codes retry minimizing.
        super.onActivityResult(requestCode, resultCode, data);
        // Any other code gets only the superclass handling.
        if (requestCode == 10000) {
            int hmsAvailable =
                    HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this, 50300304);
            if (hmsAvailable == 0) {
                PushModel.INSTANCE.registerIfSupported(this);
            } else {
                Logger.info("Huawei resolve result:" + hmsAvailable);
            }
        } else if (requestCode == FeloReactActivity.REQUEST_CODE_OPEN_USER_CHOOSER) {
            // Forwarded only while a meeting manager exists, so the React Native module that
            // opened the chooser receives its result.
            if (meetingReactInstanceManager != null) {
                meetingReactInstanceManager.onActivityResult(this, requestCode, resultCode, data);
            }

        } else if (requestCode == MEETING_AT_SYSTEM_SETTING || requestCode == MEETING_AT_SYSTEM_SETTING2) {
            // The permission is rechecked 500 ms after returning. A failure explains that
            // minimizing failed; a success floats the meeting, passing the same request code on to
            // React Native.
            TaskManager.getMainExecutor().postDelayed(new Task() {
                @Override
                protected void run() throws Exception {
                    if (!PermissionPresenter.checkAlterWindow()) {
                        showAlterDialog(getString(R.string.fs2_meeting_minimized_fail_tip, LanguageUtil.getAppName(),
                                getString(R.string.alert_window_permission)));
                    } else {
                        doMinimizeMeeting(BaseActivity.this, requestCode);
                    }
                }
            }, 500);
        }
    }

    //region CorpApp
    public String getOpenUrl(String url) {
        // 判断是否为合法访问地址
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // Only absolute http or https URLs are accepted; anything else is logged and gives
            // null. An empty server address also gives null.
            Logger.error("mobile bind url is invalid");
            return null;
        }

        // The base comes from the server address stored under the key "jgapp".
        String server = ApiWrapper.getInstance().getServerAddr("jgapp");

        if ("".equals(server)) {
            return null;
        }

        // Removes one trailing slash, so "<server>/" becomes "<server>" and the path below does
        // not get a double slash.
        if (server.lastIndexOf("/") == server.length() - 1 && server.length() != 0) {
            server = server.substring(0, server.length() - 1);
        }

        // Builds "<server>/v3/api/jgapp/openurl?redirect=<encoded
        // url>&devtype=mobile&appver=$appVer$". The target is URL-encoded so its own query does
        // not merge with this one, and the $appVer$ text is passed through unchanged.
        return String.format("%s/v3/api/jgapp/openurl?redirect=%s&devtype=mobile&appver=$appVer$", server,
                Utils.toURLEncoded(url));
    }

    /**
     * Opens the built URL in the in-app web page; a null result from getOpenUrl opens nothing.
     */
    public void openRedirectUrl(String redirectUrl) {
        String openURL = getOpenUrl(redirectUrl);
        if (openURL != null) {
            ActivityDispatcher.gotoWebWithStyle(this, openURL, 0, null, false, true);
        }
    }
    //endregion

    @NotificationHandler(name = "kLoginFailNotification")
    private void onLoginFail(int errorCode, String msg) {
        // Only error code 317 is acted on. Its message is parsed as JSON: need_clean sets
        // LoginActivity.clearPsw, and a url field, if present, is opened through openRedirectUrl.
        // Other codes, or a message that is not a JSON object, only log.
        Logger.info("login failed ");
        // getBooleanValue yields false when the key is missing.
        if (errorCode == 317) {
            JSONObject jsonObject = JSON.parseObject(msg);
            if (jsonObject != null) {
                LoginActivity.clearPsw = jsonObject.getBooleanValue("need_clean");
                String url = jsonObject.getString("url");
                if (url != null) {
                    openRedirectUrl(url);
                }
            }
        }
    }

    @NotificationHandler(name = "ScreenShotServices")
    private void onScreenShot() {
        // The static dialog is shared across activities, so a hint already showing anywhere blocks
        // a second one.
        if (screenHintDialog != null && screenHintDialog.isShowing()) {
            return;
        }
        // The reminder flag is recorded before the dialog appears.
        YDApiClient.INSTANCE.getModelManager().getOtherModel().setHasRemindScreenShot(true);
        screenHintDialog = HintTextDialog.generateHintDialog(YouduSDK.currentActivity(), "",
                getString(R.string.screenshot_alert), null);
        screenHintDialog.show();
    }

    /**
     * 应用内切换语言
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pushes the new locale both to LanguageUtil and to the application context's language, so
        // screens created later pick it up as well.
        LanguageUtil.switchLanguage(newConfig.locale);
        MultiLanguageUtil.changeLanguage(getApplicationContext(),
                newConfig.locale.getLanguage(), newConfig.locale.getCountry());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Routes the result twice. The YDPermissionRequest registered for this code is handled
        // first; it is null when none was registered. Then the React Native listener runs, and it
        // is dropped only if it returns true.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The lookup requires permissionRequestMap to be non-null, so this must not run after
        // onDestroy.
        PermissionPresenter.onRequestPermissionsResult(this,
                permissionRequestMap.get(requestCode),
                grantResults);
        // A listener that returns false stays set and also sees later results.
        if (mPermissionListener != null && mPermissionListener.onRequestPermissionsResult(requestCode, permissions,
                grantResults)) {
            mPermissionListener = null;
        }
    }

    @Override
    public int checkPermission(String permission, int pid, int uid) {
        return super.checkPermission(permission, pid, uid);
    }

    @Override
    public int checkSelfPermission(String permission) {
        return super.checkSelfPermission(permission);
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        // Only one React Native listener is kept, so a new request replaces any listener still
        // waiting.
        mPermissionListener = listener;
        requestPermissions(permissions, requestCode);
    }

    /**
     * The arguments are not used; the bar and title are refreshed from the static talkie model
     * instead.
     */
    @NotificationHandler(name = "NOTIFICATION_TALKIE_STATE_CHANGE")
    public void onGroupTalkieChange(String sessionId, TalkieInfo talkieInfo) {
        showOrHideCurrentTalkieBar();
        if (YDGroupTalkieModel.currentTalkieInfo != null) {
            setTalkieTitle(YDGroupTalkieModel.currentTalkieInfo);
        }

    }

    /**
     * Skipped when the layout has no banner text or the info belongs to a session other than the
     * current one. Zero or one joined member uses the singular participant string, more uses the
     * plural; for example 3 joined gives the title followed by the plural string filled with "3".
     */
    private void setTalkieTitle(TalkieInfo talkieInfo) {
        if (talkieTextView == null)
            return;
        if (!talkieInfo.getSessionId().equals(YDGroupTalkieModel.currentTalkieSessionId))
            return;
        // The count is passed to the resource as a string.
        if (talkieInfo.getJoined().size() <= 1) {
            talkieTextView.setText(talkieInfo.getTitle() + " " + LanguageUtil.getString(R.string.fs_group_talkie_participant, String.valueOf(talkieInfo.getJoined().size())));
        } else {
            talkieTextView.setText(talkieInfo.getTitle() + " " + LanguageUtil.getString(R.string.fs_group_talkie_participants, String.valueOf(talkieInfo.getJoined().size())));
        }
    }


    /**
     * Requires ibTalkie, which is set in onCreate by setTalkieState. During a talkie, the mic
     * button is hidden, and the banner shows only in ChatActivity or on the first page of
     * MainActivity. Without a talkie, the mic button becomes INVISIBLE, keeping its layout space,
     * and is reset to the muted icon, while the banner is reset to its muted background and
     * removed with GONE.
     */
    public void showOrHideCurrentTalkieBar() {
        // A live talkie root view is the only signal used; the talkie info is not consulted here.
        if (reactRootView != null) {
            ibTalkie.setVisibility(View.GONE);
            if (llTalkie != null) {
                // MainActivity shows the banner only while its page index is 0.
                if (this instanceof ChatActivity || this instanceof MainActivity) {
                    llTalkie.setVisibility(View.VISIBLE);
                    if (this instanceof MainActivity && ((MainActivity) this).getCurrentPageIndex() != 0) {
                        llTalkie.setVisibility(View.GONE);
                    }
                } else {
                    llTalkie.setVisibility(View.GONE);
                }
            }
        } else {
            // The muted icon and background are restored so the next talkie starts from the muted
            // look.
            ibTalkie.setVisibility(View.INVISIBLE);
            ibTalkie.setImageResource(R.drawable.a_02_0010_02);
            if (llTalkie != null) {
                llTalkie.setBackgroundResource(R.drawable.talkie_muted);
                llTalkie.setVisibility(View.GONE);
            }
        }
    }

    /**
     * isHold 0 means muted and any other value means speaking, for both the mic icon and the
     * banner background. The volume is passed only to the floating mic button in
     * NotificationService. Visibility is refreshed first, so a state change also fixes a stale
     * bar.
     */
    @NotificationHandler(name = "NOTIFICATION_TALKIE_MICROPHONE_STATE_CHANGE")
    private void setMicrophoneState(int isHold, int volume) {
        showOrHideCurrentTalkieBar();
        // Same rule applies to the banner background below.
        ibTalkie.setImageResource(isHold == 0 ? R.drawable.a_02_0010_02 : R.drawable.a_02_0010_01);
        if (llTalkie != null) {
            llTalkie.setBackgroundResource(isHold == 0 ? R.drawable.talkie_muted : R.drawable.talkie_speaking);
        }
        NotificationService.getInstance().setTalkieMicBtn(isHold, volume);
    }

    /**
     * Every finish plays the exit slide and every start plays the enter slide. Subclasses change
     * this by overriding the two transition hooks.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransitionExit();
    }

    /**
     * The animation is applied right after the start call, as overridePendingTransition requires.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransitionEnter();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransitionEnter();
    }

    /**
     * The new screen slides in from the right while the old one slides out to the left.
     */
    protected void overridePendingTransitionEnter() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * The reverse of the enter pair, so going back looks like the forward motion undone.
     */
    protected void overridePendingTransitionExit() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Only hides the toolbar layout and changes no window flags.
     */
    public void setFullScreen() {
        hideToolbarLayout();
    }

    /**
     * Clears the full-screen and no-limits window flags, which may have been set elsewhere, then
     * shows the toolbar layout and the toolbar again.
     */
    public void quitFullScreen() {
        //退出全屏
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // The bitwise AND with the inverted flag removes only FLAG_FULLSCREEN and keeps every
        // other attribute flag.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        showToolbarLayout();
    }

    // region Initializers
    @Override
    public void invokeDefaultOnBackPressed() {
        // Called by React Native when JavaScript does not handle a back press, so the normal
        // activity back handling runs.
        onBackPressed();
    }

    /**
     * Return 0 when the subclass builds its own view; onCreate then inflates nothing.
     */
    public abstract int getContentViewId();

    /**
     * Called after the toolbar is set up, so it can find views in both the content and the
     * toolbar.
     */
    public abstract void findViewsId();

    /**
     * Runs after setTalkieState, so the talkie controls already exist.
     */
    public abstract void loadDataAndBindListeners();

    /**
     * Last step of onCreate.
     */
    public abstract void initSecondaryIfOvermuch();

    /**
     * Called from onCreate with the launching intent, where true finishes the activity before any
     * layout is built. Also called from onNewIntent, where the return value is ignored.
     */
    public abstract boolean handleIntent(Intent intent);

    /**
     * Called before inflation; the title and navigationIcon set here drive initToolbar.
     */
    public abstract void initSetting(Setting setting);
    // endregion


    // region Setting & enums

    public enum NavigationIcon {
        /**
         * BACK and CLOSE pick fixed drawables in setToolbar; NONE removes the navigation icon.
         */
        NONE, BACK, CLOSE
    }

    /**
     * Filled by initSetting. A null navigationIcon means the toolbar title and icon are not set in
     * onCreate.
     */
    public static class Setting {
        public String title;
        public NavigationIcon navigationIcon;
    }

    // endregion
}
