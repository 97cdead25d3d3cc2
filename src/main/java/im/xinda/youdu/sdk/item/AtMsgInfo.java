/*
 * Carries one @-mention record, its start, count, gid and name, and converts it to and from a
 * fastjson object under the same four keys, so the output of toJSONObject read by valueOf gives
 * back the same values.
 */
package im.xinda.youdu.sdk.item;

import com.alibaba.fastjson.JSONObject;

/** @提及的信息**/
public class AtMsgInfo {
    private int count;       //计数
    private long gid;
    private int start;
    private String name;

    public static AtMsgInfo valueOf(JSONObject jobj) {
        // Missing numeric keys read as 0 and a missing name as null; a null object or a value that
        // cannot be read as a number ends in null instead of an exception, so callers must check
        // for null.
        try {
            AtMsgInfo atmsg = new AtMsgInfo();
            atmsg.start = jobj.getIntValue("start");
            atmsg.count = jobj.getIntValue("count");
            atmsg.gid = jobj.getLongValue("gid");
            atmsg.name = jobj.getString("name");
            return atmsg;
        } catch (Exception err) {
            return null;
        }
    }

    public JSONObject toJSONObject() {
        JSONObject jobj = new JSONObject();
        jobj.put("gid", gid);
        jobj.put("name", name);
        jobj.put("count", count);
        jobj.put("start", start);
        return jobj;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }
}
