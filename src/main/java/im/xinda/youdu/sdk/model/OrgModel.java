/*
 * Keeps the signed-in account's organisation directory (users, departments, signatures, custom
 * fields and the RcaInfo list) by combining a local SQLite store with HTTP calls. Department trees
 * are built from the database into UIDepartmentInfo objects, which are cached per enterprise id in
 * deptMap and then refreshed by an expand request. Expand results are written back to the database
 * on the org DB update executor. Most public methods post their work to the global executor and
 * report back through a TaskCallback on the main executor or through NotificationCenter. Tree
 * building and expansion go through the serial findOrgTree queue. A full sync downloads a new org
 * database file, encrypts it and switches to it on the org DB executor, then reloads the caches
 * into memory.
 */
package im.xinda.youdu.sdk.model;

import android.util.Base64;
import android.util.LongSparseArray;
import android.util.Pair;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.datastructure.tables.LocalUser;
import im.xinda.youdu.sdk.datastructure.tables.OrgDeptInfo;
import im.xinda.youdu.sdk.datastructure.tables.OrgDeptUserInfo;
import im.xinda.youdu.sdk.datastructure.tables.RcaInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.item.ServerInfo;
import im.xinda.youdu.sdk.item.UIDepartmentInfo;
import im.xinda.youdu.sdk.item.UIDepartmentNode;
import im.xinda.youdu.sdk.item.UISimpleUserInfo;
import im.xinda.youdu.sdk.item.UIUserDepartmentInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.lib.xutils.DbUtils;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.storage.OrgDataSQLiteManager;
import im.xinda.youdu.sdk.storage.YDAccountInfo;
import im.xinda.youdu.sdk.utils.DBMigrationModel;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask;
import im.xinda.youdu.sdk.utils.OperationManager.SerialOperationManager;
import im.xinda.youdu.sdk.utils.OperationManager.YDCallable;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final public class OrgModel extends YDOrgModel {
    /**
     * Gives access to the data managers, the current account info, the state model and the
     * per-request error codes that expand failures record.
     */
    private final ModelManager modelMgr;
    /**
     * Queue shared by findOrgTree, findOrgDeptTree, checkDepartmentForExpandNode and
     * findUIDepartmentList, so tree building and expansion for different callers run one after
     * another rather than interleaving on the same cached nodes.
     */
    private final SerialOperationManager findOrgTree;

    /**
     * Two-level cache: the outer key is the enterprise id and the inner key is the department id.
     * Entries are created lazily by getEntMap and replaced by pushCache.
     * getUIDepartmentInfoFromMem searches the deptId 0 tree first, and falls back to this flat
     * lookup only when that search finds nothing.
     */
    private final SparseArray<LongSparseArray<UIDepartmentInfo>> deptMap = new SparseArray<>();

    /**
     * Set to true by notifyOrgSynCompleted once users and departments are loaded into the SQLite
     * manager's cache. didLoginSuccess checks it to avoid a second load, and nothing in this class
     * sets it back to false.
     */
    private boolean isOrgInMem = false;

    /**
     * Becomes true once a sync reaches the download step and is then reported as the first
     * argument of kOrgSyncFinished. This class does not reset it.
     */
    private boolean mIsFullSync = false;

    /**
     * In-flight guard for syncAndSwitchOrg: it is set before the background task is posted and
     * cleared by onSyncAndSwitchOrgResult on each return path of that task, so a second request
     * made in between is dropped.
     */
    private boolean syncAndSwitchOrg = false;

    /**
     * Time in milliseconds of the last successful single-level refresh per node, keyed by entId *
     * 1E9 + deptId, as computed in checkDepartmentForExpandNode.
     */
    private final LongSparseArray<Long> expandTimeMap = new LongSparseArray<>();

    protected OrgModel(ModelManager modelMgr) {
        this.modelMgr = modelMgr;
        // The queue is created once per model and lives as long as the model does.
        this.findOrgTree = SerialOperationManager.createSerialOperationManager("findOrgTree");
    }

    /**
     * Fire-and-forget refresh: the name and its update time are cached only when the server
     * returns a non-empty name, so a failed or empty reply leaves the previous cached name in
     * place.
     */
    private void refreshEnterpriseName() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                String enterpriseName = modelMgr.getDataManager().getOrgDataHttpManager().getEnterpriseName();
                if (!StringUtils.isEmptyOrNull(enterpriseName)) {
                    modelMgr.getDataManager().getOrgACacheDataManager().setEnterpriseName(enterpriseName);
                    modelMgr.getDataManager().getOrgACacheDataManager().setEnterpriseLastUpdatedAt(System.currentTimeMillis());
                    //如果登陆是Buin且login@后面为空，就把企业名称填在这里
                    saveOrgNameToServerInfoIfNeeded(enterpriseName);
                }
            }
        });
    }

    /**
     * Copies the enterprise name into the saved server settings when the login used the same buin
     * as the current account. If the settings already have a name and isEnterprise() is true,
     * nothing is changed. When isEnterprise() is false, the name is still written, but server,
     * intranet and port are reset to "", "" and "-1" before saving.
     */
    private void saveOrgNameToServerInfoIfNeeded(String enterpriseName) {
        //如果没有企业名称，就直接略过
        if (enterpriseName == null) {
            return;
        }
        ServerInfo serverSettings = LoginModel.getInstance().getServerSetting();
        //如果不是BUIN的登陆方式，也直接略过
        if (!(modelMgr.getYdAccountInfo().getBuin() + "").equals(serverSettings.buin)) {
            return;
        }
        //如果@后面已经存在企业名称，同时name已经存在，就直接返回
        if (!StringUtils.isEmptyOrNull(serverSettings.name) && serverSettings.isEnterprise()) {
            return;
        }
        serverSettings.name = enterpriseName;
        //如果@后面企业名称不同，就把相关信息清空
        if (!serverSettings.isEnterprise()) {
            serverSettings.server = "";
            serverSettings.intranet = "";
            serverSettings.port = "-1";
        }
        LoginModel.getInstance().saveServerSetting(serverSettings, false);
    }

    /**
     * Runs the login follow-ups in this order: enterprise name refresh (in the background), an org
     * cache load if none happened yet, a full sync check, and finally the own signature.
     */
    @Override
    public void didLoginSuccess() {
        refreshEnterpriseName();
        // Skipping the load when the org is already in memory avoids a second cache load and a
        // second kOrgSyncFinished on re-login.
        if (!isOrgInMem) {
            Logger.info("load org when login success");
            updateOrgToMem();
        }
        syncAndSwitchOrg();
        // This runs on the calling thread: updateSignature makes the HTTP pull and then blocks on
        // the DB write task until it finishes.
        updateSignature(modelMgr.getYdAccountInfo().getGid());
    }

    /**
     * The load is queued on the same executor that runs switchOrg and saveNode. Reloads requested
     * after a switch are therefore queued behind that switch task. The load then reports
     * kOrgSyncFinished with success true.
     */
    @Override
    protected void updateOrgToMem() {
        modelMgr.getDataManager().getOrgDBUpdateExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                modelMgr.getDataManager().getOrgDataSQLiteManager().loadUserToCache();
                modelMgr.getDataManager().getOrgDataSQLiteManager().loadDepartmentToCache();
                notifyOrgSynCompleted(true);
            }
        });
    }

    /**
     * Posts the locally stored user first, then fetches fresh details over HTTP, refreshes that
     * user's signature and, when the user is the signed-in account, mirrors the new details into
     * AccountInfo on the main thread.
     */
    @Override
    public void getUserDetail(final long gid) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The cached record (fromOnly true) is announced before the network call so a
                // detail screen can render at once. The HTTP result then arrives as a second
                // NOTIFICATION_USER_DETAIL.
                UserInfo findUser = findUserInfo(gid, true);
                notifyUserDetail(findUser);
                final UserInfo user = doGetUserDetail(gid);
                updateSignature(gid);
                // A null result means the HTTP fetch failed. Only the cached notification was
                // sent, and the account info is left as it was.
                if (user == null) {
                    return;
                }
                TaskManager.getMainExecutor().post(new Task() {

                    @Override
                    public void run() throws Exception {
                        notifyUserDetail(user);
                        AccountInfo accountInfo = ApiWrapper.getInstance().getLastAccountInfo();
                        // Only the signed-in user's own profile is written into the stored
                        // AccountInfo. Details for other gids stop here.
                        if (accountInfo.GetGid() != gid) {
                            return;
                        }
                        // The watermark is cleared and NOTIFICATION_MY_INFO_CHANGED is posted only
                        // when the stored GetChsName is non-null and differs from the fetched one.
                        // Other field changes are saved without that notification.
                        if (accountInfo.GetChsName() != null && !accountInfo.GetChsName().equals(user.getChsName())) {
                            ImagePresenter.WaterMarker = null; //清空水印
                            NotificationCenter.post("NOTIFICATION_MY_INFO_CHANGED");
                        }
                        accountInfo.SetChsName(user.getChsName());
                        accountInfo.SetMobile(user.getMobile());
                        accountInfo.SetEmail(user.getEmail());
                        accountInfo.SetEngName(user.getEngName());
                        accountInfo.SetPhone(user.getPhone());
                        accountInfo.SetGender(user.getGender());
                        ApiWrapper.getInstance().saveAccountInfo();
                        // A new YDAccountInfo is built from the updated AccountInfo so the model
                        // manager sees the saved values.
                        AppModel.getModelMgr().setYdAccountInfo(new YDAccountInfo(accountInfo));
                    }
                });
            }
        });
    }

    /**
     * The notification carries the user and that user's custom-field JSON from the SQLite manager
     * as two separate arguments.
     */
    private void notifyUserDetail(UserInfo user) {
        NotificationCenter.post("NOTIFICATION_USER_DETAIL", user, modelMgr.getDataManager().getOrgDataSQLiteManager().getCustomFileIds(user.getGid()));
    }

    /**
     * A successful HTTP result is pushed into the SQLite manager's cache before it is returned, so
     * later findUserInfo calls see it.
     */
    private UserInfo doGetUserDetail(long gid) {
        UserInfo userInfo = modelMgr.getDataManager().getOrgDataHttpManager().getUserDetail(gid);
        if (userInfo != null) {
            modelMgr.getDataManager().getOrgDataSQLiteManager().pushCache(userInfo);
        }
        return userInfo;
    }

    /**
     * Returns at once. It gives the cached name when one exists, otherwise the localized
     * R.string.org text. On a cache miss it also starts a background fetch and posts
     * kGetEnterpriseName with the name once it arrives, so callers that want the real name must
     * listen for that event.
     */
    @Override
    public String getEnterpriseName() {
        final String ret = modelMgr.getDataManager().getOrgACacheDataManager().getEnterpriseName();
        if (StringUtils.isEmptyOrNull(ret)) {
            TaskManager.getGlobalExecutor().post(new Task() {
                @Override
                public void run() throws Exception {
                    String enterpriseName = modelMgr.getDataManager().getOrgDataHttpManager().getEnterpriseName();
                    if (!StringUtils.isEmptyOrNull(enterpriseName)) {
                        modelMgr.getDataManager().getOrgACacheDataManager().setEnterpriseName(enterpriseName);
                        modelMgr.getDataManager().getOrgACacheDataManager().setEnterpriseLastUpdatedAt(System.currentTimeMillis());
                        NotificationCenter.post("kGetEnterpriseName", enterpriseName);
                    }
                }
            });
        }
        return StringUtils.isEmptyOrNull(ret) ? LanguageUtil.getString(R.string.org) : ret;
    }

    /**
     * Maps one user object from the expand response. fastjson's getLongValue and getIntValue give
     * 0 for a missing key, while getString gives null, so an entry without "gid" becomes gid 0.
     */
    private UserInfo getUserInfo(JSONObject json) {
        UserInfo user = new UserInfo();
        user.setGid(json.getLongValue("gid"));
        user.setPhone(json.getString("phone"));
        user.setGender(json.getIntValue("gender"));
        user.setChsName(json.getString("chsName"));
        user.setAccount(json.getString("account"));
        user.setEngName(json.getString("engName"));
        user.setEmail(json.getString("email"));
        user.setMobile(json.getString("mobile"));
        return user;
    }

    /**
     * Maps one department from the expand response. "pid" is read with getIntValue, so the parent
     * id goes through int before it is stored.
     */
    private OrgDeptInfo getDeptInfo(JSONObject dept) {
        OrgDeptInfo deptInfo = new OrgDeptInfo();
        deptInfo.setDeptId(dept.getLongValue("id"));
        deptInfo.setSortId(dept.getIntValue("sortId"));
        deptInfo.setParentId(dept.getIntValue("pid"));
        deptInfo.setDeptName(dept.getString("name"));
        return deptInfo;
    }

    /**
     * Turns the response's relation array into membership rows, all tied to the expanded
     * department's deptId. A null array yields an empty list, which the caller treats as "no
     * members".
     */
    private List<OrgDeptUserInfo> positionInfoFromJson(JSONArray relation, long deptId) {
        List<OrgDeptUserInfo> list = new ArrayList<>();
        if (relation == null)
            return list;
        for (int i = 0; i < relation.size(); i++) {
            OrgDeptUserInfo deptUserInfo = new OrgDeptUserInfo();
            deptUserInfo.setDeptId(deptId);
            JSONObject rel = relation.getJSONObject(i);
            deptUserInfo.setGid(rel.getLongValue("gid"));
            deptUserInfo.setPosition(rel.getString("position"));
            deptUserInfo.setPosWeight(rel.getIntValue("weight"));
            deptUserInfo.setSortId(rel.getIntValue("sortId"));
            list.add(deptUserInfo);
        }
        return list;
    }

    /**
     * Siblings are the children of the department's parent, so the list includes the department
     * itself. The list is built on the global executor, sorted by name ignoring case, and handed
     * to the callback on the main thread.
     */
    @Override
    public void findBrotherUIDepartmentList(final int entId, final long deptId, final TaskCallback<List<UIDepartmentInfo>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                OrgDeptInfo parent = getDeptById(entId, deptId);
                // getUIDepartmentInfosBy returns cached node objects where they exist, so the sort
                // only reorders this new list and leaves the shared nodes' children unchanged.
                final ArrayList<UIDepartmentInfo> uiDepartmentInfos = getUIDepartmentInfosBy(entId, parent.getParentId());
                Collections.sort(uiDepartmentInfos, new Comparator<UIDepartmentInfo>() {
                    @Override
                    public int compare(UIDepartmentInfo lhs, UIDepartmentInfo rhs) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                });
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        if (callback != null) {
                            callback.onFinished(uiDepartmentInfos);
                        }
                    }
                });
            }
        });
    }

    /**
     * Double-checked creation: a first unsynchronized read, then a second read under the deptMap
     * lock, so two threads asking for a new entId end up sharing one inner map.
     */
    private LongSparseArray<UIDepartmentInfo> getEntMap(int entId) {
        LongSparseArray<UIDepartmentInfo> result = deptMap.get(entId);
        if (result == null) {
            synchronized (deptMap) {
                result = deptMap.get(entId);
                if (result == null) {
                    result = new LongSparseArray<>();
                    deptMap.put(entId, result);
                }
            }
        }
        return result;
    }

    /**
     * Writes under the deptMap lock and replaces any earlier object for the same (entId, deptId).
     * Holders of the old object keep a copy that is no longer cached. Null input is ignored.
     */
    private void pushCache(UIDepartmentInfo uiDepartmentInfo) {
        if (uiDepartmentInfo == null) {
            return;
        }
        synchronized (deptMap) {
            getEntMap(uiDepartmentInfo.getEntId()).put(uiDepartmentInfo.getDeptId(), uiDepartmentInfo);
        }
    }

    /**
     * Prefers the node found inside the enterprise's root tree (cached key 0L whose own id is 0),
     * so the caller gets the instance attached to that tree. Otherwise it falls back to the flat
     * per-enterprise cache. It returns null when neither holds the department.
     */
    @Override
    public UIDepartmentInfo getUIDepartmentInfoFromMem(int entId, long deptId) {
        UIDepartmentInfo ret = null;
        UIDepartmentInfo departmentInfo = getEntMap(entId).get(0L);
        if (departmentInfo != null && departmentInfo.getDeptId() == 0) {
            ret = departmentInfo.findDepartment(deptId);
        }
        if (ret == null) {
            ret = getEntMap(entId).get(deptId);
        }
        return ret;
    }

    /**
     * Builds a node from memory or from the database without touching the network. When the
     * database has no such department either, an empty node carrying only deptId and entId is
     * used. The node is filled from local data, adjusted by UIModel and cached before it is
     * returned.
     */
    private UIDepartmentInfo findOrgTreeByNative(final int entId, final long deptId) {
        UIDepartmentInfo uiDepartmentInfo = getUIDepartmentInfoFromMem(entId, deptId);
        if (uiDepartmentInfo == null) {
            OrgDeptInfo dept = getDeptById(entId, deptId);
            if (dept == null) {
                uiDepartmentInfo = new UIDepartmentInfo();
                uiDepartmentInfo.setDeptId(deptId);
                uiDepartmentInfo.setEntId(entId);
            } else {
                uiDepartmentInfo = UIDepartmentInfo.Companion.create(entId, dept);
            }
        }
        // Depth starts at 0 and the recursion stops once depth exceeds 2. The node, its children
        // and its grandchildren are filled, and great-grandchildren are left empty.
        buildUIDepartmentInfo(uiDepartmentInfo, 0);
        UIModel.removeUsersToUndefineIfNeeded(uiDepartmentInfo);
        pushCache(uiDepartmentInfo);
        return uiDepartmentInfo;
    }

    /**
     * buildNext true means the node and then each of its direct children are expanded over HTTP.
     * The node is cached afterwards whatever the result.
     */
    private boolean updateUIDepartmentInfo(String requestId, UIDepartmentInfo uiDepartmentInfo) {
        boolean ret = updateUIDepartmentInfo(requestId, uiDepartmentInfo, true);
        pushCache(uiDepartmentInfo);
        return ret;
    }

    /**
     * Re-sorts every cached node on the main executor, so the sort does not run at the same moment
     * as main-thread readers of the node lists. The preference-changed notification is posted
     * after all nodes are done.
     */
    @Override
    protected void sortAll(final boolean contactShowChanged, final boolean sortRuleChanged) {
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                for (int i = 0; i < deptMap.size(); ++i) {
                    LongSparseArray<UIDepartmentInfo> entMap = deptMap.valueAt(i);
                    for (int j = 0; j < entMap.size(); ++j) {
                        UIDepartmentInfo item = entMap.valueAt(j);
                        UIModel.sortByUIDepartmentInfo(item, contactShowChanged, sortRuleChanged);
                    }
                }
                NotificationCenter.post("NOTIFICATION_SET_ORG_SORT_PREFERENCE");
            }
        });
    }

    /**
     * Throttled single-level refresh for a node the UI is expanding. It runs on the findOrgTree
     * queue, fetches only this node (buildNext false) and records the refresh time only on
     * success, so a failed attempt is retried on the next call.
     */
    @Override
    public void checkDepartmentForExpandNode(final UIDepartmentInfo uiDepartmentInfo) {
        findOrgTree.post(new Task() {
            @Override
            public void run() throws Exception {
                if (uiDepartmentInfo == null) {
                    return;
                }
                if (Logger.DEBUG) {
                    Logger.debug("checkDepartmentForExpandNode:" + uiDepartmentInfo.getUserSize() + "," + uiDepartmentInfo.getDepartmentSize());
                }
                // Example: entId 3 and deptId 42 give 3 * 1E9 = 3.0E9, cast to 3000000000, plus 42
                // = 3000000042. Keys stay distinct while deptId is below 1E9.
                long key = (long) (uiDepartmentInfo.getEntId() * 1E9) + uiDepartmentInfo.getDeptId();
                Long lastTm = expandTimeMap.get(key);
                if (lastTm == null) {
                    lastTm = 0L;
                }
                // 180000 ms is 3 minutes. An empty node is refreshed regardless of when it was
                // last fetched, so a department loaded with no content is re-requested at once.
                if (lastTm + 180000L < System.currentTimeMillis() || !uiDepartmentInfo.hasUserOrDepartment()) {
                    boolean isOK = updateUIDepartmentInfo(null, uiDepartmentInfo, false);
                    if (!isOK)
                        return;
                    expandTimeMap.put(key, System.currentTimeMillis());
                    // The event carries entId, parent id and dept id, so listeners can redraw just
                    // that part of the tree.
                    NotificationCenter.post("kCheckUIDepartmentInfoWithUpdate", uiDepartmentInfo.getEntId(), uiDepartmentInfo.getParentId(), uiDepartmentInfo.getDeptId());
                }
            }
        });
    }

    /**
     * Builds the tree locally and announces it when network is false. It then expands over HTTP
     * when network is true, or when the local node has no users and no sub-departments.
     */
    @Override
    public void findOrgTree(final int entId, final long deptId, final boolean network) {
        findOrgTree.post(new Task() {
            @Override
            public void run() throws Exception {
                final UIDepartmentInfo uiDepartmentInfo = findOrgTreeByNative(entId, deptId);
                if (!network)
                    NotificationCenter.post("kBuildUIDepartmentInfoSuccess", entId, uiDepartmentInfo);
                // && binds tighter than ||, so this reads: network, or (no departments and no
                // users).
                if (network || uiDepartmentInfo.getDepartmentSize() == 0 && uiDepartmentInfo.getUserSize() == 0) {
                    String requestId = UUID.randomUUID().toString();
                    boolean totalOK = updateUIDepartmentInfo(requestId, uiDepartmentInfo);
                    // Nothing is posted after the HTTP step when the node is still empty. A failed
                    // expansion of an empty node is therefore silent, while a non-empty node gets
                    // kBuildUIDepartmentInfoSuccess again (local mode) or
                    // kExpandUIDepartmentInfoSuccess with the overall result and the recorded
                    // error code (network mode).
                    if (uiDepartmentInfo.hasUserOrDepartment()) {
                        if (!network)
                            NotificationCenter.post("kBuildUIDepartmentInfoSuccess", entId, uiDepartmentInfo);
                        if (network && uiDepartmentInfo.hasUserOrDepartment()) {
                            NotificationCenter.post("kExpandUIDepartmentInfoSuccess", entId, uiDepartmentInfo, totalOK, modelMgr.getErrorCode(requestId));
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs the same steps and posts the same events as findOrgTree: a local build, an announcement
     * when network is false, and an HTTP expansion of the node and its direct children when
     * network is true or the node is empty.
     */
    @Override
    public void findOrgDeptTree(final int entId, final long deptId, final boolean network) {
        findOrgTree.post(new Task() {
            @Override
            public void run() throws Exception {
                final UIDepartmentInfo uiDepartmentInfo = findOrgTreeByNative(entId, deptId);
                if (!network)
                    NotificationCenter.post("kBuildUIDepartmentInfoSuccess", entId, uiDepartmentInfo);
                if (network || uiDepartmentInfo.getDepartmentSize() == 0 && uiDepartmentInfo.getUserSize() == 0) {
                    String requestId = UUID.randomUUID().toString();
                    boolean totalOK = updateUIDepartmentInfo(requestId, uiDepartmentInfo);
                    if (uiDepartmentInfo.hasUserOrDepartment()) {
                        if (!network)
                            NotificationCenter.post("kBuildUIDepartmentInfoSuccess", entId, uiDepartmentInfo);
                        if (network && uiDepartmentInfo.hasUserOrDepartment()) {
                            NotificationCenter.post("kExpandUIDepartmentInfoSuccess", entId, uiDepartmentInfo, totalOK, modelMgr.getErrorCode(requestId));
                        }
                    }
                }
            }
        });
    }

    /**
     * Persists one expanded node. Members stored locally under the department whose gid is absent
     * from the response are re-fetched by id, and any that come back deleted are marked. The
     * node's users, sub-departments and memberships are then saved. Both writes are queued on the
     * org DB update executor, the deletion first.
     */
    private void saveNodeInfo(final int entId, final long deptId, final Map<Long, UserInfo> userInfos, final List<OrgDeptInfo> childrenDeptList, final List<OrgDeptUserInfo> orgDeptUsers) {
        List<OrgDeptUserInfo> orgList = modelMgr.getDataManager().getOrgDataSQLiteManager().getChildrenUsersByDeptId(entId, deptId);
        List<Long> toBeFetchedUsers = new ArrayList<>();
        // Example: the local rows hold gids 1, 2 and 3 and the response has users 1 and 3, so only
        // gid 2 is fetched. If it is marked deleted, signUserDeleted receives [2].
        for (OrgDeptUserInfo deptUserInfo : orgList) {
            if (!userInfos.containsKey(deptUserInfo.getGid())) {
                toBeFetchedUsers.add(deptUserInfo.getGid());
            }
        }
        List<UserInfo> fetchedUsers = modelMgr.getDataManager().getOrgDataHttpManager().getUserInfoFromHttpByIds(toBeFetchedUsers);
        final List<LocalUser> deleteUsers = new ArrayList<>();
        final List<Long> deleteGids = new ArrayList<>();
        final List<Long> gids = new ArrayList<>();
        for (UserInfo userInfo : fetchedUsers) {
            if (userInfo.isDeleted()) {
                // Deleted users that are LocalUser instances are rewritten locally. For other
                // deleted users only the gid is recorded in the ACache deleted list. Every deleted
                // gid is flagged in SQLite either way.
                if (userInfo instanceof LocalUser) {
                    deleteUsers.add((LocalUser) userInfo);
                } else {
                    gids.add(userInfo.getGid());
                }
                deleteGids.add(userInfo.getGid());
            }
        }
        if (deleteGids.size() > 0) {
            modelMgr.getDataManager().getOrgDBUpdateExecutor().post(new Task() {
                @Override
                public void run() throws Exception {
                    modelMgr.getDataManager().getOrgDataSQLiteManager().signUserDeleted(deleteGids);
                    modelMgr.getDataManager().getOrgDataSQLiteManager().saveOrUpdateToLocal(deleteUsers);
                    modelMgr.getDataManager().getOrgACacheDataManager().addDeletedUserId(gids);
                }
            });
        }
        modelMgr.getDataManager().getOrgDBUpdateExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                Logger.info("save node begin: " + entId + "," + deptId);
                modelMgr.getDataManager().getOrgDataSQLiteManager().saveNode(entId, userInfos, childrenDeptList, orgDeptUsers);
                Logger.info("save node end" + entId + "," + deptId);
            }
        });
    }

    /**
     * Collects member gids of the department and of every descendant by recursing over the entId 0
     * tables. The list is not de-duplicated: a user placed in two sub-departments appears twice.
     * The recursion depth equals the depth of the subtree.
     */
    @Override
    protected List<Long> getAllMemberByDeptId(long deptId) {
        List<Long> ret = new ArrayList<>();
        List<OrgDeptUserInfo> orgList = modelMgr.getDataManager().getOrgDataSQLiteManager().getChildrenUsersByDeptId(0, deptId);
        for (OrgDeptUserInfo item : orgList) {
            ret.add(item.getGid());
        }
        List<OrgDeptInfo> deptInfos = modelMgr.getDataManager().getOrgDataSQLiteManager().getChildrenDeptByParentId(0, deptId);
        for (OrgDeptInfo item : deptInfos) {
            ret.addAll(getAllMemberByDeptId(item.getDeptId()));
        }
        return ret;
    }

    /**
     * Reads straight from SQLite and can return null for an unknown department;
     * findOrgTreeByNative handles that by building an empty node.
     */
    @Override
    public OrgDeptInfo getDeptById(int entId, long deptId) {
        OrgDeptInfo orgDeptInfo = modelMgr.getDataManager().getOrgDataSQLiteManager().getOrgDeptInfoById(entId, deptId);
        return orgDeptInfo;
    }

    @Override
    public List<OrgDeptUserInfo> getOrgDeptUserInfosByGid(final long gid) {
        // Returns every membership row of the user, one per department the user belongs to.
        List<OrgDeptUserInfo> ret = modelMgr.getDataManager().getOrgDataSQLiteManager().getDeptUserInfosByGid(gid);
        return ret;
    }

    @Override
    public UserInfo findUserInfo(long gid) {
        // Passes false as fromOnly. getUserDetail and the profile update paths call the
        // two-argument form with true instead.
        return findUserInfo(gid, false);
    }

    @Override
    protected UserInfo findUserInfo(long gid, boolean fromOnly) {
        return modelMgr.getDataManager().getOrgDataSQLiteManager().findUserInfo(gid, fromOnly);
    }

    @Override
    public List<UserInfo> findUserInfo(List<Long> gids) {
        // The list form passes true as the second argument to the SQLite lookup.
        return modelMgr.getDataManager().getOrgDataSQLiteManager().findUserInfo(gids, true);
    }

    @Override
    public UserInfo findUserInfoByAccount(String account) {
        return modelMgr.getDataManager().getOrgDataSQLiteManager().findUserInfoByAccount(account);
    }

    /**
     * With a null id the latest file id is asked from the server using the cached version. The
     * version 1L given here is not used on that path, because newVer is then taken from the cache.
     */
    @Override
    public void syncAndSwitchOrg() {
        syncAndSwitchOrg(null, 1L);
    }

    /**
     * Full sync. It resolves the target org file id, returns early when that file is already in
     * use, and otherwise downloads the file under the next version's database name and encrypts it
     * with the account's key. It then switches to it on the org DB executor and, on success,
     * records the new id and version and reloads the in-memory caches.
     */
    @Override
    public void syncAndSwitchOrg(final String id, final long ver) {
        if (syncAndSwitchOrg) {  //已在同步中，忽略本次请求
            return;
        }
        // The flag is set before posting, so calls arriving while the task is queued are also
        // ignored.
        syncAndSwitchOrg = true;
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                Pair<String, Long> chacheOrgId = modelMgr.getDataManager().getOrgACacheDataManager().getOrgFileIdAndVersion();
                // Example: the cache holds ("abc", 7) and id is null, so the server is asked using
                // version 7 and newVer stays 7. With id "xyz" and ver 9, the server is not asked
                // and newVer is 9.
                final String newOrgFileId = (id == null) ? modelMgr.getDataManager().getOrgDataHttpManager().getLatestOrgFileId(chacheOrgId.second) : id;
                long newVer = (id == null) ? chacheOrgId.second : ver;
                // An empty or null file id counts as failure and clears the guard flag through
                // onSyncAndSwitchOrgResult.
                if (StringUtils.isEmptyOrNull(newOrgFileId)) {
                    onSyncAndSwitchOrgResult(false);
                    return;
                }
                OrgDataSQLiteManager sqliteMgr = modelMgr.getDataManager().getOrgDataSQLiteManager();
                String orgName = FileUtils.combineFilePath(Utils.getDatabaseDir(modelMgr.getYdAccountInfo()), sqliteMgr.getDbName());
                // No download is needed only when the ids match and the current database file
                // exists on disk. A matching id with a missing file falls through to a fresh
                // download.
                if (newOrgFileId.equals(chacheOrgId.first) && FileUtils.isFileExists(orgName)) {
                    onSyncAndSwitchOrgResult(true);
                    return;
                }
                long oldVersion = sqliteMgr.getOrgDbDownloadVersion();
                // The new file is named for the next version (current download version + 1), so it
                // does not collide with the database in use. switchOrg receives that same version
                // number.
                final String dbName = sqliteMgr.getDbName(oldVersion + 1);
                final String tempDBLocalPath = FileUtils.combineFilePath(FileUtils.INTERNAL_FILE_PATH, dbName);
                FileUtils.mkdirs(FileUtils.INTERNAL_FILE_PATH);

                // The flag is set before the download starts, so even a failed download leaves
                // later kOrgSyncFinished events reporting a full sync.
                mIsFullSync = true;
                if (!modelMgr.getDataManager().getOrgDataHttpManager().downloadOrgFile(newOrgFileId, tempDBLocalPath)) {
                    onSyncAndSwitchOrgResult(false);
                    return;
                }
                // The downloaded file is encrypted in place under INTERNAL_FILE_PATH with the
                // account's DaoConfig key before the switch. If encryption fails, the org is not
                // switched.
                if (!DBMigrationModel.encryptDatabase(FileUtils.INTERNAL_FILE_PATH, dbName,
                        DbUtils.DaoConfig.getKey(modelMgr.getYdAccountInfo()))) {
                    onSyncAndSwitchOrgResult(false);
                    return;
                }
                // The switch runs on the org DB update executor like every other org write, and
                // task.get blocks this background thread until it has run, so its result decides
                // whether the new file id is recorded.
                OperationTask task = new OperationTask<>(new YDCallable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return modelMgr.getDataManager().getOrgDataSQLiteManager().switchOrg(tempDBLocalPath, oldVersion + 1);
                    }
                });
                modelMgr.getDataManager().getOrgDBUpdateExecutor().post(task);
                Boolean ret = (Boolean) task.get();
                // A null or false result is treated as failure and the cached file id is left
                // unchanged. On success the id is stored before the result is announced and the
                // caches are reloaded.
                if (ret != null && ret) {
                    modelMgr.getDataManager().getOrgACacheDataManager().setOrgFileId(newOrgFileId, newVer);
                    onSyncAndSwitchOrgResult(true);
                    updateOrgToMem();
                } else {
                    onSyncAndSwitchOrgResult(false);
                }
            }
        });
    }

    /**
     * Clears the in-flight guard before posting, so a listener reacting to kSynOrgAndSwitch can
     * start a new sync right away.
     */
    private void onSyncAndSwitchOrgResult(final boolean success) {
        syncAndSwitchOrg = false;
        NotificationCenter.post("kSynOrgAndSwitch", success);
    }

    private void notifyOrgSynCompleted(boolean isSuccess) {
        // Marking the org as in memory here means didLoginSuccess will not reload it on a later
        // login.
        isOrgInMem = true;
        //传递是否全量同步及结果
        NotificationCenter.post("kOrgSyncFinished", mIsFullSync, isSuccess);
    }

    /**
     * Sends one custom attribute as a Base64 JSON array. On error code 0 it updates the stored
     * custom fields for the signed-in user. It then re-posts that user's details whatever the
     * outcome and hands the error code to the callback on the main thread.
     */
    @Override
    public void updateUserInfoForCustom(final String key, final String name, final String value, final TaskCallback<Integer> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                JSONObject object = new JSONObject();
                object.put("key", key);
                object.put("value", value);

                JSONArray array = new JSONArray();
                array.add(object);
                // Example: key "k1" with value "v" gives [{"key":"k1","value":"v"}], which is
                // Base64-encoded. NO_WRAP keeps the output on one line with no trailing newline.
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                String customAttr = new String(Base64.encode(array.toJSONString().getBytes(), Base64.NO_WRAP));

                JSONObject req = new JSONObject();
                req.put("gid", modelMgr.getYdAccountInfo().getGid());
                req.put("customAttr", customAttr);

                final Integer errorCode = modelMgr.getDataManager().getOrgDataHttpManager().updateUserInfo(req);
                if (errorCode == 0) {
                    // The local copy changes only after the server accepts the update, so a failed
                    // request leaves the stored fields as they were.
                    JSONArray customFilesArray = updateCustomFields(key, name, value);
                    modelMgr.getDataManager().getOrgDataSQLiteManager().saveCustomFileIds(modelMgr.getYdAccountInfo().getGid(), customFilesArray.toJSONString());
                }
                UserInfo user = findUserInfo(modelMgr.getYdAccountInfo().getGid(), true);
                notifyUserDetail(user);
                if (callback != null) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onFinished(errorCode);
                        }
                    });
                }
            }
        });

    }

    /**
     * Sends a profile update. On error code 0 it copies the submitted fields into the saved
     * AccountInfo on the main thread and clears the watermark. It then re-reads and re-saves the
     * user record in the background, posts the relevant notifications and finally calls back on
     * the main thread. A non-zero code goes straight to the callback.
     */
    @Override
    public void updateUserInfo(final JSONObject updateJson, final TaskCallback<Integer> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                final Integer errorCode = modelMgr.getDataManager().getOrgDataHttpManager().updateUserInfo(updateJson);
                if (callback != null) {
                    TaskManager.getMainExecutor().post(new Task() {

                        @Override
                        public void run() throws Exception {
                            if (errorCode == 0) {
                                AccountInfo accountInfo = ApiWrapper.getInstance().getLastAccountInfo();
                                // The "name" key is stored as the Chinese name (SetChsName). Keys
                                // absent from the request leave the account fields unchanged.
                                if (updateJson.getString("name") != null) {
                                    accountInfo.SetChsName(updateJson.getString("name"));
                                }
                                if (updateJson.getString("mobile") != null) {
                                    accountInfo.SetMobile(updateJson.getString("mobile"));
                                }
                                if (updateJson.getString("phone") != null) {
                                    accountInfo.SetPhone(updateJson.getString("phone"));
                                }
                                if (updateJson.getString("email") != null) {
                                    accountInfo.SetEmail(updateJson.getString("email"));
                                }
                                // getInteger returns null for an absent key, which separates "not
                                // sent" from an explicit gender of 0.
                                if (updateJson.getInteger("gender") != null) {
                                    accountInfo.SetGender(updateJson.getIntValue("gender"));
                                }
                                ApiWrapper.getInstance().saveAccountInfo();
                                // After saving, the model's account info is reloaded from
                                // LoginModel so it reflects the values just written.
                                modelMgr.setYdAccountInfo(LoginModel.getInstance().getAccountInfo());
                                ImagePresenter.WaterMarker = null;//清空水印

                                TaskManager.getGlobalExecutor().post(new Task() {

                                    @Override
                                    public void run() throws Exception {
                                        final UserInfo userInfo = findUserInfo(modelMgr.getYdAccountInfo().getGid(), true);
                                        final List<UserInfo> list = new ArrayList<>();
                                        list.add(userInfo);
                                        // The write of the user record is queued on the org DB
                                        // executor, while cover updates the in-memory copy right
                                        // away, so notifyUserDetail below reads the covered
                                        // object.
                                        modelMgr.getDataManager().getOrgDBUpdateExecutor().post(new Task() {
                                            @Override
                                            public void run() throws Exception {
                                                modelMgr.getDataManager().getOrgDataSQLiteManager().saveOrUpdate(list);
                                            }
                                        });
                                        modelMgr.getDataManager().getOrgDataSQLiteManager().cover(userInfo);
                                        notifyUserDetail(userInfo);
                                        // NOTIFICATION_MY_INFO_CHANGED follows a name change and
                                        // the position notification follows a "posInfo" change.
                                        // Both are posted from this background thread.
                                        if (updateJson.getString("name") != null) {
                                            NotificationCenter.post("NOTIFICATION_MY_INFO_CHANGED");
                                        }
                                        if (updateJson.getString("posInfo") != null) {
                                            NotificationCenter.post("NOTIFICATION_MY_INFO_POSITION_CHANGED");
                                        }
                                        TaskManager.getMainExecutor().post(new Task() {

                                            @Override
                                            public void run() throws Exception {
                                                callback.onFinished(errorCode);
                                            }
                                        });
                                    }
                                });


                            } else {
                                callback.onFinished(errorCode);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Merges one custom field into the user's stored list. The first entry with the same key is
     * removed and the new {key, name, value} is appended at the end. Example: [{a},{b},{c}]
     * updated for key b gives [{a},{c},{b'}]. A null stored list starts as an empty array.
     */
    private JSONArray updateCustomFields(String key, String name, String value) {
        JSONArray customFileIds = modelMgr.getDataManager().getOrgDataSQLiteManager().getCustomFileIds(modelMgr.getYdAccountInfo().getGid());
        if (customFileIds == null) {
            customFileIds = new JSONArray();
        }
        JSONObject custom = new JSONObject();
        custom.put("key", key);
        custom.put("name", name);
        custom.put("value", value);

        for (int i = 0; i < customFileIds.size(); i++) {
            JSONObject element = customFileIds.getJSONObject(i);
            if (key.equals(element.getString("key"))) {
                customFileIds.remove(i);
                break;
            }
        }
        customFileIds.add(custom);
        return customFileIds;
    }

    /**
     * Runs the password change in the background and passes the server's error code to the
     * callback on the main thread. No local state is changed here.
     */
    @Override
    public void modifyPassword(final long gid, final String oldPassword, final String newPassword, final TaskCallback<Integer> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                final Integer errorCode = modelMgr.getDataManager().getOrgDataHttpManager().modifyPassword(gid, oldPassword, newPassword);
                if (callback != null) {
                    TaskManager.getMainExecutor().post(new Task() {

                        @Override
                        public void run() throws Exception {
                            callback.onFinished(errorCode);
                        }
                    });
                }
            }
        });
    }

    /**
     * Last successfully pulled RcaInfo list. It is replaced as a whole by pullRcaList, and a
     * failed pull keeps the previous contents.
     */
    private List<RcaInfo> list = new ArrayList<>();

    /**
     * Returns true only when the HTTP pull produced a list. An empty but non-null list still
     * counts as success and replaces the cache.
     */
    private boolean pullRcaList() {
        final List<RcaInfo> rcaInfos = modelMgr.getDataManager().getOrgDataHttpManager().pullRcaList();
        if (rcaInfos != null) {
            list = rcaInfos;
        }
        return rcaInfos != null;
    }

    @Override
    public void updateRcaList() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // The update notification is posted only on a successful pull.
                if (pullRcaList()) {
                    NotificationCenter.post("NOTIFICATION_RACLIST_UPDATED");
                }
            }
        });
    }

    /**
     * Pulls only when the cached list is empty. The callback receives the cached list on the main
     * thread, which stays empty if that pull failed.
     */
    @Override
    public void getRcaInfoList(final TaskCallback<List<RcaInfo>> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                if (list.size() == 0) {
                    pullRcaList();
                }
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        if (callback != null) {
                            callback.onFinished(list);
                        }
                    }
                });
            }
        });
    }

    @Override
    public RcaInfo getRcaInfo(int entId) {
        return _getRcaInfo(entId, false);
    }

    /**
     * With restore true and an empty cache, the list is pulled first. The lookup is a linear scan
     * by entId. When no entry matches, a synthetic RcaInfo is returned instead of null: entId 0 is
     * named with getEnterpriseName (which may start a background fetch), and any other id gets the
     * R.string.interconnection_ent text.
     */
    public RcaInfo _getRcaInfo(int entId, boolean restore) {
        if (restore && list.size() == 0) {
            pullRcaList();
        }
        RcaInfo found = null;
        for (RcaInfo info : list) {
            if (info.getEntId() == entId) {
                found = info;
                break;
            }
        }
        if (found == null) {
            found = new RcaInfo();
            found.setEntId(entId);
            if (entId == 0) {
                found.setName(getEnterpriseName());
            } else {
                found.setName(LanguageUtil.getString(R.string.interconnection_ent));
            }
        }
        return found;
    }

    /**
     * Runs _getRcaInfo in the background because restoreList may trigger an HTTP pull, then
     * delivers the result on the main thread.
     */
    @Override
    public void getRcaInfo(final int entId, final boolean restoreList, final TaskCallback<RcaInfo> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                final RcaInfo result = _getRcaInfo(entId, restoreList);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        if (callback != null) {
                            callback.onFinished(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fills a node from local data down to three levels. Users and sub-departments are loaded only
     * when the node's list is still empty, so content already fetched over HTTP is kept. The
     * recursion then descends into whatever sub-departments the node holds.
     */
    @Override
    protected void buildUIDepartmentInfo(final UIDepartmentInfo uiDepartmentInfo, int deep) {
        if (deep > 2) {
            return;
        }
        // Nodes whose deptId is -1000 are not filled from the database. updateUIDepartmentInfo
        // skips the same id.
        if (uiDepartmentInfo == null || uiDepartmentInfo.getDeptId() == -1000L) {
            return;
        }

        if (uiDepartmentInfo.getUserSize() == 0) {
            uiDepartmentInfo.setUsers(getUISimpleUserInfosBy(uiDepartmentInfo.getEntId(), uiDepartmentInfo.getDeptId()));
        }
        if (uiDepartmentInfo.getDepartmentSize() == 0) {
            uiDepartmentInfo.setDepartments(getUIDepartmentInfosBy(uiDepartmentInfo.getEntId(), uiDepartmentInfo.getDeptId()));
        }
        if (uiDepartmentInfo.getDepartments() != null) {
            for (int i = 0; i < uiDepartmentInfo.getDepartments().size(); ++i) {
                buildUIDepartmentInfo(uiDepartmentInfo.getDepartments().get(i), deep + 1);
            }
        }
    }

    /**
     * Builds each requested department by queuing findOrgTreeByNative for enterprise 0 on the
     * findOrgTree queue and blocking on its result, so the departments are built one after
     * another. Null results are dropped and the rest are sorted by name, case-sensitive, unlike
     * findBrotherUIDepartmentList.
     */
    @Override
    public ArrayList<UIDepartmentInfo> findUIDepartmentList(final int entId, final List<Long> deptList) {
        ArrayList<UIDepartmentInfo> result = new ArrayList<>();
        for (final Long aLong : deptList) {
            OperationTask<UIDepartmentInfo> task = new OperationTask<>(new YDCallable<UIDepartmentInfo>() {
                @Override
                public UIDepartmentInfo call() throws Exception {
                    return findOrgTreeByNative(0, aLong);
                }
            });
            findOrgTree.post(task);
            UIDepartmentInfo uiDepartmentInfo = task.get();
            if (uiDepartmentInfo == null) {
                continue;
            }
            result.add(task.get());
        }
        Collections.sort(result, new Comparator<UIDepartmentInfo>() {
            @Override
            public int compare(UIDepartmentInfo lhs, UIDepartmentInfo rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        return result;
    }

    /**
     * Reads the department's membership rows, loads all member UserInfo records in one map lookup
     * and builds a UI entry for each member that exists and is not deleted, tagged with the
     * member's current state index. The result is sorted with Utils.sortUISimpleUserInfo. A null
     * relation list yields an empty result.
     */
    private ArrayList<UISimpleUserInfo> getUISimpleUserInfosBy(int entId, final long parentDeptId) {
        ArrayList<UISimpleUserInfo> ret = new ArrayList<>();
        List<Long> userIds = new ArrayList<>();
        List<OrgDeptUserInfo> relation = modelMgr.getDataManager().getOrgDataSQLiteManager().getChildrenUsersByDeptId(entId, parentDeptId);
        if (relation == null) {
            return ret;
        }
        for (OrgDeptUserInfo user : relation) {
            userIds.add(user.getGid());
        }
        // Loading the users as one map avoids one query per member. Rows whose gid is missing from
        // the map are skipped below.
        LongSparseArray<UserInfo> userInfos = modelMgr.getDataManager().getOrgDataSQLiteManager().getUserInfosMapByGids(userIds, false);
        for (OrgDeptUserInfo info : relation) {
            UserInfo userInfo = userInfos.get(info.getGid());
            if (userInfo != null && !userInfo.isDeleted()) {
                UISimpleUserInfo uiSimpleUser = UISimpleUserInfo.Companion.create(parentDeptId, info, userInfo);
                uiSimpleUser.setStateIndex(modelMgr.getStateModel().getStateIndex(info.getGid()));
                ret.add(uiSimpleUser);
            }
        }
        Utils.sortUISimpleUserInfo(ret);
        return ret;
    }

    /**
     * The child-department query is posted to the org DB update executor and awaited, so it reads
     * after any queued org writes. Children already in the cache are reused so their loaded
     * content survives; new ones are created and cached. The list is sorted by UIDepartmentInfo's
     * natural order.
     */
    private ArrayList<UIDepartmentInfo> getUIDepartmentInfosBy(final int entId, final long parentDeptId) {
        ArrayList<UIDepartmentInfo> ret = new ArrayList<>();
        OperationTask<List<OrgDeptInfo>> task = new OperationTask<>(new YDCallable<List<OrgDeptInfo>>() {
            @Override
            public List<OrgDeptInfo> call() {
                return modelMgr.getDataManager().getOrgDataSQLiteManager().getChildrenDeptByParentId(entId, parentDeptId);
            }
        });
        modelMgr.getDataManager().getOrgDBUpdateExecutor().post(task);
        List<OrgDeptInfo> depts = task.get();
        if (depts != null) {
            for (OrgDeptInfo info : depts) {
                UIDepartmentInfo uiDepartmentInfo = getEntMap(entId).get(info.getDeptId());
                if (uiDepartmentInfo == null) {
                    uiDepartmentInfo = UIDepartmentInfo.Companion.create(entId, info);
                    pushCache(uiDepartmentInfo);
                }
                // entId is reassigned even on reused cached nodes, so each returned node carries
                // the entId it was requested under.
                uiDepartmentInfo.setEntId(entId);
                ret.add(uiDepartmentInfo);
            }
            Collections.sort(ret);
        }
        return ret;
    }

    /**
     * Expands one node over HTTP. With buildNext true it then expands each direct child one level,
     * stopping at the first failure and returning false. Grandchildren are not fetched, because
     * the children are expanded with buildNext false.
     */
    private boolean updateUIDepartmentInfo(String requestId, final UIDepartmentInfo uiDepartmentInfo, boolean buildNext) {
        // A -1000 node is reported as success without any request.
        if (uiDepartmentInfo.getDeptId() == -1000L) {
            return true;
        }
        boolean isOK = pullEntDepartments(requestId, uiDepartmentInfo);
        UIModel.removeUsersToUndefineIfNeeded(uiDepartmentInfo);
        if (isOK && buildNext && uiDepartmentInfo.getDepartments() != null) {
            for (int i = 0; i < uiDepartmentInfo.getDepartments().size(); ++i) {
                isOK = updateUIDepartmentInfo(requestId, uiDepartmentInfo.getDepartments().get(i), false);
                if (!isOK) {
                    return isOK;
                }
            }
        }
        return isOK;
    }

    /**
     * Expands one node over HTTP. An enterprise id above 0 sends entId and deptId at the top
     * level. Enterprise 0 wraps the account's orgId and the deptId in "req" and uses the
     * organization expand URL. A successful reply replaces the node's children and users and is
     * then persisted through saveNodeInfo.
     */
    private boolean pullEntDepartments(final String reqeustId, final UIDepartmentInfo uiDepartmentInfo) {
        JSONObject paramJson = new JSONObject();
        final Integer entId = uiDepartmentInfo.getEntId();
        if (entId > 0) {
            paramJson.put("entId", uiDepartmentInfo.getEntId());
            paramJson.put("deptId", uiDepartmentInfo.getDeptId());
        } else {//企业内部
            JSONObject req = new JSONObject();
            req.put("orgId", modelMgr.getYdAccountInfo().getOrgId());
            req.put("deptId", uiDepartmentInfo.getDeptId());
            paramJson.put("req", req);
        }
        return YDCipherHttp.post((entId != 0 ? YDURL.RCA.Expand : YDURL.Organization.Expand), paramJson.toJSONString(), new YDHttpCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse response) {
                // The reply is read from deptExpandAck, whose dept, user and relation arrays may
                // each be absent; a missing array counts as empty.
                JSONObject resp = response.getJsonResult().getJSONObject("deptExpandAck");
                JSONArray dept = resp.getJSONArray("dept");
                ArrayList<UIDepartmentInfo> departmentInfos = new ArrayList<>();
                List<OrgDeptInfo> deptInfos = new ArrayList<>();
                if (dept != null) {
                    for (int i = 0; i < dept.size(); ++i) {
                        JSONObject info = dept.getJSONObject(i);
                        OrgDeptInfo deptInfo = getDeptInfo(info);
                        deptInfos.add(deptInfo);

                        UIDepartmentInfo uiDepartmentInfo = UIDepartmentInfo.Companion.create(entId, deptInfo);
                        // Each returned child is cached as a new object, replacing any cached node
                        // for that id. Content previously loaded under the old child object is not
                        // carried over.
                        pushCache(uiDepartmentInfo);
                        departmentInfos.add(uiDepartmentInfo);
                    }
                }
                Collections.sort(departmentInfos);

                JSONArray user = resp.getJSONArray("user");
                List<UserInfo> userInfos = new ArrayList<>();
                if (user != null) {
                    for (int i = 0; i < user.size(); ++i) {
                        JSONObject userInfo = user.getJSONObject(i);
                        userInfos.add(getUserInfo(userInfo));
                    }
                }
                JSONArray relation = resp.getJSONArray("relation");
                // Memberships are tied to the node being expanded, not to the ids of the returned
                // child departments.
                List<OrgDeptUserInfo> orgDeptUserInfos = positionInfoFromJson(relation, uiDepartmentInfo.getDeptId());

                Map<Long, UserInfo> userInfoMap = new HashMap<>();
                for (UserInfo info : userInfos) {
                    userInfoMap.put(info.getGid(), info);
                }
                ArrayList<UISimpleUserInfo> simpleUserInfos = new ArrayList<>();
                // A relation whose user is missing from the user array or is marked deleted gets
                // no UI entry. The relation row itself is still passed to saveNodeInfo.
                for (OrgDeptUserInfo deptUserInfo : orgDeptUserInfos) {
                    //如果已经删除的不处理
                    UserInfo userInfo = userInfoMap.get(deptUserInfo.getGid());
                    if (userInfo == null || userInfo.isDeleted()) {
                        continue;
                    }
                    UISimpleUserInfo uiSimpleUser = UISimpleUserInfo.Companion.create(uiDepartmentInfo.getDeptId(), deptUserInfo, userInfo);
                    uiSimpleUser.setStateIndex(modelMgr.getStateModel().getStateIndex(deptUserInfo.getGid()));
                    simpleUserInfos.add(uiSimpleUser);
                }
                Utils.sortUISimpleUserInfo(simpleUserInfos);
                // Children and users are replaced wholesale with the server's view, which drops
                // any local entries the server no longer lists.
                uiDepartmentInfo.setDepartments(departmentInfos);
                uiDepartmentInfo.setUsers(simpleUserInfos);
                UIModel.removeUsersToUndefineIfNeeded(uiDepartmentInfo);
                // The save is queued on the DB executor, so the in-memory node is updated before
                // the database is.
                saveNodeInfo(entId, uiDepartmentInfo.getDeptId(), userInfoMap, deptInfos, orgDeptUserInfos);
                return true;
            }

            @Override
            public Boolean onFailure(YDHttpResponse response) {
                // The JSON status code is used when a JSON body came back, otherwise the transport
                // error code. It is stored only under a non-empty request id, so
                // checkDepartmentForExpandNode (null id) records nothing.
                int errorCode = (response.getJsonResult() != null) ? response.getJsonStatusCode():response.getErrorCode();
                if (!StringUtils.isEmptyOrNull(reqeustId)) {
                    modelMgr.setErrorCode(reqeustId, errorCode);
                }
                Logger.error("expand department encounter error, entId:" + String.valueOf(entId));
                return false;
            }
        });
    }

    /**
     * Treats the org database as downloaded when its t_search table exists. Any exception, such as
     * a database that cannot be opened, yields false.
     */
    @Override
    public boolean orgDbIsDownloaded() {
        boolean result = false;
        try {
            //查询数据库中是否有search表
            result = AppModel.getModelMgr().getDataManager().getOrgDataSQLiteManager().getOrgDbUtils().tableIsExist("t_search");
        } catch (Exception e) {
            //忽略异常，视为未下载
        }
        return result;
    }

    /**
     * Builds one entry per department the user belongs to, with the full path name, the job title
     * and the path's sort ids. An empty path marks the entry invalid and falls back to the row's
     * own department name, or "" when that is null. The enterprise id comes from
     * UserInfo.getEntId(gid), and the entries are sorted by UIUserDepartmentInfo's natural order.
     */
    @Override
    public List<UIUserDepartmentInfo> fetchFullDepartmentNameAndJob(long gid) {
        List<UIUserDepartmentInfo> departmentList = new ArrayList<>();
        List<OrgDeptUserInfo> deptUserList = this.getOrgDeptUserInfosByGid(gid);
        if (deptUserList != null && deptUserList.size() > 0) {
            for (OrgDeptUserInfo orgDeptUserInfo : deptUserList) {
                UIUserDepartmentInfo departmentInfo = new UIUserDepartmentInfo();
                Pair<ArrayList<Integer>, String> result = getFullDepartmentName(UserInfo.getEntId(gid), orgDeptUserInfo.getDeptId());
                if (StringUtils.isEmptyOrNull(result.second)) {
                    departmentInfo.setValid(false);
                    departmentInfo.setDepartmentFullName(orgDeptUserInfo.getDeptName() == null ? "" : orgDeptUserInfo.getDeptName());
                } else {
                    departmentInfo.setDepartmentFullName(result.second);
                }
                departmentInfo.setEntId(UserInfo.getEntId(gid));
                departmentInfo.setDeptId(orgDeptUserInfo.getDeptId());
                departmentInfo.setJob(orgDeptUserInfo.getPosition());
                departmentInfo.setSortLists(result.first);
                departmentList.add(departmentInfo);
            }
            Collections.sort(departmentList);
        }
        return departmentList;
    }

    /**
     * Joins the department chain from getParentListDeptInfos with "/", walking the list from its
     * last element to its first. Example: a list [A, B, C] gives "C/B/A", with the sort ids in
     * that same C, B, A order. An empty list gives "" and an empty sort list.
     */
    private Pair<ArrayList<Integer>, String> getFullDepartmentName(final int entId, final long deptId) {
        List<OrgDeptInfo> deptInfos = modelMgr.getDataManager().getOrgDataSQLiteManager().getParentListDeptInfos(entId, deptId);
        ArrayList<Integer> sortLists = new ArrayList<>();
        StringBuilder fullName = new StringBuilder();
        for (int i = deptInfos.size() - 1; i >= 0; --i) { //到最顶为止
            if (fullName.length() > 0) {
                fullName.append("/");
            }
            fullName.append(deptInfos.get(i).getDeptName());
            sortLists.add(deptInfos.get(i).getSortId());
        }
        return new Pair<ArrayList<Integer>, String>(sortLists, fullName.toString());
    }

    /**
     * Wraps one gid in a single-element list for the batch form.
     */
    private boolean updateSignature(long gid) {
        List<Long> list = new ArrayList<>(1);
        list.add(gid);
        return updateSignature(list);
    }

    /**
     * Pulls the signatures over HTTP, saves them on the other-DB executor and blocks for the
     * result. A null or empty pull returns false without touching the database, as does a null or
     * false save result.
     */
    private boolean updateSignature(List<Long> list) {
        final List sigList = modelMgr.getDataManager().getOrgDataHttpManager().pullSignatureList(list);
        if (sigList == null || sigList.isEmpty()) {
            return false;
        }
        OperationTask<Boolean> task = new OperationTask<>(new YDCallable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return modelMgr.getDataManager().getOrgDataSQLiteManager().saveSignature(sigList);
            }
        });
        modelMgr.getDataManager().getOtherDBUpdateExecutor().post(task);
        Boolean ret = (Boolean) task.get();
        return (ret != null && ret);
    }

    /**
     * Sends the new signature in the background. When the server returns code 0, the signature is
     * saved locally with the version the server returned. The code is then passed to the callback
     * on the main thread.
     */
    @Override
    public void modifySignature(final String signature, final TaskCallback<Integer> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                final Pair<Integer, Long> result = modelMgr.getDataManager().getOrgDataHttpManager().updateSignature(signature);
                if (result.first == 0) { // 保存网络上的签名
                    saveMySignature(signature, result.second);
                }
                if (callback != null) {
                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onFinished(result.first);
                        }
                    });
                }
            }
        });
    }

    /**
     * Writes the signature and version on the other-DB executor and waits for it.
     * NOTIFICATION_MY_INFO_CHANGED is posted whatever the save returned, and the return value
     * reports whether the save succeeded.
     */
    @Override
    protected boolean saveMySignature(final String signature, final long version) {
        OperationTask<Boolean> task = new OperationTask<>(new YDCallable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return modelMgr.getDataManager().getOrgDataSQLiteManager().updateMySignature(signature, version);
            }
        });
        modelMgr.getDataManager().getOtherDBUpdateExecutor().post(task);
        Boolean ret = (Boolean) task.get();
        NotificationCenter.post("NOTIFICATION_MY_INFO_CHANGED");
        return (ret != null && ret);
    }

    @Override
    public String getSignature(long gid) {
        // Reads only the locally stored signature; updateSignature is what refreshes it from the
        // server.
        return modelMgr.getDataManager().getOrgDataSQLiteManager().findSignature(gid);
    }

    /**
     * Fetches the given users over HTTP and merges their custom fields into matching members of
     * the cached node. It re-caches the node and then posts kFetchUserDetailInfoSuccess with the
     * enterprise id on the main thread.
     */
    @Override
    public void fetchUserInfosByHttp(final UIDepartmentNode uiDepartmentNode, final List<Long> gids) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                List<UserInfo> userInfos = modelMgr.getDataManager().getOrgDataHttpManager().getUserInfoFromHttpByIds(gids);
                UIDepartmentInfo uiDepartmentInfo = getUIDepartmentInfoFromMem(uiDepartmentNode.entId(), uiDepartmentNode.deptId());
                // Nested scan over node members and fetched users, comparing gids. Members with no
                // fetched match are left unchanged.
                for (int i = 0; i < uiDepartmentInfo.getUserSize(); ++i) {
                    UISimpleUserInfo uiSimpleUser = uiDepartmentInfo.getUsers().get(i);
                    for (int j = 0; j < userInfos.size(); ++j) {
                        UserInfo userInfo = userInfos.get(j);
                        if (userInfo.getGid() == uiSimpleUser.getGid()) {
                            uiSimpleUser.updateCustomFields(userInfo);
                        }
                    }
                }
                pushCache(uiDepartmentInfo);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        NotificationCenter.post("kFetchUserDetailInfoSuccess", uiDepartmentNode.entId());
                    }
                });
            }
        });
    }

    @Override
    public JSONArray getCustomFieldsByGid(long gid) {
        // Returns the stored custom-field JSON array for the user, as maintained by
        // updateCustomFields and saveCustomFileIds.
        return modelMgr.getDataManager().getOrgDataSQLiteManager().getCustomFileIds(gid);
    }
}
