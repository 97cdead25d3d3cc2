/*
 * Persists attachment records and per-message attachment index rows in the attachment.db SQLite
 * database through the DbUtils ORM, and keeps an in-memory map of attachments keyed by fileId.
 * Schema creation and upgrades run through two static listeners, which the base class obtains from
 * getTableCreatedListener and getDbUpgradeListener; the upgrade listener moves one version at a
 * time up to version 4. Incoming messages are turned into MessageAttachmentInfo rows by
 * getMessageAttachmentInfoByMsg and written in one transaction by saveMessageAttachmentInfo. The
 * query methods read those rows back by session, message id, file id and content type. Database
 * errors are logged and turned into false, null or empty results instead of being thrown.
 */
package im.xinda.youdu.sdk.storage;

import android.util.Log;

import im.xinda.youdu.sdk.datastructure.tables.Attachment;
import im.xinda.youdu.sdk.datastructure.tables.KVInfo;
import im.xinda.youdu.sdk.datastructure.tables.MessageAttachmentInfo;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.item.UIAudioInfo;
import im.xinda.youdu.sdk.item.UIFileInfo;
import im.xinda.youdu.sdk.item.UIImageInfo;
import im.xinda.youdu.sdk.item.UIVideoInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.xutils.DbUtils;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.Selector;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.WhereBuilder;
import im.xinda.youdu.sdk.lib.xutils.exception.DbException;
import im.xinda.youdu.sdk.segment.MsgSegmentBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentSQLiteManager extends SQLiteManager {
    /**
     * Schema version handed to the base class. The upgrade switch has cases for steps starting at
     * 1, 2 and 3, so it reaches this value only if every step in between has a case.
     */
    private static final int mDbVersion = 4;
    /**
     * Static so that AvatarSQLiteManager, which opens the same database file, reuses the same
     * object. It is called with the class of a newly created table; only the message attachment
     * table and the key-value table get extra indexes, and any other class is ignored.
     */
    public static DbUtils.TableCreatedListener tableCreatedListener = new DbUtils.TableCreatedListener() {
        @Override
        public void onCreated(DbUtils db, Class<?> clazz) {
            if (clazz == MessageAttachmentInfo.class) {
                createMessageAttachmentIndex(db);
            } else if (clazz == KVInfo.class) {
                KVSQLiteManager.Companion.createKVIndexInfo(db);
            }
        }
    };
    public static DbUtils.DbUpgradeListener dbUpgradeListener = new DbUtils.DbUpgradeListener() {
        @Override
        public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
            // apply each upgrade step in turn until the target version is reached
            for (; oldVersion < newVersion; oldVersion++) {
                // Each pass upgrades from oldVersion to oldVersion + 1. For example, going from 2
                // to 4 runs case 2 (to version 3) and then case 3 (to version 4). A start version
                // of 0 or any unlisted value falls to default, and that step does nothing.
                switch (oldVersion) {
                    case 1:
                        updateToDbVersion2(db);
                        break;
                    case 2:
                        updateToDbVersion3(db);
                        break;
                    case 3:
                        updateToDbVersion4(db);
                        break;
                    default:
                }
            }
        }
    };
    /**
     * Per-instance cache of attachments keyed by fileId. It is filled only by
     * getAttachmentByFileId and pushToCach; the save and delete methods go only to the database.
     */
    private final ConcurrentHashMap<String, Attachment> attachments = new ConcurrentHashMap<>();

    protected AttachmentSQLiteManager(DataManager dataManager, String key) {
        super(dataManager, key);
    }

    /**
     * Creates the message attachment table and records user_version 2 inside one DbUtils
     * transaction. A DbException is only logged, and the loop in onUpgrade still moves on to the
     * next step.
     */
    private static void updateToDbVersion2(DbUtils db) {
        try {
            db.executeInTransaction(new DbUtils.DBExecuteBlock() {
                @Override
                public void execute() throws DbException {
                    db.createTableIfNotExist(MessageAttachmentInfo.class);
                    db.execNonQuery("PRAGMA main.user_version = 2;");
                }
            });
        } catch (DbException e) {
            Logger.error(e);
        }
    }

    private static void updateToDbVersion3(DbUtils db) {
        try {
            db.executeInTransaction(() -> {
                db.createTableIfNotExist(MessageAttachmentInfo.class);
                db.execNonQuery("ALTER TABLE t_msg_attachment ADD isGif tinyint;");
                db.execNonQuery("PRAGMA main.user_version = 3;");
            });
            // The unique (sessionId, msgId) index is built after the transaction, outside it, and
            // is not reached if the transaction throws.
            createMessageAttachmentIndex(db);
        } catch (DbException e) {
            Logger.error(e);
        }
    }

    // version 4 needs no schema change
    private static void updateToDbVersion4(DbUtils db) {}

    /**
     * Makes sure the table exists, then builds a unique index on (sessionId, msgId). The SQL has
     * no IF NOT EXISTS, so when the index already exists the statement throws and the exception is
     * only logged. This method is reached both from table creation and from the version 3 upgrade.
     */
    private static void createMessageAttachmentIndex(DbUtils db) {
        try {
            db.createTableIfNotExist(MessageAttachmentInfo.class);
            db.getDatabase().execSQL("CREATE UNIQUE INDEX t_msg_attachment_index ON t_msg_attachment (sessionId, msgId);");
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }


    @Override
    protected DbUtils.DbUpgradeListener getDbUpgradeListener() {
        return dbUpgradeListener;
    }

    @Override
    protected DbUtils.TableCreatedListener getTableCreatedListener() {
        return tableCreatedListener;
    }

    @Override
    protected String getDbName() {
        // AvatarSQLiteManager uses the same file name, so both managers share one database and one
        // schema version.
        return "attachment.db";
    }

    @Override
    protected int getDbVersion() {
        return mDbVersion;
    }

    /**
     * Inserts or updates by the Attachment entity's key and returns false only on DbException. The
     * in-memory attachments map is not touched here.
     */
    public boolean saveOrUpdateAttachment(Attachment atta) {
        try {
            getDbUtils().saveOrUpdate(atta);
        } catch (DbException e) {
            Logger.error(e);
            return false;
        }
        return true;
    }

    public List<Attachment> getAttachmentByPath(String path) {
        List<Attachment> attachmentList = null;
        try {
            // Matches only FILE-type attachments stored at exactly this path. An empty result is
            // turned into null, so callers see null both for no match and for a database error.
            attachmentList = getDbUtils().findAll(Selector.from(Attachment.class).where("filePath", "=", path)
                    .and("attachmenType", "=", MsgSegmentBase.ContentType.FILE.getValue()));
            if (attachmentList == null || attachmentList.size() == 0) {
                //todo  文件丢了
                attachmentList = null;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return attachmentList;
    }

    /**
     * Cache-first lookup. A null fileId yields a fresh PENDING placeholder with an empty path that
     * is never cached. On a miss the database is queried; if nothing is found, a PENDING
     * placeholder carrying this fileId is cached, so later calls return that same object without
     * another query. The returned file path is never null.
     */
    public Attachment getAttachmentByFileId(String fileId) {
        if (fileId == null) {
            Logger.error("request attachment but fileId is null");
            Attachment unknownAttach = new Attachment();
            unknownAttach.setFilePath("");
            unknownAttach.setFileState(Attachment.AttachmentState.PENDING.getValue());
            return unknownAttach;
        }
        Attachment attachment = attachments.get(fileId);
        if (attachment != null) {
            attachment.setFileId(fileId);
            return attachment;
        }
        try {
            attachment = getDbUtils().findFirst(Selector.from(Attachment.class).where("fileId", "=", fileId));
        } catch (DbException e) {
            // A query error is logged and handled like a miss, which produces the placeholder
            // below.
            Log.e("attachment", e.getMessage());
        }
        if (attachment != null) {
            pushToCach(attachment);
        } else {
            attachment = new Attachment();
            attachment.setFileId(fileId);
            attachment.setFilePath("");
            attachment.setFileState(Attachment.AttachmentState.PENDING.getValue());
            pushToCach(attachment);
        }
        if (attachment.getFilePath() == null) {
            attachment.setFilePath("");
        }
        return attachment;
    }

    /**
     * Entries without a fileId are ignored, and an existing entry with the same fileId is
     * replaced.
     */
    public void pushToCach(Attachment attachment) {
        if (attachment != null && attachment.getFileId() != null) {
            attachments.put(attachment.getFileId(), attachment);
        }
    }

    /**
     * Runs table creation and every write in one transaction. A row with a non-null sessionId is
     * skipped when a row with the same sessionId and msgId is already stored, in line with the
     * unique index. Rows with a null sessionId are always written.
     */
    public void saveMessageAttachmentInfo(List<MessageAttachmentInfo> list) {
        try {
            getDbUtils().executeInTransaction(() -> {
                getDbUtils().createTableIfNotExist(MessageAttachmentInfo.class);
                for (int i = 0; i < list.size(); i++) {
                    MessageAttachmentInfo msgAtta = list.get(i);
                    //判断是不是存过本条信息
                    if (msgAtta.getSessionId() != null && isExistMessageAttachmentInfo(msgAtta)) {
                        continue;
                    }
                    getDbUtils().saveOrUpdateWithoutTransaction(msgAtta);
                }

            });
        } catch (DbException e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Returns the rows of one session and one content type whose msgId is up to and including
     * maxMsgId, sorted by ascending msgId. The test msgId < maxMsgId + 1 equals msgId <= maxMsgId
     * for whole ids; for example, maxMsgId 100 keeps 100 and drops 101. It never returns null: no
     * rows, a null result or a DbException all give an empty list.
     */
    public List<MessageAttachmentInfo> findMessageAttachmentInfo(String sessionId, long maxMsgId, MsgSegmentBase.ContentType fileType) {
        Selector selector = Selector.from(MessageAttachmentInfo.class).where("sessionId", "=", sessionId)
                .and("fileType", "=", fileType.getValue())
                .and("msgId", "<", maxMsgId + 1)
                .orderBy("msgId");
        try {
            List<MessageAttachmentInfo> attachmentInfos = getDbUtils().findAll(selector);
            if (attachmentInfos != null) {
                return attachmentInfos;
            } else {
                return new ArrayList<>();
            }
        } catch (DbException e) {
            Logger.error(e.toString());
        }
        return new ArrayList<>();
    }

    /**
     * Works like the single-type query but matches any content value in fileTypes through an SQL
     * IN clause. It also never returns null.
     */
    public List<MessageAttachmentInfo> findMessageAttachmentInfoByTypes(String sessionId, long maxMsgId, List<Integer> fileTypes) {
        Selector selector = Selector.from(MessageAttachmentInfo.class).where("sessionId", "=", sessionId)
                .and("fileType", "in", fileTypes)
                .and("msgId", "<", maxMsgId + 1)
                .orderBy("msgId");
        try {
            List<MessageAttachmentInfo> attachmentInfos = getDbUtils().findAll(selector);
            if (attachmentInfos != null) {
                return attachmentInfos;
            } else {
                return new ArrayList<>();
            }
        } catch (DbException e) {
            Logger.error(e.toString());
        }
        return new ArrayList<>();
    }

    /**
     * Returns the first stored row for this fileId, or null when none exists or the query fails.
     * Offset 0 and limit 1 keep the read to one row.
     */
    public MessageAttachmentInfo findMessageAttachmentInfo(String fileId) {
        Selector selector = Selector.from(MessageAttachmentInfo.class).where("fileId", "=", fileId)
                .offset(0)
                .limit(1);
        try {
            List<MessageAttachmentInfo> attachmentInfos = getDbUtils().findAll(selector);
            if (attachmentInfos == null || attachmentInfos.isEmpty()) {
                return null;
            }
            return attachmentInfos.get(0);
        } catch (DbException e) {
            Logger.error(e.toString());
        }
        return null;
    }

    /**
     * Deletes every attachment index row of the session and returns true unless a DbException
     * occurs.
     */
    public boolean clearMessageAttachmentInfo(String sessionId) {
        try {
            getDbUtils().delete(MessageAttachmentInfo.class, WhereBuilder.b("sessionId", "=", sessionId));
        } catch (DbException e) {
            Logger.error(e);
            return false;
        }
        return true;
    }

    /**
     * Flattens the attachment rows of all messages into one list and saves it in a single
     * transaction. It returns true even when nothing was saved or saving failed, since
     * saveMessageAttachmentInfo only logs errors.
     */
    public boolean saveMessageAttachmentInfoByMsg(List<MessageInfo> messageList) {
        List<MessageAttachmentInfo> msgs = new ArrayList<>();
        for (int i = 0; i < messageList.size(); i++) {
            MessageInfo msg = messageList.get(i);
            List<MessageAttachmentInfo> infos = getMessageAttachmentInfoByMsg(msg);
            if (infos != null) {
                msgs.addAll(infos);
            }
        }
        saveMessageAttachmentInfo(msgs);
        return true;
    }

    /**
     * Builds unsaved rows, one per UIFileInfo of the message, copying message id, sender, session
     * and send time into each. It returns null only for a null message, and an empty list when the
     * message has no files.
     */
    public List<MessageAttachmentInfo> getMessageAttachmentInfoByMsg(MessageInfo msg) {
        if (msg == null) {
            return null;
        }
        List<MessageAttachmentInfo> msgAttachInfos = new ArrayList<>();
        List<UIFileInfo> fileInfos = msg.getUIFileInfos();
        for (UIFileInfo fileInfo : fileInfos) {
            MessageAttachmentInfo attachmentInfo = new MessageAttachmentInfo();
            attachmentInfo.setMsgId(msg.getMsgId());
            attachmentInfo.setSenderId(msg.getSender());
            attachmentInfo.setSessionId(msg.getSessionId());
            attachmentInfo.setMsgTime(msg.getSendTime());
            attachmentInfo.setDisplayName(fileInfo.getName());
            attachmentInfo.setFileId(fileInfo.getId());
            attachmentInfo.setFileLength(fileInfo.getSize());
            // The subtype decides fileType. Images carry width, height and the gif flag. Videos
            // carry width and height, with their length stored in voiceDuration. Audio carries
            // only its length, and any other UIFileInfo is stored as FILE.
            if (fileInfo instanceof UIImageInfo) {
                UIImageInfo imgInfo = (UIImageInfo) fileInfo;
                attachmentInfo.setFileType(MsgSegmentBase.ContentType.IMAGE.getValue());
                attachmentInfo.setWidth(imgInfo.getWidth());
                attachmentInfo.setHeight(imgInfo.getHeight());
                attachmentInfo.setIsGif(imgInfo.isGif());
            } else if (fileInfo instanceof UIVideoInfo) {
                UIVideoInfo videoInfo = (UIVideoInfo) fileInfo;
                attachmentInfo.setFileType(MsgSegmentBase.ContentType.VIDEO.getValue());
                attachmentInfo.setWidth(videoInfo.getWidth());
                attachmentInfo.setHeight(videoInfo.getHeight());
                attachmentInfo.setVoiceDuration(videoInfo.getLen());
            } else if (fileInfo instanceof UIAudioInfo) {
                UIAudioInfo audioInfo = (UIAudioInfo) fileInfo;
                attachmentInfo.setFileType(MsgSegmentBase.ContentType.AUDIO.getValue());
                attachmentInfo.setVoiceDuration(audioInfo.getLen());
            } else {
                attachmentInfo.setFileType(MsgSegmentBase.ContentType.FILE.getValue());
            }
            msgAttachInfos.add(attachmentInfo);
        }
        return msgAttachInfos;
    }


    /*sessionId不为空，msgId不为空时*/
    public List<MessageAttachmentInfo> getMessageAttachmentInfosByMsg(String sessionId, long msgId) {
        List<MessageAttachmentInfo> msgAttachInfos = null;
        try {
            // Returns whatever findAll gives, with no null-to-empty substitution (unlike
            // findMessageAttachmentInfo), and returns null on DbException.
            msgAttachInfos = getDbUtils().findAll(Selector.from(MessageAttachmentInfo.class).where("sessionId", "=", sessionId)
                    .and("msgId", "=", msgId));
        } catch (DbException e) {
            Logger.error(e);
            return null;
        }
        return msgAttachInfos;
    }

    /**
     * sessionId不为空，maxMsgId不为空
     */
    public List<MessageAttachmentInfo> getMessageAttachmentInfosBySessionIdAndMaxMsgId(String sessionId, long maxMsgId) {
        List<MessageAttachmentInfo> msgAttachInfos = null;
        try {
            // The bound on msgId is inclusive, and there is no ORDER BY, so the row order is not
            // set by this query.
            msgAttachInfos = getDbUtils().findAll(Selector.from(MessageAttachmentInfo.class).where("sessionId", "=", sessionId)
                    .and("msgId", "<=", maxMsgId));
        } catch (DbException e) {
            Logger.error(e);
            return null;
        }
        return msgAttachInfos;
    }

    /**
     * 获取同fileId、但sessionId或msgId不同的附件信息
     */
    public List<MessageAttachmentInfo> getOtherMessageAttachmentsByFileId(String fileId, String sessionId, long msgId, int limit) {
        List<MessageAttachmentInfo> mAttachInfos = null;
        try {
            // The condition is fileId = ? AND (sessionId <> ? OR msgId <> ?), which matches every
            // row of the file except the one for this exact session and message. For example, a
            // row in the same session with another msgId still matches.
            mAttachInfos = getDbUtils().findAll(Selector.from(MessageAttachmentInfo.class).where("fileId", "=", fileId)
                    .and(WhereBuilder.b("sessionId", "<>", sessionId).or("msgId", "<>", msgId))
                    .limit(limit));
        } catch (DbException e) {
            Logger.error(e);
            return null;
        }
        return mAttachInfos;
    }

    public boolean existOtherMessageAttachmentsByFileId(String fileId, String sessionId, long msgId) {
        // A limit of 1 is enough for a yes/no answer; a query error (null) counts as no other
        // reference.
        List<MessageAttachmentInfo> mAttachInfos = getOtherMessageAttachmentsByFileId(fileId, sessionId, msgId, 1);
        if (mAttachInfos == null || mAttachInfos.size() <= 0) {
            return false;
        }
        return true;
    }

    /*获取MessageAttachmentInfo */
    public MessageAttachmentInfo getMessageAttachmentsById(long id) {
        MessageAttachmentInfo mAttachInfos = null;
        try {
            // Looks up by the table's primary key and returns null when the row is absent or on
            // error.
            mAttachInfos = getDbUtils().findById(MessageAttachmentInfo.class, id);
        } catch (DbException e) {
            Logger.error(e);
            return null;
        }
        return mAttachInfos;
    }

    /* 获取文件类型的附件，按msgTime排序，可限定会话 */
    public List<MessageAttachmentInfo> getOtherFileMessageAttachments(String... controlSession) {
        List<MessageAttachmentInfo> mAttachInfos = null;
        try {
            Selector selector = Selector.from(MessageAttachmentInfo.class);
            // The true flag on orderBy sorts by msgTime in descending order. With no sessions
            // given, every FILE row is returned; otherwise only rows whose sessionId is in the
            // given list are returned.
            selector.where("fileType", "=", MsgSegmentBase.ContentType.FILE.getValue()).orderBy("msgTime", true);
            if (controlSession.length > 0) {
                selector.and(WhereBuilder.b().and("sessionId", "in", controlSession));
            }
            mAttachInfos = getDbUtils().findAll(selector);
        } catch (DbException e) {
            Logger.error(e);
            return null;
        }
        return mAttachInfos;
    }

    /*获取MessageAttachmentInfo */
    public MessageAttachmentInfo getMessageAttachmentsByFileId(String fileId) {
        MessageAttachmentInfo mAttachInfos = null;
        try {
            // Gives the first row for the fileId; a DbException returns null directly.
            mAttachInfos = getDbUtils().findFirst(Selector.from(MessageAttachmentInfo.class).where("fileId", "=", fileId));
        } catch (DbException e) {
            Logger.error(e);
            return null;
        }
        return mAttachInfos;
    }

    /* 获取图片和视频附件，排除 assistant-10000 会话 */
    public List<MessageAttachmentInfo> getImageFileMessageAttachments() {
        List<MessageAttachmentInfo> mAttachInfos = null;
        try {
            // Rows are sorted by msgTime in descending order, and a DbException returns null
            // instead of a list.
            List<Integer> typeList = new ArrayList<>();
            typeList.add(MsgSegmentBase.ContentType.IMAGE.getValue());
            typeList.add(MsgSegmentBase.ContentType.VIDEO.getValue());
            mAttachInfos = getDbUtils().findAll(Selector.from(MessageAttachmentInfo.class)
                    .where("fileType", "in", typeList)
                    .and("sessionId", "<>", "assistant-10000")
                    .orderBy("msgTime", true));
        } catch (DbException e) {
            Logger.error(e);
            return null;
        }
        return mAttachInfos;
    }

    /**
     * True when any row shares the sessionId and msgId. A DbException is printed and treated as
     * absent, so the caller goes on to save the row.
     */
    private boolean isExistMessageAttachmentInfo(MessageAttachmentInfo msgInfo) {
        MessageAttachmentInfo mAttachInfo = null;
        try {
            mAttachInfo = getDbUtils().findFirst(Selector.from(MessageAttachmentInfo.class).where("sessionId", "=", msgInfo.getSessionId())
                    .and("msgId", "=", msgInfo.getMsgId()));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return mAttachInfo != null;
    }

    public void deleteMessageAttachmentInfo(MessageAttachmentInfo mAttachInfo) {
        try {
            // Deletes the row matching the entity; errors are only logged.
            getDbUtils().delete(mAttachInfo);
        } catch (DbException e) {
            Logger.error(e);
        }
    }

    public void deleteAttachment(Attachment at) {
        try {
            // Removes only the database row; an entry for the same fileId in the attachments map
            // stays.
            getDbUtils().delete(at);
        } catch (DbException e) {
            Logger.error(e);
        }
    }
}
