/*
 * Callback that receives a task's result of type T when it finishes.
 */
package im.xinda.youdu.sdk.utils;

public interface TaskCallback<T> {

    void onFinished(T data);

}
