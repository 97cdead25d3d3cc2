/*
 * Runs local searches and hands the results back either as notifications or through callbacks on
 * the main executor. Every public search posts a task to one serial executor, so searches run one
 * at a time in posting order. Global and typed searches pass through search(), which dispatches on
 * the result type, turns any failure into an empty list and trims the result to offset + limit.
 * Chat-record searches share messageCache and lastKeys with getSearchMessageList, which serves the
 * per-session screen from them or searches again. clearSearchMessageCache resets both.
 */
package im.xinda.youdu.sdk.model;

import android.util.Pair;

import im.xinda.youdu.sdk.datastructure.searchresult.SearchAppItem;
import im.xinda.youdu.sdk.datastructure.searchresult.SearchCollectionMsgItem;
import im.xinda.youdu.sdk.datastructure.searchresult.SearchContactItem;
import im.xinda.youdu.sdk.datastructure.searchresult.SearchDeptItem;
import im.xinda.youdu.sdk.datastructure.searchresult.SearchItem;
import im.xinda.youdu.sdk.datastructure.searchresult.SearchMessageItem;
import im.xinda.youdu.sdk.datastructure.searchresult.SearchNoIndex;
import im.xinda.youdu.sdk.datastructure.searchresult.SearchSessionItem;
import im.xinda.youdu.sdk.datastructure.tables.MessageIndexInfo;
import im.xinda.youdu.sdk.datastructure.tables.OrgDeptInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.item.AppInfo;
import im.xinda.youdu.sdk.item.MatchResultInfo;
import im.xinda.youdu.sdk.item.SearchInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskExecutor;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.storage.OrgDataSQLiteManager;
import im.xinda.youdu.sdk.storage.SearchSQLiteManager;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Local search over the org database (contacts, departments), the session list, the apps and
 * the message index of search.db (chat records, favourites).
 * <p>
 * Global search results go out by notification "kSearchAllCompleted" (key, resultType,
 * List&lt;SearchItem&gt;, offset, limit), one per result type; each list holds the results from
 * the first one up to offset + limit, as the search screens page through them.
 */
public class SearchModel extends YDSearchModel {

    /**
     * Caps the index rows fetched for chat-record grouping, link scanning and the per-session
     * reload; matches beyond this count are never seen.
     */
    private static final int MAX_MESSAGE_RESULTS = 1000;
    private static final Pattern LINK_PATTERN = Pattern.compile("((https?|ftp)://|www\\.)\\S+", Pattern.CASE_INSENSITIVE);

    private final ModelManager modelMgr;
    /**
     * Because this executor is serial, a later search's notifications always follow those of
     * earlier ones.
     */
    private final TaskExecutor searchExecutor = TaskManager.createSerialExecutor("SearchModel");
    // chat-record results by resultType|sessionId, for the per-session result screen
    private final Map<String, List<MessageIndexInfo>> messageCache = new ConcurrentHashMap<>();
    /**
     * The last key searched per result type; getSearchMessageList needs it to search again when a
     * session's results are not cached.
     */
    private final Map<String, String> lastKeys = new ConcurrentHashMap<>();

    protected SearchModel(ModelManager modelMgr) {
        this.modelMgr = modelMgr;
    }

    /**
     * Looked up through the data manager on every call rather than stored.
     */
    private OrgDataSQLiteManager org() {
        return modelMgr.getDataManager().getOrgDataSQLiteManager();
    }

    private SearchSQLiteManager index() {
        return modelMgr.getDataManager().getSearchSQLiteManager();
    }

    /**
     * A null callback is skipped; otherwise the result is delivered on the main executor, not on
     * the search thread.
     */
    private static <T> void callback(final TaskCallback<T> callback, final T result) {
        if (callback == null) {
            return;
        }
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                callback.onFinished(result);
            }
        });
    }

    private void postResult(String key, String resultType, List<SearchItem> results, int offset, int limit) {
        NotificationCenter.post(kSearchAllCompleted, key, resultType, results, offset, limit);
    }

    //********************************//
    //        global search           //
    //********************************//

    @Override
    public void searchAllByKey(final String key, final int offset, final int limit) {
        // A null, empty or whitespace-only key posts nothing at all, so listeners get no
        // notification for it.
        if (StringUtils.isEmptyOrNull(key) || StringUtils.isEmptyOrNull(key.trim())) {
            return;
        }
        searchExecutor.post(new Task() {
            @Override
            protected void run() throws Exception {
                String k = key.trim();
                // Each list holds results from the start, not one page: offset 20 and limit 20
                // give count 40, and up to 40 items per type.
                int count = offset + limit;
                // When the org database is not downloaded, a SearchNoIndex notification follows
                // the six type results.
                boolean hasIndex = modelMgr.getOrgModel().orgDbIsDownloaded();
                String[] types = {kResultTypeContacts, kResultTypeSession, kResultTypeDept,
                        kResultTypeAppSession, kResultTypeMessage, kResultTypeCollection};
                for (String type : types) {
                    // The notification carries the key as passed, untrimmed, while the search
                    // itself uses the trimmed key.
                    postResult(key, type, search(k, type, null, count), offset, limit);
                }
                if (!hasIndex) {
                    List<SearchItem> noIndex = new ArrayList<>();
                    noIndex.add(new SearchNoIndex());
                    postResult(key, kResultTypNoSearchIndex, noIndex, offset, limit);
                }
            }
        });
    }

    @Override
    public void searchAllByKeyAndSearchType(final String key, final String searchType, final String sessionId, final int offset, final int limit) {
        // A null type falls back to the global search, which posts one notification per type
        // instead of one.
        if (searchType == null) {
            searchAllByKey(key, offset, limit);
            return;
        }
        searchExecutor.post(new Task() {
            @Override
            protected void run() throws Exception {
                String k = key == null ? "" : key.trim();
                int count = offset + limit;
                List<SearchItem> results;
                // An empty key yields an empty list, except for session members and session links,
                // which still run and return all members or all link messages.
                if (k.isEmpty() && !kResultTypeSessionMember.equals(searchType) && !kResultTypeSessionLinks.equals(searchType)) {
                    results = new ArrayList<>();
                } else {
                    results = search(k, searchType, sessionId, count);
                }
                postResult(key, searchType, results, offset, limit);
            }
        });
    }

    @Override
    public void searchUsersByKey(final String key, final int offset, final int limit) {
        searchExecutor.post(new Task() {
            @Override
            protected void run() throws Exception {
                List<UserInfo> users = null;
                // Unlike the global search, a null or empty key still posts kSearchUsersCompleted,
                // here with an empty list.
                if (!StringUtils.isEmptyOrNull(key)) {
                    users = org().searchUseInfosBy(key.trim(), offset, limit, true);
                }
                NotificationCenter.post(kSearchUsersCompleted, key, users == null ? new ArrayList<UserInfo>() : users, offset, limit);
            }
        });
    }

    /**
     * The org index counts as present only when table t_user exists; any exception counts as
     * absent.
     */
    private boolean hasOrgIndex() {
        try {
            return org().getOrgDbUtils().tableIsExist("t_user");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any failure of a type search is logged and gives an empty list. Oversized results are cut to
     * count and copied, so 55 results with count 40 return a new list of the first 40.
     */
    private List<SearchItem> search(String key, String type, String sessionId, int count) {
        List<SearchItem> results;
        try {
            switch (type) {
                case kResultTypeContacts:
                    results = searchContacts(key, count);
                    break;
                case kResultTypeSession:
                    results = searchSessions(key, count);
                    break;
                case kResultTypeDept:
                    results = searchDepartments(key, count);
                    break;
                case kResultTypeAppSession:
                    results = searchApps(key, count);
                    break;
                case kResultTypeMessage:
                    results = searchMessages(key, sessionId, count);
                    break;
                case kResultTypeCollection:
                    results = searchCollections(key, count);
                    break;
                case kResultTypeSessionMember:
                    results = searchSessionMembers(key, sessionId, count);
                    break;
                case kResultTypeSessionLinks:
                    results = new ArrayList<>();
                    // Each link message becomes its own item rather than being grouped by session.
                    for (MessageIndexInfo info : findLinkMessages(sessionId, key, count)) {
                        results.add(toMessageItem(info.getSessionId(), Collections.singletonList(info), key));
                    }
                    break;
                default:
                    // dates, pictures and files of a session have their own screens
                    results = new ArrayList<>();
                    break;
            }
        } catch (Exception e) {
            Logger.error(e);
            results = new ArrayList<>();
        }
        if (results.size() > count) {
            results = new ArrayList<>(results.subList(0, count));
        }
        return results;
    }

    /**
     * Both strings are lowercased with the default locale before indexOf; a null text or key gives
     * -1.
     */
    private static int indexOfIgnoreCase(String text, String key) {
        if (text == null || key == null) {
            return -1;
        }
        return text.toLowerCase(Locale.getDefault()).indexOf(key.toLowerCase(Locale.getDefault()));
    }

    /**
     * Falls back to an empty string when no pinyin is found or the lookup throws.
     */
    private static String pinyinOf(String name) {
        try {
            String pinyin = Utils.getPinyinForSort(name);
            return pinyin == null ? "" : pinyin;
        } catch (Exception e) {
            return "";
        }
    }

    // a match of key inside content (no highlight when it is not found as such)
    private static MatchResultInfo match(MatchResultInfo.Type type, String content, String key, String pinyin) {
        // For content Project Plan and key plan, the offset is 8 and the length 4; when the key is
        // absent, offset and length are both 0.
        String text = content == null ? "" : content;
        int index = indexOfIgnoreCase(text, key);
        int length = index >= 0 ? key.length() : 0;
        return new MatchResultInfo(type, text, Math.max(index, 0), length, pinyin);
    }

    /**
     * Deleted users are left out. The SearchInfo of each user, looked up by gid, tells which field
     * the key matched and so which text is highlighted.
     */
    private List<SearchItem> searchContacts(String key, int count) {
        List<SearchItem> results = new ArrayList<>();
        Pair<List<UserInfo>, HashMap<Long, SearchInfo>> pair = org().searchUserByKey(key, 0, count);
        if (pair == null || pair.first == null) {
            return results;
        }
        for (UserInfo userInfo : pair.first) {
            if (userInfo == null || userInfo.isDeleted()) {
                continue;
            }
            SearchInfo searchInfo = pair.second == null ? null : pair.second.get(userInfo.getGid());
            results.add(toContactItem(userInfo, searchInfo, key));
        }
        return results;
    }

    private SearchContactItem toContactItem(UserInfo userInfo, SearchInfo searchInfo, String key) {
        String name = UIModel.getOrgDisplayName(userInfo);
        String pinyin = pinyinOf(name);
        // With no SearchInfo, the match is treated as a Chinese-name match and handled by the
        // default branch.
        int stype = searchInfo == null ? SearchInfo.kYDSearchValueTypeChsName : searchInfo.getStype();
        MatchResultInfo matchResultInfo;
        switch (stype) {
            case SearchInfo.kYDSearchValueTypeMobile:
                matchResultInfo = match(MatchResultInfo.Type.Mobile, userInfo.getMobile(), key, pinyin);
                break;
            case SearchInfo.kYDSearchValueTypePhone:
                matchResultInfo = match(MatchResultInfo.Type.Phone, userInfo.getPhone(), key, pinyin);
                break;
            case SearchInfo.kYDSearchValueTypeAccount:
                matchResultInfo = match(MatchResultInfo.Type.Account, userInfo.getAccount(), key, pinyin);
                break;
            case SearchInfo.kYDSearchValueTypeChsPinyin:
            case SearchInfo.kYDSearchValueTypeChsPinyinHeader: {
                // Pinyin matches are shown on the display name. Full pinyin is never highlighted.
                // Initials are highlighted only when they have as many letters as the name has
                // characters and the match fits inside the name: for a 3-character name with 3
                // initials, a key matching letters 2–3 highlights characters at offset 1, length
                // 2.
                MatchResultInfo.Type type = stype == SearchInfo.kYDSearchValueTypeChsPinyin
                        ? MatchResultInfo.Type.Pinyin : MatchResultInfo.Type.ShortPinyin;
                String value = searchInfo.getValue() == null ? "" : searchInfo.getValue();
                int index = indexOfIgnoreCase(value, key);
                // initials map one letter per character of the name
                boolean mapped = type == MatchResultInfo.Type.ShortPinyin && index >= 0
                        && value.length() == name.length() && index + key.length() <= name.length();
                matchResultInfo = new MatchResultInfo(type, name, mapped ? index : 0, mapped ? key.length() : 0, pinyin);
                matchResultInfo.setMatchInTitle(true);
                break;
            }
            default: {
                int index = indexOfIgnoreCase(name, key);
                // When the key is found in the shown name, or there is no other matched value, the
                // name is highlighted. Otherwise the matched value from SearchInfo is shown
                // instead.
                if (index >= 0 || searchInfo == null || StringUtils.isEmptyOrNull(searchInfo.getValue())) {
                    matchResultInfo = match(MatchResultInfo.Type.Content, name, key, pinyin);
                    matchResultInfo.setMatchInTitle(true);
                } else {
                    // matched the other name (English/Chinese) than the one shown
                    matchResultInfo = match(MatchResultInfo.Type.Content, searchInfo.getValue(), key, pinyin);
                }
                break;
            }
        }
        SearchContactItem item = new SearchContactItem();
        item.setUserInfo(userInfo);
        item.setName(name);
        item.setMatchOffset(0);
        item.setMatchResultInfo(matchResultInfo);
        return item;
    }

    // groups by title, then by the name of a member
    private List<SearchItem> searchSessions(String key, int count) {
        // Only sessions and channels are considered. Each gives at most one item: a title match
        // first, else the first non-fake member whose display name matches. The list is ordered by
        // the items' own comparison.
        List<SearchItem> results = new ArrayList<>();
        List<SessionInfo> sessions = modelMgr.getDataManager().getSessionSQLiteManager().getSessionInfosList();
        for (SessionInfo sessionInfo : sessions) {
            if (sessionInfo == null || !(sessionInfo.isSession() || sessionInfo.isChannel())) {
                continue;
            }
            String title = UIModel.getTitleName(sessionInfo);
            String pinyin = pinyinOf(title);
            SearchSessionItem item = null;
            if (indexOfIgnoreCase(title, key) >= 0) {
                item = new SearchSessionItem();
                MatchResultInfo matchResultInfo = match(MatchResultInfo.Type.Content, title, key, pinyin);
                matchResultInfo.setTime(sessionInfo.getActiveTime());
                item.setMatchResultInfo(matchResultInfo);
            } else if (sessionInfo.getMember() != null && !sessionInfo.getMember().isEmpty()) {
                // Members are looked up only for sessions whose title did not match.
                List<UserInfo> members = modelMgr.getOrgModel().findUserInfo(sessionInfo.getMember());
                if (members != null) {
                    for (UserInfo member : members) {
                        if (member == null || member.isFake()) {
                            continue;
                        }
                        String name = UIModel.getOrgDisplayName(member);
                        if (indexOfIgnoreCase(name, key) >= 0) {
                            item = new SearchSessionItem();
                            item.setContainUserName(name);
                            MatchResultInfo matchResultInfo = match(MatchResultInfo.Type.Member, name, key, pinyin);
                            matchResultInfo.setTime(sessionInfo.getActiveTime());
                            item.setMatchResultInfo(matchResultInfo);
                            break;
                        }
                    }
                }
            }
            if (item != null) {
                item.setSessionInfo(sessionInfo);
                results.add(item);
            }
        }
        Collections.sort(results);
        return results;
    }

    private List<SearchItem> searchDepartments(String key, int count) {
        List<SearchItem> results = new ArrayList<>();
        // Returns nothing until the org index exists; otherwise every department is scanned for a
        // name containing the key.
        if (!hasOrgIndex()) {
            return results;
        }
        for (OrgDeptInfo deptInfo : org().getDeptInfos()) {
            String name = deptInfo.getDeptName();
            if (indexOfIgnoreCase(name, key) < 0) {
                continue;
            }
            SearchDeptItem item = new SearchDeptItem();
            item.setOrgDeptInfo(deptInfo);
            item.setMatchResultInfo(match(MatchResultInfo.Type.Content, name, key, pinyinOf(name)));
            results.add(item);
        }
        Collections.sort(results);
        return results;
    }

    private List<SearchItem> searchApps(String key, int count) {
        List<SearchItem> results = new ArrayList<>();
        List<AppInfo> appInfos = modelMgr.getCollectionModel().getAppInfos();
        if (appInfos == null) {
            return results;
        }
        for (AppInfo appInfo : appInfos) {
            // Disabled apps never appear in results.
            if (appInfo == null || !appInfo.isEnable()) {
                continue;
            }
            String name = appInfo.getAppName();
            if (indexOfIgnoreCase(name, key) < 0) {
                continue;
            }
            SearchAppItem item = new SearchAppItem();
            item.setAppInfo(appInfo);
            item.setMatchResultInfo(match(MatchResultInfo.Type.Content, name, key, pinyinOf(name)));
            results.add(item);
        }
        Collections.sort(results);
        return results;
    }

    /**
     * Chat records: globally one item per session (newest first), inside a session one item
     * per message. Results per session are kept for getSearchMessageList.
     */
    private List<SearchItem> searchMessages(String key, String sessionId, int count) {
        List<SearchItem> results = new ArrayList<>();
        // Without a session id, the whole index is searched; with one, only that session is. Both
        // fetch from offset 0 up to MAX_MESSAGE_RESULTS, with paging done later by search().
        List<MessageIndexInfo> list = StringUtils.isEmptyOrNull(sessionId)
                ? index().getMessageIndex(key, 0, MAX_MESSAGE_RESULTS)
                : index().getMessageIndex(sessionId, key, 0, MAX_MESSAGE_RESULTS);
        if (list == null) {
            return results;
        }
        // Insertion order keeps the sessions in the order their first hit came back from the
        // index.
        LinkedHashMap<String, List<MessageIndexInfo>> bySession = new LinkedHashMap<>();
        // Remembers per session whether it still exists, so findSessionInfo runs once per session.
        // Hits with a null session id or from unknown sessions are dropped.
        Map<String, Boolean> known = new HashMap<>();
        for (MessageIndexInfo info : list) {
            String sid = info.getSessionId();
            if (sid == null) {
                continue;
            }
            Boolean exist = known.get(sid);
            if (exist == null) {
                exist = modelMgr.getSessionModel().findSessionInfo(sid) != null;
                known.put(sid, exist);
            }
            if (!exist) {
                continue;
            }
            info.setMatchPlace(key);
            List<MessageIndexInfo> items = bySession.get(sid);
            if (items == null) {
                items = new ArrayList<>();
                bySession.put(sid, items);
            }
            items.add(info);
        }
        // Recording the key and caching each session's hits lets getSearchMessageList open a
        // session's results without searching again.
        lastKeys.put(kResultTypeMessage, key);
        for (Map.Entry<String, List<MessageIndexInfo>> entry : bySession.entrySet()) {
            messageCache.put(cacheKey(entry.getKey(), kResultTypeMessage), entry.getValue());
            // A global search gives one item per session holding all its hits; a search inside a
            // session gives one item per message.
            if (StringUtils.isEmptyOrNull(sessionId)) {
                results.add(toMessageItem(entry.getKey(), entry.getValue(), key));
            } else {
                for (MessageIndexInfo info : entry.getValue()) {
                    results.add(toMessageItem(entry.getKey(), Collections.singletonList(info), key));
                }
            }
        }
        return results;
    }

    /**
     * The list is copied into the item. The highlight and time come from the first info, so a
     * grouped item shows its first hit.
     */
    private static SearchMessageItem toMessageItem(String sessionId, List<MessageIndexInfo> infos, String key) {
        SearchMessageItem item = new SearchMessageItem();
        item.setSessionId(sessionId);
        item.setMessageIndexInfo(new ArrayList<>(infos));
        MessageIndexInfo first = infos.get(0);
        MatchResultInfo matchResultInfo = match(MatchResultInfo.Type.Time, first.getKey(), key, "");
        matchResultInfo.setTime(first.getTime());
        item.setMatchResultInfo(matchResultInfo);
        return item;
    }

    // favourites by content, then by the name of their sender
    private List<SearchItem> searchCollections(String key, int count) {
        List<SearchItem> results = new ArrayList<>();
        // Content matches come first and are capped at count.
        List<MessageIndexInfo> list = index().getMessageIndexForCollection(key, 0, count);
        if (list != null) {
            for (MessageIndexInfo info : list) {
                info.setMatchPlace(key);
                SearchCollectionMsgItem item = new SearchCollectionMsgItem();
                item.setMessageIndexInfo(info);
                MatchResultInfo matchResultInfo = match(MatchResultInfo.Type.Content, info.getKey(), key, "");
                matchResultInfo.setTime(info.getCollectTime());
                item.setMatchResultInfo(matchResultInfo);
                results.add(item);
            }
        }
        // Sender matches are added only when content left free slots and the org index exists; up
        // to 50 users matching the key are taken as senders.
        if (results.size() >= count || !hasOrgIndex()) {
            return results;
        }
        Pair<List<UserInfo>, HashMap<Long, SearchInfo>> users = org().searchUserByKey(key, 0, 50);
        if (users == null || users.first == null || users.first.isEmpty()) {
            return results;
        }
        Map<Long, UserInfo> byGid = new HashMap<>();
        List<Long> gids = new ArrayList<>();
        for (UserInfo userInfo : users.first) {
            if (userInfo != null) {
                byGid.put(userInfo.getGid(), userInfo);
                gids.add(userInfo.getGid());
            }
        }
        // Asks only for the remaining slots: count 40 with 30 content hits asks for 10.
        List<MessageIndexInfo> bySender = index().getMessageIndexForCollection(gids, 0, count - results.size());
        if (bySender == null) {
            return results;
        }
        for (MessageIndexInfo info : bySender) {
            // An item already found by content is skipped when the message id matches and the
            // session id matches ignoring case; each check scans the whole list so far.
            boolean exist = false;
            for (SearchItem item : results) {
                MessageIndexInfo old = ((SearchCollectionMsgItem) item).getMessageIndexInfo();
                if (old.getMsgId() == info.getMsgId() && StringUtils.isEqualCaseInsensitive(old.getSessionId(), info.getSessionId())) {
                    exist = true;
                    break;
                }
            }
            if (exist) {
                continue;
            }
            // Sender items highlight the sender's display name, shown in the title, instead of the
            // message text.
            String name = UIModel.getOrgDisplayName(byGid.get(info.getSender()));
            SearchCollectionMsgItem item = new SearchCollectionMsgItem();
            item.setMessageIndexInfo(info);
            item.setContainUserName(name);
            MatchResultInfo matchResultInfo = match(MatchResultInfo.Type.Content, name, key, pinyinOf(name));
            matchResultInfo.setMatchInTitle(true);
            matchResultInfo.setTime(info.getCollectTime());
            item.setMatchResultInfo(matchResultInfo);
            results.add(item);
        }
        return results;
    }

    // members of a session whose name matches (all of them for an empty key)
    private List<SearchItem> searchSessionMembers(String key, String sessionId, int count) {
        List<SearchItem> results = new ArrayList<>();
        // Without a session id, or for an unknown session or one without members, the result is
        // empty.
        if (StringUtils.isEmptyOrNull(sessionId)) {
            return results;
        }
        SessionInfo sessionInfo = modelMgr.getSessionModel().findSessionInfo(sessionId);
        if (sessionInfo == null || sessionInfo.getMember() == null) {
            return results;
        }
        List<UserInfo> members = modelMgr.getOrgModel().findUserInfo(sessionInfo.getMember());
        if (members == null) {
            return results;
        }
        for (UserInfo member : members) {
            if (member == null || member.isDeleted()) {
                continue;
            }
            String name = UIModel.getOrgDisplayName(member);
            String pinyin = pinyinOf(name);
            MatchResultInfo matchResultInfo;
            // An empty key lists every non-deleted member without highlight. Otherwise the name is
            // tried, then the account, then the pinyin; a pinyin match is not highlighted and
            // anything else is skipped.
            if (key.isEmpty()) {
                matchResultInfo = new MatchResultInfo(MatchResultInfo.Type.Content, name, 0, 0, pinyin);
            } else if (indexOfIgnoreCase(name, key) >= 0) {
                matchResultInfo = match(MatchResultInfo.Type.Content, name, key, pinyin);
            } else if (indexOfIgnoreCase(member.getAccount(), key) >= 0) {
                matchResultInfo = match(MatchResultInfo.Type.Account, member.getAccount(), key, pinyin);
            } else if (indexOfIgnoreCase(pinyin, key) >= 0) {
                matchResultInfo = new MatchResultInfo(MatchResultInfo.Type.Pinyin, name, 0, 0, pinyin);
            } else {
                continue;
            }
            // Only account matches are shown outside the title.
            matchResultInfo.setMatchInTitle(matchResultInfo.getMatchType() != MatchResultInfo.Type.Account);
            SearchContactItem item = new SearchContactItem();
            item.setUserInfo(member);
            item.setName(name);
            item.setMatchResultInfo(matchResultInfo);
            results.add(item);
        }
        Collections.sort(results);
        return results;
    }

    //********************************//
    //        message index           //
    //********************************//

    private static String cacheKey(String sessionId, String resultType) {
        // Result type T and session s1 give T|s1, so each type keeps its own results per session.
        return resultType + "|" + sessionId;
    }

    /**
     * Sets the match place on each entry in place and returns the same list; null becomes a new
     * empty list.
     */
    private List<MessageIndexInfo> withPlace(List<MessageIndexInfo> list, String key) {
        if (list == null) {
            return new ArrayList<>();
        }
        for (MessageIndexInfo info : list) {
            info.setMatchPlace(key);
        }
        return list;
    }

    @Override
    public void searchMessage(final String key, final int offset, final int limit, final TaskCallback<List<MessageIndexInfo>> taskCallback) {
        searchExecutor.post(new Task() {
            @Override
            protected void run() throws Exception {
                // A null key is queried as an empty string, but the match place is set to the key
                // as passed.
                callback(taskCallback, withPlace(index().getMessageIndex(key == null ? "" : key, offset, limit), key));
            }
        });
    }

    @Override
    public void searchMessage(final String sessionId, final String key, final int offset, final int limit, final TaskCallback<List<MessageIndexInfo>> taskCallback) {
        searchExecutor.post(new Task() {
            @Override
            protected void run() throws Exception {
                List<MessageIndexInfo> list = withPlace(index().getMessageIndex(sessionId, key == null ? "" : key, offset, limit), key);
                // Only the first page resets state: it drops the session's cached results and
                // records the key, so getSearchMessageList searches again with this key. Later
                // pages leave both unchanged.
                if (offset == 0) {
                    messageCache.remove(cacheKey(sessionId, kResultTypeMessage));
                    lastKeys.put(kResultTypeMessage, key == null ? "" : key);
                }
                callback(taskCallback, list);
            }
        });
    }

    /**
     * Scans up to MAX_MESSAGE_RESULTS messages of the session and keeps those whose text contains
     * a link, stopping once count are found. Without a session id, the result is empty.
     */
    private List<MessageIndexInfo> findLinkMessages(String sessionId, String key, int count) {
        List<MessageIndexInfo> result = new ArrayList<>();
        if (StringUtils.isEmptyOrNull(sessionId)) {
            return result;
        }
        List<MessageIndexInfo> list = index().getMessageIndex(sessionId, 0, key == null ? "" : key, 0, MAX_MESSAGE_RESULTS);
        if (list == null) {
            return result;
        }
        for (MessageIndexInfo info : list) {
            if (info.getKey() != null && LINK_PATTERN.matcher(info.getKey()).find()) {
                info.setMatchPlace(key);
                result.add(info);
                if (result.size() >= count) {
                    break;
                }
            }
        }
        return result;
    }

    // messages of a session that contain a link, from the first one up to offset + limit
    @Override
    public void searchLinkMessages(final String sessionId, final String key, final int offset, final int limit, final TaskCallback<List<MessageIndexInfo>> taskCallback) {
        searchExecutor.post(new Task() {
            @Override
            protected void run() throws Exception {
                // Returns from the first link message on: offset 20 and limit 10 give up to 30.
                callback(taskCallback, findLinkMessages(sessionId, key, offset + limit));
            }
        });
    }

    /**
     * Days of the session that have messages: local midnight (ms) -> msgIds of that day.
     */
    @Override
    public void getDateMessages(final String sessionId, final TaskCallback<HashMap<Long, List<Long>>> taskCallback) {
        searchExecutor.post(new Task() {
            @Override
            protected void run() throws Exception {
                HashMap<Long, List<Long>> result = new HashMap<>();
                // Fetches every message of the session with an empty key; nothing is capped here.
                List<MessageIndexInfo> list = index().getMessageIndex(sessionId, 0, "", 0, Integer.MAX_VALUE);
                if (list != null) {
                    // Uses the default time zone, so a message at 14:35 is filed under 00:00 of
                    // that local day.
                    Calendar calendar = Calendar.getInstance();
                    for (MessageIndexInfo info : list) {
                        calendar.setTimeInMillis(info.getTime());
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        long day = calendar.getTimeInMillis();
                        List<Long> msgIds = result.get(day);
                        if (msgIds == null) {
                            msgIds = new ArrayList<>();
                            result.put(day, msgIds);
                        }
                        msgIds.add(info.getMsgId());
                    }
                }
                callback(taskCallback, result);
            }
        });
    }

    @Override
    public void searchMessagesByUser(final String sessionId, final long searchUserId, final int offset, final int limit, final TaskCallback<List<MessageIndexInfo>> taskCallback) {
        searchExecutor.post(new Task() {
            @Override
            protected void run() throws Exception {
                // The match place is cleared because no text key is involved.
                callback(taskCallback, withPlace(index().getMessageIndex(sessionId, searchUserId, "", offset, limit), null));
            }
        });
    }

    @Override
    public void searchUsersForPhone(final String phone, final TaskCallback<List<UserInfo>> taskCallback) {
        searchExecutor.post(new Task() {
            @Override
            protected void run() throws Exception {
                // A null or empty phone, or no result, gives an empty list.
                List<UserInfo> users = StringUtils.isEmptyOrNull(phone) ? null : org().searchUserInfosForPhone(phone);
                callback(taskCallback, users == null ? new ArrayList<UserInfo>() : users);
            }
        });
    }

    /**
     * The chat-record results of one session from the last search of resultType, searched
     * again when they are no longer kept.
     */
    @Override
    public List<MessageIndexInfo> getSearchMessageList(String sessionId, String resultType) {
        // A null result type means chat records.
        String type = resultType == null ? kResultTypeMessage : resultType;
        List<MessageIndexInfo> list = messageCache.get(cacheKey(sessionId, type));
        if (list != null) {
            // A copy is returned, so callers cannot change the cached list.
            return new ArrayList<>(list);
        }
        String key = lastKeys.get(type);
        // Without a recorded key for the type, or without a session id, the result is empty.
        if (key == null || StringUtils.isEmptyOrNull(sessionId)) {
            return new ArrayList<>();
        }
        // The search result is cached under the same key, so the next call for this session is
        // served from the cache.
        list = withPlace(index().getMessageIndex(sessionId, key, 0, MAX_MESSAGE_RESULTS), key);
        messageCache.put(cacheKey(sessionId, type), list);
        return new ArrayList<>(list);
    }

    @Override
    public void clearSearchMessageCache() {
        // Clearing both means getSearchMessageList returns empty lists until a new search records
        // a key.
        messageCache.clear();
        lastKeys.clear();
    }
}
