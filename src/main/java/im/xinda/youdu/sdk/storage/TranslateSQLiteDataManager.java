/*
 * Stores and looks up translated chat message text in its own SQLite database, "translation.db" at
 * schema version 4, built on the SQLiteManager base. Two static listeners handle schema work: one
 * reacts when the Translation table is created, and the other walks each version step on upgrade.
 * saveTranslation writes one row per received message and translation setting. The two getters
 * read rows back by session, language pair and translator code, filtering on the same columns that
 * saving fills in.
 */
package im.xinda.youdu.sdk.storage;

import im.xinda.youdu.sdk.datastructure.tables.Translation;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.xutils.DbUtils;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.Selector;
import im.xinda.youdu.sdk.lib.xutils.exception.DbException;

import java.util.Collections;
import java.util.List;

public class TranslateSQLiteDataManager extends SQLiteManager {

    /**
     * Reacts only to the Translation entity; creating any other table in this database does
     * nothing here.
     */
    protected static DbUtils.TableCreatedListener tableCreatedListener = new DbUtils.TableCreatedListener() {
        public void onCreated(DbUtils db, Class<?> entityType) {
            if(entityType == Translation.class) {
                createTranslateIndex(db);
            }
        }
    };

    protected static DbUtils.DbUpgradeListener dbUpgradeListener = new DbUtils.DbUpgradeListener() {
        @Override
        public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
            // Each pass migrates from version i to i+1, so an upgrade from 1 to 4 runs cases 1, 2
            // and 3 in order and recreates the table three times. A step at 0, or at 4 or above,
            // hits default and changes nothing.
            for (int i = oldVersion; i < newVersion; i++) {
                switch (i) {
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
                        break;
                }
            }
        }
    };

    private static void updateToDbVersion4(DbUtils db) {
        recreateTable(db);
    }

    private static void updateToDbVersion3(DbUtils db) {
        recreateTable(db);
    }

    private static void updateToDbVersion2(DbUtils db) {
        recreateTable(db);
    }

    /**
     * Drops and rebuilds the Translation table, so every stored translation is discarded on each
     * migration step. A DbException is only printed, which leaves the table in whatever state the
     * failing call left it.
     */
    private static void recreateTable(DbUtils db){
        try {
            if(db.tableIsExist(Translation.class)){
                db.dropTable(Translation.class);
            }
            db.createTableIfNotExist(Translation.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite the name, the transaction only makes sure the Translation table exists; a failure is
     * logged and swallowed.
     */
    private static void createTranslateIndex(final DbUtils db) {
        try {
            db.executeInTransaction(() -> {
                db.createTableIfNotExist(Translation.class);
            });
        } catch (DbException e) {
            Logger.error(e);
        }
    }

    protected TranslateSQLiteDataManager(DataManager dataManager, String dbPath) {
        super(dataManager, dbPath);
    }

    @Override
    protected DbUtils.TableCreatedListener getTableCreatedListener() {
        return tableCreatedListener;
    }

    @Override
    protected DbUtils.DbUpgradeListener getDbUpgradeListener() {
        return dbUpgradeListener;
    }

    @Override
    protected String getDbName() {
        return "translation.db";
    }

    @Override
    protected int getDbVersion() {
        return 4;
    }

    public void saveTranslation(ChatMsgInfo chatMsgInfo, String translatedContent, String sourceLanguageCode,
                                String targetLanguageCode, int translatorCode) {
        // Messages sent by the current user are never stored, so lookups for them always miss.
        if (chatMsgInfo.isMine()) {
            return;
        }
        Translation translation = new Translation();
        translation.setMsgId(chatMsgInfo.getMsgId());
        translation.setSessionId(chatMsgInfo.getSessionId());
        translation.setSourceLanguageCode(sourceLanguageCode);
        translation.setTargetLanguageCode(targetLanguageCode);
        translation.setTranslatorCode(translatorCode);
        translation.setTranslation(translatedContent);
        try {
            // The table is checked first so a save still works if the table was dropped or never
            // created.
            getDbUtils().createTableIfNotExist(Translation.class);
            getDbUtils().saveOrUpdateWithoutTransaction(translation);
        } catch (DbException e) {
            // Save failures are logged with the message and session ids and are not rethrown, so
            // callers cannot tell that a save failed.
            Logger.error("encounter error when save translation with msginfo"
                    + chatMsgInfo.getMsgId() + " " + chatMsgInfo.getSessionId());
            Logger.error(e);
        }
    }

    public List<Translation> getTranslationOfSession(String sessionId, String sourceLanguageCode, String targetLanguageCode, int translatorCode) {
        try {
            List<Translation> translations = getDbUtils().findAll(Selector.from(Translation.class)
                    .where("sessionId", "=", sessionId)
                    .and("sourceLanguageCode", "=", sourceLanguageCode)
                    .and("targetLanguageCode", "=", targetLanguageCode)
                    .and("translatorCode", "=", translatorCode)
                    .orderBy("msgId", true));
            // Callers always get a list: a null result and a DbException both yield an empty one.
            return translations != null ? translations : Collections.<Translation>emptyList();
        } catch (DbException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Returns the translated text for one message under the given languages and translator, or
     * null when no row matches or the query fails.
     */
    public String getTranslation(String sessionId, long msgId, String sourceLanguageCode, String targetLanguageCode, int translatorCode) {
        try {
            Translation translation = getDbUtils().findFirst(Selector.from(Translation.class)
                    .where("sessionId", "=", sessionId)
                    .and("msgId", "=", msgId)
                    .and("sourceLanguageCode", "=", sourceLanguageCode)
                    .and("targetLanguageCode", "=", targetLanguageCode)
                    .and("translatorCode", "=", translatorCode));
            if (translation != null) {
                return translation.getTranslation();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        return null;
    }
}
