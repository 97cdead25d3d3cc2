/*
 * Describes a pending retry for fetching a session's messages. Each record gets a random UUID as
 * its request id but is keyed by session id. isCovered decides whether another record's range
 * already includes this one's, so this retry can be treated as redundant.
 */
package im.xinda.youdu.sdk.datastructure.retry;

import java.util.UUID;

public class ReceiverMessageRetryInfo extends NetworkRetryInfo {

    private long version;
    private String sessionId;
    /**
     * A value of -1 marks a range with no lower bound, and isCovered treats such ranges apart from
     * bounded ones.
     */
    private long from = -1;
    private long to;

    public ReceiverMessageRetryInfo() {
        // A fresh random id per instance means two records never share a request id, so matching
        // relies on getKey and isCovered.
        super(UUID.randomUUID().toString());
    }

    public long getVersion() {
        return version;
    }

    public ReceiverMessageRetryInfo setVersion(long version) {
        this.version = version;
        return this;
    }

    public String getSessionId() {
        return sessionId;
    }

    public ReceiverMessageRetryInfo setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public long getFrom() {
        return from;
    }

    public ReceiverMessageRetryInfo setFrom(long from) {
        this.from = from;
        return this;
    }

    public long getTo() {
        return to;
    }

    public ReceiverMessageRetryInfo setTo(long to) {
        this.to = to;
        return this;
    }

    @Override
    public String getKey() {
        return sessionId;
    }

    @Override
    public boolean isCovered(NetworkRetryInfo retryInfo) {
        boolean covered = false;
        if (retryInfo instanceof ReceiverMessageRetryInfo) {
            ReceiverMessageRetryInfo info = (ReceiverMessageRetryInfo) retryInfo;
            // Reads the other record's session id, so that id must be set on any record passed in.
            if (info.getSessionId().equals(sessionId)) {
                // Open-ended on both sides: this {from -1, to 5} is covered by {from -1, to 7} but
                // not by {to 5}, since the other end must be strictly greater.
                if (from == -1 && info.getFrom() == -1) {
                    covered = info.getTo() > to;
                } else if (from != -1 && info.getFrom() != -1) {
                    // Both bounded: this [3,8] is covered by [1,10] or by [3,8] itself. If only
                    // one side is open-ended, covered stays false.
                    covered = info.getTo() >= to && info.getFrom() <= from;
                }
            }
        }
        return covered;
    }

    @Override
    public String toString() {
        return sessionId + "[" + from + "," + to + "]";
    }

}
