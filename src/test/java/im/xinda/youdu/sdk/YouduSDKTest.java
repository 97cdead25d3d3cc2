/*
 * Checks that AppRun.startApp sets up the SDK client, with the started Application as its context,
 * and makes the org model and last account info available.
 */
package im.xinda.youdu.sdk;

import im.xinda.youdu.AppRun;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.model.ApiWrapper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YouduSDKTest {

    @Test
    public void appStartCreatesTheSdk() {
        Application app = AppRun.startApp();
        // The == comparison requires the very same Application object.
        assertTrue(YDApiClient.INSTANCE.getContext() == app);
        assertNotNull(YDApiClient.INSTANCE.getModelManager().getOrgModel());
        assertNotNull(ApiWrapper.getInstance().getLastAccountInfo());
    }
}
