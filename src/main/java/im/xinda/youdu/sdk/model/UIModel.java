/*
 * Turns the stored records of the chat client (users, sessions, raw message JSON) into the names,
 * summaries, spans and view objects the screens show, and rewrites message JSON for forwarding.
 * Every method is static and reads live state through the model manager singleton on each call;
 * most lookups are wrapped so that a failing model yields "", 0, false or null instead of an
 * exception. Messages travel one path: messageInfoToJSONObject accepts JSON or Base64 of it,
 * setChatMsgInfoContent dispatches on msgType to fill a ChatMsgInfo, and messageInfoToString runs
 * that same dispatch on a scratch ChatMsgInfo to build one-line summaries that end in TIP_MARK
 * when they are tips. toUISessionInfo, getRecordContent and getCompatMessageTips strip that mark
 * again. The sender and isMine of a ChatMsgInfo have to be set before its content is filled,
 * because tip texts are worded from them.
 */
package im.xinda.youdu.sdk.model;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Base64;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.Api;
import im.xinda.youdu.jgapi.UserState;
import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.datastructure.tables.Attachment;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.datastructure.tables.TmpMessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.UserInfo;
import im.xinda.youdu.sdk.impl.ConfigHelper;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.AppInfo;
import im.xinda.youdu.sdk.item.AppNotice;
import im.xinda.youdu.sdk.item.ChatImageInfo;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.ConferenceInfo;
import im.xinda.youdu.sdk.item.MatchResultInfo;
import im.xinda.youdu.sdk.item.StickerInfo;
import im.xinda.youdu.sdk.item.UIAppLinkInfo;
import im.xinda.youdu.sdk.item.UIAppUrlInfo;
import im.xinda.youdu.sdk.item.UIAudioInfo;
import im.xinda.youdu.sdk.item.UIDepartmentInfo;
import im.xinda.youdu.sdk.item.UIEmailInfo;
import im.xinda.youdu.sdk.item.UIFileInfo;
import im.xinda.youdu.sdk.item.UIHelperInfo;
import im.xinda.youdu.sdk.item.UIImageInfo;
import im.xinda.youdu.sdk.item.UILocationInfo;
import im.xinda.youdu.sdk.item.UIPeopleInfo;
import im.xinda.youdu.sdk.item.UIRecordInfo;
import im.xinda.youdu.sdk.item.UIReferenceInfo;
import im.xinda.youdu.sdk.item.UISessionInfo;
import im.xinda.youdu.sdk.item.UISimpleUserInfo;
import im.xinda.youdu.sdk.item.UISystemMsgInfo;
import im.xinda.youdu.sdk.item.UITipInfo;
import im.xinda.youdu.sdk.item.UIVideoInfo;
import im.xinda.youdu.sdk.item.UIVoteInfo;
import im.xinda.youdu.sdk.item.VoipInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.utils.ExpressUtils;
import im.xinda.youdu.sdk.utils.File;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.SimpleUser;
import im.xinda.youdu.sdk.utils.SpannableStringParser;
import im.xinda.youdu.sdk.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Display rules shared by the SDK and the UI: names and titles to show, message contents
 * (raw message JSON -> ChatMsgInfo / session-list summary / notification text), search
 * highlighting, org-tree helpers and a few per-account lookups.
 * <p>
 * Raw message types (the "msgType" of the content JSON) and the ChatMsgInfo type they map to:
 * 0 text, 7 sms, 10 @/reply -> TEXT / TEXT_IMAGE / REFERENCE; 1 image(s) with text -> IMAGE /
 * TEXT_IMAGE; 3, 11 (qiniu) file -> FILE; 4 voice -> VOICE; 5, 6 RTX offline file -> TIP;
 * 12 chat record -> RECORD; 13 video -> VIDEO; 14 app link -> APP_LINK; 15 app text -> TEXT;
 * 16 app image -> IMAGE; 17 app articles -> APP_MULTI_LINK; 18 app file -> FILE; 20 recall -> TIP;
 * 21 system tip -> TIP; 22 vote -> VOTE; 23 voice/video call -> VOIP; 24 app url -> APP_URL;
 * 25 mail -> EMAIL; 26 location -> LOCATION; 27 compact app link -> APP_LINK_STYLE_TIGHT;
 * 100/101 assistant help/auto reply -> HELPER. In channels TEXT/IMAGE/TEXT_IMAGE get +100.
 */
public class UIModel {

    // appended to a summary that is a tip (no sender prefix, no notification)
    private static final char TIP_MARK = 5;

    private static final Pattern LINK_PATTERN = Pattern.compile(
            "((https?|ftp)://|www\\.)[\\w\\-]+(\\.[\\w\\-]+)*(:\\d+)?([/?#][^\\s\\u4e00-\\u9fa5]*)?",
            Pattern.CASE_INSENSITIVE);

    /**
     * Only static members are used, so instances are not needed.
     */
    private UIModel() {
    }

    /**
     * Fetched again on every call rather than cached, so the helpers see whatever manager the
     * client holds at that moment; the calls made through it are wrapped in try/catch with a
     * fallback value.
     */
    private static ModelManager mgr() {
        return YDApiClient.INSTANCE.getModelManager();
    }

    /**
     * 0 stands for "no current account" when the account lookup throws; toChatMsgInfo checks for
     * it so that a missing account does not make sender 0 look like the user's own message.
     */
    private static long myGid() {
        try {
            return mgr().getYdAccountInfo().getGid();
        } catch (Exception e) {
            return 0;
        }
    }

    private static Context context() {
        return YDApiClient.INSTANCE.getContext();
    }

    /**
     * Resolves a string resource in the app's chosen language and formats it with args, as
     * String.format placeholders in the resource expect.
     */
    private static String str(int resId, Object... args) {
        return LanguageUtil.getString(resId, args);
    }

    //********************************//
    //            users               //
    //********************************//

    /**
     * Name of a user as the enterprise wants it shown: the English name first when the
     * contact display mode is 2 or 4, the Chinese name otherwise; then the account.
     */
    public static String getOrgDisplayName(UserInfo userInfo) {
        // A null user shows as an empty name, so list rows stay blank rather than failing.
        if (userInfo == null) {
            return "";
        }
        String chs = userInfo.getChsName();
        String eng = userInfo.getEngName();
        // Mode 1 is the default when the setting model cannot be read, which picks the Chinese
        // name first.
        int mode = 1;
        try {
            mode = mgr().getSettingModel().getOrgNameMode();
        } catch (Exception ignored) {
        }
        // firstNonEmpty falls back to the other name, so with mode 1, chsName "" and engName "Tom"
        // the result is "Tom"; with mode 2 and both names set the English one wins.
        String name = (mode == 2 || mode == 4) ? firstNonEmpty(eng, chs) : firstNonEmpty(chs, eng);
        if (StringUtils.isEmptyOrNull(name)) {
            name = userInfo.getAccount();
        }
        // Last resort after both names and the account are empty: the gid as text when it is
        // positive, so gid 42 shows as "42" and gid 0 shows as "".
        if (StringUtils.isEmptyOrNull(name)) {
            name = userInfo.getGid() > 0 ? String.valueOf(userInfo.getGid()) : "";
        }
        return name;
    }

    /**
     * An unknown gid gives a null user from findUser and therefore "".
     */
    public static String getOrgDisplayName(long gid) {
        return getOrgDisplayName(findUser(gid));
    }

    /**
     * Same rule as getOrgDisplayName, kept so both names can be called.
     */
    public static String getUserName(long gid) {
        return getOrgDisplayName(gid);
    }

    public static String getUserName(UserInfo userInfo) {
        return getOrgDisplayName(userInfo);
    }

    /**
     * Returns null both when the org model has no such user and when the lookup throws; the
     * exception is logged first.
     */
    private static UserInfo findUser(long gid) {
        try {
            return mgr().getOrgModel().findUserInfo(gid);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * When a is empty the result is b as it stands, which may itself be empty or null, so callers
     * pass it through isEmptyOrNull or nonNull.
     */
    private static String firstNonEmpty(String a, String b) {
        return StringUtils.isEmptyOrNull(a) ? b : a;
    }

    // placeholder for a user the server reported as deleted
    public static UserInfo getDeletedUserByGid(long gid) {
        // With both names and the account empty, getOrgDisplayName falls through to the gid text,
        // so a deleted user with gid 42 is shown as "42".
        UserInfo userInfo = new UserInfo();
        userInfo.setGid(gid);
        userInfo.setChsName("");
        userInfo.setAccount("");
        userInfo.setDeleted(true);
        return userInfo;
    }

    // placeholder for a user not loaded yet (gid 0 is "nobody")
    public static UserInfo getFakeUserByGid(long gid) {
        UserInfo userInfo = new UserInfo();
        userInfo.setGid(gid);
        // Putting the gid into the Chinese name makes the placeholder show its number until the
        // real record loads; gid 0 gets "" and so shows no name at all.
        userInfo.setChsName(gid == 0 ? "" : String.valueOf(gid));
        userInfo.setAccount("");
        userInfo.setFake(true);
        return userInfo;
    }

    /**
     * Empty text when the state model is unavailable, so a row simply shows no state.
     */
    public static String getUserState(long gid) {
        try {
            return mgr().getStateModel().getUserSate(gid);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Null signatures and lookup failures both become "", so callers can test for emptiness only.
     */
    public static String getSignature(long gid) {
        try {
            String signature = mgr().getOrgModel().getSignature(gid);
            return signature == null ? "" : signature;
        } catch (Exception e) {
            Logger.error(e);
            return "";
        }
    }

    /**
     * Catches any Throwable, Errors included, and reports them as disconnected, so the title
     * helpers below always get a state to switch on.
     */
    private static int connectState() {
        try {
            return ApiWrapper.getInstance().connectState();
        } catch (Throwable t) {
            return Api.CONNECT_STATE_DISCONNECTED;
        }
    }

    // state of this client's own connection, shown on the "me" rows
    public static String getConnectState() {
        // Only connected and connecting are told apart; every other state, including the fallback
        // for a failed lookup, shows the not-connected text.
        switch (connectState()) {
            case Api.CONNECT_STATE_CONNECTED:
                return str(R.string.connected);
            case Api.CONNECT_STATE_CONNECTING:
                return str(R.string.connecting);
            default:
                return str(R.string.not_connected);
        }
    }

    // title of the session tab: "Messages", or the connection problem
    public static String getSessionTitleForConnectStateChanged() {
        // Differs from getConnectState only in the connected case, where the tab shows its normal
        // title instead of a state word.
        switch (connectState()) {
            case Api.CONNECT_STATE_CONNECTED:
                return str(R.string.conversation);
            case Api.CONNECT_STATE_CONNECTING:
                return str(R.string.connecting);
            default:
                return str(R.string.not_connected);
        }
    }

    /**
     * False when the collection model cannot be read, so a failure shows the user as not frequent.
     */
    public static boolean isFreqUser(long gid) {
        try {
            return mgr().getCollectionModel().isFreqUser(gid);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null id short-circuits before the collection model is touched.
     */
    public static boolean isFreqSession(String sessionId) {
        try {
            return sessionId != null && mgr().getCollectionModel().isFreqSession(sessionId);
        } catch (Exception e) {
            return false;
        }
    }

    // single chats: the other user is a frequent contact; groups: the group is saved
    public static boolean isFreq(SessionInfo sessionInfo) {
        // Single chats are judged by the other user, so a chat with a frequent contact counts as
        // frequent without the session being saved itself.
        if (sessionInfo == null) {
            return false;
        }
        if (sessionInfo.isUser()) {
            return isFreqUser(sessionInfo.getOtherGid());
        }
        return isFreqSession(sessionInfo.getSessionId());
    }

    public static UIPeopleInfo toUIPeopleInfo(UserInfo userInfo) {
        UIPeopleInfo info = new UIPeopleInfo();
        // A null user still yields a usable object with empty strings, so the adapter needs no
        // null checks.
        if (userInfo == null) {
            info.setName("");
            info.setJob("");
            info.setPinyin("");
            return info;
        }
        String name = getOrgDisplayName(userInfo);
        info.setGid(userInfo.getGid());
        info.setName(name);
        // The head field gets the gid as text.
        info.setHead(String.valueOf(userInfo.getGid()));
        String job = userInfo.getDisplayPosition();
        info.setJob(job == null ? "" : job);
        info.setIsMale(userInfo.getGender() == UserInfo.MALE);
        // Pinyin comes from the display name just chosen, so the sort order follows what the user
        // sees whichever name mode is active.
        String pinyin = Utils.getPinyinForSort(name);
        info.setPinyin(pinyin == null ? "" : pinyin);
        info.setEntName(getEntName(userInfo.getGid()));
        return info;
    }

    public static SimpleUser toSimpleUser(UserInfo userInfo) {
        if (userInfo == null) {
            // The null user becomes gid 0 with empty name and head, and the male flag set to true.
            return new SimpleUser(0, "", "", true);
        }
        return new SimpleUser(userInfo.getGid(), getOrgDisplayName(userInfo),
                String.valueOf(userInfo.getGid()), userInfo.getGender() == UserInfo.MALE);
    }

    // enterprise name for users of an interconnected enterprise, "" for our own users
    private static String getEntName(long gid) {
        // isOtherEnt decides from the gid alone; only then is the enterprise record looked up
        // through the entity id taken from that gid.
        if (!UserInfo.isOtherEnt(gid)) {
            return "";
        }
        try {
            // If getRcaInfo returns null the call throws, and the catch turns that into "", as for
            // any other lookup failure.
            String name = mgr().getOrgModel().getRcaInfo(UserInfo.getEntId(gid)).getName();
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Compares the online state types of two users (online before leave before offline) when
     * the enterprise sorts contacts by state; 0 otherwise.
     */
    public static int compareForUserStateType(long gid1, long gid2) {
        try {
            YDStateModel stateModel = mgr().getStateModel();
            if (!stateModel.stateSort()) {
                return 0;
            }
            // The second user's state type minus the first's, so the user with the larger type
            // sorts earlier in an ascending sort: types 2 and 0 for gid1 and gid2 give -2, putting
            // gid1 first.
            return stateModel.getUserStateType(gid2) - stateModel.getUserStateType(gid1);
        } catch (Exception e) {
            // 0 on failure or when state sorting is off leaves the order from other keys
            // untouched.
            return 0;
        }
    }

    //********************************//
    //        org tree helpers        //
    //********************************//

    /**
     * At the root of the org tree, users that belong to no department are moved into the
     * "unspecified group" department (id ROOT_USER_DEPARTMENT_ID) listed after the others.
     */
    public static void removeUsersToUndefineIfNeeded(UIDepartmentInfo uiDepartmentInfo) {
        // Only the root of the tree (deptId 0) is rearranged; any other department returns
        // untouched.
        if (uiDepartmentInfo == null || uiDepartmentInfo.getDeptId() != 0) {
            return;
        }
        ArrayList<UISimpleUserInfo> users = uiDepartmentInfo.getUsers();
        ArrayList<UIDepartmentInfo> departments = uiDepartmentInfo.getDepartments();
        // With no subdepartments at the root the users stay where they are, since a single
        // "unspecified" group would add nothing.
        if (users == null || users.isEmpty() || departments == null || departments.isEmpty()) {
            return;
        }
        UIDepartmentInfo undefine = null;
        // Reusing an existing unspecified department keeps a second call from adding another one.
        for (UIDepartmentInfo item : departments) {
            if (item.getDeptId() == YDOrgModel.ROOT_USER_DEPARTMENT_ID) {
                undefine = item;
                break;
            }
        }
        if (undefine == null) {
            undefine = new UIDepartmentInfo();
            undefine.setDeptId(YDOrgModel.ROOT_USER_DEPARTMENT_ID);
            undefine.setEntId(uiDepartmentInfo.getEntId());
            undefine.setParentId(0);
            undefine.setName(YDOrgModel.ROOT_USER_DEPARTMENT_NAME == null ? "" : YDOrgModel.ROOT_USER_DEPARTMENT_NAME);
            // Integer.MAX_VALUE as sortId places the new department after every other when
            // departments are ordered by sortId.
            undefine.setSortId(Integer.MAX_VALUE);
            // The department is added to the caller's own list, so the tree passed in is changed
            // in place.
            departments.add(undefine);
        }
        ArrayList<UISimpleUserInfo> moved = undefine.getUsers();
        if (moved == null) {
            moved = new ArrayList<>();
            undefine.setUsers(moved);
        }
        // Users already in the unspecified department (same gid) are skipped, so repeated calls
        // add no duplicates; the check is a linear scan per user.
        for (UISimpleUserInfo user : users) {
            boolean exist = false;
            for (UISimpleUserInfo old : moved) {
                if (old.getGid() == user.getGid()) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                moved.add(user);
            }
        }
        // Clearing the root list only after copying leaves each moved user present once in the
        // tree.
        users.clear();
    }

    /**
     * Re-applies the display rules to a department subtree: names again when the name rule
     * changed, user order again when the sort rule changed.
     */
    public static void sortByUIDepartmentInfo(UIDepartmentInfo uiDepartmentInfo, boolean contactShowChanged, boolean sortRuleChanged) {
        // Walks the subtree depth first; a null node ends that branch.
        if (uiDepartmentInfo == null) {
            return;
        }
        ArrayList<UISimpleUserInfo> users = uiDepartmentInfo.getUsers();
        if (users != null && !users.isEmpty()) {
            if (contactShowChanged) {
                for (UISimpleUserInfo user : users) {
                    UserInfo userInfo = findUser(user.getGid());
                    if (userInfo != null) {
                        // Only users that the org model still knows are refreshed; unknown gids
                        // keep their old names.
                        user.cover(userInfo);
                    }
                }
            }
            if (contactShowChanged || sortRuleChanged) {
                // A name change alone also re-sorts, because the order is based on the shown
                // names.
                Utils.sortUISimpleUserInfo(users);
            }
        }
        ArrayList<UIDepartmentInfo> departments = uiDepartmentInfo.getDepartments();
        if (departments != null) {
            for (UIDepartmentInfo item : departments) {
                sortByUIDepartmentInfo(item, contactShowChanged, sortRuleChanged);
            }
        }
    }

    /**
     * Writes the new states into the users of the tree and re-sorts the touched departments
     * when contacts are sorted by state.
     *
     * @return ids of the departments whose users changed
     */
    public static List<Long> findDeptIdsAndUpdateStateIndexWithSort(UIDepartmentInfo uiDepartmentInfo, List<UserState> userStates) {
        // The list is filled by updateStateIndex, each changed department id once; with no states
        // or no tree it stays empty and the tree is not touched.
        List<Long> deptIds = new ArrayList<>();
        if (uiDepartmentInfo == null || userStates == null || userStates.isEmpty()) {
            return deptIds;
        }
        boolean sort = false;
        try {
            // If the state model cannot be read, states are still written but no department is
            // re-sorted.
            sort = mgr().getStateModel().stateSort();
        } catch (Exception ignored) {
        }
        updateStateIndex(uiDepartmentInfo, userStates, sort, deptIds);
        return deptIds;
    }

    private static void updateStateIndex(UIDepartmentInfo info, List<UserState> userStates, boolean sort, List<Long> deptIds) {
        // For each user the first state with the same gid decides and the inner loop stops; the
        // work grows with users times states per department.
        ArrayList<UISimpleUserInfo> users = info.getUsers();
        if (users != null && !users.isEmpty()) {
            boolean changed = false;
            for (UISimpleUserInfo user : users) {
                for (UserState state : userStates) {
                    if (state.getGid() == user.getGid()) {
                        if (user.getStateIndex() != state.getState()) {
                            user.setStateIndex(state.getState());
                            changed = true;
                        }
                        break;
                    }
                }
            }
            // A department is re-sorted and reported only when at least one of its own users got a
            // new state index, so states that repeat the old value cause no work.
            if (changed) {
                if (sort) {
                    Utils.sortUISimpleUserInfo(users);
                }
                // contains keeps each department id unique even though it is the only place ids
                // are added.
                if (!deptIds.contains(info.getDeptId())) {
                    deptIds.add(info.getDeptId());
                }
            }
        }
        ArrayList<UIDepartmentInfo> departments = info.getDepartments();
        if (departments != null) {
            for (UIDepartmentInfo item : departments) {
                // The same user can sit in several departments; each of them is updated and
                // reported on its own.
                updateStateIndex(item, userStates, sort, deptIds);
            }
        }
    }

    //********************************//
    //        sessions                //
    //********************************//

    /**
     * Title of a session: the other user's name for single chats, the group title (or its
     * members' names), the app name for app sessions, fixed names for the system sessions.
     */
    public static String getTitleName(SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            return "";
        }
        // A null session id is replaced by "" so the static id checks below get a string to
        // inspect.
        String sessionId = sessionInfo.getSessionId() == null ? "" : sessionInfo.getSessionId();
        String title = sessionInfo.getTitle();
        // Each special session is recognised either by its own flag or by its id, and these checks
        // come before the app and user branches so the fixed names win over any stored title.
        if (sessionInfo.isBroadcast() || SessionInfo.isBroadcast(sessionId)) {
            return str(R.string.broadcast_msg);
        }
        if (sessionInfo.isSystem() || SessionInfo.isSystem(sessionId)) {
            return str(R.string.system_msg);
        }
        if (sessionInfo.isSms() || SessionInfo.isSms(sessionId)) {
            return str(R.string.sms);
        }
        if (sessionInfo.isAssistant() || SessionInfo.isAssistant(sessionId)) {
            // The assistant keeps a stored title when there is one and only falls back to the
            // usage guide name.
            return StringUtils.isEmptyOrNull(title) ? str(R.string.usage_guide) : title;
        }
        if (sessionInfo.isAppSession()) {
            return getAppSessionTitle(sessionInfo);
        }
        if (sessionInfo.isUser()) {
            long other = sessionInfo.getOtherGid();
            // A single chat whose record lacks the other gid gets it parsed from the session id;
            // when neither gives a gid the stored title is used, else "".
            if (other == 0) {
                Long fromId = SessionInfo.getOtherGid(sessionId);
                other = fromId == null ? 0 : fromId;
            }
            if (other != 0) {
                return getOrgDisplayName(other);
            }
            return StringUtils.isEmptyOrNull(title) ? "" : title;
        }
        if (!StringUtils.isEmptyOrNull(title)) {
            return title;
        }
        // A group without a title is named after up to four of its members; with no nameable
        // member it shows the undefined label.
        String names = getMemberNames(sessionInfo.getMember());
        return StringUtils.isEmptyOrNull(names) ? str(R.string.undefined) : names;
    }

    public static String getTitleName(String sessionId) {
        if (StringUtils.isEmptyOrNull(sessionId)) {
            return "";
        }
        SessionInfo sessionInfo = null;
        try {
            // The stored session record is preferred, because it carries the flags and title that
            // the id alone lacks.
            sessionInfo = mgr().getSessionModel().findSessionInfo(sessionId);
        } catch (Exception e) {
            Logger.error(e);
        }
        if (sessionInfo != null) {
            return getTitleName(sessionInfo);
        }
        // Without a record only ids that encode broadcast, system, sms or a single chat partner
        // can be named; any other id gives "".
        if (SessionInfo.isBroadcast(sessionId)) {
            return str(R.string.broadcast_msg);
        }
        if (SessionInfo.isSystem(sessionId)) {
            return str(R.string.system_msg);
        }
        if (SessionInfo.isSms(sessionId)) {
            return str(R.string.sms);
        }
        Long other = SessionInfo.getOtherGid(sessionId);
        if (other != null && other != 0) {
            return getOrgDisplayName(other);
        }
        return "";
    }

    private static String getAppSessionTitle(SessionInfo sessionInfo) {
        String sessionId = sessionInfo.getSessionId();
        // File transfer, net disk and session space have fixed names checked before the app list
        // is consulted.
        if (SessionInfo.isFileApp(sessionId)) {
            return str(R.string.file_transfer_app_name);
        }
        if (sessionInfo.isNetDisk()) {
            return str(R.string.netdisk);
        }
        if (sessionInfo.isSysSessionFileSpace()) {
            return str(R.string.session_space);
        }
        try {
            // The app's own name comes first; an app with no name, or a failed lookup, falls
            // through to the remaining rules.
            AppInfo appInfo = mgr().getCollectionModel().findAppInfo(sessionInfo.getAppId(), false);
            if (appInfo != null && !StringUtils.isEmptyOrNull(appInfo.getAppName())) {
                return appInfo.getAppName();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        if (sessionInfo.isExmailAssistant()) {
            return str(R.string.ent_mail);
        }
        // Last fallback: the stored title, else a generic app session label.
        return StringUtils.isEmptyOrNull(sessionInfo.getTitle()) ? str(R.string.app_session) : sessionInfo.getTitle();
    }

    private static String getMemberNames(List<Long> members) {
        if (members == null || members.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int count = 0;
        // Null gids and users whose name comes out empty are skipped without counting, so members
        // [1, 2, 3, 4, 5] that all have names give "A、B、C、D" and five members where the first has
        // no name give the next four.
        for (Long gid : members) {
            if (gid == null) {
                continue;
            }
            String name = getOrgDisplayName(gid);
            if (StringUtils.isEmptyOrNull(name)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("、");
            }
            sb.append(name);
            // Stops after the fourth name so a large group title stays short.
            if (++count >= 4) {
                break;
            }
        }
        return sb.toString();
    }

    // title of the system / broadcast / sms message screens
    public static String getSystemAndBoradcastName(SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            return "";
        }
        // Delegates to getTitleName, so these screens use the same fixed names as the session
        // list.
        return getTitleName(sessionInfo);
    }

    /**
     * Title of a combined chat record: "<group>'s chat history" or "<me> and <other>'s ...".
     *
     * @param onlyName true to get only the name part
     */
    public static String getRecordTitle(SessionInfo sessionInfo, boolean onlyName) {
        String name;
        if (sessionInfo == null) {
            name = "";
        } else if (sessionInfo.isUser()) {
            long me = myGid();
            long other = sessionInfo.getOtherGid();
            // A single chat with oneself, or one whose other gid is unknown, names only the
            // current user instead of "me and me".
            if (other == 0 || other == me) {
                name = getOrgDisplayName(me);
            } else {
                // The fs2_and resource joins the two names, the current user first.
                name = str(R.string.fs2_and, getOrgDisplayName(me), getOrgDisplayName(other));
            }
        } else {
            name = getTitleName(sessionInfo);
        }
        // Without onlyName the name is wrapped in the chat history resource text.
        return onlyName ? name : str(R.string.fs_chat_history, name);
    }

    public static UISessionInfo toUISessionInfo(SessionInfo sessionInfo, MessageInfo messageInfo) {
        // sessionInfo is dereferenced without a null check, so callers must pass a session;
        // messageInfo may be null for a session with no message yet.
        String sessionId = sessionInfo.getSessionId();
        long sender = messageInfo == null ? 0 : messageInfo.getSender();
        long msgId = messageInfo == null ? 0 : messageInfo.getMsgId();
        long time = messageInfo == null ? 0 : messageInfo.getSendTime();

        // Deleted messages get no summary text; setNoneContent below marks them instead.
        String content = messageInfo == null || messageInfo.isDeleted() ? "" : messageInfoToString(messageInfo, false);
        // A trailing TIP_MARK means messageInfoToString produced a tip; the mark is stripped so it
        // never reaches the screen.
        boolean tip = content.length() > 0 && content.charAt(content.length() - 1) == TIP_MARK;
        if (tip) {
            content = content.substring(0, content.length() - 1);
        }
        String senderName = null;
        // A sender prefix is only shown for group, channel and broadcast sessions and never for
        // tips; sender 0 or below gets none either.
        if (!tip && sender > 0 && (sessionInfo.isSession() || sessionInfo.isChannel() || sessionInfo.isBroadcast())) {
            senderName = getOrgDisplayName(sender);
        }
        boolean avoid = false;
        try {
            avoid = mgr().getSettingModel().isSlientSession(sessionId);
        } catch (Exception ignored) {
        }
        UISessionInfo info = new UISessionInfo(sessionId, msgId, getTitleName(sessionInfo), sender, senderName,
                content, time, sessionInfo.getUnreadSize(), avoid, false, sessionInfo.getType(), sessionInfo.getOperationTime());
        info.setStickyTime(sessionInfo.getStickyTime());
        // No message or msgId 0 marks the row as a new session; a deleted message marks it as
        // having no content; otherwise the summary stays.
        if (messageInfo == null || msgId == 0) {
            info.setNewSessionContent();
        } else if (messageInfo.isDeleted()) {
            info.setNoneContent();
        }
        return info;
    }

    public static void setStickyTimeIfExist(List<SessionInfo> sessionInfos, Map<String, Long> stickyMap) {
        if (sessionInfos == null) {
            return;
        }
        // Sessions missing from the map are reset to sticky time 0, so un-stickied sessions lose
        // their old value; a null map resets all of them.
        for (SessionInfo info : sessionInfos) {
            if (info == null) {
                continue;
            }
            Long time = stickyMap == null ? null : stickyMap.get(info.getSessionId());
            info.setStickyTime(time == null ? 0 : time);
        }
    }

    public static void updateStickyTime(List<UISessionInfo> sessionInfos) {
        if (sessionInfos == null) {
            return;
        }
        Map<String, Long> stickyMap = null;
        try {
            // If the map cannot be fetched it stays null and every row is reset to 0, as if
            // nothing were sticky.
            stickyMap = mgr().getCollectionModel().getStickyMap();
        } catch (Exception e) {
            Logger.error(e);
        }
        for (UISessionInfo info : sessionInfos) {
            Long time = stickyMap == null ? null : stickyMap.get(info.getSessionId());
            info.setStickyTime(time == null ? 0 : time);
        }
    }

    public static boolean isHideAssistantInConfig() {
        ConfigHelper helper = YDApiClient.INSTANCE.getConfigHelper();
        // A missing config helper counts as "assistant shown"; only an explicit disable hides it.
        return helper != null && !helper.enableAssistant();
    }

    public static boolean isLoginAccountOnly() {
        ConfigHelper helper = YDApiClient.INSTANCE.getConfigHelper();
        // A missing config helper counts as not restricted to account login.
        return helper != null && helper.isLoginAccountOnly();
    }

    //********************************//
    //        apps                    //
    //********************************//

    public static AppInfo findAppInfo(List<AppInfo> appInfos, String appId) {
        if (appInfos == null || appId == null) {
            return null;
        }
        // Linear scan returning the first match; null entries are skipped.
        for (AppInfo info : appInfos) {
            if (info != null && appId.equals(info.getAppId())) {
                return info;
            }
        }
        return null;
    }

    /**
     * Splits the enabled apps of the work tab into system apps and enterprise apps.
     */
    public static Pair<ArrayList<AppInfo>, ArrayList<AppInfo>> spiltToSystemAndEntAppInfos(List<AppInfo> appInfos) {
        ArrayList<AppInfo> system = new ArrayList<>();
        ArrayList<AppInfo> ent = new ArrayList<>();
        if (appInfos != null) {
            for (AppInfo info : appInfos) {
                // Null and disabled apps are dropped; the rest keep their input order within each
                // list.
                if (info == null || !info.isEnable()) {
                    continue;
                }
                if (info.isSystem()) {
                    system.add(info);
                } else {
                    ent.add(info);
                }
            }
        }
        return new Pair<>(system, ent);
    }

    public static int getAppUnreadSizeBy(List<AppNotice> appNotices, String appId) {
        if (appNotices == null || appId == null) {
            return 0;
        }
        for (AppNotice notice : appNotices) {
            // Takes the first notice for the app; negative counts are reported as 0.
            if (notice != null && appId.equals(notice.getAppId())) {
                return Math.max(0, notice.getCount());
            }
        }
        return 0;
    }

    private static List<AppNotice> appNotices() {
        try {
            // A copy is returned so counting needs no lock; null when the model cannot be read.
            return mgr().getCollectionModel().getAppNoticeCopy();
        } catch (Exception e) {
            return null;
        }
    }

    // unread notices of all enabled apps
    public static int countAppNotice() {
        List<AppNotice> notices = appNotices();
        int count = 0;
        if (notices != null) {
            for (AppNotice notice : notices) {
                // Each count is clamped at 0 before adding, so a negative count cannot lower the
                // total.
                count += Math.max(0, notice.getCount());
            }
        }
        return count;
    }

    // unread notices of the html desk app
    public static int countHtmlNotice() {
        // The notice is looked up by the html desk app's fixed id in the same copied list that
        // countAppNotice sums.
        return getAppUnreadSizeBy(appNotices(), AppInfo.SysHtmlDeskAssistant);
    }

    // badge of the work tab: app notices, the html desk included
    public static int countAppOrHtml() {
        // countHtmlNotice is not added on top, because its notice is part of the list
        // countAppNotice already sums; adding it would count it twice.
        return countAppNotice();
    }

    public static boolean containSticker(List<StickerInfo> stickerInfos, String fileId) {
        if (stickerInfos == null || fileId == null) {
            return false;
        }
        for (StickerInfo info : stickerInfos) {
            if (info == null) {
                continue;
            }
            // The id is compared case-insensitively against both the sticker's file id and its
            // original file id.
            if (fileId.equalsIgnoreCase(info.getFileId()) || fileId.equalsIgnoreCase(info.getOriginalFileId())) {
                return true;
            }
        }
        return false;
    }

    //********************************//
    //        text display            //
    //********************************//

    public static String getTagByActivityClass(Class<?> cls) {
        // The fully qualified class name serves as the tag; null gives "".
        return cls == null ? "" : cls.getName();
    }

    // chat text size in px for the font preference 0..5
    public static float getFontSize(int mode) {
        // Six sizes, indexed by the font preference.
        int[] dimens = {R.dimen.chat_font_small, R.dimen.chat_font_standard, R.dimen.chat_font_medium,
                R.dimen.chat_font_large, R.dimen.chat_font_extra_large, R.dimen.chat_font_extrem_large};
        // Out-of-range modes are clamped: -3 becomes 0, 9 becomes 5.
        int index = Math.max(0, Math.min(dimens.length - 1, mode));
        try {
            return context().getResources().getDimension(dimens[index]);
        } catch (Exception e) {
            // If the dimension resource cannot be read, 14 sp plus 2 sp per step is converted with
            // scaledDensity: index 1 at scaledDensity 3 gives 48 px.
            return (14 + 2 * index) * context().getResources().getDisplayMetrics().scaledDensity;
        }
    }

    private static int highlightColor(Context context) {
        // With no context given the application context from the client is used.
        Context ctx = context != null ? context : context();
        try {
            return ContextCompat.getColor(ctx, R.color.logo_blue);
        } catch (Exception e) {
            // Used when the colour resource cannot be resolved.
            return Color.rgb(0x2d, 0x7c, 0xe8);
        }
    }

    /**
     * Every occurrence of keyWord in content (ignoring case) coloured.
     */
    public static SpannableStringBuilder highLightKeyWord(Context context, String keyWord, String content) {
        SpannableStringBuilder builder = new SpannableStringBuilder(content == null ? "" : content);
        if (StringUtils.isEmptyOrNull(keyWord) || StringUtils.isEmptyOrNull(content)) {
            return builder;
        }
        int color = highlightColor(context);
        // Both strings are lower-cased with the default locale, so matching ignores case while
        // spans are set on the original text.
        String lower = content.toLowerCase(Locale.getDefault());
        String key = keyWord.toLowerCase(Locale.getDefault());
        int from = 0;
        int index;
        while ((index = lower.indexOf(key, from)) >= 0) {
            builder.setSpan(new ForegroundColorSpan(color), index, index + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Searching resumes after the end of each match, so matches never overlap: key "aa" in
            // "aaaa" colours 0..2 and 2..4.
            from = index + key.length();
        }
        return builder;
    }

    /**
     * Highlights the matched part of a search result inside text: the match is at
     * matchIndex/matchLen of matchResultInfo.content, and content starts in text where it is
     * found (else at matchOffset).
     */
    public static CharSequence highLightUserNameIfNeed(String text, int matchOffset, MatchResultInfo matchResultInfo) {
        if (text == null) {
            return "";
        }
        if (matchResultInfo == null || matchResultInfo.getMatchLen() <= 0) {
            return text;
        }
        // matchOffset is used only when the match content cannot be found in text.
        int base = matchOffset;
        String content = matchResultInfo.getContent();
        if (!StringUtils.isEmptyOrNull(content)) {
            // The last occurrence is taken, so with text "Alice: hello world" and content "hello
            // world" the base is 7, not 0.
            int index = text.lastIndexOf(content);
            if (index >= 0) {
                base = index;
            }
        }
        // Continuing that example, matchIndex 6 and matchLen 5 give start 13 and end 18, which
        // colours "world".
        int start = base + matchResultInfo.getMatchIndex();
        int end = start + matchResultInfo.getMatchLen();
        // A range outside text or an empty range returns the text unchanged instead of throwing
        // from setSpan.
        if (start < 0 || end > text.length() || start >= end) {
            return text;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(new ForegroundColorSpan(highlightColor(null)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    // text with the first occurrence of key (ignoring case) in color
    public static SpannableString getHighLightSpannableString(String key, String text, int color) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        if (StringUtils.isEmptyOrNull(key) || StringUtils.isEmptyOrNull(text)) {
            return spannable;
        }
        // Only the first match is coloured, unlike highLightKeyWord which colours all of them.
        int index = text.toLowerCase(Locale.getDefault()).indexOf(key.toLowerCase(Locale.getDefault()));
        if (index >= 0) {
            spannable.setSpan(new ForegroundColorSpan(color), index, index + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Taboo words (enterprise config "sensitiveWordCfg"): each word found is replaced by '*'.
     *
     * @return (intercept mode of the config, or 0 when no word matched; filtered text)
     */
    public static Pair<Integer, String> getFilterText(String text) {
        if (StringUtils.isEmptyOrNull(text)) {
            // Empty input is returned as it is (null as ""), with mode 0 meaning nothing matched.
            return new Pair<>(0, text == null ? "" : text);
        }
        Pair<Integer, Vector<String>> words = null;
        try {
            words = mgr().getSettingModel().getTabooWords();
        } catch (Exception e) {
            Logger.error(e);
        }
        // No configured words means nothing is filtered and mode 0 is returned.
        if (words == null || words.second == null || words.second.isEmpty()) {
            return new Pair<>(0, text);
        }
        String result = text;
        boolean hit = false;
        for (String word : words.second) {
            if (StringUtils.isEmptyOrNull(word)) {
                continue;
            }
            // Each word is quoted, so characters such as "." or "*" in it match literally;
            // matching ignores case.
            Matcher matcher = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE).matcher(result);
            if (matcher.find()) {
                hit = true;
                StringBuilder stars = new StringBuilder();
                for (int i = 0; i < word.length(); i++) {
                    stars.append('*');
                }
                // Every match is replaced by as many stars as the word has characters, and later
                // words are matched against the already starred text: words ["bad"] turn "Bad day"
                // into "*** day".
                result = matcher.replaceAll(stars.toString());
            }
        }
        // Without any hit the original text is returned, not the working copy.
        if (!hit) {
            return new Pair<>(0, text);
        }
        // The configured intercept mode is returned, or 1 when the config gives none.
        return new Pair<>(words.first == null ? 1 : words.first, result);
    }

    // system/broadcast message body: text with expressions, links clickable
    public static SpannableStringBuilder getSystemText(Context context, JSONArray content) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        List<int[]> linkRanges = new ArrayList<>();
        List<String> linkUrls = new ArrayList<>();
        if (content != null) {
            for (int i = 0; i < content.size(); i++) {
                JSONObject item = content.getJSONObject(i);
                if (item == null) {
                    continue;
                }
                // Items are tested in the order txt, em, link; an item with none of these keys
                // adds nothing.
                if (item.containsKey("txt")) {
                    builder.append(nonNull(item.getString("txt")));
                } else if (item.containsKey("em")) {
                    builder.append(nonNull(item.getString("em")));
                } else if (item.containsKey("link")) {
                    JSONObject link = item.getJSONObject("link");
                    // A link shows its title, or the URL when the title is empty.
                    String title = link == null ? "" : firstNonEmpty(link.getString("title"), link.getString("url"));
                    int start = builder.length();
                    builder.append(nonNull(title));
                    // Only links with a URL get a range, so a titled link without URL stays plain
                    // text.
                    if (link != null && !StringUtils.isEmptyOrNull(link.getString("url"))) {
                        linkRanges.add(new int[]{start, builder.length()});
                        linkUrls.add(link.getString("url"));
                    }
                }
            }
        }
        String text = builder.toString();
        try {
            // Expression codes in the text are converted on the builder itself, after all text has
            // been appended.
            new SpannableStringParser().changeExpression(context, text, builder);
        } catch (Exception e) {
            Logger.error(e);
        }
        for (int i = 0; i < linkRanges.size(); i++) {
            int[] range = linkRanges.get(i);
            // Ranges were measured before the expression conversion; any range that no longer fits
            // the builder is skipped rather than making setSpan throw.
            if (range[1] <= builder.length() && range[0] < range[1]) {
                builder.setSpan(new URLSpan(linkUrls.get(i)), range[0], range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    // 0: last 7 days, 1: within a month, 2: earlier (section of file/picture browsers)
    public static int getType(long time) {
        // Sections are measured from local midnight of today, not from now.
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long today = calendar.getTimeInMillis();
        // Six days before midnight covers today and the six days before it, seven calendar days;
        // future times also land here.
        if (time >= today - 6L * 24 * 3600 * 1000) {
            return 0;
        }
        // Up to 29 days before midnight gives a thirty-day window: with midnight M, a time of M
        // minus 7 days plus 1 hour fails the first check and passes this one, giving 1.
        if (time >= today - 29L * 24 * 3600 * 1000) {
            return 1;
        }
        return 2;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    //********************************//
    //        message JSON            //
    //********************************//

    // message contents are stored as JSON, or Base64 of it when they come from the server
    public static String base64StringToJsonString(String content) {
        if (content == null) {
            return null;
        }
        // Only the trimmed copy is tested; content that already looks like JSON is returned
        // untrimmed.
        String trimmed = content.trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            return content;
        }
        try {
            // Base64.decode throws IllegalArgumentException on bad input, which the catch turns
            // into "return the input".
            String decoded = new String(Base64.decode(trimmed, Base64.DEFAULT), StandardCharsets.UTF_8);
            String d = decoded.trim();
            // Decoded bytes count only when they look like JSON too; otherwise the original string
            // is kept, so plain text survives this call unchanged.
            if (d.startsWith("{") || d.startsWith("[")) {
                return decoded;
            }
        } catch (Exception ignored) {
            // not Base64
        }
        return content;
    }

    public static JSONObject jsonStringToJSONObject(String json) {
        if (StringUtils.isEmptyOrNull(json)) {
            return null;
        }
        try {
            // Parse errors are logged and give null, so callers treat malformed content like
            // missing content.
            return JSON.parseObject(json);
        } catch (Exception e) {
            Logger.error("not a json object: " + e.getMessage());
            return null;
        }
    }

    public static JSONObject messageInfoToJSONObject(MessageInfo messageInfo) {
        if (messageInfo == null || StringUtils.isEmptyOrNull(messageInfo.getContent())) {
            return null;
        }
        // Empty content returns null before any decoding.
        return jsonStringToJSONObject(base64StringToJsonString(messageInfo.getContent()));
    }

    public static int getMsgType(JSONObject root) {
        if (root == null || !root.containsKey("msgType")) {
            // -1 marks "no type"; it falls into the default cases of the dispatchers and makes
            // forwarding refuse the message.
            return -1;
        }
        try {
            return root.getIntValue("msgType");
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A system tip (type 21) that must not be shown to the current user: the tip itself, or
     * its "others" entry for the user, carries unDisplay.
     */
    public static boolean unDisplay(JSONObject root) {
        if (root == null) {
            return false;
        }
        // The flag on the tip itself is checked first; the per-user entry can only add a hide, not
        // remove one.
        if (root.getBooleanValue("unDisplay")) {
            return true;
        }
        JSONObject other = findOthersEntry(root);
        return other != null && other.getBooleanValue("unDisplay");
    }

    // the "others" entry of a system tip that lists the current user
    private static JSONObject findOthersEntry(JSONObject root) {
        // Returns the first entry whose gids list the current user; later entries that also list
        // them are ignored.
        JSONArray others = root.getJSONArray("others");
        if (others == null) {
            return null;
        }
        long me = myGid();
        for (int i = 0; i < others.size(); i++) {
            JSONObject item = others.getJSONObject(i);
            JSONArray gids = item == null ? null : item.getJSONArray("gids");
            if (gids == null) {
                continue;
            }
            for (int j = 0; j < gids.size(); j++) {
                if (gids.getLongValue(j) == me) {
                    return item;
                }
            }
        }
        return null;
    }

    // drops the @ marks of a text message (before forwarding it)
    public static void clearAtFlag(JSONObject root) {
        if (root == null) {
            return;
        }
        // The JSON is changed in place, so callers pass a copy they may alter.
        root.remove("atUser");
        JSONArray text = root.getJSONArray("text");
        if (text != null) {
            // Removing from the end keeps the indexes of items still to visit valid.
            for (int i = text.size() - 1; i >= 0; i--) {
                Object item = text.get(i);
                if (item instanceof JSONObject && ((JSONObject) item).containsKey("atList")) {
                    text.remove(i);
                }
            }
        }
        // Type 10 drops to plain text 0 only when no reference is left, so a reply keeps type 10
        // here.
        if (getMsgType(root) == 10 && !root.containsKey("reference")) {
            root.put("msgType", 0);
        }
    }

    /**
     * @return (gids that have not read the receipt message, gids that have)
     */
    public static Pair<List<Long>, List<Long>> spiltToUnreadForReceipt(JSONObject receipt) {
        List<Long> unread = new ArrayList<>();
        List<Long> read = new ArrayList<>();
        if (receipt != null) {
            // Keys are gid strings and values tell whether that user has read it; keys that are
            // not numbers are skipped: {"12":true,"34":false,"x":true} gives unread [34] and read
            // [12].
            for (String key : receipt.keySet()) {
                long gid;
                try {
                    gid = Long.parseLong(key);
                } catch (NumberFormatException e) {
                    continue;
                }
                if (receipt.getBooleanValue(key)) {
                    read.add(gid);
                } else {
                    unread.add(gid);
                }
            }
        }
        return new Pair<>(unread, read);
    }

    public static VoipInfo jsonObjectToVpipInfo(JSONObject json) {
        if (json == null) {
            return null;
        }
        VoipInfo info = new VoipInfo();
        info.setSessionId(nonNull(json.getString("sessionId")));
        // Both key spellings are accepted for the device id and the call type, the first one
        // winning when both exist.
        info.setDeviceId(json.containsKey("deviceId") ? json.getString("deviceId") : json.getString("devId"));
        info.setType(json.containsKey("voipType") ? json.getIntValue("voipType") : json.getIntValue("type"));
        info.setMembers(toLongList(json.getJSONArray("members")));
        info.setJoined(toLongList(json.getJSONArray("joined")));
        if (json.containsKey("active")) {
            info.setActive(json.getBooleanValue("active"));
        } else {
            // Without an explicit active flag a call counts as active when anyone has joined.
            info.setActive(!info.getJoined().isEmpty());
        }
        return info;
    }

    private static List<Long> toLongList(JSONArray array) {
        // Null arrays give an empty list, so getJoined above is never null.
        List<Long> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getLongValue(i));
            }
        }
        return list;
    }

    public static ConferenceInfo jsonObjectToConferenceInfo(JSONObject json) {
        return new ConferenceInfo(json);
    }

    public static TmpMessageInfo messageInfo2TmpMsg(MessageInfo messageInfo) {
        return new TmpMessageInfo(messageInfo);
    }

    //********************************//
    //        files                   //
    //********************************//

    // file fields of a file/voice/video/image JSON ({id, name, size, svrType}), then local state
    public static void setUIFileInfo(UIFileInfo fileInfo, JSONObject json) {
        if (fileInfo == null || json == null) {
            return;
        }
        String id = json.getString("id");
        // "id" is preferred; "fileId" is read only when "id" is missing.
        if (id == null) {
            id = json.getString("fileId");
        }
        fileInfo.setId(id);
        fileInfo.setName(json.getString("name"));
        fileInfo.setSize((int) json.getLongValue("size"));
        fileInfo.setSvrType(json.getIntValue("svrType"));
        // setQiniuFile is set from msgType 11 or the isQiniu flag; it is only ever switched on
        // here, never off.
        if (getMsgType(json) == 11 || json.getBooleanValue("isQiniu")) {
            fileInfo.setQiniuFile(true);
        }
        // The state lookup runs last because it needs the id just set.
        setFileState(fileInfo);
    }

    public static void setUIImageInfo(UIImageInfo imageInfo, JSONObject json) {
        if (imageInfo == null || json == null) {
            return;
        }
        // The shared file fields and state come first; the picture fields are layered on top.
        setUIFileInfo(imageInfo, json);
        imageInfo.setWidth(json.getIntValue("width"));
        imageInfo.setHeight(json.getIntValue("height"));
        // The flags go through isTrue, so both boolean and 0/1 encodings work.
        imageInfo.setGif(isTrue(json.get("isGif")));
        imageInfo.setOriginal(isTrue(json.get("isOrig")));
        imageInfo.setSticker(isTrue(json.get("isSticker")));
    }

    public static void setUIAudioInfo(UIAudioInfo audioInfo, JSONObject json) {
        if (audioInfo == null || json == null) {
            return;
        }
        setUIFileInfo(audioInfo, json);
        // The voice length is read from "time".
        audioInfo.setLen(json.getIntValue("time"));
    }

    public static void setUIVideoInfo(UIVideoInfo videoInfo, JSONObject json) {
        if (videoInfo == null || json == null) {
            return;
        }
        setUIFileInfo(videoInfo, json);
        // Videos read their length from "time" as voice does, plus their size.
        videoInfo.setLen(json.getIntValue("time"));
        videoInfo.setWidth(json.getIntValue("width"));
        videoInfo.setHeight(json.getIntValue("height"));
    }

    // flags come as true/false or 1/0
    private static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any non-zero number counts as true, so 2 gives true, while the string "2" gives
            // false.
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /**
     * Local path and state of a file from the attachment table.
     */
    public static void setFileState(UIFileInfo fileInfo) {
        if (fileInfo == null) {
            return;
        }
        // Without an id there is nothing to look up, so the file stays pending.
        if (StringUtils.isEmptyOrNull(fileInfo.getId())) {
            fileInfo.setState(UIFileInfo.State.PENDING);
            return;
        }
        Attachment attachment = null;
        try {
            attachment = mgr().getAttachmentModel().requestFile(fileInfo.getId());
        } catch (Exception e) {
            Logger.error(e);
        }
        if (attachment == null) {
            fileInfo.setState(UIFileInfo.State.PENDING);
            return;
        }
        String path = attachment.getFilePath();
        if (!StringUtils.isEmptyOrNull(path)) {
            // The stored path is set even when the file is gone, so later download code knows
            // where it goes.
            fileInfo.setPath(path);
        }
        // A file present on disk wins over whatever state the table holds; otherwise the table's
        // not-on-server and failed states are shown, and anything else is pending.
        if (!StringUtils.isEmptyOrNull(path) && FileUtils.isFileExists(path)) {
            fileInfo.setState(UIFileInfo.State.EXITS);
        } else if (attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            fileInfo.setState(UIFileInfo.State.NOT_IN_SERVER);
        } else if (attachment.getFileState() == Attachment.AttachmentState.FAILED.getValue()) {
            fileInfo.setState(UIFileInfo.State.FAILED);
        } else {
            fileInfo.setState(UIFileInfo.State.PENDING);
        }
    }

    // a file of the file browser as the chat file screen wants it
    public static UIFileInfo toUiFileInfo(File file) {
        UIFileInfo info = new UIFileInfo();
        if (file == null) {
            return info;
        }
        info.setId(file.getFileId());
        info.setName(file.getName());
        info.setSize((int) file.len);
        info.setPath(file.path);
        // A local path that exists wins; otherwise a file with an id is looked up in the
        // attachment table, which may replace the path with the stored one.
        if (!StringUtils.isEmptyOrNull(file.path) && FileUtils.isFileExists(file.path)) {
            info.setState(UIFileInfo.State.EXITS);
        } else if (!StringUtils.isEmptyOrNull(file.getFileId())) {
            setFileState(info);
        } else {
            info.setState(UIFileInfo.State.PENDING);
        }
        return info;
    }

    /**
     * All pictures of the chat list for the gallery, and the index of the one at
     * (position in the list, index of the picture in that message).
     */
    public static Pair<List<ChatImageInfo>, Integer> getImageList(List<ChatMsgInfo> list, int nowPosition, int secondPosition) {
        List<ChatImageInfo> images = new ArrayList<>();
        int current = 0;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                ChatMsgInfo info = list.get(i);
                // The remainder removes the channel offset, so channel picture messages are
                // collected too.
                int type = info.getMsgType() % ChatMsgInfo.CHANNEL_MSG_TYPE_BASE;
                if (type != ChatMsgInfo.IMAGE && type != ChatMsgInfo.TEXT_IMAGE) {
                    continue;
                }
                // Each message holds at most two pictures; slots without a valid file are skipped
                // and do not count.
                for (int j = 0; j < 2; j++) {
                    if (!info.getUiImageInfo(j).isValidFile()) {
                        continue;
                    }
                    // current is the position in the flattened list: messages [picture, text, text
                    // with two pictures] with nowPosition 2 and secondPosition 1 give three images
                    // and current 2; a position not found leaves 0.
                    if (i == nowPosition && j == secondPosition) {
                        current = images.size();
                    }
                    ChatImageInfo imageInfo = ChatImageInfo.valueOf(info, j);
                    imageInfo.setType(1);
                    images.add(imageInfo);
                }
            }
        }
        return new Pair<>(images, current);
    }

    //********************************//
    //        chat messages           //
    //********************************//

    public static ChatMsgInfo toChatMsgInfo(MessageInfo messageInfo) {
        ChatMsgInfo info = new ChatMsgInfo();
        if (messageInfo == null) {
            // A null message yields an invalid placeholder rather than null, so adapters always
            // get an item.
            info.setMsgType(ChatMsgInfo.UNSUPPORTED);
            info.setInvalid(true);
            return info;
        }
        long me = myGid();
        info.setSessionId(messageInfo.getSessionId());
        info.setMsgId(messageInfo.getMsgId());
        info.setSendId(messageInfo.getId());
        info.setSender(messageInfo.getSender());
        info.setSendTime(messageInfo.getSendTime());
        info.setMsgState(messageInfo.getMsgState());
        info.setIsRead(messageInfo.isRead());
        // A sender only counts as oneself when the current gid is known, so gid 0 from a failed
        // lookup never marks messages as mine.
        info.setIsMine(messageInfo.getSender() == me && me != 0);
        info.setReactions(messageInfo.getReactions());
        info.setEntName(getEntName(messageInfo.getSender()));

        JSONObject root = messageInfoToJSONObject(messageInfo);
        // Content that is not a JSON object shows the upgrade text.
        if (root == null) {
            info.setMsgType(ChatMsgInfo.UNSUPPORTED);
            info.setInvalid(true);
            info.getUiTextInfo().setContent(setUnsupportMsg(info));
            return info;
        }
        // The content is filled after sender and isMine, because tip texts depend on them.
        setChatMsgInfoContent(info, root);
        // Each call looks the session up again; only text, picture and mixed messages get the
        // channel offset added.
        if (messageInfo.getSessionId() != null && isChannelSession(messageInfo.getSessionId())) {
            int type = info.getMsgType();
            if (type == ChatMsgInfo.TEXT || type == ChatMsgInfo.IMAGE || type == ChatMsgInfo.TEXT_IMAGE) {
                info.setMsgType(ChatMsgInfo.CHANNEL_MSG_TYPE_BASE + type);
            }
        }
        // Receipt data is added last and does not depend on the content type.
        setReceipt(info, messageInfo, me);
        return info;
    }

    private static boolean isChannelSession(String sessionId) {
        try {
            SessionInfo sessionInfo = mgr().getSessionModel().findSessionInfo(sessionId);
            return sessionInfo != null && sessionInfo.isChannel();
        } catch (Exception e) {
            return false;
        }
    }

    // receipt messages: total/read counts for the sender, unread flag for a receiver
    private static void setReceipt(ChatMsgInfo info, MessageInfo messageInfo, long me) {
        if (!messageInfo.isReceipt()) {
            return;
        }
        JSONObject receipt = messageInfo.getReceiptJson();
        if (receipt == null) {
            // -1 marks a receipt message whose receipt data is missing.
            info.setTotalReceiptSize(-1);
            return;
        }
        Pair<List<Long>, List<Long>> pair = spiltToUnreadForReceipt(receipt);
        info.setTotalReceiptSize(pair.first.size() + pair.second.size());
        info.setReadReceiptSize(pair.second.size());
        // The unread flag is set when the current user is among the gids that have not read it.
        info.setUnreadReceipt(pair.first.contains(me));
    }

    /**
     * The messages of a combined chat record (type 12), each as its own ChatMsgInfo; any
     * other message gives a list with itself.
     */
    public static List<ChatMsgInfo> toChatMsgInfos(MessageInfo messageInfo) {
        List<ChatMsgInfo> result = new ArrayList<>();
        JSONObject root = messageInfoToJSONObject(messageInfo);
        // Unreadable content gives an empty list, unlike toChatMsgInfo which returns a
        // placeholder.
        if (root == null) {
            return result;
        }
        if (getMsgType(root) != 12) {
            result.add(toChatMsgInfo(messageInfo));
            return result;
        }
        JSONArray list = root.getJSONArray("list");
        if (list == null) {
            return result;
        }
        for (int i = 0; i < list.size(); i++) {
            JSONObject item = list.getJSONObject(i);
            if (item == null) {
                continue;
            }
            MessageInfo sub = new MessageInfo();
            sub.setSessionId(messageInfo.getSessionId());
            // All entries share the session and msgId of the record, so sendId is set to the entry
            // index to tell them apart.
            sub.setMsgId(messageInfo.getMsgId());
            sub.setSender(item.getLongValue("sender"));
            sub.setSendTime(item.getLongValue("sendTime"));
            sub.setContent(base64StringToJsonString(item.getString("content")));
            // Entries of a record are finished messages, so each is given the success state.
            sub.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
            ChatMsgInfo info = toChatMsgInfo(sub);
            info.setSendId(i);
            // Entries are never shown as one's own, even when the stored sender is the current
            // user.
            info.setIsMine(false);
            String name = item.getString("senderName");
            // The name stored in the record is preferred; it shows users that may no longer be in
            // the org tree.
            info.setSenderName(StringUtils.isEmptyOrNull(name) ? getOrgDisplayName(sub.getSender()) : name);
            result.add(info);
        }
        return result;
    }

    /**
     * Fills the type and the content parts of info from the message JSON.
     */
    public static void setChatMsgInfoContent(ChatMsgInfo info, JSONObject root) {
        if (info == null || root == null) {
            return;
        }
        int raw = getMsgType(root);
        // clientType is only set when present, so a missing key keeps the default.
        if (root.containsKey("clientType")) {
            info.setClientType(root.getIntValue("clientType"));
        }
        try {
            // Any exception while reading a message, such as a field of an unexpected kind, is
            // caught below and turns it into an unsupported message instead of breaking the list.
            switch (raw) {
                case 0:
                // Type 1 is read like text because its pictures are items of the same text array.
                case 1:
                case 7:
                case 10:
                    setTextContent(info, root);
                    break;
                case 3:
                case 11:
                    info.setMsgType(ChatMsgInfo.FILE);
                    setUIFileInfo(info.getUIFileInfo(), root);
                    // Type 11 is marked with setQiniuFile even when its JSON lacks the flag.
                    if (raw == 11) {
                        info.getUIFileInfo().setQiniuFile(true);
                    }
                    break;
                case 4:
                    info.setMsgType(ChatMsgInfo.VOICE);
                    setUIAudioInfo(info.getUiAudioInfo(), root);
                    break;
                case 5:
                case 6:
                    // The wording depends on isMine, so it must be set before this call; the file
                    // name is inserted into the text.
                    setTip(info, UITipInfo.TIP_HINT, str(info.isMine() ? R.string.you_have_sent_file_in_rtx_client
                            : R.string.you_have_received_file_in_rtx_client, nonNull(root.getString("name"))));
                    break;
                case 12:
                    info.setMsgType(ChatMsgInfo.RECORD);
                    UIRecordInfo recordInfo = info.getUIRecordInfo();
                    recordInfo.setTitle(nonNull(root.getString("title")));
                    recordInfo.setContent(getRecordContent(root));
                    break;
                case 13:
                    info.setMsgType(ChatMsgInfo.VIDEO);
                    info.setVideo(true);
                    setUIVideoInfo(info.getUiVideoInfo(), root);
                    break;
                case 14:
                case 27: {
                    JSONObject link = root.getJSONObject("link");
                    List<UIAppLinkInfo> links = new ArrayList<>();
                    // The link fields are either nested under "link" or sit on the root itself.
                    links.add(new UIAppLinkInfo(link != null ? link : root));
                    info.setAppLinkInfos(links);
                    info.setMsgType(raw == 27 ? ChatMsgInfo.APP_LINK_STYLE_TIGHT : ChatMsgInfo.APP_LINK);
                    break;
                }
                case 15: {
                    info.setMsgType(ChatMsgInfo.TEXT);
                    Object text = root.get("text");
                    // App text may be an object with "content", a plain string, or missing, in
                    // which case the root's "content" is read.
                    String content = text instanceof JSONObject ? ((JSONObject) text).getString("content")
                            : (text instanceof String ? (String) text : root.getString("content"));
                    info.getUiTextInfo().setContent(nonNull(content));
                    setTranslateSource(info, root, nonNull(content));
                    break;
                }
                case 16:
                    info.setMsgType(ChatMsgInfo.IMAGE);
                    setUIImageInfo(info.getUiImageInfo(), root.getJSONObject("img"));
                    break;
                case 17: {
                    JSONArray articles = root.getJSONArray("articles");
                    if (articles == null) {
                        // Articles are read from "articles", or from "mpnews" when that key is
                        // absent.
                        articles = root.getJSONArray("mpnews");
                    }
                    List<UIAppLinkInfo> links = new ArrayList<>();
                    if (articles != null) {
                        for (int i = 0; i < articles.size(); i++) {
                            links.add(new UIAppLinkInfo(articles.getJSONObject(i)));
                        }
                    }
                    info.setAppLinkInfos(links);
                    // A single article is shown as a simple link; zero or several use the
                    // multi-link layout.
                    info.setMsgType(links.size() == 1 ? ChatMsgInfo.APP_LINK : ChatMsgInfo.APP_MULTI_LINK);
                    break;
                }
                case 18:
                    info.setMsgType(ChatMsgInfo.FILE);
                    setUIFileInfo(info.getUIFileInfo(), root.getJSONObject("file"));
                    break;
                case 20:
                    setRevocationTip(info, root);
                    break;
                case 21:
                    setTip(info, UITipInfo.TIP_HINT, getSystemTipText(root));
                    // The tip is still built even when hidden, so its text exists if the flag is
                    // ignored.
                    info.setUnDisplay(unDisplay(root));
                    break;
                case 22: {
                    info.setMsgType(ChatMsgInfo.VOTE);
                    UIVoteInfo voteInfo = info.getUIVoteInfo();
                    voteInfo.setTitle(nonNull(root.getString("title")));
                    // "voteId" is preferred over "id".
                    voteInfo.setVoteId(root.containsKey("voteId") ? root.getLongValue("voteId") : root.getLongValue("id"));
                    voteInfo.setDeadline(root.getLongValue("deadline"));
                    break;
                }
                case 23: {
                    info.setMsgType(ChatMsgInfo.VOIP);
                    // Either voipType 1 or the video flag marks a video call.
                    info.setVideo(root.getIntValue("voipType") == 1 || root.getBooleanValue("video"));
                    // The text array is joined with expressions as their names; without an array
                    // the root's "content" is used.
                    String text = root.getJSONArray("text") != null ? joinText(root.getJSONArray("text"), true)
                            : root.getString("content");
                    info.getUiTextInfo().setContent(nonNull(text));
                    break;
                }
                case 24: {
                    info.setMsgType(ChatMsgInfo.APP_URL);
                    // The URL fields are read from "appUrl" when present, otherwise from the root.
                    JSONObject url = root.getJSONObject("appUrl") != null ? root.getJSONObject("appUrl") : root;
                    UIAppUrlInfo appUrlInfo = info.getUIAppUrlInfo();
                    appUrlInfo.setUrl(url.getString("url"));
                    appUrlInfo.setTitle(url.getString("title"));
                    appUrlInfo.setTips(url.getString("tips"));
                    appUrlInfo.setAction(url.getIntValue("action"));
                    // getInteger keeps a missing value as null, unlike the getIntValue calls that
                    // turn it into 0.
                    appUrlInfo.setOpenmodel(url.getInteger("openmodel"));
                    appUrlInfo.setAppAction(url.getInteger("appAction"));
                    break;
                }
                case 25: {
                    info.setMsgType(ChatMsgInfo.EMAIL);
                    // UIEmailInfo reads the nested "email" object or the root; only title, sender
                    // and params are copied into the message's own email info.
                    UIEmailInfo source = new UIEmailInfo(root.getJSONObject("email") != null ? root.getJSONObject("email") : root);
                    UIEmailInfo emailInfo = info.getUIEmailInfo();
                    emailInfo.setTitle(source.getTitle());
                    emailInfo.setSender(source.getSender());
                    emailInfo.setParams(source.getParams());
                    break;
                }
                case 26: {
                    info.setMsgType(ChatMsgInfo.LOCATION);
                    UILocationInfo locationInfo = info.getUILocationInfo();
                    locationInfo.setFileId(root.getString("fileId"));
                    locationInfo.setTitle(nonNull(root.getString("title")));
                    locationInfo.setContent(nonNull(root.getString("address")));
                    JSONObject location = root.getJSONObject("location");
                    if (location != null) {
                        locationInfo.setLat(location.getDoubleValue("lat"));
                        locationInfo.setLng(location.getDoubleValue("lng"));
                        // The zoom is set only when sent, so a missing key leaves the default
                        // zoom.
                        if (location.containsKey("zoom")) {
                            locationInfo.setZoom(location.getFloatValue("zoom"));
                        }
                    }
                    break;
                }
                case 100:
                case 101:
                    info.setMsgType(ChatMsgInfo.HELPER);
                    setHelperContent(info.getUiHelperInfo(), root, raw);
                    break;
                default:
                    // Unknown types, including -1, show the upgrade text.
                    info.setMsgType(ChatMsgInfo.UNSUPPORTED);
                    info.getUiTextInfo().setContent(setUnsupportMsg(info));
                    break;
            }
        } catch (Exception e) {
            Logger.error(e);
            info.setMsgType(ChatMsgInfo.UNSUPPORTED);
            info.getUiTextInfo().setContent(setUnsupportMsg(info));
        }
    }

    // text, @ and reply messages; pictures split the text in up to three parts
    private static void setTextContent(ChatMsgInfo info, JSONObject root) {
        JSONArray text = root.getJSONArray("text");
        // Pictures are stored into info while parsing, so the count below sees them.
        String[] parts = parseTextParts(text, false, info);
        int images = 0;
        for (int i = 0; i < 2; i++) {
            if (info.getUiImageInfo(i).isValidFile()) {
                images++;
            }
        }
        for (int i = 0; i < 3; i++) {
            info.getUiTextInfo(i).setContent(parts[i]);
        }
        JSONArray atUser = root.getJSONArray("atUser");
        if (atUser != null) {
            info.setAtList(toLongList(atUser));
        }
        info.setAnnouncement(root.getBooleanValue("isAnnouncement"));

        // A reference makes the message a reply whatever pictures it holds.
        JSONObject reference = root.getJSONObject("reference");
        if (reference != null) {
            UIReferenceInfo referenceInfo = info.getUIReferenceInfo();
            referenceInfo.setMsgId(reference.getLongValue("msgId"));
            referenceInfo.setGid(reference.getLongValue("sender"));
            String name = reference.getString("senderName");
            referenceInfo.setName(StringUtils.isEmptyOrNull(name) ? getOrgDisplayName(reference.getLongValue("sender")) : name);
            referenceInfo.setTime(reference.getLongValue("time"));
            referenceInfo.setSessionId(reference.getString("sessionId"));
            // The quoted text keeps expression codes as they are.
            referenceInfo.setContent(joinText(reference.getJSONArray("text"), false));
            info.setMsgType(ChatMsgInfo.REFERENCE);
        } else if (images == 0) {
            info.setMsgType(ChatMsgInfo.TEXT);
        } else if (images == 1 && StringUtils.isEmptyOrNull(parts[0]) && StringUtils.isEmptyOrNull(parts[1])
                && StringUtils.isEmptyOrNull(parts[2])) {
            info.setMsgType(ChatMsgInfo.IMAGE);
        } else {
            info.setMsgType(ChatMsgInfo.TEXT_IMAGE);
        }
        // The translation source covers all three text parts joined without separators.
        setTranslateSource(info, root, parts[0] + parts[1] + parts[2]);
    }

    /**
     * The three text parts of a "text" array (before the first picture, after it, after the
     * second); pictures go to info when it is given; links are recorded in its text infos.
     */
    private static String[] parseTextParts(JSONArray text, boolean noEm, ChatMsgInfo info) {
        StringBuilder[] parts = {new StringBuilder(), new StringBuilder(), new StringBuilder()};
        List<String> atNames = null;
        // index counts the pictures met so far (at most 2) and chooses which part text is added
        // to.
        int index = 0;
        if (text != null) {
            for (int i = 0; i < text.size(); i++) {
                Object object = text.get(i);
                if (!(object instanceof JSONObject)) {
                    continue;
                }
                JSONObject item = (JSONObject) object;
                if (item.containsKey("atList")) {
                    JSONArray names = item.getJSONArray("atList");
                    // The last atList item wins when there are several.
                    atNames = names == null ? null : names.toJavaList(String.class);
                } else if (item.containsKey("img")) {
                    // A third picture is dropped and its following text stays in the last part:
                    // [txt a, img, txt b, img, txt c, img, txt d] gives "a", "b", "cd".
                    if (index < 2) {
                        if (info != null) {
                            setUIImageInfo(info.getUiImageInfo(index), item.getJSONObject("img"));
                        }
                        index++;
                    }
                } else if (item.containsKey("txt")) {
                    parts[index].append(nonNull(item.getString("txt")));
                } else if (item.containsKey("em")) {
                    String em = nonNull(item.getString("em"));
                    parts[index].append(noEm ? emojiText(em) : em);
                } else if (item.containsKey("link")) {
                    JSONObject link = item.getJSONObject("link");
                    if (link != null) {
                        String title = firstNonEmpty(link.getString("title"), link.getString("url"));
                        if (info != null && !StringUtils.isEmptyOrNull(title)) {
                            // The link's offset is the length of its part before the title is
                            // appended, so it points at where the title starts.
                            info.getUiTextInfo(index).addUILinkInfo(parts[index].length(), title, link.getString("url"), 0);
                        }
                        parts[index].append(nonNull(title));
                    }
                }
            }
        }
        if (info != null && atNames != null) {
            info.setAtUserName(atNames);
        }
        return new String[]{parts[0].toString(), parts[1].toString(), parts[2].toString()};
    }

    private static String emojiText(String em) {
        try {
            // Falls back to the expression code itself when it has no text name or the lookup
            // throws.
            String text = ExpressUtils.getText(em);
            return text == null ? em : text;
        } catch (Exception e) {
            return em;
        }
    }

    // plain text of a "text" array, pictures as [Picture]
    private static String joinText(JSONArray text, boolean noEm) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.size(); i++) {
            Object object = text.get(i);
            if (!(object instanceof JSONObject)) {
                continue;
            }
            JSONObject item = (JSONObject) object;
            if (item.containsKey("txt")) {
                sb.append(nonNull(item.getString("txt")));
            } else if (item.containsKey("em")) {
                String em = nonNull(item.getString("em"));
                sb.append(noEm ? emojiText(em) : em);
            } else if (item.containsKey("img")) {
                // Unlike parseTextParts, pictures appear inline as a label and links carry no
                // position data.
                sb.append(str(R.string.pic_with_bracket));
            } else if (item.containsKey("link")) {
                JSONObject link = item.getJSONObject("link");
                if (link != null) {
                    sb.append(nonNull(firstNonEmpty(link.getString("title"), link.getString("url"))));
                }
            }
        }
        return sb.toString();
    }

    /**
     * What the translators get: the text with expressions and links replaced by [em]/[lk]
     * (TranslateModel puts them back), and the whole message as Base64 (TranslateModel2).
     */
    private static void setTranslateSource(ChatMsgInfo info, JSONObject root, String text) {
        ArrayList<String> kept = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // app texts (msgType 15) keep their text in an object: {"content": ...}
        JSONArray array = root.get("text") instanceof JSONArray ? root.getJSONArray("text") : null;
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                Object object = array.get(i);
                if (!(object instanceof JSONObject)) {
                    continue;
                }
                JSONObject item = (JSONObject) object;
                if (item.containsKey("txt")) {
                    // Links inside plain text are also replaced, so the translator never sees any
                    // URL.
                    appendWithLinks(sb, nonNull(item.getString("txt")), kept);
                } else if (item.containsKey("em")) {
                    sb.append("[em]");
                    // kept holds the replaced values in the same order as their placeholders,
                    // which is how they can be matched back.
                    kept.add(nonNull(item.getString("em")));
                } else if (item.containsKey("link")) {
                    JSONObject link = item.getJSONObject("link");
                    sb.append("[lk]");
                    kept.add(link == null ? "" : nonNull(firstNonEmpty(link.getString("title"), link.getString("url"))));
                }
            }
        } else {
            appendWithLinks(sb, nonNull(text), kept);
        }
        String unTranslate = sb.toString();
        info.setUnTranslate(unTranslate);
        info.setUnTranslateEmojOrLinks(kept);
        // True when only placeholders and whitespace remain, such as "[em][lk] ", and also when
        // the text is empty.
        info.setAllEmojiOrLinks(unTranslate.replace("[em]", "").replace("[lk]", "").trim().isEmpty());
        // The whole message JSON goes along as Base64 without line breaks.
        info.setOriginalContent(Base64.encodeToString(root.toJSONString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    private static void appendWithLinks(StringBuilder sb, String text, List<String> kept) {
        Matcher matcher = LINK_PATTERN.matcher(text);
        int last = 0;
        while (matcher.find()) {
            sb.append(text, last, matcher.start());
            sb.append("[lk]");
            kept.add(matcher.group());
            last = matcher.end();
        }
        sb.append(text.substring(last));
    }

    /**
     * Fills the translated text parts from the translated message JSON.
     *
     * @return the three translated parts
     */
    public static String[] setChatMsgInfoTranslateContent(ChatMsgInfo info, JSONObject translation) {
        String[] parts = {"", "", ""};
        if (info == null || translation == null) {
            return parts;
        }
        Object text = translation.get("text");
        if (text instanceof JSONArray) {
            // Parsing with a null info touches no pictures or links of the message.
            parts = parseTextParts((JSONArray) text, false, null);
        } else if (text instanceof JSONObject) {
            parts[0] = nonNull(((JSONObject) text).getString("content"));
        } else if (text instanceof String) {
            parts[0] = (String) text;
        }
        for (int i = 0; i < 3; i++) {
            // A slot is written only if the translation or the original part has text, so slots
            // empty on both sides are left alone.
            if (!StringUtils.isEmptyOrNull(parts[i]) || !StringUtils.isEmptyOrNull(info.getUiTextInfo(i).getContent())) {
                info.getUiTranslateTextInfo(i).setContent(parts[i]);
            }
        }
        return parts;
    }

    private static void setTip(ChatMsgInfo info, int tipType, String tips) {
        info.setMsgType(ChatMsgInfo.TIP);
        info.getUiTipInfo().setType(tipType);
        info.getUiTipInfo().setTips(tips);
        // The tip is also put in the text content, so screens that read only text still show it.
        info.getUiTextInfo().setContent(tips);
    }

    private static void setRevocationTip(ChatMsgInfo info, JSONObject root) {
        // Own recalls say "you"; other recalls name the sender by display name.
        String name = info.isMine() ? str(R.string.you) : getOrgDisplayName(info.getSender());
        String tips = root.getBooleanValue("adminRevoke")
                ? str(R.string.fs_admin_revoke_msg, name) : str(R.string.fs_recalled_a_msg, name);
        setTip(info, UITipInfo.TIP_REVOCATION, tips);
        info.setInvalid(true);
    }

    // a system tip in the user's language; a user listed in "others" gets that entry's text
    private static String getSystemTipText(JSONObject root) {
        JSONObject source = findOthersEntry(root);
        if (source == null) {
            source = root;
        }
        // Tried in order: the user's language key, simplified Chinese for Chinese users, English,
        // simplified Chinese, then plain "text".
        String key = LanguageUtil.getLanguageKey();
        JSONArray text = null;
        if (!StringUtils.isEmptyOrNull(key)) {
            text = source.getJSONArray(key);
        }
        if (text == null && LanguageUtil.isChinese()) {
            text = source.getJSONArray(LanguageUtil.SIMPLIFIED_CHINESE_SERVER_KEY);
        }
        if (text == null) {
            text = source.getJSONArray(LanguageUtil.ENGLISH_SERVER_KEY);
        }
        if (text == null) {
            text = source.getJSONArray(LanguageUtil.SIMPLIFIED_CHINESE_SERVER_KEY);
        }
        if (text == null) {
            text = source.getJSONArray("text");
        }
        return joinText(text, false);
    }

    // the first lines of a chat record: "name: summary"
    private static String getRecordContent(JSONObject root) {
        JSONArray list = root.getJSONArray("list");
        if (list == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // At most four entries are summarised; null entries are skipped without taking their
        // place, so fewer lines may result.
        int count = Math.min(4, list.size());
        for (int i = 0; i < count; i++) {
            JSONObject item = list.getJSONObject(i);
            if (item == null) {
                continue;
            }
            String name = item.getString("senderName");
            if (StringUtils.isEmptyOrNull(name)) {
                name = getOrgDisplayName(item.getLongValue("sender"));
            }
            MessageInfo sub = new MessageInfo();
            sub.setSender(item.getLongValue("sender"));
            sub.setContent(base64StringToJsonString(item.getString("content")));
            // The entry has no session id, so the system and broadcast branch of
            // messageInfoToString is not taken.
            String summary = messageInfoToString(sub, false);
            // The tip mark is removed so it does not show inside the record preview.
            if (summary.length() > 0 && summary.charAt(summary.length() - 1) == TIP_MARK) {
                summary = summary.substring(0, summary.length() - 1);
            }
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(name).append(": ").append(summary);
        }
        return sb.toString();
    }

    private static void setHelperContent(UIHelperInfo helperInfo, JSONObject root, int raw) {
        JSONArray articles;
        // Auto replies (101) carry only articles, under "content"; help messages also fill the
        // contact fields and read "article".
        if (raw == 101) {
            articles = root.getJSONArray("content");
        } else {
            helperInfo.setTitle(root.getString("title"));
            helperInfo.setMobileTitle(root.getString("mobileTitle"));
            helperInfo.setMobile(root.getString("mobile"));
            helperInfo.setQqTitle(root.getString("qqTitle"));
            helperInfo.setQq(root.getString("qq"));
            articles = root.getJSONArray("article");
        }
        if (articles != null) {
            List<String> titles = new ArrayList<>();
            List<String> urls = new ArrayList<>();
            // Titles and urls are added together and null articles are skipped in both, so the two
            // lists stay the same length.
            for (int i = 0; i < articles.size(); i++) {
                JSONObject article = articles.getJSONObject(i);
                if (article == null) {
                    continue;
                }
                titles.add(nonNull(article.getString("title")));
                urls.add(nonNull(article.getString("url")));
            }
            helperInfo.setTitles(titles);
            helperInfo.setUrls(urls);
        }
    }

    // text shown in place of a message this version cannot display
    public static String setUnsupportMsg(ChatMsgInfo info) {
        // The same upgrade text is returned for every message; info is not read.
        return str(R.string.unsupport_msg_upgrade_version);
    }

    //********************************//
    //        summaries               //
    //********************************//

    /**
     * One-line text of a message for the session list and notifications. Tips end with
     * TIP_MARK (char 5): they take no sender prefix and raise no notification.
     */
    private static String messageInfoToString(MessageInfo messageInfo, boolean noEm) {
        JSONObject root = messageInfoToJSONObject(messageInfo);
        if (root == null) {
            return "";
        }
        String sessionId = messageInfo.getSessionId() == null ? "" : messageInfo.getSessionId();
        // System and broadcast messages get a bracketed label and their title, or their text when
        // no title exists, and are never marked as tips.
        if (SessionInfo.isSystem(sessionId) || SessionInfo.isBroadcast(sessionId)) {
            String title = root.getString("title");
            if (StringUtils.isEmptyOrNull(title)) {
                Object text = root.get("text");
                title = text instanceof JSONArray ? joinText((JSONArray) text, noEm) : nonNull(root.getString("content"));
            }
            return str(SessionInfo.isSystem(sessionId) ? R.string.system_with_bracket : R.string.broadcast_with_bracket) + title;
        }
        ChatMsgInfo info = new ChatMsgInfo();
        info.setSender(messageInfo.getSender());
        // The scratch item gets sender and isMine so tip texts can say "you"; the channel offset
        // is not added here, so only base types reach the switch.
        info.setIsMine(messageInfo.getSender() == myGid());
        setChatMsgInfoContent(info, root);
        int raw = getMsgType(root);
        switch (info.getMsgType()) {
            case ChatMsgInfo.TEXT:
            case ChatMsgInfo.REFERENCE:
            case ChatMsgInfo.TEXT_IMAGE: {
                String text;
                // App text has its text in an object, so the content already filled is used
                // instead of re-parsing.
                if (raw == 15) {
                    text = info.getUiTextInfo().getContent();
                } else {
                    String[] parts = parseTextParts(root.getJSONArray("text"), noEm, null);
                    StringBuilder sb = new StringBuilder(parts[0]);
                    for (int i = 1; i < 3; i++) {
                        // A picture label goes between parts where a valid picture sits: [txt "a",
                        // img, txt "b"] gives "a", the picture label, then "b".
                        if (info.getUiImageInfo(i - 1).isValidFile()) {
                            sb.append(str(R.string.pic_with_bracket));
                        }
                        sb.append(parts[i]);
                    }
                    text = sb.toString();
                }
                // SMS messages get their own label in front.
                return raw == 7 ? str(R.string.sms_with_bracket) + nonNull(text) : nonNull(text);
            }
            case ChatMsgInfo.IMAGE:
                return str(info.getUiImageInfo().isSticker() ? R.string.sticker_with_bracket : R.string.pic_with_bracket);
            case ChatMsgInfo.FILE:
                return str(R.string.file_with_bracket) + nonNull(info.getUIFileInfo().getName());
            case ChatMsgInfo.VOICE:
                return str(R.string.voice);
            case ChatMsgInfo.VIDEO:
                return str(R.string.video_with_bracket);
            case ChatMsgInfo.RECORD:
                return str(R.string.history_with_bracket) + nonNull(info.getUIRecordInfo().getTitle());
            case ChatMsgInfo.VOTE:
                return str(R.string.vote_with_bracket) + nonNull(info.getUIVoteInfo().getTitle());
            case ChatMsgInfo.LOCATION:
                return str(R.string.location_with_bracket) + nonNull(info.getUILocationInfo().getTitle());
            case ChatMsgInfo.TIP:
                // The mark is added only here, so it identifies tips for every caller that strips
                // it.
                return nonNull(info.getUiTipInfo().getTips()) + TIP_MARK;
            case ChatMsgInfo.APP_LINK:
            case ChatMsgInfo.APP_MULTI_LINK:
            case ChatMsgInfo.APP_LINK_STYLE_TIGHT: {
                List<UIAppLinkInfo> links = info.getAppLinkInfos();
                UIAppLinkInfo first = links == null || links.isEmpty() ? null : links.get(0);
                String title = first == null ? "" : nonNull(first.getTitle());
                // A link whose first item has a media id is labelled as a picture-text message,
                // otherwise as a link.
                boolean picture = first != null && !StringUtils.isEmptyOrNull(first.getMediaId());
                return str(picture ? R.string.pic_text_msg_with_bracket : R.string.link_msg_with_bracket) + title;
            }
            case ChatMsgInfo.APP_URL:
                return str(R.string.link_bracket) + nonNull(info.getUIAppUrlInfo().getTitle());
            case ChatMsgInfo.EMAIL:
                return "[" + str(R.string.ent_mail) + "]" + nonNull(info.getUIEmailInfo().getTitle());
            case ChatMsgInfo.HELPER:
                return nonNull(info.getUiHelperInfo().getTitle());
            case ChatMsgInfo.VOIP:
                return nonNull(info.getUiTextInfo().getContent());
            default:
                // Unsupported messages, including type -1, get the not-supported label.
                return str(R.string.msg_not_support_with_bracket);
        }
    }

    // summary with expressions as their text names (for notifications)
    public static String messageInfoToStringNoEM(MessageInfo messageInfo) {
        return messageInfoToString(messageInfo, true);
    }

    /**
     * Title and text of the notification for a message pushed while the session list is
     * not loaded.
     *
     * @return (title, content); title null when no notification should show
     */
    public static Pair<String, String> getCompatMessageTips(MessageInfo messageInfo, boolean revocation) {
        if (messageInfo == null) {
            return new Pair<>(null, "");
        }
        String content = messageInfoToStringNoEM(messageInfo);
        // Tips raise no notification unless it is a recall notice, which keeps its text but loses
        // the mark.
        boolean tip = content.length() > 0 && content.charAt(content.length() - 1) == TIP_MARK;
        if (tip && !revocation) {
            return new Pair<>(null, "");
        }
        if (tip) {
            content = content.substring(0, content.length() - 1);
        }
        String sessionId = messageInfo.getSessionId();
        SessionInfo sessionInfo = null;
        try {
            sessionInfo = mgr().getSessionModel().findSessionInfo(sessionId);
        } catch (Exception e) {
            Logger.error(e);
        }
        boolean group = sessionInfo != null ? (sessionInfo.isSession() || sessionInfo.isBroadcast())
                : (sessionId != null && !SessionInfo.isSystem(sessionId) && (SessionInfo.getOtherGid(sessionId) == 0));
        if (!tip && group) {
            // Only group messages get the sender's name in front.
            content = getOrgDisplayName(messageInfo.getSender()) + ": " + content;
        }
        String title = sessionInfo != null ? getTitleName(sessionInfo) : getTitleName(sessionId);
        return new Pair<>(title, content);
    }

    // an @ message that names the current user or everybody (gid 1)
    public static boolean isAtMsg(MessageInfo messageInfo) {
        JSONObject root = messageInfoToJSONObject(messageInfo);
        // Only type 10 messages can carry @ marks.
        if (root == null || getMsgType(root) != 10) {
            return false;
        }
        JSONArray atUser = root.getJSONArray("atUser");
        if (atUser == null) {
            return false;
        }
        long me = myGid();
        for (int i = 0; i < atUser.size(); i++) {
            long gid = atUser.getLongValue(i);
            // Gid 1 matches as well as the current user's own gid.
            if (gid == me || gid == 1) {
                return true;
            }
        }
        return false;
    }

    // messages of the clock-in app, always notified
    public static boolean isClockApp(MessageInfo messageInfo) {
        return messageInfo != null && messageInfo.getSessionId() != null
                && SessionInfo.isClockAssistant(messageInfo.getSessionId());
    }

    public static boolean isVoiceMessage(MessageInfo messageInfo) {
        // A null message or unparsable content gives type -1 and so false.
        return getMsgType(messageInfoToJSONObject(messageInfo)) == 4;
    }

    public static UISystemMsgInfo toUISystemMsgInfo(MessageInfo messageInfo) {
        UISystemMsgInfo info = new UISystemMsgInfo();
        if (messageInfo == null) {
            return info;
        }
        info.setSessionId(messageInfo.getSessionId());
        info.setMsgId(messageInfo.getMsgId());
        info.setGid(messageInfo.getSender());
        info.setTime(messageInfo.getSendTime());
        // New means unread and sent by someone else.
        info.setIsNew(!messageInfo.isRead() && messageInfo.getSender() != myGid());
        JSONObject root = messageInfoToJSONObject(messageInfo);
        if (root == null) {
            info.setTitle("");
            // Unreadable content gives an empty title and an empty content array, not null.
            info.setContent(new JSONArray());
            return info;
        }
        info.setTitle(nonNull(root.getString("title")));
        Object text = root.get("text");
        JSONArray content;
        if (text instanceof JSONArray) {
            content = (JSONArray) text;
        } else {
            content = new JSONArray();
            String value = text instanceof JSONObject ? ((JSONObject) text).getString("content")
                    : (text instanceof String ? (String) text : root.getString("content"));
            JSONObject item = new JSONObject();
            item.put("txt", nonNull(value));
            content.add(item);
        }
        info.setContent(content);
        info.setFrom(root.getString("from"));
        // "displayReceivers" is preferred over "receivers".
        Object receivers = root.containsKey("displayReceivers") ? root.get("displayReceivers") : root.get("receivers");
        if (receivers instanceof JSONArray) {
            StringBuilder sb = new StringBuilder();
            JSONArray array = (JSONArray) receivers;
            for (int i = 0; i < array.size(); i++) {
                if (sb.length() > 0) {
                    sb.append("、");
                }
                Object receiver = array.get(i);
                // Numeric receivers are shown by display name, other values as their text; all are
                // joined with "、".
                sb.append(receiver instanceof Number ? getOrgDisplayName(((Number) receiver).longValue()) : String.valueOf(receiver));
            }
            info.setReceiveString(sb.toString());
        } else {
            // A receivers value that is not an array is shown as its text form.
            info.setReceiveString(receivers == null ? "" : receivers.toString());
        }
        return info;
    }

    //********************************//
    //        forwarding              //
    //********************************//

    /**
     * The message contents to send when forwarding one message.
     *
     * @param clientType 0 to the file transfer app, 1 from an app session, 2 between chats
     * @return JSON contents to send (pictures and text of an app-bound message go apart),
     * null when the message cannot be forwarded
     */
    public static List<String> getJsonObjectByRepost(ChatMsgInfo info, String rootJson, int clientType) {
        JSONObject root = jsonStringToJSONObject(rootJson);
        if (root == null) {
            return null;
        }
        int raw = getMsgType(root);
        List<String> result = new ArrayList<>();
        // App messages go to the file transfer app as they are and are converted to chat form for
        // every other target; a picture or file without its nested object cannot be forwarded.
        if (raw == 15 || raw == 16 || raw == 18) {
            if (clientType == 0) {
                result.add(root.toJSONString());
            } else {
                JSONObject normal = appToChatContent(root, raw);
                if (normal == null) {
                    return null;
                }
                result.add(normal.toJSONString());
            }
            return result;
        }
        // Voice, recall, system tip and unparsable messages cannot be forwarded.
        if (raw == 4 || raw == 20 || raw == 21 || raw == -1) {
            return null;
        }
        // clearAtFlag runs while the reference is still present, so a reply keeps type 10 there;
        // the explicit downgrade below turns it into plain text once the reference is gone.
        clearAtFlag(root);
        root.remove("reference");
        root.remove("isAnnouncement");
        if (raw == 10) {
            root.put("msgType", 0);
        }
        // Any target but the file transfer app gets the cleaned message as a single item.
        if (clientType != 0) {
            result.add(root.toJSONString());
            return result;
        }
        // the file transfer app takes app messages: text, picture and file apart
        switch (raw) {
            case 0:
            case 1:
            case 7:
            case 10: {
                JSONArray text = root.getJSONArray("text");
                StringBuilder sb = new StringBuilder();
                if (text != null) {
                    for (int i = 0; i < text.size(); i++) {
                        JSONObject item = text.getJSONObject(i);
                        if (item == null) {
                            continue;
                        }
                        // A picture ends the current text run: text before it becomes its own type
                        // 15 item and the picture a type 16 item, so [txt "a", img X, txt "b"]
                        // gives text "a", picture X, text "b".
                        if (item.containsKey("img")) {
                            // Runs of whitespace only are dropped, so a picture with a space
                            // before it does not produce an empty text item.
                            if (sb.toString().trim().length() > 0) {
                                result.add(appText(sb.toString()).toJSONString());
                            }
                            sb.setLength(0);
                            JSONObject img = new JSONObject();
                            img.put("msgType", 16);
                            img.put("img", item.getJSONObject("img"));
                            img.put("clientType", 3);
                            result.add(img.toJSONString());
                        } else if (item.containsKey("txt")) {
                            sb.append(nonNull(item.getString("txt")));
                        } else if (item.containsKey("em")) {
                            sb.append(nonNull(item.getString("em")));
                        } else if (item.containsKey("link")) {
                            JSONObject link = item.getJSONObject("link");
                            if (link != null) {
                                // Links are forwarded as their URL, not their title.
                                sb.append(nonNull(link.getString("url")));
                            }
                        }
                    }
                }
                if (sb.toString().trim().length() > 0) {
                    result.add(appText(sb.toString()).toJSONString());
                }
                break;
            }
            case 3:
            case 11: {
                // Only id, name and size are kept; other file fields are dropped in the app file
                // form.
                JSONObject file = new JSONObject();
                file.put("id", root.getString("id"));
                file.put("name", root.getString("name"));
                file.put("size", root.getLongValue("size"));
                JSONObject content = new JSONObject();
                content.put("msgType", 18);
                content.put("file", file);
                content.put("clientType", 3);
                result.add(content.toJSONString());
                break;
            }
            default:
                result.add(root.toJSONString());
                break;
        }
        // An empty result, such as a message of whitespace only, returns null, which marks it as
        // not forwardable.
        return result.isEmpty() ? null : result;
    }

    /**
     * Builds type 15 with its text under {"content": ...}, the shape the type 15 readers expect.
     */
    private static JSONObject appText(String text) {
        JSONObject content = new JSONObject();
        content.put("msgType", 15);
        JSONObject msgText = new JSONObject();
        msgText.put("content", text);
        content.put("text", msgText);
        content.put("clientType", 3);
        return content;
    }

    // app message (15 text, 16 picture, 18 file) as a chat message
    private static JSONObject appToChatContent(JSONObject root, int raw) {
        JSONObject content = new JSONObject();
        JSONArray text = new JSONArray();
        switch (raw) {
            case 15: {
                Object value = root.get("text");
                // The text object's "content" is used, else the root's "content"; null becomes "".
                String txt = value instanceof JSONObject ? ((JSONObject) value).getString("content") : root.getString("content");
                JSONObject item = new JSONObject();
                item.put("txt", nonNull(txt));
                text.add(item);
                content.put("msgType", 0);
                content.put("text", text);
                return content;
            }
            case 16: {
                JSONObject img = root.getJSONObject("img");
                if (img == null) {
                    return null;
                }
                JSONObject item = new JSONObject();
                item.put("img", img);
                text.add(item);
                // The single picture becomes the only item of a type 1 text array.
                content.put("msgType", 1);
                content.put("text", text);
                return content;
            }
            case 18: {
                JSONObject file = root.getJSONObject("file");
                if (file == null) {
                    return null;
                }
                // The file fields are moved to the top level, where setUIFileInfo reads them for
                // type 3.
                content.putAll(file);
                content.put("msgType", 3);
                return content;
            }
            default:
                return null;
        }
    }
}
