/*
 * Builds a recommended-contacts list on the operation queue and broadcasts it. Hot contacts,
 * recent contacts and frequent users are merged in that order without duplicates, resolved to user
 * records, filtered, and posted as simple user infos with the hot-list notification.
 */
package im.xinda.youdu.sdk.model;

import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.item.UISimpleUserInfo;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.utils.OperationManager.OperationManager;
import im.xinda.youdu.sdk.utils.OperationManager.OperationTask;
import im.xinda.youdu.sdk.utils.OperationManager.YDCallable;

import java.util.ArrayList;
import java.util.List;

public final class SelectModel extends YDSelectModel {

    private final ModelManager modelMgr;

    protected SelectModel(ModelManager mgr) {
        modelMgr=mgr;
    }

    @Override
    public void getRecommendedUserList() {
        // The task returns null; its only output is the notification.
        OperationManager.post(new OperationTask<>(new YDCallable<Void>() {
            @Override
            public Void call() {
                List<Long> gids = modelMgr.getDataManager().getCollectionDataManager().getHotContacts();
                List<Long> recGids = modelMgr.getDataManager().getCollectionDataManager().getRecentContact();
                final List<Long> freqGids = modelMgr.getDataManager().getCollectionDataManager().getFreqUsers();
                List<UserInfo> recommended = getRecommended(gids, recGids, freqGids);
                ArrayList<UISimpleUserInfo> simpleUserInfoList = new ArrayList<>(recommended.size());
                for(UserInfo userInfo : recommended)
                {
                    simpleUserInfoList.add(UISimpleUserInfo.Companion.create(userInfo));
                }
                NotificationCenter.post(
                        "kHOTLISTNOTIFICATION",
                        simpleUserInfoList
                );
                return null;
            }
        }));
    }

    /**
     * The first occurrence of a gid fixes its place; for example, hot [3,5], recent [5,8] and
     * frequent [8,2] give [3,5,8,2]. The final order is whatever getUserInfosByGids returns.
     */
    private List<UserInfo> getRecommended(List<Long> gids, List<Long> recGids, List<Long> freqGids) {
        List<Long> combined = new ArrayList<>();
        for(long gid : gids)
        {
            if (!combined.contains(gid)) {
                combined.add(gid);
            }
        }
        for(long gid : recGids)
        {
            if (!combined.contains(gid)) {
                combined.add(gid);
            }
        }
        for(long gid : freqGids)
        {
            if (!combined.contains(gid)) {
                combined.add(gid);
            }
        }
        List<UserInfo> userInfoList = modelMgr.getDataManager().getOrgDataSQLiteManager().getUserInfosByGids(combined);
        List<UserInfo> reslist = new ArrayList<>();
        for(UserInfo u : userInfoList)
        {
            // Drops fake and deleted records and the signed-in user's own gid.
            if(!u.isFake() && !u.isDeleted() && u.getGid()!=modelMgr.getYdAccountInfo().getGid()) {
                reslist.add(u);
            }
        }
        return reslist;
    }

}
