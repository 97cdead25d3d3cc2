/*
 * Plain holder for the outcome of a config lookup: the value and version returned, a status code
 * telling whether it came from the server or from local storage, and a long time field.
 */
package im.xinda.youdu.sdk.utils;

public class CommonConfigResult {
    public enum KeyCommonResult {
        HTTP_OK,                 // 服务器请求成功
        HTTP_VersionNotChange,   // 服务器返回相同的version，不需要更新
        HTTP_KeyNotExist,        // 服务器返回key不存在
        HTTP_KeyInvalid,         // 客户端设置key非法
        HTTP_Failure,            // 客户端发送请求失败，如：网络错误

        NATIVE_OK,
        NATIVE_NotExist,         // 本地DB没有内容
    }

    public String value;
    public long version;
    public KeyCommonResult code;
    public long time;
}
