/*
 * Holds one app entry, or a search entry such as a session, department or contact, and moves it
 * between JSON, Android parcels and sorted lists. setParam is the one place that turns the Base64
 * JSON param string into the action, package, URL, class and id fields, so code filling an AppInfo
 * from server data should pass param through it rather than set those fields one by one. Entries
 * sort by sortId through compareTo. equals matches on appId, or on appType plus a session,
 * department or contact id when appId is null. Parceling writes a fixed field order that the
 * Parcel constructor reads back in the same order.
 */
package im.xinda.youdu.sdk.item;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.StringUtils;

import java.nio.charset.StandardCharsets;

public class AppInfo implements Parcelable, Comparable {

      //具体应用
    public static final int kAppTypeNativeApp = 0; //native的应用
    public static final int kAppTypeWebApp = 1;    //web的应用
    /**
     * Values from 1001 up mark entries that open a list or management page rather than one app.
     */
    public static final int kAppTypeViewAllApps = 1001;  //查看所有应用

    public static final int kAppTypeShortCutManager = 1002; //常用应用管理页面
    public static final int kAppTypeMoreShotCut = 1003;     //常用应用更多

    //搜索内容
    public static final int kTypeWebEntry = 3;           //web入口
    /**
     * These search codes share the appType field; equals uses kTypeSession, kTypeDept and
     * kTypeContact to pick which id to compare when appId is null.
     */
    public static final int kTypeMessageApp = 2;         //消息应用，扩展应用  /**导航图中的 扩展应用**/
    public static final int kTypeSession = 4; //will not show in search result   //会话
    public static final int kTypeDept = 5;    //将不会出现在你的搜索结果     //部门
    public static final int kTypeContact = 6; //will not show in search result   //联系人
    public static final int kTypeRTXEntry = 7; //will not show in search result   //rtx入口
    public static final int kTypeFreqContactEntry = 8; //will not show in search result   //频繁联系人
    public static final int kTypeFreqSessionEntry = 9; //will not show in search result  //频繁会话
    public static final int kTypeFreqDeptEntry = 10; //will not show in search result //频繁部门
    public static final int kTypeWebRequestEntry = 11; //will not show in search result //网络请求
    public static final String ShortCutMore = "ShortCutMore";                  //ShortCut 更多，缩短

    public static final String SysHtmlDeskAssistant = "sysHtmlDeskAssistant";  //系统桌面
    public static final String TaskAssistant = "sysTaskAssistant";            //任务
    public static final String MeetingAssistant = "sysMeetingAssistant";  //会议
    /**
     * ClockIn and SysClockAssistant hold the same string, so either constant matches the same
     * appId.
     */
    public static final String ClockIn = "sysClockAssistant";              //打卡
    public static final String SysClockAssistant = "sysClockAssistant";   //系统打卡
    public static final String SysAppPwd = "sysAppPwd";              //系统应用程序密码
    public static final String SysCustomMenu = "sysChatMsgMenu";     //系统定制菜单
    public static final String SysSessionFileSpace = "sysSessionFileSpace";    //系统会话文件空间

    public static final String NetDisk = "sysNetdisk";                   //网盘
    public static final String ExmailAssistant = "sysExmailAssistant";      //邮件助手

    public static final String FileAssistant = "sysFileAssistant";               //文件助手

    public static final String DAILY_REPORT_APP_ID = "sysDailyReportAssistant";  //每日报告 id号

    /**
     * appId is the key for equals and copy; a null appId switches equals to the type-specific ids
     * below.
     */
    private String appId;                      //应用ID号
    private String appName;                    //应用名称
    private String logoId;                    // 标志 Id号
    private boolean edit;                    //是否可编辑
    private int appType;                     //应用类型
    private boolean enable;                 //是否可用
    private boolean system;                 //是否是系统的
    private String introduction;                 //简介
    private int sortId;              //排列顺序
    private boolean isSso;             //是否单点登录
    /**
     * Kept as received; action, package, URL, class and the ids below are only refreshed from it
     * through setParam.
     */
    private String param;                //Base64编码的JSON参数

    private String action;                  //动作,Intent的动作
    private String packageName;             //应用包名
    private String downloadUrl;             //下载地址
    private String url;                     //Intent的URL
    private String cls;                     //类

    /**
     * gid, deptId and sessionId come from the param JSON and are what equals compares for contact,
     * department and session entries without an appId.
     */
    private long gid;
    private long deptId;
    private String sessionId;                       //会话的Id

    public AppInfo() {
    }
    /** 获取修改密码应用 **/
    public static AppInfo getSysPassModifyApp() {
        // Only id, localized name and SSO flag are set; every other field keeps its default, so
        // appType is 0 and param stays null.
        AppInfo app = new AppInfo();
        app.setAppId(SysAppPwd);
        app.setAppName(YDApiClient.INSTANCE.getContext().getString(R.string.modify_psw));
        app.setSso(true);
        return app;
    }

    /** 隐藏 菜单 **/
    public static boolean hideMenu(String appId) {
        // Prefix match, so a longer id that begins with one of these three names also hides the
        // menu; appId must not be null.
        return appId.startsWith("sysNetdisk") || appId.startsWith("sysClockAssistant") || appId.startsWith("sysAppPwd");
    }

    /** 是否是系统应用 **/
    public boolean isSystem() {
        // True if the stored flag is set or the id is one of four built-in assistants, so
        // setSystem(false) does not make those four report false.
        return system
                || FileAssistant.equals(appId)
                || ExmailAssistant.equals(appId)
                || TaskAssistant.equals(appId)
                || MeetingAssistant.equals(appId);
    }
    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean isEdit() {
        return edit;
    }
    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public boolean isEnable() {
        return enable;
    }
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getIntroduction() {
        return introduction;
    }
    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public int getSortId() {
        return sortId;
    }
    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public String getAppName() {
        return appName;
    }
    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getLogoId() {
        return logoId;
    }
    public void setLogoId(String logoId) {
        this.logoId = logoId;
    }

    public int getAppType() {
        return appType;
    }
    public void setAppType(int appType) {
        this.appType = appType;
    }

    public boolean isSso() {
        return isSso;
    }
    public void setSso(boolean sso) {
        isSso = sso;
    }

    public String getParam() {
        return param;
    }

    /*** 设置参数，并从中解析出各字段 */
    public void setParam(String param) {
        // param is stored before parsing, so it is kept even when it is empty or decoding fails.
        this.param = param;

        // For a null or empty param nothing else changes, so fields derived from an earlier param
        // stay as they were.
        if (!StringUtils.isEmptyOrNull(param)) {
            try {
                // Decoding uses NO_WRAP Base64 and UTF-8; every read happens before any setter
                // runs, so bad Base64 or bad JSON throws before a derived field is touched.
                String jsonStr = new String(Base64.decode(param, Base64.NO_WRAP), StandardCharsets.UTF_8);
                JSONObject jobj = JSON.parseObject(jsonStr);
                String _action = jobj.getString("action");
                String _pkgName = jobj.getString("packageName");
                String _url = jobj.getString("url");
                String _downloadUrl = jobj.getString("downloadUrl");
                String _className = jobj.getString("className");
                // getLongValue gives 0 for an absent key, so a param without gid or deptId resets
                // them to 0 rather than keeping old values.
                long _gid = jobj.getLongValue("gid");
                long _deptId = jobj.getLongValue("deptId");
                String _sessionId = jobj.getString("sessionId");

                setGid(_gid);
                setDeptId(_deptId);
                setSessionId(_sessionId);

                setAction(_action);
                setCls(_className);
                setPackageName(_pkgName);
                // Only url and downloadUrl are turned from null into an empty string; action,
                // class, package and sessionId may end up null.
                setUrl(_url == null ? "" : _url);

                setDownloadUrl(_downloadUrl == null ? "" : _downloadUrl);
            } catch (Exception ex) {
                // Failures are only logged; the caller gets no sign that the param was unreadable.
                Logger.error(ex);
            }
        }
    }

    public String getAction() {
        return action;
    }
    public void setAction(String action) {
        this.action = action;
    }

    public String getPackageName() {
        return packageName;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    public String getSessionId() {
        return sessionId;
    }
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getGid() {
        return gid;
    }
    public void setGid(long gid) {
        this.gid = gid;
    }

    public long getDeptId() {
        return deptId;
    }
    public void setDeptId(long deptId) {
        this.deptId = deptId;
    }

    public JSONObject toShortcutJsonObject() {
        // The shortcut JSON carries only id, name, logo and type; param, sortId and the flags are
        // left out.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appId", appId);
        jsonObject.put("appName", appName);
        jsonObject.put("logoId", logoId);
        jsonObject.put("appType", appType);
        return jsonObject;
    }

    /** 按排列顺序比较 **/

     @Override
    public int compareTo(Object another) {
        // Orders ascending by sortId, e.g. 3 against 7 gives -1 and 7 against 3 gives 1; plain
        // comparisons avoid the overflow that subtracting two extreme ints could give. The
        // argument must be an AppInfo or the cast throws.
        AppInfo anotherApp = (AppInfo) another;

        if(sortId <anotherApp.sortId){
            return -1;
        }else if(sortId > anotherApp.sortId){
            return 1;
        }else {
            return 0;
        }
    }

    public String getCls() {
        return cls;
    }
    public void setCls(String cls) {
        this.cls = cls;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** 是相等的 */
    @Override
    public boolean equals(Object object) {
        AppInfo anotherApp = (AppInfo) object;
        // Without an appId, both sides must lack an appId and share appType, then: same sessionId
        // for kTypeSession, same deptId for kTypeDept, same gid for kTypeContact. E.g. two entries
        // with null appId, appType 5 and deptId 42 are equal; any other appType returns false.
        if (appId == null) {
            if (anotherApp.getAppId() != null) {
                return false;
            } else {
                if (appType != anotherApp.getAppType()) {
                    return false;
                }

                switch (appType) {
                    case kTypeSession:
                        if (anotherApp.getSessionId().equals(this.getSessionId())) {
                            return true;
                        } else {
                            return false;
                        }

                    case kTypeDept:
                        if (anotherApp.getDeptId() == this.getDeptId()) {
                            return true;
                        } else {
                            return false;
                        }
                    case kTypeContact:
                        if (anotherApp.getGid() == this.getGid()) {
                            return true;
                        } else {
                            return false;
                        }
                    default:
                        return false;
                }
            }
        }
        else{
            // With an appId only appId counts; name, type and param are ignored.
            if (!appId.equals(anotherApp.getAppId())) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor read by read; edit, enable, system and
        // introduction are not written, so a copy read back has them false or null.
        dest.writeString(appId);
        dest.writeString(appName);
        dest.writeString(logoId);
        dest.writeInt(appType);
        dest.writeInt(sortId);
        // The boolean goes as one byte, 1 or 0, and is read back as nonzero.
        dest.writeByte((byte)(isSso ? 1 : 0));
        dest.writeString(param);
        dest.writeString(action);
        dest.writeString(packageName);
        dest.writeString(downloadUrl);
        dest.writeString(url);
        dest.writeString(cls);
        dest.writeLong(gid);
        dest.writeLong(deptId);
        dest.writeString(sessionId);
    }

    /** 复制 **/
    public void copy(AppInfo to) {
        // Copies from the argument into this object, and only when both carry the same non-null
        // appId; otherwise nothing changes.
        if(appId == null || !appId.equals(to.appId)){
            return;
        }
        setAppName(to.getAppName());
        setAppType(to.getAppType());
        setLogoId(to.getLogoId());
        setSortId(to.getSortId());
        setSso(to.isSso());
        setIntroduction(to.getIntroduction());
        setEnable(to.isEnable());
        setEdit(to.isEdit());
        // isSystem here is the derived value, so a built-in assistant id always sets the flag to
        // true.
        setSystem(to.isSystem());
        // Going through setParam re-derives action, package, URL and ids from the copied param; an
        // empty param leaves this object's derived fields as they were.
        setParam(to.getParam());
    }

    protected AppInfo(Parcel in) {

        appId = in.readString();
        appName = in.readString();
        logoId = in.readString();
        appType = in.readInt();
        sortId  = in.readInt();
        isSso = in.readByte() != 0;
        // param is assigned directly, not through setParam, so no decoding runs; the derived
        // fields come from their own parcel entries below.
        param = in.readString();
        //other
        action = in.readString();
        packageName = in.readString();
        downloadUrl = in.readString();
        url = in.readString();
        cls = in.readString();

        gid = in.readLong();
        deptId = in.readLong();
        sessionId = in.readString();
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

}
