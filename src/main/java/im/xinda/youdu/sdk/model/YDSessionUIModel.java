/*
 * Supplies a single lazily created SessionUIModel as the session-list UI model, and declares
 * abstract reads of local, newest and current UISessionInfo lists.
 */
package im.xinda.youdu.sdk.model;

import im.xinda.youdu.sdk.item.UISessionInfo;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.util.List;

public abstract class YDSessionUIModel {
    public static final String kSessionListChangeNotification                              = "kSessionListChangeNotification";
    public static final String kSessionListTotalUnreadSizeChangeNotification              = "kSessionListTotalUnreadSizeChangeNotification";

    private static YDSessionUIModel ydSessionUIModel;

    /**
     * The null test is repeated inside the class lock, so two threads racing on the first call
     * create only one SessionUIModel; later calls skip the lock.
     */
    public static YDSessionUIModel getInstance() {
        if(ydSessionUIModel == null) {
            synchronized (YDSessionUIModel.class) {
                if(ydSessionUIModel == null) {
                    ydSessionUIModel = new SessionUIModel();
                }
            }
        }
        return ydSessionUIModel;
    }


    public abstract void getLocalSessionInfoList(final TaskCallback<List<UISessionInfo>> taskCallback);
    public abstract void fetchNewestSessionInfo(final TaskCallback<List<UISessionInfo>> taskCallback);
    public abstract List<UISessionInfo> getCurrentSessionInfoList();

}
