/*
 * Serves the organisation directory of one account (users, departments, user-to-department links,
 * user signatures and custom field ids) from in-memory caches backed by SQLite. There are two
 * database files: a versioned org database that can be swapped for a downloaded copy, and a fixed
 * local_org.db that holds LocalUser rows. Users, departments and links of the own enterprise live
 * in the users cache, the depts map and the t_user, t_dept and t_deptuser tables. Cross-enterprise
 * data is held only in otherUsers, otherDepts and otherOrgDeptUserInfos, so most methods first
 * branch on the enterprise id or UserInfo.isOtherEnt. User lookups fall through memory, the org
 * tables, the local table, the deleted-id list and finally the HTTP manager, caching what they
 * find and writing fetched users back on the DataManager's org update executor. The org handle is
 * created by getOrgDbUtils and replaced by switchOrg; both post their work to the same switch-org
 * executor and wait for it.
 */
package im.xinda.youdu.sdk.storage;

import android.util.LongSparseArray;
import android.util.Pair;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.tencent.wcdb.database.SQLiteDatabase;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.datastructure.tables.KVInfo;
import im.xinda.youdu.sdk.datastructure.tables.LocalUser;
import im.xinda.youdu.sdk.datastructure.tables.OrgDeptInfo;
import im.xinda.youdu.sdk.datastructure.tables.OrgDeptUserInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.SearchInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.xutils.DbUtils;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.Selector;
import im.xinda.youdu.sdk.lib.xutils.db.sqlite.SqlInfo;
import im.xinda.youdu.sdk.lib.xutils.db.table.DbModel;
import im.xinda.youdu.sdk.lib.xutils.exception.DbException;
import im.xinda.youdu.sdk.model.AppModel;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.utils.InfoCache;
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask;
import im.xinda.youdu.sdk.utils.OperationManager.YDCallable;
import im.xinda.youdu.sdk.utils.Trans2PinYin;
import im.xinda.youdu.sdk.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 部门SQL操作类
 */

public class OrgDataSQLiteManager {
    /**
     * Supplies the caches, the executors, the KV store, the HTTP manager and the account info that
     * every method here relies on.
     */
    private final DataManager mDataManager;
    /**
     * Cache of own-enterprise users keyed by gid, constructed with 1000 * 30 = 30000. Lookups
     * store found, deleted and network-fetched users here, while cross-enterprise users go to
     * otherUsers instead.
     */
    public InfoCache<Long, UserInfo> users = new InfoCache(1000 * 30);
    /**
     * Signature KVInfo entries keyed by the gid parsed from the KV key, constructed with 1000 * 2
     * = 2000.
     */
    public InfoCache<Long, KVInfo> signatures = new InfoCache(1000 * 2);
    public LongSparseArray<OrgDeptInfo> depts = new LongSparseArray<OrgDeptInfo>();//自己本企业的部门
    public LongSparseArray<OrgDeptInfo> otherDepts = new LongSparseArray<OrgDeptInfo>();//跨企业的部门
    public LongSparseArray<UserInfo> otherUsers = new LongSparseArray<UserInfo>();//跨企业的用户
    /**
     * Filled only by setDeptUserInfoToSqliteWithoutTransaction for entId != 0, and read back by
     * getDeptUserInfosByGid and getChildrenUsersByDeptId because cross-enterprise memberships are
     * never written to t_deptuser.
     */
    public SparseArray<LongSparseArray<List<OrgDeptUserInfo>>> otherOrgDeptUserInfos = new SparseArray<LongSparseArray<List<OrgDeptUserInfo>>>(); //<ent_id<gids,<deptId,>>

    /**
     * Lazily opened handle to the current org database, built inside getOrgDbUtils and reset to
     * null by switchOrg so that the next call opens the newly named file.
     */
    private DbUtils dbUtils;
    private YDAccountInfo mAccountInfo = null;

    /**
     * Lazily opened handle to local_org.db, which stores LocalUser rows and is never swapped or
     * deleted.
     */
    private DbUtils localUserDbUtils;
    private final String mDatabaseDir;

    protected OrgDataSQLiteManager(DataManager dataManager, String databaseDir) {
        this.mDataManager = dataManager;
        this.mAccountInfo = dataManager.getYdAccountInfo();
        this.mDatabaseDir = databaseDir;
        // Must run after mDatabaseDir is assigned, because it lists that directory to remove org
        // database files that are no longer current.
        deleteUnuseOrgDb();
    }


    /**
     * Left empty, so raising getDbVersion changes the version number stored in the database
     * without migrating any table.
     */
    private final DbUtils.DbUpgradeListener upgradeListener = new DbUtils.DbUpgradeListener() {
        @Override
        public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
        }
    };

    /**
     * Kept protected and returned through a getter so that getOrgDbUtils always reads the listener
     * from here when it creates the handle.
     */
    protected DbUtils.DbUpgradeListener getDbUpgradeListener(){
        return upgradeListener;
    }

    /**
     * Left empty; local_org.db is always opened with version 1.
     */
    private final DbUtils.DbUpgradeListener localUpgradeListener = new DbUtils.DbUpgradeListener() {
        @Override
        public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {

        }
    };

    /**
     * Only reports whether the org handle has been built; it is false again right after a
     * successful switchOrg.
     */
    public boolean isCreated() {
        return dbUtils != null;
    }

    public boolean isLocalOrgCreated() {
        return localUserDbUtils != null;
    }

    /**
     * Reads the version of the last installed download from the account's ACache. It returns 0
     * when nothing is stored or when the read throws, and 0 selects the plain org.db name.
     */
    public long getOrgDbDownloadVersion() {
        long version = 0;
        try {
            Object object = mDataManager.getACache().getAsObject("kOrgDbDownloadVersion");
            if (object != null) {
                // The value was stored as a boxed Long by setOrgDbDownloadVersion, so the cast to
                // long unboxes it.
                version = Long.valueOf((long) object);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return version;
    }

    public void setOrgDbDownloadVersion(long version) {
        mDataManager.getACache().put("kOrgDbDownloadVersion", Long.valueOf(version));
    }

    public String getDbName() {
        // The name follows the stored version, so it changes as soon as switchOrg records a new
        // one.
        return getDbName(getOrgDbDownloadVersion());
    }

    public String getDbName(long orgDbDownloadVersion) {
        // Example: version 0 gives "org.db" and version 42 gives "42_org.db". Every such name ends
        // with "org.db", which deleteUnuseOrgDb uses to find candidate files.
        if (orgDbDownloadVersion == 0) {
            return "org.db";
        }
        return orgDbDownloadVersion + "_org.db";
    }

    /**
     * 保存自己企业用户信息到数据表中
     *
     * @param userInfo 用户信息
     */

    public void saveOrUpdate(List<UserInfo> userInfo) {
        // A null or empty list returns before the database handle is touched.
        if (null == userInfo || userInfo.size() == 0) {
            return;
        }
        try {
            // Creates t_user first, so this also works on a freshly created org database that has
            // no user table yet.
            getOrgDbUtils().createTableIfNotExist(UserInfo.class);
            getOrgDbUtils().saveOrUpdateAll(userInfo);
        } catch (DbException e) {
            Logger.error(e);
        }
    }

    public void saveOrUpdateToLocal(LocalUser user){
        if(user == null){
            return;
        }
        // Cross-enterprise users are kept only in memory, so they are silently dropped here
        // instead of being written to the local table.
        if(UserInfo.isOtherEnt(user.getGid())){
            //是跨企业
            return;
        }
        List<LocalUser> list = new ArrayList<>();
        list.add(user);
        saveOrUpdateToLocal(list);
    }

    public void saveOrUpdateToLocal(List<LocalUser> users) {
        if (null == users || users.size() == 0) {
            return;
        }
        try {
            // Exceptions are logged and swallowed; callers receive no failure signal.
            getLocalUserDbUtils().saveOrUpdateAll(users);
        } catch (DbException e) {
            Logger.error(e);
        }
    }


    /**
     * 标记用户已被企业服务器删除
     *
     * @param gids 用户Id列表
     */
    public void signUserDeleted(List<Long> gids) {
        if (null == gids || gids.isEmpty()) {
            return;
        }

        try {
            // Loads the stored rows for these gids so that only the deleted flag changes; gids
            // with no row in t_user are not marked here.
            List<UserInfo> infos = findAllUserInfo(Selector.from(UserInfo.class, "t_user").where("gid", "in", gids).toString());
            if(infos != null){
                for (UserInfo info : infos) {
                    info.setDeleted(true);
                    // The marked copies also replace any cached entries, so memory lookups see the
                    // deletion without rereading the database.
                    users.put(info.getGid(),info);
                }
            }
            getOrgDbUtils().saveOrUpdateAll(infos);//更新数据
        } catch (DbException e) {
            Logger.error(e);
        }
    }

    /**
     * 将用户放入内存缓存，跨企业用户放入跨企业缓存
     *
     * @param user
     */
    public void pushCache(UserInfo user) {
        if (user == null) {
            return;
        }
        // Routes by the gid's enterprise so that cross-enterprise users never enter the
        // size-limited users cache.
        if(user.isOtherEnt()){

            otherUsers.put(user.getGid(), user);

        }else{

            users.put(user.getGid(), user);
        }
    }

    public List<UserInfo> getUserInfos(int limit) {
         // findAllUserInfo returns null for a missing table, no rows or a DbException, so the null
         // check turns all three cases into an empty list.
         List<UserInfo> list = findAllUserInfo(
                Selector.from(UserInfo.class, "t_user").limit(limit).toString());
        return list == null ? new ArrayList<UserInfo>() : list;
    }

    public List<OrgDeptInfo> getDeptInfos(){

        // Sorted by sortId so that loadDepartmentToCache and callers receive departments in
        // display order.
        List<OrgDeptInfo> list = findAllOrgDeptInfo(Selector
                .from(OrgDeptInfo.class, "t_dept").orderBy("sortId")
                .toString());

        return list == null ? new ArrayList<OrgDeptInfo>() : list;
    }

    public List<OrgDeptUserInfo> getDeptUserInfosByGid(long gid){
        List<OrgDeptUserInfo>  list = new ArrayList<>();
        // Cross-enterprise links are read from otherOrgDeptUserInfos, first by enterprise id and
        // then by gid. The stored list itself is returned, so changes the caller makes to it reach
        // the cache.
        if(UserInfo.isOtherEnt(gid)){

            LongSparseArray<List<OrgDeptUserInfo>> deptUserInfoLongSparseArray = otherOrgDeptUserInfos.get(UserInfo.getEntId(gid));

            if(deptUserInfoLongSparseArray != null){

                List<OrgDeptUserInfo> deptUserInfos = deptUserInfoLongSparseArray.get(gid);
                if(deptUserInfos != null){

                    list = deptUserInfos;
                }
            }
            return list;
        }
        try {
            // A missing t_deptuser table yields an empty list instead of a query error.
            if (!getOrgDbUtils().tableIsExist("t_deptuser")) {
                return list;
            }
            // Rows come back with the highest sortId first, and %d formats the long gid directly
            // into the statement.
            String sql = String.format("select * from t_deptuser where gid = %d order by sortId desc", gid);
            List<DbModel> models = getOrgDbUtils().findDbModelAll(new SqlInfo(sql));
            if (models != null) {
                for(int i = 0;i < models.size();i++){
                    list.add(OrgDeptUserInfo.createByDbModel(models.get(i)));
                }
            }
        } catch (DbException e) {
            Logger.error(e);
        }
        return list;
    }

    public List<OrgDeptUserInfo> getChildrenUsersByDeptId(int entId,long deptId){
        // Any non-zero entId is treated as cross-enterprise and answered from memory only.
        if(entId != 0){

            List<OrgDeptUserInfo> list = new ArrayList<>();

            LongSparseArray<List<OrgDeptUserInfo>> deptUserInfoLongSparseArray = otherOrgDeptUserInfos.get(entId);

            if(deptUserInfoLongSparseArray != null){

                for(int i = 0;i< deptUserInfoLongSparseArray.size();i++){

                    List<OrgDeptUserInfo> deptUserInfos = deptUserInfoLongSparseArray.valueAt(i);

                    if(deptUserInfos != null) {

                        // Each per-gid list holds at most one entry per department, because
                        // setDeptUserInfoToSqliteWithoutTransaction replaces matching pairs, so
                        // stopping at the first match adds each user once.
                        for(OrgDeptUserInfo info : deptUserInfos){//去找出 所有 属于这个部门的用户

                            if(info.getDeptId() == deptId){

                                list.add(info);
                                break;
                            }
                        }
                    }
                }
            }

            return list;
        }
        List<OrgDeptUserInfo>  list = new ArrayList<>();
        try {
            if (!getOrgDbUtils().tableIsExist("t_deptuser")) {
                return list;
            }
            // Own-enterprise members are read with the highest sortId first and are capped at
            // 30000 rows.
            String sql = String.format("select * from t_deptuser where deptId = %d  order by sortId desc LIMIT  %d  OFFSET 0",deptId, 30000);
            List<DbModel> models = getOrgDbUtils().findDbModelAll(new SqlInfo(sql));
            if (models != null) {
                for(int i = 0;i < models.size();i++){
                    list.add(OrgDeptUserInfo.createByDbModel(models.get(i)));
                }
            }
        } catch (DbException e) {
            Logger.error(e);
        }

        return list;
    }

    public List<OrgDeptInfo> getChildrenDeptByParentId(int entId,long parentId){

        List<OrgDeptInfo>  list = new ArrayList<>();

        // Cross-enterprise departments are stored under composite keys from getDeptKey, and own
        // departments are stored under their bare deptId, which equals the key for entId 0.
        LongSparseArray<OrgDeptInfo> deptInfoLongSparseArray = entId != 0 ? otherDepts:depts;

        // Whenever the chosen map has entries it is the only source; the database is consulted
        // only when the map is empty.
        if(deptInfoLongSparseArray.size() > 0){

            for(int i = 0;i< deptInfoLongSparseArray.size();i++){

                long key = deptInfoLongSparseArray.keyAt(i);

                OrgDeptInfo info = deptInfoLongSparseArray.valueAt(i);

                // The key comparison keeps only departments of the requested enterprise. For
                // example, with entId 3, dept 25 matches only if stored under key 300000025.
                if(info.getParentId() == parentId && key == getDeptKey(entId,info.getDeptId())){

                    list.add(info);
                }
            }

            return list;
        }

        // Cross-enterprise departments exist only in memory, so an empty otherDepts map means
        // there are no children.
        if(entId != 0){

            return list;
        }

        List<OrgDeptInfo> deptInfos = findAllOrgDeptInfo(Selector.from(OrgDeptInfo.class, "t_dept").where("parentId", "=", parentId).toString());
        return deptInfos == null ? new ArrayList<>() : deptInfos;
    }

    /**
     * Walks from the given department up through parent ids and returns it first, followed by its
     * ancestors. Example: dept 5 with parent 2, and dept 2 with parent 0, gives [5, 2].
     */
    public List<OrgDeptInfo> getParentListDeptInfos(int entId,long deptId){
        List<OrgDeptInfo> list = new ArrayList<>();
        do{
            OrgDeptInfo info = getOrgDeptInfoById(entId,deptId);
            if(info != null){
                list.add(info);
            }
            // The walk stops when a department is not found, when it is the root with id 0, or
            // when a parentId is not positive, such as the -1 of the synthetic cross-enterprise
            // root.
            if(info != null && info.getDeptId() != 0){
                deptId = info.getParentId();
            }else{
                deptId = 0;
            }

        }while (deptId > 0);
        return list;
    }

    private void deleteUnuseOrgDb(){
        // listFiles returns null when the directory does not exist or cannot be read, which makes
        // the cleanup a no-op.
        File files[] = new File(mDatabaseDir).listFiles(); // 遍历目录
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String name = file.getName();
            if (file.isFile()) { // 过滤文件类型
                // Files whose name does not end in "org.db" are never touched.
                if(!name.endsWith("org.db")){
                    continue;
                }
                // local_org.db also ends in "org.db" and is excluded here by name. Example: with
                // download version 5 the file 5_org.db is kept, while org.db and 4_org.db are
                // deleted.
                if(!"local_org.db".equals(name) && !name.equals(getDbName())){
                    file.delete();
                }
            }
        }
    }

    /**
     * 用从服务器下载的离线数据库 替换 原数据库（org.db）
     *
     * @param downloadPath 下载的文件路径
     * @param orgDbVersion 数据库版本
     */
    public boolean switchOrg(final String downloadPath, final long orgDbVersion) {

        Logger.info("switch org");

        // Returns false at once when the downloaded file is not present, and no task is queued.
        if (!FileUtils.isFileExists(downloadPath)) {
            return false;
        }

        // Runs on the switch-org executor, the same one getOrgDbUtils posts to, so the swap is
        // queued with handle creation instead of interleaving with it.
        OperationTask<Boolean> operationTask = new OperationTask<>(new YDCallable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String orgDbPath = FileUtils.combineFilePath(Utils.getDatabaseDir(mDataManager.getYdAccountInfo()), getDbName(orgDbVersion));
                // Any existing file with the target name is removed first so that the rename can
                // take its place.
                FileUtils.deleteFile(orgDbPath);
                boolean isRenameSuccess = FileUtils.renameTo(downloadPath, orgDbPath);
                if (!isRenameSuccess) {
                    return false;
                }
                // Opening the moved file with the account's key checks that it is a usable
                // database before it is adopted.
                SQLiteDatabase db = DbUtils.openDatabase(orgDbPath, DbUtils.DaoConfig.getKey(mDataManager.getYdAccountInfo()));
                boolean isCanOpen = (db != null);
                if (isCanOpen) {
                    db.close();
                    // Clearing the handle and recording the version only after the open succeeds
                    // makes the next getOrgDbUtils open the new file by its new name. On failure
                    // the old handle and version stay in place.
                    dbUtils = null;
                    setOrgDbDownloadVersion(orgDbVersion);
                }
                return isCanOpen;
            }
        });
        mDataManager.getSwitchOrgExecutor().post(operationTask);//任务队列式
        // Blocks the caller until the task finishes; a null result is reported as false.
        Boolean result = operationTask.get();
        return (result != null && result);
    }

    /**
     * 从本地SQLite数据库里面查询所有用户，提供给下面的接口调用，只在内存中进行缓存。
     */
    public void loadUserToCache() {
        // Loads at most 30000 users; an empty or missing table leaves the cache unchanged.
        List<UserInfo> infos = getUserInfos(30000);
        for(UserInfo info : infos){
            users.put(info.getGid(),info);
        }
    }

    public void loadDepartmentToCache(){
        List<OrgDeptInfo> infos = getDeptInfos();
        for(OrgDeptInfo info : infos){
            // Uses the bare deptId as the key, which is what getDeptKey gives for entId 0.
            depts.put(info.getDeptId(),info);
        }
    }

    /*
    * 就是去本地表中 查询  登录帐号联系人
    * */
    private  UserInfo getLocalUserInfoFromSqliteByGid(long gid){

        // Cross-enterprise users are never in local_org.db, so only the otherUsers map is
        // consulted for them.
        if(UserInfo.isOtherEnt(gid)){
            return otherUsers.get(gid);
        }
        UserInfo user = null;

        try {

            // LocalUser is a subtype of UserInfo, so the row found here is returned as a UserInfo;
            // a DbException gives null.
            user = getLocalUserDbUtils().findFirst(Selector.from(LocalUser.class).where("gid","=",gid));

        } catch (DbException e) {

            Logger.error(e);
        }

        return user;
    }

    /*
    * 就是去本地表中 查询 本地登录帐号联系人
    * */
    private List<UserInfo>  getLocalUserInfoFromSqliteByGids(Set<Long> gids){

        List<Long> copyValues = new ArrayList<>();

        for(long id : gids){
            // Cross-enterprise ids are left out because local_org.db holds only own-enterprise
            // users.
            if(UserInfo.isOtherEnt(id)){

                continue;
            }

            copyValues.add(id);
        }

        List<UserInfo> users ;

        try {

            users = getLocalUserDbUtils().findAll(Selector.from(LocalUser.class).where("gid","in",copyValues));

        } catch (DbException e) {
            // null tells updateUserInfos that nothing was found, so every id stays unresolved for
            // the next stage.
            users = null;
            Logger.error(e);
        }

        return users;
    }

    /*
    * 就是去本地表中 查询  非登录帐号联系人
    * */
    private UserInfo getUserInfoFromSqliteByGId(final long id) {
        // Returns the first matching t_user row, or null for no row, no table or an error.
        return findUserInfo(Selector.from(UserInfo.class, "t_user").where("gid","=",id).toString());
    }

    public OrgDeptInfo getDeptFromMem(int entId,long id) {

        OrgDeptInfo orgDeptInfo;
        // For cross-enterprise lookups, id 0 yields a new root department named by the
        // R.string.org resource with parent -1. This ends getParentListDeptInfos at the top
        // instead of finding nothing.
        if(entId != 0){

            if(id == 0 ){         //只需要构造传入Id为0的部门

                OrgDeptInfo info = new OrgDeptInfo();
                info.setDeptId(0);
                info.setDeptName(YDApiClient.INSTANCE.getContext().getString(R.string.org) );
                info.setParentId(-1);
                return info;
            }

            // Cross-enterprise departments are keyed by entId and deptId together, so equal
            // deptIds of different enterprises do not collide.
            orgDeptInfo = otherDepts.get(getDeptKey(entId,id));

        }else{

            orgDeptInfo = depts.get(getDeptKey(entId,id));
        }

        return orgDeptInfo;
    }

    private UserInfo getUserInfoFromMem(long id) {
        UserInfo userInfo = null;
        // Chooses the cache by the gid's enterprise, matching where pushCache and the setters put
        // each user.
        if(UserInfo.isOtherEnt(id)){
            userInfo = otherUsers.get(id);
        }else{
            userInfo = users.get(id);
        }
        return userInfo;
    }

    public void cover(UserInfo pojo){
        if(users == null)
            return;

        // Only own-enterprise users are merged; cross-enterprise ones are ignored.
        if(UserInfo.isOtherEnt(pojo.getGid())){
            return;
        }

        UserInfo user = users.get(pojo.getGid());
        if(user != null){
            // Merges the new fields into the cached object so that existing references to it see
            // the update; otherwise the new object is cached as it is.
            user.cover(pojo);
        }else{
            users.put(pojo.getGid(), pojo);
        }
    }

    public UserInfo findUserInfo(final long id, boolean networkFirst) {
        List<Long> ids = new ArrayList<>(1);
        ids.add(id);
        List<UserInfo> arr = findUserInfo(ids,networkFirst);
        // findUserInfo adds exactly one entry per requested id, so index 0 always exists for a
        // single id.
        return arr.get(0);
    }

    /**
     * Returns one entry per id, in the same order as ids. Entries are resolved in turn from fixed
     * values, memory, t_user, local_org.db and the deleted list, and an unresolved id gets a fake
     * placeholder and is queued for a network fetch.
     */
    public List<UserInfo> findUserInfo(final List<Long> ids, boolean networkFirst) {
        final List<UserInfo> userInfoArrayList = new ArrayList<>();
        final List<Long> unpulledUser = new ArrayList<>();
        List<Long> arr = mDataManager.getOrgACacheDataManager().getDeletedUserIds();
        YDAccountInfo info = mDataManager.getYdAccountInfo();
        for (Long ix : ids) {
            // Id 0 never reaches a cache or the database and always maps to a fake user.
            if (ix == 0) {
                userInfoArrayList.add(UIModel.getFakeUserByGid(ix));
                continue;
            }
            // The logged-in account is built from the account info on every call and is neither
            // cached nor read from the tables.
            if (ix == info.getGid()) {
                UserInfo userInfo = new UserInfo();
                userInfo.setGid(ix);
                userInfo.setChsName(info.getChsName());
                userInfo.setAccount(info.getUserName());
                userInfo.setEmail(info.getEmail());
                userInfo.setEngName(info.getEngName());
                userInfo.setGender(info.getGender());
                userInfo.setMobile(info.getMobile());
                userInfo.setPhone(info.getPhone());
                userInfo.setGender(info.getGender());
                userInfoArrayList.add(userInfo);
                continue;
            }
            UserInfo user = getUserInfoFromMem(ix);
            if (user != null) {
                userInfoArrayList.add(user);
            } else {
                user = getUserInfoFromSqliteByGId(ix);
                if (user != null) {
                    users.put(user.getGid(), user);
                    userInfoArrayList.add(user);
                } else {

                    user = getLocalUserInfoFromSqliteByGid(ix);
                    if(user != null){
                        users.put(user.getGid(),user);
                        userInfoArrayList.add(user);
                    }else if (arr.contains(ix)) {
                        UserInfo deletedUser = UIModel.getDeletedUserByGid(ix);
                        users.put(deletedUser.getGid(), deletedUser);
                        userInfoArrayList.add(deletedUser);
                    } else {
                        // The fake user holds this id's slot in the result until the network task
                        // replaces it by gid.
                        userInfoArrayList.add(UIModel.getFakeUserByGid(ix));
                        unpulledUser.add(ix);
                    }
                }
            }
        }

        if (unpulledUser.size() > 0) {

            Task task = new Task() {
                @Override
                public void run() throws Exception {
                    // Fetches every queued id in one request. Users that are neither fake nor
                    // deleted are collected for saving, and deleted users are marked in the
                    // database on the org update executor.
                    List<UserInfo> retList = mDataManager.getOrgDataHttpManager().getUserInfoFromHttpByIds(unpulledUser);
                    List<UserInfo> notLocalList = new ArrayList<>();
                    for (final UserInfo finalUserInfo : retList) {//循环找出 对应的 用户
                        final long gid = finalUserInfo.getGid();
                        if (!finalUserInfo.isFake() && !finalUserInfo.isDeleted()) {//获取成功的添加
                            notLocalList.add(finalUserInfo);
                        }
                        if (finalUserInfo.isDeleted()) {
                            mDataManager.getOrgDBUpdateExecutor().post(new Task() {//提交到其他的线程处理
                                @Override
                                public void run() throws Exception {
                                    mDataManager.getOrgDataSQLiteManager().signUserDeleted(Arrays.asList(gid));//在离线数据库中标记为已删除
                                    // A deleted LocalUser is written back to local_org.db with its
                                    // deleted state, while any other deleted user gid is added to
                                    // the deleted-id list that later lookups consult.
                                    if(finalUserInfo instanceof LocalUser){

                                        mDataManager.getOrgDataSQLiteManager().saveOrUpdateToLocal((LocalUser) finalUserInfo);

                                    }else {
                                        mDataManager.getOrgACacheDataManager().addDeletedUserId(Arrays.asList(gid));//记录用户已被删除
                                    }
                                }
                            });
                        }
                        // Every returned user is cached, including fake and deleted ones, and
                        // replaces the placeholder at each matching position in the result list.
                        users.put(finalUserInfo.getGid(), finalUserInfo);
                        for (int i = 0; i < userInfoArrayList.size(); i++) {
                            if (userInfoArrayList.get(i).getGid() == gid) {
                                userInfoArrayList.set(i, finalUserInfo);
                            }
                        }
                    }
                    saveFindUsers(notLocalList);
                }
            };
            // When networkFirst is false the fetch runs later on the global executor and the
            // placeholders are returned now; the task then replaces entries in the same list
            // object. When it is true the fetch runs inline, and any exception is swallowed,
            // leaving the placeholders in place.
            if(!networkFirst){
                TaskManager.getGlobalExecutor().post(task);
            }else{
                try {
                    task.runTask();
                } catch (Exception e) {

                }
            }

        }
        return userInfoArrayList;
    }

    /**
     * Splits fetched users by type on the org update executor: LocalUser instances go to
     * local_org.db and all others go to t_user. It removes the LocalUser entries from the list it
     * is given.
     */
    private void saveFindUsers(final List<UserInfo> userInfos){
        mDataManager.getOrgDBUpdateExecutor().post(new Task() {
            @Override
            public void run() throws Exception {

                List<LocalUser> localUsers = new ArrayList<>();

                // Iterates backwards so that removing index i does not shift the entries that are
                // still to be visited.
                for(int i= userInfos.size() - 1;i >= 0;i--){

                    if(userInfos.get(i) instanceof LocalUser){

                        localUsers.add((LocalUser) userInfos.get(i));
                        userInfos.remove(i);
                    }
                }
                if(localUsers.size() > 0){

                    mDataManager.getOrgDataSQLiteManager().saveOrUpdateToLocal(localUsers);
                }
                if(userInfos.size() > 0){

                    mDataManager.getOrgDataSQLiteManager().saveOrUpdate(userInfos);
                }
            }
        });
    }

    /**
     * 根据用户id来更新用户信息
     * @param userInfoList
     * @param pnList
     * @param requestIds
     */
    private void updateUserInfos(List<UserInfo> userInfoList, List<UserInfo> pnList, Set<Long> requestIds) {
        // Appends each found user, caches it, and removes its gid from requestIds so that later
        // lookup stages skip it.
        if (pnList != null) {
            for (int i = 0; i < pnList.size(); i++) {
                UserInfo info = pnList.get(i);
                userInfoList.add(info);
                users.put(info.getGid(), info);
                requestIds.remove(info.getGid());
            }
        }
    }

    /**
     * 根据id列表来获取用户信息列表
     * @param ids
     * @return
     */
    public List<UserInfo> getUserInfosByGids(List<Long> ids) {
        List<UserInfo> userInfoList = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return userInfoList;
        }
        //复制id到链表中
        LinkedList<Long> requestIdList = new LinkedList<>();
        // Duplicate ids that are found in memory are added once per occurrence; the set built
        // below merges duplicates for the later stages.
        requestIdList.addAll(ids);
        //遍历id链表，如果内存中有对应用户的信息 则放进userInfoList中，并从链表中移除
        Iterator<Long> iter = requestIdList.iterator();
        while (iter.hasNext()) {
            long id = iter.next();
            UserInfo userInfo = getUserInfoFromMem(id);
            if (userInfo != null) {
                userInfoList.add(userInfo);
                iter.remove();
            }
        }
        //转换成set
        Set<Long> requestIds = new HashSet<>(requestIdList);
        //如果还有id，则说明没有全命中
        if (requestIds.size() > 0) {
            //获得数据库对应用户信息，将命中用户的信息放置到userInfoList里面，并从requestIds内移除命中的id
            String sql = Selector.from(UserInfo.class, "t_user").where("gid","in",requestIds).toString();
            // Only the ids still missing are queried with one IN clause; a null result leaves them
            // all for the next stage.
            List<UserInfo> pnList = findAllUserInfo(sql);
            updateUserInfos(userInfoList, pnList, requestIds);
        }
        //如果还有id，则说明没有根据id全命中
        if (requestIds.size() > 0) {
            //获得数据库对应用户信息，将命中用户的信息放置到userInfoList里面，并从requestIds内移除命中的id
            List<UserInfo> pnList = getLocalUserInfoFromSqliteByGids(requestIds);
            updateUserInfos(userInfoList, pnList, requestIds);
        }
        //如果还有id，则说明没有根据id全命中
        if (requestIds.size() > 0) {
            //删除的用户Id列表
            List<Long> deletedUserIds = mDataManager.getOrgACacheDataManager().getDeletedUserIds();
            for (Long gid : deletedUserIds) {
                if (requestIds.contains(gid)) {
                    UserInfo deletedUser = UIModel.getDeletedUserByGid(gid);
                    userInfoList.add(deletedUser);
                    users.put(deletedUser.getGid(), deletedUser);
                    requestIds.remove(gid);
                }
            }
        }
        //如果还有id，则说明没有根据id全命中,则要去联网请求接口，这边的话用同步调用就好了
        if (requestIds.size() == 0) {
            return userInfoList;
        } else {
            List<Long> list = new ArrayList<Long>();
            list.addAll(requestIds);
            // This is a synchronous request on the calling thread, unlike the optional background
            // task in findUserInfo.
            List<UserInfo> userList = mDataManager.getOrgDataHttpManager().getUserInfoFromHttpByIds(list);
            if (!userList.isEmpty()) {
                //得到更新完成的列表，将响应信息缓存
                userInfoList.addAll(userList);
                List<Long> toDeletedUserIds = new ArrayList<Long>();
                for (int i = 0; i < userList.size(); i++) {
                    UserInfo userInfo = userList.get(i);
                    // && binds tighter than ||, so fake users and deleted non-LocalUser users are
                    // dropped from caching, while a deleted LocalUser stays and is saved to
                    // local_org.db by saveFindUsers.
                    if (userInfo.isFake() || userInfo.isDeleted() && !(userInfo instanceof LocalUser)) {
                        //如果是未知用户或者是删除用户
                        if (userInfo.isDeleted()) {
                            //如果该用户被标记为删除
                            toDeletedUserIds.add(userInfo.getGid());
                        }
                        userList.remove(i);
                        // Steps back after removal so that the element that moved into index i is
                        // still checked.
                        i--;
                    }
                }
                if (!userList.isEmpty()) {
                    //缓存到本地内存
                    for (UserInfo user : userList) {
                        users.put(user.getGid(), user);
                    }
                    //保存到数据库
                    saveFindUsers(userList);
                }
                //将数据库里用户的状态都设置为删除
                if (toDeletedUserIds.size() > 0) {
                    mDataManager.getOrgDBUpdateExecutor().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            // Marks the rows as deleted and records the gids in the deleted-id
                            // list, on the org update executor rather than the caller's thread.
                            mDataManager.getOrgDataSQLiteManager().signUserDeleted(toDeletedUserIds);
                            mDataManager.getOrgACacheDataManager().addDeletedUserId(toDeletedUserIds);
                        }
                    });
                }
            }
        }

        return userInfoList;
    }

    public LongSparseArray<UserInfo> getUserInfosMapByGids(List<Long> gids, boolean onlyCheckCache) {
        List<UserInfo> userInfos = getUserInfosByGids(gids);
        LongSparseArray<UserInfo> map = null;
        // The full lookup runs either way, but a map is only built when onlyCheckCache is false;
        // otherwise null is returned.
        if (!onlyCheckCache && userInfos != null) {
            map = new LongSparseArray<>(userInfos.size());
            for (UserInfo userInfo : userInfos) {
                map.put(userInfo.getGid(), userInfo);
            }
        }
        return map;
    }

    /**
     * 通过部门Id来获取部门信息
     * @param deptId
     * @return
     */
    public OrgDeptInfo getOrgDeptInfoById(final int entId,final long deptId){


        // Memory is checked first; only own-enterprise misses reach SQLite, because the SQLite
        // path returns null for any non-zero entId.
        OrgDeptInfo info = getDeptFromMem(entId,deptId);

        if ( info != null) {
            return info;
        }

        return getOrgDeptInfoFromSQLite(entId,deptId);
    }

    public OrgDeptInfo getOrgDeptInfoFromSQLite(int entId, long deptId) {
        // Cross-enterprise departments are never stored in t_dept, so a query would find nothing.
        if(entId != 0){
            return null;
        }

        return findOrgDeptInfo(Selector.from(OrgDeptInfo.class, "t_dept").where("deptId","=",deptId).toString());
    }

    /**
     * 执行sql查询部门，返回第一条结果
     */
    private OrgDeptInfo findOrgDeptInfo(String sqlStr) {
        List<OrgDeptInfo> infos = findAllOrgDeptInfo(sqlStr);
        // Both an empty and a null list, the latter covering a missing table or an error, give
        // null.
        if (infos == null || infos.size() == 0) {
            return null;
        }
        return infos.get(0);

    }

    /**
     * 执行sql查询部门，返回结果列表
     */
    private List<OrgDeptInfo> findAllOrgDeptInfo(String sqlStr) {
        return findAllOrgDeptInfo(new SqlInfo(sqlStr));
    }

    private List<OrgDeptInfo> findAllOrgDeptInfo(SqlInfo sqlInfo) {
        try {
            // A missing t_dept table returns null rather than raising, as on a freshly opened
            // database.
            if (!getOrgDbUtils().tableIsExist("t_dept")) {
                return null;
            }
            List<DbModel> dbModels = getOrgDbUtils().findDbModelAll(sqlInfo);
            // No rows gives null, not an empty list, so every caller must null-check.
            if (dbModels == null || dbModels.size() == 0)
                return null;
            List<OrgDeptInfo> infos = new ArrayList<OrgDeptInfo>();
            for (int i = 0; i < dbModels.size(); i++) {
                infos.add(OrgDeptInfo.createByDbModel(dbModels.get(i)));
            }
            return infos;
        } catch (DbException e) {
            // Errors are only logged, and the method then returns null exactly as for no rows.
            Logger.error(e.toString());
        }
        return null;
    }

    /**
     * 执行sql查询用户，返回第一条结果
     */
    private UserInfo findUserInfo(String sqlStr) {
        List<UserInfo> infos = findAllUserInfo(sqlStr);
        if (infos == null || infos.size() == 0) {
            return null;
        }
        return infos.get(0);

    }


    /**
     * 执行sql查询用户，返回结果列表
     */
    private List<UserInfo> findAllUserInfo(String sqlStr) {
        return findAllUserInfo(new SqlInfo(sqlStr));
    }

    private List<UserInfo> findAllUserInfo(SqlInfo sqlInfo){
        try {
            // A missing t_user table returns null; callers such as getUserInfos turn that into an
            // empty list.
            if(!getOrgDbUtils().tableIsExist("t_user")){
                return null;
            }
            List<DbModel> dbModels = getOrgDbUtils().findDbModelAll(sqlInfo);
            // Zero matching rows also returns null instead of an empty list.
            if (dbModels == null || dbModels.size() == 0)
                return null;
            List<UserInfo> infos = new ArrayList<UserInfo>();
            for (int i = 0; i < dbModels.size(); i++) {
                infos.add(UserInfo.createByDbModel(dbModels.get(i)));
            }
            return infos;
        } catch (DbException e) {
            Logger.error(e.toString());
        }
        return null;
    }


    /**
     * 某一数据库表在数据库中以是否已经存在
     * @param entity
     * @return
     */
    public boolean isTableExist(Class<?> entity) {
        try {
            // Errors are reported as false, the same answer as a missing table.
            return this.getOrgDbUtils().tableIsExist(entity);
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 将一个树节点相关的关系全部存在数据库
     * @param endId
     * @param userInfos
     * @param depts
     * @param departmentUserSet
     */
    public void saveNode(final int endId, final Map<Long,UserInfo> userInfos, final List<OrgDeptInfo> depts,
                         final List<OrgDeptUserInfo> departmentUserSet) {
        try {
            // The three writes run inside one executeInTransaction block, which is why the setters
            // below use the WithoutTransaction save calls. For a non-zero endId all three update
            // only the in-memory maps.
            this.getOrgDbUtils().executeInTransaction(new DbUtils.DBExecuteBlock() {
                @Override
                public void execute() throws DbException {
                    setUserInfosToSqliteWithoutTransaction(endId,new ArrayList<>(userInfos.values()));
                    setDeptInfosToSqliteWithoutTransaction(endId,depts);
                    setDeptUserInfoToSqliteWithoutTransaction(endId,departmentUserSet);
                }
            });
        } catch (DbException e) {
            // A DbException from any of the three writes is logged here and not rethrown.
            Logger.error(e);
        }
    }

    public void removeDeptUserInfoFromSqliteByGid(long gid) throws DbException {

        // Cross-enterprise links exist only in memory, so the gid's whole entry is removed from
        // that enterprise's map.
        if(UserInfo.isOtherEnt(gid)){

            LongSparseArray<List<OrgDeptUserInfo>> deptUserInfoLongSparseArray = otherOrgDeptUserInfos.get(UserInfo.getEntId(gid));

            if(deptUserInfoLongSparseArray != null){

                deptUserInfoLongSparseArray.remove(gid);
            }

            return;
        }

        // Skips the delete when t_deptuser has not been created yet.
        if(getOrgDbUtils().tableIsExist("t_deptuser")){
            getOrgDbUtils().execNonQuery(new SqlInfo(String.format("delete from t_deptuser where gid = %d", gid)));
        }
    }

    public void setUserInfosToSqliteWithoutTransaction(int entId,List<UserInfo> infos) throws DbException {
        if (infos == null || infos.size() <= 0) {
            return;
        }

        // Cross-enterprise users go only to otherUsers and are never written to t_user.
        if(entId != 0){
            for(UserInfo info : infos){

                otherUsers.put(info.getGid(),info);
            }

            return;
        }
        getOrgDbUtils().createTableIfNotExist(UserInfo.class);
        for (int i = 0; i < infos.size(); i++) {
            UserInfo info = infos.get(i);
            // Writes row by row without its own transaction, so it is meant to run inside a
            // caller's transaction such as saveNode.
            getOrgDbUtils().saveOrUpdateWithoutTransaction(info);
        }

    }

    public void setDeptInfosToSqliteWithoutTransaction(int entId,List<OrgDeptInfo> infos) throws DbException {
        if (infos == null || infos.size() <= 0) {
            return;
        }

        if(entId != 0){

            for(OrgDeptInfo info : infos){

                // Stored under the composite key from getDeptKey; for example, entId 3 and dept 25
                // give 300000025.
                otherDepts.put(getDeptKey(entId,info.getDeptId()),info);
            }

            return;
        }

        getOrgDbUtils().createTableIfNotExist(OrgDeptInfo.class);
        for (int i = 0; i < infos.size(); i++) {
            OrgDeptInfo info = infos.get(i);
            // A department whose deptId is -1000 is never written to t_dept.
            if (-1000 != info.getDeptId()) {
                getOrgDbUtils().saveOrUpdateWithoutTransaction(info);
            }
        }

    }


    public void setDeptUserInfoToSqliteWithoutTransaction(int entId,List<OrgDeptUserInfo> dept_users) throws DbException {
        if (dept_users == null || dept_users.size() <= 0) {
            return;
        }

        // Cross-enterprise links are merged into the memory map for that enterprise, grouped by
        // gid, with a new group created on first use.
        if(entId != 0){
            LongSparseArray<List<OrgDeptUserInfo>> deptUserInfoLongSparseArray = otherOrgDeptUserInfos.get(entId);

            if(deptUserInfoLongSparseArray == null){

                deptUserInfoLongSparseArray = new LongSparseArray<>();

                otherOrgDeptUserInfos.put(entId,deptUserInfoLongSparseArray);
            }

            for(OrgDeptUserInfo info : dept_users){

                List<OrgDeptUserInfo> list = deptUserInfoLongSparseArray.get(info.getGid());

                if(list == null){

                    list = new ArrayList<>();
                    deptUserInfoLongSparseArray.put(info.getGid(),list);
                }

                boolean exist = false;

                for(int i = 0;i < list.size();i++){

                    OrgDeptUserInfo info1 = list.get(i);
                    // A pair with the same deptId and gid replaces the stored entry, so re-sending
                    // a link never duplicates it.
                    if(info1.getDeptId() == info.getDeptId() && info1.getGid() ==  info.getGid()){
                        //已存在的 进行替换
                        list.set(i,info);
                        exist = true;
                        break;
                    }
                }
                if(!exist){
                    list.add(info);
                }
            }

            return;
        }
        // t_deptuser is created by hand with a composite primary key on deptId and gid, and its
        // columns follow the order of the INSERT values below.
        getOrgDbUtils().execNonQuery("CREATE TABLE if not exists " + "'t_deptuser'" + " (" +
                "'" + "deptId" + "'" + "  INTEGER NOT NULL," +
                "'" + "gid" + "'" + "  INTEGER NOT NULL," +
                "'" + "position" + "'" + "  TEXT NOT NULL," +
                "'" + "posWeight" + "'" + "  INTEGER NOT NULL," +
                "'" + "sortId" + "'" + "  INTEGER NOT NULL, PRIMARY KEY (" + "'deptId' , 'gid' " + "));");

        for (int i = 0; i < dept_users.size(); i++) {
            OrgDeptUserInfo info = dept_users.get(i);
            // A plain INSERT is used, so a deptId and gid pair already in the table violates the
            // primary key instead of replacing the row.
            SqlInfo sqlInfo = new SqlInfo("INSERT INTO " + "'t_deptuser'" + " VALUES(?,?,?,?,?);",
                    info.getDeptId(),
                    info.getGid(),
                    info.getPosition(),
                    info.getPosWeight(),
                    info.getSortId());
            getOrgDbUtils().execNonQuery(sqlInfo);
        }

    }


    public List<UserInfo> searchUserInfosForPhone(String phone) {

        List<UserInfo> list = null;
        try {
            // The phone input is escaped for LIKE by Utils.replaceKeyForPhone before binding,
            // which matches the escape '\\' clause.
            String phoneSql = Utils.replaceKeyForPhone(phone);
            final SqlInfo sqlInfo ;
            // The phone column is searched only when the phone configuration is not hidden;
            // otherwise only mobile is matched.
            if (!YDApiClient.INSTANCE.getModelManager().getSettingModel().getPhoneModifyConfig().isHide()) {
                sqlInfo = new SqlInfo("select * from t_user where mobile like ? or phone like ? escape '\\' ", phoneSql, phoneSql);
            } else {
                sqlInfo = new SqlInfo("select * from t_user where mobile like ? escape '\\' ", phoneSql);
            }
            List<DbModel> models = getOrgDbUtils().findDbModelAll(sqlInfo);
            // No match returns null rather than an empty list; a DbException also leaves null.
            if (models == null || models.isEmpty()) {
               return null;
            }

            list =  new ArrayList<>();
            for (int i = 0;i < models.size();i++) {
                list.add(UserInfo.createByDbModel(models.get(i)));
            }
        } catch (DbException e) {
            Logger.error(e);
        }

        return list;
    }

    public List<UserInfo> searchUseInfosBy(String key, long offset, int count, boolean matchMobile) {

        List<UserInfo> list = null;
        try {
            // The key is escaped for LIKE, and count and offset are concatenated into the SQL as
            // numbers while the key is bound as a parameter.
            key = Utils.replaceKey(key);
            List<DbModel> models ;
            // Without a t_search table the columns of t_user are matched directly; otherwise
            // t_search is joined to t_user and grouped by gid so that each user appears once. Both
            // paths skip deleted users.
            if(!getOrgDbUtils().tableIsExist("t_search")){
                SqlInfo sqlInfo ;
                if(matchMobile){
                    sqlInfo = new SqlInfo("select * from t_user where (account like ? or chsName like ? or engName like ? or mobile like ? or phone like ? escape '\\' ) AND deleted = 0" +
                            " LIMIT " + count + " OFFSET " + offset, key,key,key,key,key);
                }else{
                    sqlInfo = new SqlInfo("select * from t_user where (account like ? or chsName like ? or engName like ? escape '\\' ) AND deleted = 0" +
                            " LIMIT " + count + " OFFSET " + offset, key,key,key);
                }
                models = getOrgDbUtils().findDbModelAll(sqlInfo);
            }else{

                String sql;
                String[] selectionAgrs;
                if(matchMobile){
                    selectionAgrs = new String[]{key,key,key};
                    sql= "select distinct(a.gid),b.* from t_search  as a JOIN t_user AS b ON a.gid = b.gid  WHERE b.deleted = 0 AND (a.value like ? or b.mobile like ? or b.phone like ? escape '\\') group by a.gid LIMIT " + count + " OFFSET " + offset;

                }else{
                    selectionAgrs = new String[]{key};
                    sql = "select distinct(a.gid),b.* from t_search  as a JOIN t_user AS b ON a.gid = b.gid  WHERE b.deleted = 0 AND a.value like ? escape '\\' group by a.gid LIMIT " + count + " OFFSET " + offset;
                }
                SQLiteDatabase db = getOrgDbUtils().getDatabase();

                // Queries the raw SQLiteDatabase because these statements use a String[] of bind
                // arguments instead of a SqlInfo.
                models = getOrgDbUtils().findDbModelAll(db.rawQuery(sql,selectionAgrs));
            }
            if (models == null || models.isEmpty()) {
                return null;
            }

            list = new ArrayList<>();
            for (int i = 0; i < models.size(); i++) {
                list.add(UserInfo.createByDbModel(models.get(i)));
            }


        } catch (DbException e) {
            Logger.error(e);
        }

        return list;
    }

    public Pair<List<UserInfo>, HashMap<Long, SearchInfo>> searchUserByKey(String key, int offset,
                                                                           int limit) {
        try {
            // Treats the key as a number to match against phone fields when it is longer than 4
            // characters and all digits, with dashes allowed. Example: "138-1234" becomes
            // "13801234", so it counts, but "1234" is too short.
            boolean isKeyMobile = key.length() > 4 && Utils.isAllDigital(key.replace("-", "0"));
            String keySql = Utils.replaceKey(key);
            final SqlInfo sqlInfo;

            List<DbModel> models;
            // Without t_search only gids are selected, then each gets a SearchInfo of stype 2 with
            // an empty value, and the users are resolved through getUserInfosByGids.
            if (!getOrgDbUtils().tableIsExist("t_search")) {
                if (isKeyMobile) {
                    sqlInfo = new SqlInfo("select distinct(gid) from t_user where account like ? or chsName like ? or engName like ? or mobile like ? or phone like ? escape '\\' " +
                            "LIMIT " + limit + " OFFSET " + offset, keySql, keySql, keySql, keySql, keySql);
                } else {
                    sqlInfo = new SqlInfo("select distinct(gid) from t_user where account like ? or chsName like ? or engName like ? escape '\\' " +
                            "LIMIT " + limit + " OFFSET " + offset, keySql, keySql, keySql);
                }
                models = getOrgDbUtils().findDbModelAll(sqlInfo);

                if (models == null || models.isEmpty()) {
                    return null;
                }

                HashMap<Long, SearchInfo> searchInfoMap = new HashMap<>();
                for (int i = 0; i < models.size(); i++) {
                    DbModel item = models.get(i);
                    if (!item.isEmpty("gid")) {
                        long gid = item.getLong("gid");
                        SearchInfo searchInfo = new SearchInfo(gid, 2, "", key);
                        searchInfoMap.put(gid, searchInfo);
                    }
                }

                if (searchInfoMap.isEmpty()) {
                    return null;
                }

                List<UserInfo> resultList = getUserInfosByGids(new ArrayList<>(searchInfoMap.keySet()));

                if (isKeyMobile) {
                    for (UserInfo userInfo : resultList) {
                        // The mobile and phone checks use plain contains on the raw key. A mobile
                        // hit sets stype -100 and a phone hit sets -101, and each replaces the
                        // value with the matched display name.
                        if (userInfo.getMobile() != null && userInfo.getMobile().contains(key)) {
                            searchInfoMap.get(userInfo.getGid()).setValue(
                                    Trans2PinYin.match(UIModel.getOrgDisplayName(userInfo)));
                            searchInfoMap.get(userInfo.getGid()).setStype(-100);//手机号命中
                        } else if (userInfo.getPhone() != null && userInfo.getPhone().contains(key)) {
                            searchInfoMap.get(userInfo.getGid()).setValue(
                                    Trans2PinYin.match(UIModel.getOrgDisplayName(userInfo)));
                            searchInfoMap.get(userInfo.getGid()).setStype(-101);//电话命中
                        }
                    }
                }
                Pair<List<UserInfo>, HashMap<Long, SearchInfo>> pair;
                pair = new Pair<>(resultList, searchInfoMap);
                return pair;

            } else {
                int mode = AppModel.getModelMgr().getSettingModel().getOrgNameMode();
                String temp = " desc";
                // The stype order follows the org name mode: modes 2 and 4 sort ascending and
                // every other mode sorts descending.
                if (mode==2 || mode==4)
                    temp = " asc";
                SQLiteDatabase db = getOrgDbUtils().getDatabase();
                String sql;
                String[] selectionAgrs;
                if (isKeyMobile) {
                    selectionAgrs = new String[]{
                            Utils.replaceKey(key),
                            Utils.replaceKey(key),
                            Utils.replaceKey(key)};
                    sql = "select distinct(a.gid),a.stype,a.value " +
                            " from t_search  as a" +
                            " JOIN t_user AS b " +
                            " ON a.gid = b.gid " +
                            " WHERE a.value like ? or b.mobile like ? or b.phone like ? escape '\\' group by a.gid order by stype " + temp + " LIMIT " + limit +
                            " OFFSET " + offset;

                } else {
                    selectionAgrs = new String[]{Utils.replaceKey(key)};
                    sql = "select distinct(a.gid),a.stype,a.value " +
                            " from t_search  as a" +
                            " JOIN t_user AS b " +
                            " ON a.gid = b.gid " +
                            " WHERE a.value like ? escape '\\' group by a.gid order by stype " + temp + " LIMIT " + limit +
                            " OFFSET " + offset;

                }

                models = getOrgDbUtils().findDbModelAll(db.rawQuery(sql, selectionAgrs));

                if (models == null || models.isEmpty()) {
                    return null;
                }

                HashMap<Long, SearchInfo> searchInfoMap = new HashMap<>();
                for (int i = 0; i < models.size(); i++) {
                    DbModel item = models.get(i);
                    if (!item.isEmpty("gid")) {
                        long gid = item.getLong("gid");
                        int stype = item.getInt("stype");
                        String value = item.getString("value");
                        SearchInfo searchInfo = new SearchInfo(gid, stype, value, key);
                        // A user matched by several t_search rows keeps only the first row
                        // returned, under that order.
                        if (!searchInfoMap.containsKey(gid)) {
                            searchInfoMap.put(gid, searchInfo);
                        }
                    }
                }

                if (searchInfoMap.isEmpty()) {
                    return null;
                }

                // Passing false guarantees a non-null map, which the lookups below index by gid.
                LongSparseArray<UserInfo> resultList = getUserInfosMapByGids(new ArrayList<>(searchInfoMap.keySet()), false);

                List<SearchInfo> searchInfos = new ArrayList<>(searchInfoMap.values());
                List<UserInfo> resultList1 = new ArrayList<>();
                for(int i = 0; i < searchInfos.size(); i++){
                    SearchInfo info  = searchInfos.get(i);
                    // Mobile and phone hits are marked before sorting, so the stypes -100 and -101
                    // take part in the order that Collections.sort imposes through SearchInfo's
                    // natural ordering.
                    if (isKeyMobile) {
                        UserInfo userInfo = resultList.get(info.getGid());
                        if (userInfo.getMobile() != null && userInfo.getMobile().contains(key)) {
                            info.setValue(Trans2PinYin.match(UIModel.getOrgDisplayName(userInfo)));
                            info.setStype(-100);//手机号命中
                        } else if (userInfo.getPhone() != null && userInfo.getPhone().contains(key)) {
                            info.setValue(Trans2PinYin.match(UIModel.getOrgDisplayName(userInfo)));
                            info.setStype(-101);//电话命中
                        }
                    }
                }
                Collections.sort(searchInfos);

                for(int i = 0; i < searchInfos.size();i++){

                    UserInfo info = resultList.get(searchInfos.get(i).getGid());
                    // Builds the user list in sorted SearchInfo order and skips a user who is
                    // already listed.
                    if(!resultList1.contains(info)) {

                        resultList1.add(info);
                    }
                }

                Pair<List<UserInfo>, HashMap<Long, SearchInfo>> pair;
                pair = new Pair<>(resultList1, searchInfoMap);
                return pair;

            }
        } catch (DbException e) {
            Logger.error(e);
        }

        return null;
    }

    public DbUtils getOrgDbUtils() {

        // The handle is created and used inside a task on the switch-org executor, so its creation
        // is queued with switchOrg, which resets dbUtils to null on that same executor.
        OperationTask<DbUtils> operationTask = new OperationTask<>(new YDCallable<DbUtils>() {
            @Override
            public DbUtils call() throws Exception {
                if (dbUtils == null) {
                    // Opens the file named by the current download version, with the account info,
                    // schema version 3 and the empty upgrade listener.
                    dbUtils = DbUtils.create(YDApiClient.INSTANCE.getContext(), mDatabaseDir,
                            getDbName(),
                            getDbVersion(),
                            mAccountInfo,
                            getDbUpgradeListener()).configAllowTransaction(true);
                    //打开数据库
                    dbUtils.getDatabase().getVersion();
                }
                return dbUtils;
            }
        });
        mDataManager.getSwitchOrgExecutor().post(operationTask);//任务队列式
        // Blocks the caller until the queued task returns the handle.
        return operationTask.get();
    }

    public DbUtils getLocalUserDbUtils() {
        // Created on the calling thread without the executor, with a fixed name and version 1,
        // because local_org.db is never swapped.
        if (localUserDbUtils == null) {
            localUserDbUtils = DbUtils.create(YDApiClient.INSTANCE.getContext(), mDatabaseDir,
                    "local_org.db",
                    1,
                    mAccountInfo,
                    localUpgradeListener).configAllowTransaction(true);
        }
        return localUserDbUtils;
    }

    public void pushSignatureCache(KVInfo kvInfo) {
        if (kvInfo == null)
            return;
        try {
            // The KV key is the gid as text; a key that does not parse as a long is logged and not
            // cached.
            long key = Long.parseLong(kvInfo.getKey());
            signatures.put(key, kvInfo);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public void pushSignatureCaches(List<KVInfo> kvInfos) {
        if (kvInfos == null)
            return;
        for (KVInfo kvInfo : kvInfos) {
            pushSignatureCache(kvInfo);
        }
    }

    public KVInfo findSignatureKVInfo(long gid) {
        // Reads the "signature" entry for this gid from the KV store and caches it when found;
        // pushSignatureCache ignores null.
        KVInfo info = mDataManager.getKVSQLiteManager().findKVInfo("signature", String.valueOf(gid));
        pushSignatureCache(info);
        return info;
    }

    public boolean updateMySignature(String signature, long version) {
        // The signature is stored under the logged-in account's gid, so findSignature for that gid
        // returns it.
        String name = String.valueOf(mAccountInfo.getGid());
        KVInfo kvInfo = new KVInfo();
        kvInfo.setName("signature");
        kvInfo.setVersion(version);
        kvInfo.setKey(name);
        kvInfo.setValue(signature);
        return saveSignature(kvInfo);
    }

    public boolean saveSignature(KVInfo kvInfo) {
        // Updates the memory cache before persisting, so the cache holds the new value even when
        // the KV save reports failure.
        pushSignatureCache(kvInfo);
        return mDataManager.getKVSQLiteManager().saveKVInfo(kvInfo);
    }

    public boolean saveSignature(List<KVInfo> kvInfos) {
        pushSignatureCaches(kvInfos);
        return mDataManager.getKVSQLiteManager().saveKVInfo(kvInfos);
    }

    public String findSignature(long id) {
        // Checks the cache first; a miss reads the KV store, which also fills the cache for the
        // next call.
        KVInfo kvInfo = signatures.get(id);

        if (kvInfo == null) {
            kvInfo = findSignatureKVInfo(id);
        }

        return kvInfo == null ? null : kvInfo.getValue();
    }

    public boolean saveCustomFileIds(long gid,String jsonArrayString){
        KVInfo kvInfo = new KVInfo();

        // Custom field ids are kept as a JSON array string under name "user_custom_field" with the
        // gid as the key.
        kvInfo.setName("user_custom_field");
        kvInfo.setKey(""+gid);
        kvInfo.setValue(jsonArrayString);

        return mDataManager.getKVSQLiteManager().saveKVInfo(kvInfo);
    }

    public JSONArray getCustomFileIds(long gid){
        KVInfo kvInfo = mDataManager.getKVSQLiteManager().findKVInfo("user_custom_field",""+gid);

        // When no entry is stored, null is handed to the parser instead of a JSON string.
        return JSON.parseArray(kvInfo != null ? kvInfo.getValue() : null) ;
    }

    public UserInfo findUserInfoByAccount(String email) {
        // Despite the parameter name, the value is compared with the account column and the first
        // matching row is returned.
        return findUserInfo(Selector.from(UserInfo.class,"t_user").where("account","=",email).toString());
    }

    /**
     * @return 第一张数据库版本号以后，每修改一次表结构需要升级版本号
     */
    private int getDbVersion() {
        // Passed to DbUtils.create for the org database; the upgrade listener does nothing when
        // this number rises.
        return 3;
    }

    private long getDeptKey(int entId,long deptId){

        // Gives each enterprise its own block of 100000000 keys. Example: entId 3 and dept 25 give
        // 3 * 100000000 + 25 = 300000025, and entId 0 leaves the deptId unchanged.
        return (long) entId * 100000000 + deptId;
    }

}
