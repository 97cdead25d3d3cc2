package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.UISystemMsgInfo;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.sdk.service.DelegateService;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.SystemBroadcastAdapter;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.dialog.DialogButtonClick;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.service.NotificationService;
import im.xinda.youdu.ui.utils.AnimationFactory;
import im.xinda.youdu.ui.widget.YDRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SystemAndBroadcastActivity extends BaseActivity {
    public static final int BROADCAST_AT = 1;

    public enum Type {System, Broadcast, Sms}
    private String sessionId;
    private SessionInfo sessionInfo;
    private Type type;
    private View emptyView;
    private ImageView backgroundIV;
    private YDRecyclerView recyclerView;
    private long from, to, minId;
    private List<UISystemMsgInfo> msgList;
    private boolean historyFinish; // when start activity or load history
    private boolean waitingForProgressview = false;

    private SystemBroadcastAdapter adapter;
    private LinearLayout moreLl, sendLl;
    private Bitmap lastBackground;
    private Button deleteButton, setReadButton;
    private Button sendSmsButton;
    /**
     * Kept as a field so the anonymous listeners can reach the activity as a Context.
     */
    private final Context context = this;

    @Override
    public boolean handleIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(sessionId);
        // Only sms, system and broadcast sessions continue to set up the message window. Any other
        // session, or none, returns true.
        if (sessionInfo == null) return true;
        // Sms is checked first, so a session matching several kinds is treated as Sms.
        if (sessionInfo.isSms()) {
            type = Type.Sms;
        } else if (sessionInfo.isSystem()) {
            type = Type.System;
        } else if (sessionInfo.isBroadcast()) {
            type = Type.Broadcast;
        } else {
            return true;
        }

        // minId is the lowest id history may reach. It takes the larger of the locally stored
        // first id and the session's first id, so paging never goes below either.
        minId = Math.max(YDApiClient.INSTANCE.getModelManager().getSessionModel().findNativeFirstMsgId(sessionId), sessionInfo.getFirstMsgId());
        // The first window starts just below the last read message, but never above maxShowId -
        // 10, and is clamped to minId. Example: lastRead 100, maxShow 150, minId 50 gives min(99,
        // 140) = 99. With lastRead 200 it gives 140.
        from = Math.max(minId, Math.min(sessionInfo.getLastReadMsgId() - 1, sessionInfo.getMaxShowId() - 20 + 10));
        to = sessionInfo.getMaxMsgId();
        return false;
    }

    @Override
    public int getContentViewId() { return R.layout.activity_systemandboradcast; }

    @Override
    public void initSetting(Setting setting) {
        setting.title = "";
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears any shown notification for this session while it is on screen.
        NotificationService.getInstance().cancel(sessionId);
    }

    @NotificationHandler(name = "kSessionSilentModeChange")
    public void onSessionSilentModeChanged(final String sessionId, final boolean silent) {
        // Only this session's silent-mode change refreshes the title.
        if (sessionId.equals(this.sessionId)) {
            getSupportActionBar().setTitle(UIModel.getSystemAndBoradcastName(sessionInfo));
        }
    }

    @NotificationHandler(name = "RECEIVE_NEW_MSG")
    public void handleNewMessage(final MessageInfo info, final boolean isFromServer) {
        if (!info.getSessionId().equals(sessionId)) return;
        // Conversion runs off the main thread. Adapter and scroll changes are posted back to the
        // main thread.
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                final UISystemMsgInfo uiSystemMsgInfo = UIModel.toUISystemMsgInfo(info);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        // Read state is pushed even before the adapter exists.
                        pushHasRead();
                        if (adapter != null) {
                            adapter.addMsgInfo(uiSystemMsgInfo);
                        }
                        recyclerView.scrollToPosition(0);
                    }
                });
            }
        });
    }

    @NotificationHandler(name = "DELETE_SINGLE_MESSAGE")
    private void onMessageInfoDeleted(String sessionId, long msgId) {
        if(this.sessionId.equals(sessionId)) {
            adapter.remove(msgId);
            // The empty view tracks the item count after each removal.
            emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            showHint(getString(R.string.msg_removed_locally), true);
        }
    }

    @NotificationHandler(name = "kLoginSuccNotification")
    private void onLoginSucc(Long gid) {
        YDApiClient.INSTANCE.getModelManager().getSessionModel().pullSessionInfo(sessionId, session -> {
            if (session == null) {
                return;
            }

            if (adapter == null) {
                return;
            }

            final long currentMsgId = adapter.getMaxMessageId();
            // Nothing newer exists on the server, so only the session is refreshed.
            if (currentMsgId >= session.getMaxMsgId()) {
                sessionInfo = session;
                return;
            }
            // Re-reads the last 10 ids already shown, clamped to minId. Example: current 300 asks
            // for 290..max. The contain check below drops the overlap.
            long fromMsg = Math.max(minId, currentMsgId - 20 + 10);
            final long toMsg = session.getMaxMsgId();

            YDApiClient.INSTANCE.getModelManager().getMsgModel().findMessageInfos(sessionId, fromMsg, toMsg, msgCallback -> {
                final boolean finished = msgCallback.first;
                MessageInfo[] msgs = msgCallback.second;
                checkUserAndMessageState(msgs);
                final List<UISystemMsgInfo> infos = new ArrayList<>();
                for (int i = msgs.length - 1; i >= 0; i--) {
                    if (msgs[i] == null || msgs[i].isDeleted()) {
                        continue;
                    }

                    if (adapter == null || !adapter.contain(msgs[i].getMsgId())) {
                        infos.add(UIModel.toUISystemMsgInfo(msgs[i]));
                    }
                }
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a finished result is applied here. Partial callbacks are dropped.
                        if (finished) {
                            adapter.addMsgInfos(infos);
                            adapter.notifyDataSetChanged();
                            to = toMsg;
                            historyFinish = true;
                            pushHasRead();
                        }
                    }
                });
            });
            // The session is replaced as soon as the request is issued, not when its results
            // arrive.
            sessionInfo = session;
        });
    }

    @Override
    public void findViewsId() {
        recyclerView = findViewById(R.id.system_boradcast_recycleview);
        deleteButton = findViewById(R.id.system_broadcast_delete_button);
        setReadButton = findViewById(R.id.system_broadcast_set_read_button);
        emptyView = findViewById(R.id.system_boradcast_empty_view);
        moreLl = findViewById(R.id.system_broadcast_more_ll);
        sendLl = findViewById(R.id.system_broadcast_send_ll);
        sendSmsButton = findViewById(R.id.system_broadcast_send_sms_button);
        backgroundIV = findViewById(R.id.broadcast_background_image_view);

        String emptyText = "";
        if (type == Type.Broadcast) {
            emptyText = getString(R.string.no_system_msg);
        } else if (type == Type.System) {
            emptyText = getString(R.string.no_broadcast_msg);
        } else if(type == Type.Sms) {
            emptyText = getString(R.string.no_sms_msg);
        }
        ((TextView)emptyView.findViewById(R.id.listview_empty_tip)).setText(emptyText);
    }

    @Override
    public void loadDataAndBindListeners() {
        getSupportActionBar().setTitle(UIModel.getSystemAndBoradcastName(sessionInfo));

        // Cleared so that loadHistory does nothing until the first load completes.
        historyFinish = false;
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemViewCacheSize(20);
        // Near-zero animation durations make new and changed rows appear at once.
        recyclerView.getItemAnimator().setAddDuration(1);
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.setPinWaterMarker();

        YDApiClient.INSTANCE.getModelManager().getMsgModel().findMessageInfos(sessionId, from, to, msgCallback -> {
            final boolean finished = msgCallback.first;

            Pair<Integer, List<UISystemMsgInfo>> handleResult = handleMsgCallback(msgCallback.second);
            final int msgCount = handleResult.first;
            final List<UISystemMsgInfo> infos = handleResult.second;

            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An unfinished callback builds the adapter from this batch. A finished one
                    // appends to the existing adapter.
                    if (!finished) {
                        msgList = infos;
                        bindListView();
                    } else {
                        updateSystemAndBroadcastInfo(infos);
                    }
                    // An unfinished callback that returned fewer non-null messages than the window
                    // size keeps historyFinish false, so paging waits. Example: from 99, to 150
                    // expects 51 messages. If 40 arrive, this returns.
                    if(!finished && msgCount < to - from) {
                        return;
                    }
                    historyFinish = true;
                    // A short first page pulls older history at once. Otherwise the ids just
                    // outside the window are prefetched. Example: from 99, to 150 prefetches
                    // 79..99 and 150..170.
                    if (infos.size() < 20) {
                        loadHistory();
                    } else {
                        beforehandPullMessageInfo(sessionId, from - 20, from);
                        beforehandPullMessageInfo(sessionId, to, to + 20);
                     }
                }
            });
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no unread messages selected a plain confirmation list is shown. Otherwise a
                // warning dialog with a red first button is shown.
                if (adapter.getSelectedUnreadSet().size() == 0) {
                    final List<String> list = new ArrayList<>();
                    list.add(getString(R.string.delete_msg_prompt));

                    final ListDialog dialog = new ListDialog(context, list);
                    dialog.setOnItemClickListener(new ListDialog.OnItemClickListener() {
                        @Override
                        public void onItemClick(String item) {
                            // A tap outside the dialog arrives as "/out_side". It is ignored, so
                            // nothing is deleted and the dialog is not dismissed here.
                            if (item.equals("/out_side")) {
                                return;
                            }
                            dialog.dismiss();
                            if (list.get(0).equals(item)) {
                                ArrayList<Long> selectList = adapter.getSelectedMsgList();
                                YDApiClient.INSTANCE.getModelManager().getMsgModel().deleteMessageInfos(sessionId, selectList);
                                setMultiMode(false);
                            }
                        }
                    });
                    dialog.show();
                } else {
                    new TextDialog(context).setContent(getString(R.string.contain_unread_msg_prompt)).
                            setFirstButton(getString(R.string.determine)).setSecondButton(getString(R.string.cancel)).
                            setHintColor(colorOf(R.color.red)).setFirstButtonHint(true).setDialogButtonClick(new DialogButtonClick() {
                        @Override
                        public void onClick(String button) {
                            if (getString(R.string.determine).equals(button)) {
                                ArrayList<Long> selectList = adapter.getSelectedMsgList();
                                YDApiClient.INSTANCE.getModelManager().getMsgModel().deleteMessageInfos(sessionId, selectList);
                                setMultiMode(false);
                            }
                        }
                    }).show();
                }
            }
        });

        setReadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is read before multi-select mode is left.
                ArrayList<Long> selectList = adapter.getSelectedMsgList();
                for (Long msgId : selectList) {
                    addReadMsg(msgId);
                }
                setMultiMode(false);
                adapter.setIsRead(selectList);
            }
        });

        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityDispatcher.gotoSMSSend(context, sessionId);
            }
        });
        sendLl.setVisibility(canSendSms() ? View.VISIBLE : View.GONE);
        setBackground(sessionId);
    }

    private boolean canSendSms() {
        return false;
    }


    private void beforehandPullMessageInfo(String sessionId, long msgId, long startMsgId) {
        DelegateService.getInstance().beforehandPullMessageInfo(context, sessionId,  msgId,  startMsgId);
    }

    private Pair<Integer, List<UISystemMsgInfo>> handleMsgCallback(MessageInfo[] msgs) {
        List<UISystemMsgInfo> infos = new ArrayList<>();
        if(msgs == null) {
            return new Pair<>(0, infos);
        }
        // msgCount counts every non-null entry, deleted ones included, so it measures how much of
        // the range arrived. infos keeps only undeleted messages the adapter does not already
        // hold.
        int msgCount = 0;

        // Message states are corrected in place before conversion, so the UI items see the updated
        // read state.
        checkUserAndMessageState(msgs);
        // Arrays are walked from the last element down, so the lists come out in reverse array
        // order.
        for (int i = msgs.length - 1; i >= 0; i--) {
            if (msgs[i] != null) {
                msgCount++;
            }
            if(msgs[i] == null || msgs[i].isDeleted()) {
                continue;
            }
            if (adapter == null || !adapter.contain(msgs[i].getMsgId())) {
                infos.add(UIModel.toUISystemMsgInfo(msgs[i]));
            }
        }
        return new Pair<>(msgCount, infos);
    }

    @NotificationHandler(name = "DELETE_MULTI_MESSAGE")
    private void onMessageInfosDeleted(String sessionId, ArrayList<Long> msgIds) {
        if (!this.sessionId.equals(sessionId)) {
            return;
        }
        for (int i = 0; i < msgIds.size(); i++) {
            adapter.remove(msgIds.get(i));
        }
        // With fewer than 3 items left, the progress view shows and more history loads after the
        // delay.
        if (adapter.getItemCount() < 3) {
            showProgessView(true);
        }
        showHint(getString(R.string.msgs_removed_locally), true);
    }

    public void showProgessView(boolean isShow) {
        if (isShow) {
            adapter.setShowProgressView(true);
            // While the flag is set, scroll-end events are ignored. After 2000 ms the delayed task
            // clears it and loads history itself.
            waitingForProgressview = true;
            TaskManager.getMainExecutor().postDelayed(new Task() {
                @Override
                public void run() {
                    waitingForProgressview = false;
                    onScolledEnd();
                }
            }, 2000);
        } else {
            adapter.setShowProgressView(false);
        }
    }

    public void updateSystemAndBroadcastInfo(List<UISystemMsgInfo> infos) {
        adapter.addMsgInfos(infos);
        msgList = adapter.getList();
        invalidateOptionsMenu();
    }

    public void setMultiMode(boolean multi, UISystemMsgInfo ... initialMessageInfos) {
        showMoreBar(multi);
        adapter.setMode(multi);
        // Only the first initial message is preselected.
        if (multi && initialMessageInfos.length > 0) {
            adapter.addSelectedMsgAndNotify(initialMessageInfos[0].getMsgId());
        }
        adapter.notifyDataSetChanged();
        // The action buttons are enabled only while something is selected.
        setShowMoreBar(adapter.getSelectedSet() != null && adapter.getSelectedSet().size() > 0);
        invalidateOptionsMenu();
    }

    public void showSendBar(boolean isShow) {
        if (isShow) {
            sendLl.setVisibility(View.VISIBLE);
            AnimationFactory.setBottomIn(sendLl, 250);
        } else {
            sendLl.setVisibility(View.GONE);
            AnimationFactory.setBottomOut(sendLl, 250);
        }
    }


    public void showMoreBar(boolean isShow) {
        if (isShow) {
            moreLl.setVisibility(View.VISIBLE);
            AnimationFactory.setBottomIn(moreLl, 250);
        } else {
            moreLl.setVisibility(View.GONE);
            AnimationFactory.setBottomOut(moreLl, 250);
        }
    }

    public void onScolledEnd() {
        if (waitingForProgressview) return;
        loadHistory();
    }

    @Override
    public void initSecondaryIfOvermuch() {
        pushHasRead();
        // Read state is pushed, then a fresh id list is started.
        readMsgIdList = new ArrayList<>();
    }

    public void bindListView() {
        adapter = new SystemBroadcastAdapter(this, type, msgList);
        recyclerView.setAdapter(adapter);
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    public void setShowMoreBar(boolean isSelect) {
        int color = colorOf(isSelect ? R.color.logo_blue : R.color.disable_gray);
        deleteButton.setTextColor(color);
        deleteButton.setEnabled(isSelect);
        setReadButton.setTextColor(color);
        setReadButton.setEnabled(isSelect);
    }

    public void loadHistory() {
        // Paging stops at minId and while an earlier load is still pending.
        if (from != minId && historyFinish) {
            historyFinish = false;
            // Steps back 10 ids, clamped to minId. Example: from 99, minId 50 loads 89..99. from
            // moves before the callback, so the next call continues below 89.
            final long newfrom = Math.max(minId, from - 10);
            final long oldFrom = from;
            from = newfrom;

            YDApiClient.INSTANCE.getModelManager().getMsgModel().findMessageInfos(sessionId, newfrom, oldFrom, msgCallback -> {
                final boolean finished = msgCallback.first;

                Pair<Integer, List<UISystemMsgInfo>> handleResult = handleMsgCallback(msgCallback.second);
                final int msgCount = handleResult.first;
                final List<UISystemMsgInfo> infos = handleResult.second;

                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Paging reopens only when the model reports finished or the whole step
                        // came back. Partial batches are still shown below.
                        if(finished || msgCount >= oldFrom - newfrom) {
                            historyFinish = true;
                            beforehandPullMessageInfo(sessionId, from - 10, from);
                            showProgessView(false);
                        }
                        updateSystemAndBroadcastInfo(infos);
                        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                });
            });
        } else {
            showProgessView(false);
            emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful BROADCAST_AT result closes this screen without a window animation.
        if (requestCode == BROADCAST_AT) {
            if (resultCode == Activity.RESULT_OK) {
                getWindow().setWindowAnimations(R.anim.none_animation);
                finish();
            }
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    private List<Long> readMsgIdList;
    public void checkUserAndMessageState(MessageInfo[] msgs) {
       checkState(msgs);
    }

    public void checkState(MessageInfo[] Ms) {
        if (Ms == null) {
            return;
        }
        List<Long> isReadServer = new ArrayList<>();// message is read but server is not
        List<Long> requestMsgStateId = new ArrayList<>();// should search the message status
        for (MessageInfo msg : Ms) {
            if (msg != null) {
                long msgId = msg.getMsgId();
                // States below 4 are asked from the server. Read-but-not-pushed messages are
                // pushed instead. Other states are left alone.
                if(msg.getMsgState() < 4) {// message status is 4 or more, do nothing
                    requestMsgStateId.add(msgId);
                } else if (msg.getMsgState() == MessageInfo.MsgState.MSG_ISREAD_NOT_SERVER.getValue()) {// message is read but server is not
                    isReadServer.add(msgId);
                }
            }
        }
        if(requestMsgStateId.size() != 0) {// message id list should request status

            List<Boolean> isRead = YDApiClient.INSTANCE.getModelManager().getMsgModel().pullMultiMessageState1(sessionId, requestMsgStateId);
            // isRead is parallel to requestMsgStateId. A shorter result leaves the remaining
            // messages unchanged. Every array entry with the same id is updated.
            for (int i = 0; i < isRead.size(); i++) {
                long msgId = requestMsgStateId.get(i);
                for(int it = 0; it < Ms.length; it++) {
                    MessageInfo msg  = Ms[it];
                    if(msg != null && msg.getMsgId() == msgId) {
                        msg.setMsgState(isRead.get(i) ? MessageInfo.MsgState.MSG_ISREAD.getValue() : MessageInfo.MsgState.MSG_UNREAD.getValue());
                    }
                }
            }
        }
        if(isReadServer.size() != 0) {// message is read but server is not
            YDApiClient.INSTANCE.getModelManager().getMsgModel().setIsReadAndPushToServer(sessionId, isReadServer);
        }
    }

    private void pushHasRead() {
        YDApiClient.INSTANCE.getModelManager().getSessionModel().pushHasRead(sessionId);
    }

    @Override
    public void onStop() {
        super.onStop();

        pushHasRead();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ids marked read through the button are pushed to the server only here.
        if(readMsgIdList.size() != 0) {
            YDApiClient.INSTANCE.getModelManager().getMsgModel().setIsReadAndPushToServer(sessionId, readMsgIdList);
        }
        readMsgIdList = null;
    }

    /**
     * Duplicate ids are skipped. The Long is compared by value against the primitive msgId.
     */
    public void addReadMsg(long msgId) {
        for (int i = 0; i < readMsgIdList.size(); i++) {
            if (readMsgIdList.get(i) == msgId) return;
        }
        readMsgIdList.add(msgId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves multi-select mode instead of closing the activity. Auto-repeated key events
        // are not handled here.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (adapter != null && adapter.isMultiSelected()) {
                setMultiMode(false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.system_more) {
            final List<String> list = new ArrayList<>();

            // Message management is offered only when there are items. Settings are not offered
            // for SMS sessions.
            if (adapter != null && adapter.getItemCount() > 0) {
                list.add(getString(R.string.msg_management));
            }

            if (type != Type.Sms) {
                list.add(getString(R.string.setting));
            }

            final ListDialog dialog = new ListDialog(context, list);
            dialog.setOnItemClickListener(new ListDialog.OnItemClickListener() {
                @Override
                public void onItemClick(String item) {
                    if (item.equals("/out_side")) {
                        return;
                    }
                    dialog.dismiss();
                    if (getString(R.string.msg_management).equals(item)) {
                        setMultiMode(true);
                        return;
                    }

                    if (getString(R.string.setting).equals(item)) {
                        ActivityDispatcher.gotoSilent(context, sessionId);
                    }
                }
            });
            dialog.show();

        } else if (id == R.id.menuSelectAll) {
            // Toggles between clearing and selecting every loaded message. Each id is passed with
            // its list index.
            if (adapter.isAllSelected()) {
                for (int i = 0; i < msgList.size(); i++) {
                    adapter.removeSelectedMsg(msgList.get(i).getMsgId());
                }
            } else {
                for (int i = 0; i < msgList.size(); i++) {
                    adapter.addSelectedMsg(msgList.get(i).getMsgId(), i);
                }
            }
            adapter.notifyItemRangeChanged(0, msgList.size());
            invalidateOptionsMenu();
            setShowMoreBar(adapter.getSelectedSet().size() > 0);
        } else if (id == R.id.menuCancel) {
            setMultiMode(false);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu depends on the mode, so each mode change calls invalidateOptionsMenu to rebuild
        // it.
        if (adapter != null && adapter.isMultiSelected()) {
            getMenuInflater().inflate(R.menu.menu_cancel, menu);
            MenuItem selectAll = menu.findItem(R.id.menuSelectAll);
            String select_all;
            if (!adapter.isAllSelected()) {
                select_all = getString(R.string.select_all);
            } else {
                select_all = getString(R.string.deselect_all);
            }
            selectAll.setTitle(select_all);
        } else {
            getMenuInflater().inflate(R.menu.menu_more, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @NotificationHandler(name = "NOTIFICATION_WATER_MARK_PREFERENCE")
    private void updateWaterMark() {
        if(recyclerView == null) {
            return;
        }
        updateWaterMark(recyclerView.getWaterMarkColor());
    }

    @NotificationHandler(name = "kSessionBackgroundChanged")
    private void setBackground(String sessionId) {
        // first is the background name and second its mean colour. A missing colour defaults to
        // 230.
        Pair<String, Integer> pair = YDApiClient.INSTANCE.getModelManager().getSessionModel().findBackground(sessionId);
        if (pair != null) {
            updateUIForBackground(pair.second == null ? 230 : pair.second);

            // Built-in backgrounds are looked up before any file in the account's background
            // directory.
            Integer backgroundId = ChatActivity.DEFAULT_BACKGROUND_MAP.get(pair.first);
            if (backgroundId != null) {
                backgroundIV.setImageResource(backgroundId);
                return;
            }
            Bitmap bitmap = null;
            if(pair.first != null) {
                bitmap = ImagePresenter.getBitmap(FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Background) + "/" + pair.first);
            }
            if (bitmap != null) {
                backgroundIV.setImageBitmap(bitmap);
                // The old bitmap is recycled only after the view shows the new one.
                if (lastBackground != null) {
                    lastBackground.recycle();
                }
                lastBackground = bitmap;
                return;
            }
        }
        // With no usable background, the plain app colour and the default mean 230 are used.
        backgroundIV.setBackgroundResource(R.color.app_background);
        updateUIForBackground(230);
    }

    private void updateUIForBackground(int meanColor) {
        updateWaterMark(UiUtils.INSTANCE.countTextAndWaterColor(meanColor).second);
    }

    private void updateWaterMark(int color) {
        recyclerView.setWaterMarkColor(color);
        // A watermark is drawn only when the setting is on, at 13 sp text size, in the given
        // colour.
        recyclerView.setCustomWaterMarker( YDApiClient.INSTANCE.getModelManager().getSettingModel().isOpenWaterMark()
                ? UiUtils.INSTANCE.createWaterMarkItem(Utils.getDeviceWidth(this), UiUtils.INSTANCE.getWaterMarkText(), Utils.sp2px(this, 13), color)
                : null);
    }
}
