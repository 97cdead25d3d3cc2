/*
 * Callback with separate success and failure handlers, each given a YDHttpResponse and returning a
 * T.
 */
package im.xinda.youdu.sdk.model;

public interface YDHttpCallback<T> {

	T onSuccess(YDHttpResponse rsp);
	T onFailure(YDHttpResponse rsp);
}
