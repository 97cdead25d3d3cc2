/*
 * Keeps organization data in ACache: a JSON array of deleted user gids, the org file id with its
 * server version, the enterprise name and its last-update time. Each getter reads the cache
 * afresh, and nothing is held in memory.
 */
package im.xinda.youdu.sdk.storage;

import android.util.Pair;

import com.alibaba.fastjson.JSON;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.utils.ACache;

import java.util.ArrayList;
import java.util.List;

public class OrgACacheDataManager{

    private final DataManager mDataManager;
    private final ACache aCache;

    protected OrgACacheDataManager(DataManager dataManager){
        mDataManager = dataManager;
        aCache = mDataManager.getACache();
    }

    /**
     * Returns a mutable list. Unparseable content resets the stored array to empty, and a null
     * parse result gives an empty list.
     */
    public List<Long> getDeletedUserIds(){
        String strDeleteGids = aCache.getAsString("kCacheDeletedUsers");
        List<Long> r = null ;


        try {
            r = JSON.parseArray(strDeleteGids, Long.class);
        } catch (Exception e) {
            Logger.error(e);
            aCache.put("kCacheDeletedUsers", "[]");
        }

        if(r == null){
            r = new ArrayList<>();
        }
        return r;
    }

    private void setDeleteGids(List<Long> deleteGids){
        aCache.put("kCacheDeletedUsers", JSON.toJSONString(deleteGids));
    }


    /**
     * Reads the stored list, appends each unseen gid and writes the whole array back. Example:
     * stored [1,2] plus [2,3] gives [1,2,3].
     */
    public void addDeletedUserId(List<Long> userIds){
        final List<Long> newDeletedUserIds = getDeletedUserIds();
        for(long gid : userIds){
            if(!newDeletedUserIds.contains(gid))
                newDeletedUserIds.add(gid);
        }
        setDeleteGids(newDeletedUserIds);
    }



    /**
     * If the version is missing or not a number, the cached file id is still returned, paired with
     * version 1.
     */
    public Pair<String, Long> getOrgFileIdAndVersion() {
        String fileId = null;
        try {
            fileId = aCache.getAsString("kOrgFileId");
            long serverVersion = Long.parseLong(aCache.getAsString("kOrgServerVersion"));
            return new Pair<>(fileId, serverVersion);
        } catch (Exception e) {
            return new Pair<>(fileId, 1L);
        }
    }



    public void setOrgFileId(String fileId, long serverVersion) {
        // The version is stored as a decimal string so getOrgFileIdAndVersion can parse it back.
        aCache.put("kOrgServerVersion","" + serverVersion);
        aCache.put("kOrgFileId", fileId);
    }



    public void setEnterpriseLastUpdatedAt(long lastUpdatedAt) {
        aCache.put("kEnterpriseNameKeyLastUpdatedAt", Long.valueOf(lastUpdatedAt));
    }


    public String getEnterpriseName() {
        return aCache.getAsString("kCacheEnterpriseName");
    }

    public void setEnterpriseName(String enterpriseName) {
        aCache.put("kCacheEnterpriseName", enterpriseName);
    }
}
