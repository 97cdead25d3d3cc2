/*
 * Unit of work for OperationTask that returns a value or throws.
 */
package im.xinda.youdu.sdk.utils.OperationManager;

public interface YDCallable<V> {

    V call() throws java.lang.Exception;
}
