package im.xinda.youdu.sdk.datastructure.tables;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Id;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Transient;
import im.xinda.youdu.sdk.lib.xutils.db.table.DbModel;
import im.xinda.youdu.sdk.utils.Utils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * sessions
 */

@Table(name = "sessions")
public class SessionInfo implements Serializable, Comparable {
    public static String FILE_APP_ID = "sysFileAssistant";
    public static final int RIGHT_EDIT = 0x01;
    public static final int RIGHT_ADD = 0x02;
    public static final int RIGHT_EXIT = 0x04;
    public static final int RIGHT_UPLOAD = 0x08;

    @Transient
    private int deletedMemberSize = -1;
    @Transient
    private long recoverTime = 0;
    @Transient
    private int companySize = -1;
    @Transient
    private long stickyTime = 0;

    //会话ID
    @Id(column = "sessionId")
    private String sessionId;

    //会话类型
    @Column(column = "type")
    private int type;

    @Column(column = "isGroup")
    private boolean isGroup;

    @Column(column = "maxMsgId")
    private long maxMsgId; //会话中最大消息id

    @Column(column = "activeTime")
    private long activeTime; //会话最后一条消息时间

    @Column(column = "version")
    private int version;  //会话版本

    @Column(column = "title")
    private String title;

    @Column(column = "initiator")
    private long initiator;

    @Column(column = "cellId")
    private long cellId;

    @Column(column = "lastReadMsgId")
    private long lastReadMsgId;

    @Column(column = "firstMsgId")
    private long firstMsgId;

    @Column(column = "sessionRight")
    private int sessionRight;

    @Column(column = "visibility")
    private int visibility;

    @Column(column = "deleted")
    private boolean deleted;

    @Column(column = "maxShowId")
    private long maxShowId;

    @Column(column = "right")
    private int right; // 权限 1表示可编辑 2表示可添加 4表示可退出 8表示可上传

    @Column(column = "adminList")
    private String adminList; // 管理员列表
    private Set<Long> admins;

    //成员列表
    private List<Long> member;

    @Transient
    private String url;

    public static String getAppId(String sessionId) {
        long gid = YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getGid();
        int index = sessionId.indexOf("-" + gid);
        if (index != -1) {
            return sessionId.substring(0, index);
        }
        return sessionId;
    }

    public static boolean isAssistant(String sessionId) {
        return "assistant-10000".equals(sessionId);
    }

    public static boolean isSms(String sessionId) {
        return sessionId.startsWith("sms-");
    }

    public static boolean isSystem(String sessionId) {
        return sessionId.startsWith("system");
    }

    public static boolean isBroadcast(String sessionId) {
        return sessionId.startsWith("broadcast");
    }

    public static boolean isClockAssistant(String sessionId) {
        return sessionId.startsWith("sysClockAssistant");
    }

    public static boolean isSession(String sessionId) {
        getOtherGid(sessionId);
        return !(isBroadcast(sessionId) || isSystem(sessionId) || isSms(sessionId) || isAssistant(sessionId));
    }

    public static Long getOtherGid(String sessionId) {
        long result = 0;
        if (isBroadcast(sessionId)
                || isSystem(sessionId)
                || isAssistant(sessionId)
                || isSms(sessionId)
                ) {
            return result;
        } else {
            String[] gid = sessionId.split("-");
            if (gid.length != 2) {
                if (gid.length == 1) {
                    Logger.error("getOtherGid sessionId : " + sessionId);
                }
                return result;
            }
            if (!Utils.isAllDigital(gid[0]) || !Utils.isAllDigital(gid[1])
                    ) {
                return result;
            } else {
                String cgid = YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getGid() + "";
                if (cgid.equals(gid[0])) {
                    return Long.parseLong(gid[1]);
                } else {
                    return Long.parseLong(gid[0]);
                }
            }
        }
    }

    public static boolean isFileApp(String sessionId) {
        return sessionId.startsWith(FILE_APP_ID);
    }

    public static boolean isDailyReportApp(String sessionId) {
        return sessionId.startsWith("sysDailyReportAssistant");
    }

    public static SessionInfo createByDbModel(DbModel cursor) {
        SessionInfo sessionInfo = new SessionInfo();
        if (!cursor.isEmpty("sessionId")) {
            sessionInfo.setSessionId(cursor.getString("sessionId"));
        }
        if (!cursor.isEmpty("type")) {
            sessionInfo.setType(cursor.getInt("type"));
        }
        if (!cursor.isEmpty("isGroup")) {
            sessionInfo.setIsGroup(cursor.getBoolean("isGroup"));
        }
        if (!cursor.isEmpty("maxMsgId")) {
            sessionInfo.setMaxMsgId(cursor.getLong("maxMsgId"));
        }
        if (!cursor.isEmpty("activeTime")) {
            sessionInfo.setActiveTime(cursor.getLong("activeTime"));
        }
        if (!cursor.isEmpty("version")) {
            sessionInfo.setVersion(cursor.getInt("version"));
        }
        if (!cursor.isEmpty("title")) {
            sessionInfo.setTitle(cursor.getString("title"));
        }

        if (!cursor.isEmpty("initiator")) {
            sessionInfo.setInitiator(cursor.getLong("initiator"));
        }
        if (!cursor.isEmpty("adminList")) {
            sessionInfo.setAdminList(cursor.getString("adminList"));
        }
        if (!cursor.isEmpty("cellId")) {
            sessionInfo.setCellId(cursor.getLong("cellId"));
        }
        if (!cursor.isEmpty("lastReadMsgId")) {
            sessionInfo.setLastReadMsgId(cursor.getLong("lastReadMsgId"));
        }
        if (!cursor.isEmpty("firstMsgId")) {
            sessionInfo.setFirstMsgId(cursor.getLong("firstMsgId"));
        }
        if (!cursor.isEmpty("sessionRight")) {
            sessionInfo.setSessionRight(cursor.getInt("sessionRight"));
        }

        if (!cursor.isEmpty("visibility")) {
            sessionInfo.setVisibility(cursor.getInt("visibility"));
        }

        if (!cursor.isEmpty("deleted")) {
            sessionInfo.setDeleted(cursor.getBoolean("deleted"));
        }

        if (!cursor.isEmpty("maxShowId")) {
            sessionInfo.setMaxShowId(cursor.getLong("maxShowId"));
        }
        if (!cursor.isEmpty("right")) {
            sessionInfo.setRight(cursor.getInt("right"));
        }
        if (sessionInfo.getType() == 9) {
            sessionInfo.setUrl(YDApiClient.INSTANCE.getModelManager().getSessionModel().getAcache().getAsString(String.format("session_%s_url", sessionInfo.getSessionId())));
        }
        return sessionInfo;
    }

    public static String createSessionId(long gid1, long gid2) {
        return gid1 < gid2 ? gid1 + "-" + gid2 : gid2 + "-" + gid1;
    }

    public boolean isSticky() {
        return stickyTime > 0;
    }

    public long getStickyTime() {
        return stickyTime;
    }

    public void setStickyTime(long stickyTime) {
        this.stickyTime = stickyTime;
    }

    public int getDeletedMemberSize() {
        return deletedMemberSize;
    }

    public void setDeletedMemberSize(int deletedMemberSize) {
        this.deletedMemberSize = deletedMemberSize;
    }

    public int getCompanySize() {
        return companySize;
    }

    public void setCompanySize(int companySize) {
        this.companySize = companySize;
    }

    public String[] getReplaceBindArgs() {
        return new String[]{sessionId, type + "", isGroup + "",
                maxMsgId + "", activeTime + "",
                version + "", title,
                initiator + "", cellId + "",
                lastReadMsgId + "", firstMsgId + "",
                sessionRight + "", visibility + "", deleted + "",
                maxShowId + "", right + "", adminList + "",};
    }


    public boolean isRead() {
        return maxMsgId <= lastReadMsgId + visibility;
    }

    public int getUnreadSize() {
        return Math.max(0, (int) (maxMsgId - lastReadMsgId - visibility));
    }

    public boolean isSupportType() {
        return (type >= 0 && type <= 8 && type != 5) || (type >= 9 && type < 12) || type == 100 || type == 101;
    }

    public String getAppId() {
        if (isAppSession()) {
            return getAppId(sessionId);
        }
        return sessionId;
    }

    public List<Long> getMember() {
        return member;
    }

    public void setMember(List<Long> member) {
        this.member = member;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public void setIsGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public long getMaxMsgId() {
        return maxMsgId;
    }

    public void setMaxMsgId(long maxMsgId) {
        this.maxMsgId = maxMsgId;
    }

    public long getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(long activeTime) {
        this.activeTime = activeTime;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getInitiator() {
        return initiator;
    }

    public void setInitiator(long initiator) {
        this.initiator = initiator;
    }

    public long getCellId() {
        return cellId;
    }

    public void setCellId(long cellId) {
        this.cellId = cellId;
    }

    public long getLastReadMsgId() {
        return lastReadMsgId;
    }

    public void setLastReadMsgId(long lastReadMsgId) {
        this.lastReadMsgId = lastReadMsgId;
    }

    public long getFirstMsgId() {
        return firstMsgId;
    }

    public void setFirstMsgId(long firstMsgId) {
        this.firstMsgId = firstMsgId;
    }

    public int getSessionRight() {
        return sessionRight;
    }

    public void setSessionRight(int sessionRight) {
        this.sessionRight = sessionRight;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public long getMaxShowId() {
        return maxShowId == 0 ? maxMsgId : maxShowId;
    }

    public void setMaxShowId(long maxShowId) {
        this.maxShowId = maxShowId;
    }

    public long getRecoverTime() {
        return recoverTime;
    }

    public void setRecoverTime(long recoverTime) {
        this.recoverTime = recoverTime;
    }

    public long getOperationTime() {
        return Math.max(recoverTime, Math.max(stickyTime, activeTime));
    }

    @Override
    // 降序
    public int compareTo(Object another) {
        SessionInfo s2 = (SessionInfo) another;
        if (isSticky() ^ s2.isSticky()) {// 一上一下
            return isSticky() ? -1 : 1;
        }

        long activeTime2 = s2.getOperationTime();
        long my = getOperationTime();
        int less = 1;
        if (my > activeTime2) {
            less = -1;
        } else if (my == activeTime2) {
            less = 0;
        }
        return less;
    }

    public long getOtherGid() {
        if (isUser() && member != null) {
            long gid = YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getGid();
            if (member.size() > 1 && member.get(1) != gid) {
                return member.get(1);
            }
            if (member.size() > 0 && member.get(0) != gid) {
                return member.get(0);
            }

            if (sessionId.equals(gid + "-" + gid)) {
                return gid;
            }
        }
        return 0;
    }

    public boolean isAssistant() {
        return type == 100;
    }

    public boolean isAppSession() {
        return type == 6;
    }

    public boolean isSms() {
        return type == 4;
    }

    public boolean isUser() {
        return type == 0 || type == 10;
    }

    public boolean isSystem() {
        return type == 3;
    }

    public boolean isBroadcast() {
        return type == 2;
    }

    public boolean isSession() {
        return type == 1
                || type == 11;
    }

    public boolean isInterUser() {
        return type == 10;
    }

    public boolean isInterSession() {
        return type == 11;
    }

    public boolean isInter() {
        return isInter(type);
    }

    public boolean isFileApp() {
        return isFileApp(sessionId);
    }

    public boolean isSingleSession() {
        return type == 0 || type == 6;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean canExit() {
        return (right & RIGHT_EXIT) != 0;
    }

    public boolean canEdit() {
        return (right & RIGHT_EDIT) != 0;
    }

    public boolean canAdd() {
        return (right & RIGHT_ADD) != 0;
    }

    public boolean canUpload() {
        return (right & RIGHT_UPLOAD) != 0;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getMemberSize() {
        int size = getMember().size() - Math.max(0, getDeletedMemberSize());
        //群的成员数至少计为1
        if (size == 0 && isGroup()) {
            size = 1;
        }

        return size;
    }

    public String getAdminList() {
        return adminList;
    }

    public void setAdminList(String adminList) {
        this.adminList = adminList;
        this.admins = null;
    }

    public Set<Long> getAllAdmins() {
        Set<Long> admins = getAdmins();
        Set<Long> allAdmins = new HashSet<>(admins.size() + 1);
        allAdmins.addAll(admins);
        allAdmins.add(getInitiator());
        return allAdmins;
    }

    public Set<Long> getAdmins() {
        if (admins != null && !admins.isEmpty()) {
            return admins;
        }
        if (admins == null) {
            admins = new HashSet<>();
        }
        JSONArray array = JSON.parseArray(adminList);
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                admins.add(array.getLongValue(i));
            }
        }
        return admins;
    }

    public boolean isAdmin(long gid) {
        if (gid == getInitiator()) {
            return true;
        }
        return getAdmins().contains(gid);
    }

    public boolean isInitiator(long gid) {
        return gid == getInitiator();
    }

    public boolean isNetDisk() {
        return sessionId.startsWith("sysNetdisk");
    }

    public boolean isClockIn() {
        return sessionId.startsWith("sysClockAssistant");
    }

    public boolean isExmailAssistant() {
        return sessionId.startsWith("sysExmailAssistant");
    }


    public boolean isDailyReport() {
        return sessionId.startsWith("sysDailyReportAssistant");
    }

    public boolean isSysSessionFileSpace() {
        return sessionId.startsWith("sysSessionFileSpace");
    }

    public boolean isSysClockAssistant() {
        return sessionId.startsWith("sysClockAssistant");
    }


    public boolean isChannel() {
        return type == 7
                || type == 8;
    }

    public boolean isChannelOnly() {
        return type == 7;
    }

    public boolean isChannelComment() {
        return type == 8;
    }

    public boolean isDoc() {
        return type == 9;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public static int createRight(boolean canEdit, boolean canAdd, boolean canExit) {
        int right = 0;
        if (canEdit) {
            right |= RIGHT_EDIT;
        }
        if (canAdd) {
            right |= RIGHT_ADD;
        }

        if (canExit) {
            right |= RIGHT_EXIT;
        }
        return right;
    }

    public static String getReplaceSql() {
        return "REPLACE INTO sessions(" +
                "sessionId, type, isGroup, maxMsgId, "
                + "activeTime, version, title, initiator, "
                + "cellId, lastReadMsgId, firstMsgId,  "
                + "sessionRight, visibility, deleted, maxShowId, right, adminList)  "
                + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?"
                + ", ?, ?, ?, ?, ?, ?)";
    }

    public static boolean isAppSession(int type) {
        return type == 6;
    }

    public static boolean isInter(int type) {
        return type == 10
                || type == 11;
    }
}
