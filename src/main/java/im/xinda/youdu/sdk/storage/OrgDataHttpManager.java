/*
 * Fetches user and organization data over encrypted HTTP for the organization and for RCA, and
 * sends profile, password and signature changes. Each public method builds a JSON body and posts
 * it through YDCipherHttp with a YDHttpCallback. The value that callback's onSuccess or onFailure
 * returns becomes the method's own return value. User fetches turn the JSON reply into UserInfo or
 * LocalUser objects, and the SQLite writes for them are queued on the DataManager's org DB
 * executor. The shared DataManager, which supplies that executor, the SQLite manager and the
 * account info, is the only state the class holds.
 */
package im.xinda.youdu.sdk.storage;

import android.util.Base64;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.CipherHttpCallback;
import im.xinda.youdu.sdk.datastructure.tables.KVInfo;
import im.xinda.youdu.sdk.datastructure.tables.LocalUser;
import im.xinda.youdu.sdk.datastructure.tables.OrgDeptUserInfo;
import im.xinda.youdu.sdk.datastructure.tables.RcaInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.model.YDCipherHttp;
import im.xinda.youdu.sdk.model.YDHttpCallback;
import im.xinda.youdu.sdk.model.YDHttpResponse;
import im.xinda.youdu.sdk.model.YDURL;
import im.xinda.youdu.sdk.statistics.StatisticsUtils;
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask;
import im.xinda.youdu.sdk.utils.OperationManager.YDCallable;
import im.xinda.youdu.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrgDataHttpManager {

    /**
     * Set once in the constructor. Every database write and every account lookup in this class
     * goes through it.
     */
    private final DataManager mDataManager;

    protected OrgDataHttpManager(DataManager dataManager) {
        mDataManager = dataManager;
    }

    /**
     * Splits the ids with Utils.getPairList. The first list is requested from the Organization
     * endpoint and the second from the RCA endpoint. The two results are joined in that order, and
     * an empty half sends no request.
     */
    public List<UserInfo> getUserInfoFromHttpByIds(List<Long> ids) {
        Pair<ArrayList<Long>, ArrayList<Long>> rcaOrMineUserIdsPair = Utils.getPairList(ids);
        List<UserInfo> result = new ArrayList<>();
        if (!rcaOrMineUserIdsPair.first.isEmpty()) {
            result.addAll(getUserInfoFromHttpByIds(false, rcaOrMineUserIdsPair.first));
        }
        if (!rcaOrMineUserIdsPair.second.isEmpty()) {
            result.addAll(getUserInfoFromHttpByIds(true, rcaOrMineUserIdsPair.second));
        }
        return result;
    }

    /**
     * Returns an empty list without a request when ids is null or empty. Otherwise the reply is
     * parsed into active users, deleted users with details, and placeholders for absent gids. All
     * of them are saved and then returned in that order.
     */
    public List<UserInfo> getUserInfoFromHttpByIds(boolean inter, List<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return new ArrayList<>();
        }
        JSONObject js = new JSONObject();
        js.put("gids", ids);
        return YDCipherHttp.post(inter ? YDURL.RCA.UserList : YDURL.Organization.UserList, js.toJSONString(), new YDHttpCallback<List<UserInfo>>() {
            @Override
            public List<UserInfo> onSuccess(YDHttpResponse response) {
                List<UserInfo> users = new ArrayList<>();

                // The success path assumes userInfoListAck is present. If it is missing, the
                // getJSONArray call that follows fails on null.
                JSONObject usersJsonObject = response.getJsonResult().getJSONObject("userInfoListAck");
                JSONArray usersJSONArray = usersJsonObject.getJSONArray("user");
                if (usersJSONArray != null) {
                    for (int i = 0; i < usersJSONArray.size(); i++) {
                        UserInfo info = getUserInfo(usersJSONArray.getJSONObject(i));
                        users.add(info);
                    }
                }
                JSONArray deleteList = usersJsonObject.getJSONArray("deleteList");
                JSONArray absence = usersJsonObject.getJSONArray("absence");

                if (deleteList != null) {
                    for (int i = 0; i < deleteList.size(); i++) {
                        LocalUser user = convertToLocalUser(deleteList.getJSONObject(i));
                        user.setDeleted(true);
                        users.add(user);
                    }
                }
                // An absent gid that also has an entry in deleteList is skipped, because that user
                // was already added with full details. For example, with deleteList holding gid 7
                // and absence [7, 9], only 9 gets a placeholder from UIModel.getDeletedUserByGid.
                if (absence != null) {
                    for (int i = 0; i < absence.size(); i++) {
                        boolean exist = false;
                        long gid = absence.getLong(i);
                        if (deleteList != null) {
                            for (int j = 0; j < deleteList.size(); j++) {
                                if (deleteList.getJSONObject(j).getLongValue("gid") == gid) {
                                    exist = true;
                                    break;
                                }
                            }
                        }
                        if (!exist) {
                            UserInfo deletedUser = UIModel.getDeletedUserByGid(absence.getLong(i));
                            deletedUser.setDeleted(true);
                            users.add(deletedUser);
                        }

                    }
                }

                // Saving only queues work on the executor, so the list can be returned before the
                // rows are written.
                saveUsersWithCustomAttr(users);
                return users;
            }

            @Override
            public List<UserInfo> onFailure(YDHttpResponse response) {
                List<UserInfo> result = new ArrayList<>();
                if (response.getJsonResult() != null) {
                    try {
                        if (response.getJsonResult().getJSONObject("status").getIntValue("code") == 1009) {
                            JSONArray notFrdGids = response.getJsonResult().getJSONArray("notFrdGids");
                            for (int i = 0; i < notFrdGids.size(); i++) {
                                UserInfo info = UIModel.getDeletedUserByGid(notFrdGids.getLong(i));
                                result.add(info);
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
                return result;
            }
        });
    }

    /**
     * Decodes each user's customAttr and queues one database task per user. Deleted users are
     * flagged and stored as LocalUser, and all other users go through saveOrUpdate.
     */
    private void saveUsersWithCustomAttr(List<UserInfo> users) {
        for (final UserInfo userInfo : users) {
            String customAttr = userInfo.getCustomAttr();
            if (customAttr != null) {
                try {
                    // Two nested tries keep the value in layers. If the Base64 decode fails, the
                    // raw string is kept. If the decoded text is not a JSON array, the decoded
                    // string is kept but no fields are set.
                    customAttr = new String(Base64.decode(customAttr, Base64.NO_WRAP));
                    try {
                        userInfo.setCustomAttrFields(JSON.parseArray(customAttr));
                    } catch (Exception e) {
                        // not a JSON array, fields stay unset
                    }
                } catch (Exception ignore) {
                    // not Base64, the raw value is kept
                }
            }
            // A copy is made so the anonymous Task can capture it. This decoded or raw string is
            // what saveCustomFileIds stores.
            final String finalCustomAttr = customAttr;
            mDataManager.getOrgDBUpdateExecutor().post(new Task() {
                @Override
                public void run() throws Exception {
                    if (userInfo.isDeleted()) {
                        mDataManager.getOrgDataSQLiteManager().signUserDeleted(Arrays.asList(userInfo.getGid()));
                        // A new LocalUser is built from userInfo because the entry may be a plain
                        // UserInfo, such as a placeholder from UIModel.
                        mDataManager.getOrgDataSQLiteManager().saveOrUpdateToLocal(new LocalUser(userInfo));
                    } else {
                        mDataManager.getOrgDataSQLiteManager().saveOrUpdate(Arrays.asList(userInfo));
                    }
                    mDataManager.getOrgDataSQLiteManager().saveCustomFileIds(userInfo.getGid(), finalCustomAttr);
                }
            });

        }
    }

    /**
     * UserInfo.isOtherEnt picks between the RCA and Organization detail endpoints. On success it
     * returns the parsed user with its department positions attached, and on failure it returns
     * null.
     */
    public UserInfo getUserDetail(final long gid) {
        JSONObject js = new JSONObject();
        js.put("gid", gid);
        YDURL.ID apiUrl = UserInfo.isOtherEnt(gid) ? YDURL.RCA.UserDetail : YDURL.Organization.UserDetail;
        return YDCipherHttp.post(apiUrl, js.toJSONString(), new YDHttpCallback<UserInfo>() {
            @Override
            public UserInfo onSuccess(YDHttpResponse response) {
                JSONObject userDetail = response.getJsonResult().getJSONObject("userDetail");
                JSONObject userInfo = userDetail.getJSONObject("userInfo");
                final boolean deleted = userDetail.getBooleanValue("deleted");
                final UserInfo info;
                // A deleted user is built as a LocalUser. The cast in the queued task below
                // depends on this choice.
                if (deleted) {
                    info = convertToLocalUser(userInfo);
                } else {
                    info = getUserInfo(userInfo);
                }
                info.setDeleted(deleted);
                String customAttrTimp = userInfo.getString("customAttr");
                if (customAttrTimp != null) {
                    try {
                        // Only the decoded string is stored here. Unlike saveUsersWithCustomAttr,
                        // no custom-attribute fields are parsed onto info.
                        customAttrTimp = new String(Base64.decode(customAttrTimp, Base64.NO_WRAP));
                    } catch (Exception e) {
                        // not Base64, the raw value is kept
                    }
                }
                final String customAttr = customAttrTimp;
                mDataManager.getOrgDBUpdateExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        if (deleted) {
                            mDataManager.getOrgDataSQLiteManager().signUserDeleted(Arrays.asList(info.getGid()));
                            mDataManager.getOrgDataSQLiteManager().saveOrUpdateToLocal((LocalUser) info);
                        } else {
                            mDataManager.getOrgDataSQLiteManager().saveOrUpdate(Arrays.asList(info));
                        }
                        mDataManager.getOrgDataSQLiteManager().saveCustomFileIds(gid, customAttr);
                    }
                });

                // When positions is missing or empty, info has no department entries set and the
                // stored positions are left untouched.
                JSONArray positionArray = userDetail.getJSONArray("positions");
                if (positionArray != null && !positionArray.isEmpty()) {
                    final List<OrgDeptUserInfo> orgDeptUserInfos = new ArrayList<>();
                    for (int i = 0; i < positionArray.size(); i++) {
                        JSONObject positionObject = positionArray.getJSONObject(i);
                        OrgDeptUserInfo orgDeptUserInfo = new OrgDeptUserInfo();
                        orgDeptUserInfo.setDeptId(positionObject.getLongValue("deptId"));
                        orgDeptUserInfo.setPosition(positionObject.getString("position"));
                        orgDeptUserInfo.setPosWeight(positionObject.getIntValue("weight"));
                        orgDeptUserInfo.setGid(info.getGid());
                        orgDeptUserInfo.setDeptName(positionObject.getString("deptName"));
                        orgDeptUserInfos.add(orgDeptUserInfo);
                    }
                    info.setOrgDeptUserInfos(orgDeptUserInfos);

                    // The removal runs before the insert in one task, so the stored positions for
                    // this gid are replaced rather than added to. The entity id for the insert
                    // comes from UserInfo.getEntId(gid).
                    OperationTask task = new OperationTask<>(new YDCallable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            mDataManager.getOrgDataSQLiteManager().removeDeptUserInfoFromSqliteByGid(gid);
                            mDataManager.getOrgDataSQLiteManager().setDeptUserInfoToSqliteWithoutTransaction(UserInfo.getEntId(gid), orgDeptUserInfos);
                            return true;
                        }
                    });
                    mDataManager.getOrgDBUpdateExecutor().post(task);
                    // Blocks until the position rewrite has run on the executor. Because of this,
                    // stored positions match info when it is returned; the user-row task posted
                    // earlier is not waited on.
                    task.get();
                }
                return info;
            }

            @Override
            public UserInfo onFailure(YDHttpResponse response) {
                return null;
            }
        });

    }

    /**
     * Copies the basic profile fields, including customAttr, into a fresh UserInfo. The customAttr
     * value is still encoded at this point.
     */
    private UserInfo getUserInfo(JSONObject usersJSONArraylet) {
        UserInfo info = new UserInfo();
        info.setGid(usersJSONArraylet.getLong("gid"));

        info.setMobile(usersJSONArraylet.getString("mobile"));

        info.setGender(usersJSONArraylet.getIntValue("gender"));
        info.setChsName(usersJSONArraylet.getString("chsName"));
        info.setAccount(usersJSONArraylet.getString("account"));
        info.setEmail(usersJSONArraylet.getString("email"));
        info.setPhone(usersJSONArraylet.getString("phone"));
        info.setEngName(usersJSONArraylet.getString("engName"));
        info.setCustomAttr(usersJSONArraylet.getString("customAttr"));
        return info;
    }

    /**
     * Reads the same fields as getUserInfo except customAttr. Deleted users parsed here therefore
     * leave customAttr unset.
     */
    private LocalUser convertToLocalUser(JSONObject usersJSONArraylet) {
        LocalUser info = new LocalUser();
        info.setGid(usersJSONArraylet.getLong("gid"));

        info.setMobile(usersJSONArraylet.getString("mobile"));

        info.setGender(usersJSONArraylet.getIntValue("gender"));
        info.setChsName(usersJSONArraylet.getString("chsName"));
        info.setAccount(usersJSONArraylet.getString("account"));
        info.setEmail(usersJSONArraylet.getString("email"));
        info.setPhone(usersJSONArraylet.getString("phone"));
        info.setEngName(usersJSONArraylet.getString("engName"));
        return info;
    }

    /**
     * Sends the buin from the current account and returns the name field. It returns null on
     * failure or when the reply has no JSON body.
     */
    public String getEnterpriseName() {
        JSONObject js = new JSONObject();
        js.put("buin", mDataManager.getYdAccountInfo().getBuin());

        return YDCipherHttp.post(YDURL.Organization.EnterpriseName, js.toJSONString(), new YDHttpCallback<String>() {
            @Override
            public String onSuccess(YDHttpResponse response) {
                if (response.getJsonResult() != null) {
                    return response.getJsonResult().getString("name");
                }
                return null;
            }

            @Override
            public String onFailure(YDHttpResponse response) {
                return null;
            }
        });
    }

    /**
     * Asks for the org database file that matches the given version. It returns null on failure,
     * on an empty body, or when the server sets wait. Callers therefore cannot tell a wait from a
     * failure.
     */
    public String getLatestOrgFileId(long version) {
        YDAccountInfo account = mDataManager.getYdAccountInfo();
        JSONObject js = new JSONObject();
        js.put("orgId", account.getOrgId());
        js.put("version", version);

        return YDCipherHttp.post(YDURL.Organization.DBFileIdGet, js.toJSONString(), new YDHttpCallback<String>() {
            @Override
            public String onSuccess(YDHttpResponse response) {
                if (response.getJsonResult() == null) {
                    return null;
                }
                if (response.getJsonResult().getBooleanValue("wait")) {
                    return null;
                }
                return response.getJsonResult().getString("fileId");
            }

            @Override
            public String onFailure(YDHttpResponse response) {
                return null;
            }
        });
    }

    /**
     * Downloads the file with this id to path and returns true on success and false on failure.
     */
    public boolean downloadOrgFile(String fileId, String path) {
        return YDCipherHttp.download(YDURL.Download.Org, fileId, path, new YDHttpCallback<Boolean>() {
            @Override
            public Boolean onSuccess(YDHttpResponse response) {
                return true;
            }

            @Override
            public Boolean onFailure(YDHttpResponse response) {
                return false;
            }
        }, new CipherHttpCallback() {
            @Override
            public void OnProgress(double dltotal, double dlnow, double ultotal, double ulnow) {
                // Progress goes to observers as a two-element array, downloaded total first and
                // then downloaded so far. The upload figures are not passed on.
                NotificationCenter.post("kDownloadSearchIndex", new Object[]{dltotal, dlnow});
            }
        });
    }

    /**
     * Returns 0 on success. A status-code error yields the server's JSON status code, an HTTP 404
     * yields 404, and anything else yields -1. A reply with status code 1234 in its JSON, for
     * example, returns 1234.
     */
    public int updateUserInfo(JSONObject ui) {
        JSONObject js = new JSONObject();
        js.put("req", ui);
        return YDCipherHttp.post(YDURL.Organization.UserUpdate, js.toJSONString(), new YDHttpCallback<Integer>() {
            @Override
            public Integer onSuccess(YDHttpResponse response) {
                return 0;
            }

            @Override
            public Integer onFailure(YDHttpResponse response) {
                if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorString())) {
                    return response.getJsonStatusCode();
                } else if (response.getStatusCode() == 404) {
                    return 404;
                } else {
                    return -1;
                }
            }
        });
    }

    /**
     * The old password is hashed twice, with StatisticsUtils.MD5 and MD5ForRTX, while the new one
     * is hashed only with MD5. Return codes follow the same 0, JSON code, 404 or -1 scheme as
     * updateUserInfo.
     */
    public Integer modifyPassword(long gid, String oldPwd, String newPwd) {
        JSONObject authUpdate = new JSONObject();
        authUpdate.put("gid", gid);
        authUpdate.put("oldStdPwd", StatisticsUtils.MD5(oldPwd));
        authUpdate.put("oldRtxPwd", StatisticsUtils.MD5ForRTX(oldPwd));
        authUpdate.put("newStdPwd", StatisticsUtils.MD5(newPwd));
        JSONObject body = new JSONObject();
        body.put("req", authUpdate);

        return YDCipherHttp.post(YDURL.Organization.AuthUpdate, body.toJSONString(), new YDHttpCallback<Integer>() {

            @Override
            public Integer onSuccess(YDHttpResponse response) {
                return 0;
            }

            @Override
            public Integer onFailure(YDHttpResponse response) {
                if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorString())) {
                    return response.getJsonStatusCode();
                } else if (response.getStatusCode() == 404) {
                    return 404;
                } else {
                    return -1;
                }
            }
        });
    }

    /**
     * Sends no body. It returns null on failure or an empty reply, and otherwise the parsed lst
     * entries.
     */
    public List<RcaInfo> pullRcaList() {
        return YDCipherHttp.post(YDURL.RCA.List, new YDHttpCallback<List<RcaInfo>>() {
            @Override
            public List<RcaInfo> onSuccess(YDHttpResponse response) {
                if (response.getJsonResult() == null) {
                    return null;
                }
                JSONArray lst = response.getJsonResult().getJSONArray("lst");
                List<RcaInfo> rcaInfos = jsonToRcaInfos(lst);
                return rcaInfos;
            }

            @Override
            public List<RcaInfo> onFailure(YDHttpResponse response) {
                return null;
            }
        });
    }

    /**
     * A null array gives an empty list and null items are skipped. A missing name becomes an empty
     * string, and show counts as true unless it is present and false. For example, the item
     * {entId:5} becomes RcaInfo(5, "", true).
     */
    private List<RcaInfo> jsonToRcaInfos(JSONArray lst) {
        List<RcaInfo> rcaInfos = new ArrayList<>();
        if (lst == null) {
            return rcaInfos;
        }

        for (int i = 0; i < lst.size(); i++) {
            JSONObject item = lst.getJSONObject(i);
            if (item != null) {
                String name = item.getString("name");
                if (name == null) {
                    name = "";
                }
                boolean show = item.getBoolean("show") == null || item.getBoolean("show");
                rcaInfos.add(new RcaInfo(item.getIntValue("entId"), name, show));
            }
        }
        return rcaInfos;
    }

    /**
     * Returns null, not an empty list, when gidList is null or empty. Every gid is sent with
     * version 0.
     */
    public List<KVInfo> pullSignatureList(List<Long> gidList) {
        if (gidList == null || gidList.isEmpty()) {
            return null;
        }
        JSONArray items = new JSONArray();
        for (Long gid : gidList) {
            JSONObject item = new JSONObject();
            item.put("gid", gid);
            item.put("version", 0L);
            items.add(item);
        }

        JSONObject request = new JSONObject();
        request.put("gidList", items);

        return YDCipherHttp.post(YDURL.Organization.SignatureList, request.toJSONString(), new YDHttpCallback<List<KVInfo>>() {
            @Override
            public List<KVInfo> onSuccess(YDHttpResponse response) {
                if (response.getJsonResult() == null) {
                    return null;
                }
                JSONArray itemList = response.getJsonResult().getJSONArray("itemList");
                List<KVInfo> signatureInfoList = jsonToKVInfo("signature", itemList);
                return signatureInfoList;
            }

            @Override
            public List<KVInfo> onFailure(YDHttpResponse response) {
                return null;
            }
        });
    }

    /**
     * Turns each item into a KVInfo with the given name and the gid as a decimal string key, so
     * gid 1234 becomes key "1234". Items whose gid is missing or 0 are skipped, and a null array
     * gives null.
     */
    private List<KVInfo> jsonToKVInfo(String name, JSONArray items) {
        if (items == null) {
            return null;
        }
        List<KVInfo> kvInfoList = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            long gid = item.getLongValue("gid");
            if (gid == 0) {
                continue;
            }
            long version = item.getLongValue("version");
            String value = item.getString("value");
            KVInfo kvInfo = new KVInfo();
            kvInfo.setName(name);
            kvInfo.setKey("" + gid);
            kvInfo.setValue(value);
            kvInfo.setVersion(version);
            kvInfoList.add(kvInfo);
        }
        return kvInfoList;
    }

    /**
     * The first element of the pair is a status and the second is a version. Success gives (0,
     * version), and version falls back to 0 when the body is missing. Failure gives the status
     * chosen below with version 0.
     */
    public Pair<Integer, Long> updateSignature(String signature) {
        JSONObject request = new JSONObject();
        request.put("sign", signature);

        return YDCipherHttp.post(YDURL.Organization.SignatureSet, request.toJSONString(), new YDHttpCallback<Pair<Integer, Long>>() {
            @Override
            public Pair<Integer, Long> onSuccess(YDHttpResponse response) {
                long version = 0;
                if (response.getJsonResult() != null) {
                    version = response.getJsonResult().getLongValue("version");
                }
                return new Pair<>(0, version);
            }

            @Override
            public Pair<Integer, Long> onFailure(YDHttpResponse response) {
                int statusCode;
                // Same mapping as updateUserInfo: the server's JSON code for status-code errors,
                // 404 for HTTP 404, and -1 otherwise.
                if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorString())) {
                    statusCode = response.getJsonStatusCode();
                } else if (response.getStatusCode() == 404) {
                    statusCode = 404;
                } else {
                    statusCode = -1;
                }
                return new Pair<>(statusCode, 0L);
            }
        });
    }

}
