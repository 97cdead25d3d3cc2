/*
 * Search result with no fields of its own; it carries only the match result it inherits.
 */
package im.xinda.youdu.sdk.datastructure.searchresult;

public class SearchNoIndex extends SearchItem {
}
