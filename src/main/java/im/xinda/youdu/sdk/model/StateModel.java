/*
 * Caches presence states for users, keeping own-domain gids in stateMap and other-enterprise gids
 * in otherStateMap. Sign methods follow only gids with no cached state, through ApiWrapper. Pushed
 * updates arrive in onUserState, which stores them, posts a department refresh per affected
 * enterprise and calls back each activity listener whose gid list contains a changed gid. After
 * login, own-domain states beyond 500 that getUserSate has not served within 600 s are unfollowed
 * from the earliest-inserted end. The remaining gids and the signed-in user are then followed
 * again.
 */
package im.xinda.youdu.sdk.model;

import android.util.LongSparseArray;
import android.util.Pair;

import im.xinda.youdu.jgapi.UserState;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.item.UIDepartmentInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.utils.Signable;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StateModel extends YDStateModel {
    private final ModelManager modelMgr;

    /**
     * Maps each own-domain gid to its state index in first-insertion order; putting an existing
     * gid again does not move it. clearUnActive relies on this order to trim from the
     * earliest-followed gids.
     */
    private final LinkedHashMap<Long /* gid */, Integer> stateMap = new LinkedHashMap<>();
    /**
     * State indexes for other-enterprise gids, kept apart from stateMap and never trimmed by
     * clearUnActive.
     */
    private final LongSparseArray<Integer> otherStateMap = new LongSparseArray<>();
    /**
     * Time in ms at which getUserSate last served each gid; isStateTimeOut reads it and removes
     * expired entries.
     */
    private final LongSparseArray<Long> stateGetTimeMap = new LongSparseArray<>();
    /**
     * Activity subscriptions keyed by TAG; registering the same TAG again replaces the earlier gid
     * list and callback.
     */
    private final Map<String /* TAG */, Pair<List<Long/*gid*/>, TaskCallback<Boolean>>> statesListeners = new HashMap<>();


    //region accessory method
    protected StateModel(ModelManager modelManager) {
        this.modelMgr = modelManager;
    }
    //endregion

    //region handle signature data
    private void handleUserState(final ArrayList<UserState> usList, boolean rca) {
        // Sorts the list by gid ascending, in place, before it reaches
        // UIModel.findDeptIdsAndUpdateStateIndexWithSort. Comparing explicitly avoids the int
        // overflow that subtracting two long gids could cause.
        Collections.sort(usList, new Comparator<UserState>() {
            @Override
            public int compare(UserState o1, UserState o2) {
                if (o1.getGid() < o2.getGid()) {
                    return -1;

                } else if (o1.getGid() > o2.getGid()) {
                    return 1;
                } else {

                    return 0;
                }
            }
        });

        // Enterprise ids whose org trees need a refresh: the distinct ids derived from each rca
        // gid, or just 0 for the own domain.
        List<Integer> ents = new ArrayList<>();
        if (rca) {
            // 外域帐号
            for (UserState s : usList) {
                otherStateMap.put(s.getGid(), s.getState());
                int entId = UserInfo.getEntId(s.getGid());
                if (!ents.contains(entId)) {
                    ents.add(entId);
                }
            }

        } else {
            // 本域帐号
            ents.add(0);
            Long currentId = modelMgr.getYdAccountInfo().getGid();
            for (UserState s : usList) {
                stateMap.put(s.getGid(), s.getState());
                // A push for the signed-in user's own gid logs the new state and fetches the
                // active clients again.
                if (s.getGid() == currentId) {
                    Logger.info("current state is " + getMyState());
                    modelMgr.getOtherModel().fetchActiveClients(true, null);
                }
            }
        }

        // 刷新界面
        for (final Integer entId : ents) {
            // Only department trees already in memory are refreshed; an enterprise with no loaded
            // tree is skipped and gets no notification.
            UIDepartmentInfo dpInfo = modelMgr.getOrgModel().getUIDepartmentInfoFromMem(entId, 0L);
            if (dpInfo == null) {
                continue;
            }
            List<Long> refreshDeptIds =
                    UIModel.findDeptIdsAndUpdateStateIndexWithSort(dpInfo, usList);
            // The payload is the sort-state setting, the enterprise id and the department ids
            // returned by UIModel.
            NotificationCenter.post(
                    "kStateDeptInfoNotification",
                    new Object[]{this.stateSort(), entId, refreshDeptIds});
        }

        // 保证在Model中回调state更新
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                for (final Pair<List<Long>, TaskCallback<Boolean>> listener : statesListeners.values()) {
                    for (UserState userState : usList/*state change contact list*/) {
                        if (listener.first.indexOf(userState.getGid()/*state change contact*/) != -1) {
                            TaskManager.getMainExecutor().post(new Task() {
                                @Override
                                public void run() throws Exception {
                                    if (listener.second != null) {
                                        listener.second.onFinished(true);
                                    }
                                }
                            });
                            // At most one callback is posted per listener per batch, however many
                            // of its gids changed.
                            break;
                        }
                    }
                }
            }
        });
    }
    //endregion

    //region public interface
    private Pair<ArrayList<Long> /*ydStates*/, ArrayList<Long> /*rcaStates*/> getPairList(List<Signable> signables) {
        // Splits the gids into own-domain and other-enterprise lists and skips any whose state is
        // already cached, so only unknown gids get followed. A null input gives two empty lists.
        ArrayList<Long> ydList = new ArrayList<>();
        ArrayList<Long> rcaList = new ArrayList<>();
        if (signables != null) {
            for (Signable item : signables) {
                Long gid = item.getUserGid();

                if (UserInfo.isOtherEnt(item.getUserGid())) {
                    if (otherStateMap.get(gid) != null) continue;
                    rcaList.add(gid);

                } else {
                    if (stateMap.containsKey(gid)) continue;
                    ydList.add(item.getUserGid());
                }
            }
        }
        return new Pair<>(ydList, rcaList);
    }

    @Override
    public boolean isOffline(long gid) {
        // An uncached gid is looked up as index 0, so it counts as offline only if 0 is in
        // offlineStates.
        int stateIndex = getStateIndex(gid);
        for (int i = 0; i < offlineStates.length; i++) {
            if (offlineStates[i] == stateIndex) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void signUsersState(List<Signable> signables) {
        // Each list is followed only when it is non-empty, own-domain first.
        Pair<ArrayList<Long>, ArrayList<Long>> pairList = getPairList(signables);
        if (pairList.first.size() > 0) {
            doSignUserState(pairList.first, false);
        }
        if (pairList.second.size() > 0) {
            doSignUserState(pairList.second, true);
        }
    }

    public void signUserListState(List<Long> dstGids) {
        // Changes the caller's list by removing gids already in stateMap. The cast needs an
        // ArrayList instance; signUserListStateForActivity passes a fresh copy, so the list stored
        // for its listener stays whole.
        dstGids.removeAll(stateMap.keySet());
        if (dstGids.size() > 0) {
            doSignUserState((ArrayList<Long>) dstGids, false);
        }
    }

    @Override
    public void signUserListStateForActivity(String TAG, List<Long> dstGids, TaskCallback<Boolean> callback) {
        // The listener is stored before the follow call, so the listener task posted for a later
        // push can already find it.
        statesListeners.put(TAG, new Pair<List<Long>, TaskCallback<Boolean>>(dstGids, callback));
        signUserListState(new ArrayList<>(dstGids));
    }


    @Override
    public void unsignUserListStateForActivity(String TAG) {
        // Removing a TAG that is not registered changes nothing.
        statesListeners.remove(TAG);
    }

    @Override
    public String getMyState() {
        return getUserSate(modelMgr.getYdAccountInfo().getGid());
    }

    @Override
    public int getUserStateType(long gid) {
        int stateIndex = getStateIndex(gid);
        return getUserStateType(stateIndex);
    }

    @Override
    public boolean stateSort() {
        return modelMgr.getDataManager().getSettingDataManager().getSortState();
    }

    /**
     * @param gid gid
     * @return 用户状态.0:本地未缓存该gid的用户状态
     */
    @Override
    public int getStateIndex(long gid) {
        // Other-enterprise gids are looked up only in otherStateMap and the rest only in stateMap;
        // a gid with no cached state gives 0.
        Integer index = UserInfo.isOtherEnt(gid) ? otherStateMap.get(gid) : stateMap.get(gid);
        if (index == null) {
            return 0;
        } else {
            return index;
        }
    }

    /**
     * 根据gid获取用户状态字符串
     *
     * @param gid gid
     * @return 用户状态字符串
     */
    @Override
    public String getUserSate(long gid) {
        int stateIndex = getStateIndex(gid);
        //local model doesn't contain data record of this user
        if (stateIndex >= strUserStates.length || stateIndex < 0) {
            return "";
        }
        //switch to 600s check.
        stateGetTimeMap.put(gid, System.currentTimeMillis());
        return strUserStates[stateIndex];
    }
    //endregion

    //region assistant method
    private void doSignUserState(final ArrayList<Long> dstGids, boolean rca) {
        // rca selects the other-enterprise follow call; otherwise the own-domain follow is used.
        if (rca) {
            ApiWrapper.getInstance().followRcaUserState(dstGids);

        } else {
            ApiWrapper.getInstance().followUserState(dstGids);
        }
    }
    //endregion

    //region sdk callback
    @Override
    public void onUserState(ArrayList<UserState> usList, boolean rca) {
        handleUserState(usList, rca);
    }

    @Override
    public void onLoginSuccess() {
        // Both calls post to the main executor, so the trimmed resubscription task runs before the
        // separate self-follow task.
        reSignUserStates();
        signMySelf();
    }
    //endregion

    //region private methods
    public void signMySelf() {
        // 订阅自己状态
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                long myGid = modelMgr.getYdAccountInfo().getGid();
                ArrayList<Long> gidList = new ArrayList<>();
                gidList.add(myGid);
                doSignUserState(gidList, false);
            }
        });
    }

    @Override
    public void resignRcaUser() {
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // Collects every other-enterprise gid currently cached and follows them all again.
                ArrayList<Long> gidList = new ArrayList<>(otherStateMap.size());
                for (int i = 0; i < otherStateMap.size(); i++) {
                    gidList.add(otherStateMap.keyAt(i));
                }
                doSignUserState(gidList, true);
            }
        });
    }

    @Override
    public void clearRcaState() {
        // Builds a state-0 entry for each cached other-enterprise gid and runs the batch through
        // handleUserState, so views and listeners refresh. The entries stay in otherStateMap, now
        // holding 0. An empty cache returns without posting anything.
        final ArrayList<UserState> states = new ArrayList<>(otherStateMap.size());
        for (int i = 0; i < otherStateMap.size(); i++) {
            states.add(new UserState(otherStateMap.keyAt(i), 0));
        }
        if (states.size() == 0) {
            return;
        }
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                handleUserState(states, true);
            }
        });
    }

    private boolean isStateTimeOut(long gid) {
        // A timeout is only considered while more than 500 own-domain states are cached.
        if (stateMap.size() <= 500) {
            return false;
        }

        //time is out when have know nothing for this user for a long time.
        Long lastGetTime = stateGetTimeMap.get(gid);
        // A gid that getUserSate has never served counts as timed out.
        if (lastGetTime == null) {
            return true;
        }
        long time = System.currentTimeMillis();
        // Example: a gid served at T and checked at T+600001 ms has expired, and its read-time
        // entry is removed.
        if (lastGetTime + 600000L < time) {
            stateGetTimeMap.remove(gid);
            return true;
        }
        return false;
    }

    private void clearUnActive() {
        if (stateMap.size() <= 500) {
            return;
        }
        ArrayList<Long> unActiveList = new ArrayList<>();
        // Walks from the earliest-inserted gid and stops at the first one still active, so one
        // recent read near the front protects every gid after it.
        for (Long next : stateMap.keySet()) {
            if (isStateTimeOut(next)) {
                unActiveList.add(next);
            } else {
                break;
            }
            // Stops once removal would leave exactly 500 entries. With 503 cached and the first
            // three timed out, the third addition gives 503-3=500 and the loop ends.
            if (stateMap.size() - unActiveList.size() <= 500) {
                break;
            }
        }
        if (unActiveList.size() > 0) {
            for (Long gid : unActiveList) {
                stateMap.remove(gid);
            }
            // All trimmed gids are unfollowed in one call.
            ApiWrapper.getInstance().unfollowUserState(unActiveList);
        }
        // The own gid is followed again in case it was among the trimmed ones.
        signMySelf();
    }

    private void reSignUserStates() {
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                clearUnActive();

                // The gids left after trimming are followed again as one own-domain list.
                ArrayList<Long> gidList = new ArrayList<>(stateMap.keySet());
                doSignUserState(gidList, false);
            }
        });
    }
    //endregion
}
