/*
 * Receives failures either as a whole HTTP response or as a code and message.
 */
package im.xinda.youdu.sdk.presenter;

import im.xinda.youdu.sdk.model.YDHttpResponse;

public interface ErrorCodePresentListener {
    void OnError(YDHttpResponse msg);
    void OnError(int errCode, String errMsg);
}
