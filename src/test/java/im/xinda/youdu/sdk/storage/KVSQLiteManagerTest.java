/*
 * Exercises the logged-in account's key-value store through KVSQLiteManager. Rows are addressed by
 * name and key, a repeated save of the same pair overwrites the value, and a delete removes only
 * that key. The store is reached through the DataManager of YDApiClient, so AppRun.startApp must
 * run first.
 */
package im.xinda.youdu.sdk.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import im.xinda.youdu.AppRun;
import im.xinda.youdu.sdk.datastructure.tables.KVInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KVSQLiteManagerTest {

    private static KVInfo kv(String key, String value) {
        KVInfo info = new KVInfo();
        // Every row gets the name "receipt_req", so findAllKVInfo for that name sees each saved
        // key.
        info.setName("receipt_req");
        info.setKey(key);
        info.setValue(value);
        return info;
    }

    // saving a (name, key) again updates its row by the id DbUtils gave it, rather than adding a row
    @Test
    public void savingAKeyAgainReplacesItsValueAndDeleteRemovesIt() {
        AppRun.startApp();
        KVSQLiteManager store = YDApiClient.INSTANCE.getModelManager().getDataManager().getKVSQLiteManager();
        assertTrue(store.saveKVInfo(kv("r1", "first")));
        assertTrue(store.saveKVInfo(kv("r2", "other")));
        assertTrue(store.saveKVInfo(kv("r1", "second")));

        List<KVInfo> all = store.findAllKVInfo("receipt_req");
        // There were three saves but only two rows, because the second save of r1 replaced the
        // first.
        assertEquals(2, all.size());
        assertEquals("second", store.findKVInfo("receipt_req", "r1").getValue());

        assertTrue(store.deleteKVInfo("receipt_req", "r1"));
        assertNull(store.findKVInfo("receipt_req", "r1"));
        // Deleting r1 leaves the row for r2 untouched.
        assertEquals("other", store.findKVInfo("receipt_req", "r2").getValue());
    }
}
