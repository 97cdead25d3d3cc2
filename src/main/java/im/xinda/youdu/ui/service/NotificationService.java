/*
 * Turns incoming chat messages, reactions, call invitations, app notices and talkie events into
 * Android status-bar notifications, keeps launcher badge counts in step with them, rings for calls
 * and meetings, and manages draggable overlay windows for minimized calls, meetings and talkie
 * sessions. Message notifications pass through a serial executor. _show filters each message and
 * updates a per-session NotificationRecord holding a baseline message id, a count and a
 * notification id. It then calls show, which picks a recycled notification id and builds a
 * Notification that fits the API level. The record map, the list of live ids, the per-id Xiaomi
 * badge counts and the set of notified sessions are shared between these paths, and much of that
 * access runs under one ReentrantLock. Overlay windows are added to the WindowManager only after
 * the overlay-permission check passes, and each one is removed by its matching hide method.
 */
package im.xinda.youdu.ui.service;

import static im.xinda.youdu.sdk.utils.RUtilsKt.getString;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.ReactRootView;
import com.nostra13.universalimageloader.core.ImageLoader;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.datastructure.tables.MessageInfo;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.AppNotice;
import im.xinda.youdu.sdk.item.ImmediateEventInfo;
import im.xinda.youdu.sdk.item.MediaChatInfo;
import im.xinda.youdu.sdk.item.NotificationRecord;
import im.xinda.youdu.sdk.item.TalkieInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskExecutor;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.PackageUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.loader.RingPlayer;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.model.YDGroupTalkieModel;
import im.xinda.youdu.sdk.model.YDMeetingModel;
import im.xinda.youdu.sdk.model.YDStateModel;
import im.xinda.youdu.sdk.utils.ActivityCollector;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.EnterpriseAppActivity;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.VideoViewActivity;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.fragment.SessionFragment;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.presenter.PermissionPresenter;
import im.xinda.youdu.ui.widget.HeadPortraitView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class NotificationService {

    /**
     * Manufacturers treated as delivering messages through vendor push; for these,
     * supportInternalNotification returns false, which makes isExternalPush true for the whole
     * process.
     */
    public static final String[] EXTERNAL_PUSH = {"xiaomi", "huawei", "meizu"};
    public static final int[] EXTERNAL_PUSH_NOTIFICATION_SIZE = {-1, -1, 5};
    /**
     * Fixed ids for notifications that are not per-session messages. All are negative, so they
     * cannot clash with the ids from nextShowId, which start at 1 and grow. Index 0 is also the id
     * that show uses for hidden-content notifications, 1 is for app notices, 2 for call
     * notifications, 3 for the online notice and 4 for phone identification.
     */
    public final static int[] customIds = {-1, -2, -3, -4, -5, -6};
    /**
     * Session currently open in a chat screen; filter suppresses notifications for it and only
     * vibrates.
     */
    public static String nowChatSessionId;
    public static long nowChatGid;
    /**
     * Vibration pattern with no delay and 300 ms of vibration, used by both the pre-O builder and
     * the O+ channels.
     */
    public static long[] pattern = {0, 300};
    public static long[] pattern2 = {1000, 1000};
    /**
     * Session ids that currently count toward notifications. Its size is the conversation count
     * shown when message content is hidden, and getMsgSize sums the records of these sessions.
     */
    private final Set<String> notificationSessionSize = new HashSet<>();
    /**
     * Running message total: show increments it, and getMsgSize overwrites it with the sum of the
     * record sizes.
     */
    private static int notificationMsgSize;
    /**
     * Serial, so queued message notifications and call notifications run one at a time in posting
     * order and never race on lastTitle, showList or the records.
     */
    private final TaskExecutor taskExecutor = TaskManager.createSerialExecutor("NotificationServiceExecutor");
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Set true by clear and cancelAll and false after a notification is posted. cancelAll uses it,
     * together with an empty showList, to skip work when nothing is shown.
     */
    private boolean isClear;
    /**
     * Ids of live message notifications, in ascending order because each new id is the last one
     * plus 1. It holds at most 4 entries, and index 0 is the oldest, the one evicted next.
     */
    private final List<Integer> showList = new ArrayList<>();
    /**
     * Same bookkeeping as showList, but for reaction notifications, which use their own tag.
     */
    private final List<Integer> reactionShowList = new ArrayList<>();
    /**
     * Records keyed by session id for messages, and by a "reaction:sessionId:...,msgId:..." string
     * for reactions, so the two kinds never share a record.
     */
    private final Map<String, NotificationRecord> map = new HashMap<>();
    /**
     * Notification id to the badge count attached to that notification, used on Xiaomi, where each
     * notification carries part of the badge total.
     */
    private final ConcurrentHashMap<Integer, Integer> xiaomiCounts = new ConcurrentHashMap<>();
    /**
     * Main-looper handler that schedules and cancels minuteTipRunnable.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * lastSessionId, lastTitle and lastContent hold the arguments of the latest show call, which
     * minuteTipRunnable replays.
     */
    private String lastSessionId;
    private String lastTitle;
    private String lastContent;
    private boolean hasVideoCall;
    private boolean isExternalPush = false;
    /**
     * Highest message id already seen per session, loaded lazily from the collection model and
     * saved again each time it rises.
     */
    private ConcurrentHashMap<String, Long> lastNotificationMap;
    /**
     * Computed once in the constructor, so a launcher that changes later is not noticed until the
     * process restarts.
     */
    private boolean supportedConner = false;
    // Re-posts the most recent notification once a minute has passed without a newer message.
    private final Runnable minuteTipRunnable = new Runnable() {
        @Override
        public void run() {
            // Offsets the increment that the replayed show call makes, so a replay does not add
            // one more message to the running count.
            notificationMsgSize--;
            taskExecutor.post(new Task() {
                @Override
                public void run() {
                    show(lastTitle, lastContent, lastSessionId);
                }
            });
        }
    };
    /**
     * Session of the latest online notice; cancel removes that notice when the same session is
     * cancelled.
     */
    private String onlineSessionId;
    /**
     * Timestamps shared by every show call. A sound within the last second silences the next
     * notification, and lastVibrationTime rate-limits the vibration for the open chat in filter.
     */
    private static long lastVoiceTime = -1;
    private static long lastVibrationTime = -1;
    private RingPlayer ringPlayer;
    private boolean ring = false;
    private RingPlayer conferenceReminder;
    private boolean conferenceRing = false;
    /**
     * Meeting identifier recorded by ringAndVibrateForConference and compared in
     * isConferenceRinging.
     */
    private String uuid;
    /**
     * One WindowManager reference shared by all overlays; each show method reassigns it before
     * adding its view.
     */
    private WindowManager mWindowManager = null;
    private LinearLayout floatMainView;
    private Boolean isShown = false;
    private LinearLayout floatMeetingView;
    private Boolean isTalkieShown = false;
    private LinearLayout floatTalkieView;
    private Boolean isMeetingShown = false;
    /**
     * Last meeting info handed to setMeetInfo, stored even when no meeting overlay exists yet.
     */
    private JSONObject floatMeetInfo;
    private LinearLayout floatWebRTCView;
    private static NotificationService m_ns = null;

    /**
     * Whether the device uses external push and whether badges are supported depend only on the
     * device, so both are fixed here once.
     */
    private NotificationService() {
        isExternalPush = !supportInternalNotification();
        supportedConner = supportCornerMark();
    }

    /**
     * Lazily creates the single instance; synchronized so two threads cannot each build one.
     */
    public static synchronized NotificationService getInstance() {
        if (m_ns == null) {
            m_ns = new NotificationService();
        }

        return m_ns;
    }

    /**
     * Public entry for a new incoming message; the revocation flag is false, so the duplicate and
     * read checks in filter apply.
     */
    public void show(final MessageInfo messageInfo) {
        _show(messageInfo, false);
    }

    /**
     * Queues the work on the serial executor. It drops messages whose session is unknown or whose
     * sender id is 0. If filter rejects the message, it still keeps the count and badge right for
     * unread newer messages, or it removes the notification once the session has been read.
     * Otherwise it builds the title and text and posts through show.
     */
    private void _show(final MessageInfo messageInfo, final boolean revocation) {
        taskExecutor.post(new Task() {
            @Override
            public void run() {
                final SessionInfo sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(messageInfo.getSessionId());
                if (sessionInfo == null) {
                    Logger.error("handle a message info, but session info is null");
                    return;
                }
                if (messageInfo.getSender() == 0) {
                    Logger.error("handle a message info, but sender's id is 0");
                    return;
                }
                if (!filter(sessionInfo, messageInfo, revocation)) {
                    // Unread and not older than the last recorded id, e.g. a stored id of 40 and
                    // an incoming id of 42: the count and the session set are updated without
                    // posting, so a later notification or badge includes this message.
                    if (!sessionInfo.isRead() && messageInfo.getMsgId() >= getLastMsgId(sessionInfo.getSessionId())) {
                        updateNotificationRecord(sessionInfo, messageInfo.getMsgId());
                        lock.lock();
                        try {
                            notificationSessionSize.add(sessionInfo.getSessionId());
                        } finally {
                            lock.unlock();
                        }
                        // Only when the session list has no total (-1). getCornerSize then falls
                        // back to getMsgSize, which now includes the session added just above.
                        if (SessionFragment.totalUnreadSize == -1)
                            updateCornerMarkIfSupported();
                    } else {
                        if (sessionInfo.isRead()) {
                            // Posted to the main executor so the cancel runs off the serial queue.
                            TaskManager.getMainExecutor().post(new Task() {
                                @Override
                                protected void run() throws Exception {
                                    cancel(sessionInfo.getSessionId());
                                }
                            });
                        }
                    }
                    return;
                }

                updateNotificationRecord(sessionInfo, messageInfo.getMsgId());
                Pair<String, String> tipPair;

                // External-push devices get their text from UIModel's compat helper; other devices
                // build it locally with sender prefixes and renamed titles.
                if (isExternalPush) {
                    tipPair = UIModel.getCompatMessageTips(messageInfo, revocation);
                } else {
                    tipPair = getMessageTips(sessionInfo, messageInfo, revocation);

                }
                // A null title marks a message that must not be announced (see getMessageTips), so
                // nothing is posted and no replay is scheduled.
                if (tipPair.first == null) {
                    return;
                }
                // Only one replay may be pending: the old one is dropped before show, and a new
                // one is scheduled after it.
                handler.removeCallbacks(minuteTipRunnable);
                NotificationRecord notificationRecord = getLastRecord(messageInfo.getSessionId());
                // The record size was just set by updateNotificationRecord. A size of 1 shows the
                // text alone, and a size of 3 wraps it in the amount string with "3".
                Integer size = notificationRecord.getSize();
                show(tipPair.first,
                        size == 1 ? tipPair.second :
                                getString(R.string.fs2_amount_content, "" + size, tipPair.second),
                        sessionInfo.getSessionId());
                // If no newer message arrives within 60 seconds, minuteTipRunnable reposts this
                // notification.
                handler.postDelayed(minuteTipRunnable, 60 * 1000);

            }
        });
    }

    /**
     * Returns (title, content) for a session notification: the content is the message text,
     * prefixed in group and broadcast sessions with the sender's name and ": ", and two built-in
     * session titles are swapped for their notification wording.
     */
    private Pair<String, String> getMessageTips(SessionInfo sessionInfo, MessageInfo messageInfo, boolean revocation) {
        String content = UIModel.messageInfoToStringNoEM(messageInfo);
        String gName = "";

        // Content whose last character has code 5 is not announced unless this is a revocation;
        // the null title tells _show to stop.
        if (content.length() > 0 && content.charAt(content.length() - 1) == 5 && !revocation) {
            return new Pair<>(null, "");
        }

        // No sender prefix is added when the content ends with that character, so a revocation of
        // such content is shown without a name.
        if (content.length() == 0 || content.charAt(content.length() - 1) != 5) {
            if (sessionInfo.isSession() || sessionInfo.isBroadcast()) {
                gName = UIModel.getOrgDisplayName(messageInfo.getSender()) + ": ";
            }
        }

        String title = UIModel.getTitleName(sessionInfo);
        // Broadcast and system sessions are compared by their localized display titles, so this
        // mapping relies on getTitleName returning exactly those resource strings.
        if (title.equals(getString(R.string.broadcast_msg))) {
            title = getString(R.string.broadcast);
        } else if (title.equals(getString(R.string.system_msg))) {
            title = getString(R.string.system_msg_notification);
        }

        content = gName + content;
        return new Pair<>(title, content);
    }

    /**
     * Xiaomi and Samsung always count as supporting badges. Huawei counts only when its launcher
     * package is installed with a version code at or above the threshold here. Any failure, such
     * as the package being absent, gives false.
     */
    private boolean supportCornerMark() {
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER) || "samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        }

        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            try {
                PackageInfo packageInfo = YouduSDK.getContext().getPackageManager().getPackageInfo("com.huawei.android.launcher", 0);
                int versionCode = packageInfo.versionCode;
                return versionCode >= 63029;
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }


    /**
     * Falls back to 0 for a session with no saved id, which filter reads as "no baseline yet".
     */
    private long getLastMsgId(String sessionId) {
        final Long rvl = getLastNotificationMsgIdMap().get(sessionId);
        return rvl != null ? rvl : 0;
    }

    /**
     * Creates the session's record on first use and seeds its baseline from the saved map, so
     * after a restart counts begin after the last id already seen. The lock is reentrant, so
     * callers that already hold it can call this.
     */
    private NotificationRecord getLastRecord(String sessionId) {
        lock.lock();
        try {
            NotificationRecord notificationRecord = map.get(sessionId);
            if (notificationRecord == null) {
                notificationRecord = new NotificationRecord();
                map.put(sessionId, notificationRecord);
            }
            if (notificationRecord.getMsgId() == null) {
                notificationRecord.setMsgId(getLastMsgId(sessionId));
            }
            return notificationRecord;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same create-on-miss as getLastRecord, but with no lock and no baseline seeding; its only
     * caller, nextReactionShowId, already runs under the lock.
     */
    private NotificationRecord getLastReactionRecord(String sessionId) {
        NotificationRecord notificationRecord = map.get(sessionId);
        if (notificationRecord == null) {
            notificationRecord = new NotificationRecord();
            map.put(sessionId, notificationRecord);
        }
        return notificationRecord;
    }

    /**
     * Loads the map on first access; the rest of the class reads and updates this same instance.
     */
    private Map<String, Long> getLastNotificationMsgIdMap() {
        if (lastNotificationMap == null) {
            lastNotificationMap = YDApiClient.INSTANCE.getModelManager().getCollectionModel().loadLastNotificationMsgIdMap();
        }
        return lastNotificationMap;
    }


    /**
     * Count of messages since the record's baseline, capped by the session's unread count and
     * never below 1. For example, a baseline of 100, a new id of 104 and 2 unread give min(4, 2) =
     * 2. The baseline itself is not moved here; cancel resets it.
     */
    private void updateNotificationRecord(SessionInfo sessionInfo, long msgId) {
        NotificationRecord notificationRecord = getLastRecord(sessionInfo.getSessionId());
        // The long difference is cast to int before the cap is applied.
        int size = (int) (msgId - notificationRecord.getMsgId());
        size = Math.min(size, sessionInfo.getUnreadSize());
        notificationRecord.setSize(Math.max(size, 1));
        // A size below 1 means the message id is not past the baseline; the record still shows 1,
        // and the session state is logged for diagnosis.
        if (size < 1) {
            Logger.debug("updateNotificationRecord:"
                    + sessionInfo.getSessionId() + "," + sessionInfo.getVisibility() + "," + sessionInfo.getLastReadMsgId() + ","
                    + sessionInfo.getMaxMsgId());
        }
    }


    /**
     * Same id-recycling scheme as nextShowId, applied to reaction notifications for one message
     * and kept in reactionShowList. Each reacted message gets its own record and therefore its own
     * id.
     */
    private int nextReactionShowId(NotificationManager nm, String sessionId, long msgId) {
        boolean showFlag = false;
        NotificationRecord notificationRecord = getLastReactionRecord(String.format("reaction:sessionId:%s,msgId:%d", sessionId, msgId));
        Integer showId = notificationRecord.getShowId();

        int cancelShowId = 0;
        int maxReactionShowListId = 0;
        if (reactionShowList.size() > 0) {
            cancelShowId = reactionShowList.get(0);
            maxReactionShowListId = reactionShowList.get(reactionShowList.size() - 1);
        }
        if (showId == null) {
            showFlag = true;
            showId = (maxReactionShowListId + 1);
        } else {
            if (showId != maxReactionShowListId) {
                if (reactionShowList.contains(showId)) {
                    // Cancelled under the reaction tag, which keeps reaction ids apart from
                    // message ids even when the numbers match.
                    nm.cancel("ReactionNotificationService", showId);
                    // showId is an Integer, so this is remove(Object) and deletes the value; an
                    // int argument would remove by index instead.
                    reactionShowList.remove(showId);
                }
                showId = (maxReactionShowListId + 1);
                showFlag = true;
            }
        }

        if (showFlag) {
            reactionShowList.add(showId);
            notificationRecord.setShowId(showId);
            // At most 4 reaction notifications stay visible; the oldest, captured before the add,
            // is cancelled and dropped from the front.
            if (reactionShowList.size() > 4) {
                nm.cancel("ReactionNotificationService", cancelShowId);
                reactionShowList.remove(0);
            }
        }

        return showId;
    }

    /**
     * Returns the notification id for a session; the caller holds the lock. A session whose id is
     * already the newest keeps it, so its notification updates in place. Otherwise any old id is
     * cancelled, and the session moves to the newest id, the last id plus 1. For example, with
     * [3,4,5] and this session on 3, id 3 is cancelled and the list becomes [4,5,6].
     */
    private int nextShowId(NotificationManager nm, String sessionId) {
        boolean showFlag = false;
        NotificationRecord notificationRecord = getLastRecord(sessionId);
        Integer showId = notificationRecord.getShowId();

        int cancelShowId = 0;
        int maxShowListId = 0;
        if (showList.size() > 0) {
            cancelShowId = showList.get(0);
            maxShowListId = showList.get(showList.size() - 1);
        }
        if (showId == null) {
            showFlag = true;
            showId = (maxShowListId + 1);
        } else {
            // Integer compared with int unboxes, so this is a value comparison, not a reference
            // one.
            if (showId != maxShowListId) {
                if (showList.contains(showId)) {
                    nm.cancel("FeloNotificationService", showId);
                    // remove(Object) because showId is an Integer. Its Xiaomi badge share is
                    // dropped with it so the sum for the other notifications stays correct.
                    showList.remove(showId);
                    xiaomiCounts.remove(showId);
                }
                showId = (maxShowListId + 1);
                showFlag = true;
            }
        }

        if (showFlag) {
            showList.add(showId);
            notificationRecord.setShowId(showId);
            // A fifth id evicts the oldest one, e.g. [2,3,4,5] plus 6 cancels 2 and leaves
            // [3,4,5,6].
            if (showList.size() > 4) {
                nm.cancel("FeloNotificationService", cancelShowId);
                xiaomiCounts.remove(cancelShowId);
                showList.remove(0);
            }
        }

        return showId;
    }

    /**
     * Posts one message notification. It remembers the arguments for the minute replay, applies
     * the sound and vibration settings, picks the id and, when content is hidden, replaces the
     * text with a summary. On Xiaomi it also works out this notification's share of the badge.
     */
    private void show(String title, String content, String sessionId) {
        lastSessionId = sessionId;
        lastTitle = title;
        lastContent = content;
        boolean notificationSound = YDApiClient.INSTANCE.getModelManager().getSettingModel().haveSound();
        boolean notificationVibration = YDApiClient.INSTANCE.getModelManager().getSettingModel().haveVibration();
        boolean notificationShowMessageContent = YDApiClient.INSTANCE.getModelManager().getSettingModel().isNotificationShowMessageContent();
        // Global silence, or a sound within the last 1000 ms, turns off both sound and vibration,
        // so a burst of messages makes at most one sound per second.
        if (YDApiClient.INSTANCE.getModelManager().getSettingModel().isGlobalSlient() || (System.currentTimeMillis() - lastVoiceTime) <= 1000) {
            notificationSound = false;
            notificationVibration = false;
        }

        if (notificationSound) {
            // A sound also counts as a vibration, so filter's open-chat vibration waits its second
            // too.
            lastVibrationTime = lastVoiceTime = System.currentTimeMillis();
        } else if (notificationVibration) {
            lastVibrationTime = System.currentTimeMillis();
        }


        Context ctx = YouduSDK.getContext();
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setAction("NotificationService");
        // With content hidden, the intent carries an empty session id rather than the real one.
        intent.putExtra("sessionId", notificationShowMessageContent ? sessionId : "");
        intent.putExtra("buin", YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getBuin());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Service.NOTIFICATION_SERVICE);
        notificationMsgSize++;
        Integer showId = 0;
        try {
            lock.lock();
            notificationSessionSize.add(sessionId);
            if (notificationShowMessageContent) {
                showId = nextShowId(nm, sessionId);
            } else {
                // Every hidden-content notification shares id -1, equal to customIds[0], so each
                // one replaces the last and clear() removes it.
                showId = -1;
            }
        } finally {
            lock.unlock();
        }

        if (!notificationShowMessageContent) {
            title = LanguageUtil.getAppName();
            // Both branches use the same summary string; English gets the message count first, and
            // other languages get the conversation count first.
            if (LanguageUtil.isEnglish()) {
                content = getString(R.string.fs2_amount_msg_from_conversation, ("" + getMsgSize()), ("" + notificationSessionSize.size()));
            } else {
                content = getString(R.string.fs2_amount_msg_from_conversation, ("" + notificationSessionSize.size()), ("" + getMsgSize()));
            }
        }

        // Nothing is posted while the login screen is on top, although the counters, session set
        // and ids above have already been updated.
        if (!ActivityCollector.getInstance().isTop(LoginActivity.class)) {
            // The request code is the notification id, so each id gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras of a pending intent with the same code.
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, showId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n = getNotification(ctx, content, pendingIntent, title, content,
                    notificationSound, notificationVibration, getSessionHead(sessionId, notificationShowMessageContent));
            int num = getCornerSize();
            // On Xiaomi each notification carries its own badge number, so the counts held by the
            // other notifications are subtracted. For example, a total of 7 with 3 held elsewhere
            // gives 4, and the floor is 1.
            if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                Integer lastId = getLastRecord(sessionId).getShowId();
                int otherCounts = 0;
                for (Map.Entry<Integer, Integer> entry : xiaomiCounts.entrySet()) {
                    if (!entry.getKey().equals(lastId)) {
                        otherCounts += entry.getValue();
                    }
                }
                num = Math.max(1, num - otherCounts);
                xiaomiCounts.put(showId, num);
            }
            updateCornerMarkIfSupported(n, num);
            nm.notify("FeloNotificationService", showId, n);
            // Below Android O, an extra 200 ms vibration runs here; on O and later, vibration
            // comes only from the channel.
            if (notificationVibration) {
                Vibrator vibrator = (Vibrator) YouduSDK.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) vibrator.vibrate(200);
            }
            isClear = false;
        }
    }

    /**
     * Session avatars are used except on external-push devices, where only Huawei keeps the
     * bitmap.
     */
    private boolean supportNotificationBitmap() {
        return !isExternalPush || Build.MANUFACTURER.equalsIgnoreCase("huawei");
    }

    private boolean supportInternalNotification() {
        final String manufacturer = Build.MANUFACTURER;
        for (String em : EXTERNAL_PUSH) {
            if (em.equalsIgnoreCase(manufacturer)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Badge total: app notices minus HTML notices, plus the session list's unread total, or
     * getMsgSize when that total is -1. For example, 5 notices, 2 of them HTML, and 10 unread give
     * 13.
     */
    private int getCornerSize() {
        final int appNoticeSize = UIModel.countAppNotice() - UIModel.countHtmlNotice();
        return appNoticeSize + (SessionFragment.totalUnreadSize != -1 ? SessionFragment.totalUnreadSize : getMsgSize());
    }

    /**
     * Falls back to the app logo whenever the sender must stay hidden or the device does not use
     * session bitmaps.
     */
    private Bitmap getSessionHead(String sessionId, boolean notificationShowMessageContent) {
        if (!notificationShowMessageContent || !supportNotificationBitmap()) {
            return UiUtils.INSTANCE.getLogo();
        }
        return YDApiClient.INSTANCE.getModelManager().getAvatarModel().getHead(sessionId, false);
    }

    /**
     * Recomputes the message total by summing the size of each notified session's record, and
     * overwrites the running counter with it.
     */
    private int getMsgSize() {
        notificationMsgSize = 0;
        SessionInfo sessionInfo;
        for (String sessionId : notificationSessionSize) {
            NotificationRecord notificationRecord = getLastRecord(sessionId);
            notificationMsgSize += notificationRecord.getSize();
        }
        // With more than 3 sessions and debug logging on, dumps each record and session state to
        // help trace counting.
        if (notificationSessionSize.size() > 3 && Logger.DEBUG) {
            for (String sessionId : notificationSessionSize) {
                NotificationRecord notificationRecord = getLastRecord(sessionId);
                Logger.debug("getMsgSize: " + sessionId + "," + notificationRecord.getMsgId() + "," + notificationRecord.getSize() + "," + notificationRecord.getShowId());
                sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(sessionId);
                if (sessionInfo != null) {
                    Logger.debug("sessionInfo: " + sessionInfo.getVisibility() + "," + sessionInfo.getMaxMsgId() + ","
                            + sessionInfo.getLastReadMsgId() + "," + getLastMsgId(sessionId));
                }
            }
        }
        return notificationMsgSize;
    }

    /**
     * Sound is played only while VideoViewActivity.isStop is true; vibration follows the caller's
     * flag, and importance is always the default.
     */
    private Notification getNotification(Context ctx,
                                         String ticker,
                                         PendingIntent pendingIntent,
                                         String title,
                                         String content,
                                         boolean notificationSound,
                                         boolean notificationVibration,
                                         Bitmap bitmap) {
        boolean hasVoice = VideoViewActivity.isStop && notificationSound;
        boolean hasVibrate = notificationVibration;
        return getNotificationBySDKVersion(ctx, ticker, pendingIntent, title, content, hasVoice, hasVibrate, bitmap, NotificationManager.IMPORTANCE_DEFAULT);
    }

    private Notification getNotificationBySDKVersion(Context ctx,
                                                     String ticker,
                                                     PendingIntent pendingIntent,
                                                     String title,
                                                     String content,
                                                     boolean hasVoice,
                                                     boolean hasVibrate,
                                                     Bitmap bitmap,
                                                     int importance) {
        NotificationManager nm = (NotificationManager) ctx.
                getSystemService(Service.NOTIFICATION_SERVICE);
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // On O and later, sound and vibration are set by the channel, not the builder, so the
        // channel id carries those choices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(ctx, notificationChannel(ctx, nm, hasVoice, hasVibrate, importance))
                    .setContentTitle(title)
                    .setContentText(content)
                    .setTicker(ticker)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.a40_001)
                    .setLargeIcon(bitmap)
                    .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                    .setContentIntent(pendingIntent);
            return builder.build();
        } else {
            // This branch runs only below O, where the channel id passed to the compat builder is
            // ignored.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "Felo");
            builder.setSmallIcon(R.drawable.a40_001);
            builder.setLargeIcon(bitmap);
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setContentIntent(pendingIntent);
            builder.setWhen(System.currentTimeMillis());
            builder.setTicker(ticker);
            builder.setAutoCancel(true);
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
            // A zero pattern is set when vibration is off, instead of leaving the pattern unset.
            builder.setVibrate(hasVibrate ? pattern : new long[]{0, 0});
            builder.setLights(Color.argb(255, 255, 255, 255), 1000, 3000);
            // High priority and lights take the place of channel importance on these older
            // versions.
            builder.setPriority(Notification.PRIORITY_HIGH);
            if (hasVoice) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            return builder.build();
        }

    }

    /** the channel of that sound and vibration, created if new (API 26+); its id */
    private String notificationChannel(Context ctx, NotificationManager nm, boolean hasVoice, boolean hasVibrate, int importance) {
        // One channel per sound/vibration combination, since a channel's settings are fixed once created.
        String channelId = ctx.getPackageName() + (hasVoice ? ".notify" : ".silent") + (hasVibrate ? ".vibrate" : ".no_vibrate");
        // Every combination gets the same visible name, so the four channels look identical in
        // system settings.
        NotificationChannel channel = new NotificationChannel(
                channelId,
                "FeloMsg",
                importance);
        channel.enableVibration(hasVibrate);
        // Passing a null pattern when vibration is off leaves the channel with no custom pattern.
        channel.setVibrationPattern(hasVibrate ? pattern : null);
        channel.enableLights(true);
        channel.setShowBadge(true);
        channel.setLightColor(Color.argb(255, 255, 255, 255));
        // A null sound makes the channel silent; otherwise the default notification tone plays on
        // the legacy system stream.
        if (!hasVoice) channel.setSound(null, null);
        else {
            AudioAttributes.Builder abuilder = new AudioAttributes.Builder();
            abuilder.setLegacyStreamType(AudioManager.STREAM_SYSTEM);
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), abuilder.build());
        }
        // Called on every notification; creating a channel whose id already exists does not reset
        // its sound or vibration.
        nm.createNotificationChannel(channel);
        return channelId;
    }

    /**
     * Removes one session's notification. It stops the pending replay when that notification was
     * the last one shown, and moves the session's baseline to the latest id seen so later counts
     * start fresh. It also drops the session from the summary set and frees its id and badge
     * share.
     */
    public void cancel(String sessionId) {
        if (sessionId.equals(lastSessionId)) {
            handler.removeCallbacks(minuteTipRunnable);
        }
        NotificationRecord notificationRecord = getLastRecord(sessionId);
        final Integer showId = notificationRecord.getShowId();
        // Resetting the baseline means a later message counts from here. For example, a saved id
        // of 120 followed by message 122 gives a size of 2, not the earlier total.
        notificationRecord.setMsgId(getLastMsgId(sessionId));
        final NotificationManager nm = (NotificationManager) YouduSDK.getContext().getSystemService(Service.NOTIFICATION_SERVICE);
        if (sessionId.equals(onlineSessionId)) {
            nm.cancel("FeloNotificationService", customIds[3]);
        }

        try {
            // Waits up to one second for the lock before changing the shared set and lists.
            lock.tryLock(1000, TimeUnit.MILLISECONDS);
            notificationSessionSize.remove(sessionId);
            if (showId != null) {
                nm.cancel("FeloNotificationService", showId);
                showList.remove(showId);
                xiaomiCounts.remove(showId);
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only ever raises a session's saved id, and writes the whole map back on each raise. The
     * getLastMsgId call must run first because it loads lastNotificationMap, which would otherwise
     * be null here.
     */
    public void updateLastNotificationMap(String sessionId, long msgId) {
        if (getLastMsgId(sessionId) < msgId) {
            lastNotificationMap.put(sessionId, msgId);
            YDApiClient.INSTANCE.getModelManager().getCollectionModel().saveLastNotificationMsgIdMap(lastNotificationMap);
        }
    }

    /**
     * Treats any id between the first and last tracked message ids as this service's own, which
     * holds because showList stays in ascending order.
     */
    private boolean containNotification(int statusBarNotificationId) {
        int firstId = 0;
        int lastId = 0;
        if (showList.size() > 0) {
            firstId = showList.get(0);
            lastId = showList.get(showList.size() - 1);
            if (statusBarNotificationId >= firstId && statusBarNotificationId <= lastId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels active notifications whose ids fall outside the tracked message range, using the
     * message tag. Below Android M the array stays empty, so nothing is cancelled, and any error
     * is only logged.
     */
    private void clearAllExternalNotification() {
        final NotificationManager nm =
                (NotificationManager) YouduSDK.getContext().getSystemService(Service.NOTIFICATION_SERVICE);
        if (nm == null) return;
        try {
            StatusBarNotification[] notifications = new StatusBarNotification[0];
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                notifications = nm.getActiveNotifications();
            }
            if (notifications == null) return;
            for (StatusBarNotification sbn : notifications) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                        !containNotification(sbn.getId())) {
                    nm.cancel("FeloNotificationService", sbn.getId());
                }
            }
        } catch (Throwable tb) {
            Logger.error(tb);
        }
    }

    /**
     * Only external-push devices need this. Xiaomi gets a full cancelAll, and the others keep this
     * service's current message notifications while clearing the rest.
     */
    public void cancelExternalPushIfNeeded() {
        if (!isExternalPush) return;

        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            NotificationService.getInstance().cancelAll();
        } else {
            clearAllExternalNotification();
        }
    }

    /**
     * Resets all notification state. The badge is zeroed first, every time. When nothing is
     * tracked and a clear has already happened, it returns there. Otherwise it clears the records,
     * stops the replay, cancels every tracked id and every fixed id, and empties the counters, the
     * session set and the id lists.
     */
    public void cancelAll() {
        updateCornerMarkIfSupported(null, 0);
        if (showList.isEmpty() && isClear) {
            return;
        }
        final NotificationManager nm = (NotificationManager) YouduSDK.getContext().getSystemService(Service.NOTIFICATION_SERVICE);
        lock.lock();
        try {
            // Clearing the records drops every baseline and id, so the next message for any
            // session reseeds them from the saved map.
            map.clear();
        } finally {
            lock.unlock();
        }
        handler.removeCallbacks(minuteTipRunnable);
        for (int i = 0; i < showList.size(); i++) {
            nm.cancel("FeloNotificationService", showList.get(i));
        }
        // The fixed ids are cancelled under the message tag, so notifications posted under another
        // tag or id, such as the talkie one, survive.
        for (int i = 0; i < customIds.length; i++) {
            nm.cancel("FeloNotificationService", customIds[i]);
        }
        notificationMsgSize = 0;


        try {
            lock.tryLock(1000, TimeUnit.MILLISECONDS);
            showList.clear();
            xiaomiCounts.clear();
            notificationSessionSize.clear();
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (lock.isLocked())
                lock.unlock();
        }
        isClear = true;
    }

    /**
     * Runs at most once per posting cycle, and cancels only the shared hidden-content
     * notification.
     */
    public void clear() {
        if (isClear) return;
        isClear = true;
        NotificationManager nm = (NotificationManager) YouduSDK.getContext().getSystemService(Service.NOTIFICATION_SERVICE);
        nm.cancel("FeloNotificationService", customIds[0]);
    }

    /**
     * For an Online notice, it posts one app-logo notification at customIds[3], cancelling the old
     * one first so the new one alerts again; sound and vibration follow global silence. Then, for
     * any notice type, it asks the current activity on the main thread to show the in-app bar.
     */
    public void showNoticeBar(final ImmediateEventInfo uiNoticeInfo) {
        switch (uiNoticeInfo.getType()) {
            case Online: {
                Intent intent = new Intent(YouduSDK.getContext(), MainActivity.class);
                intent.setAction("NOTICE_NOTIFICATION");
                intent.putExtra("sessionId", uiNoticeInfo.getSessionId());
                boolean isGlobalSilent = YDApiClient.INSTANCE.getModelManager().getSettingModel().isGlobalSlient();
                NotificationManager nm = (NotificationManager) YouduSDK.getContext().getSystemService(Service.NOTIFICATION_SERVICE);
                PendingIntent pendingIntent = PendingIntent.getActivity(YouduSDK.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = getNotification(YouduSDK.getContext(), uiNoticeInfo.getContent(),
                        pendingIntent, LanguageUtil.getAppName(), uiNoticeInfo.getContent(),
                        !isGlobalSilent, !isGlobalSilent,  UiUtils.INSTANCE.getLogo());
                nm.cancel("FeloNotificationService", customIds[3]);
                nm.notify("FeloNotificationService", customIds[3], notification);
                onlineSessionId = uiNoticeInfo.getSessionId();
            }
            break;
        }

        TaskManager.getMainExecutor().post(new Task() {
            @Override
            public void run() {
                Activity ctx = YouduSDK.currentActivity();
                if (ctx == null) return;
                ((BaseActivity) ctx).showNoticeBar(uiNoticeInfo);
            }
        });
    }

    /**
     * Decides whether a message needs a system notification. Duplicates, read sessions and my own
     * messages are rejected. Mentions always pass. Messages that arrive while a desktop client is
     * online, while the main screen is visible, for a silenced session or for the open chat are
     * rejected, except as noted below.
     */
    private boolean filter(SessionInfo sessionInfo, MessageInfo message, boolean revocation) {
        String sessionId = message.getSessionId();

        if (!revocation) {
            // Revocations skip this block, so a revoked message is not rejected just because its
            // id is old.
            NotificationRecord notificationRecord = getLastRecord(sessionId);
            long lastMessageId = notificationRecord.getMsgId();
            if (lastMessageId == 0) {
                // First use seeds the baseline, e.g. a last read of 50 with visibility 2 against a
                // max of 60 gives max(52, 59) = 59. The check below still uses the unseeded 0, so
                // the first message is not treated as a duplicate.
                notificationRecord.setMsgId(Math.max(sessionInfo.getLastReadMsgId() + sessionInfo.getVisibility(), sessionInfo.getMaxMsgId() - 1));
            }
            // Every new message, even one that is then rejected, advances the saved highest id.
            updateLastNotificationMap(sessionId, message.getMsgId());
            if (sessionInfo.isRead()) {
                return false;
            } else if (lastMessageId >= message.getMsgId()) {
                return false;
            }
        }
        long myGid = YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getGid();
        if (message.getSender() == myGid) {
            return false;
        }
        // Mentions return here, so desktop presence, foreground state, session silencing and the
        // open chat cannot suppress them.
        if (UIModel.isAtMsg(message)) {
            return true;
        }

        String myState = YDApiClient.INSTANCE.getModelManager().getStateModel().getMyState();
        if (myState.equals(YDStateModel.PC_ONLINE) || myState.equals(YDStateModel.WEB_ONLINE) ||
                myState.equals(YDStateModel.RTX_ONLINE) || myState.equals(YDStateModel.MAC_ONLINE) ||
                myState.equals(YDStateModel.IPAD_ONLINE)) {
            if (!UIModel.isClockApp(message)
                    && !YDApiClient.INSTANCE.getModelManager().getSettingModel().getMsgRemindPreferenceLocal()) {
                return false;
            }
        }
        if (Utils.isAppOnForeground() && !Utils.isScreenLocked() &&
                ActivityCollector.getInstance().isTop(MainActivity.class)) {
            return false;
        }

        if (YDApiClient.INSTANCE.getModelManager().getSettingModel().isSlientSession(sessionId))
            return false;


        // The open chat gets a 600 ms vibration at most once per second when vibration is enabled,
        // and never a notification.
        if ((nowChatSessionId != null && nowChatSessionId.equals(sessionId))) {

            if ((System.currentTimeMillis() - lastVibrationTime) > 1000
                    && YDApiClient.INSTANCE.getModelManager().getSettingModel().haveVibration()) {
                Utils.vibrator(600);
                lastVibrationTime = System.currentTimeMillis();
            }
            return false;
        }
        return true;
    }

    /**
     * Recomputes the badge with getCornerSize. There is no notification here, so Xiaomi, whose
     * badge rides on a notification, is left unchanged.
     */
    public void updateCornerMarkIfSupported() {
        updateCornerMarkIfSupported(null, getCornerSize());
    }

    /**
     * Pushes a badge number in the way each launcher accepts: through the notification object on
     * Xiaomi, a launcher content-provider call on Huawei, and a broadcast on Samsung. Exceptions
     * are caught and ignored, so a badge failure never stops a notification from posting.
     */
    private void updateCornerMarkIfSupported(Notification notification, int num) {
        if (!supportedConner) {
            return;
        }
        try {
            String manufacturer = Build.MANUFACTURER;
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                if (notification == null) {
                    return;
                }
                // MIUI exposes the badge count only through a hidden field of the notification.
                Field field = notification.getClass().getDeclaredField("extraNotification");
                Object extraNotification = field.get(notification);
                Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
                method.invoke(extraNotification, num);
            } else if ("huawei".equalsIgnoreCase(manufacturer)) {
                Bundle extra = new Bundle();
                extra.putInt("badgenumber", num);
                extra.putString("package", PackageUtils.getPackageName(YouduSDK.getContext()));
                // Huawei and Samsung both receive the same fixed activity class name with the
                // package name.
                extra.putString("class", "im.xinda.youdu.ui.activities.DefaultActivity");
                YouduSDK.getContext().getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                        "change_badge", null, extra);
            } else if ("samsung".equalsIgnoreCase(manufacturer)) {
                Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                intent.putExtra("badge_count", num);
                intent.putExtra("badge_count_package_name", PackageUtils.getPackageName(YouduSDK.getContext()));
                intent.putExtra("badge_count_class_name", "im.xinda.youdu.ui.activities.DefaultActivity");
                YouduSDK.getContext().sendBroadcast(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posted on the main executor after one second at customIds[1], so a newer app notice replaces
     * the older one; tapping opens EnterpriseAppActivity.
     */
    public void showAppNotification(final AppNotice notice, final String title) {
        TaskManager.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                Intent intent = new Intent(YouduSDK.getContext(), EnterpriseAppActivity.class);
                NotificationManager nm = (NotificationManager) YouduSDK.getContext().getSystemService(Service.NOTIFICATION_SERVICE);
                PendingIntent pendingIntent = PendingIntent.getActivity(YouduSDK.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = getNotification(YouduSDK.getContext(), notice.getTip(),
                        pendingIntent, title, notice.getTip(),
                        true, true, UiUtils.INSTANCE.getLogo());
                nm.notify("FeloNotificationService", customIds[1], notification);
            }
        }, 1000);
    }

    /**
     * Runs on the caller's thread and vibrates without sound, at customIds[4].
     */
    public void showPhoneIdentifyNotification(final String title, final String content) {

        Intent intent = new Intent(YouduSDK.getContext(), MainActivity.class);
        NotificationManager nm = (NotificationManager) YouduSDK.getContext().getSystemService(Service.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getActivity(YouduSDK.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = getNotification(YouduSDK.getContext(), content,
                pendingIntent, title, content,
                false, true,  UiUtils.INSTANCE.getLogo());
        nm.notify("FeloNotificationService", customIds[4], notification);
    }

    /**
     * Posts the ongoing "call in progress" notification at customIds[2] through a silent,
     * non-vibrating builder, then sets hasVideoCall. The intent's inviter is -1L, the value
     * showVideoCallMessage returns on without posting.
     */
    public void showVideoCallByFloatView(final String sessionId) {
        taskExecutor.post(new Task() {
            @Override
            public void run() {
                Intent intent = new Intent(YouduSDK.getContext(), MainActivity.class);
                intent.setAction("VOIP_NOTIFICATION");
                intent.putExtra("sessionId", sessionId);
                intent.putExtra("inviter", -1L);
                String title = UIModel.getTitleName(sessionId);
                String content = getString(R.string.calling_and_click_to_continue);
                NotificationManager nm = (NotificationManager) YouduSDK.getContext().getSystemService(Service.NOTIFICATION_SERVICE);
                PendingIntent pendingIntent = PendingIntent.getActivity(YouduSDK.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                nm.notify("FeloNotificationService", customIds[2], callNotificationBuilder(nm)
                        .setSmallIcon(R.drawable.a40_001)
                        .setLargeIcon(getSessionHead(sessionId, true))
                        .setTicker(title + content)
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(true)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setLights(Color.argb(255, 255, 255, 255), 1000, 3000)
                        .setSound(null)
                        .setVibrate(new long[]{0, 0})
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .build());
                hasVideoCall = true;
            }
        });
    }

    /**
     * Posts an incoming voice or video invitation at customIds[2], replacing any call notification
     * there, with the inviter's name before the invitation text.
     */
    public void showVideoCallMessage(final String sessionId, final long inviter, final boolean hasVideo) {
        if (inviter == -1) {
            return;
        }
        taskExecutor.post(new Task() {
            @Override
            public void run() {
                Intent intent = new Intent(YouduSDK.getContext(), MainActivity.class);
                intent.setAction("VOIP_NOTIFICATION");
                intent.putExtra("sessionId", sessionId);
                intent.putExtra("inviter", inviter);
                String title = UIModel.getTitleName(sessionId);
                String content = UIModel.getUserName(inviter) + ":" +
                        (hasVideo ? getString(R.string.invite_you_to_video_call) : getString(R.string.invite_you_to_voice_call));
                NotificationManager nm = (NotificationManager) YouduSDK.getContext().getSystemService(Service.NOTIFICATION_SERVICE);
                PendingIntent pendingIntent = PendingIntent.getActivity(YouduSDK.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                nm.notify("FeloNotificationService", customIds[2], callNotificationBuilder(nm)
                        .setSmallIcon(R.drawable.a40_001)
                        .setLargeIcon(getSessionHead(sessionId, true))
                        .setTicker(title + content)
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(true)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setLights(Color.argb(255, 255, 255, 255), 1000, 3000)
                        .setSound(null)
                        .setVibrate(new long[]{0, 0})
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .build());
                hasVideoCall = true;
            }
        });
    }

    /**
     * Below O this uses the plain builder; from O on it uses the silent, non-vibrating channel, so
     * call notifications never make noise themselves.
     */
    private Notification.Builder callNotificationBuilder(NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Notification.Builder(YouduSDK.getContext());
        }
        return new Notification.Builder(YouduSDK.getContext(),
                notificationChannel(YouduSDK.getContext(), nm, false, false, NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Removes whichever call notification holds customIds[2] and clears the flag that hasVideoCall
     * reports.
     */
    public void cancelVideoAudioCall() {
        NotificationManager nm = (NotificationManager) YouduSDK.getContext().getSystemService(Service.NOTIFICATION_SERVICE);
        nm.cancel("FeloNotificationService", customIds[2]);
        hasVideoCall = false;
    }

    public boolean hasVideoCall() {
        return hasVideoCall;
    }

    /**
     * Creates the conference player once, starts it only if it is stopped, passing true, and
     * remembers which meeting it rings for.
     */
    public void ringAndVibrateForConference(String uuid) {
        if (conferenceReminder == null) {
            conferenceReminder = new RingPlayer();
        }
        conferenceReminder.playIfStopped(true);
        conferenceRing = true;
        this.uuid = uuid;
    }

    /**
     * Shares ringPlayer with ring(); the two differ only in the flag passed to playIfStopped.
     */
    public void ringAndVibrate() {
        if (ringPlayer == null) {
            ringPlayer = new RingPlayer();
        }
        ringPlayer.playIfStopped(true);
        ring = true;
    }

    public void ring() {
        if (ringPlayer == null) {
            ringPlayer = new RingPlayer();
        }
        ringPlayer.playIfStopped(false);
        ring = true;
    }

    /**
     * Stops playback but keeps the player for reuse; does nothing if none exists yet.
     */
    public void pauseRingAndVibrate() {
        if (ringPlayer == null) {
            return;
        }
        ring = false;
        ringPlayer.stop();
    }

    /**
     * Unlike pauseRingAndVibrate, this drops the player, so the next conference ring creates a new
     * one.
     */
    public void stopRingAndVibrateForConference() {
        Logger.info("stopRingAndVibrateForConference");
        if (conferenceReminder == null) {
            return;
        }
        conferenceRing = false;
        conferenceReminder.stop();
        conferenceReminder = null;
    }

    /**
     * && stops the check early, so this.uuid is read only while conferenceRing is true, and it is
     * always set when conferenceRing becomes true.
     */
    public boolean isConferenceRinging(String uuid) {
        return conferenceRing && this.uuid.equals(uuid);
    }

    /**
     * Marks the ring stopped at once but releases the player one second later, and only if no ring
     * has started since; ringing again within that second keeps the player.
     */
    public void stopRingAndVibrate() {
        ring = false;
        TaskManager.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                if (ringPlayer != null && !ring) {
                    ringPlayer.end((player) -> {
                        player.release();
                        ringPlayer = null;
                    });
                }
            }
        }, 1000);

    }

    /**
     * Builds the overlay for a minimized call. The container must exist before
     * getPopWindowLayoutParams, which may inflate into it. Measuring with no constraints gives the
     * touch listener a measured width to use when snapping to an edge.
     */
    public void showPopupWindow() {
        Context context = YouduSDK.getContext();
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        floatMainView = new LinearLayout(context);
        WindowManager.LayoutParams lp = getPopWindowLayoutParams(context);
        mWindowManager.addView(floatMainView, lp);

        int specW = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int specH = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        floatMainView.measure(specW, specH);

        setPopupTouchlistener(context, floatMainView, lp);
    }

    /**
     * Shows the meeting overlay once. meetingView is detached from its current parent first,
     * because a view can have only one parent.
     */
    public void showMeetingPopupWindow(ReactRootView meetingView) {
        if (isMeetingShown) return;

        if (meetingView.getParent() != null) {
            ((ViewGroup)meetingView.getParent()).removeView(meetingView);
        }

        BaseActivity.isMeetingMinimized = true;
        Context context = YouduSDK.getContext();
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        floatMeetingView = new LinearLayout(context);
        WindowManager.LayoutParams lp = getMeetingPopWindowLayoutParams(context, meetingView);
        mWindowManager.addView(floatMeetingView, lp);

        int specW = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int specH = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        floatMeetingView.measure(specW, specH);

        setFloatViewPopupTouchListener(context, floatMeetingView, lp);
        // Clips the overlay to a 12 dp rounded rectangle; setClipToOutline is what applies the
        // outline.
        floatMeetingView.setOutlineProvider(new ViewOutlineProvider() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void getOutline(View view, Outline outline) {
                float cornerRadius  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f,
                        context.getResources().getDisplayMetrics());
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        floatMeetingView.setClipToOutline(true);
        isMeetingShown = true;
    }

    /**
     * The layout-params call inflates the talkie layout into the container, so the button lookup
     * after it finds talkieBtn. The button image follows the current microphone state, and the
     * second image is used when there is no talkie session.
     */
    public void showTalkiePopupWindow() {
        if (isTalkieShown) return;

        BaseActivity.isTalkieMinimized = true;
        Context context = YouduSDK.getContext();
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        floatTalkieView = new LinearLayout(context);
        WindowManager.LayoutParams lp = getTalkiePopWindowLayoutParams(context);

        ImageButton talkieButton = floatTalkieView.findViewById(R.id.talkieBtn);
        if (YDGroupTalkieModel.currentTalkieInfo != null) {
            if (YDGroupTalkieModel.currentTalkieInfo.getMicrophoneState() == 1) {
                talkieButton.setBackgroundResource(R.drawable.a_02_0010_01);
            } else {
                talkieButton.setBackgroundResource(R.drawable.a_02_0010_02);
            }
        } else {
            talkieButton.setBackgroundResource(R.drawable.a_02_0010_02);
        }
        mWindowManager.addView(floatTalkieView, lp);

        int specW = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int specH = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        floatTalkieView.measure(specW, specH);

        setFloatViewPopupTouchListener(context, floatTalkieView, lp);
        isTalkieShown = true;
    }



    /**
     * Drag handler for overlays with top-left gravity. Moves within 10 px count as a tap, which
     * runs the action of whichever overlay this is. After a drag, the view animates to the nearer
     * screen edge. It always returns false, and while the animation runs it ignores touches.
     */
    private void setPopupTouchlistener(Context context, final View view, final WindowManager.LayoutParams wmParams) {
        view.setOnTouchListener(new View.OnTouchListener() {
            final PointF start = new PointF();
            final Point startWm = new Point();
            boolean isMoved = false;
            boolean animation = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (animation) {
                    return false;
                }
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        start.set(event.getRawX(), event.getRawY());
                        startWm.set(wmParams.x, wmParams.y);
                        isMoved = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The squared distance is compared with 100, so any movement within a 10
                        // px radius of the touch-down point is not a drag.
                        if ((event.getRawX() - start.x) * (event.getRawX() - start.x) +
                                (event.getRawY() - start.y) * (event.getRawY() - start.y) <= 100) {
                            return false;
                        }
                        isMoved = true;

                        // The window position follows the finger from where the window was at
                        // touch-down.
                        wmParams.x = startWm.x + (int) (event.getRawX() - start.x);
                        wmParams.y = startWm.y + (int) (event.getRawY() - start.y);
                        Logger.info("position :" + wmParams.x + " Y:" + wmParams.y);

                        mWindowManager.updateViewLayout(view, wmParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!isMoved) {
                            if (floatMainView == view) {
                                //恢复原来的界面
                                recoverVideoCallActivity();
                            } else if (floatWebRTCView == view) {
                                recoverWebRTCActivity();
                            } else if (floatTalkieView == view) {
                                BaseActivity.muteOrUnmuteTalkie();
                            }
                        }
                        // fall through: a finished drag snaps to the nearest screen edge
                    case MotionEvent.ACTION_CANCEL:
                        if(isMoved) {
                            int standardX;
                            int width = Utils.getDeviceWidth(context);
                            int selfWidth = view.getMeasuredWidth();
                            int padding = Utils.dip2px(context, 8);
                            // Snaps by the view's centre. For example, with a width of 1080, a
                            // view 240 wide, 24 px of padding and x = 500, the centre is 620,
                            // which is at least 540, so the target is 1080 - 24 - 240 = 816.
                            boolean mid = wmParams.x + (selfWidth / 2) >= width / 2;
                            if (mid) standardX = width - padding - selfWidth;
                            else standardX = padding;
                            animationTo(standardX);
                        }
                        break;

                }
                return false;
            }

            // Moves one step per main-loop post: a fifth of the remaining distance, capped at 10
            // dp and raised to at least min(remaining, 2 dp). For example, at 3 px per dp, 316 px
            // left gives 63, capped to 30, and a final 4 px gives 4, so it lands exactly.
            private void animationTo(int standardX) {
                if (mWindowManager == null) return;
                if (standardX == wmParams.x) {
                    animation = false;
                    return;
                }
                animation = true;
                int offset = (standardX - wmParams.x) / 5;
                int maxSpeed = Utils.dip2px(context, 10);
                int delta = Math.min(Math.abs(standardX - wmParams.x), Utils.dip2px(context, 2));
                if (Math.abs(offset) > maxSpeed)
                    offset = ((standardX - wmParams.x) < 0) ? -1 * maxSpeed : maxSpeed;
                if (Math.abs(offset) < delta)
                    offset = ((standardX - wmParams.x) < 0) ? -1 * delta : delta;

                wmParams.x = offset == 0 ? standardX : wmParams.x + offset;

                mWindowManager.updateViewLayout(view, wmParams);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        animationTo(standardX);
                    }
                });
            }

        });
    }

    /**
     * Same drag, tap and edge-snap behaviour for the meeting and talkie overlays, which also
     * resume the meeting on a tap. Their gravity is right and bottom, so x and y count from those
     * edges: the finger's movement is subtracted from the start offset, and the absolute value
     * keeps both non-negative.
     */
    private void setFloatViewPopupTouchListener(Context context, final View view, final WindowManager.LayoutParams wmParams) {
        final boolean isMeeting = floatMeetingView == view;
        view.setOnTouchListener(new View.OnTouchListener() {
            // Only initial values; ACTION_DOWN overwrites start and startWm before any move uses
            // them.
            int y = isMeeting ? Utils.getDeviceHeight(context) - Utils.dip2px(context, 70) : Utils.dip2px(context, 70);
            final PointF start = new PointF(0, y);
            final Point startWm = new Point(0, y);
            boolean isMoved = false;
            boolean animation = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.error(JSON.toJSONString(event));
                if (animation) {
                    return false;
                }

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        start.set(event.getRawX(), event.getRawY());
                        startWm.set(wmParams.x, wmParams.y);
                        isMoved = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Logger.error("action_move");
                        if ((event.getRawX() - start.x) * (event.getRawX() - start.x) +
                                (event.getRawY() - start.y) * (event.getRawY() - start.y) <= 100) {
                            return false;
                        }
                        isMoved = true;

                        wmParams.x = Math.abs(startWm.x - (int) (event.getRawX() - start.x));
                        wmParams.y = Math.abs(startWm.y - (int) (event.getRawY() - start.y));

                        mWindowManager.updateViewLayout(view, wmParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        Logger.error("action_up");
                        if (!isMoved) {
                            if (floatMainView == view) {
                                //恢复原来的界面
                                recoverVideoCallActivity();
                            } else if (floatWebRTCView == view) {
                                recoverWebRTCActivity();
                            } else if (floatTalkieView == view) {
                                BaseActivity.muteOrUnmuteTalkie();
                            } else if (floatMeetingView == view) {
                                BaseActivity.resumeMeeting(view);
                            }
                        }
                        // fall through: a finished drag snaps to the nearest screen edge
                    case MotionEvent.ACTION_CANCEL:
                        if(isMoved) {
                            int standardX;
                            int width = Utils.getDeviceWidth(context);
                            int selfWidth = view.getMeasuredWidth();
                            int padding = Utils.dip2px(context, 8);
                            boolean mid = wmParams.x + (selfWidth / 2) >= width / 2;
                            if (mid) standardX = width - padding - selfWidth;
                            else standardX = padding;
                            animationTo(standardX);
                        }
                        break;

                }
                return false;
            }

            private void animationTo(int standardX) {
                if (mWindowManager == null) return;
                if (standardX == wmParams.x) {
                    animation = false;
                    return;
                }
                animation = true;
                int offset = (standardX - wmParams.x) / 5;
                int maxSpeed = Utils.dip2px(context, 10);
                int delta = Math.min(Math.abs(standardX - wmParams.x), Utils.dip2px(context, 2));
                if (Math.abs(offset) > maxSpeed)
                    offset = ((standardX - wmParams.x) < 0) ? -1 * maxSpeed : maxSpeed;
                if (Math.abs(offset) < delta)
                    offset = ((standardX - wmParams.x) < 0) ? -1 * delta : delta;

                wmParams.x = offset == 0 ? standardX : wmParams.x + offset;

                mWindowManager.updateViewLayout(view, wmParams);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        animationTo(standardX);
                    }
                });
            }

        });
    }

    /**
     * Overlay parameters for the minimized call. The window type is chosen by API level, and the
     * gravity is top-left. For a muted or conference call, the compact call layout is inflated
     * into floatMainView and placed 80 dp wide from the right edge, e.g. 1080 - 240 - 24 = 816 at
     * 3 px per dp.
     */
    private WindowManager.LayoutParams getPopWindowLayoutParams(Context context) {
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        wmParams.format = 1;
        wmParams.flags = 8;
        wmParams.gravity = Gravity.START | Gravity.TOP;

        wmParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wmParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        int dw = Utils.getDeviceWidth(context);
        int pixel = Utils.dip2px(context, 1);

        MediaChatInfo mediaChatInfo = YDApiClient.INSTANCE.getModelManager().getAgoraModel().getMediaChatInfo();
        if (mediaChatInfo.isMutedVideo() || mediaChatInfo.getType() == MediaChatInfo.Type.VideoConference) {
            wmParams.x = dw - pixel * 80 - pixel * 8;
            wmParams.y = pixel * 48;
            View.inflate(context, R.layout.float_window_call, floatMainView);
        } else {
            // Video calls leave room for the 90 dp remote view that showFloatView adds, e.g. 1080
            // - 270 - 30 = 780 at 3 px per dp.
            wmParams.x = dw - pixel * 90 - 10 * pixel;
            wmParams.y = 10 * pixel;
        }
        return wmParams;
    }

    /**
     * Wraps the content, 70 dp up from the bottom-right corner, and inflates the talkie layout
     * into floatTalkieView.
     */
    private WindowManager.LayoutParams getTalkiePopWindowLayoutParams(Context context) {
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        wmParams.format = 1;
        wmParams.flags = 8;
        wmParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;

        wmParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wmParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        int pixel = Utils.dip2px(context, 1);

        wmParams.x = 0;
        wmParams.y = 70 * pixel;

        View.inflate(context, R.layout.float_window_talkie, floatTalkieView);

        return wmParams;
    }

    /**
     * A fixed 120 x 160 dp window. With bottom gravity, y is measured upward from the bottom edge,
     * so a device height minus 70 dp puts the window near the top.
     */
    private WindowManager.LayoutParams getMeetingPopWindowLayoutParams(Context context, ReactRootView meetingView) {
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        wmParams.format = 1;
        wmParams.flags = 8;
        wmParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;

        int pixel = Utils.dip2px(context, 1);
        wmParams.width = 120 * pixel;
        wmParams.height = 160 * pixel;
        wmParams.x = 0;
        wmParams.y = Utils.getDeviceHeight(context) - 70 * pixel;
        View.inflate(context, R.layout.float_window_meeting, floatMeetingView);

        return wmParams;
    }

    /**
     * Builds the avatar-and-name tile shown when the active speaker has no video. An empty, null
     * or "undefined" name falls back to the uid, and an audioState of 0 picks the first icon.
     */
    private View getFloatMeetViewByInfo(int activeUid, int audioState, int videoState, String userName, String userLogo) {
        View view = View.inflate(YouduSDK.getContext(), R.layout.float_meet_view, null);
        HeadPortraitView ivHead = (HeadPortraitView) view.findViewById(R.id.ivHead);
        ivHead.disableCommon = true;
        ImageLoader.getInstance().displayImage(userLogo, ivHead);
        TextView tvUserName = (TextView) view.findViewById(R.id.tvUserName);
        if (StringUtils.isEmptyOrNull(userName) || "undefined".equalsIgnoreCase(userName)) {
            userName = activeUid + "";
        }
        tvUserName.setText(userName);
        tvUserName.setClipToOutline(true);
        tvUserName.setOutlineProvider(new ViewOutlineProvider() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void getOutline(View view, Outline outline) {
                float cornerRadius  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f,
                        YouduSDK.getContext().getResources().getDisplayMetrics());
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        ImageView ivAudioStatus = (ImageView) view.findViewById(R.id.ivAudioStatus);
        if (audioState == 0) {
            ivAudioStatus.setImageResource(R.drawable.res_img_05_026_02);
        } else {
            ivAudioStatus.setImageResource(R.drawable.res_img_05_025_01);
        }
        return view;
    }


    /**
     * Closing the overlay comes first; the conference screen is then reopened for the same session
     * with inviter -1.
     */
    private void recoverVideoCallActivity() {

        hideFloatView();

        MediaChatInfo mediaChatInfo = YDApiClient.INSTANCE.getModelManager().getAgoraModel().getMediaChatInfo();
        ActivityDispatcher.gotoConferenceSecureByJoin(mediaChatInfo.getSessionId(), -1L);
    }

    private void recoverWebRTCActivity() {
        hideFloatView();

        MediaChatInfo mediaChatInfo = YDApiClient.INSTANCE.getModelManager().getAgoraModel().getMediaChatInfo();
        ActivityDispatcher.gotoConferenceSecureByJoin(mediaChatInfo.getSessionId(), -1L);
    }

    /**
     * Removes the call overlay only if it is showing, but always clears the flags, and clearing
     * the media info's float flag ends the updateTimeTextView loop.
     */
    public void hideFloatView() {
        if (isShown) {
            if (floatMainView != null) {
                mWindowManager.removeView(floatMainView);
                floatMainView = null;
            }
        }
        isShown = false;
        YDApiClient.INSTANCE.getModelManager().getAgoraModel().getMediaChatInfo().setFloatWindow(false);
    }

    /**
     * Like hideFloatView, for the talkie overlay; it also resets BaseActivity's minimized flag and
     * the talkie session's float flag.
     */
    public void hideTalkieFloatView() {
        if (isTalkieShown) {
            if (floatTalkieView != null) {
                mWindowManager.removeView(floatTalkieView);
                floatTalkieView = null;
            }
        }
        BaseActivity.isTalkieMinimized = false;
        isTalkieShown = false;
        if (YDGroupTalkieModel.currentTalkieInfo != null) {
            YDGroupTalkieModel.currentTalkieInfo.setFloatWindow(false);
        }
    }

    /**
     * Resets the meeting flags even if no overlay was showing; floatMeetingView is kept, not set
     * to null.
     */
    public void hideMeetingFloatView() {
        if (isMeetingShown) {
            if (floatMeetingView != null) {
                mWindowManager.removeView(floatMeetingView);
            }
        }
        BaseActivity.isMeetingMinimized = false;
        isMeetingShown = false;
        if (YDMeetingModel.currentMeetingInfo != null) {
            YDMeetingModel.currentMeetingInfo.setFloatWindow(false);
        }
    }


    /**
     * Formats the connected seconds as mm:ss, e.g. 125 becomes "02:05". It needs float_time_view,
     * which exists only in the compact call layout inflated into floatMainView.
     */
    public void _updateTimeTextView() {
        MediaChatInfo mediaChatInfo = YDApiClient.INSTANCE.getModelManager().getAgoraModel().getMediaChatInfo();
        int connectTime = mediaChatInfo.getConnectTime();
        DecimalFormat format = new DecimalFormat("00");
        String text = format.format(connectTime / 60) + ":" + format.format(connectTime % 60);
        TextView timeView = (TextView) floatMainView.findViewById(R.id.float_time_view);
        timeView.setText(text);
    }

    /**
     * Updates once a second for as long as the media info is marked as a float window;
     * hideFloatView clears that mark, which ends the loop.
     */
    public void updateTimeTextView() {
        if (!YDApiClient.INSTANCE.getModelManager().getAgoraModel().getMediaChatInfo().isFloatWindow())
            return;

        _updateTimeTextView();

        TaskManager.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                updateTimeTextView();
            }
        }, 1000);
    }

    /**
     * Minimizes a call. A call that is not connected just finishes the activity. When overlays are
     * not allowed on M and later, it shows a dialog and returns false. Otherwise it marks the call
     * as floating, posts the ongoing notification, adds the overlay if allowed, or else warns
     * later, and finishes the activity.
     */
    public boolean showFloatView(Activity ctx, int action) {
        final MediaChatInfo mediaChatInfo = YDApiClient.INSTANCE.getModelManager().getAgoraModel().getMediaChatInfo();
        if (mediaChatInfo.isConversational() == false) {
            ctx.finish();
            return true;
        }
        Toast.makeText(ctx, R.string.video_call_minimized, Toast.LENGTH_SHORT).show();
        if (!PermissionPresenter.checkAlterWindow() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((BaseActivity) ctx).showConfirmDialog(getString(R.string.fs_no_authorization_alert_window_permission,
                    LanguageUtil.getAppName()), (event) -> {

                        // Minimize unless the system overlay settings were opened.
                        boolean minimize = true;
                        // The call is not minimized only when the settings screen actually opened;
                        // otherwise it falls back to a notification-only minimize with no overlay.
                        if (event.equals(getString(R.string.goto_setting))) {
                            minimize = !ActivityDispatcher.gotoSystemAlterWindowSetting(ctx, action);
                        }

                        if (!minimize) {
                            return;
                        }
                        isShown = true;

                        mediaChatInfo.setFloatWindow(true);
                        showVideoCallByFloatView(mediaChatInfo.getSessionId());
                        ctx.finish();
                    },
                    getString(R.string.goto_setting), getString(R.string.i_know));
            return false;
        }


        isShown = true;

        mediaChatInfo.setFloatWindow(true);
        showVideoCallByFloatView(mediaChatInfo.getSessionId());
        if (PermissionPresenter.checkAlterWindow()) {
            showPopupWindow();
            // Muted or conference calls show the timer and pause remote rendering; a one-to-one
            // video call instead moves the remote SurfaceView into the overlay at 90 x 160 dp.
            if (mediaChatInfo.isMutedVideo() || mediaChatInfo.getType() == MediaChatInfo.Type.VideoConference) {
                updateTimeTextView();
                YDApiClient.INSTANCE.getModelManager().getAgoraModel().setRtcStateForFloatView(false);
            } else {
                long gid = mediaChatInfo.getOtherGid();
                SurfaceView svRemote = YDApiClient.INSTANCE.getModelManager().getAgoraModel().getWorkerThread().renderRemoteViewFor(gid);

                // The SurfaceView is detached from its current parent before it is added, because
                // a view can have only one parent.
                ViewGroup parent = (ViewGroup) svRemote.getParent();
                if (parent != null) {
                    parent.removeView(svRemote);
                }
                svRemote.setLayoutParams(new LinearLayout.LayoutParams(Utils.dip2px(YouduSDK.getContext(), 90), Utils.dip2px(YouduSDK.getContext(), 160)));
                floatMainView.addView(svRemote);
            }

        } else {
            // Reached below M without the permission: rendering is paused, and after 100 ms a
            // dialog explaining the missing permission opens on whichever activity is current.
            YDApiClient.INSTANCE.getModelManager().getAgoraModel().setRtcStateForFloatView(false);
            TaskManager.getMainExecutor().postDelayed(new Task() {
                @Override
                protected void run() throws Exception {
                    YouduSDK.currentActivityWithCallback(new TaskCallback<Activity>() {
                        @Override
                        public void onFinished(Activity activity) {
                            YouduSDK.clearActivityCallBack(this);
                            new TextDialog(activity).setContent(getString(R.string.fs_floating_permission_not_allow,
                                    YDApiClient.INSTANCE.getAppImpl().getAppName()))
                                    .setTitle(getString(R.string.floating_permission_not_yet_permitted))
                                    .setFirstButton(getString(R.string.i_know))
                                    .show();
                        }
                    })
                    ;
                }
            }, 100);
        }


        ctx.finish();
        return true;

    }

    /**
     * Minimizes a meeting. Unlike showFloatView, declining the permission dialog never minimizes,
     * and this method does not finish the activity.
     */
    public boolean showMeetingFloatView(Activity ctx, ReactRootView meetingView, int action) {


        if (!PermissionPresenter.checkAlterWindow() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((BaseActivity) ctx).showConfirmDialog(getString(R.string.fs_no_authorization_alert_window_permission,
                    LanguageUtil.getAppName()), (event) -> {
                        if (event.equals(getString(R.string.goto_setting))) {
                            ActivityDispatcher.gotoSystemAlterWindowSetting(ctx, action);
                        }
                    },
                    getString(R.string.goto_setting), getString(R.string.i_know));
            return false;
        }

        if (YDMeetingModel.currentMeetingInfo != null) {
            YDMeetingModel.currentMeetingInfo.setFloatWindow(true);
        }

        if (PermissionPresenter.checkAlterWindow()) {
            showMeetingPopupWindow(meetingView);
        } else {
            TaskManager.getMainExecutor().postDelayed(new Task() {
                @Override
                protected void run() throws Exception {
                    YouduSDK.currentActivityWithCallback(new TaskCallback<Activity>() {
                        @Override
                        public void onFinished(Activity activity) {
                            YouduSDK.clearActivityCallBack(this);
                            new TextDialog(activity).setContent(getString(R.string.fs_floating_permission_not_allow,
                                    YDApiClient.INSTANCE.getAppImpl().getAppName()))
                                    .setTitle(getString(R.string.floating_permission_not_yet_permitted))
                                    .setFirstButton(getString(R.string.i_know))
                                    .show();
                        }
                    })
                    ;
                }
            }, 100);
        }

        return true;

    }

    /**
     * Same permission flow as showMeetingFloatView, for the talkie overlay.
     */
    public boolean showTalkieFloatView(Activity ctx, int action) {
        if (!PermissionPresenter.checkAlterWindow() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((BaseActivity) ctx).showConfirmDialog(getString(R.string.fs_no_authorization_alert_window_permission,
                    LanguageUtil.getAppName()), (event) -> {
                        if (event.equals(getString(R.string.goto_setting))) {
                            ActivityDispatcher.gotoSystemAlterWindowSetting(ctx, action);
                        }
                    },
                    getString(R.string.goto_setting), getString(R.string.i_know));
            return false;
        }


        if (YDGroupTalkieModel.currentTalkieInfo != null) {
            YDGroupTalkieModel.currentTalkieInfo.setFloatWindow(true);
        }

        if (PermissionPresenter.checkAlterWindow()) {
            showTalkiePopupWindow();
        } else {
            TaskManager.getMainExecutor().postDelayed(new Task() {
                @Override
                protected void run() throws Exception {
                    YouduSDK.currentActivityWithCallback(new TaskCallback<Activity>() {
                        @Override
                        public void onFinished(Activity activity) {
                            YouduSDK.clearActivityCallBack(this);
                            new TextDialog(activity).setContent(getString(R.string.fs_floating_permission_not_allow,
                                    YDApiClient.INSTANCE.getAppImpl().getAppName()))
                                    .setTitle(getString(R.string.floating_permission_not_yet_permitted))
                                    .setFirstButton(getString(R.string.i_know))
                                    .show();
                        }
                    })
                    ;
                }
            }, 100);
        }

        return true;

    }

    /**
     * Switches an open call overlay to the compact timer layout. The new x equals the compact
     * position used in getPopWindowLayoutParams, 80 dp wide plus 8 dp of margin from the right
     * edge.
     */
    public void changeFloatView() {
        if (floatMainView == null)
            return;
        floatMainView.removeAllViews();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) floatMainView.getLayoutParams();
        lp.x = Utils.getDeviceWidth(YouduSDK.getContext()) -
                Utils.dip2px(YouduSDK.getContext(), 88);
        mWindowManager.updateViewLayout(floatMainView, lp);
        View.inflate(floatMainView.getContext(), R.layout.float_window_call, floatMainView);
        YDApiClient.INSTANCE.getModelManager().getAgoraModel().setRtcStateForFloatView(false);
        updateTimeTextView();
    }

    /**
     * Posted after one second under id -7, outside customIds, so cancelAll's loop over the fixed
     * ids does not remove it.
     */
    public void showGroupTalkieNotification(final TalkieInfo talkieInfo) {
        TaskManager.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                Intent intent = new Intent(YouduSDK.getContext(), EnterpriseAppActivity.class);
                NotificationManager nm = (NotificationManager) YouduSDK.getContext().getSystemService(Service.NOTIFICATION_SERVICE);
                PendingIntent pendingIntent = PendingIntent.getActivity(YouduSDK.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = getNotification(YouduSDK.getContext(), talkieInfo.getNoticeContent(),
                        pendingIntent, talkieInfo.getTitle(), talkieInfo.getNoticeContent(),
                        true, true, UiUtils.INSTANCE.getLogo());
                nm.notify("FeloNotificationService", -7, notification);
            }
        }, 1000);
    }


    /**
     * Does nothing when no talkie overlay exists; a microphone state of 0 picks the second image,
     * and any other value picks the first.
     */
    public void setTalkieMicBtn(int microphoneState, int volume) {
        if (floatTalkieView != null) {
            ImageButton talkieButton = floatTalkieView.findViewById(R.id.talkieBtn);
            talkieButton.setBackgroundResource(microphoneState == 0 ? R.drawable.a_02_0010_02 : R.drawable.a_02_0010_01);
        }
    }

    public void showReationNotification(String sessionId, long messageId, long sender, String emoji) {
        if (sender == 0) {
            return;
        }
        final MessageInfo message = YDApiClient.INSTANCE.getModelManager().getMsgModel().findMessageInfo(sessionId, messageId);
        long myGid = YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getGid();
        if (message == null || sender == myGid || message.getSender() != myGid) {
            return;
        }

        String myState = YDApiClient.INSTANCE.getModelManager().getStateModel().getMyState();
        if (myState.equals(YDStateModel.PC_ONLINE) || myState.equals(YDStateModel.WEB_ONLINE) ||
                myState.equals(YDStateModel.RTX_ONLINE) || myState.equals(YDStateModel.MAC_ONLINE) ||
                myState.equals(YDStateModel.IPAD_ONLINE)) {

            if (!YDApiClient.INSTANCE.getModelManager().getSettingModel().getMsgRemindPreferenceLocal()) {
                return;
            }
        }
        boolean notificationSound = YDApiClient.INSTANCE.getModelManager().getSettingModel().haveSound();
        boolean notificationVibration = YDApiClient.INSTANCE.getModelManager().getSettingModel().haveVibration();

        String name = UIModel.getOrgDisplayName(sender);
        // The reacted message's text becomes the title, and the reactor's name with the emoji
        // becomes the body.
        String title = UIModel.messageInfoToStringNoEM(message);

        Context ctx = YouduSDK.getContext();
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setAction("NOTICE_NOTIFICATION");
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("msgId", messageId);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Service.NOTIFICATION_SERVICE);
        Integer showId = 0;

        try {
            lock.lock();
            // Under the lock because nextReactionShowId changes reactionShowList and the shared
            // record map.
            showId = nextReactionShowId(nm, sessionId, messageId);
        } finally {
            lock.unlock();
        }

        String content = name + ": " + emoji;

        if (!ActivityCollector.getInstance().isTop(LoginActivity.class)) {
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, showId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n = getNotification(ctx, content, pendingIntent, title, content,
                    notificationSound, notificationVibration, getSessionHead(sessionId, true));

            nm.notify("ReactionNotificationService", showId, n);
            if (notificationVibration) {
                Vibrator vibrator = (Vibrator) YouduSDK.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) vibrator.vibrate(200);
            }
            isClear = false;
        }
    }

    /**
     * Updates the meeting overlay. When there is no video or no active speaker, it shows the
     * native tile, creating it once and then updating its name, avatar and audio icon in place.
     * Otherwise it shows the container holding BaseActivity.meetingView, which is added once.
     */
    public void setMeetInfo(JSONObject meetingInfo) {

        Logger.info(String.valueOf(meetingInfo));
        floatMeetInfo = meetingInfo;
        // The info is stored before this check, so it is kept even when no overlay or no info is
        // present.
        if (floatMeetingView == null || meetingInfo == null)
            return;

        int activeUid = meetingInfo.getIntValue("activeUid");
        int audioState = meetingInfo.getIntValue("audioState");
        int videoState = meetingInfo.getIntValue("videoState");
        String userName = meetingInfo.getString("userName");
        String userLogo = meetingInfo.getString("userLogo");
        LinearLayout viewNative = (LinearLayout) floatMeetingView.findViewById(R.id.containerNative);
        LinearLayout container = (LinearLayout) floatMeetingView.findViewById(R.id.container);
        if (videoState == 0 || activeUid == 0) {
            viewNative.setVisibility(View.VISIBLE);
            container.setVisibility(View.GONE);
            if (viewNative.getChildCount() == 0) {
                viewNative.addView(getFloatMeetViewByInfo(activeUid, audioState, videoState, userName, userLogo), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {

                View nativeView = viewNative.getChildAt(0);
                TextView tvUserName = (TextView) nativeView.findViewById(R.id.tvUserName);
                ImageView ivAudioStatus = (ImageView) nativeView.findViewById(R.id.ivAudioStatus);
                HeadPortraitView ivHead = (HeadPortraitView) nativeView.findViewById(R.id.ivHead);
                ivHead.disableCommon = true;
                ImageLoader.getInstance().displayImage(userLogo, ivHead);
                if (StringUtils.isEmptyOrNull(userName) || "undefined".equalsIgnoreCase(userName)) {
                    userName = activeUid + "";
                }
                tvUserName.setText(userName);
                if (audioState == 0) {
                    ivAudioStatus.setImageResource(R.drawable.res_img_05_026_02);
                } else {
                    ivAudioStatus.setImageResource(R.drawable.res_img_05_025_01);
                }

            }
        } else {
            viewNative.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);

            // The container is filled only once, so later calls just toggle visibility.
            if (container.getChildCount() == 0) {
                container.addView(BaseActivity.meetingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

}
