/*
 * Base class that lazily opens one DbUtils database per subclass. getDbUtils creates it on first
 * use from the subclass's database name and version, the account info and optional upgrade and
 * table-created listeners. isCreated reports whether that has already happened.
 */
package im.xinda.youdu.sdk.storage;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.xutils.DbUtils;

public abstract class SQLiteManager {
    private final String mDatabaseDir;

    /**
     * Stays null until the first getDbUtils call, which is what isCreated tests.
     */
    private DbUtils dbUtils = null;
    private final DataManager dataManager;

    protected SQLiteManager(DataManager dataManager, String databaseDir) {
        this.mDatabaseDir = databaseDir;
        this.dataManager = dataManager;
    }

    protected DataManager getDataManager() {
        return dataManager;
    }

    protected abstract String getDbName();

    /**
     * Subclasses override this to raise the version. A higher version than the stored one triggers
     * the upgrade listener.
     */
    protected int getDbVersion() {
        return 1;
    }

    protected DbUtils.TableCreatedListener getTableCreatedListener() {
        return null;
    }

    protected DbUtils.DbUpgradeListener getDbUpgradeListener() {
        return null;
    }

    public boolean isCreated() {
        return dbUtils != null;
    }

    protected final DbUtils getDbUtils() {
        if (dbUtils == null) {
            // Creation runs only once; later calls reuse the same instance. Transactions are
            // enabled here, so subclasses can call executeInTransaction.
            dbUtils = DbUtils.create(YDApiClient.INSTANCE.getContext(), mDatabaseDir,
                    getDbName(), getDbVersion(), dataManager.getYdAccountInfo(), getDbUpgradeListener());
            dbUtils.configAllowTransaction(true);
            dbUtils.getDaoConfig().setTableCreatedListener(getTableCreatedListener());
        }
        return dbUtils;
    }

}
