package im.xinda.youdu.sdk.datastructure.tables;

import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Id;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.NoAutoIncrement;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Transient;

import java.io.Serializable;
import java.util.Date;

@Table(name = "upgradeInfo")
public class UpgradeInfo implements Serializable {
    @Column(column = "isNeedUpgrade")
    private boolean m_isNeedUpdate;
    @Column(column = "upgradeUrl")
    private String m_hisUrl;
    @Column(column = "isForce")
    private boolean isForce;
    @Column(column = "url")
    private String url;
    @Id(column = "versionName")
    @NoAutoIncrement
    private String m_versionName;
    @Column(column = "upgradeDesc")
    private String m_upgradeDesc;
    @Column(column = "lastUpgradeTime")
    private Date m_lastShowDialogTime;

    @Column(column = "apkPath")
    private String apkPath;

    @Column(column = "isDownloaded")
    private boolean isDownloaded;

    private String descUrl;
    @Transient
    private boolean isLocal = true;

    public UpgradeInfo() {
        m_isNeedUpdate = false;
        m_hisUrl = "";
        m_versionName = "";
        m_upgradeDesc = "";
        m_lastShowDialogTime = new Date(0, 0, 0);
    }

    public UpgradeInfo(boolean isNeedUpgrade, String upgradeUrl, String versionName, boolean isForce, String url, String descUrl, String upDesc) {
        m_isNeedUpdate = isNeedUpgrade;
        m_hisUrl = upgradeUrl;
        m_versionName = versionName;

        int index = upDesc.lastIndexOf("\n");
        m_upgradeDesc = (index != -1) ? upDesc.substring(0, index) : upDesc;// 去掉最后一个换行及其后的内容
        m_lastShowDialogTime = new Date(0, 0, 0);
        this.isForce = isForce;
        this.url = url;
        this.descUrl = descUrl;
    }

    public boolean isNeedUpgrade() {
        return m_isNeedUpdate;
    }

    public String getUpgradeUrl() {
        return m_hisUrl;
    }

    public String getVersionName() {
        return m_versionName;
    }

    public String getUpgradeDesc() {
        return m_upgradeDesc;
    }

    public boolean isM_isNeedUpdate() {
        return m_isNeedUpdate;
    }

    public void setM_isNeedUpdate(boolean m_isNeedUpdate) {
        this.m_isNeedUpdate = m_isNeedUpdate;
    }

    public String getM_hisUrl() {
        return m_hisUrl;
    }

    public void setM_hisUrl(String m_hisUrl) {
        this.m_hisUrl = m_hisUrl;
    }

    public String getM_versionName() {
        return m_versionName;
    }

    public void setM_versionName(String m_versionName) {
        this.m_versionName = m_versionName;
    }

    public String getM_upgradeDesc() {
        return m_upgradeDesc;
    }

    public void setM_upgradeDesc(String m_upgradeDesc) {
        this.m_upgradeDesc = m_upgradeDesc;
    }

    public Date getLastShowDialogTime() {
        return m_lastShowDialogTime;
    }

    public void setLastShowDialogTime(Date m_lastShowDialogTime) {
        this.m_lastShowDialogTime = m_lastShowDialogTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isForce() {
        return isForce;
    }

    public void setIsForce(boolean isForce) {
        this.isForce = isForce;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public String getDescUrl() {
        return descUrl;
    }

    public void setDescUrl(String descUrl) {
        this.descUrl = descUrl;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setIsLocal(boolean local) {
        isLocal = local;
    }

    public boolean isApkDownloaded() {
        return isDownloaded && FileUtils.isFileExists(apkPath);
    }
}
