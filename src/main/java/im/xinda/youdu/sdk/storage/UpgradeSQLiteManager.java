/*
 * Keeps upgrade state in the ACache key-value store rather than a database. The last UpgradeInfo
 * is stored under "upgrade_info", and the time of the last upgrade check is stored as a decimal
 * millisecond string under "saveUpgradeTime". UpgradeHttpManager reads this time to throttle
 * automatic checks.
 */
package im.xinda.youdu.sdk.storage;

import im.xinda.youdu.sdk.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.utils.ACache;

public class UpgradeSQLiteManager {

    private final DataManager mDataManager;

    protected UpgradeSQLiteManager(DataManager dataManager, String dbPath) {
        mDataManager = dataManager;
    }

    public UpgradeInfo getUpgradeInfo() {
        ACache cache = ACache.get(YDApiClient.INSTANCE.getContext());

        try {
            // Any failure, including a stored value of another type, yields null instead of an
            // exception.
            return (UpgradeInfo)cache.getAsObject("upgrade_info");
        }
        catch (Exception e) {
            return null;
        }
    }

    public void saveUpgradeInfo(UpgradeInfo info) {
        ACache cache = ACache.get(YDApiClient.INSTANCE.getContext());
        cache.put("upgrade_info", info);
    }

    public void saveUpgradeTime() {

        ACache cache = ACache.get(YDApiClient.INSTANCE.getContext());
        cache.put("saveUpgradeTime", "" + System.currentTimeMillis());
    }

    public long getLatestSaveUpgradeTime() {
        ACache cache = ACache.get(YDApiClient.INSTANCE.getContext());
        try {
            String timeStr = cache.getAsString("saveUpgradeTime");
            if(StringUtils.isEmptyOrNull(timeStr)) {
                // No stored time reads as 0, which makes the first automatic check due at once.
                return 0;
            }

            long time = Long.parseLong(timeStr);
            return time;
        }
        catch (Exception e) {
            // An unparsable value is reset to "0", so this and later calls report 0 and the next
            // automatic check is due at once.
            cache.put("saveUpgradeTime", "0");
            Logger.error(e.toString());
            return 0;
        }
    }


}
