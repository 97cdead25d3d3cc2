/*
 * Immutable base record for a request awaiting retry: a request id and the time the retry was
 * recorded. The id also serves as the grouping key. The base class never reports one record
 * covering another.
 */
package im.xinda.youdu.sdk.datastructure.retry;

public class NetworkRetryInfo {

    private final String requestId;

    private final long retryTime;

    public NetworkRetryInfo(String requestId) {
        // Defaults the retry time to the current wall-clock milliseconds.
        this(requestId, System.currentTimeMillis());
    }

    public NetworkRetryInfo(String requestId, long retryTime) {
        this.requestId = requestId;
        this.retryTime = retryTime;
    }

    public String getRequestId() {
        return requestId;
    }

    public long getRetryTime() {
        return retryTime;
    }

    public String getKey() {
        return requestId;
    }

    public boolean isCovered(NetworkRetryInfo retryInfo) {
        return false;
    }
}
