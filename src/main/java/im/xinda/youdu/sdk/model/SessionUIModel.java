package im.xinda.youdu.sdk.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.SessionListRequestInfo;
import im.xinda.youdu.sdk.item.UISessionInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SessionUIModel extends YDSessionUIModel {
    private static List<UISessionInfo> sessionInfoList;
    private static long maxTimeForSticky;
    private static boolean isFirstLoad = true;

    protected SessionUIModel() {
        NotificationCenter.scanHandlers(this);
    }

    private static void fetchSession(final boolean user, final TaskCallback<List<UISessionInfo>> callback) {
        YDApiClient.INSTANCE.getModelManager().getSessionModel().pullNewestSessions(user, new TaskCallback<Integer>() {
            @Override
            public void onFinished(Integer errcode) {
                if (errcode != 0 && Utils.isNetworkConnected() && isFirstLoad) {
                    //  retry
                    TaskManager.getMainExecutor().postDelayed(new Task() {
                        @Override
                        protected void run() throws Exception {
                            fetchSession(false, callback);
                        }
                    }, 5 * 1000);
                } else {
                    loadData(callback);
                }
                isFirstLoad = false;
            }
        });
    }

    private static void loadData(final TaskCallback<List<UISessionInfo>> callback) {
        if (Logger.DEBUG) Logger.debug("native find session fragment loadData");
        YDApiClient.INSTANCE.getModelManager().getSessionModel().findNewestSessions(new TaskCallback<SessionListRequestInfo>() {
            @Override
            public void onFinished(SessionListRequestInfo info) {
                handleSessionList(info, callback);
                if (Logger.DEBUG)
                    Logger.debug("native find session list onFinished");
            }
        });
    }

    private static void handleSessionList(final SessionListRequestInfo info, final TaskCallback<List<UISessionInfo>> sessionInfoListCallback) {
        final List<SessionInfo> list = info.getSessionInfoList();
        final List<MessageInfo> messageList = info.getMessageInfoList();
        if (list.size() != messageList.size()) {
            return;
        }
        final List<UISessionInfo> uiSessionInfoList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == null || messageList.get(i) == null) {
                continue;
            }
            UISessionInfo sessionInfo = UIModel.toUISessionInfo(list.get(i), messageList.get(i));
            setAtAndReply(sessionInfo, list.get(i));
            if (messageList.get(i).getMsgState() == MessageInfo.MsgState.MSG_FAIL.getValue())
                sessionInfo.setFailSend();
            uiSessionInfoList.add(sessionInfo);
        }

        List<JSONObject> draftList = YDApiClient.INSTANCE.getModelManager().getCollectionModel().getDraftList();
        for (int i = 0; i < draftList.size(); i++) {
            String sessionId = draftList.get(i).getString("sessionId");
            for (int j = 0; j < uiSessionInfoList.size(); j++) {
                if (uiSessionInfoList.get(j).getSessionId().equals(sessionId)) {
                    String draft = draftList.get(i).getString("content");
                    uiSessionInfoList.get(j).setDraft(draft);
                    break;
                }
            }
        }

        Logger.info("native ses ui size:" + uiSessionInfoList.size());
        TaskManager.getMainExecutor().post(new Task() {
            @Override
            public void run() {
                sessionInfoList = new ArrayList<>();
                sessionInfoList.addAll(uiSessionInfoList);
                sortSessionList();
                sessionInfoListCallback.onFinished(sessionInfoList);
            }
        });
    }

    private static void sortSessionList() {
        if (sessionInfoList == null) {
            return;
        }
        Collections.sort(sessionInfoList);
        for (UISessionInfo sessionInfo : sessionInfoList) {
            long maxTime = Math.max(sessionInfo.getOperationTime(), maxTimeForSticky);
            maxTimeForSticky = maxTime;
        }
        //  去掉小助手
        int pos = getPosition("assistant-10000");
        if (pos != -1) {
            sessionInfoList.remove(pos);
        }
    }

    private static int getPosition(String sessionId) {
        int position = -1;
        for (int i = 0; i < sessionInfoList.size(); i++) {
            if (sessionInfoList.get(i).getSessionId().equals(sessionId)) {
                position = i;
                break;
            }
        }
        return position;
    }

    private static int getUnreadSize() {
        int size = 0;
        for (int i = 0; i < sessionInfoList.size(); i++) {
            if (!sessionInfoList.get(i).isAvoid() && !sessionInfoList.get(i).isRead())
                size += sessionInfoList.get(i).getUnreadSize();
        }
        return size;
    }

    private static void setAtAndReply(UISessionInfo uiSessionInfo, SessionInfo sessionInfo) {
        HashMap<String, Pair<List<Long>, List<Long>>> atMsgList = YDApiClient.INSTANCE.getModelManager().getMsgModel().getAtMsgList();
        if (atMsgList.get(uiSessionInfo.getSessionId()) == null) {
            return;
        }

        List<Long> reply = atMsgList.get(uiSessionInfo.getSessionId()).second;
        if (reply != null) {
            for (int i = 0; i < reply.size(); i++) {
                if (reply.get(i) <= sessionInfo.getLastReadMsgId()) {
                    reply.remove(i--);
                }
            }
            if (reply.size() > 0) {
                uiSessionInfo.setReference(true);
            }
        }

        List<Long> at = atMsgList.get(uiSessionInfo.getSessionId()).first;
        if (at != null) {
            for (int i = 0; i < at.size(); i++) {
                if (at.get(i) <= sessionInfo.getLastReadMsgId()) {
                    at.remove(i--);
                }
            }

            // an @ that is not also a reply marks the session as @-ed
            for (long l : at) {
                boolean found = false;
                if (reply != null) {
                    for (long l1 : reply) {
                        if (l == l1) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    uiSessionInfo.setIsAt(true);
                    break;
                }
            }
        }
    }

    @Override
    public void fetchNewestSessionInfo(final TaskCallback<List<UISessionInfo>> sessionInfoListCallback) {
        fetchSession(true, sessionInfoListCallback);
    }

    @Override
    public List<UISessionInfo> getCurrentSessionInfoList() {
        return sessionInfoList;
    }

    @Override
    public void getLocalSessionInfoList(TaskCallback<List<UISessionInfo>> callback) {
        loadData(callback);
    }

    @NotificationHandler(name = "FetchMessageNotification")
    public void onNewMessage(MessageInfo info) {
        updateUI(info);
    }

    private void updateUI(final MessageInfo info) {
        String sessionId = info.getSessionId();
        YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(sessionId, false, new TaskCallback<SessionInfo>() {
            @Override
            public void onFinished(final SessionInfo sessionInfo) {
                if (sessionInfo == null) return;
                if (Logger.DEBUG)
                    Logger.debug("update ui for new msg: session:[" + sessionInfo.getMaxMsgId() + ","
                            + sessionInfo.getLastReadMsgId() + "," + sessionInfo.getVisibility() + "],msgId:" + info.getMsgId());

                sessionInfo.setMaxShowId(YDApiClient.INSTANCE.getModelManager().getSessionModel().findMaxShowMsgId(sessionInfo.getSessionId()));
                final UISessionInfo uiSessionInfo = UIModel.toUISessionInfo(sessionInfo, info);
                setAtAndReply(uiSessionInfo, sessionInfo);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        int position = getPosition(sessionInfo.getSessionId());

                        if (Logger.DEBUG)
                            Logger.debug("update ui for new msg: position:" + position + "," + sessionInfo.getUnreadSize());
                        if (position == -1 || sessionInfoList.get(position).getMsgId() < uiSessionInfo.getMsgId()) {
                            if (position != -1) {
                                String draft = sessionInfoList.get(position).getDraft();
                                if (draft != null)
                                    uiSessionInfo.setDraft(draft);
                                sessionInfoList.remove(position);
                            }
                            sessionInfoList.add(uiSessionInfo);
                            sortSessionList();
                            // 更新会话总的未读消息数
                            setUnread();
                            // 通知更新会话列表数据
                            NotificationCenter.post("kSessionListChangeNotification", new Object[]{sessionInfoList});
                        }
                    }
                });
            }
        });
    }

    private void setUnread() {
        NotificationCenter.post("kSessionListTotalUnreadSizeChangeNotification", new Object[]{getUnreadSize()});
    }

    @NotificationHandler(name = "kSessionRead")
    public void updateIsRead(String sessionId) {
        int size = getPosition(sessionId);
        if (size != -1) {
            boolean needNotify = false;
            if (!sessionInfoList.get(size).isRead()) {
                sessionInfoList.get(size).setUnreadSize(0);
                needNotify = true;
            }
            if (sessionInfoList.get(size).isAt()) {
                sessionInfoList.get(size).setIsAt(false);
                needNotify = true;
            }
            if (needNotify) {
                NotificationCenter.post("kSessionListChangeNotification", new Object[]{sessionInfoList});
                setUnread();
            }
        } else {
            if (Logger.DEBUG) Logger.debug("can not found " + sessionId);
        }
    }

    @NotificationHandler(name = "kSessionTitleChange")
    public void onSessionTitleChanged(String sessionId, String title) {
        int position = getPosition(sessionId);
        if (position != -1) {
            sessionInfoList.get(position).setTitle(title);
            NotificationCenter.post("kSessionListChangeNotification", new Object[]{sessionInfoList});
        }
    }

    @NotificationHandler(name = "kSessionMemberChange")
    public void onSessionMemberChanged(String sessionId) {
        int position = getPosition(sessionId);
        if (position != -1) {
            sessionInfoList.get(position).setTitle(UIModel.getTitleName(sessionId));
            NotificationCenter.post("kSessionListChangeNotification", new Object[]{sessionInfoList});
        }
    }

    @NotificationHandler(name = "kSessionSilentModeChange")
    public void onSessionSilentModeChanged(String sessionId, boolean on) {
        int position = getPosition(sessionId);
        if (position != -1) {
            sessionInfoList.get(position).setIsAvoid(on);
            NotificationCenter.post("kSessionListChangeNotification", new Object[]{sessionInfoList});
            setUnread();
        }
    }

    @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
    private void onCreateMultipleSession(int errcode, SessionInfo sessionInfo) {
        if (errcode == 0 && sessionInfo != null) {
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setDeleted();
            messageInfo.setSessionId(sessionInfo.getSessionId());
            messageInfo.setMsgId(sessionInfo.getFirstMsgId());
            updateUI(messageInfo);
        }
    }
}
