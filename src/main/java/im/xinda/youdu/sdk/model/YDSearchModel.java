/*
 * Declares the model's search operations as abstract methods, with result-type keys and completion
 * notification names as string constants. Searches by key take offset and limit for paging.
 * Message searches deliver MessageIndexInfo lists through a TaskCallback, while
 * getSearchMessageList returns a list directly for a session id and a result type.
 */
package im.xinda.youdu.sdk.model;

import im.xinda.youdu.sdk.datastructure.tables.MessageIndexInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.HashMap;
import java.util.List;

public abstract class YDSearchModel {
    /**
     * Each result-type key starts with a number and a dot. kResultTypNoSearchIndex and
     * kResultTypeContacts both use the prefix 1., and the session-scoped keys restart their
     * numbering at 1.
     */
    public static final String kResultTypNoSearchIndex      = "1.result_search_no_index";//无法使用过index的
    public static final String kResultTypeContacts = "1.result_contacts";
    public static final String kResultTypeSession = "2.result_session";
    public static final String kResultTypeDept = "3.result_dept";
    public static final String kResultTypeAppSession = "4.result_app";
    public static final String kResultTypeMessage = "5.result_chat_record";
    public static final String kResultTypeCollection = "6.result_collection";
    public static final String kResultTypeSessionMember = "1.session_search_result_member";
    public static final String kResultTypeSessionDate = "2.session_search_result_date";
    public static final String kResultTypeSessionPicVideos = "3.session_search_result_pics_videos";
    public static final String kResultTypeSessionFiles = "4.session_search_result_files";
    public static final String kResultTypeSessionLinks = "5.session_search_result_links";


    /**
     * Names for completion notifications; kSearchAllCompleted's value keeps the k prefix, while
     * kSearchUsersCompleted's value drops it.
     */
    public static final String kSearchAllCompleted = "kSearchAllCompleted";
    public static final String kSearchUsersCompleted = "SearchUsersCompleted";

    /**
     * The constructor has package access, so only classes in this package can subclass the model.
     */
    YDSearchModel() {
    }

    abstract public void searchAllByKey(String key, int offset, int limit);
    abstract public void searchUsersByKey(String key, int offset, int limit);

    abstract public void searchAllByKeyAndSearchType(String key, String searchType, String sessionId, int offset, int limit);

    abstract public void searchMessage(String key, int offset, int limit, final TaskCallback<List<MessageIndexInfo>> taskCallback);
    abstract public void searchMessage(String sessionId, String key, int offset, int limit, final TaskCallback<List<MessageIndexInfo>> taskCallback);
    abstract public void searchLinkMessages(String sessionId, String key, int offset, int limit, final TaskCallback<List<MessageIndexInfo>> taskCallback);
    /**
     * Dates come back as a map from Long keys to lists of Long values.
     */
    abstract public void getDateMessages(final String sessionId, final TaskCallback<HashMap<Long, List<Long>>> taskCallback);
    abstract public void searchMessagesByUser(final String sessionId, final long searchUserId, final int offset, final int limit, final TaskCallback<List<MessageIndexInfo>> taskCallback);


    abstract public void searchUsersForPhone(final String phone, final TaskCallback<List<UserInfo>> taskCallback);

    abstract public List<MessageIndexInfo> getSearchMessageList(String sessionId, String resultType);
    abstract public void clearSearchMessageCache();
}
