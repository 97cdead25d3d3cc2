/*
 * Base class for all search results, so that lists of mixed result kinds can be sorted by match
 * quality.
 */
package im.xinda.youdu.sdk.datastructure.searchresult;

import im.xinda.youdu.sdk.item.MatchResultInfo;

public abstract class SearchItem implements Comparable<SearchItem> {

    private MatchResultInfo matchResultInfo;

    public MatchResultInfo getMatchResultInfo() {
        return matchResultInfo;
    }

    public void setMatchResultInfo(MatchResultInfo matchResultInfo) {
        this.matchResultInfo = matchResultInfo;
    }

    @Override
    public int compareTo(SearchItem o) {
        // Hands the ordering to MatchResultInfo. Both items must have a match result set before
        // sorting, or this throws NullPointerException.
        return matchResultInfo.compareTo(o.getMatchResultInfo());
    }
}
