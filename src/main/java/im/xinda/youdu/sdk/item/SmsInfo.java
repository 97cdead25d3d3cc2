/*
 * Holds one text message's id, address, body, time and read flag as plain mutable fields, with no
 * validation or defaults beyond Java's zero, false and null.
 */
package im.xinda.youdu.sdk.item;

// 手机短信(content://sms/ 的一行)
public class SmsInfo {

    private int id;

    private String address;

    private String content;

    private long time;

    private boolean isRead;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isRead() {
        return isRead;
    }

    /**
     * Named setRead rather than setIsRead so that it pairs with isRead() as a bean property named
     * read.
     */
    public void setRead(boolean read) {
        isRead = read;
    }
}
