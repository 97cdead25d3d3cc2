/*
 * Stores name/key/value records (KVInfo) in SQLite through the xutils DbUtils wrapper, which the
 * SQLiteManager base class exposes as dbUtils. Lookups filter on the name column and, where given,
 * on key. A failed query is logged and returns null or false instead of throwing. Saves run inside
 * one transaction and reuse the id of any stored row with the same name and key, so the save
 * updates that row rather than adding a second one.
 */
package im.xinda.youdu.sdk.storage

import im.xinda.youdu.sdk.datastructure.tables.KVInfo
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.xutils.DbUtils
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.Selector
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.WhereBuilder
import im.xinda.youdu.sdk.lib.xutils.exception.DbException

class KVSQLiteManager(dataManager: DataManager, databaseDir: String)
    : SQLiteManager(dataManager, databaseDir) {

    override fun getDbName(): String {
        return "attachment.db"
    }

    override fun getDbVersion(): Int {
        return 4
    }

    /**
     * Upgrade and table-creation handling come from AttachmentSQLiteManager's listeners rather
     * than being defined here.
     */
    override fun getDbUpgradeListener(): DbUtils.DbUpgradeListener? {
        return AttachmentSQLiteManager.dbUpgradeListener
    }

    override fun getTableCreatedListener(): DbUtils.TableCreatedListener? {
        return AttachmentSQLiteManager.tableCreatedListener
    }

    fun findAllKVInfo(name: String): List<KVInfo>? {
        val selector = Selector.from(KVInfo::class.java).where("name", "=", name)
        return try {
            dbUtils.findAll(selector)
        } catch (e: DbException) {
            Logger.error(e)
            null
        }
    }

    fun findKVInfos(name: String, keys: List<String>): List<KVInfo>? {
        // Matches every row under this name whose key is one of the given keys; keys absent from
        // the table yield no row.
        val selector = Selector.from(KVInfo::class.java).where("name", "=", name).and("key", "in", keys)
        return try {
            dbUtils.findAll(selector)
        } catch (e: DbException) {
            Logger.error(e)
            null
        }

    }

    fun findKVInfo(name: String, key: String): KVInfo? {
        // Limited to one row; null is returned both when nothing matches and when the query fails.
        val where = Selector.from(KVInfo::class.java).where("name", "=", name).and("key", "=", key).limit(1)
        var info: KVInfo? = null
        try {
            val infos = dbUtils.findAll(where)
            if (infos != null && infos.isNotEmpty()) {
                return infos[0]
            }
        } catch (e: DbException) {
            Logger.error(e)
        }

        return info
    }

    fun deleteKVInfo(name: String, key: String): Boolean {
        return try {
            dbUtils.delete(KVInfo::class.java, WhereBuilder.b("name", "=", name).and("key", "=", key))
            return true
        } catch (e: DbException) {
            Logger.error(e)
            return false
        }
    }


    fun saveKVInfo(kvInfo: KVInfo): Boolean {
        val list = ArrayList<KVInfo>(1)
        list.add(kvInfo)
        return saveKVInfo(list)
    }

    fun saveKVInfo(kvInfos: List<KVInfo>?): Boolean {
        // A null or empty list counts as success, and no transaction is opened.
        if (kvInfos == null || kvInfos.isEmpty()) {
            return true
        }

        try {
            dbUtils.executeInTransaction {
                // The table is created first so the lookups below do not fail on a fresh database.
                dbUtils.createTableIfNotExist(KVInfo::class.java)
                for (info in kvInfos) {
                    // Copying the stored id makes saveOrUpdate update the existing row. Name and
                    // key must be non-null for every entry, because both are asserted here.
                    val saved = findKVInfo(info.name!!, info.key!!)
                    if (saved != null) {
                        info.id = saved.id
                    }
                    dbUtils.saveOrUpdateWithoutTransaction(info)
                }
            }
            return true
        } catch (e: DbException) {
            Logger.error(e)
            return false
        }
    }

    companion object {

        fun createKVIndexInfo(db: im.xinda.youdu.sdk.lib.xutils.DbUtils) {
            try {
                db.createTableIfNotExist(KVInfo::class.java)
                // Enforces one row per (name, key). If the index already exists, SQLite raises an
                // error, which is only logged.
                db.getDatabase().execSQL("CREATE UNIQUE INDEX t_kv_info_index ON t_kv_info (name, key);")
            } catch (e: Exception) {
                Logger.error(e.toString())
            }

        }
    }
}
