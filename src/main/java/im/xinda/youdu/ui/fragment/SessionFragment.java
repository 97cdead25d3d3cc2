package im.xinda.youdu.ui.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.recyclerView.QMUIRVItemSwipeAction;
import com.qmuiteam.qmui.recyclerView.QMUISwipeAction;

import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ClientItem;
import im.xinda.youdu.sdk.item.MenuInfo;
import im.xinda.youdu.sdk.item.SessionListRequestInfo;
import im.xinda.youdu.sdk.item.TalkieInfo;
import im.xinda.youdu.sdk.item.UISessionInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.notification.NotificationCenter;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.presenter.SessionPresenter;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.adapter.SessionAdapter;
import im.xinda.youdu.ui.dialog.HintTextDialog;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.widget.DividerItemDecoration;
import im.xinda.youdu.ui.widget.LoadingIndicator;
import im.xinda.youdu.ui.widget.RecyclerViewEmptySupport;
import im.xinda.youdu.ui.widget.YDPopupOptionMenu;
import im.xinda.youdu.ui.widget.YDRefreshLayout;

import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SessionFragment extends Fragment {

    private boolean isCreateView;
    private boolean loading;
    private LinearLayout emptyView;

    private boolean isPullToRefresh;
    private boolean isFirstLoad = true;

    LoadingIndicator loadingIndicator;
    private long showLoadingIndicatorTime;
    private final Handler handler;

    private RelativeLayout loadingRl;
    private final boolean hasFetchActiveClient;
    private boolean isHeaderAdded;
    private View notificationView;
    private String lastLocationUnreadSessionId;
    private final boolean noMoreHistory = false;

    private YDRefreshLayout ydRefreshLayout;

    private List<UISessionInfo> sessionInfoList;

    private YDPopupOptionMenu ydPopupOptionMenu;
    private RecyclerViewEmptySupport rvSessions;
    private SessionAdapter adapter;
    public static int totalUnreadSize = -1;

    public static long maxTimeForSticky = 0;

    public interface SessionFragmentListener {
        void setUnread(int unreadSize);

        void setSessionTitle(String title);

        void showMoreBar(boolean showMoreBar);

        void setShowMoreBar(boolean showMoreBar);
    }

    private SessionFragmentListener sessionFragmentListener;

    public SessionFragment() {
        this.handler = new Handler();
        hasFetchActiveClient = false;
        setHasOptionsMenu(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionInfoList = new ArrayList<>();
        options.add(LanguageUtil.getString(R.string.delete_conversation));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        NotificationCenter.scanHandlers(this);
        loading = false;
        isFirstLoad = true;

        setHasOptionsMenu(true);

        if (Logger.DEBUG) {
            Logger.debug("session fragment is created");
        }
        if (sessionInfoList.size() == 0) {
            loadData();
        }

        View rootView = inflater.inflate(R.layout.fragment_session_layout, null);
        emptyView = (LinearLayout) inflater.inflate(R.layout.emptyview_no_session, null);
        loadingRl = (RelativeLayout) rootView.findViewById(R.id.loading_rl);
        ImageView ivEmpty=emptyView.findViewById(R.id.session_empty_imageview);
        ivEmpty.setOnClickListener(view->{
            ActivityDispatcher.gotoCreateSession(getActivity(), 5);
        });
        ydRefreshLayout = rootView.findViewById(R.id.fragment_session_refresh);
        rvSessions = new RecyclerViewEmptySupport(getActivity());
        rvSessions.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), 1, RUtilsKt.getDrawable(R.drawable.session_divider));
        dividerItemDecoration.setHeaderListener(new DividerItemDecoration.HeaderListener() {
            @Override
            public boolean hasAddedHeader() {
                return isHeaderAdded;
            }
        });
        rvSessions.addItemDecoration(dividerItemDecoration);
        rvSessions.setBackground(RUtilsKt.getDrawable(R.color.white));
        ydRefreshLayout.inflateContentView(rvSessions);
        ydRefreshLayout.setOnRefreshBeginListener(this::pullToRefresh);
        ydRefreshLayout.setCheckCanPullDownListener(() -> loadingRl != null
                && loadingRl.getVisibility() == View.GONE
                && adapter != null
                && !adapter.isMultiSelected()
                && PtrDefaultHandler.checkContentCanBePulledDown(null, rvSessions, null));
        QMUIRVItemSwipeAction qmuirvItemSwipeAction = new QMUIRVItemSwipeAction(true, new QMUIRVItemSwipeAction.Callback() {
            @Override
            public int getSwipeDirection(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (adapter.getNotificationView() != null && viewHolder.getAdapterPosition() == 0) {
                    return 0;
                }
                if (!adapter.getSwipEnableByPosition(0)) {
                    return 0;
                }
                return 1;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onClickAction(QMUIRVItemSwipeAction swipeAction, RecyclerView.ViewHolder selected, QMUISwipeAction action) {
                super.onClickAction(swipeAction, selected, action);
                if (action.getText().equals(LanguageUtil.getString(R.string.remove))) {
                    deleteSession(adapter.getRealPosition(selected));
                } else {
                    silentSession(adapter.getRealPosition(selected));
                }
                swipeAction.clear();
            }
        });
        qmuirvItemSwipeAction.attachToRecyclerView(rvSessions);
        isCreateView = true;

        setListener(false);
        doFetchClients();
        return rootView;
    }

    private void pullToRefresh() {
        if (!isPullToRefresh) {
            isPullToRefresh = true;
            SessionPresenter.setIsLoadSession(false);
            YDApiClient.INSTANCE.getModelManager().getSessionModel().pullNewestSessions(true);
        }

        YDApiClient.INSTANCE.getModelManager().getOtherModel().fetchActiveClients(true, list -> onFetchClientList(list));
        YDApiClient.INSTANCE.getModelManager().getGroupTalkieModel().getTalkieList(list -> adapter.notifyDataSetChanged());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ((BaseActivity) getActivity()).setToolbar(LanguageUtil.getString(R.string.conversation), BaseActivity.NavigationIcon.NONE);
        if (isMultiSelectedMode()) {
            inflater.inflate(R.menu.menu_cancel, menu);
            menu.findItem(R.id.menuSelectAll).setTitle(adapter.isAllSelected() ? LanguageUtil.getString(R.string.deselect_all) : LanguageUtil.getString(R.string.select_all));
        } else {
            inflater.inflate(R.menu.menu_start_session, menu);
        }
    }

    List<String> options = new ArrayList<String>();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.actionSearch) {
            ActivityDispatcher.gotoSearch(getActivity());
        } else if (id == R.id.actionMore) {

            List<MenuInfo> list = new ArrayList<>();
            MenuInfo menuInfo1 = new MenuInfo(R.drawable.a_02_038, LanguageUtil.getString(R.string.start_conversation));
            MenuInfo menuInfo = new MenuInfo(R.drawable.a_02_040, getString(R.string.create_channel));
            MenuInfo menuInfo2 = new MenuInfo(R.drawable.a_02_91, LanguageUtil.getString(R.string.invite_fellows));
            list.add(menuInfo1);
            list.add(menuInfo);
            list.add(menuInfo2);
            if (sessionInfoList.size() > 0 && adapter != null) {
                MenuInfo menuInfo3 = new MenuInfo(R.drawable.a_02_039, LanguageUtil.getString(R.string.conversation_management));
                list.add(menuInfo3);
            }
            ydPopupOptionMenu = new YDPopupOptionMenu(getActivity(), null,
                    list, (index) -> {
                        ydPopupOptionMenu.dismiss();
                        if(list.get(index).tag.equals(LanguageUtil.getString(R.string.start_conversation))){
                            ActivityDispatcher.gotoCreateSession(getActivity(),5);
                        }else if(list.get(index).tag.equals(LanguageUtil.getString(R.string.scan_it))){
                            ((MainActivity) getActivity()).scanQrCode();
                        }else if(list.get(index).tag.equals(LanguageUtil.getString(R.string.conversation_management))){
                            setMultiSelectedMode();
                        }else if(list.get(index).tag.equals(LanguageUtil.getString(R.string.create_channel))){
                            ActivityDispatcher.gotoReactChannelPage(getActivity());
                        } else if(list.get(index).tag.equals(LanguageUtil.getString(R.string.invite_fellows))){
                            ActivityDispatcher.gotoInviteFellows(getContext());
                        } else if(list.get(index).tag.equals("debug")){
                            ActivityDispatcher.gotoFileOccupation(getContext());
                        }
                    });
            if (!ydPopupOptionMenu.iShowing())
                ydPopupOptionMenu.show(((BaseActivity) getActivity()).toolbar);
        } else if (id == R.id.menuCancel) {
            cancelMultiSelected();
        } else if (id == R.id.menuSelectAll) {
            if (adapter.isAllSelected()) {
                adapter.getSelectedSet().clear();
            } else {
                for (int i = 0; i < sessionInfoList.size(); i++) {
                    adapter.getSelectedSet().add(sessionInfoList.get(i).getSessionId());
                }
            }
            adapter.notifyDataSetChanged();
            setMenuMode(isMultiSelectedMode());
            sessionFragmentListener.setShowMoreBar(adapter.getSelectedSet().size() > 0);
        }
        return super.onOptionsItemSelected(item);
    }

    public void closeSelected() {
    }

    private void doFetchClients() {
        YDApiClient.INSTANCE.getModelManager().getOtherModel().fetchActiveClients(false, list -> onFetchClientList(list));

    }

    @NotificationHandler(name = "kSessionInfoList")
    private void onSessionListEnd(int resultCode) {

        if (resultCode != 0 && Utils.isNetworkConnected() && isFirstLoad) {
            handler.postDelayed(()->YDApiClient.INSTANCE.getModelManager().getSessionModel().pullNewestSessions(false), 5000);
        } else {
            loading = false;
            loadData();
        }

        isFirstLoad = false;

        if (resultCode == 0) {
            ydRefreshLayout.onRefreshComplete(true);
        } else {
            ydRefreshLayout.onRefreshComplete(resultCode);
        }
        if (isPullToRefresh) {
            isPullToRefresh = false;
        }
    }

    @NotificationHandler(name = "kNotificationLoginWithTokenSuccess")
    private void resetAdapter() {
        adapter = new SessionAdapter(getContext(), new ArrayList<>());
        adapter.setOnItemClickListener(itemClickListener);
        adapter.setOnItemLongClickListener(itemLongClickListener);
        if (isHeaderAdded && notificationView != null) {
            adapter.addHeaderView(notificationView);
        }
        rvSessions.setAdapter(adapter);
        loading = false;
        loadData();
    }

    public void loadData() {
        if (loading) {
            return;
        }
        loading = true;
        if (Logger.DEBUG) {
            Logger.debug("native find session fragment loadData");
        }

        YDApiClient.INSTANCE.getModelManager().getSessionModel().findNewestSessions(info -> {
            handleSessionList(info);
            loading = false;
            if (Logger.DEBUG) {
                Logger.debug("native find session list onFinished");
            }
        });
    }

    private void setAtAndReply(UISessionInfo newUiSessionInfo, SessionInfo sessionInfo) {

        HashMap<String, Pair<List<Long>, List<Long>>> atMsgList = YDApiClient.INSTANCE.getModelManager().getMsgModel().getAtMsgList();
        if (atMsgList.get(newUiSessionInfo.getSessionId()) != null) {
            List<Long> replyMsgList = atMsgList.get(newUiSessionInfo.getSessionId()).second;
            if (replyMsgList != null) {
                for (int replySize = 0; replySize < replyMsgList.size(); replySize++) {
                    if (replyMsgList.get(replySize) <= sessionInfo.getLastReadMsgId()) {
                        replyMsgList.remove(replySize);
                        replySize--;
                    }
                }
                if(replyMsgList.size() > 0){
                    newUiSessionInfo.setReference(true);
                }
            }
            List<Long> atMsgList2 = atMsgList.get(newUiSessionInfo.getSessionId()).first;
            if (atMsgList2 != null) {
                for (int atSize = 0; atSize < atMsgList2.size(); atSize++) {
                    if (atMsgList2.get(atSize) <= sessionInfo.getLastReadMsgId()) {
                        atMsgList2.remove(atSize);
                        atSize--;
                    }
                }
                for (long atMsg : atMsgList2) {
                    boolean hasReplyInfo = false;
                    if (replyMsgList != null) {
                        for (long replyMsg : replyMsgList) {
                            if (atMsg == replyMsg) {
                                hasReplyInfo = true;
                                break;
                            }
                        }
                    }
                    if (!hasReplyInfo) {
                        newUiSessionInfo.setIsAt(true);
                        break;
                    }
                }
            }
        }
    }

    private void handleSessionList(SessionListRequestInfo callback) {
        if (callback.getFlag() == 4) {
            TaskManager.getMainExecutor().post(new Task() {
                @Override
                public void run() {
                    adapter.setPrepareSize(callback.getPrepareSzie());
                    adapter.notifyDataSetChanged();
                }
            });
            return;
        }
        List<SessionInfo> sessionInfos = callback.getSessionInfoList();
        List<MessageInfo> messageInfos = callback.getMessageInfoList();
        if (sessionInfos.size() != messageInfos.size()) {
            return;
        }

        List<UISessionInfo> uiSessionInfoList = new ArrayList<>();
        for (int index = 0; index < sessionInfos.size(); ++index) {
            if (sessionInfos.get(index) == null || messageInfos.get(index) == null) {
                continue;
            }
            UISessionInfo newUiSessionInfo = UIModel.toUISessionInfo(sessionInfos.get(index), messageInfos.get(index));
            setAtAndReply(newUiSessionInfo, sessionInfos.get(index));
            if (messageInfos.get(index).getMsgState() == MessageInfo.MsgState.MSG_FAIL.getValue()) {
                newUiSessionInfo.setFailSend();
            }
            uiSessionInfoList.add(newUiSessionInfo);
        }
        List<JSONObject> objectList = YDApiClient.INSTANCE.getModelManager().getCollectionModel().getDraftList();
        for (int i = 0; i < objectList.size(); i++) {
            String sessionId = objectList.get(i).getString("sessionId");
            for (int j = 0; j < uiSessionInfoList.size(); j++) {
                if (uiSessionInfoList.get(j).getSessionId().equals(sessionId)) {
                    String content = objectList.get(i).getString("content");
                    uiSessionInfoList.get(j).setDraft(content);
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
                if (isCreateView) {
                    setListener(true);
                }

                adapter.setList(sessionInfoList);
                adapter.notifyDataSetChanged();
            }
        });
        for (MessageInfo messageInfo : messageInfos) {
            checkVoiceTips(messageInfo);
        }

    }

    private void checkVoiceTips(MessageInfo messageInfo) {
        if (messageInfo == null) {
            return;
        }

        if (messageInfo.isDeleted() || !UIModel.isVoiceMessage(messageInfo)) {
            return;
        }

        if (messageInfo.getSender() == YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getGid()) {
            return;
        }

        boolean needPull = false;
        if (messageInfo.getMsgState() == 4) {
            needPull = true;
        } else if (messageInfo.getMsgState() < 4) {
            boolean newState = YDApiClient.INSTANCE.getModelManager().getMsgModel().pullSingleMsgState(
                    messageInfo.getSessionId(), messageInfo.getMsgId());
            if (!newState) {
                needPull = true;
            }
        }
        if (needPull) {
            TaskManager.getMainExecutor().post(new Task() {
                @Override
                public void run() {
                    onVoiceUnread(messageInfo.getSessionId(), messageInfo.getMsgId());
                }
            });
        }
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            final UISessionInfo uiSessionInfo = (UISessionInfo) adapter.getItem(position);
            if (adapter.isMultiSelected()) {
                HashSet<String> selectedSet = adapter.getSelectedSet();
                if (!selectedSet.contains(uiSessionInfo.getSessionId())) {
                    selectedSet.add(uiSessionInfo.getSessionId());
                } else {
                    selectedSet.remove(uiSessionInfo.getSessionId());
                }
                setMenuMode(true);
                adapter.notifyDataSetChanged();
                setShowMoreBar(selectedSet.size() > 0);
                return;
            }

            ActivityDispatcher.gotoSession(getActivity(), uiSessionInfo.getSessionId());
        }
    };
    private final AdapterView.OnItemLongClickListener itemLongClickListener = (view, view1, i, l) -> {
        if(adapter.isMultiSelected()){
            return false;
        }
        if (i < 0) {
            return false;
        }
        final UISessionInfo uiSessionInfo = (UISessionInfo) adapter.getItem(i);
        ArrayList<String> items = new ArrayList<>();
        if (adapter.getItemViewType(i) != 2){
            items.add(LanguageUtil.getString(uiSessionInfo.isSticky() ? R.string.cancel_sticky :
                    (uiSessionInfo.getType() == 6 ?
                            R.string.sticky_app : R.string.sticky_session)));
            items.add(LanguageUtil.getString(uiSessionInfo.isAvoid() ? R.string.turn_off_msg_mute : R.string.msg_mute));
        }

        items.add(LanguageUtil.getString(R.string.remove));


        ListDialog IOSDialog = new ListDialog(getActivity(), items);
        IOSDialog.setOnItemClickListener(str -> {
            if (str.equals(items.get(items.size() - 1))) {
                deleteSession(i);
            } else if (str.equals(items.get(0))) {
                YDApiClient.INSTANCE.getModelManager().getCollectionModel().updateStickySession(uiSessionInfo.getSessionId(),
                        !uiSessionInfo.isSticky(),maxTimeForSticky);
            } else if (items.size() > 1 && str.equals(items.get(1))) {
                silentSession(i);
            }
        }).show();
        return true;
    };

    private void setListener(boolean needShow) {

        if (sessionInfoList.size() == 0) {
            if (isFirstLoad && !needShow) {
            } else if (rvSessions.getEmptyView() == null) {
                loadingRl.setVisibility(View.GONE);
                ((ViewGroup)rvSessions.getParent()).addView(emptyView);
                rvSessions.setEmptyView(emptyView);
            }
        } else {
            loadingRl.setVisibility(View.GONE);
        }
        if (adapter == null) {
            adapter = new SessionAdapter(getActivity(), sessionInfoList);
            adapter.setOnItemClickListener(itemClickListener);
            adapter.setOnItemLongClickListener(itemLongClickListener);
            rvSessions.setAdapter(adapter);
        } else {
            adapter.setList(sessionInfoList);
            adapter.notifyDataSetChanged();
        }

        setUnread();
    }

    private void deleteSession(int position) {
        showLoadingIndicatorTime(LanguageUtil.getString(R.string.removing));
        YDApiClient.INSTANCE.getModelManager().getSessionModel()
                .deleteSession(sessionInfoList.get(position).getSessionId());
    }

    private void silentSession(int realPosition) {
        final UISessionInfo uiSessionInfo = (UISessionInfo) adapter.getItem(realPosition);
        boolean isSilent = YDApiClient.INSTANCE.getModelManager().getSettingModel().isSlientSession(uiSessionInfo.getSessionId());
        YDApiClient.INSTANCE.getModelManager().getSettingModel().setSlientSession(uiSessionInfo.getSessionId(), !isSilent, result -> {
            if (result.first == 0) {
                adapter.notifyDataSetChanged();
                if (!YDApiClient.INSTANCE.getModelManager().getSettingModel().getSessionSlientIsNotTip()) {
                    HintTextDialog IOSDialog = new HintTextDialog(getActivity());
                    String tips = result.second ? LanguageUtil.getString(R.string.msg_mute_on) : LanguageUtil.getString(R.string.msg_mute_off);
                    IOSDialog.setContent(tips)
                            .setFirstButton(LanguageUtil.getString(R.string.never_remind))
                            .setSecondButton(LanguageUtil.getString(R.string.determine));
                    IOSDialog.setDialogButtonClick(str -> {
                        if (str.equals(LanguageUtil.getString(R.string.never_remind))) {
                            YDApiClient.INSTANCE.getModelManager().getSettingModel().setSessionSlientIsNotTip();
                        }
                    });
                    IOSDialog.show();
                }
            } else {
                ((BaseActivity) getActivity()).showHint(LanguageUtil.getString(R.string.fs_error_code, String.valueOf(result.first)), false);
            }
        });
    }

    private void showLoadingIndicatorTime(String text) {
        showLoadingIndicatorTime = System.currentTimeMillis();
        if (loadingIndicator == null) {
            loadingIndicator = new LoadingIndicator(getActivity());
            loadingIndicator.setCancelable();
        }
        loadingIndicator.show(text);
    }

    private void deleteSessions(HashSet<String> sessionIds) {

        showLoadingIndicatorTime(LanguageUtil.getString(R.string.removing));
        List<Pair<String, Long>> deleteSessionList = new ArrayList<>();
        for (String sessionId : sessionIds) {
            int position = getPosition(sessionId);
            if (position != -1) {
                UISessionInfo uiSessionInfo = sessionInfoList.get(position);
                deleteSessionList.add(new Pair(uiSessionInfo.getSessionId(), uiSessionInfo.getMsgId()));
            }
        }
        YDApiClient.INSTANCE.getModelManager().getSessionModel().deleteSessions(deleteSessionList);
    }
    private void sortSessionList() {
        if (sessionInfoList == null) {
            return;
        }
        Collections.sort(sessionInfoList);
        for (UISessionInfo uISessionInfo : sessionInfoList) {
            maxTimeForSticky = Math.max(uISessionInfo.getOperationTime(), maxTimeForSticky);
        }
        int index = getPosition("assistant-10000");
        if (index != -1) {
            sessionInfoList.remove(index);
        }
    }

    private void addItemAndMoveTop(String sessionId) {
        UISessionInfo uiSessionInfo = null;
        int index = getPosition(sessionId);
        if (index != -1) {
            uiSessionInfo = sessionInfoList.get(index);
            sessionInfoList.remove(index);
        } else {
            SessionInfo sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel()
                    .findSessionInfo(sessionId);
            MessageInfo messageInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().
                    findMessageInfo(sessionId);
            uiSessionInfo = UIModel.toUISessionInfo(sessionInfo, messageInfo);
        }
        sessionInfoList.add(uiSessionInfo);
        sortSessionList();
        adapter.notifyDataSetChanged();
        return;
    }

    private void updateItem(String sessionId) {
        UISessionInfo uiSessionInfo = null;
        int index = getPosition(sessionId);
        if (index != -1) {
            SessionInfo sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel()
                    .findSessionInfo(sessionId);
            MessageInfo messageInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().
                    findMessageInfo(sessionId);
            uiSessionInfo = UIModel.toUISessionInfo(sessionInfo, messageInfo);
            // Replace in place without re-sorting
            sessionInfoList.remove(index);
            sessionInfoList.add(index, uiSessionInfo);
            adapter.notifyDataSetChanged();
            return;
        }
    }

    @SuppressWarnings("unused")
    @NotificationHandler(name = "kRecoverAppSession")
    private void onRecoverFileApp(String sessionId) {
        addItemAndMoveTop(sessionId);
    }

    @SuppressWarnings("unused")
    @NotificationHandler(name = "kNotificationHideSessionMsgIsShow")
    private void onHideSesionMessageIsShow(String sessionId) {
        updateItem(sessionId);
    }

    @NotificationHandler(name = "DELETE_SINGLE_MESSAGE")
    private void onDeleteSingleMessageInfo(String sessionId, long msgId) {
        updateItem(sessionId);
    }

    @NotificationHandler(name = "DELETE_MULTI_MESSAGE")
    private void onMessageInfosDeleted(String sessionId, ArrayList<Long> msgIds) {
        updateItem(sessionId);
    }

    @NotificationHandler(name = "NOTIFICATION_UPDATE_SESSION")
    private void onUpdateSession(String sessionId) {
        updateItem(sessionId);
    }

    @NotificationHandler(name = "DELETE_MESSAGE")
    private void onDeleteSessionMessage(boolean result, String sessionId) {
        if (!result) {
            return;
        }
        int index = getPosition(sessionId);
        if (index != -1) {
            sessionInfoList.get(index).setNoneContent();
            adapter.notifyDataSetChanged();
        }
    }

    @NotificationHandler(name = "ADD_DRAFT")
    private void haveDraft(String sessionID, String draftInfo, boolean isForward) {
        int index = getPosition(sessionID);
        if (index != -1) {
            UISessionInfo sessionInfo = sessionInfoList.get(index);
            if (sessionInfo.getDraft() != null && "".equals(draftInfo) && !isForward) {
                sessionInfo.clearDraft();
                adapter.notifyDataSetChanged();
            } else if ((draftInfo.length() > 0 || isForward) && !draftInfo.equals(sessionInfo.getDraft())) {
                sessionInfo.setDraft(draftInfo);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @NotificationHandler(name = "NOTIFICATION_VOICE_IS_READ")
    private void onVoiceIsred(String sessionId, long msgId) {
        int index = getPosition(sessionId);
        if (index == -1) {
            return;
        }
        if (sessionInfoList.get(index).getMsgId() == msgId) {
            sessionInfoList.get(index).setContent(LanguageUtil.getString(R.string.voice));
            adapter.notifyDataSetChanged();
        }
    }

    private void onVoiceUnread(String sessionId, long msgId) {
        int index = getPosition(sessionId);
        if (index == -1) {
            return;
        }
        if (sessionInfoList.get(index).getMsgId() == msgId) {
            sessionInfoList.get(index).setVoiceContent();
            adapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("unused")
    @NotificationHandler(name = "NOTIFICATION_SET_ORGNAME_PREFERENCE")
    public void onOrgNameModeChange(int orgNameMode) {

        UISessionInfo uiSessionInfo;
        for (int i = 0; i < sessionInfoList.size(); ++i) {
            uiSessionInfo = sessionInfoList.get(i);
            uiSessionInfo.setTitle(UIModel.getTitleName(uiSessionInfo.getSessionId()));
            if (uiSessionInfo.getType() == 1
                || (uiSessionInfo.getType() == 2 && uiSessionInfo.getUserId() > 0)) {
                uiSessionInfo.setSenderName(UIModel.getOrgDisplayName(uiSessionInfo.getUserId()));
                uiSessionInfo.setContent(uiSessionInfo.getContent());
            }
        }
        adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unused")
    @NotificationHandler(name = "kOrgSyncFinished")
    private void onOrgChanged(boolean isFullSync, boolean result) {
        if (isFullSync) {
            return;
        }
        loadData();
    }

    @SuppressWarnings("unused")
    @NotificationHandler(name = "NOTIFICATION_USER_DELETE")
    private void onUserDeleted(long gid) {
        for (int i = 0; i < sessionInfoList.size(); ++i) {
            if (SessionInfo.getOtherGid(sessionInfoList.get(i).getSessionId()) == gid) {
                sessionInfoList.get(i).setTitle(UIModel.getTitleName(sessionInfoList.get(i).getSessionId()));
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @NotificationHandler(name = "location_unread")
    private void locationUnread() {
        if (sessionInfoList.size() == 0) {
            return;
        }
        int startIndex = 0;
        if (lastLocationUnreadSessionId != null) {
            startIndex = getPosition(lastLocationUnreadSessionId) + 1;
        }

        int newIndex = 0;
        for (int i = startIndex; i < sessionInfoList.size(); ++i) {
            if (!sessionInfoList.get(i).isRead()) {
                newIndex = i;
                break;
            }
        }
        lastLocationUnreadSessionId = sessionInfoList.get(newIndex).getSessionId();
        if (isHeaderAdded) {
            newIndex += 1;
        }
        rvSessions.scrollToPosition(newIndex);
    }

    @NotificationHandler(name = "kSessionTitleChange")
    private void onSessionTitleChanged(String sessionId, String title) {

        int index = getPosition(sessionId);
        if (index != -1) {
            sessionInfoList.get(index).setTitle(title);
            adapter.notifyDataSetChanged();
        }
    }

    @NotificationHandler(name = "kSessionMemberChange")
    private void onSessionMemberChanged(String groupSessionId) {

        int index = getPosition(groupSessionId);
        if (index != -1) {
            sessionInfoList.get(index).setTitle(
                    UIModel.getTitleName(groupSessionId));
            adapter.notifyDataSetChanged();
        }
    }

    @NotificationHandler(name = "kSessionSilentModeChange")
    private void onSessionSilentModeChanged(String sessionId, boolean besilent) {

        int index = getPosition(sessionId);
        if (index != -1) {
            sessionInfoList.get(index).setIsAvoid(besilent);
            adapter.notifyDataSetChanged();
            setUnread();
        }
    }

    private void setUnread() {
        if (sessionFragmentListener != null) {
            sessionFragmentListener.setUnread(getUnreadSize());
        }
    }

    @NotificationHandler(name = "FetchMessageNotification")
    private void onNewMessage(final MessageInfo msgInfo) {
        updateUI(msgInfo);
    }

    @NotificationHandler(name = "kSessionRead")
    private void updateIsRead(String sessionId) {
        int index = getPosition(sessionId);
        if (index == -1) {
            if (Logger.DEBUG) {
                Logger.debug("can not found " + sessionId);
            }
            return;
        }

        boolean needReload = false;
        if (!sessionInfoList.get(index).isRead()) {
            sessionInfoList.get(index).setUnreadSize(0);
            needReload = true;
        }

        if (sessionInfoList.get(index).isAt()) {
            sessionInfoList.get(index).setIsAt(false);
            needReload = true;
        }
        if (needReload) {
            adapter.notifyDataSetChanged();
            setUnread();
        }
    }


    @NotificationHandler(name = "ADD_FREQ_SESSION_RESULT")
    private void onAddSessionResult(String sessionId, int result) {
        this.onRemoveSessionResult(sessionId, result);
    }

    @NotificationHandler(name = "REMOVE_FREQ_SESSION_RESULT")
    private void onRemoveSessionResult(String sessionId, int result) {
        if (result == 0) {
            adapter.notifyDataSetChanged();
        }
    }

    @NotificationHandler(name = "NEW_SESSION_AVATAR_DOWNLAODED")
    private void onNewSessionAvatarDownloaded(String sessionId) {
        if (getPosition(sessionId) != -1) {
            adapter.notifyDataSetChanged();
        }
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private void onNewUserAvatarDownloaded(String gid) {
        for (int i = 0; i < sessionInfoList.size(); ++i) {
            if (gid.equals("" + SessionInfo.getOtherGid(sessionInfoList.get(i).getSessionId()))) {
                adapter.notifyDataSetChanged();
                break;
            }
        }

    }

    @NotificationHandler(name = "ADD_FREQ_USER_RESULT")
    private void addFreqUserCallback(long gid, boolean result) {
        this.removeFreqUserCallback(gid, result);
    }

    @NotificationHandler(name = "REMOVE_FREQ_USERS_RESULT")
    private void removeFreqUserCallback(long gid, boolean result) {
        if (result) {
            onNewUserAvatarDownloaded("" + gid);
        }
    }

    @NotificationHandler(name = "FREQ_DATA_READY")
    private void onFreqDataReady() {
        adapter.notifyDataSetChanged();
    }

    private int getPosition(String sessionId) {
        for (int index = 0; index < sessionInfoList.size(); ++index) {
            if (sessionInfoList.get(index).getSessionId().equals(sessionId)) {
                return index;
            }
        }
        return -1;
    }

    private void updateUI(final MessageInfo msgInfo) {
        final String sessionId = msgInfo.getSessionId();
        YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(sessionId, false, sessionInfo -> {
            if (sessionInfo == null) {
                return;
            }
            if (Logger.DEBUG) {
                Logger.debug("update ui for new msg: session:[" + sessionInfo.getMaxMsgId() + "," + sessionInfo.getLastReadMsgId() + "," +
                        sessionInfo.getVisibility() + "],msgId:" + msgInfo.getMsgId());
            }
            sessionInfo.setMaxShowId(YDApiClient.INSTANCE.getModelManager().getSessionModel().findMaxShowMsgId(sessionInfo.getSessionId()));
            final UISessionInfo uiSessionInfo = UIModel.toUISessionInfo(sessionInfo, msgInfo);
            setAtAndReply(uiSessionInfo, sessionInfo);

            TaskManager.getMainExecutor().post(new Task() {
                @Override
                public void run() {
                    int position = getPosition(sessionInfo.getSessionId());
                    if (Logger.DEBUG) {
                        Logger.debug("update ui for new msg: position:" + position + "," + sessionInfo.getUnreadSize());
                    }
                    if (position == -1
                            || sessionInfoList.get(position).getMsgId() < uiSessionInfo.getMsgId()) {
                        if (position != -1) {
                            String draft = sessionInfoList.get(position).getDraft();
                            if (draft != null) {
                                uiSessionInfo.setDraft(draft);
                            }
                            sessionInfoList.remove(position);
                        }
                        sessionInfoList.add(uiSessionInfo);
                        sortSessionList();
                        setMenuMode(isMultiSelectedMode());
                        setUnread();
                        if (isCreateView) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    if (sessionInfoList.size() > 0) {
                        loadingRl.setVisibility(View.GONE);
                    }
                }
            });
            checkVoiceTips(msgInfo);
        });
    }

    @NotificationHandler(name = "NOTIFICATION_FAIL_SEND_TIP")
    private void updateForFailSend(String sessionId, String content) {
        int position = getPosition(sessionId);
        if (position != -1) {
            sessionInfoList.get(position).setFailSendMsg(content);
            adapter.notifyDataSetChanged();
        }
    }

    @NotificationHandler(name = "NOTIFICATION_PENDDING_SEND_TIP")
    private void updateForPenddingSend(String sessionId, String content) {
        int position = getPosition(sessionId);
        if (position != -1) {
            sessionInfoList.get(position).setPenddingMsg(content);
            adapter.notifyDataSetChanged();
        }
    }

    private int getUnreadSize() {
        int unreadSize = 0;
        for (int sessionIndex = 0; sessionIndex < sessionInfoList.size(); ++sessionIndex) {
            // Muted sessions are not counted
            if (!sessionInfoList.get(sessionIndex).isAvoid()
                    && !sessionInfoList.get(sessionIndex).isRead()) {
                unreadSize += sessionInfoList.get(sessionIndex).getUnreadSize();
            }
        }
        return unreadSize;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isCreateView = false;
        NotificationCenter.clearHandlers(this);
    }

    private void setMenuMode(boolean isMultiSelectMode) {
        getActivity().invalidateOptionsMenu();
    }

    public boolean isMultiSelectedMode() {
        return adapter != null && adapter.isMultiSelected();
    }

    public void cancelMultiSelected() {
        setSelectedMode(false);
    }

    public void setMultiSelectedMode() {
        setShowMoreBar(false);
        setSelectedMode(true);
    }

    private void setShowMoreBar(boolean showMoreBar) {
        if (sessionFragmentListener != null) {
            sessionFragmentListener.setShowMoreBar(showMoreBar);
        }
    }

    private void setSelectedMode(boolean isSelected) {
        if (rvSessions == null) {
            return;
        }
        if (adapter != null) {
            adapter.setMode(isSelected);
            adapter.notifyDataSetChanged();
        }
        setMenuMode(isSelected);
        if (sessionFragmentListener != null) {
            sessionFragmentListener.showMoreBar(isSelected);
        }
    }

    public void onMultiSessionDeleted() {
        onMultiSession(true);
    }

    public void onMultiSessionRead() {
        onMultiSession(false);
    }

    private void onMultiSession(boolean delete) {

        if (adapter != null) {
            HashSet<String> selectedSet = adapter.getSelectedSet();
            if (delete) {
                deleteSessions(selectedSet);
            } else {
                for (String sessionId : selectedSet) {
                    YDApiClient.INSTANCE.getModelManager().getSessionModel().pushHasRead(sessionId);
                }
            }
        }
        cancelMultiSelected();
    }

    @SuppressWarnings("unused")
    @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
    private void onCreateMultipleSession(int errorCode, SessionInfo sessionInfo) {
        if (errorCode != 0 || sessionInfo == null) {
            return;
        }

        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setDeleted();
        messageInfo.setSessionId(sessionInfo.getSessionId());
        messageInfo.setMsgId(sessionInfo.getFirstMsgId());
        updateUI(messageInfo);
    }

    @SuppressWarnings("unused")
    @NotificationHandler(name = "CREATE_APP_SESSION_SUCCESS")
    private void onCreateAppSessionSuccess(boolean success, SessionInfo sessionInfo) {
        onCreateMultipleSession(success ? 0 : -1, sessionInfo);
    }

    @SuppressWarnings("unused")
    @NotificationHandler(name = "kNOTIFICATION_CHANNEL_CREATE_SUCCESS")
    private void onCreateChannelSuccess(boolean success, SessionInfo sessionInfo) {
        onCreateMultipleSession(success ? 0 : -1, sessionInfo);
    }

    @NotificationHandler(name = "kConnectStateChangeNotification")
    private void onConnectStateChange() {
        if (sessionFragmentListener != null) {
            sessionFragmentListener.setSessionTitle(UIModel.getSessionTitleForConnectStateChanged());
        }
    }

    @SuppressWarnings("unused")
    @NotificationHandler(name = "kLoadSessionEnd")
    private void onLoadEnd() {
    }

    private void dismissLoadingIndicator(boolean result) {
        if (loadingIndicator == null) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        if (result || currentTime - showLoadingIndicatorTime > 1000) {
            loadingIndicator.dismiss();
        }
        handler.postDelayed(() -> loadingIndicator.dismiss(), Math.min(10, showLoadingIndicatorTime + 1000 - currentTime));
    }

    @SuppressWarnings("unused")
    @NotificationHandler(name = "kNotificationAppInfoListUpdated")
    private void onPullAppInfos() {
        loadData();
    }

    @SuppressWarnings("unused")
    @NotificationHandler(name = "DELETE_MULTI_SESSION_RESULT")
    private void onDeleteSessions(boolean result, List<Pair<String, Long>> deletedList) {
        dismissLoadingIndicator(result);
        if (result) {
            for (int i = 0; i < deletedList.size(); ++i) {
                String sessionId = deletedList.get(i).first;
                if (SessionInfo.isAssistant(sessionId)) {
                    YDApiClient.INSTANCE.getModelManager().getAssistantModel().setIsRead();
                } else {
                    YDApiClient.INSTANCE.getModelManager().getSessionModel().pushHasRead(sessionId);
                }

                int position = getPosition(sessionId);


                if (position != -1) {
                    sessionInfoList.remove(position);
                }
            }

            setUnread();
            if (sessionInfoList.size() == 0) {
                setListener(true);
            } else {
                adapter.notifyDataSetChanged();
            }
            showNotTip();
        } else {
            ((BaseActivity) getActivity()).showHint(LanguageUtil.getString(R.string.failed_to_remove_conversation), false);
            return;
        }
    }

    @SuppressWarnings("unused")
    @NotificationHandler(name = "DELETE_SESSION_RESULT")
    private void onDeleteSession(boolean result, String sessionId) {
        dismissLoadingIndicator(result);
        if (result) {
            if (SessionInfo.isAssistant(sessionId)) {
                YDApiClient.INSTANCE.getModelManager().getAssistantModel().setIsRead();
            } else {
                YDApiClient.INSTANCE.getModelManager().getSessionModel().pushHasRead(sessionId);
            }
            int position = getPosition(sessionId);
            if (position != -1) {
                sessionInfoList.remove(position);
                setUnread();
                if (sessionInfoList.size() == 0) {
                    setListener(true);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
            showNotTip();
        } else {
                ((BaseActivity) getActivity()).showHint(LanguageUtil.getString(R.string.failed_to_remove_conversation), false);
                return;
        }

    }

    private void showNotTip() {
        if (!YDApiClient.INSTANCE.getModelManager().getSettingModel().getSessionHideIsNotTip()) {
            HintTextDialog IOSDialog = new HintTextDialog(getActivity());
            IOSDialog.setContent(LanguageUtil.getString(R.string.conversation_removed))
                    .setFirstButton(LanguageUtil.getString(R.string.never_remind))
                    .setSecondButton(LanguageUtil.getString(R.string.determine));
            IOSDialog.setDialogButtonClick(str -> {
                if (str.equals(LanguageUtil.getString(R.string.never_remind))) {
                    YDApiClient.INSTANCE.getModelManager().getSettingModel().setSessionHideIsNotTip();
                }
            });
            IOSDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @NotificationHandler(name = "FETCHACTIVECLIENTS")
    private void onFetchClientList(List<ClientItem> items) {
        if (getActivity() == null) {
            return;
        }
        if (items == null || items.size() == 0) {
            if (notificationView != null) {
                adapter.removeHeaderView();
            }
            isHeaderAdded = false;
            return;
        }
        if (notificationView != null && !isHeaderAdded) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                rvSessions.setAdapter(null);
                adapter.addHeaderView(notificationView);
                rvSessions.setAdapter(adapter);
            } else {
                adapter.addHeaderView(notificationView);
            }
            isHeaderAdded = true;
        }
        if (notificationView == null) {
            notificationView = LayoutInflater.from(getActivity()).inflate(R.layout.multi_client_notification, null);
            notificationView.setOnClickListener(view -> {
                if (isMultiSelectedMode()) {
                    return;
                }
                ActivityDispatcher.gotoClientManager(getContext(), items);
            });

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                rvSessions.setAdapter(null);
                adapter.addHeaderView(notificationView);
                rvSessions.setAdapter(adapter);
            } else {
                adapter.addHeaderView(notificationView);
            }
            isHeaderAdded = true;
        }
        notificationView.setTag(R.id.tag_first, items.size());
        notificationView.setTag(R.id.tag_second, items.get(0).getClienType());

        updateNotificationView(!YDApiClient.INSTANCE.getModelManager().getSettingModel().getMsgRemindPreferenceLocal());

    }

    private void updateNotificationView(boolean isNotificationClose) {
        if (!isHeaderAdded) {
            return;
        }
        int size = (int) (notificationView.getTag(R.id.tag_first));
        int clientType = (int) (notificationView.getTag(R.id.tag_second));
        ImageView ivIconWeb = notificationView.findViewById(R.id.ivIconWeb);
        TextView tvTitle = notificationView.findViewById(R.id.tvTitle);
        int resId;
        if (size == 1) {
            switch (clientType) {
                case 5:
                    ivIconWeb.setImageResource(R.drawable.a12000_014_2);
                    resId = R.string.mac_online;
                    break;
                case 8:
                    ivIconWeb.setImageResource(R.drawable.a12000_013_2);
                    resId = R.string.rtx_online;
                    break;
                case 2:
                    ivIconWeb.setImageResource(R.drawable.a12000_061_2);
                    resId = R.string.ipad_online;
                    break;
                case 0:
                    ivIconWeb.setImageResource(R.drawable.a12000_006_2);
                    resId = R.string.windows_online;
                    break;
                case 6:
                    ivIconWeb.setImageResource(R.drawable.a12000_007_2);
                    resId = R.string.web_online;
                    break;
                default:
                    ivIconWeb.setImageResource(R.drawable.a12000_006_2);
                    resId = R.string.unknown_device_online;
                    break;

            }
        } else {
            ivIconWeb.setImageResource(R.drawable.a12000_020);
            resId = R.string.account_logined_in_multiple_clients;
        }
        StringBuilder title = new StringBuilder()
                .append(LanguageUtil.getString(resId))
                .append(isNotificationClose ? LanguageUtil.getString(R.string.mobile_notifications_disabled) : "");
        tvTitle.setText(title.toString());
    }


    @SuppressWarnings("unused")
    @NotificationHandler(name = "kMsgRemindUpdatedNotification")
    private void onMsgRemindNotification(boolean msgRemind) {
        updateNotificationView(!msgRemind);
    }

    @SuppressWarnings("unused")
    @NotificationHandler(name = "NONOTIFICATION_REVOCATION_MESSAGE")
    public void onRevocationMessage(Integer status, MessageInfo tmsg) {
        if (status != 0 || tmsg == null) {
            return;
        }
        updateItem(tmsg.getSessionId());
    }

    @SuppressWarnings("unused")
    @NotificationHandler(name = "kExitSession")
    private void onExitSession(String sessionId) {
        int position = getPosition(sessionId);
        if (position != -1) {
            sessionInfoList.remove(position);
            adapter.notifyDataSetChanged();
            setUnread();
        }
    }

    @NotificationHandler(name = "kOnPullVoipSessions")
    private void onPullVoipSessions() {
        adapter.notifyDataSetChanged();
    }

    @NotificationHandler(name = "kVoipInfoChanged")
    private void onVoipInfoChanged(String sessionId) {
        adapter.notifyDataSetChanged();
    }

    @NotificationHandler(name = "STICKY_SESSION_UPDATE_NOTIFICATION")
    private void onStickySessionsUpdate() {
        UIModel.updateStickyTime(sessionInfoList);
        sortSessionList();
        adapter.notifyDataSetChanged();
    }


    @NotificationHandler(name = "kNotificationConfirmQrCode")
    private void onConfirmLogin(boolean success, int qrCodeType, String qrCodeId, int errorCode) {
    }

    public void setSessionFragmentListener(SessionFragmentListener sessionFragmentListener) {
        this.sessionFragmentListener = sessionFragmentListener;
    }

    @SuppressWarnings("unused")
    @NotificationHandler(name = "kNotificationLoginWithTokenSuccess")
    private void onLoginTokenSucc(long gid) {
        if (ydRefreshLayout != null) {
            ydRefreshLayout.onRefreshComplete(true);
        }
        loadingRl.setVisibility(View.GONE);
        loading = false;
        sessionInfoList = new ArrayList<>();
        loadData();
        pullToRefresh();
    }

    // 群耳麦
    @NotificationHandler(name = "NOTIFICATION_TALKIE_STATE_CHANGE")
    private void onGroupTalkieChange(String sessionId, TalkieInfo talkieInfo) {
        YDApiClient.INSTANCE.getModelManager().getGroupTalkieModel().getTalkieList(list -> adapter.notifyDataSetChanged());
    }

    @NotificationHandler(name = "NOTIFICATION_UPLOAD_CHANNEL_AVATAR_RESULT")
    private void onChannelAvatarUpload(boolean result) {
        adapter.notifyDataSetChanged();
    }
}
