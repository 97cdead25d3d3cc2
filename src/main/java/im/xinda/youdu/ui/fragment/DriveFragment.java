/*
 * Hosts a React Native screen, loaded from the bundled drive.android.bundle asset, inside a
 * fragment. The view is an empty ReactRootView until a visibility change triggers setReactView.
 * That method builds a ReactInstanceManager with the app's packages plus a FeloEvent native
 * module, then starts the FeloApp component. onDestroyView tears both down and clears hasInit, so
 * the next view builds them again. JavaScript fetches the starting event through
 * FeloEvent.getEvent, which answers with a FeloEvent device event, and closes the screen through
 * close. Back presses go to React first, and a notification handler shows or hides the host
 * activity's tab bar.
 */
package im.xinda.youdu.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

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
import com.facebook.react.uimanager.ViewManager;
import com.swmansion.reanimated.ReanimatedJSIModulePackage;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.react.MyAppPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DriveFragment extends Fragment implements DefaultHardwareBackBtnHandler {

    private ReactRootView reactRootView;
    private ReactInstanceManager reactInstanceManager;

    /**
     * JSON sent to JavaScript on request; setReactView sets it to {"eventName":"Drive"}.
     */
    private String eventData;
    /**
     * True once setReactView has run for the current view, which stops repeated visibility changes
     * from building a second React instance.
     */
    private boolean hasInit = false;
    private ReactApplicationContext reactApplicationContext;
    /**
     * Last value received from the tab bar notification, reported by shouldHideTabbar.
     */
    private boolean hideTabbar = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers annotated methods such as hideTabBar as notification handlers.
        NotificationCenter.scanHandlers(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs on any visibility change, true or false, once onCreateView has made the root view.
        // The build is posted to the main executor, and hasInit is checked again when the task
        // runs.
        if (reactRootView != null) {
            TaskManager.getMainExecutor().postDelayed(new Task() {
                @Override
                protected void run() throws Exception {
                    if (!hasInit) {
                        DriveFragment.this.setReactView();
                        hasInit = true;
                    }
                }
            }, 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ((MainActivity)getActivity()).getSupportActionBar().hide();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view stays empty until setReactView starts the application in it.
        reactRootView = new ReactRootView(getActivity());
        return reactRootView;
    }

    private void setReactView() {
        JSONObject object = new JSONObject();
        object.put("eventName", "Drive");
        eventData = object.toJSONString();

        // Starts from the package list of the application's React Native host and adds the app's
        // own package.
        List<ReactPackage> packages = new PackageList(((YouduApp) YouduSDK.getContext()).getReactNativeHost()).getPackages();
        packages.add(new MyAppPackage());
        ReactPackage reactPackage = new ReactPackage() {
            @Override
            public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                List<NativeModule> modules = new ArrayList<>();
                // Module exposed to JavaScript under the name FeloEvent.
                modules.add(new ReactContextBaseJavaModule(reactContext) {
                    @NonNull
                    @Override
                    public String getName() {
                        return "FeloEvent";
                    }

                    @ReactMethod
                    public void getEvent() {
                        // Remembers the context and replies by emitting the stored event data.
                        DriveFragment.this.reactApplicationContext = reactContext;
                        DriveFragment.this.sendTransMission(eventData);
                    }

                    @ReactMethod
                    public void close() {
                        // Finishes the whole host activity, not only this fragment.
                        DriveFragment.this.getActivity().finish();
                    }
                });

                return modules;
            }

            @Override
            public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
                return Collections.emptyList();
            }
        };
        packages.add(reactPackage);
        // Loads JavaScript from the bundled asset without developer support and starts in the
        // resumed lifecycle state.
        reactInstanceManager = ReactInstanceManager.builder()
                .setApplication((YouduApp) YouduSDK.getContext())
                .setCurrentActivity(getActivity())
                .setBundleAssetName("drive.android.bundle")
                .setJSMainModulePath("index")
                .addPackages(packages)
                .setDefaultHardwareBackBtnHandler(this)
                .setJSIModulesPackage(new ReanimatedJSIModulePackage())
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .build();

        // FeloApp must match the component name that the bundle registers; no initial properties
        // are passed.
        reactRootView.startReactApplication(reactInstanceManager, "FeloApp", null);
        reactRootView.setBackgroundColor(getResources().getColor(R.color.felo_white));
    }

    private void sendTransMission(String data) {
        try {
            // Null before setReactView has run and after onDestroyView.
            if(reactInstanceManager == null) {
                Logger.error("ReactApplicationContext not ready");
                return;
            }

            // Null or empty data is sent as an empty string, and any exception while emitting is
            // logged rather than thrown.
            reactInstanceManager.getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("FeloEvent",  StringUtils.isEmptyOrNull(data) ? "" : data);
        }
        catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The instance manager is destroyed before the root view is unmounted, and both references
        // are cleared.
        if (reactInstanceManager != null) {
            reactInstanceManager.destroy();
            reactInstanceManager = null;
        }

        if (reactRootView != null) {
            reactRootView.unmountReactApplication();
            reactRootView = null;
        }
        reactApplicationContext = null;
        // Lets the next visibility change rebuild React for a newly created view.
        hasInit = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to React.
        if (reactInstanceManager != null) {
            reactInstanceManager.onActivityResult(getActivity(), requestCode, resultCode, data);
        }
    }

    @NotificationHandler(name = "kNOTIFICATION_HIDE_TABBAR")
    private void hideTabBar(boolean isHide) {
        // Stored so shouldHideTabbar reports the latest request.
        this.hideTabbar = isHide;
        ((MainActivity)getActivity()).hideTabbar(isHide);
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Called by React when JavaScript does not handle a back press, falling back to the
        // activity's own handling.
        getActivity().onBackPressed();
    }

    public void goBack() {
        if (reactInstanceManager != null) {
            // Gives JavaScript the first chance to handle back; unhandled presses come back
            // through invokeDefaultOnBackPressed.
            reactInstanceManager.onBackPressed();
        }
    }

    public boolean shouldHideTabbar() {
        return hideTabbar;
    }

    public boolean canGoBack() {
        // Reports the visibility hint, so back handling applies only while this page is marked
        // visible.
        return getUserVisibleHint();
    }
}
