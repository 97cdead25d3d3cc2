/*
 * Declares the organisation-directory contract. It holds string event keys, a reserved department
 * id with a localised display name, and abstract operations for syncing the organisation, looking
 * up users and departments, editing the current user's profile, and getting RcaInfo records. The
 * only code with a body is the naming path: class initialisation runs the static block, which
 * calls initStaticString to fill ROOT_USER_DEPARTMENT_NAME from a string resource through
 * LanguageUtil. Calling initStaticString again reloads that name.
 */
package im.xinda.youdu.sdk.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.datastructure.tables.OrgDeptInfo;
import im.xinda.youdu.sdk.datastructure.tables.OrgDeptUserInfo;
import im.xinda.youdu.sdk.datastructure.tables.RcaInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.item.UIDepartmentInfo;
import im.xinda.youdu.sdk.item.UIDepartmentNode;
import im.xinda.youdu.sdk.item.UIUserDepartmentInfo;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.ArrayList;
import java.util.List;

public abstract class YDOrgModel {
    public static final String NOTIFICATION_MY_INFO_CHANGED = "NOTIFICATION_MY_INFO_CHANGED";
    public static final String NOTIFICATION_MY_INFO_POSITION_CHANGED = "NOTIFICATION_MY_INFO_POSITION_CHANGED";
    public static final String NOTIFICATION_RACLIST_UPDATED = "NOTIFICATION_RACLIST_UPDATED";
    public static final String NOTIFICATION_USER_DETAIL = "NOTIFICATION_USER_DETAIL";

    public static final String kOrgSyncFinished = "kOrgSyncFinished";
    public static final String kSynOrgAndSwitch = "kSynOrgAndSwitch";

    public static final String kOrgDeptsFetchSuccess = "kOrgDeptsFetchSuccess";
    public static final String kBuildUIDepartmentInfoSuccess = "kBuildUIDepartmentInfoSuccess";

    public static final String kCheckUIDepartmentInfoWithUpdate = "kCheckUIDepartmentInfoWithUpdate";
    public static final String kExpandUIDepartmentInfoSuccess = "kExpandUIDepartmentInfoSuccess";//可以用来替换"kNotificationExpandNodeCompleted"
    public static final String kNotificationExpandNodeCompleted = "kNotificationExpandNodeCompleted";
    public static final String kNotificationExpandRootDeptCompleted = "kNotificationExpandRootDeptCompleted";

    public static final String kDownloadSearchIndex = "kDownloadSearchIndex";
    public static final String kBuildDeptSuccess = "kBuildDeptSuccess";

    public static final String kFetchParentDeptInfo = "kFetchParentDeptInfo";
    public static final String kFetchEqualDeptInfo = "kFetchEqualDeptInfo";

    public static final String kFetchUserDetailInfoSuccess = "kFetchUserDetailInfoSuccess";

    /**
     * A compile-time constant, so reads of it are inlined by the compiler and do not trigger class
     * initialisation, unlike reads of the name field below.
     */
    public static final int ROOT_USER_DEPARTMENT_ID = -1000;  // 等类别以及搜索不到的用户的聚集地
    /**
     * Not final because initStaticString assigns it. Reading it from outside first forces class
     * initialisation, which runs the static block, so such readers get the resource string rather
     * than null.
     */
    public static String ROOT_USER_DEPARTMENT_NAME;

    static { initStaticString(); }

    /**
     * Package-private, so only classes in this package can extend this class, since a subclass
     * constructor must be able to call it.
     */
    YDOrgModel() {}

    /**
     * Each call fetches the resource string again and overwrites the shared static name. Any later
     * reader sees whatever LanguageUtil returned on the most recent call.
     */
    public static void initStaticString () {

        ROOT_USER_DEPARTMENT_NAME = LanguageUtil.getString(R.string.unspecified_group);// 未指定组
    }

    public static final String kGetEnterpriseName = "kGetEnterpriseName";

    /**
     * 重新同步整个组织，在后台进行。
     */
    public abstract void syncAndSwitchOrg();


    /**
     * 如果orgCode和gid同时有，那么都是用来作为过滤。如果都为空，那么等同于syncAndSwitchOrg(orgCode:null,gid:0)。
     *
     * @param orgCode 组织编码
     * @param gid     组织Id
     */
    public abstract void syncAndSwitchOrg(String orgCode, long gid);

    public abstract void updateRcaList();


    public abstract List<OrgDeptUserInfo> getOrgDeptUserInfosByGid(long gid);

    /**
     * 判断数据库是否被初始化.
     *
     * @return
     */
    public abstract boolean orgDbIsDownloaded();

    /**
     * @param userId
     * @return 返回用户签名, 没有, 返回空字符串("")
     */
    public abstract String getSignature(long userId);

    /**
     * 设置当前用户签名, 必须在登录后, 到服务端验证成功, 才能设置
     *
     * @param signature 签名内容
     */
    public abstract void modifySignature(final String signature, final TaskCallback<Integer> callback);

    /**
     * 设置/修改用户信息
     *
     * @param userInfo
     * @param callback
     */
    public abstract void updateUserInfo(final JSONObject userInfo, final TaskCallback<Integer> callback);

    /**
     * 设置/修改用户自定义信息
     *
     * @param name     小于 255
     * @param value    小于 255
     * @param apiName  字段的apiName，
     * @param callback
     */
    public abstract void updateUserInfoForCustom(final String name, final String value,final String apiName, final TaskCallback<Integer> callback);

    /**
     * This is one of three findUserInfo overloads. One takes a single id, one takes a list of ids
     * and returns a list, and a protected one adds an onlyDB flag that only package and subclass
     * code can reach.
     */
    public abstract UserInfo findUserInfo(long userId);


    public abstract List<UserInfo> findUserInfo(List<Long> userIds);

    public abstract UserInfo findUserInfoByAccount(String account);


    public abstract void fetchUserInfosByHttp(UIDepartmentNode parent, List<Long> asList);


    /**
     * Department lookups come in three styles: this one reports through a callback,
     * findUIDepartmentList returns an ArrayList synchronously, and getUIDepartmentInfoFromMem
     * returns a single entry.
     */
    public abstract void findBrotherUIDepartmentList(final int entranceType, final long parentId, final TaskCallback<List<UIDepartmentInfo>> callback);

    public abstract ArrayList<UIDepartmentInfo> findUIDepartmentList(final int entranceType, final List<Long> departmentIds);

    public abstract UIDepartmentInfo getUIDepartmentInfoFromMem(final int entranceType, final long departmentId);

    public abstract void checkDepartmentForExpandNode(final UIDepartmentInfo clickUIDepartmentInfo);

    /**
     * 组织逻辑查找调用
     */
    public abstract void findOrgTree(final int entranceType, final long departmentId, final boolean syncWithServer);

    public abstract void findOrgDeptTree(final int entranceType, final long departmentId, final boolean syncWithServer);

    public abstract OrgDeptInfo getDeptById(int entranceType, long deptId);

    public abstract JSONArray getCustomFieldsByGid(long gid);


    /**
     * getRcaInfo is overloaded. This form returns a value directly, while the later form takes a
     * syncWithServer flag and reports through a callback.
     */
    public abstract RcaInfo getRcaInfo(int entranceType);


    public abstract List<UIUserDepartmentInfo> fetchFullDepartmentNameAndJob(long userId);

    public abstract void getRcaInfo(final int entranceType, final boolean syncWithServer, final TaskCallback<RcaInfo> callback);

    public abstract void getRcaInfoList(final TaskCallback<List<RcaInfo>> callback);

    public abstract void getUserDetail(long gid);

    public abstract String getEnterpriseName();

    public abstract void modifyPassword(long gid, String oldPassword, String newPassword, TaskCallback<Integer> callback);

    /**
     * These protected hooks are reachable only from this package and subclasses, which means from
     * within this package given the constructor.
     */
    protected abstract void updateOrgToMem();
    protected abstract void didLoginSuccess();

    protected abstract List<Long> getAllMemberByDeptId(long id);

    protected abstract UserInfo findUserInfo(long uid, boolean onlyDB);

    protected abstract void sortAll(boolean sort, boolean save);

    protected abstract boolean saveMySignature(String signature, long userId);
    protected abstract void buildUIDepartmentInfo(UIDepartmentInfo node, int checkState);

}
