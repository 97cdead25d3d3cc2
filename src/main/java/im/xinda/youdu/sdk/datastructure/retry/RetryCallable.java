/*
 * Callable that carries the NetworkRetryInfo of the request it retries, so RetryTask can expose it
 * and rebuild itself.
 */
package im.xinda.youdu.sdk.datastructure.retry;

import im.xinda.youdu.sdk.utils.OperationManager.YDCallable;

/**
 * Boolean here is a type parameter that hides java.lang.Boolean inside this class.
 */
public abstract class RetryCallable<Boolean> implements YDCallable<Boolean> {

    NetworkRetryInfo info;

    public RetryCallable(NetworkRetryInfo info) {
        this.info = info;
    }

    public NetworkRetryInfo getInfo() {
        return info;
    }

    @Override
    abstract public Boolean call() throws Exception;

}
