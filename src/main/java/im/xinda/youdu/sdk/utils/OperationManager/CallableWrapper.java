/*
 * Adapts a YDCallable to the standard Callable interface so a FutureTask can run it. Any exception
 * the callable throws is logged and turned into a null result instead of being propagated.
 */
package im.xinda.youdu.sdk.utils.OperationManager;

import im.xinda.youdu.sdk.lib.log.Logger;

import java.util.concurrent.Callable;

/**
 * 包装YDCallable，记录异常并返回null。
 */
public class CallableWrapper<V> implements Callable<V> {
    private final YDCallable<V> callable;

    private final boolean reportToServer = false;

    public CallableWrapper(YDCallable<V> callable) {
        this.callable = callable;
    }

    @Override
    public V call() {
        try {
            return callable.call();
        } catch (Exception e) {
            Logger.error(e);
        }

        return null;
    }

}
