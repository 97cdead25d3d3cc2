/*
 * Holds an rtxNumber and user name pair; the constructor takes rtxNumber first.
 */
package im.xinda.youdu.sdk.item;

/*
 * 登录信息实体类
 */
public class LoginInfo {
    /**
     * RTX号
     */
    public String rtxNumber;
    /**
     * 用户名
     */
    public String user;

    public LoginInfo(String rtxNumber, String user) {
        this.user = user;
        this.rtxNumber = rtxNumber;
    }
}
