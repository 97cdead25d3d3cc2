package im.xinda.youdu.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import im.xinda.youdu.sdk.impl.ActionHelper;
import im.xinda.youdu.sdk.impl.ConfigHelper;
import im.xinda.youdu.sdk.impl.EventImpl;
import im.xinda.youdu.sdk.impl.NotificationImpl;
import im.xinda.youdu.sdk.impl.UpgradeImpl;
import im.xinda.youdu.sdk.impl.VideoConferenceHelper;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.impl.YouduAppImpl;
import im.xinda.youdu.sdk.model.ApiWrapper;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YouduSDKTest {

    @Test
    public void initCreatesTheSdk() {
        Application app = RuntimeEnvironment.getApplication();
        YouduSDK.init(new YouduSDK.IAppClient(app) {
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
        assertTrue(YDApiClient.INSTANCE.getContext() == app);
        assertNotNull(YDApiClient.INSTANCE.getModelManager().getOrgModel());
        assertNotNull(ApiWrapper.getInstance().getLastAccountInfo());
    }
}
