/*
 * One linked-enterprise row keyed by entId, with a name and a visibility flag, stored through the
 * xutils annotations.
 */
package im.xinda.youdu.sdk.datastructure.tables;

import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Id;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.NoAutoIncrement;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;

import java.io.Serializable;

// 互联企业(RCA): entId 0 为本企业
@Table(name = "t_rca_info")
public class RcaInfo implements Serializable {

    @Id(column = "entId")
    @NoAutoIncrement
    private int entId;

    @Column(column = "name")
    private String name;

    // 是否在组织架构中显示
    @Column(column = "show")
    private boolean show = true;

    /**
     * Keeps show at true, so a row built without an explicit flag is visible.
     */
    public RcaInfo() {
    }

    public RcaInfo(int entId, String name, boolean show) {
        this.entId = entId;
        this.name = name;
        this.show = show;
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Named getShow and not isShow. It returns the stored flag unchanged.
     */
    public boolean getShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
