/*
 * Stores session membership as rows of sessionId and gid in the members table, through the xutils
 * DbUtils wrapper. setMembers replaces a session's rows by deleting them and then inserting one
 * row per gid, and it opens no transaction itself. getMemberAll reads every gid of a session back.
 * Reads return an empty list rather than null when the table is missing, no rows match or the
 * query fails.
 */
package im.xinda.youdu.sdk.storage;

import im.xinda.youdu.sdk.datastructure.tables.MemberInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.xutils.DbUtils;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.Selector;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.SqlInfo;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.SqlInfoBuilder;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.WhereBuilder;
import im.xinda.youdu.sdk.lib.xutils.db.table.DbModel;
import im.xinda.youdu.sdk.lib.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 所谓的稀有数据，就是不用每次都加载到内存，需要的时候从数据库取就可以了
 *
 */

public class MemberSQLiteManager {


    DbUtils dbUtils;

    protected MemberSQLiteManager(DbUtils dbUtils){
        this.dbUtils = dbUtils;
    }

    private DbUtils getDbUtils(){
        return dbUtils;
    }

    protected List<Long> getMemberAll(final String sessionId) {
        // A limit just below Integer.MAX_VALUE with offset 0 makes the paged query return every
        // matching row.
        final int limit = Integer.MAX_VALUE - 5;
        final int offset = 0;
        return getMembers(sessionId, limit, offset);
    }

    /**
     * Runs a raw SQL string and maps each row to its gid. Returns null for a missing table, no
     * rows or a DbException, and getMembers turns that null into an empty list.
     */
    private List<Long> findAllMemberInfos(String sql) {
        try {
            if(!getDbUtils().tableIsExist("members")){
                return null;
            }
            final List<DbModel> dbModels = getDbUtils().findDbModelAll(new SqlInfo(sql));
            if(dbModels == null || dbModels.size() == 0)
                return null;

            List<Long> results = new ArrayList<>();
            for (int i = 0; i < dbModels.size(); i++) {
                // A row with an empty gid adds null to the list.
                results.add(dbmodelToMemberInfo(dbModels.get(i)));
            }

            return results;
        } catch (DbException e) {
            Logger.error(e.toString());
        }
        return null;
    }

    private Long dbmodelToMemberInfo(DbModel dbModel){
        final String key = "gid";
        if(dbModel.isEmpty(key))
            return null;
        else
            return dbModel.getLong(key);

    }

    private List<Long> getMembers(final String sessionId, final int limit, final int offset) {
        // Selects only the gid column of rows whose sessionId matches.
        final List<Long> r =  findAllMemberInfos(Selector.from(MemberInfo.class, "members").selectKey("gid").where("sessionId", "=", sessionId).limit(limit).offset(offset).toString());
        if(r == null){
            return new ArrayList<>();
        }
        return r;
    }

    /**
     * Always returns true, and failures surface as a DbException. Neither step opens a
     * transaction, so a failure midway can leave the old rows deleted and only some new rows
     * inserted unless the caller wraps this call in one.
     */
    protected boolean setMembers(final String sessionId, List<Long> members) throws DbException {
        deleteMemberAllByWithoutTransaction(sessionId);

        final List<MemberInfo> list = new ArrayList<>();
        for(Long gid : members){
            list.add(new MemberInfo(sessionId, gid));
        }
        saveOrUpdateAllWithoutTransaction(list);

        return true;
    }

    private void saveOrUpdateAllWithoutTransaction(final List<MemberInfo> members) throws DbException{
        if (members == null || members.size() == 0)
            return;

        // The table is created from the first element's class, so an empty list returns before
        // creating it.
        getDbUtils().createTableIfNotExist(members.get(0).getClass());
        for (MemberInfo memberInfo : members) {
            // Each gid is bound as a string in a plain INSERT, so the delete beforehand is what
            // stops old rows from remaining.
            getDbUtils().getDatabase().execSQL("INSERT INTO members(sessionId, gid)  VALUES(?, ?)",  new String[]{memberInfo.getSessionId(),"" + memberInfo.getGid()});
        }
    }

    private void deleteMemberAllByWithoutTransaction(final String sessionId) throws DbException{
        // With no table there is nothing to delete.
        if(!getDbUtils().tableIsExist(MemberInfo.class)) {
            return;
        }
        SqlInfo sqlInfo = SqlInfoBuilder.buildDeleteSqlInfo(getDbUtils(), MemberInfo.class, WhereBuilder.b("sessionId", "=", sessionId));
        getDbUtils().execNonQuery(sqlInfo);
    }



}
