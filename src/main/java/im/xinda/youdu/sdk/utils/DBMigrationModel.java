/*
 * Converts the app's .db files into copies encrypted with a per-user key, then records that the
 * upgrade is done. scanDbsAndEncrypt walks the database directory on the global executor and
 * derives buin and gid from each file's path. For each file it calls encryptDatabase, which runs
 * dbMigration on the serial encryptExecutor and blocks until that finishes. dbMigration exports
 * the old file into a new keyed database, carries over user_version and moves the result onto the
 * old path. isNeededToEncrypt reads the stored upgrade flag and sets the flag itself when no .db
 * files exist.
 */
package im.xinda.youdu.sdk.utils;

import android.util.Pair;

import com.tencent.wcdb.DatabaseUtils;
import com.tencent.wcdb.database.SQLiteDatabase;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskExecutor;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.xutils.DbUtils;
import im.xinda.youdu.sdk.model.AppModel;
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask;
import im.xinda.youdu.sdk.utils.OperationManager.YDCallable;

public class DBMigrationModel {
    public static final String TAG = "DBMigrationModel ";
    /**
     * A serial executor, so at most one migration runs at a time even when several threads call
     * encryptDatabase.
     */
    public static TaskExecutor encryptExecutor = TaskManager.createSerialExecutor("encryptionTaskExecutor");

    public static boolean encryptDatabase(final String dir, final String dbName, final String key) {
        OperationTask<Boolean> task = new OperationTask<>(new YDCallable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                java.io.File file = new java.io.File(dir, dbName);
                // A missing file yields false and creates nothing. The export goes to "encrypted"
                // plus dbName in the same directory, e.g. msg.db becomes encryptedmsg.db.
                return file.exists() && dbMigration(file.getPath(), dir, "encrypted" + dbName, key);
            }
        });

        encryptExecutor.post(task);
        // Blocks the calling thread until the task has run; a null result counts as failure.
        Boolean value = (Boolean) task.get();
        boolean result = value != null && value;
        Logger.info("encrypt database " + dbName + ", result:" + result);
        return result;
    }

    public static boolean dbMigration(String oldName, String newDir, String newName, String key) {
        String newPath = newDir + "/" + newName;
        SQLiteDatabase database = DbUtils.createDatabaseWithDeleteOld(newDir, newName, key);
        boolean result = true;

        long start = System.currentTimeMillis();
        try {
            if (Logger.DEBUG) {
                Logger.debug(TAG + "attach " + oldName + " start at:" + start);
            }

            // The source path is SQL-escaped so that quotes in the file name cannot break the
            // ATTACH statement.
            database.execSQL(String.format("ATTACH DATABASE %s AS old KEY '';", DatabaseUtils.sqlEscapeString(oldName)));
            database.beginTransaction();
            // sqlcipher_export copies the schema and rows of the attached database into main,
            // which was opened with key; the transaction commits this copy as one unit.
            DatabaseUtils.stringForQuery(database, "SELECT sqlcipher_export('main', 'old');", null /*selectionArgs*/);
            database.setTransactionSuccessful();
            database.endTransaction();

            // user_version is read from the old file before DETACH and written to the new database
            // afterwards, so the new file reports the same schema version.
            int user_version = (int) DatabaseUtils.longForQuery(database, "PRAGMA old.user_version;", null);
            database.execSQL("DETACH DATABASE old;");
            database.setVersion(user_version);
        } catch (Exception e) {
            Logger.error("export data encounter error");
            Logger.error(e);
            // On any failure the original file stays in place, and the partly written new file is
            // deleted below.
            result = false;
        } finally {
            database.close();
        }
        if (Logger.DEBUG) {
            Logger.debug(TAG + "detach " + oldName + " end at" + System.currentTimeMillis());
            Logger.debug(TAG + "encrypt takes " + (System.currentTimeMillis() - start));
        }

        // Only on success is the original deleted and replaced by the encrypted file, by rename
        // or, if the rename fails, by copy.
        if (result) {
            FileUtils.deleteFile(oldName);
            if (!FileUtils.renameTo(newPath, oldName)) {
                FileUtils.copy(newPath, oldName);
            }
        }
        // Runs in every case: after a rename nothing remains at newPath, and after a copy or a
        // failure this removes the leftover file.
        FileUtils.deleteFile(newPath);
        return result;
    }

    /**
     * Recursively counts files with a .db suffix (case-insensitive) under directory and hands each
     * one to callback when it is given. A directory that cannot be listed counts as 0.
     */
    private static int scanDbFile(java.io.File directory, TaskCallback<java.io.File> callback) {
        java.io.File[] files = directory.listFiles();
        if (null == files) {
            return 0;
        }
        int size = 0;
        for (java.io.File file : files) {
            if (file.isDirectory()) {
                size += scanDbFile(file, callback);
            } else if (file.isFile() && ".db".equalsIgnoreCase(FileUtils.getSuffix(file.getName()))) {
                size++;
                if (null != callback) {
                    callback.onFinished(file);
                }
            }
        }
        return size;
    }

    /**
     * Returns false once the upgrade flag is set. Otherwise it returns true when at least one .db
     * file exists. When none exist, or the scan throws so that size stays 0, it sets the flag, and
     * later calls skip the scan.
     */
    public static boolean isNeededToEncrypt() {
        if (AppModel.getModelMgr().getDataManager().getCollectionDataManager().getIsDbUpgradeDone()) {
            return false;
        }
        int size = 0;
        try {
            size = scanDbFile(new java.io.File(FileUtils.DB_PATH), null);
        } catch (Exception e) {
            Logger.error(e);
        }
        if (size == 0) {
            AppModel.getModelMgr().getDataManager().getCollectionDataManager().setIsIsDbUpgraded();
            return false;
        }
        return true;
    }

    // buin_100_user_100000101/db
    public static Pair<Integer, Integer> getBuinAndGid(String path) {
        // For ".../buin_100_user_7/db/a.db", buin is the text between "/buin_" and "_user_" (100)
        // and gid runs from after "_user_" to the next slash (7). Both markers are 6 characters
        // long, hence the offsets. A missing marker, no slash after the gid, or a non-numeric part
        // returns null.
        try {
            int buinIndex = path.indexOf("/buin_");
            int gidIndex = path.indexOf("_user_");
            if (buinIndex != -1 && gidIndex != -1) {
                int nextGid = path.substring(gidIndex + 6).indexOf("/");
                if (nextGid != -1) {
                    int buin = Integer.parseInt(path.substring(buinIndex + 6, gidIndex));
                    int gid = Integer.parseInt(path.substring(gidIndex + 6, gidIndex + 6 + nextGid));
                    return new Pair<>(buin, gid);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return null;
    }

    public static void scanDbsAndEncrypt(final TaskCallback<Boolean> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                int size = scanDbFile(new java.io.File(FileUtils.DB_PATH), new TaskCallback<java.io.File>() {
                    @Override
                    public void onFinished(java.io.File file) {
                        Pair<Integer, Integer> pair = getBuinAndGid(file.getPath());
                        if (null != pair) {
                            // Paths without buin and gid are skipped. Each encryptDatabase call
                            // blocks this task until its file is done, so files are handled one
                            // after another.
                            encryptDatabase(file.getParent(), file.getName(), DbUtils.DaoConfig.getKey(pair.first, pair.second));
                        }
                    }
                });
                Logger.info("scanDbsAndEncrypt size:" + size);
                // The flag is set however many files failed, and the callback always gets true on
                // the main executor.
                AppModel.getModelMgr().getDataManager().getCollectionDataManager().setIsIsDbUpgraded();
                if (null != callback) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onFinished(true);
                        }
                    });
                }
            }
        });
    }
}
