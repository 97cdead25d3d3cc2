/*
 * One row of the generic key-value table, mapped by the xutils db annotations. Each field maps to
 * the column of the same name, and the @Id column is the row id.
 */
package im.xinda.youdu.sdk.datastructure.tables;

import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Id;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;

import java.io.Serializable;

// 通用键值表: (name, key) 唯一, name 为分类(signature/CHANNEL/comment_counts/reactions/receipt_req...)
@Table(name = "t_kv_info")
public class KVInfo implements Serializable {

    /**
     * Auto-increment row id. It is separate from the (name, key) pair, which is what makes a row
     * unique.
     */
    @Id(column = "id")
    private long id;

    @Column(column = "name")
    private String name;

    /**
     * Unlike the other columns, key is public, so it can be read or written directly as well as
     * through the accessors.
     */
    @Column(column = "key")
    public String key;

    @Column(column = "value")
    private String value;

    /**
     * A plain long stored with the row. Nothing in this class compares or increments it.
     */
    @Column(column = "version")
    private long version;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
