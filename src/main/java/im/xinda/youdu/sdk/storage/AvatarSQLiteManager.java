/*
 * Stores avatar records keyed by avatarKey in attachment.db, reusing the attachment manager's
 * schema listeners and version so that both managers agree on one database. Reads go through
 * requestFileId, which checks an InfoCache before the database. Writes go through saveOrUpdate,
 * which writes the row and then offers it to the cache. The three saveOrUpdateFor methods each
 * load or create the record, then set different fields for a newly announced file id, a finished
 * download or an upload.
 */
package im.xinda.youdu.sdk.storage;

import im.xinda.youdu.sdk.datastructure.tables.AvatarInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.xutils.DbUtils;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.Selector;
import im.xinda.youdu.sdk.lib.xutils.exception.DbException;
import im.xinda.youdu.sdk.utils.InfoCache;

public class AvatarSQLiteManager extends SQLiteManager {
    private final InfoCache<String, AvatarInfo> cache = new InfoCache<>(500);

    protected AvatarSQLiteManager(DataManager dataManager, String key) {
        super(dataManager, key);
    }

    @Override
    protected DbUtils.DbUpgradeListener getDbUpgradeListener() {
        // Same listener objects as AttachmentSQLiteManager, since both open attachment.db, so
        // creating a table through either manager runs the same index setup.
        return AttachmentSQLiteManager.dbUpgradeListener;
    }

    @Override
    protected DbUtils.TableCreatedListener getTableCreatedListener() {
        return AttachmentSQLiteManager.tableCreatedListener;
    }

    @Override
    protected String getDbName() {
        return "attachment.db";
    }

    @Override
    protected int getDbVersion() {
        // Kept equal to AttachmentSQLiteManager's version because both managers open the same
        // database file.
        return 4;
    }

    /**
     * Writes to the database first and updates the cache only after a successful write.
     * pushCache's result is ignored, so the method returns true even when the cache kept its own
     * entry.
     */
    public boolean saveOrUpdate(AvatarInfo avatarInfo) {
        try {
            getDbUtils().saveOrUpdate(avatarInfo);
            pushCache(avatarInfo);
        } catch (DbException e) {
            Logger.error(e);
            return false;
        }
        return true;
    }

    /**
     * Records a file id announced for this key without marking it as downloaded. The id goes into
     * theNewFileId only when it differs from the stored fileId; a new record starts with an empty
     * fileId, so any non-empty id is marked as new. updateTime is set to now.
     */
    public boolean saveOrUpdateForNewFileId(String sessionId, String fileId) {
        boolean isSession = AvatarInfo.isSession(sessionId);
        AvatarInfo avatarInfo = requestFileId(sessionId);
        if (avatarInfo == null) {
            avatarInfo = new AvatarInfo();
            avatarInfo.setAvatarKey(sessionId);
            avatarInfo.setFileId("");
        }
        avatarInfo.setType(isSession ? 1 : 0);
        if (!fileId.equals(avatarInfo.getFileId())) {
            avatarInfo.setTheNewFileId(fileId);
        }
        avatarInfo.setUpdateTime(System.currentTimeMillis());

        return saveOrUpdate(avatarInfo);
    }

    /**
     * Makes fileId the current file and clears the pending new id; updateTime is left unchanged.
     */
    public boolean saveOrUpdateForDownload(String sessionId, String fileId) {
        boolean isSession = AvatarInfo.isSession(sessionId);
        AvatarInfo avatarInfo = requestFileId(sessionId);
        if (avatarInfo == null) {
            avatarInfo = new AvatarInfo();
            avatarInfo.setAvatarKey(sessionId);
        }
        avatarInfo.setType(isSession ? 1 : 0);
        avatarInfo.setFileId(fileId);
        avatarInfo.setTheNewFileId(null);

        return saveOrUpdate(avatarInfo);
    }

    public boolean saveOrUpdateForUpload(long userId, String fileId) {
        // The avatar key is the decimal form of the user id; for example, 42 becomes "42".
        String sessionId = userId + "";
        boolean isSession = AvatarInfo.isSession(sessionId);
        AvatarInfo avatarInfo = requestFileId(sessionId);
        if (avatarInfo == null) {
            avatarInfo = new AvatarInfo();
            avatarInfo.setAvatarKey(sessionId);
        }
        avatarInfo.setFileId(fileId);
        avatarInfo.setType(isSession ? 1 : 0);
        avatarInfo.setUpdateTime(System.currentTimeMillis());

        return saveOrUpdate(avatarInfo);
    }

    /**
     * Replaces a cached entry only when the new record's updateTime is strictly later: with 100
     * cached, a new 150 replaces it, while a new 100 keeps the old entry. A key not yet cached is
     * always added. Returns whether the cache changed; holding the cache lock makes the compare
     * and put one step for concurrent callers.
     */
    boolean pushCache(AvatarInfo avatarInfo) {
        synchronized (cache) {
            AvatarInfo temp = cache.get(avatarInfo.getAvatarKey());
            boolean commit = true;
            if (null != temp) {
                commit = temp.getUpdateTime() < avatarInfo.getUpdateTime();
            }
            if (commit) {
                cache.put(avatarInfo.getAvatarKey(), avatarInfo);
            }
            return commit;
        }
    }

    /**
     * Checks the cache first, then the database by avatarKey. A database hit is cached; a miss or
     * DbException returns null and caches nothing, so repeated misses query the database again.
     */
    public AvatarInfo requestFileId(String sessionId) {
        AvatarInfo attachment = cache.get(sessionId);
        if (attachment != null) {
            return attachment;
        }

        try {
            attachment = getDbUtils().findFirst(Selector.from(AvatarInfo.class).where("avatarKey", "=", sessionId));
            if (attachment != null) {
                pushCache(attachment);
            }
        } catch (DbException e) {
            Logger.error("attachment" + e.getMessage());
        }

        return attachment;
    }
}
