/*
 * Maps numeric user-state codes to localized status labels and to a coarse state type, and
 * declares abstract methods for tracking and subscribing to other users' online states. The labels
 * are static fields filled from string resources by initStaticString. The static initializer runs
 * it once when the class loads, and it can be called again to reload the labels.
 */
package im.xinda.youdu.sdk.model;

import im.xinda.youdu.jgapi.UserState;
import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.Signable;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.ArrayList;
import java.util.List;

public abstract class YDStateModel {
    public static final String kStateDeptInfoNotification="kStateDeptInfoNotification";
    public static String OFFLINE;
    public static String PC_ONLINE;
    public static String WEB_ONLINE;
    public static String RTX_ONLINE;
    public static String MOBILE_ONLINE;
    public static String WX_ONLINE;
    public static String PC_OFFLINE;
    public static String RTX_OFFLINE;
    public static String MAC_ONLINE;
    public static String MAC_OFFLINE;
    public static String IPAD_ONLINE;
    /**
     * Indexed by state code: entry i is the label for code i, filled by initStaticString.
     */
    static String[] strUserStates;
    static int[] offlineStates;

    static {
        // Runs before any static lookup, so strUserStates is already filled when
        // getUserStateString or getUserStateType first runs.
        initStaticString();
    }

    YDStateModel() {}

    public abstract String getMyState();
    public abstract void onLoginSuccess();
    public abstract void onUserState(ArrayList<UserState> userStates, boolean addToList);
    public abstract String getUserSate(long uid);
    public abstract int getUserStateType(long uid);
    public abstract boolean isOffline(long uid);
    public abstract void resignRcaUser();
    public abstract void clearRcaState();
    public abstract void signUserListStateForActivity(String activityId, List<Long> uids, TaskCallback<Boolean> callback);
    public abstract void signUsersState(List<Signable> uids);
    public abstract int getStateIndex(long uid);
    public abstract void unsignUserListStateForActivity(String activityId);
    public abstract boolean stateSort();

    /**
     * Reassigns every label and rebuilds both arrays, so a later call replaces the cached strings;
     * array references taken before the call keep the old labels.
     */
    public static void initStaticString() {
        OFFLINE = LanguageUtil.getString(R.string.state_offline);
        PC_ONLINE = LanguageUtil.getString(R.string.state_pc_online_PC);
        WEB_ONLINE = LanguageUtil.getString(R.string.state_web_online);
        RTX_ONLINE = LanguageUtil.getString(R.string.state_rtx_online);
        MOBILE_ONLINE = LanguageUtil.getString(R.string.state_mobile_online);
        WX_ONLINE = LanguageUtil.getString(R.string.state_wechat_online);
        PC_OFFLINE = LanguageUtil.getString(R.string.state_pc_leave);
        RTX_OFFLINE = LanguageUtil.getString(R.string.state_rtx_leave);
        MAC_ONLINE = LanguageUtil.getString(R.string.state_mac_online);
        MAC_OFFLINE = LanguageUtil.getString(R.string.state_mac_leave);
        IPAD_ONLINE = LanguageUtil.getString(R.string.state_ipad_online);

        // Thirteen entries: codes 4 and 5 both map to MOBILE_ONLINE, and codes 11 and 12 both map
        // to IPAD_ONLINE. Valid codes are therefore bounded by the array length, not by the number
        // of distinct labels.
        strUserStates = new String[]{OFFLINE, PC_ONLINE, WEB_ONLINE, RTX_ONLINE, MOBILE_ONLINE, MOBILE_ONLINE, WX_ONLINE, PC_OFFLINE, RTX_OFFLINE, MAC_ONLINE, MAC_OFFLINE, IPAD_ONLINE, IPAD_ONLINE};
        // indexes of OFFLINE, PC_OFFLINE, RTX_OFFLINE, MAC_OFFLINE in strUserStates
        offlineStates = new int[]{0, 7, 8, 10};
    }
    /**
     * The argument is used as an index into strUserStates; a code outside 0 to 12 returns an empty
     * string instead of throwing.
     */
    public static String getUserStateString(int uid) {
        if (uid < 0 || uid >= strUserStates.length) return "";
        return strUserStates[uid];
    }
    /**
     * Returns 0 for code 0 or any code of 13 and above, 1 for codes 7, 8 and 10, and 2 for codes 1
     * to 6, 9, 11 and 12. For example, 8 (RTX_OFFLINE) gives 1 and 9 (MAC_ONLINE) gives 2. The
     * codes that give 1 are exactly the nonzero entries of offlineStates.
     */
    public static int getUserStateType(int userState) {
        if (userState >= strUserStates.length || userState == 0) {
            return 0;
        } else {
            if (userState <= 6 || userState == 9 || userState == 11 || userState == 12) {
                return 2;
            }
            return 1;
        }
    }
}
