/*
 * Stores enterprise switches and a receipt-session flag through SettingDataManager, then reads
 * them two ways. The first read goes through YDSettingModel; the second goes through the
 * SettingDataManager of a fresh DataManager for the same account. Both paths must agree: the model
 * reflects the saved configs at once, and the new manager reads them back from storage.
 */
package im.xinda.youdu.sdk.storage;

import im.xinda.youdu.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import im.xinda.youdu.sdk.item.CommonConfig;
import im.xinda.youdu.sdk.model.ModelManager;
import im.xinda.youdu.sdk.model.YDSettingModel;

import im.xinda.youdu.sdk.impl.YDApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingDataManagerTest {

    // the enterprise configs SettingModel.getCommonConfigs stores (reusing one CommonConfig for all of them)
    // are what the settings screens read, also after a restart (a new DataManager of the account)
    @Test
    public void enterpriseConfigsAndReceiptSessionsAreKeptForTheAccount() {
        AppRun.startApp();
        ModelManager models = YDApiClient.INSTANCE.getModelManager();
        SettingDataManager settings = models.getDataManager().getSettingDataManager();
        CommonConfig cfg = new CommonConfig();
        cfg.setOnOff(0);
        cfg.setTip("ask your admin");
        settings.setModifyPasswordConfig(cfg);
        // The same object is changed after the first set, yet the checks below expect the password
        // config still off and still carrying its tip, so what was saved at the first call must
        // not follow these later changes.
        cfg.setOnOff(1);
        cfg.setValue(20);
        cfg.setTip(null);
        // With onOff 1 and value 20, the model reports the video upload config as enabled and the
        // reread reports value 20.
        settings.setVideoUploadCfg(cfg);
        settings.setReceiptSession("group-1", true);

        YDSettingModel model = models.getSettingModel();
        assertFalse(model.getModifyPasswordConfig().isEnable());
        assertEquals("ask your admin", model.getModifyPasswordConfig().getTip());
        assertTrue(model.getVideoUploadCfg().isEnable());
        // No email-modify config was saved, so the model returns null rather than a default
        // object.
        assertNull(model.getEmailModifyConfig());

        SettingDataManager reread = new DataManager(models.getYdAccountInfo()).getSettingDataManager();
        assertEquals(20, reread.getVideoUploadCfg().getValue());
        assertFalse(reread.getModifyPasswordConfig().isEnable());
        assertTrue(reread.isReceiptSession("group-1"));
        // A session that was never marked reads as not a receipt session.
        assertFalse(reread.isReceiptSession("group-2"));
    }
}
