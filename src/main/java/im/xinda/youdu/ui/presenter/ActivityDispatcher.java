/*
 * Acts as the central static launcher that turns UI requests into Android Intents for the app's
 * own screens, system pickers and other installed apps. Most methods first ask
 * ActivityCollector.isTopUnderSecond about the target activity class and return silently when it
 * holds. Otherwise they fill named extras and call startActivity, or startActivityForResult on a
 * context cast to Activity when a request code is involved, so those callers must pass an
 * Activity. Several entry points first fetch data through YDApiClient models and finish the launch
 * inside a TaskCallback, sometimes moving to TaskManager's main executor before touching UI. Two
 * static flags, isOpeningApp and isToVoteWeb, are shared across calls and block a second launch
 * while an asynchronous one is pending. Web pages go through gotoYouduWeb and its variants, and
 * React-hosted pages go through FeloReactActivity with a JSON eventData string.
 */
package im.xinda.youdu.ui.presenter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Pair;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.google.zxing.integration.android.IntentIntegrator;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.AppInfo;
import im.xinda.youdu.sdk.item.ChannelInfo;
import im.xinda.youdu.sdk.item.ChatMsgInfo;
import im.xinda.youdu.sdk.item.ClientItem;
import im.xinda.youdu.sdk.item.UIAppUrlInfo;
import im.xinda.youdu.sdk.item.UIDepartmentInfo;
import im.xinda.youdu.sdk.item.UIFileInfo;
import im.xinda.youdu.sdk.item.UILocationInfo;
import im.xinda.youdu.sdk.item.UISimpleSessionInfo;
import im.xinda.youdu.sdk.item.UISimpleUserInfo;
import im.xinda.youdu.sdk.item.VoipInfo;
import im.xinda.youdu.sdk.item.WipeInfo;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.PackageUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.loader.AttachmentDownloader;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.model.YDTranslateModel;
import im.xinda.youdu.sdk.model.YDURL;
import im.xinda.youdu.sdk.presenter.ActivityPresenter;
import im.xinda.youdu.sdk.segment.MsgSegmentBase;
import im.xinda.youdu.sdk.utils.ActivityCollector;
import im.xinda.youdu.sdk.utils.Album;
import im.xinda.youdu.sdk.utils.Const;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.AccountSafetyActivity;
import im.xinda.youdu.ui.activities.AlbumActivity;
import im.xinda.youdu.ui.activities.AllSessionsActivity;
import im.xinda.youdu.ui.activities.AnnouncementModifyActivity;
import im.xinda.youdu.ui.activities.ApplicationDetailsActivity;
import im.xinda.youdu.ui.activities.AvatarCameraCaptureActivity;
import im.xinda.youdu.ui.activities.AvatarEditActivity;
import im.xinda.youdu.ui.activities.AvatarPreviewActivity;
import im.xinda.youdu.ui.activities.BackgroundActivity;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.BroadcastMsgActivity;
import im.xinda.youdu.ui.activities.CaptureQrcodeActivity;
import im.xinda.youdu.ui.activities.ChannelDetailActivity;
import im.xinda.youdu.ui.activities.ChannelShareActivity;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.activities.ChatDetailActivity;
import im.xinda.youdu.ui.activities.ChatFileActivity;
import im.xinda.youdu.ui.activities.ChatPhotoPreviewActivity;
import im.xinda.youdu.ui.activities.ChatRecordActivity;
import im.xinda.youdu.ui.activities.CheckFileActivity;
import im.xinda.youdu.ui.activities.ClientManagerActivity;
import im.xinda.youdu.ui.activities.CodeReceiverActivity;
import im.xinda.youdu.ui.activities.CollectDetailActivity;
import im.xinda.youdu.ui.activities.ConfirmLoginActivity;
import im.xinda.youdu.ui.activities.CreatePswActivity;
import im.xinda.youdu.ui.activities.DBMigrationActivity;
import im.xinda.youdu.ui.activities.DefaultBackgroundActivity;
import im.xinda.youdu.ui.activities.DeptActivity;
import im.xinda.youdu.ui.activities.DeptPreviewActivity;
import im.xinda.youdu.ui.activities.DevicesActivity;
import im.xinda.youdu.ui.activities.DoubleMeetingActivity;
import im.xinda.youdu.ui.activities.DownloadOrUpdateActivity;
import im.xinda.youdu.ui.activities.EnterPswActivity;
import im.xinda.youdu.ui.activities.EnterpriseServerInfoSearchActivity;
import im.xinda.youdu.ui.activities.FavoriteDepartmentActivity;
import im.xinda.youdu.ui.activities.FeedBackActivity;
import im.xinda.youdu.ui.activities.FeloReactActivity;
import im.xinda.youdu.ui.activities.FileBrowserActivity;
import im.xinda.youdu.ui.activities.FileCacheClearActivity;
import im.xinda.youdu.ui.activities.FontSettingActivity;
import im.xinda.youdu.ui.activities.GalleryActivity;
import im.xinda.youdu.ui.activities.InvitationEditActivity;
import im.xinda.youdu.ui.activities.InvitationShowActivity;
import im.xinda.youdu.ui.activities.InviteFellowsActivity;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.ManageStickerActivity;
import im.xinda.youdu.ui.activities.MapLocationActivity;
import im.xinda.youdu.ui.activities.MapViewActivity;
import im.xinda.youdu.ui.activities.MeetingActivity;
import im.xinda.youdu.ui.activities.MessageAlertSettingActivity;
import im.xinda.youdu.ui.activities.MineActivity;
import im.xinda.youdu.ui.activities.ModifyPasswordActivity;
import im.xinda.youdu.ui.activities.OfflinePasswordSettingActivity;
import im.xinda.youdu.ui.activities.PhoneIdentifyActivity;
import im.xinda.youdu.ui.activities.PhoneRegionListActivity;
import im.xinda.youdu.ui.activities.ProfileActivity;
import im.xinda.youdu.ui.activities.QrcodeDisplayActivity;
import im.xinda.youdu.ui.activities.RadioListActivity;
import im.xinda.youdu.ui.activities.ReceiptStatusActivity;
import im.xinda.youdu.ui.activities.SDCardActivity;
import im.xinda.youdu.ui.activities.SMSResultActivity;
import im.xinda.youdu.ui.activities.SMSSendActivity;
import im.xinda.youdu.ui.activities.SearchActivity;
import im.xinda.youdu.ui.activities.SearchIndexDownloadActivity;
import im.xinda.youdu.ui.activities.ServerQrcodeActivity;
import im.xinda.youdu.ui.activities.ServerSettingActivity;
import im.xinda.youdu.ui.activities.SessionCalendarActivity;
import im.xinda.youdu.ui.activities.SessionCreatorActivity;
import im.xinda.youdu.ui.activities.SessionFilesActivity;
import im.xinda.youdu.ui.activities.SessionManageActivity;
import im.xinda.youdu.ui.activities.SessionMemberSelectorActivity;
import im.xinda.youdu.ui.activities.SessionMessageActivity;
import im.xinda.youdu.ui.activities.SessionSearchActivity;
import im.xinda.youdu.ui.activities.SessionSettingActivity;
import im.xinda.youdu.ui.activities.SettingActivity;
import im.xinda.youdu.ui.activities.ShareActivity;
import im.xinda.youdu.ui.activities.SignatureModifyActivity;
import im.xinda.youdu.ui.activities.SilentActivity;
import im.xinda.youdu.ui.activities.SingleMessagePreviewActivity;
import im.xinda.youdu.ui.activities.SingleModifyActivity;
import im.xinda.youdu.ui.activities.SinglePhotoActivity;
import im.xinda.youdu.ui.activities.SpeechSettingActivity;
import im.xinda.youdu.ui.activities.SystemAndBroadcastActivity;
import im.xinda.youdu.ui.activities.SystemMsgActivity;
import im.xinda.youdu.ui.activities.TranslationSettingActivity;
import im.xinda.youdu.ui.activities.UserActivity;
import im.xinda.youdu.ui.activities.UserMessageActivity;
import im.xinda.youdu.ui.activities.VerifyPasswordActivity;
import im.xinda.youdu.ui.activities.VideoCaptureActivity;
import im.xinda.youdu.ui.activities.VideoConferenceActivity;
import im.xinda.youdu.ui.activities.VideoViewActivity;
import im.xinda.youdu.ui.activities.VoipBaseActivity;
import im.xinda.youdu.ui.activities.WebActivity;
import im.xinda.youdu.ui.activities.WebFileActivity;
import im.xinda.youdu.ui.activities.WipeDataActivity;
import im.xinda.youdu.ui.adapter.ChatAdapter;
import im.xinda.youdu.ui.dialog.DialogButtonClick;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.service.NotificationService;
import im.xinda.youdu.ui.utils.MessageUploadHelper;
import im.xinda.youdu.ui.widget.GifSizeFilter;
import im.xinda.youdu.ui.widget.LoadingIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActivityDispatcher {

    /**
     * Re-entry guard for openApp. It is set true when a launch begins and cleared when the posted
     * launch task runs, when a download dialog button is pressed, or when the app cannot be
     * opened. While it is true, further openApp calls return at once. It is public, so other
     * classes can read or reset it.
     */
    public static boolean isOpeningApp = false;

    /**
     * Re-entry guard for gotoVoteWeb. It is true from the moment the vote entrance fetch starts
     * until its callback runs, so repeated taps while the loading indicator is up are ignored.
     */
    private static boolean isToVoteWeb = false;

    /**
     * Starts an implicit intent. Any failure to resolve or launch it, such as
     * ActivityNotFoundException when no installed app handles the intent, becomes a logged error
     * plus a short toast with the caller's notFoundString instead of a crash.
     */
    public static void implicitStartActivity(Context context, Intent intent, String notFoundString) {
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error(e.toString());
            Toast.makeText(context, notFoundString, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Private variant of the method above that shows the generic no-application string as the
     * toast. The file, share, browser, map and settings helpers in this class use it, so one
     * missing handler never breaks the calling screen.
     */
    private static void implicitStartActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error(e.toString());
            Toast.makeText(context, RUtilsKt.getString(R.string.no_application_for_this_type), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Forwards an incoming intent, such as a share or launch intent, to MainActivity. It copies
     * the action, the extras and the EXTRA_TEXT / EXTRA_STREAM char-sequence lists, starts
     * MainActivity, and finishes the calling Activity so it does not stay below. Nothing happens
     * unless ActivityCollector.canAccess() returns true.
     */
    public static void gotoMain(Context context, Intent intent) {
        if (!ActivityCollector.getInstance().canAccess())
            return;

        Intent mainIntent = new Intent(context, MainActivity.class);
        if (intent.getAction() != null) {
            mainIntent.setAction(intent.getAction());
        }
        if (intent.getExtras() != null) {
            mainIntent.putExtras(intent.getExtras());
        }
        // EXTRA_TEXT and EXTRA_STREAM are read back as char-sequence lists and put again after
        // putExtras. When the source holds no such list the getter returns null and that copy is
        // skipped.
        if (intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT) != null) {
            mainIntent
                    .putCharSequenceArrayListExtra(Intent.EXTRA_TEXT, intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT));
        }
        if (intent.getCharSequenceArrayListExtra(Intent.EXTRA_STREAM) != null) {
            mainIntent
                    .putCharSequenceArrayListExtra(Intent.EXTRA_STREAM, intent.getCharSequenceArrayListExtra(Intent.EXTRA_STREAM));
        }
        // The caller's own intent is given NEW_TASK | CLEAR_TASK. Its flags are therefore
        // non-zero, and the next branch copies them onto mainIntent, so MainActivity starts as the
        // root of a freshly cleared task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (intent.getFlags() != 0) {
            mainIntent.setFlags(intent.getFlags());
        }
        context.startActivity(mainIntent);
        // finish() is only possible on an Activity. An application or service context simply
        // leaves nothing to close.
        if (context instanceof Activity)
            ((Activity) context).finish();
    }

    /**
     * Opens SessionCreatorActivity in its default mode for a result. Users whose group-creation
     * right is denied by Utils.canCreateGroup get an alert dialog instead. Because of the cast to
     * BaseActivity there and the cast to Activity below, the context must be a BaseActivity.
     */
    public static void gotoCreateSession(Context context, int requestCode) {
        if (!Utils.canCreateGroup()) {
            ((BaseActivity) context).showAlterDialog(
                    RUtilsKt.getString(R.string.has_not_permission_to_create_group)
            );
            return;
        }
        // Skips the launch when ActivityCollector's isTopUnderSecond check holds for
        // SessionCreatorActivity, so a quick double tap cannot stack two creator screens. Nearly
        // every launcher in this class begins with the same guard for its own target class.
        if (ActivityCollector.getInstance().isTopUnderSecond(SessionCreatorActivity.class))
            return;
        Intent intent = new Intent(context, SessionCreatorActivity.class);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Same permission and duplicate checks as gotoCreateSession, but it passes type 3 so
     * SessionCreatorActivity runs in the mode used for sharing.
     */
    public static void gotoCreateSessionForShare(Context context, int requestCode) {
        if (!Utils.canCreateGroup()) {
            ((BaseActivity) context).showAlterDialog(
                    RUtilsKt.getString(R.string.has_not_permission_to_create_group));
            return;
        }
        if (ActivityCollector.getInstance().isTopUnderSecond(SessionCreatorActivity.class))
            return;
        Intent intent = new Intent(context, SessionCreatorActivity.class);
        intent.putExtra("type", 3);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Invite variant: type 1 with an invite-friends title. It receives an Activity directly but
     * still casts it to BaseActivity for the permission alert, so a plain Activity without that
     * base class would fail there.
     */
    public static void gotoCreateSessionForInvite(Activity context, int requestCode) {
        if (!Utils.canCreateGroup()) {
            ((BaseActivity) context).showAlterDialog(
                    RUtilsKt.getString(R.string.has_not_permission_to_create_group));
            return;
        }
        if (ActivityCollector.getInstance().isTopUnderSecond(SessionCreatorActivity.class))
            return;
        Intent intent = new Intent(context, SessionCreatorActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("title", RUtilsKt.getString(R.string.invite_friends));
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens SessionCreatorActivity as type 5 with three preset selections under the FIX_GIDS,
     * FIX_SELECTED_DEPTS and FIX_SESSIONINFOS keys and a caller-chosen title. Unlike the other
     * creator entries, no group-creation permission check is made here.
     */
    public static void gotoSelectUserAndSession(Activity context, int requestCode,
                                                ArrayList<Long> userGids,
                                                ArrayList<UIDepartmentInfo> deptInfos,
                                                ArrayList<UISimpleSessionInfo> sessionInfos,
                                                String title) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SessionCreatorActivity.class))
            return;
        Intent intent = new Intent(context, SessionCreatorActivity.class);
        intent.putExtra("type", 5);
        intent.putExtra("title", title);
        intent.putExtra("FIX_GIDS", userGids);
        intent.putExtra("FIX_SELECTED_DEPTS", deptInfos);
        intent.putExtra("FIX_SESSIONINFOS", sessionInfos);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Add-members flow, type 2, with the current member gids sent as FIX_GIDS. maxSelect is
     * Integer.MAX_VALUE when the session is already a group and otherwise
     * Utils.getCreateGroupSize(). sessionInfo must be non-null because isGroup() is called on it.
     */
    public static void gotoMemberManager(Context context, ArrayList<Long> fixed, int requestCode,
                                         SessionInfo sessionInfo) {
        if (!Utils.canCreateGroup()) {
            ((BaseActivity) context).showAlterDialog(
                    RUtilsKt.getString(R.string.has_not_permission_to_add_member)
            );
            return;
        }
        if (ActivityCollector.getInstance().isTopUnderSecond(SessionCreatorActivity.class))
            return;
        Intent intent = new Intent(context, SessionCreatorActivity.class);
        intent.putExtra("title", RUtilsKt.getString(R.string.add_members));
        intent.putExtra("type", 2);
        intent.putExtra("FIX_GIDS", fixed);
        intent.putExtra("maxSelect", sessionInfo.isGroup() ? Integer.MAX_VALUE : Utils.getCreateGroupSize());
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Channel member picker, type 4, keyed by the session id, with maxSelect set to
     * Integer.MAX_VALUE. It is started with plain startActivity, so no activity result comes back
     * to the caller.
     */
    public static void gotoChannelMemberManager(Context context, int requestCode,
                                                SessionInfo sessionInfo) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SessionCreatorActivity.class))
            return;
        Intent intent = new Intent(context, SessionCreatorActivity.class);
        intent.putExtra("title", RUtilsKt.getString(R.string.add_channel_members));
        intent.putExtra("type", 4);
        intent.putExtra("sessionId", sessionInfo.getSessionId());
        intent.putExtra("maxSelect", Integer.MAX_VALUE);
        context.startActivity(intent);
    }

    /**
     * Routes a session id to the matching screen by its SessionInfo. The lookup, plus the URL read
     * for type 9 sessions, runs on the global executor so storage access stays off the UI thread.
     * The screen choice then runs on the main executor because it starts activities. The order of
     * checks is broadcast/system/SMS, then assistant, app session and document, and finally
     * ordinary chat.
     */
    public static void gotoSession(Context context, String sessionId) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            protected void run() throws Exception {
                final SessionInfo info = YDApiClient.INSTANCE
                        .getModelManager()
                        .getSessionModel()
                        .findSessionInfo(sessionId);
                // document sessions keep their url in the cache
                if (info != null && info.getType() == 9) {
                    // The URL is read from the session model's cache under a key built from the
                    // id; for example, id abc reads session_abc_url. A missing entry leaves the
                    // URL empty, and the document branch below then opens nothing.
                    info.setUrl(
                            (YDApiClient.INSTANCE.getModelManager().getSessionModel().getAcache()
                                    .getAsString(
                                            String.format("session_%s_url", info.getSessionId())
                                    ))
                    );
                }
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        // A null info means the id is not known locally. The navigation is dropped
                        // and only a log line records it.
                        if (info == null) {
                            Logger.error("goto session " + sessionId + ", but info is null");
                            return;
                        }
                        if (info.isBroadcast() || info.isSystem() || info.isSms()) {
                            gotoSystemOrBoradcast(context, sessionId);
                        } else if (info.isAssistant()) {
                            gotoAssistant(context, sessionId);
                        } else if (info.isAppSession()) {
                            gotoAppSession(context, sessionId);
                        } else if (info.isDoc()) {
                            // A document session opens as a web page with loginType 1 and is
                            // marked read through pushHasRead, but only when its cached URL is
                            // non-empty. An empty URL makes the tap do nothing.
                            if (!StringUtils.isEmptyOrNull(info.getUrl())) {
                                gotoYouduWeb(context, info.getUrl(), 1);
                                YDApiClient.INSTANCE
                                        .getModelManager().getSessionModel()
                                        .pushHasRead(sessionId);
                            }
                        } else {
                            gotoChat(context, sessionId);
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens ChatActivity for a session once beforeGoToChat has called back. The SessionInfo is
     * looked up again inside the callback, so an unknown id logs an error and opens nothing.
     */
    public static void gotoChat(Context context, String sessionId) {
        beforeGoToChat(sessionId, -1, new TaskCallback() {
            @Override
            public void onFinished(Object o) {
                if (ActivityCollector.getInstance().isTopUnderSecond(ChatActivity.class))
                    return;
                if (YDApiClient.INSTANCE
                        .getModelManager()
                        .getSessionModel()
                        .findSessionInfo(sessionId) == null) {
                    Logger.error("goto session " + sessionId + ", but info is null");
                    return;
                }
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("sessionId", sessionId);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Hook that runs before each chat launch. It calls the callback at once with null on the
     * caller's thread, so the chat launch happens synchronously within the calling method.
     */
    private static void beforeGoToChat(String sessionId, long msgId, TaskCallback callback) {
        callback.onFinished(null);
    }

    /**
     * Opens the chat positioned at msgId. Unlike the two-argument version, the duplicate check
     * runs before beforeGoToChat and no SessionInfo existence check is made.
     */
    public static void gotoChat(final Context context, final String sessionId, final long msgId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(ChatActivity.class))
            return;
        beforeGoToChat(sessionId, msgId, new TaskCallback() {
            @Override
            public void onFinished(Object o) {
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("sessionId", sessionId);
                intent.putExtra("msgId", msgId);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Assistant sessions open as app sessions with a "describe your problem" tip and the custom
     * bar hidden. If the session is not found locally, FeedBackActivity opens instead.
     */
    public static void gotoAssistant(Context context, String sessionId) {
        SessionInfo info = YDApiClient.INSTANCE.getModelManager()
                .getSessionModel()
                .findSessionInfo(sessionId);
        if (info == null) {
            gotoFeedBack(context);
        } else {
            gotoAppSession(context, sessionId, RUtilsKt.getString(R.string.please_descript_your_problem), false);
        }
    }

    /**
     * Public entry for app sessions: an empty tip and the custom bar shown.
     */
    public static void gotoAppSession(Context context, String sessionId) {
        gotoAppSession(context, sessionId, "", true);
    }

    /**
     * Shared launcher for app and assistant sessions. It passes the tip and showCustom extras that
     * ChatActivity reads to adjust its input area.
     */
    private static void gotoAppSession(final Context context, final String sessionId, final String tip, final boolean showCustomBar) {
        if (ActivityCollector.getInstance().isTopUnderSecond(ChatActivity.class))
            return;
        beforeGoToChat(sessionId, -1, new TaskCallback() {
            @Override
            public void onFinished(Object o) {
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("sessionId", sessionId);
                intent.putExtra("tip", tip);
                intent.putExtra("showCustom", showCustomBar);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Opens the chat detail screen. For channel-only sessions the ChannelInfo is loaded first,
     * from local storage or the server, and passed along. Other sessions launch at once with none.
     * The session must exist locally, because the result of findSessionInfo is used without a null
     * check.
     */
    public static void gotoChatDetail(Context context, String sessionId, int requestCode) {
        boolean isChannel = YDApiClient.INSTANCE
                .getModelManager().getSessionModel()
                .findSessionInfo(sessionId).isChannelOnly();
        if (isChannel) {
            YDApiClient.INSTANCE
                    .getModelManager()
                    .getChannelModel()
                    .getChannelInfoFromLocalOrServer(sessionId,
                            new TaskCallback<ChannelInfo>() {
                                @Override
                                public void onFinished(ChannelInfo channelInfo) {
                                    doGotoChatDetail(context, sessionId, channelInfo, requestCode);
                                }
                            });
        } else {
            doGotoChatDetail(context, sessionId, null, requestCode);
        }
    }

    /**
     * Final step of gotoChatDetail. It runs either synchronously or inside the channel callback,
     * adds channelInfo only when it is non-null, and needs an Activity context for the result.
     */
    private static void doGotoChatDetail(Context context, String sessionId,
                                         ChannelInfo channelInfo, int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(ChatDetailActivity.class))
            return;
        Intent intent = new Intent(context, ChatDetailActivity.class);
        intent.putExtra("sessionId", sessionId);
        if (channelInfo != null) {
            intent.putExtra("channelInfo", channelInfo);
        }
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    // 转发
    public static void gotoShare(Context context, String sessionId, long msgId, int requestCode) {
        // Forwards a single message. The one msgId is wrapped in a one-element list so
        // ShareActivity can read the msgId extra as a list in every mode, and type 0 marks this
        // mode.
        if (ActivityCollector.getInstance().isTopUnderSecond(ShareActivity.class))
            return;
        Intent intent = new Intent(context, ShareActivity.class);
        ArrayList<Long> list = new ArrayList<>(1);
        list.add(msgId);
        intent.putExtra("type", 0);
        intent.putExtra("msgId", list);
        intent.putExtra("sessionId", sessionId);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    // 合并转发
    public static void gotoShare(Context context, String sessionId,
                                 ArrayList<Long> listMsgId, int requestCode) {
        // Merged forward of several messages from one session, type 1, again with the ids under
        // the msgId key.
        if (ActivityCollector.getInstance().isTopUnderSecond(ShareActivity.class))
            return;
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("msgId", listMsgId);
        intent.putExtra("sessionId", sessionId);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Hands an external share intent to ShareActivity by copying its action, extras and data Uri.
     * No type extra is set, which lets ShareActivity tell this case apart by its action. The
     * action is copied even when it is null.
     */
    public static void gotoShare(Context context, Intent sharedIntent, int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(ShareActivity.class))
            return;
        Intent intent = new Intent(context, ShareActivity.class);
        intent.setAction(sharedIntent.getAction());
        if (sharedIntent.getExtras() != null) {
            intent.putExtras(sharedIntent.getExtras());
        }
        if (sharedIntent.getData() != null) {
            intent.setData(sharedIntent.getData());
        }
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Type 2 shares messages from several sessions. The ids travel under the plural keys
     * sessionIds and msgIds, unlike types 0 and 1.
     */
    public static void gotoShare(Context context, ArrayList<String> sessionIds,
                                 ArrayList<Long> listMsgId, int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(ShareActivity.class))
            return;
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("sessionIds", sessionIds);
        intent.putExtra("msgIds", listMsgId);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Type 3 shares plain text under the text key.
     */
    public static void gotoShare(Context context, String text, int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(ShareActivity.class))
            return;
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("type", 3);
        intent.putExtra("text", text);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Launches the system camera with EXTRA_OUTPUT pointing at SYSTEM_ALBUM_PATH/albumName,
     * creating the album folder first if needed. The Uri comes from getUriForFile, so on Android N
     * and later it is a FileProvider content Uri, and the grant flags let the camera app write to
     * it. Any exception, including a missing camera app, is only logged.
     */
    public static void gotoCamera(final Context context, String albumName, int requestCode) {
        try {
            String path = FileUtils.SYSTEM_ALBUM_PATH;
            File folder = new File(path);
            if (!folder.isDirectory()) {
                folder.mkdirs();
            }
            // Example: albumName IMG_1.jpg gives SYSTEM_ALBUM_PATH + "/IMG_1.jpg". With
            // EXTRA_OUTPUT set, the camera writes the image to that location instead of returning
            // it, so the caller needs the same path to read the photo afterwards.
            String filepath = path + "/" + albumName;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(context, filepath));
            ((Activity) context).startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    /**
     * Album picker without a confirm text. It delegates with confirmText null.
     */
    public static void gotoAlbum(Context context, boolean mode, int size,
                                 boolean showVideo, int requestCode) {
        gotoAlbum(context, mode, size, showVideo, null, requestCode);
    }

    /**
     * Adds a custom confirm button text and defaults isOriginal to false.
     */
    public static void gotoAlbum(Context context, boolean mode, int size, boolean showVideo,
                                 String confirmText, int requestCode) {
        gotoAlbum(context, mode, size, showVideo, false, confirmText, requestCode);
    }

    /**
     * Opens the Matisse picker over images and videos with a counter on each pick, up to 9 items,
     * any orientation, and the original-size option on. The GifSizeFilter receives 5 * 1024 * 1024
     * = 5,242,880 bytes as its size argument. The picked items return through the activity's
     * onActivityResult under requestCode.
     */
    public static void selectPhotoFromAlbum(Activity activity, int requestCode) {
        Matisse.from(activity)
                .choose(MimeType.ofAll())//照片视频全部显示
                .countable(true)//true显示数量，false选中数量
                .theme(R.style.Matisse_Felo)//主题
                .maxSelectable(9)//最大选择数量为9
                .addFilter(new GifSizeFilter(320, 320, 5 * (1024 * 1024)))//图片过滤
                .gridExpectedSize(
                        activity.getResources().getDimensionPixelSize(R.dimen.grid_expected_size)
                )
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .originalEnable(true)
                .imageEngine(new GlideEngine())
                .forResult(requestCode);
    }

    /**
     * Opens AlbumActivity for a result. mode true is browse mode and forces size to 1, so a browse
     * request asking for 9 still sends size 1. confirmText is added only when it is non-null.
     */
    public static void gotoAlbum(Context context, boolean mode, int size, boolean showVideo,
                                 boolean isOriginal, String confirmText, int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(AlbumActivity.class))
            return;

        if (mode) //mode true 是浏览模式
            size = 1;

        Intent intent = new Intent(context, AlbumActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("size", size);
        intent.putExtra("showVideo", showVideo);
        intent.putExtra("defaultOriginal", isOriginal);
        if (confirmText != null)
            intent.putExtra("confirmText", confirmText);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the file browser titled with the app name plus a storage suffix. It allows up to 9
     * selections, hides images, and passes mode 1 and type 2, expecting a result.
     */
    public static void gotoFile(Context context, int requestCode) {
        String title = LanguageUtil.getAppNameWithSuffix(RUtilsKt.getString(R.string.storage));
        gotoFileBrowser(context, title, 9, false, 1, 2, requestCode);
    }

    /**
     * No-result variant. It passes -1 as the request code, which the full version treats as a
     * plain startActivity.
     */
    public static void gotoFileBrowser(Context context, String title,
                                       int maxSize, boolean showImage, int module, int type) {
        gotoFileBrowser(context, title, maxSize, showImage, module, type, -1);
    }

    /**
     * A requestCode of -1 means plain startActivity. Any other value needs an Activity context and
     * returns a result.
     */
    public static void gotoFileBrowser(Context context, String title, int maxSize,
                                       boolean showImage, int module, int type, int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(FileBrowserActivity.class))
            return;
        Intent intent = new Intent(context, FileBrowserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("maxSelectedSize", maxSize);
        intent.putExtra("showImage", showImage);
        intent.putExtra("mode", module);
        intent.putExtra("type", type);
        // The mode and type extras are passed through as given; this method only chooses between
        // the two start calls.
        if (requestCode == -1)
            context.startActivity(intent);
        else
            ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * The gotoLogin overloads and gotoLoginCheckWipeList lead to the React login flow, and only
     * gotoOriginalLogin opens the native LoginActivity.
     */
    public static void gotoLogin(Context context) {
        gotoReactLogin(context);
    }


    /**
     * Starts the native LoginActivity with logout=true in a cleared new task. A null context falls
     * back to the SDK context, so NEW_TASK is required. The duplicate check runs before that
     * fallback.
     */
    public static void gotoOriginalLogin(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(LoginActivity.class))
            return;
        if (context == null)
            context = YouduSDK.getContext();
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("logout", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Delegates directly to gotoReactLogin, exactly like gotoLogin.
     */
    public static void gotoLoginCheckWipeList(Context context) {
        gotoReactLogin(context);
    }

    /**
     * Builds the event for the React host. The inner data is itself a JSON string inside the outer
     * JSON, giving {"eventName":"RoutePageName","data":"{\"pageName\":\"WelcomePage\"}"}. It is
     * opened with isClearTop true, which replaces the whole task.
     */
    public static void gotoReactLogin(Context context) {
        JSONObject object = new JSONObject();
        object.put("eventName", "RoutePageName");
        object.put("data", "{\"" + "pageName" + "\":\"" + "WelcomePage" + "\"}");
        gotoReactMainPage(context, object.toJSONString(), true);
    }

    /**
     * Starts FeloReactActivity with the eventData string. When isClearTop is true, the new
     * activity becomes the root of a cleared task and the calling Activity finishes. The finish
     * call is skipped for contexts that are not Activities.
     */
    public static void gotoReactMainPage(Context context, String data, boolean isClearTop) {
        if (ActivityCollector.getInstance().isTopUnderSecond(FeloReactActivity.class))
            return;
        Intent intent = new Intent(context, FeloReactActivity.class);
        intent.putExtra("eventData", data);
        if (isClearTop) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(intent);
        if (isClearTop && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Opens the React host on bundleType 2 with the FeloChannel event and an empty data object.
     */
    public static void gotoReactChannelPage(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(FeloReactActivity.class))
            return;
        JSONObject object = new JSONObject();
        object.put("eventName", "FeloChannel");
        object.put("data", "{}");
        Intent intent = new Intent(context, FeloReactActivity.class);
        intent.putExtra("eventData", object.toJSONString());
        intent.putExtra("bundleType", 2);
        context.startActivity(intent);
    }

    /**
     * Opens the React host on bundleType 3 without any eventData.
     */
    public static void gotoAbout2(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(FeloReactActivity.class))
            return;
        Intent intent = new Intent(context, FeloReactActivity.class);
        intent.putExtra("bundleType", 3);
        context.startActivity(intent);
    }

    /**
     * Same route as gotoLogin(Context); sourceIntent is not forwarded.
     */
    public static void gotoLogin(Context context, Intent sourceIntent) {
        gotoReactLogin(context);
    }

    /**
     * Browses a department of an enterprise, passed as kEntId and kDeptId, in non-selection mode.
     */
    public static void gotoDept(Context context, int entId, long deptId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(DeptActivity.class))
            return;
        Intent intent = new Intent(context, DeptActivity.class);
        intent.putExtra("kEntId", entId);
        intent.putExtra("kDeptId", deptId);
        context.startActivity(intent);
    }

    /**
     * Opens a user profile for a result. The int parameter named sessionId is used as the request
     * code, and gotoAppByAppInfo passes 3 for it. deptId is sent as the department context.
     */
    public static void gotoUser(Context context, long uid, int sessionId, long deptId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(UserActivity.class))
            return;
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("gid", uid);
        intent.putExtra("deptId", deptId);
        ((Activity) context).startActivityForResult(intent, sessionId);
    }

    /**
     * Passes the session id and the user's gid to UserMessageActivity.
     */
    public static void gotoUserMessage(Context context, String sessionId, long gid) {
        if (ActivityCollector.getInstance().isTopUnderSecond(UserMessageActivity.class))
            return;
        Intent intent = new Intent(context, UserMessageActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("gid", gid);
        context.startActivity(intent);
    }

    /**
     * 从部门预览页面进入User页面
     */
    public static void gotoUserByDeptPreview(Context context, long gid, int sessionId) {
        // Like gotoUser, but it sets fromPreview and sends no deptId. The int parameter is again
        // used as the request code.
        if (ActivityCollector.getInstance().isTopUnderSecond(UserActivity.class))
            return;
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("gid", gid);
        intent.putExtra("fromPreview", true);
        ((Activity) context).startActivityForResult(intent, sessionId);
    }

    /**
     * Favourite-departments picker in selection mode, with selected true and invite false. It
     * carries the preselected gids, the fixed gids and a maximum count.
     */
    public static void gotoFavoriteDepartment(Context context, ArrayList<Long> selected,
                                              ArrayList<Long> fixed,
                                              int maxSize, int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(FavoriteDepartmentActivity.class))
            return;
        Intent intent = new Intent(context, FavoriteDepartmentActivity.class);
        intent.putExtra("selected", true);
        intent.putExtra("invite", false);
        intent.putExtra("selectedGids", selected);
        intent.putExtra("fixedGids", fixed);
        intent.putExtra("maxSelect", maxSize);
        ((Activity) context).startActivityForResult(intent, requestCode);

    }

    /**
     * Shows a single photo. The msgId argument travels under the key text, not msgId.
     */
    public static void gotoSinglePhoto(final Context context, String filePath, String msgId,
                                       int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SinglePhotoActivity.class))
            return;
        Intent intent = new Intent(context, SinglePhotoActivity.class);
        intent.putExtra("path", filePath);
        intent.putExtra("text", msgId);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Variant that sends agoraBgType as type and adds sessionId only when it is non-null.
     */
    public static void gotoSinglePhotoWith(Context context, String filePath, String msgId,
                                           int agoraBgType, String sessionId, int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SinglePhotoActivity.class))
            return;
        Intent intent = new Intent(context, SinglePhotoActivity.class);
        intent.putExtra("path", filePath);
        intent.putExtra("text", msgId);
        intent.putExtra("type", agoraBgType);
        if (sessionId != null)
            intent.putExtra("sessionId", sessionId);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * User picker over the org tree. backFixed is false, onlyDept is false and the preselected
     * department list is empty.
     */
    public static void gotoOrgSelector(Context context, ArrayList<Long> selected,
                                       ArrayList<Long> fixed,
                                       String title, int maxSize, int requestCode) {
        gotoOrgSelector(context, selected, fixed, title,
                maxSize, false, requestCode,
                false, new ArrayList<Long>());
    }

    /**
     * Department-only picker with empty user lists, deptOnly true and deptIds preselected.
     */
    public static void gotoOrgSelectorForDept(Context context, int maxSize,
                                              ArrayList<Long> deptIds, String title,
                                              int requestCode) {
        gotoOrgSelector(context, new ArrayList<Long>(), new ArrayList<Long>(), title,
                maxSize, false, requestCode,
                true, deptIds);
    }

    /**
     * Full form of the org selector. Every argument travels as an extra to DeptActivity in
     * selection mode, and the short forms above pass empty lists rather than null for the unused
     * ones.
     */
    public static void gotoOrgSelector(Context context, ArrayList<Long> selected,
                                       ArrayList<Long> fixed,
                                       String title, int maxSize, boolean backFixed,
                                       int requestCode, boolean onlyDept, ArrayList<Long> deptIds) {
        if (ActivityCollector.getInstance().isTopUnderSecond(DeptActivity.class))
            return;
        Intent intent = new Intent(context, DeptActivity.class);
        intent.putExtra("selected", true);
        intent.putExtra("selectedIds", selected);
        intent.putExtra("fixedIds", fixed);
        intent.putExtra("title", title);
        intent.putExtra("maxSelect", maxSize);
        intent.putExtra("backFixedIds", backFixed);
        intent.putExtra("selectedDeptIds", deptIds);
        intent.putExtra("deptOnly", onlyDept);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Opens a deeper level of the org selector at entId/deptId with an empty title. kDeptAndUser
     * controls whether departments and members are listed together, and the selection limits and
     * preselections carry over from the level above.
     */
    public static void gotoOrgSecondSelector(Context context, ArrayList<Long> selected,
                                             ArrayList<Long> fixed,
                                             ArrayList<Long> deptIds, int requestCode, int maxSize,
                                             int entId, long deptId, boolean onlyDept,
                                             boolean showDeptAndMember) {
        if (ActivityCollector.getInstance().isTopUnderSecond(DeptActivity.class))
            return;
        Intent intent = new Intent(context, DeptActivity.class);
        intent.putExtra("selected", true);
        intent.putExtra("selectedIds", selected);
        intent.putExtra("fixedIds", fixed);
        intent.putExtra("maxSelect", maxSize);
        intent.putExtra("selectedDeptIds", deptIds);
        intent.putExtra("title", "");
        intent.putExtra("deptOnly", onlyDept);
        intent.putExtra("kEntId", entId);
        intent.putExtra("kDeptId", deptId);
        intent.putExtra("kDeptAndUser", showDeptAndMember);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the gallery for picking. The parent album goes through the static
     * GalleryActivity.album instead of the intent, so it must be set before launch and is shared
     * by every gallery instance. The remaining values (size, showSize, start index, path list,
     * confirm text) go in a Bundle.
     */
    public static void gotoGallerySelector(Context context, Album parentAlbum, int size,
                                           int maxSize, int startIndex, ArrayList<String> list,
                                           String confirmText, int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(GalleryActivity.class))
            return;
        Bundle bundle = new Bundle();
        bundle.putInt("size", size);
        bundle.putInt("showSize", maxSize);
        bundle.putInt("index", startIndex);
        bundle.putStringArrayList("list", list);
        bundle.putString("confirmText", confirmText);
        GalleryActivity.album = parentAlbum;
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtras(bundle);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the broadcast, system or SMS message list for a session id. gotoSession reaches it for
     * all three session kinds.
     */
    public static void gotoSystemOrBoradcast(Context context, String sessionId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SystemAndBroadcastActivity.class))
            return;
        Intent intent = new Intent(context, SystemAndBroadcastActivity.class);
        intent.putExtra("sessionId", sessionId);
        context.startActivity(intent);
    }

    /**
     * Shows one system message. The int sessionId is sent as type, and content is converted to a
     * JSON string and omitted when null.
     */
    public static void gotoSystemMsg(Context context, int sessionId, String title,
                                     JSONArray content, String time) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SystemMsgActivity.class))
            return;
        Intent intent = new Intent(context, SystemMsgActivity.class);
        intent.putExtra("title", title);
        if (content != null)
            intent.putExtra("content", content.toString());
        intent.putExtra("time", time);
        intent.putExtra("type", sessionId);
        context.startActivity(intent);
    }

    /**
     * Broadcast message detail, type 0, for a result. The long sessionId goes under gid, and
     * receiver is passed along.
     */
    public static void gotoBroadcastMsg(Context context, long sessionId, String title,
                                        JSONArray content, String time, String receiver,
                                        int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(BroadcastMsgActivity.class))
            return;
        Intent intent = new Intent(context, BroadcastMsgActivity.class);
        intent.putExtra("type", 0);
        intent.putExtra("title", title);
        if (content != null)
            intent.putExtra("content", content.toString());
        intent.putExtra("time", time);
        intent.putExtra("gid", sessionId);
        intent.putExtra("receiver", receiver);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Reuses BroadcastMsgActivity in type 1 for a session announcement, sending show as the edit
     * flag.
     */
    public static void gotoAnnouncement(Context context, String sessionId, boolean show) {
        if (ActivityCollector.getInstance().isTopUnderSecond(BroadcastMsgActivity.class))
            return;
        Intent intent = new Intent(context, BroadcastMsgActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("edit", show);
        context.startActivity(intent);
    }

    /**
     * Asks the setting model whether the current user is muted in the session; muted users get a
     * hint and no editor. The duplicate check runs inside the callback, after the asynchronous
     * answer, and the context must be a BaseActivity for the hint.
     */
    public static void gotoAnnouncementEdit(final Context context,
                                            final String sessionId,
                                            final String announceTitle,
                                            final String announceContent) {
        YDApiClient.INSTANCE
                .getModelManager()
                .getSettingModel()
                .isSessionMute(sessionId,
                        YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getGid(),
                        new TaskCallback<Boolean>() {
                            @Override
                            public void onFinished(Boolean isMute) {
                                if (isMute) {
                                    ((BaseActivity) context).showHint(
                                            RUtilsKt.getString(R.string.session_mute), false);
                                    return;
                                }
                                if (ActivityCollector.getInstance()
                                        .isTopUnderSecond(AnnouncementModifyActivity.class))
                                    return;
                                Intent intent = new Intent(context, AnnouncementModifyActivity.class);
                                intent.putExtra("sessionId", sessionId);
                                intent.putExtra("title", announceTitle);
                                intent.putExtra("content", announceContent);
                                context.startActivity(intent);
                            }
                        });
    }

    /**
     * Plain launchers such as this one carry no extras: duplicate guard, then startActivity with
     * an explicit intent.
     */
    public static void gotoSetting(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SettingActivity.class))
            return;
        context.startActivity(new Intent(context, SettingActivity.class));
    }

    public static void gotoAccount(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(AccountSafetyActivity.class))
            return;
        context.startActivity(new Intent(context, AccountSafetyActivity.class));
    }

    public static void gotoModifyPassword(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(ModifyPasswordActivity.class))
            return;
        context.startActivity(new Intent(context, ModifyPasswordActivity.class));
    }

    /**
     * Opens the silent (do-not-disturb) setting screen for one session.
     */
    public static void gotoSilent(Context context, String sessionId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SilentActivity.class))
            return;
        Intent intent = new Intent(context, SilentActivity.class);
        intent.putExtra("sessionId", sessionId);
        context.startActivity(intent);
    }

    public static void gotoSearch(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SearchActivity.class))
            return;
        context.startActivity(new Intent(context, SearchActivity.class));
    }

    /**
     * Search with a preset search type and key. sessionId is added only when it is non-empty, so a
     * null or empty id sends no sessionId extra.
     */
    public static void gotoSearchMore(Context context, String kind, String title, String sessionId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SearchActivity.class))
            return;
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("searchType", kind);
        intent.putExtra("key", title);
        if (!StringUtils.isEmptyOrNull(sessionId)) {
            intent.putExtra("sessionId", sessionId);
        }
        context.startActivity(intent);
    }

    /**
     * Starts a download through AttachmentDownloader; no activity is opened. svrType chooses the
     * content type: 1 gives SESSION_SPACE_FILE, 2 gives NET_DISK_FILE, and any other value keeps
     * FILE.
     */
    public static void openFile(final String fileId, final String fileName,
                                final boolean isQiniuFile, final String sessionId,
                                final long msgId, final int svrType) {
        MsgSegmentBase.ContentType contentType = MsgSegmentBase.ContentType.FILE;
        if (svrType == 1) {
            contentType = MsgSegmentBase.ContentType.SESSION_SPACE_FILE;
        } else if (svrType == 2) {
            contentType = MsgSegmentBase.ContentType.NET_DISK_FILE;
        }
        AttachmentDownloader.downloadFile(fileId, fileName, isQiniuFile,
                contentType, sessionId, msgId);
    }

    /**
     * Opens a local file. Paths ending in .apk get an install intent, which is non-null here
     * because the suffix was already checked. Other files get a VIEW intent with the MIME type
     * from FileUtils.getFileMime. A missing handler shows the generic toast through
     * implicitStartActivity.
     */
    public static void openFile(Context context, String localUrl) {
        Intent intent;
        if (localUrl.endsWith(".apk")) { // 如果是apk,直接安装
            intent = getInstallIntent(context, localUrl);
        } else { // 寻找其他的app打开
            intent = getIntent(context, localUrl, FileUtils.getFileMime(localUrl));
        }
        implicitStartActivity(context, intent);
    }

    /**
     * Opens the feedback screen directly, without a duplicate guard. gotoAssistant falls back to
     * it when the assistant session is missing.
     */
    public static void gotoFeedBack(Context context) {
        context.startActivity(new Intent(context, FeedBackActivity.class));
    }

    /**
     * Entry from favourites. Message type 8 opens ChatRecordActivity with the record title marked
     * as coming from the collection. Other types open CollectDetailActivity, which receives the
     * message through its static chatMsgInfo field set just before launch.
     */
    public static void gotoCollectDetail(Context context, ChatMsgInfo info, int requestCode) {
        if (info.getMsgType() == 8) {
            gotoChatRecord(context, info.getUIRecordInfo().getTitle(), info.getSessionId(), info.getMsgId(),
                    true);
        } else {
            if (ActivityCollector.getInstance().isTopUnderSecond(CollectDetailActivity.class)) return;
            Intent intent = new Intent(context, CollectDetailActivity.class);
            CollectDetailActivity.chatMsgInfo = info;
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Shows the service agreement page in WebActivity with its title and the menu hidden.
     */
    public static void gotoServiceAgreement(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(WebActivity.class)) return;
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", YDURL.Html.CopyRight.getUrl());
        intent.putExtra("title", RUtilsKt.getString(R.string.service_agreement));
        intent.putExtra("showMenu", false);
        context.startActivity(intent);

    }

    /**
     * Shows the privacy policy page the same way, with the menu hidden.
     */
    public static void gotoPrivacyPolicy(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(WebActivity.class)) return;
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", YDURL.Html.PrivacyPolicy.getUrl());
        intent.putExtra("title", RUtilsKt.getString(R.string.privicy_policy));
        intent.putExtra("showMenu", false);
        context.startActivity(intent);
    }

    /**
     * Builds a Uri that other apps can read. On Android N and later it is a FileProvider content
     * Uri whose authority is the package name plus .provider, so the manifest provider must
     * declare that authority and cover the path. Older versions get a file Uri. A null context or
     * path returns null.
     */
    public static Uri getUriForFile(Context context, String filepath) {
        if (null == context || null == filepath)
            return null;
        File file = new File(filepath);
        Uri photoURI = null;
        // From Android N on, exposing file Uris to other apps raises FileUriExposedException,
        // which is why a content Uri is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoURI = FileProvider.getUriForFile(
                    context, PackageUtils.getPackageName(context) + ".provider", file
            );
        } else {
            photoURI = Uri.fromFile(file);
        }
        return photoURI;
    }

    /**
     * Builds a VIEW intent for a local file path: DEFAULT category, NEW_TASK so any context can
     * start it, and read/write grants for the content Uri. The third parameter carries a MIME type
     * despite its name.
     */
    private static Intent getIntent(Context context, String url, String extension) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Uri uri = getUriForFile(context, url);
        // The log line records the final Uri and whether the file exists, to help trace failed
        // opens.
        Logger.info(uri.toString() + "File exists?:" + FileUtils.isFileExists(url));
        intent.setDataAndType(uri, extension);
        return intent;
    }

    /**
     * Opens the session settings screen.
     */
    public static void gotoConvSetting(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SessionSettingActivity.class))
            return;
        context.startActivity(new Intent(context, SessionSettingActivity.class));
    }

    /**
     * Opens the message alert settings screen.
     */
    public static void gotoMessageAlertSetting(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(MessageAlertSettingActivity.class))
            return;
        context.startActivity(new Intent(context, MessageAlertSettingActivity.class));
    }

    public static void gotoProfile(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(ProfileActivity.class))
            return;
        context.startActivity(new Intent(context, ProfileActivity.class));
    }

    public static void gotoMine(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(MineActivity.class))
            return;
        context.startActivity(new Intent(context, MineActivity.class));
    }

    /**
     * Opens font settings for a result with the fixed request code 0x1001, which equals the 4097
     * that gotoAvatarPreview also uses.
     */
    public static void gotoFontSetting(final Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(FontSettingActivity.class))
            return;
        Intent intent = new Intent(context, FontSettingActivity.class);
        ((Activity) context).startActivityForResult(intent, 0x1001);
    }

    // 打开群投票web页面
    public static void gotoVoteWeb(final Activity activity, final String sessionId, final long vid) {
        // Fetches the vote page address and then opens it in the internal browser. The guard flag
        // and a non-cancelable loading indicator allow only one fetch at a time. Both are reset
        // first in the callback, before the finishing-activity check, so they clear even when the
        // page is not opened.
        if (isToVoteWeb) {
            return;
        }
        isToVoteWeb = true;
        final LoadingIndicator indicator = new LoadingIndicator(activity);
        indicator.show(RUtilsKt.getString(R.string.loading));
        indicator.setCancelable(false);
        YDApiClient.INSTANCE.getModelManager().getOtherModel().fetchVoteEntrance(new TaskCallback<String>() {
            @Override
            public void onFinished(final String url) {
                isToVoteWeb = false;
                indicator.dismiss();
                if (activity == null || activity.isFinishing()) return;
                if (url != null) {
                    // Adds client, token, sessId, lang and, for a positive vid, voteId. sessId is
                    // appended as raw text with &, while the others go through Utils.addParams.
                    String newUrl = Utils.addParams(url, "client", "mobile");
                    newUrl = Utils.addParams(newUrl, "token", YDLoginModel.getInstance().getHttpToken());
                    newUrl += "&sessId=" + sessionId;
                    newUrl = Utils.addParams(newUrl, "lang", LanguageUtil.getLanguageKey());
                    if (vid > 0) newUrl = Utils.addParams(newUrl, "voteId", String.valueOf(vid));
                    // A specific vote (vid > 0) opens without a fixed title, and the list opens
                    // titled with the vote string. On failure the same vid test picks the error
                    // text.
                    String title = vid > 0 ? null : LanguageUtil.getString(R.string.vote);
                    gotoYouduWeb(activity, newUrl, 0, title, false);
                } else {
                    ((BaseActivity) activity).showAlterDialog(RUtilsKt.getString(
                            vid > 0 ? R.string.unable_to_access_vote_detail : R.string.failed_to_open_vote_list
                    ));
                }
            }
        });
    }

    /**
     * Vote list: vid 0 means no voteId parameter and the list title.
     */
    public static void gotoVoteMain(Activity activity, String sessionId) {
        gotoVoteWeb(activity, sessionId, 0);
    }

    /**
     * Opens the vote creation page. It uses the same parameters as gotoVoteWeb, all added through
     * addParams, plus the device type when needed. The #/add fragment is appended last so it stays
     * after the query string. There is no guard flag or loading indicator, and a null sessionId
     * returns at once.
     */
    public static void gotoVotePublish(final Activity activity, final String sessionId) {
        if (sessionId == null)
            return;
        YDApiClient.INSTANCE.getModelManager().getOtherModel().fetchVoteEntrance(new TaskCallback<String>() {
            @Override
            public void onFinished(String url) {
                if (activity == null || activity.isFinishing()) return;
                if (url != null) {
                    String newUrl = Utils.addParams(url, "client", "mobile");
                    newUrl = Utils.addParams(newUrl, "token", YDLoginModel.getInstance().getHttpToken());
                    newUrl = Utils.addParams(newUrl, "sessId", sessionId);
                    newUrl = Utils.addParams(newUrl, "lang", LanguageUtil.getLanguageKey());
                    newUrl = Utils.addDeviceTypeIfNeeded(newUrl);
                    newUrl += "#/add";
                    gotoYouduWeb(activity, newUrl, 0, null, false);
                } else {
                    ((BaseActivity) activity).showAlterDialog(RUtilsKt.getString(R.string.failed_to_publish_vote));
                }
            }
        });

    }

    /**
     * Internal browser with loginType 0, no title and the menu shown.
     */
    public static void gotoYouduWeb(Context context, String url) {
        gotoYouduWeb(context, url, 0);
    }

    /**
     * Adds a login type; there is still no title.
     */
    public static void gotoYouduWeb(Context context, String url, int loginType) {
        gotoYouduWeb(context, url, loginType, null);
    }

    /**
     * Adds a title and keeps the menu shown.
     */
    public static void gotoYouduWeb(Context context, String url, int loginType, String title) {
        gotoYouduWeb(context, url, loginType, title, true);
    }

    /**
     * 开启内部浏览器，进入web页面
     */
    public static void gotoYouduWeb(Context context, String url, int loginType, String title, boolean showMenu) {
        // Last step of the gotoYouduWeb chain. Utils.processUrl rewrites the URL for the loginType
        // before launch. The showMenu extra is written only when false, so in the default case
        // WebActivity finds it absent.
        if (ActivityCollector.getInstance().isTopUnderSecond(WebActivity.class))
            return;
        String newUrl = Utils.processUrl(url, loginType);

        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("type", loginType);
        intent.putExtra("url", newUrl);
        if (title != null)
            intent.putExtra("title", title);
        if (!showMenu)
            intent.putExtra("showMenu", showMenu);
        context.startActivity(intent);
    }

    /**
     * Delegates to gotoWebWithStyleAndMode with mode 0.
     */
    public static void gotoWebWithStyle(Context context, String url, int loginType, String title, boolean showMenu, boolean titleBarStyle) {
        gotoWebWithStyleAndMode(context, url, loginType, title, showMenu, titleBarStyle, 0);
    }

    /**
     * Like gotoYouduWeb, but it also sends titleStyle and mode and adds NEW_TASK, so a
     * non-Activity context can call it, such as the conference reminder's WebView callback.
     */
    public static void gotoWebWithStyleAndMode(Context context, String url, int loginType, String title, boolean showMenu, boolean titleBarStyle, int mode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(WebActivity.class))
            return;
        String newUrl = Utils.processUrl(url, loginType);
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("type", loginType);
        intent.putExtra("url", newUrl);
        intent.putExtra("titleStyle", titleBarStyle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("mode", mode);
        if (title != null) {
            intent.putExtra("title", title);
        }
        if (!showMenu) {
            intent.putExtra("showMenu", showMenu);
        }
        Logger.info( "show mobile bind web");
        context.startActivity(intent);
    }

    // 打开内部浏览器
    public static void gotoYouduWebWithData(Context context, String url, String data) {
        // Opens a web app with extra data. When Utils.containTokenReplaceKey finds a token span
        // [first, second), that span is replaced by the URL-encoded form of $token$, lang is added
        // and loginType becomes 1. Otherwise the URL stays as given and loginType is 0. Language
        // and device type are then added if needed, and the menu is hidden.
        if (ActivityCollector.getInstance().isTopUnderSecond(WebActivity.class))
            return;

        String newUrl;
        int loginType;
        Pair<Integer, Integer> tokenPos = Utils.containTokenReplaceKey(url);
        if (tokenPos != null) {
            loginType = 1;
            // Example: tokenPos (10, 17) keeps characters 0 to 9, inserts the encoded placeholder,
            // and continues with the rest of the URL from index 17.
            String processUrl = url.substring(0, tokenPos.first)
                    + Utils.toURLEncoded("$token$") + url.substring(tokenPos.second);
            newUrl = Utils.addParams(processUrl, "lang", LanguageUtil.getLanguageKey());
        } else {
            loginType = 0;
            newUrl = url;
        }
        newUrl = Utils.addLanguageAndDevTypeIfNeeded(newUrl);
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("type", loginType);
        intent.putExtra("url", newUrl);
        intent.putExtra("data", data);
        intent.putExtra("showMenu", false);
        context.startActivity(intent);
    }

    /**
     * Session search for a result, scoped by the session id.
     */
    public static void gotoSessionSearch(Context context, String sessionId, int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SessionSearchActivity.class))
            return;
        Intent intent = new Intent(context, SessionSearchActivity.class);
        intent.putExtra("sessionId", sessionId);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Passes the login details and phone to the SMS code screen. The int type travels under buin
     * and login_mode under loginMode.
     */
    public static void gotoCodeReceiver(Context context, int type, String username, String password,
                                        String phone, int login_mode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(CodeReceiverActivity.class))
            return;
        Intent intent = new Intent(context, CodeReceiverActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("buin", type);
        intent.putExtra("userName", username);
        intent.putExtra("passWord", password);
        intent.putExtra("loginMode", login_mode);
        context.startActivity(intent);
    }

    /**
     * Single-selection member picker. A null confirmTitle gives mode 0 and an empty menuName.
     */
    public static void gotoSessionMemberSingleSelector(Context context, String sessionId,
                                                       String title, boolean showAll,
                                                       int requestCode) {
        gotoSessionMemberSelector(context, sessionId, title, null, showAll, requestCode);
    }

    /**
     * mode is 1 only when confirmTitle is non-empty. requestCode is sent both as the request code
     * and as an extra, and a null confirmTitle becomes an empty menuName.
     */
    public static void gotoSessionMemberSelector(Context context, String sessionId,
                                                 String title, String confirmTitle,
                                                 boolean showAll, int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SessionMemberSelectorActivity.class))
            return;
        Intent intent = new Intent(context, SessionMemberSelectorActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("mode", StringUtils.isEmptyOrNull(confirmTitle) ? 0 : 1);
        intent.putExtra("menuName", confirmTitle == null ? "" : confirmTitle);
        intent.putExtra("title", title);
        intent.putExtra("showAll", showAll);
        intent.putExtra("requestCode", requestCode);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Like gotoSessionMemberSelector but with a preselection. When selectList is non-null it is
     * sent with maxSize Integer.MAX_VALUE - 1, and when it is null neither extra is added.
     */
    public static void gotoModifierSelector(Context context, String sessionId,
                                            String title, String confirmTitle,
                                            boolean showAll, int requestCode,
                                            ArrayList<Long> selectList) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SessionMemberSelectorActivity.class))
            return;
        Intent intent = new Intent(context, SessionMemberSelectorActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("mode", StringUtils.isEmptyOrNull(confirmTitle) ? 0 : 1);
        intent.putExtra("menuName", confirmTitle == null ? "" : confirmTitle);
        intent.putExtra("title", title);
        intent.putExtra("showAll", showAll);
        intent.putExtra("requestCode", requestCode);
        if (selectList != null) {
            intent.putExtra("select", selectList);
            intent.putExtra("maxSize", Integer.MAX_VALUE - 1);
        }
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Always multi-select (mode 1) with an explicit maxSize and a preselection. No showAll or
     * requestCode extras are sent.
     */
    public static void gotoSessionMemberWithSize(Context context, String sessionId,
                                                 String title, String confirmTitle,
                                                 ArrayList<Long> selectList,
                                                 int maxSize, int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SessionMemberSelectorActivity.class))
            return;
        Intent intent = new Intent(context, SessionMemberSelectorActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("mode", 1);
        intent.putExtra("menuName", confirmTitle == null ? "" : confirmTitle);
        intent.putExtra("title", title);
        intent.putExtra("maxSize", maxSize);
        intent.putExtra("select", selectList);
        ((Activity) context).startActivityForResult(intent, requestCode);

    }

    /**
     * QR scan with type 0 and needResult false.
     */
    public static void gotoCaptureActivity(Activity activity) {
        gotoCaptureActivity(activity, 0, false);
    }

    /**
     * Uses the ZXing IntentIntegrator to start CaptureQrcodeActivity with the beep off. type and
     * needResult travel as extras, and initiateScan starts it for a result that returns through
     * the activity's onActivityResult.
     */
    public static void gotoCaptureActivity(Activity activity, int type, boolean needResult) {
        if (ActivityCollector.getInstance().isTopUnderSecond(CaptureQrcodeActivity.class))
            return;
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator
                .addExtra("type", type)
                .addExtra("needResult", needResult)
                .setBeepEnabled(false)
                .setCaptureActivity(CaptureQrcodeActivity.class)
                .initiateScan();
    }

    /**
     * Shows scanned QR text that is not handled elsewhere.
     */
    public static void displayQrcodeContent(Context context, String content) {
        if (ActivityCollector.getInstance().isTopUnderSecond(QrcodeDisplayActivity.class))
            return;
        Intent intent = new Intent(context, QrcodeDisplayActivity.class);
        intent.putExtra("content", content);
        context.startActivity(intent);
    }

    /**
     * Confirms a login from another client. ctype and uuid come from the scanned code.
     */
    public static void gotoConfirmLogin(Context context, int ctype, String uuid) {
        if (ActivityCollector.getInstance().isTopUnderSecond(ConfirmLoginActivity.class))
            return;
        Intent intent = new Intent(context, ConfirmLoginActivity.class);
        intent.putExtra("ctype", ctype);
        intent.putExtra("uuid", uuid);
        context.startActivity(intent);
    }

    public static void gotoFileCacheClear(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(FileCacheClearActivity.class))
            return;
        context.startActivity(new Intent(context, FileCacheClearActivity.class));
    }

    /**
     * Photo preview at the given position. isSearch tells the screen that it was opened from
     * search.
     */
    public static void gotoChatPhotoPreview(Context context, int position, boolean isSearch,
                                            int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(ChatPhotoPreviewActivity.class))
            return;
        Intent intent = new Intent(context, ChatPhotoPreviewActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("isSearch", isSearch);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    public static void gotoServerSetting(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(ServerSettingActivity.class))
            return;
        context.startActivity(new Intent(context, ServerSettingActivity.class));
    }

    public static void gotoServerQrcode(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(ServerQrcodeActivity.class))
            return;
        context.startActivity(
                new Intent(context, ServerQrcodeActivity.class)
        );
    }

    /**
     * The bitmap travels through the static Const.tempBitmap instead of an extra, so it must be
     * set before the activity reads it. The result arrives under request code 4097.
     */
    public static void gotoAvatarPreview(Context context, Bitmap bitmap) {
        if (ActivityCollector.getInstance().isTopUnderSecond(AvatarPreviewActivity.class))
            return;
        Intent intent = new Intent(context, AvatarPreviewActivity.class);
        Const.tempBitmap = bitmap;
        ((Activity) context).startActivityForResult(
                intent, 4097
        );
    }


    /**
     * This one checks isTop with the activity's class name string instead of isTopUnderSecond with
     * the class.
     */
    public static void takePortraitPickture(Context context) {
        if (ActivityCollector.getInstance().isTop("im.xinda.youdu.ui.activities.AvatarCameraCaptureActivity"))
            return;
        context.startActivity(new Intent(context, AvatarCameraCaptureActivity.class));
    }

    public static void gotoEditAvatar(Context context, String path) {
        if (ActivityCollector.getInstance().isTopUnderSecond(AvatarEditActivity.class))
            return;
        Intent intent = new Intent(context, AvatarEditActivity.class);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }

    /**
     * Self-start guide without a result; it passes -1.
     */
    public static void gotoLaunchPermission(Context context) {
        gotoLaunchPermission(context, -1);
    }

    /**
     * Custom builds get the custom permission page with the app name as the name parameter, and
     * other builds get the standard page. A request code below 0 means no result.
     */
    public static void gotoLaunchPermission(Context context, int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(WebActivity.class)) return;
        Intent intent = new Intent(context, WebActivity.class);
        String url = Utils.isCustomType(context) ?
                Utils.addParams(YDURL.Html.LaunchCustomPermission.getUrl(), "name", LanguageUtil.getAppName()) :
                YDURL.Html.LaunchPermission.getUrl();
        intent.putExtra("url", url);
        intent.putExtra("title", RUtilsKt.getString(R.string.self_start_up_guide));
        intent.putExtra("showMenu", false);
        if (requestCode >= 0) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * A null upgradeInfo still opens the download screen, with an empty URL.
     */
    public static void gotoUpdate(Context context, UpgradeInfo upgradeInfo) {
        if (ActivityCollector.getInstance().isTopUnderSecond(DownloadOrUpdateActivity.class))
            return;
        Intent intent = new Intent(context, DownloadOrUpdateActivity.class);
        String url = "";
        if (upgradeInfo != null) {
            url = upgradeInfo.getUpgradeUrl();
        }
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * Password verification screen for the given enterprise, user and account.
     */
    public static void gotoVerifyPassword(Context context, String enterprise, String user, String account) {
        if (ActivityCollector.getInstance().isTopUnderSecond(VerifyPasswordActivity.class))
            return;
        Intent intent = new Intent(context, VerifyPasswordActivity.class);
        intent.putExtra("enterprise", enterprise);
        intent.putExtra("user", user);
        intent.putExtra("account", account);
        context.startActivity(intent);
    }

    /**
     * Opens the database migration screen.
     */
    public static void gotoDbUpdate(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(DBMigrationActivity.class))
            return;
        context.startActivity(new Intent(context, DBMigrationActivity.class));
    }

    /**
     * 打开外部浏览器
     */
    public static void gotoUrl(Context context, String url) {
        // Opens the URL in another app through ACTION_VIEW. Browser.EXTRA_APPLICATION_ID set to
        // this package lets a browser reuse one window for later links from this app.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
        implicitStartActivity(context, intent);
    }


    /**
     * Launches another installed app by package plus an optional action or class. If it is
     * installed but neither action nor class is given, a could-not-open hint shows. If it is not
     * installed and a download URL exists, a dialog offers the download page; without a download
     * URL, a not-installed hint shows. For SSO, the identity token is read on the global executor
     * and added as the token extra while a loading indicator shows.
     */
    public static void openApp(final Context context, final String action,
                               final String packageName, final String cls,
                               final String downloadUrl, final boolean isSso) {
        if (isOpeningApp) return;
        isOpeningApp = true;
        // An empty packageName goes straight to the download or not-installed branches.
        if (!StringUtils.isEmptyOrNull(packageName) && Utils.isInstalled(context, packageName)) {
            if (StringUtils.isEmptyOrNull(cls) && StringUtils.isEmptyOrNull(action)) {
                ((BaseActivity) context).showHint(RUtilsKt.getString(R.string.could_not_open_app), false); // NOTE:这个应用无法正常打开
                isOpeningApp = false;
                return;
            }

            // The indicator exists only for SSO, and both of its later uses are also guarded by
            // isSso, so the null value is never dereferenced.
            final LoadingIndicator indicator = isSso ? new LoadingIndicator(context) : null;
            if (isSso) indicator.show(RUtilsKt.getString(R.string.processing));

            TaskManager.getGlobalExecutor().post(new Task() {
                @Override
                public void run() {
                    final Intent intent = new Intent();
                    if (!StringUtils.isEmptyOrNull(action)) {
                        intent.setAction(action);
                    }
                    // The package is always set, so the intent resolves only within that app. cls,
                    // when given, selects the exact component.
                    intent.setPackage(packageName);

                    if (!StringUtils.isEmptyOrNull(cls))
                        intent.setComponent(new ComponentName(packageName, cls));

                    if (isSso) {
                        // The token is read here on the global executor, not on the main thread,
                        // before the intent is handed back for launch.
                        String token = YDApiClient.INSTANCE.getModelManager().getOtherModel().getIdentifyToken();
                        intent.putExtra("token", token);
                    }

                    // NEW_TASK lets the intent start another app's activity in its own task from
                    // any context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    TaskManager.getMainExecutor().post(new Task() {
                        @Override
                        public void run() {
                            if (isSso) indicator.dismiss();
                            // The flag is cleared before startActivity, so a failed launch still
                            // allows another try.
                            isOpeningApp = false;
                            try {
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Logger.error("call app failed at action:" + action +
                                        " packagename: " + packageName + " cls: " + cls);
                                ((BaseActivity) context).showHint(RUtilsKt.getString(R.string.could_not_open_app), false);
                            }
                        }
                    });
                }
            });

        } else if (!StringUtils.isEmptyOrNull(downloadUrl)) {
            new TextDialog(context)
                    .setContent(RUtilsKt.getString(R.string.no_application_go_to_download))
                    .setFirstButton(RUtilsKt.getString(R.string.determine))
                    .setSecondButton(RUtilsKt.getString(R.string.cancel))
                    .setDialogButtonClick(new DialogButtonClick() {
                        @Override
                        public void onClick(String buttonName) {
                            // Either button clears the guard. Only the confirm button, matched by
                            // its label text, opens the download URL in the browser.
                            isOpeningApp = false;
                            if (buttonName.equals(RUtilsKt.getString(R.string.determine))) {
                                gotoUrl(context, downloadUrl);
                            }
                        }
                    })
                    .show();
        } else {
            isOpeningApp = false;
            ((BaseActivity) context).showHint(RUtilsKt.getString(R.string.application_not_installed), false); // NOTE:这个应用没有安装
        }
    }

    /**
     * Shows the invitation page.
     */
    public static void gotoInvitationShow(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(InvitationShowActivity.class)) return;
        context.startActivity(
                new Intent(context, InvitationShowActivity.class)
        );
    }

    /**
     * The preselected gids go into a Bundle as a Serializable under SELECTED_GIDS.
     */
    public static void gotoEditInvitation(Context context, ArrayList<Long> selectedGids) {
        if (ActivityCollector.getInstance().isTopUnderSecond(InvitationEditActivity.class)) return;
        Intent intent = new Intent(context, InvitationEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("SELECTED_GIDS", selectedGids);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Invitation editor opened for a session instead of a gid list.
     */
    public static void gotoEditInvitationWithSessionId(Context context, String sessionId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(InvitationEditActivity.class)) return;
        Intent intent = new Intent(context, InvitationEditActivity.class);
        intent.putExtra("sessionId", sessionId);
        context.startActivity(intent);
    }

    /**
     * Opens a forwarded chat record and trims the title. removeLength is the chat-history string's
     * length minus 2, and that many characters are cut from the end. For example, a 6-character
     * resource string and a 12-character title remove 4 characters and keep the first 8. The title
     * must be at least removeLength long.
     */
    public static void gotoChatRecord(Context context, String title, String sessionId, long msgId,
                                      boolean isFromCollection) {
        if (ActivityCollector.getInstance().isTopUnderSecond(ChatRecordActivity.class))
            return;
        Intent intent = new Intent(context, ChatRecordActivity.class);
        int removeLength = RUtilsKt.getString(R.string.fs_chat_history).length() - 2;
        intent.putExtra("title", title.substring(0, title.length() - removeLength));
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("msgId", msgId);
        intent.putExtra("isFromCollection", isFromCollection);
        context.startActivity(intent);
    }

    /**
     * System document picker: ACTION_OPEN_DOCUMENT, any MIME type, openable items only, wrapped in
     * a chooser. The picked content Uri returns in onActivityResult.
     */
    public static void gotoSDCardFile(Context context, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        Intent chooser = Intent.createChooser(intent, "Choose a file");
        ((Activity) context).startActivityForResult(chooser, requestCode);
    }

    /**
     * In-app SD card file picker with a selection limit, opened for a result.
     */
    public static void gotoSDCard(Context context, int maxSize, int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SDCardActivity.class))
            return;
        Intent intent = new Intent(context, SDCardActivity.class);
        intent.putExtra("maxSelectedSize", maxSize);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Shares image files with other apps. An empty list does nothing, a single path uses the
     * ACTION_SEND version, and more paths use ACTION_SEND_MULTIPLE with a Uri list. The read grant
     * lets the receiving app open the FileProvider Uris.
     */
    public static void shareImage(final Context context, ArrayList<String> listPath) {
        if (listPath.size() == 0)
            return;
        if (listPath.size() == 1) {
            shareImage(context, listPath.get(0));
            return;
        }
        final ArrayList<Uri> imageUris = new ArrayList<Uri>();
        for (int i = 0; i < listPath.size(); i++) {
            imageUris.add(getUriForFile(context, listPath.get(i)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");
        implicitStartActivity(context, intent);
    }

    /**
     * Shares one image through ACTION_SEND, with NEW_TASK and a read grant so a non-Activity
     * context works too.
     */
    public static void shareImage(final Context context, String path) {
        Uri imageUri = getUriForFile(context, path);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");
        implicitStartActivity(context, intent);
    }

    /**
     * Opens the client manager screen with a plain intent.
     */
    public static void gotoClientManager(Context context, List<ClientItem> clients) {
        if (ActivityCollector.getInstance().isTopUnderSecond(ClientManagerActivity.class))
            return;
        context.startActivity(new Intent(context, ClientManagerActivity.class));
    }

    /**
     * Video recording screen opened for a result.
     */
    public static void gotoVideoCapture(Context context, int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(VideoCaptureActivity.class))
            return;
        Intent intent = new Intent(context, VideoCaptureActivity.class);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Plays a video attached to a message. videoId is sent as fileId and videoURL as fileName, and
     * the message and finishImmediately flags are passed through.
     */
    public static void gotoVideoPlayer(Context context, String sessionId, long msgId,
                                       String videoId, String videoURL,
                                       boolean isMessageBuildIn, boolean finishImmediately) {
        if (ActivityCollector.getInstance().isTopUnderSecond(VideoViewActivity.class))
            return;
        Intent intent = new Intent(context, VideoViewActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("msgId", msgId);
        intent.putExtra("fileId", videoId);
        intent.putExtra("fileName", videoURL);
        intent.putExtra("message", isMessageBuildIn);
        intent.putExtra("finishImmediately", finishImmediately);
        context.startActivity(intent);
    }

    /**
     * Plays a local video file by its path.
     */
    public static void gotoVideoPlayer(Context context, String path) {
        if (ActivityCollector.getInstance().isTopUnderSecond(VideoViewActivity.class))
            return;
        Intent intent = new Intent(context, VideoViewActivity.class);
        intent.putExtra("videoPath", path);
        context.startActivity(intent);
    }

    public static void gotoEnterpriseServerInfoSearch(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(EnterpriseServerInfoSearchActivity.class))
            return;
        context.startActivity(new Intent(context, EnterpriseServerInfoSearchActivity.class));
    }

    /**
     * Search index download for a result, with the fixed request code 4098.
     */
    public static void gotoSearchIndexDownload(Activity activity) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SearchIndexDownloadActivity.class))
            return;
        activity.startActivityForResult(
                new Intent(activity, SearchIndexDownloadActivity.class),
                4098
        );
    }

    /**
     * Same screen as above, without a result.
     */
    public static void gotoSearchIndexDownload2(Activity activity) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SearchIndexDownloadActivity.class))
            return;
        activity.startActivity(new Intent(activity, SearchIndexDownloadActivity.class));
    }

    /**
     * 打开系统联系人，新建联系人
     */
    public static void gotoCreateContract(Context context, String company, String name, String phone) {
        // Opens the system editor for a new contact through the legacy Contacts.People URI, with
        // company, name and phone extras. Without a contacts app, the no-contact toast shows.
        Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);
        if (!StringUtils.isEmptyOrNull(name))
            intent.putExtra("company", company);
        if (!StringUtils.isEmptyOrNull(name))
            intent.putExtra("name", name);
        intent.putExtra("phone", phone);
        implicitStartActivity(context, intent, RUtilsKt.getString(R.string.no_contact_app));
    }

    /**
     * 添加到现有联系人
     */
    public static void gotoAppendToExistContract(Context context, String company, String name, String phone) {
        // ACTION_INSERT_OR_EDIT lets the user pick an existing contact to add the details to. The
        // same extras as the new-contact flow are sent, plus phone_type.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType("vnd.android.cursor.item/person");
        intent.setType("vnd.android.cursor.item/contact");
        intent.setType("vnd.android.cursor.item/raw_contact");
        if (!StringUtils.isEmptyOrNull(name))
            intent.putExtra("company", company);
        if (!StringUtils.isEmptyOrNull(name))
            intent.putExtra("name", name);
        intent.putExtra("phone", phone);
        intent.putExtra("phone_type", 3);
        implicitStartActivity(context, intent, RUtilsKt.getString(R.string.no_contact_app));
    }

    /**
     * Application details for the app behind a session.
     */
    public static void gotoApplicationDetail(Context context, String sessionId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(ApplicationDetailsActivity.class))
            return;
        Intent intent = new Intent(context, ApplicationDetailsActivity.class);
        intent.putExtra("sessionId", sessionId);
        context.startActivity(intent);
    }

    /**
     * Asks the collection model for the app's web URL, passing info.getParam(), behind a
     * non-cancelable indicator. The result pair holds a message in first and the URL in second,
     * and a null URL shows first as a hint. With data, the page opens through
     * gotoYouduWebWithData; otherwise it opens with the SSO login type, and the menu is hidden for
     * apps listed by AppInfo.hideMenu.
     */
    public static void gotoRequestWebApp(final Context context, final AppInfo info, final String data) {
        final LoadingIndicator indicator = new LoadingIndicator(context);
        indicator.show(RUtilsKt.getString(R.string.loading));
        indicator.setCancelable(false);
        YDApiClient.INSTANCE.getModelManager().getCollectionModel().getAppWebUrl(
                info.getAppId(), new TaskCallback<Pair<String, String>>() {
                    @Override
                    public void onFinished(Pair<String, String> pair) {
                        if (indicator.isShowing()) {
                            indicator.dismiss();
                        }
                        if (pair.second != null) {
                            Logger.info("汇报:" + pair.first + "  " + pair.second);
                            if (data != null) {
                                gotoYouduWebWithData(context, pair.second, data);
                            } else {
                                // loginType is 1 for SSO apps and 0 otherwise, and the app name
                                // becomes the page title.
                                final boolean showMenu = !AppInfo.hideMenu(info.getAppId());
                                gotoYouduWeb(context, pair.second, info.isSso() ?
                                        1 : 0, info.getAppName(), showMenu);
                            }
                        } else {
                            ((BaseActivity) context).showHint(pair.first, false);
                        }
                    }
                }, info.getParam());
    }

    /**
     * Dispatches a workspace app by its type after marking it read. An app named Meet, or whose id
     * matches the meeting client id, opens MeetingActivity first. Types: 0 native app, 1 and 3 web
     * page, 2 app session created on demand, 4 existing session, 6 user profile, 11 URL fetched
     * from the server; any other type shows an unsupported hint.
     */
    public static void gotoAppByAppInfo(Context context, AppInfo appInfo) {
        YDApiClient.INSTANCE.getModelManager().getCollectionModel().setAppRead(appInfo.getAppId());
        if ("Meet".equals(appInfo.getAppName()) || appInfo.getAppId().equals(YDApiClient.INSTANCE.getModelManager().getOtherModel().getMeetingClientId())) {
            gotoMeeting(context);
            return;
        }
        switch (appInfo.getAppType()) {
            case 0: //App
                openApp(
                        context,
                        appInfo.getAction(),
                        appInfo.getPackageName(),
                        appInfo.getCls(),
                        appInfo.getDownloadUrl(),
                        appInfo.isSso());
                break;
            case 1:
            case 3:
                // Web apps get the device type appended when needed, loginType 1 if SSO, and their
                // name as the title. The app is then marked as opened.
                gotoYouduWeb(
                        context,
                        Utils.addDeviceTypeIfNeeded(appInfo.getUrl()),
                        appInfo.isSso() ? 1 : 0,
                        appInfo.getAppName());
                YDApiClient.INSTANCE.getModelManager().getCollectionModel()
                        .setAppActivityOpen(appInfo.getAppId());
                break;
            case 2:
                YDApiClient.INSTANCE.getModelManager().getSessionModel()
                        .createAppSession(appInfo.getAppId(), new TaskCallback<Pair<Integer, SessionInfo>>() {
                            @Override
                            public void onFinished(Pair<Integer, SessionInfo> data) {
                                // createAppSession calls back with a (code, SessionInfo) pair, and
                                // a null session shows the start-failed hint.
                                if (data.second != null) {
                                    gotoAppSession(context, data.second.getSessionId());
                                } else {
                                    ((BaseActivity) context).showHint(
                                            RUtilsKt.getString(R.string.failed_to_start_app_session), false
                                    );
                                }
                            }
                        });
                break;
            case 4:
                gotoSession(context, appInfo.getSessionId());
                break;
            case 6:
                // 3 is passed in gotoUser's request-code slot and 0 as the deptId.
                gotoUser(context, appInfo.getGid(), 3, 0L);
                break;
            case 11:
                // Type 11 fetches its URL first through gotoRequestWebApp, and the app is marked
                // opened without waiting for that fetch.
                gotoRequestWebApp(context, appInfo, null);
                YDApiClient.INSTANCE
                        .getModelManager()
                        .getCollectionModel()
                        .setAppActivityOpen(appInfo.getAppId());
                break;
            default:
                ((BaseActivity) context).showHint(RUtilsKt.getString(R.string.app_not_support), false);
        }
    }

    /**
     * Opens the native meeting screen used for the Meet app.
     */
    private static void gotoMeeting(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(MeetingActivity.class))
            return;
        context.startActivity(new Intent(context, MeetingActivity.class));
    }

    /**
     * Location picker for sending a location into a session.
     */
    public static void gotoMapLocation(Context context, String sessionId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(MapLocationActivity.class))
            return;
        Intent intent = new Intent(context, MapLocationActivity.class);
        intent.putExtra("sessionId", sessionId);
        context.startActivity(intent);
    }

    /**
     * Builds an install intent for an APK path, or returns null for an empty or non-.apk path.
     * Android N and later use ACTION_INSTALL_PACKAGE with a FileProvider content Uri and a read
     * grant. Older versions use ACTION_VIEW with a file Uri, the APK MIME type and NEW_TASK.
     */
    public static Intent getInstallIntent(Context context, String path) {
        File file = new File(path);
        if (StringUtils.isEmptyOrNull(path) || !path.endsWith(".apk"))
            return null;
        Intent intent = new Intent();
        intent.putExtra("return-data", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(
                    context, PackageUtils.getPackageName(context) + ".provider", file
            );

            intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(apkUri);
            // setFlags replaces all flags, so the NEW_TASK that openFile and installApk need is
            // added later by installApk.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri uri = Uri.fromFile(file);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Adds NEW_TASK so non-Activity contexts can call it. A null intent (a non-APK path) does
     * nothing, and launch failures are only logged.
     */
    public static void installApk(Context context, String path) {
        Intent intent = getInstallIntent(context, path);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Logger.error(e.toString());
            }
        }
    }

    /**
     * Sends the user to the home screen. It returns true when the start succeeded and false when
     * it threw.
     */
    public static boolean startHome(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.error(e.toString());
            return false;
        }
    }

    /**
     * Opens the data wipe screen in a new task, so a non-Activity context can trigger it. The
     * WipeInfo list travels as a Parcelable list.
     */
    public static void gotoWipeData(Context context, ArrayList<WipeInfo> wipeInfos) {
        if (ActivityCollector.getInstance().isTopUnderSecond(WipeDataActivity.class))
            return;
        Intent wipeIntent = new Intent(context, WipeDataActivity.class);
        wipeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        wipeIntent.putParcelableArrayListExtra("wipeInfos", wipeInfos);
        context.startActivity(wipeIntent);
    }

    public static void gotoDeviceList(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(DevicesActivity.class))
            return;
        context.startActivity(new Intent(context, DevicesActivity.class));
    }

    /**
     * Offline password entry in a new task, for non-Activity callers.
     */
    public static void gotoEnterPsw(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(EnterPswActivity.class))
            return;
        Intent intent = new Intent(context, EnterPswActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Registers the CreatePswActivity tag with ActivityCollector before launching, then starts the
     * screen in a new task with the creation mode.
     */
    public static void gotoCreatePsw(Context context, int type) {
        if (ActivityCollector.getInstance().isTopUnderSecond(CreatePswActivity.class))
            return;
        String temp = UIModel.getTagByActivityClass(CreatePswActivity.class);
        ActivityCollector.getInstance().put(temp);
        Intent intent = new Intent(context, CreatePswActivity.class);
        intent.putExtra("CreateMode", type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void gotoOfflineSetting(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(OfflinePasswordSettingActivity.class))
            return;
        context.startActivity(new Intent(context, OfflinePasswordSettingActivity.class));
    }

    /**
     * 带sessionId参数
     */
    public static void gotoChatFile(Context context, UIFileInfo info, String sessionId, long msgId, int... options) {
        // Opens a chat file in type 0. The optional varargs carry a request code: when present,
        // the first value is used with startActivityForResult, which needs an Activity context;
        // otherwise a plain start is made.
        if (ActivityCollector.getInstance().isTopUnderSecond(ChatFileActivity.class))
            return;
        Intent intent = new Intent(context, ChatFileActivity.class);
        intent.putExtra("type", 0);
        intent.putExtra("file", info);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("msgId", msgId);
        if (options.length > 0) {
            ((Activity) context).startActivityForResult(intent, options[0]);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Lists files of one session.
     */
    public static void gotoSessionFiles(Context context, String sessionId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SessionFilesActivity.class))
            return;
        Intent intent = new Intent(context, SessionFilesActivity.class);
        intent.putExtra("sessionId", sessionId);
        context.startActivity(intent);
    }

    /**
     * Single-field edit screen. A null lastValue becomes an empty string.
     */
    public static void gotoSingleModify(Context context, int type, String lastValue) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SingleModifyActivity.class))
            return;
        Intent intent = new Intent(context, SingleModifyActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("lastValue", lastValue == null ? "" : lastValue);
        context.startActivity(intent);
    }

    /**
     * type 5 edits a position within deptId, and a null lastValue becomes an empty string.
     */
    public static void gotoPositionModify(Context context, long deptId, String lastValue) {

        if (ActivityCollector.getInstance().isTopUnderSecond(SingleModifyActivity.class))
            return;
        Intent intent = new Intent(context, SingleModifyActivity.class);
        intent.putExtra("type", 5);
        intent.putExtra("deptId", deptId);
        intent.putExtra("lastValue", lastValue == null ? "" : lastValue);
        context.startActivity(intent);
    }

    /**
     * type 4 edits a custom field identified by key, under the given title.
     */
    public static void gotoSingleModifyForCustom(Context context, String key, String title, String lastValue) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SingleModifyActivity.class))
            return;
        Intent intent = new Intent(context, SingleModifyActivity.class);
        intent.putExtra("type", 4);
        intent.putExtra("key", key);
        intent.putExtra("title", title);
        intent.putExtra("lastValue", lastValue == null ? "" : lastValue);
        context.startActivity(intent);
    }

    /**
     * Session message search; the title is sent under key.
     */
    public static void gotoSessionMessage(Context context, String title, String sessionId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SessionMessageActivity.class))
            return;
        Intent intent = new Intent(context, SessionMessageActivity.class);
        intent.putExtra("key", title);
        intent.putExtra("sessionId", sessionId);
        context.startActivity(intent);
    }

    /**
     * Radio list of two server kinds. The position is 1 when isCustomer is true and 0 otherwise,
     * matching the order in which the items are added.
     */
    public static void gotoServerTypeSetting(Context context, boolean isCustomer, int requestCode) {
        ArrayList<String> list = new ArrayList<>();
        list.add(RUtilsKt.getString(R.string.free_server));
        list.add(RUtilsKt.getString(R.string.internal_server));

        gotoRadioList(context, RUtilsKt.getString(R.string.login_mode_select), list, isCustomer ? 1 : 0, requestCode);
    }

    /**
     * Opens the FAQ page in the internal browser.
     */
    public static void gotoQuestionWeb(Context context) {
        gotoYouduWeb(context, YDURL.Html.FaqIndex.getUrl());
    }

    /**
     * Radio list for a result with type 0.
     */
    public static void gotoRadioList(Context context, String title, ArrayList<String> list, int position, int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(RadioListActivity.class))
            return;
        Intent intent = new Intent(context, RadioListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("list", list);
        intent.putExtra("position", position);
        intent.putExtra("type", 0);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Radio list without a result and without a session id.
     */
    public static void gotoRadioEditList(Context context, String title, ArrayList<String> list, int position, int type) {
        gotoRadioEditList(context, title, list, position, type, null);
    }

    /**
     * Radio list without a result. type selects how RadioListActivity behaves, and callers here
     * pass a RADIO_TYPE ordinal. sessionId may be null.
     */
    public static void gotoRadioEditList(Context context, String title, ArrayList<String> list, int position, int type, String sessionId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(RadioListActivity.class))
            return;
        Intent intent = new Intent(context, RadioListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("list", list);
        intent.putExtra("position", position);
        intent.putExtra("type", type);
        intent.putExtra("sessionId", sessionId);
        context.startActivity(intent);
    }

    /**
     * Loads the URL in an offscreen WebView. When the page finishes, the conference ring and
     * vibration start for the session, and the same URL opens in WebActivity with loginType 1, an
     * empty title, the menu hidden and mode 1.
     */
    public static void gotoConferenceReminder(final Context context, final String url, final String sessionId) {
        WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String finishedUrl) {
                super.onPageFinished(view, finishedUrl);
                NotificationService.getInstance().ringAndVibrateForConference(sessionId);
                ActivityDispatcher.gotoWebWithStyleAndMode(context, url, 1, "", false, false, 1);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }
        });
        webView.loadUrl(url);
    }

    /**
     * Joins an incoming call. It finds the session (with the true flag to findSessionInfo),
     * rejects missing or inter sessions, and reads the VoipInfo. Only when a VoipInfo exists and
     * canLeave() is false does it continue, on the main executor, to ask UiUtils whether a call
     * screen may open. One-to-one sessions open DoubleMeetingActivity and others open
     * VideoConferenceActivity; VoipInfo type 1 sets defaultVideo.
     */
    public static void gotoConferenceByJoin(
            final Context context,
            final String sessionId,
            final long inviterId) {
        YDApiClient.INSTANCE.getModelManager().getSessionModel().findSessionInfo(
                sessionId,
                true,
                new TaskCallback<SessionInfo>() {
                    @Override
                    public void onFinished(final SessionInfo sessionInfo) {
                        if (Logger.DEBUG) {
                            Logger.debug("gotoConferenceByJoin");
                        }
                        if (sessionInfo == null) {
                            Logger.error("sessionId:" + sessionId + ", sessionInfo is null");
                            return;
                        }
                        if (sessionInfo.isInter()) {
                            Logger.error("sessionInfo is inter");
                            return;
                        }
                        final VoipInfo voipInfo = YDApiClient.INSTANCE.getModelManager()
                                .getAgoraModel().getVoipInfo(sessionId);
                        if (voipInfo != null && !voipInfo.canLeave()) {
                            TaskManager.getMainExecutor().post(new Task() {
                                @Override
                                protected void run() throws Exception {
                                    if (Logger.DEBUG) {
                                        Logger.debug("canGotoVideoConference " + (context == null));
                                    }
                                    UiUtils.INSTANCE.canGotoVideoConference(context, new TaskCallback<Boolean>() {
                                        @Override
                                        public void onFinished(Boolean aBoolean) {
                                            if (!aBoolean) return;
                                            if (sessionInfo.isUser()) {
                                                // An inviterId of -1 skips the membership check.
                                                // Otherwise, a null member list or one without the
                                                // inviter stops the join.
                                                if (inviterId != -1L &&
                                                        (sessionInfo.getMember() == null || !sessionInfo.getMember().contains(inviterId))
                                                ) {
                                                    // 如果是1v1的会议，但是呼叫方不在session中
                                                    Logger.error("sender not in sessionInfo member");
                                                    return;
                                                }
                                                gotoDoubleMeeting(context, sessionId, inviterId, voipInfo.getType() == 1);
                                            } else {
                                                gotoVideoConference(context, sessionId, (ArrayList<Long>) voipInfo.getMembers(), voipInfo.getType() == 1, inviterId);
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            Logger.error("voipInfo can leave, null:" + (voipInfo == null));
                        }
                    }
                });
    }

    /**
     * Entry point for call pushes. When no activity is in front, the device is woken first. If
     * there is none, or the front activity is already a call screen, the join waits for the next
     * activity reported by YouduSDK. The callback unregisters itself and joins unless that
     * activity is a call screen, in which case it stays registered.
     */
    public static void gotoConferenceSecureByJoin(final String sessionId, final long inviterId) {
        Activity topActivity = YouduSDK.currentActivity();
        if (topActivity == null) {
            // 说明屏幕黑了
            ActivityPresenter.INSTANCE.wakeupForPush(YouduSDK.getContext());
        }
        if (topActivity == null || topActivity instanceof VoipBaseActivity) {
            YouduSDK.currentActivityWithCallback(new TaskCallback<Activity>() {
                @Override
                public void onFinished(Activity activity) {
                    if (activity instanceof VoipBaseActivity) {
                        return; //如果要进入的是视频页面，就不用再操作
                    }
                    YouduSDK.clearActivityCallBack(this);
                    gotoConferenceByJoin(activity, sessionId, inviterId);
                }
            });
        } else {
            gotoConferenceByJoin(topActivity, sessionId, inviterId);
        }
    }

    /**
     * Opens the one-to-one call screen with the session's members. called is true when the inviter
     * is not the logged-in user; for example, inviter 42 with own gid 7 gives true. A missing
     * session is logged and the call screen does not open.
     */
    public static void gotoDoubleMeeting(Context context, String sessionID, long inviter, boolean isVideo) {
        if (ActivityCollector.getInstance().isTopUnderSecond(DoubleMeetingActivity.class))
            return;

        SessionInfo sessionInfo = YDApiClient.INSTANCE.getModelManager().getSessionModel()
                .findSessionInfo(sessionID);
        if (sessionInfo == null) {
            Logger.error("goto double meeting, but session info is null");
            return;
        }

        Intent intent = new Intent(context, DoubleMeetingActivity.class);
        intent.putExtra("sessionId", sessionID);
        intent.putExtra("members", (ArrayList<Long>) sessionInfo.getMember());
        intent.putExtra("defaultVideo", isVideo);
        intent.putExtra("called", inviter != YDLoginModel.getGid());
        intent.putExtra("inviter", inviter);
        context.startActivity(intent);
    }

    /**
     * Group call screen. members come from the caller, and called is computed as in
     * gotoDoubleMeeting.
     */
    public static void gotoVideoConference(Context context, String sessionID, ArrayList<Long> members,
                                           boolean isVideo, long inviter) {
        if (ActivityCollector.getInstance().isTopUnderSecond(VideoConferenceActivity.class))
            return;
        Intent intent = new Intent(context, VideoConferenceActivity.class);
        intent.putExtra("sessionId", sessionID);
        intent.putExtra("members", members);
        intent.putExtra("defaultVideo", isVideo);
        intent.putExtra("called", inviter != YDLoginModel.getGid());
        intent.putExtra("inviter", inviter);
        context.startActivity(intent);
    }

    /**
     * Language picker. The preselected position comes from LanguageUtil.getLanguageKeyPosition, so
     * it indexes this three-item list in the order added.
     */
    public static void gotoLanguageSetting(Context context) {
        ArrayList<String> list = new ArrayList<>();
        list.add(RUtilsKt.getString(R.string.english));
        list.add(RUtilsKt.getString(R.string.japanese));
        list.add(RUtilsKt.getString(R.string.traditional));

        gotoRadioEditList(context, RUtilsKt.getString(R.string.language), list, LanguageUtil.getLanguageKeyPosition(),
                RadioListActivity.RADIO_TYPE.TYPE_LANGUAGE.ordinal());
    }

    /**
     * Lists column 1 of each TARGET_LANGUAGES_AND_CODE row and preselects the index of the current
     * source or target code, depending on type. Both source and target use the same title.
     */
    public static void gotoTranslationSetting(Context context, RadioListActivity.RADIO_TYPE type) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < YDTranslateModel.TARGET_LANGUAGES_AND_CODE.length; i++) {
            list.add(YDTranslateModel.TARGET_LANGUAGES_AND_CODE[i][1]);
        }
        String code = (type == RadioListActivity.RADIO_TYPE.TYPE_TRANSLATION_SETTING_SOURCE_LANGUAGE
                ? YDApiClient.INSTANCE.getModelManager().getSettingModel().getSourceLanguageCode()
                : YDApiClient.INSTANCE.getModelManager().getSettingModel().getTargetLanguageCode());
        gotoRadioEditList(context, RUtilsKt.getString(R.string.translate_to_target), list,
                YDTranslateModel.getLanguageCodeIndex(code),
                type.ordinal());
    }

    /**
     * Lists the supported translators by name and preselects the one whose code equals the current
     * translator. If no code matches, position stays 0.
     */
    public static void gotoTranslatorSetting(Context context, RadioListActivity.RADIO_TYPE type) {
        ArrayList<String> list = new ArrayList<>();
        int translator = YDApiClient.INSTANCE.getModelManager().getSettingModel().getTranslatorCode();
        List<Pair<Integer, String>> supportList = YDApiClient.INSTANCE.getModelManager().getSettingModel().getSupportTranslators();
        int position = 0;
        for (int i = 0; i < supportList.size(); i++) {
            if (translator == supportList.get(i).first) {
                position = i;
            }
            list.add(supportList.get(i).second);
        }
        gotoRadioEditList(context, RUtilsKt.getString(R.string.translator), list, position, type.ordinal());
    }

    /**
     * Loads the announcement modifier list. A non-empty list preselects item 1 (selected members
     * only) and otherwise item 0 (owner only). The list opens on the main executor.
     */
    public static void gotoAnnouncementRightSetting(final Context context, final String sessionId) {
        YDApiClient.INSTANCE.getModelManager().getCollectionModel().getAnnounceModifier(sessionId, new TaskCallback<List<Long>>() {
            @Override
            public void onFinished(final List<Long> list) {
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        ArrayList<String> titles = new ArrayList<>();
                        titles.add(RUtilsKt.getString(R.string.announce_modify_group_owner_only));
                        titles.add(RUtilsKt.getString(R.string.announce_modify_selected_member_only));
                        gotoRadioEditList(context, RUtilsKt.getString(R.string.announce_right_setting),
                                titles, list != null && !list.isEmpty() ? 1 : 0, RadioListActivity.RADIO_TYPE.TYPE_ANNOUNCEMENT.ordinal(), sessionId);
                    }
                });
            }
        });
    }

    public static void gotoSessionManage(Context context, String sessionId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SessionManageActivity.class))
            return;
        Intent intent = new Intent(context, SessionManageActivity.class);
        intent.putExtra("sessionId", sessionId);
        context.startActivity(intent);
    }

    /**
     * Opens the single-message preview only when ChatActivity is on top and ChatAdapter.preGotoWeb
     * is false; otherwise nothing happens.
     */
    public static void gotoSingleMessagePreview(Context context, String sessionId, long msgId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SingleMessagePreviewActivity.class))
            return;
        if (!ChatAdapter.preGotoWeb && ActivityCollector.getInstance().isTop(ChatActivity.class)) {
            Intent intent = new Intent(context, SingleMessagePreviewActivity.class);
            intent.putExtra("sessionId", sessionId);
            intent.putExtra("msgId", msgId);
            context.startActivity(intent);
        }
    }

    public static void gotoManageSticker(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(ManageStickerActivity.class))
            return;
        context.startActivity(new Intent(context, ManageStickerActivity.class));
    }

    //打开内部浏览器，可能是外部link
    public static void gotoYouduWebWithImplicit(Context context, final String rawUrl, final boolean isSso) {
        // Routes a URL that may be an app link. With isSso, the account name is added first. Paths
        // starting with /joinchannel/ resolve a channel by UUID, the app-link send path posts a
        // link message, and /meet paths choose the meeting server by host and join the meetID
        // meeting. Anything else opens in the internal browser.
        String url = rawUrl;
        if (isSso) {
            url = Utils.addParams(url, "account", YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getUserName());
        }
        String path = Utils.getPath(url);
        String host = Utils.getHost(url);

        //判断是否是从外链打开
        if (path.startsWith("/joinchannel/")) {
            // /joinchannel/ is 13 characters long, so the UUID starts at index 13 and runs to the
            // next slash or the end; /joinchannel/abc/x yields abc.
            int uuidEnd = path.indexOf("/", 13);
            String uuid = path.substring(13, uuidEnd < 0 ? path.length() : uuidEnd);
            YDApiClient.INSTANCE
                    .getModelManager()
                    .getChannelModel()
                    .getChannelInfoByUUID(uuid, new TaskCallback<Pair<Object, Boolean>>() {
                        @Override
                        public void onFinished(Pair<Object, Boolean> result) {
                            // result.second true opens the channel's session directly. Otherwise a
                            // ChannelInfo opens the channel detail page, and a String is an error
                            // code: one fixed code shows the link-expired hint and any other is
                            // shown as is.
                            if (result.second) {
                                ActivityDispatcher.gotoSession(context, ((ChannelInfo) result.first).getSessionId());
                            } else if (result.first instanceof ChannelInfo) {
                                gotoChannelDetail(context, (ChannelInfo) result.first);
                            } else if (result.first instanceof String) {
                                String errCode = (String) result.first;
                                if ("A068".equals(errCode)) {
                                    ((BaseActivity) YouduSDK.currentActivity()).showHint(
                                            RUtilsKt.getString(R.string.link_already_expired), false
                                    );
                                } else {
                                    ((BaseActivity) YouduSDK.currentActivity()).showHint(
                                            (String) result.first, false
                                    );
                                }
                            }
                        }
                    });

        } else if (
                host.startsWith("applink.app.example") &&
                        "/client/msg/send".equalsIgnoreCase(path)
        ) {
            //发送外链消息，postLink
            YDApiClient.INSTANCE
                    .getModelManager()
                    .getOtherModel()
                    .postLinkMessage(
                            url, new TaskCallback<Pair<Boolean, String>>() {
                                @Override
                                public void onFinished(Pair<Boolean, String> result) {
                                    ((BaseActivity) YouduSDK.currentActivity()).showHint(result.second, result.first);
                                }
                            });
        } else if (path.startsWith("/meet")) {
            Uri uri = Uri.parse(url);
            if (host.equalsIgnoreCase("meet.app.example")) {
                // The meeting server choice is global state in YDURL, changed here before the join
                // and kept for later meetings.
                YDURL.MEETING_SERVER = "https://meet.app.example/";
                YDURL.setMeetingServer(false);
            } else {
                YDURL.MEETING_SERVER = "https://meet-agora.app.example/";
                YDURL.setMeetingServer(true);
            }
            // Query names are compared case-insensitively, but the value is read with the exact
            // key meetID. Without a meetID parameter nothing opens.
            for (String key : uri.getQueryParameterNames()) {
                if (key.equalsIgnoreCase("meetID")) {
                    String meetID = uri.getQueryParameter("meetID");
                    gotoJoinMeeting(YouduSDK.currentActivity(), meetID);
                    return;
                }
            }
        } else {
            gotoYouduWeb(context, url, isSso ? 1 : 0);
        }
    }

    /**
     * An action value of 1 marks the link as SSO.
     */
    public static void gotoAppUrl(Context context, UIAppUrlInfo appUrlInfo) {
        gotoYouduWebWithImplicit(context, appUrlInfo.getUrl(), appUrlInfo.getAction() == 1);
    }

    /**
     * SMS composer for a session.
     */
    public static void gotoSMSSend(Context context, String sessionId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SMSSendActivity.class))
            return;
        Intent intent = new Intent(context, SMSSendActivity.class);
        intent.putExtra("sessionId", sessionId);
        context.startActivity(intent);
    }

    /**
     * SMS send result with the succeeded and failed lists.
     */
    public static void gotoSmsResult(Context context, ArrayList<String> success,
                                     ArrayList<String> fail) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SMSResultActivity.class))
            return;
        Intent intent = new Intent(context, SMSResultActivity.class);
        intent.putExtra("success", success);
        intent.putExtra("fail", fail);
        context.startActivity(intent);
    }

    public static void gotoDeptPreview(Context context, int entId, long deptId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(DeptPreviewActivity.class))
            return;
        Intent intent = new Intent(context, DeptPreviewActivity.class);
        intent.putExtra("entId", entId);
        intent.putExtra("deptId", deptId);
        context.startActivity(intent);
    }

    public static void gotoSignatureModify(Context context, String last) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SignatureModifyActivity.class))
            return;
        Intent intent = new Intent(context, SignatureModifyActivity.class);
        intent.putExtra("lastValue", last == null ? "" : last);
        context.startActivity(intent);
    }

    public static void gotoPhoneIdentify(Context context) {
        gotoPhoneIdentify(context, -1);
    }

    /**
     * A request below 0 means a plain start without a result.
     */
    public static void gotoPhoneIdentify(Context context, int request) {
        if (ActivityCollector.getInstance().isTopUnderSecond(PhoneIdentifyActivity.class))
            return;
        Intent intent = new Intent(context, PhoneIdentifyActivity.class);
        if (request >= 0) {
            ((Activity) context).startActivityForResult(intent, request);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Opens the overlay permission screen for this package. It returns false if that screen cannot
     * start.
     */
    public static boolean gotoSystemAlterWindowSetting(Context context, int request) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            ((Activity) context).startActivityForResult(intent, request);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Map view of a shared location, with the message reference for later actions.
     */
    public static void gotoMapView(Context context, String sessionId, long msgId,
                                   UILocationInfo locationInfo) {
        if (ActivityCollector.getInstance().isTopUnderSecond(MapViewActivity.class))
            return;
        Intent intent = new Intent(context, MapViewActivity.class);
        intent.putExtra("lat", locationInfo.getLat());
        intent.putExtra("lng", locationInfo.getLng());
        intent.putExtra("zoom", locationInfo.getZoom());
        intent.putExtra("title", locationInfo.getTitle());
        intent.putExtra("content", locationInfo.getContent());
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("msgId", msgId);
        context.startActivity(intent);
    }

    /**
     * Both points are converted with gaoDeToBaidu. The map app is tried first, and if it is
     * missing or fails, the web map opens in a browser.
     */
    public static void openBaiduMapAppOrWeb(Context context,
                                            double gdSLat, double gdSLon, String sname,
                                            double gdDLat, double gdDLon, String dname) {
        double[] sPoint = OpenLocalMapUtil.INSTANCE.gaoDeToBaidu(gdSLat, gdSLon);
        double sLat = sPoint[0];
        double sLon = sPoint[1];
        double[] dPoint = OpenLocalMapUtil.INSTANCE.gaoDeToBaidu(gdDLat, gdDLon);
        double dLat = dPoint[0];
        double dLon = dPoint[1];
        boolean openApp = openBaiduMapApp(context, sLat, sLon, sname, dLat, dLon, dname, "");
        if (!openApp) { //打开百度地图网页版
            openBaiduMapWeb(context, sLat, sLon, sname, dLat, dLon, dname, "");
        }
    }

    /**
     * Returns true only when the app is installed, the route URI parses and startActivity
     * succeeds. Exceptions are swallowed and give false, which leads to the web fallback.
     */
    private static boolean openBaiduMapApp(Context context, double sLat,
                                           double sLon, String sName,
                                           double dLat, double dLon, String dName,
                                           String region) {
        boolean isSuccess = false;
        if (OpenLocalMapUtil.INSTANCE.isBaiduMapInstalled()) {
            try {
                String routeUri = OpenLocalMapUtil.INSTANCE.getBaiduMapUri(String.valueOf(sLat),
                        String.valueOf(sLon), sName, String.valueOf(dLat), String.valueOf(dLon), dName,
                        region, "");
                Intent intent = Intent.parseUri(routeUri, 0);
                context.startActivity(intent);
                isSuccess = true;
            } catch (Exception e) {
            }
        }
        return isSuccess;
    }

    /**
     * Web fallback: builds the route page URI, including the app name, and opens it through the
     * generic implicit launcher.
     */
    private static void openBaiduMapWeb(Context context, double sLat, double sLon, String sName,
                                        double dLat, double dLon, String dName, String region) {
        String webMapUri = OpenLocalMapUtil.INSTANCE.getWebBaiduMapUri(String.valueOf(sLat),
                String.valueOf(sLon), sName, String.valueOf(dLat), String.valueOf(dLon), dName,
                region, LanguageUtil.getAppName());
        Uri uri = Uri.parse(webMapUri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        implicitStartActivity(context, intent);

    }

    /**
     * Converts both points with gaoDeToBaidu and tries openGaoDeMapApp. If that fails, a fixed
     * mobile web page opens through gotoUrl.
     */
    public static void openGaodeMapAppOrWeb(Context context,
                                            double baiduSlat, double baiduSlon, String sname,
                                            double baiduDlat, double baiduDlon, String dname) {

        double[] sPoint = OpenLocalMapUtil.INSTANCE.gaoDeToBaidu(baiduSlat, baiduSlon);
        double sLat = sPoint[0];
        double sLon = sPoint[1];
        double[] dPoint = OpenLocalMapUtil.INSTANCE.gaoDeToBaidu(baiduDlat, baiduDlon);
        double dLat = dPoint[0];
        double dLon = dPoint[1];
        boolean openApp = openGaoDeMapApp(context, sLat, sLon, sname, dLat, dLon, dname);
        if (!openApp) {
            gotoUrl(context, "http://wap.amap.com/");
        }
    }

    /**
     * Converts both points with the AMap CoordinateConverter from BAIDU coordinates, builds a
     * route URI and starts it pinned to the map app's package. A conversion failure leaves a point
     * null and returns false without launching.
     */
    private static boolean openGaoDeMapApp(Context context, double sLat, double sLon, String sName,
                                           double dLat, double dLon, String dName) {
        boolean isSuccess = false;
        if (OpenLocalMapUtil.INSTANCE.isGdMapInstalled()) {
            try {
                CoordinateConverter converter = new CoordinateConverter(context);
                converter.from(CoordinateConverter.CoordType.BAIDU);
                DPoint desBD09 = null;
                DPoint srcBD09 = null;
                try {
                    converter.coord(new DPoint(sLat, sLon));
                    srcBD09 = converter.convert();
                    converter.coord(new DPoint(dLat, dLon));
                    desBD09 = converter.convert();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (desBD09 != null && srcBD09 != null) {
                    String routeUri = OpenLocalMapUtil.INSTANCE.getGdMapUri(
                            LanguageUtil.getAppName(),
                            String.valueOf(srcBD09.getLatitude()),
                            String.valueOf(srcBD09.getLongitude()), sName,
                            String.valueOf(desBD09.getLatitude()),
                            String.valueOf(desBD09.getLongitude()), dName);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage("com.autonavi.minimap");
                    intent.setData(Uri.parse(routeUri));
                    context.startActivity(intent);
                    isSuccess = true;
                }
            } catch (Exception e) {
            }
        }
        return isSuccess;
    }

    /**
     * Read receipt status for one message.
     */
    public static void gotoReceiptStatus(Context context, String sessionId, long msgId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(ReceiptStatusActivity.class))
            return;
        Intent intent = new Intent(context, ReceiptStatusActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("msgId", msgId);
        context.startActivity(intent);
    }

    /**
     * Opens the system location settings for a result, returning false if they cannot start.
     */
    public static boolean gotoSystemLocation(Activity activity, int request) {
        try {
            activity.startActivityForResult(
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    request
            );
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Chat background settings. sessionId is optional, and null sends no extra.
     */
    public static void gotoChatBackground(Context context, String sessionId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(BackgroundActivity.class))
            return;
        Intent intent = new Intent(context, BackgroundActivity.class);
        if (sessionId != null)
            intent.putExtra("sessionId", sessionId);
        context.startActivity(intent);
    }

    /**
     * Fetches the session-space web URL, then opens it with sessionId added, loginType 1 and the
     * menu hidden. A null URL shows data.first as a hint.
     */
    public static void gotoSessionSpace(final Context context, final String sessionId) {
        final LoadingIndicator indicator = new LoadingIndicator(context);
        indicator.show(RUtilsKt.getString(R.string.loading));
        indicator.setCancelable(false);
        YDApiClient.INSTANCE.getModelManager().getCollectionModel()
                .getAppWebUrl("sysSessionFileSpace",
                        new TaskCallback<Pair<String, String>>() {
                            @Override
                            public void onFinished(Pair<String, String> data) {
                                if (indicator.isShowing()) {
                                    indicator.dismiss();
                                }
                                if (data.second != null) {
                                    String url = Utils.addParams(data.second, "sessionId", sessionId);
                                    ActivityDispatcher.gotoYouduWeb(context,
                                            url,
                                            1,
                                            RUtilsKt.getString(R.string.session_space),
                                            false
                                    );
                                } else {
                                    ((BaseActivity) context).showHint(data.first, false);
                                }
                            }
                        },
                        null
                );

    }

    public static void gotoDefaultBackground(Context context, String sessionId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(DefaultBackgroundActivity.class))
            return;
        Intent intent = new Intent(context, DefaultBackgroundActivity.class);
        intent.putExtra("sessionId", sessionId);
        context.startActivity(intent);
    }

    /**
     * Opens this app's system details page, with the component pinned to the Settings
     * InstalledAppDetails activity. If that component is absent, the generic toast shows.
     */
    public static void gotoSystemAppList(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setComponent(new ComponentName(
                "com.android.settings",
                "com.android.settings.applications.InstalledAppDetails"
        ));
        intent.setData(Uri.parse("package:" + PackageUtils.getPackageName(context)));
        implicitStartActivity(context, intent);
    }

    /**
     * Only the non-null lists are added as extras. requestCode is sent both as an extra and as the
     * request code.
     */
    public static void gotoAllSession(
            Context context,
            int requestCode,
            ArrayList<Long> fixedGids,
            ArrayList<UISimpleSessionInfo> sessionInfos,
            ArrayList<UISimpleUserInfo> selectedUsers,
            ArrayList<UIDepartmentInfo> selectedDepts,
            ArrayList<UISimpleSessionInfo> fixedSessionInfos) {
        if (ActivityCollector.getInstance().isTopUnderSecond(AllSessionsActivity.class))
            return;
        Intent intent = new Intent(context, AllSessionsActivity.class);
        intent.putExtra("requestCode", requestCode);
        if (fixedGids != null) intent.putExtra("gids", fixedGids);
        if (sessionInfos != null) intent.putExtra("SESSION_INFOS", sessionInfos);
        if (selectedDepts != null) intent.putExtra("SELECTED_DEPTS", selectedDepts);
        if (selectedUsers != null) intent.putExtra("SELECTED_USERS", selectedUsers);
        if (fixedSessionInfos != null) intent.putExtra("FIX_SESSIONINFOS", fixedSessionInfos);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Opens a web file viewer. header is sent as userAgent, together with the URL and file name.
     */
    public static void gotoWebFile(Context context, String url, String header, String fileName) {
        if (ActivityCollector.getInstance().isTopUnderSecond(WebFileActivity.class))
            return;
        Intent intent = new Intent(context, WebFileActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("userAgent", header);
        intent.putExtra("fileName", fileName);
        context.startActivity(intent);
    }

    public static void gotoSessionCalendar(Context context, String sessionId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SessionCalendarActivity.class)) return;
        Intent intent = new Intent(context, SessionCalendarActivity.class);
        intent.putExtra("sessionId", sessionId);
        context.startActivity(intent);
    }

    public static void gotoPhoneRegionList(Activity activity, int requestCode) {
        if (ActivityCollector.getInstance().isTopUnderSecond(PhoneRegionListActivity.class))
            return;
        activity.startActivityForResult(
                new Intent(activity, PhoneRegionListActivity.class),
                requestCode
        );
    }

    public static void gotoSpeechRightSetting(Context context, String sessionId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(SpeechSettingActivity.class)) return;
        Intent intent = new Intent(context, SpeechSettingActivity.class);
        intent.putExtra("sessionId", sessionId);
        context.startActivity(intent);
    }

    public static void gotoTranslationSetting(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(TranslationSettingActivity.class))
            return;
        Intent intent = new Intent(context, TranslationSettingActivity.class);
        context.startActivity(intent);
    }

    /**
     * Checks the server version first, and older servers get an alert on the current activity. It
     * then loads the non-admin list and, on the main executor, opens a radio list with no items.
     * The position is 1 when that list is non-empty, and the title depends on whether the session
     * is channel-only.
     */
    public static void gotoAdminRightSetting(Context context, final String sessionId) {
        if (!YDApiClient.INSTANCE.getModelManager().getSettingModel().isServerOver202_7_73()) {
            ((BaseActivity) YouduSDK.currentActivity()).showAlterDialog(
                    RUtilsKt.getString(R.string.server_too_old_please_contact_admin_to_upgrade)
            );
            return;
        }
        YDApiClient.INSTANCE.getModelManager().getCollectionModel().getNoneAdminList(sessionId, new TaskCallback<List<Long>>() {
            @Override
            public void onFinished(final List<Long> list) {
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    protected void run() throws Exception {
                        SessionInfo info = YDApiClient.INSTANCE.getModelManager().getSessionModel()
                                .findSessionInfo(sessionId);
                        gotoRadioEditList(context, info.isChannelOnly() ? RUtilsKt.getString(R.string.set_channel_admin) : RUtilsKt.getString(R.string.set_admin),
                                new ArrayList<String>(), list != null && !list.isEmpty() ? 1 : 0, RadioListActivity.RADIO_TYPE.TYPE_ADMINS.ordinal(), sessionId);
                    }
                });
            }
        });

    }

    /**
     * Sends the menu id as the Base64 (NO_WRAP) encoding of {"menu_id":"<appID>"} when requesting
     * the sysChatMsgMenu web URL. On success it opens that page with SSO and uploads the selected
     * messages of the session through MessageUploadHelper.
     */
    public static void forwardMenu(final Context context, String appID,
                                   final String appName,
                                   final String sessionId, final List<Long> selectedIds) {
        final LoadingIndicator indicator = new LoadingIndicator(context);
        indicator.show(RUtilsKt.getString(R.string.loading));
        indicator.setCancelable(false);
        String content = String.format("{\"menu_id\":\"%s\"}", appID);
        String json = new String(Base64.encode(content.getBytes(), Base64.NO_WRAP));
        YDApiClient.INSTANCE
                .getModelManager()
                .getCollectionModel()
                .getAppWebUrl("sysChatMsgMenu", new TaskCallback<Pair<String, String>>() {
                                  @Override
                                  public void onFinished(Pair<String, String> data) {
                                      if (indicator.isShowing()) {
                                          indicator.dismiss();
                                      }
                                      if (data.second != null) {
                                          gotoYouduWeb(
                                                  context,
                                                  data.second,
                                                  1,
                                                  appName,
                                                  !AppInfo.hideMenu("sysChatMsgMenu")
                                          );
                                          MessageUploadHelper.getInstance().uploadMessage(null, sessionId, selectedIds);
                                      } else {
                                          ((BaseActivity) context).showHint(data.first, false);
                                      }
                                  }
                              },
                        json);

    }

    /**
     * Channel share screen for a session.
     */
    public static void gotoChannelShare(Context context, String sessionId) {
        if (ActivityCollector.getInstance().isTopUnderSecond(ChannelShareActivity.class))
            return;
        Intent intent = new Intent(context, ChannelShareActivity.class);
        intent.putExtra("sessionId", sessionId);
        context.startActivity(intent);
    }

    /**
     * Channel detail from a ChannelInfo, used for join links that are not yet joined.
     */
    public static void gotoChannelDetail(Context context, ChannelInfo channelInfo) {
        if (ActivityCollector.getInstance().isTopUnderSecond(ChannelDetailActivity.class)) return;
        Intent intent = new Intent(context, ChannelDetailActivity.class);
        intent.putExtra("channelInfo", channelInfo);
        context.startActivity(intent);
    }

    public static void gotoInviteFellows(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(InviteFellowsActivity.class)) return;
        context.startActivity(new Intent(context, InviteFellowsActivity.class));
    }

    /**
     * Starts a new meeting in the React host (bundleType 4, page NewMeeting). A non-null
     * BaseActivity.meetingView means a meeting is running: a confirm-only dialog shows and nothing
     * else happens. setMeetingServer(false) runs before the duplicate check, and only the first
     * varargs value is used as sessionId.
     */
    public static void gotoNewMeeting(Context context, String... sessionID) {
        if (BaseActivity.meetingView != null) {
            ((BaseActivity) YouduSDK.currentActivity())
                    .showHintConfirmDialog(LanguageUtil.getString(R.string.another_meeting_is_running), "", new DialogButtonClick() {
                        @Override
                        public void onClick(String buttonName) {
                        }
                    }, LanguageUtil.getString(R.string.confirm));
            return;
        }
        YDURL.setMeetingServer(false);
        if (ActivityCollector.getInstance().isTopUnderSecond(FeloReactActivity.class))
            return;
        JSONObject object = new JSONObject();
        object.put("eventName", "RoutePageName");
        JSONObject data = new JSONObject();
        data.put("pageName", "NewMeeting");
        if (sessionID.length > 0)
            data.put("sessionId", sessionID[0]);

        object.put("data", data.toJSONString());
        Intent intent = new Intent(context, FeloReactActivity.class);
        intent.putExtra("eventData", object.toJSONString());
        intent.putExtra("bundleType", 4);
        context.startActivity(intent);
    }

    /**
     * Join variant: page JoinMeeting with an optional meetingId. Unlike gotoNewMeeting it does not
     * reset the meeting server, so the choice made by a /meet link stays in effect.
     */
    public static void gotoJoinMeeting(Context context, String... meetingID) {
        if (BaseActivity.meetingView != null) {
            ((BaseActivity) YouduSDK.currentActivity())
                    .showHintConfirmDialog(
                            LanguageUtil.getString(R.string.another_meeting_is_running),
                            "",
                            new DialogButtonClick() {
                                @Override
                                public void onClick(String buttonName) {

                                }
                            },
                            LanguageUtil.getString(R.string.confirm));
            return;
        }
        if (ActivityCollector.getInstance().isTopUnderSecond(FeloReactActivity.class))
            return;
        JSONObject object = new JSONObject();
        object.put("eventName", "RoutePageName");
        JSONObject data = new JSONObject();
        data.put("pageName", "JoinMeeting");
        if (meetingID.length > 0)
            data.put("meetingId", meetingID[0]);

        object.put("data", data.toJSONString());
        Intent intent = new Intent(context, FeloReactActivity.class);
        intent.putExtra("eventData", object.toJSONString());
        intent.putExtra("bundleType", 4);
        context.startActivity(intent);
    }

    /**
     * Meeting minutes page in the React host, bundleType 4.
     */
    public static void gotoMeetingMinutes(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(FeloReactActivity.class)) return;
        JSONObject object = new JSONObject();
        object.put("eventName", "RoutePageName");
        JSONObject data = new JSONObject();
        data.put("pageName", "Minutes");
        object.put("data", data.toJSONString());
        Intent intent = new Intent(context, FeloReactActivity.class);
        intent.putExtra("eventData", object.toJSONString());
        intent.putExtra("bundleType", 4);
        context.startActivity(intent);
    }

    /**
     * Opens the file occupation check screen.
     */
    public static void gotoFileOccupation(Context context) {
        if (ActivityCollector.getInstance().isTopUnderSecond(CheckFileActivity.class)) return;
        context.startActivity(new Intent(context, CheckFileActivity.class));
    }
}
