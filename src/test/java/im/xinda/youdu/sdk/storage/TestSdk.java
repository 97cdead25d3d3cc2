package im.xinda.youdu.sdk.storage;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.impl.ActionHelper;
import im.xinda.youdu.sdk.impl.ConfigHelper;
import im.xinda.youdu.sdk.impl.EventImpl;
import im.xinda.youdu.sdk.impl.NotificationImpl;
import im.xinda.youdu.sdk.impl.UpgradeImpl;
import im.xinda.youdu.sdk.impl.VideoConferenceHelper;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.impl.YouduAppImpl;
import im.xinda.youdu.sdk.model.ModelManager;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;

/** Starts the SDK as the app does (see YouduSDKTest) and hands back the current account's ModelManager. */
final class TestSdk {
    private TestSdk() {
    }

    static ModelManager start() {
        YouduSDK.init(new YouduSDK.IAppClient(RuntimeEnvironment.getApplication()) {
            protected EventImpl getEventImpl() { return null; }
            protected VideoConferenceHelper getVideoConferenceHelper() { return null; }
            protected NotificationImpl getNotificationImpl() { return null; }
            protected UpgradeImpl getUpgradeImpl() { return null; }
            protected ActionHelper actionHelper() { return null; }
            protected ConfigHelper configHelper() { return null; }
            protected YouduAppImpl getAppImpl() {
                return (YouduAppImpl) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{YouduAppImpl.class}, (proxy, method, args) -> null);
            }
        });
        return YDApiClient.INSTANCE.getModelManager();
    }
}
