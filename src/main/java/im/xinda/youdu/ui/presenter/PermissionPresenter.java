/*
 * Wraps Android runtime permission checks. checkPermission either reports an immediate grant,
 * sends the request through the listener's rationale handling, or asks the system. It also
 * registers a YDPermissionRequest with the activity through addPermissionRequest.
 * onRequestPermissionsResult later takes such a request and the grant results and dispatches the
 * outcome back to the request's PermissionListener. Each listener keeps a set of denied request
 * codes, and a code in that set stops later non-forced checks from prompting again. On a permanent
 * denial, the denied permissions become localized group labels in a dialog that offers the system
 * settings. Helpers for the overlay permission, a vendor permission editor and fading out a hint
 * view are also here.
 */
package im.xinda.youdu.ui.presenter;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.utils.AnimationFactory;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

public class PermissionPresenter {

    /**
     * Permission groups passed as a whole to checkPermission. hasSelfPermissions needs every entry
     * in the array granted before onPermissionsGranted is called without a prompt.
     */
    public static final String[] permissionStorage = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    public static final String[] permissionPhone = {"android.permission.READ_PHONE_STATE"};

    public static final String[] permissionsCamera = {"android.permission.CAMERA"
    };
    public static final String[] permissionsAudio = {"android.permission.RECORD_AUDIO"
    };
    public static final String[] permissionsLocation = {"android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"
    };
    public static final String[] permissionsVideo = {"android.permission.RECORD_AUDIO",
            "android.permission.CAMERA"
    };

    public static final String[] permissionsAMapLocation = {"android.permission.READ_PHONE_STATE",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"
    };

    public static final String[] permissionsListenPhone = {"android.permission.READ_PHONE_STATE", "android.permission.PROCESS_OUTGOING_CALLS", "android.permission.READ_CALL_LOG"
    };

    public static String[] permissionsSMS = {"android.permission.RECEIVE_SMS", "android.permission.READ_SMS"
    };

    /**
     * Maps a permission to a localized group label. Related permissions share a label: both
     * location permissions, both storage permissions, and READ_PHONE_STATE with
     * PROCESS_OUTGOING_CALLS. That lets transformText collapse them into one entry. Any permission
     * not listed, such as READ_CALL_LOG, yields the empty string.
     */
    public static String getTextForPermission(String per) {
        switch (per) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                //GPS
                return LanguageUtil.getString(R.string.permission_location);
            case Manifest.permission.PROCESS_OUTGOING_CALLS:
                return LanguageUtil.getString(R.string.permission_phone);
            case Manifest.permission.READ_SMS:
                return LanguageUtil.getString(R.string.permission_sms);
            case Manifest.permission.RECEIVE_SMS:
                return LanguageUtil.getString(R.string.permission_sms);

            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                //外部写入
                return LanguageUtil.getString(R.string.permission_storage);
            case Manifest.permission.CAMERA:
                //相机
                return LanguageUtil.getString(R.string.permission_camera);
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return LanguageUtil.getString(R.string.permission_storage);
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                //基站
                return LanguageUtil.getString(R.string.permission_location);

            case Manifest.permission.READ_PHONE_STATE:
                //处理通话
                return LanguageUtil.getString(R.string.permission_phone);
            case Manifest.permission.RECORD_AUDIO:
                //录音
                return LanguageUtil.getString(R.string.permission_audio);

            default:
                return "";
        }
    }

    /**
     * Same as the four-argument form with forceCheck false, so a code already recorded as denied
     * stays suppressed.
     */
    public static void checkPermission(PermissionListener target, @NonNull String[] permissions, int
            requestCode) {
        checkPermission(target, permissions, requestCode, false);
    }

    /**
     * Result paths: already granted gives onPermissionsGranted(code, false). Rationale needed goes
     * to showRationaleForPermission. Otherwise the system dialog is requested, unless the listener
     * has recorded this code as denied, in which case nothing is called back at all.
     */
    public static void checkPermission(PermissionListener target, @NonNull String[] permissions, int requestCode, boolean forceCheck) {
        // Forcing drops the code from the denied set, so the system dialog or the rationale
        // proceed path can run again for it.
        if (forceCheck) {
            target.requestCodes.remove(requestCode);
        }

        BaseActivity activity = target.getActivity();
        // A missing or finishing activity ends the check silently, with no callback of any kind.
        if (null == activity || activity.isFinishing()) {
            return;
        }


        // The request is registered before the grant check, so it is also registered when no
        // system dialog follows.
        final YDPermissionRequest request = new YDPermissionRequest(target, permissions, requestCode);
        activity.addPermissionRequest(request);

        // false tells the listener the permissions were already held and no system dialog was
        // shown.
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            target.onPermissionsGranted(requestCode, false);
        } else {
            // With the default listener, this path asks the system through request.proceed()
            // unless the code was recorded earlier; a recorded code gets request.cancel() instead.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), permissions)) {
                target.showRationaleForPermission(request, requestCode);
            } else {
                // The denied set holds codes from both onPermissionDenied and
                // onPermissionsDeniedNeverAskAgain, so any earlier denial of this code ends the
                // check here without a callback.
                if (target.isDeniedNeverAskAgain(requestCode)) {
                    return;
                }
                ActivityCompat.requestPermissions(target.getActivity(), permissions, requestCode);
            }
        }
    }

    public static boolean checkSelfPermissions(Context context, String[] permissions) {
        return PermissionUtils.hasSelfPermissions(context, permissions);
    }


    /**
     * Defaults to true. From API 23 on, Settings.canDrawOverlays decides. Below that, only on API
     * 19+ with the one matching manufacturer, a hidden AppOpsManager.checkOp is called through
     * reflection. Every other device keeps true.
     */
    public static boolean checkAlterWindow() {
        boolean result = true;
        Context context = YouduSDK.getContext();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.canDrawOverlays(context);
        } else {
            if (Build.VERSION.SDK_INT >= 19 && "xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (manager != null) {
                    try {
                        Class localClass = manager.getClass();
                        Class[] arrayOfClass = new Class[3];
                        arrayOfClass[0] = Integer.TYPE;
                        arrayOfClass[1] =Integer.TYPE;
                        arrayOfClass[2] = String.class;
                        // checkOp(int, int, String) is looked up on the runtime class; any lookup
                        // or invocation failure falls into the catch and keeps true.
                        Method method = localClass.getDeclaredMethod("checkOp", arrayOfClass);
                        Object[] arrayOfObject = new Object[3];
                        arrayOfObject[0] = 24;
                        arrayOfObject[1] = Binder.getCallingUid();
                        arrayOfObject[2] = context.getPackageName();
                        // Only MODE_ALLOWED counts as permitted; any other mode returned makes the
                        // result false.
                        int mode = ((Integer) method.invoke(manager, arrayOfObject)).intValue();
                        result = (mode == AppOpsManager.MODE_ALLOWED);
                    } catch (Exception ex) {
                        // keep the default result when the check is unavailable
                    }
                }
            }

        }
        return result;
    }

    /**
     * Dispatches the system's answer for a request registered by checkPermission. Empty results, a
     * collected listener or a finishing activity end it without any callback.
     */
    public static void onRequestPermissionsResult(BaseActivity activity, YDPermissionRequest request, int[] grantResults) {
        if (request == null || grantResults == null || grantResults.length == 0) {
            return;
        }

        PermissionListener target = request.getPermissionListener();
        if (null == target) {
            return;
        }


        if (null == activity || activity.isFinishing()) {
            return;
        }

        int requestCode = request.requestCode;
        // For apps targeting below API 23, the grant array is not consulted here; the current
        // permission state decides. If any permission is missing, onPermissionDenied is called; if
        // all are held, flow continues to verifyPermissions.
        if (PermissionUtils.getTargetSdkVersion(activity) < Build.VERSION_CODES.M &&
                !PermissionUtils.hasSelfPermissions(activity, request.getPermissions())) {
            target.onPermissionDenied(requestCode);
            return;
        }


        // verifyPermissions is true only when every entry equals PERMISSION_GRANTED; true tells
        // the listener a system dialog was just answered.
        if (PermissionUtils.verifyPermissions(grantResults)) {
            target.onPermissionsGranted(requestCode, true);
        } else {
            // A denial with no rationale to show is handled as never-ask-again: the listener gets
            // labels for just the denied permissions, built by transformText.
            if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, request.getPermissions())) {
                target.onPermissionsDeniedNeverAskAgain(activity, requestCode, PermissionPresenter.transformText
                        (request.getPermissions(), grantResults));
            } else {
                target.onPermissionDenied(requestCode);
                Logger.info("permission denied " + requestCode);
            }
        }
    }

    /**
     * Returns deduplicated labels of denied entries in first-seen order, or null when the two
     * arrays differ in length. Example: permissionsListenPhone with READ_PHONE_STATE granted and
     * the other two denied gives [phone label, ""]. PROCESS_OUTGOING_CALLS maps to the phone label
     * and READ_CALL_LOG to "".
     */
    public static String[] transformText(String[] permission, @NonNull int[] grantResults) {
        String[] result = null;
        if (permission.length == grantResults.length) {
            List<String> resultList = new ArrayList<>();
            for (int i = 0; i < permission.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    String text = getTextForPermission(permission[i]);
                    if (!resultList.contains(text)) {
                        resultList.add(text);
                    }
                }
            }
            result = new String[resultList.size()];
            result = resultList.toArray(result);
        }
        return result;
    }



    /**
     * Read by PermissionPresenterClosure, which skips the fade while less than 1500 ms have passed
     * since this time.
     */
    static long lastShowTime;
    private static boolean isHintCancel = true;
    /**
     * Fades the view out over 300 ms and detaches it from its parent when the animation ends, if
     * it still has one.
     */
    static void fadeOut(final View view) {
        isHintCancel = true;
        AnimationFactory.setAlphaOut(view, 300, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isHintCancel) {
                    // 动画执行完毕，移除提示框
                    if (view.getParent() != null)
                        ((ViewGroup) view.getParent()).removeView(view);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Per-caller permission callbacks. Subclasses supply the activity and usually override
     * onPermissionsGranted. Overrides of the denial methods need to call super to keep the code in
     * requestCodes.
     */
    public abstract static class PermissionListener {

        public abstract BaseActivity getActivity();

        /**
         * Request codes denied so far on this instance. Membership suppresses further system
         * prompts for that code until checkPermission is called with forceCheck.
         */
        private final Set<Integer> requestCodes = new HashSet<>();


        /**
         * Format arguments, in order: description, application name, joined permission labels, and
         * the code-specific usage text.
         */
        private static String createDialogText(String description, String permissionText, String application) {
            return LanguageUtil.getString(R.string.fs4_permission_denied, description, LanguageUtil.getAppName(), permissionText, application);
        }

        /**
         * Only request code 2 has an extra description; every other code contributes an empty
         * string.
         */
        private static String createDescriptionText(int requestCode) {
            switch (requestCode) {
                case 2:
                    return LanguageUtil.getString(R.string.permission_phone_description);
            }
            return "";
        }

        /**
         * Joins labels with "/", e.g. ["Camera", "Audio"] becomes "Camera/Audio". An empty array
         * gives "".
         */
        private static String createPermissionText(String[] permissions) {
            StringBuilder sb = new StringBuilder();
            for (String permission : permissions) {
                if (sb.length() > 0) {
                    sb.append("/");
                }
                sb.append(permission);
            }

            return sb.toString();
        }

        /**
         * Chooses the usage text by request code. 3 and 7 share the camera text and 6 and 8 share
         * the location text. Any unlisted code falls back to the same storage text as code 1.
         */
        private static String createApplicationText(int requestCode) {
            switch (requestCode) {

                case 1:
                    return LanguageUtil.getString(R.string.fs_permission_storage_apply, LanguageUtil.getAppName());
                case 2:
                    return LanguageUtil.getString(R.string.fs_permission_phone_apply, LanguageUtil.getAppName());
                case 3:
                case 7:
                    return LanguageUtil.getString(R.string.permission_camera_apply);
                case 5:
                    return LanguageUtil.getString(R.string.permission_audio_apply);
                case 4:
                    return LanguageUtil.getString(R.string.permission_sms_apply);
                case 6:
                case 8:
                    return LanguageUtil.getString(R.string.permission_location_apply);

                case 9:
                    return LanguageUtil.getString(R.string.permission_phone_identify_apply);
                default:
                    return LanguageUtil.getString(R.string.fs_permission_storage_apply, LanguageUtil.getAppName());
            }
        }

        /**
         * The default shows no rationale UI; it proceeds or cancels at once through
         * showRationaleDialog.
         */
        public void showRationaleForPermission(@NonNull PermissionRequest request, int requestCode) {
            showRationaleDialog(request, requestCode);
        }

        /**
         * No-op by default; isAskPermission is true only when the grant came from answering a
         * system dialog.
         */
        public void onPermissionsGranted(int requestCode, boolean isAskPermission) {
        }

        /**
         * Records the code so later non-forced checks for it stop prompting.
         */
        public void onPermissionDenied(int requestCode) {
            requestCodes.add(requestCode);
        }

        /**
         * A null permissionText, as transformText returns for mismatched arrays, skips the dialog,
         * but the code is still recorded.
         */
        public void onPermissionsDeniedNeverAskAgain(BaseActivity activity, int requestCode, String[] permissionText) {
            if (permissionText != null) {
                activity.showHintConfirmDialog(LanguageUtil.getString(R.string.permission_apply),
                        createDialogText(createDescriptionText(requestCode),
                                createPermissionText(permissionText),
                                createApplicationText(requestCode)),
                        s -> {
                            // Buttons are matched by their localized label, so the two sides must
                            // use the same goto_setting string.
                            if (LanguageUtil.getString(R.string.goto_setting).equals(s)) {
                                ActivityDispatcher.gotoSystemAppList(activity);
                            }
                        }, new String[]{LanguageUtil.getString(R.string.goto_setting), LanguageUtil.getString(R.string.cancel)});
            }
            requestCodes.add(requestCode);
        }

        /**
         * Proceeding asks the system again; cancelling reports onPermissionDenied for a code that
         * is already in the set.
         */
        private void showRationaleDialog(@NonNull final PermissionRequest request, final int requestCode) {
            if (!this.requestCodes.contains(requestCode)) {
                request.proceed();
            } else {
                request.cancel();
            }
        }

        private boolean isDeniedNeverAskAgain(Integer requestCode) {
            return this.requestCodes.contains(requestCode);
        }

    }


    /**
     * PermissionRequest handed to the rationale callback and registered with the activity. It
     * holds the listener weakly, so a pending request does not keep it reachable, and each action
     * does nothing once it has been collected.
     */
    public static final class YDPermissionRequest implements PermissionRequest {
        private final int requestCode;
        private final String[] permissions;
        private final WeakReference<PermissionListener> weakTarget;

        private YDPermissionRequest(@NonNull PermissionListener target, @NonNull String[] permissions, int requestCode) {
            this.weakTarget = new WeakReference<>(target);
            // The array is stored as passed, not copied, so later changes by the caller show
            // through getPermissions.
            this.permissions = permissions;
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public PermissionListener getPermissionListener() {
            return weakTarget.get();
        }

        public String[] getPermissions() {
            return permissions;
        }


        /**
         * Asks the system again with the same permissions and request code as the original check.
         */
        @Override
        public void proceed() {
            PermissionListener target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target.getActivity(), this.permissions, this.requestCode);
        }


        /**
         * Cancelling counts as a denial for the listener's request code.
         */
        @Override
        public void cancel() {
            PermissionListener target = this.weakTarget.get();
            if (target == null) {
                return;
            }

            target.onPermissionDenied(this.requestCode);
        }
    }

    /**
     * 跳转到miui的权限管理页面
     */
    public static void jumpToPermissionsEditorActivity(BaseActivity context, int requestCode) {
        // Only on the matching manufacturer: it tries two vendor permission-editor activities in
        // turn, then the standard app-details settings screen. Each launch uses
        // startActivityForResult with the caller's code. On other devices nothing happens.
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            try {
                Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                localIntent.putExtra("extra_pkgname", context.getPackageName());
                context.startActivityForResult(localIntent, requestCode);
            } catch (Exception localActivityNotFoundException) {
                try {
                    Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                    localIntent.putExtra("extra_pkgname", context.getPackageName());
                    context.startActivityForResult(localIntent, requestCode);
                } catch (Exception localException) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    context.startActivityForResult(intent, requestCode);
                }
            }
        }
    }

}
