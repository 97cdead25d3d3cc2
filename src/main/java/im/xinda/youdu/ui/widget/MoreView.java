/*
 * A tile with an icon and a label for a chat screen's extra-actions panel, where the label text
 * set through setTag decides what a tap on the icon does. The three-argument constructor installs
 * one click listener. It compares the label with localized strings and branches into camera,
 * album, file, log, location, call, vote, receipt and group-talkie actions. Several branches hand
 * off to PermissionPresenter with the public permissionListener. The constructor creates that
 * listener after installing the click handler, so it exists before any tap. Sending a log or
 * toggling receipts takes effect only when the hosting context is a ChatActivity.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.YDGroupTalkieModel;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.presenter.PermissionPresenter;
import im.xinda.youdu.ui.service.NotificationService;
import im.xinda.youdu.ui.utils.ChatPermissionListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MoreView extends FrameLayout {
    private final Context context;
    private final ImageView img;
    private final TextView title;
    private int pageId;
    private int position;
    /**
     * Created at the end of the main constructor and read at tap time. Camera and call branches
     * set its conference flag before requesting permissions.
     */
    public ChatPermissionListener permissionListener;

    /**
     * Chains to the inflating constructor first, so pageId and position are stored only after the
     * layout and click listener are already in place.
     */
    public MoreView(Context context, int pageId, int position) {
        this(context, null, 0);
        this.pageId = pageId;
        this.position = position;
    }

    public MoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoreView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Inflating with this view as the parent is what lets the following findViewById calls
        // find the icon and title children.
        LayoutInflater.from(context).inflate(R.layout.more_item, this);
        img = (ImageView) findViewById(R.id.more_item_img);
        title = (TextView) findViewById(R.id.more_item_title);
        // The action is chosen from the visible label at tap time, so changing the text with
        // setTag changes the behavior. A label matching none of the strings does nothing.
        img.setOnClickListener(v -> {
            String info = title.getText().toString();
            if (info.equals(LanguageUtil.getString(R.string.take_pic))) {
                // A direct photo tap runs the same camera-permission check, with code 3, as the
                // first choice of the camera menu below.
                PermissionPresenter.checkPermission(permissionListener, PermissionPresenter.permissionsCamera, 3, true);
            } else if (info.equals(LanguageUtil.getString(R.string.camera))) {
                List<String> contents = new ArrayList<>();
                contents.add(LanguageUtil.getString(R.string.take_pic));
                contents.add(LanguageUtil.getString(R.string.video));
                // Offers photo or video. contents keeps the shown strings so the picked text can
                // be matched back to its position.
                ListDialog listDialog = new ListDialog(context, contents);
                listDialog.setOnItemClickListener(content -> {
                    // Marks the request as not a conference before either check, unlike the call
                    // menu, which sets the flag to true.
                    permissionListener.setConference(false);
                    if (contents.get(0).equals(content)) {
                        PermissionPresenter.checkPermission(permissionListener, PermissionPresenter.permissionsCamera, 3, true);
                    } else if (contents.get(1).equals(content)) {
                        PermissionPresenter.checkPermission(permissionListener, PermissionPresenter.permissionsVideo, 7, true);
                    }
                });
                listDialog.show();
            } else if (info.equals(LanguageUtil.getString(R.string.picture))) {
                boolean isChatActivity = context instanceof ChatActivity;
                // Album picking starts from the SDK's current foreground activity rather than this
                // view's context, with code 2.
                ActivityDispatcher.selectPhotoFromAlbum(YouduSDK.currentActivity(), 2);
            } else if (info.equals(LanguageUtil.getString(R.string.file))) {
                ActivityDispatcher.gotoSDCard(context, 9, 3);
            } else if (info.equals(LanguageUtil.getString(R.string.log))) {
                List<File> logFiles = new ArrayList<>();

                // Only regular files directly in the log root are offered, and only those whose
                // path ends in .log and lacks a fixed excluded marker. A missing directory makes
                // listFiles return null, which falls through to the no-log hint.
                String logDir = FileUtils.LOG_ROOT + "/";
                File[] logs = new File(logDir).listFiles();
                if (logs != null) {
                    for (int i = 0; i < logs.length; i++) {
                        File file = logs[i];
                        if (file.isFile()) {
                            String path = file.getPath();
                            if (path.endsWith(".log")) {
                                if (!path.contains("agora-rtc")) {
                                    logFiles.add(file);
                                }
                            }
                        }
                    }
                }

                if (logFiles.size() > 0) {
                    // File.compareTo orders by path text, so names run in ascending order and the
                    // later-sorting ones end up at the tail.
                    Collections.sort(logFiles, (o1, o2) -> o1.compareTo(o2));
                    List<String> logOptions = new ArrayList<>();
                    for (int i = 0; i < logFiles.size(); i++) {
                        String filename = logFiles.get(i).getName();
                        // Strips the four-character .log suffix for display, so abc.log becomes
                        // abc. logOptions and logFiles stay index-aligned for the click lookup
                        // below.
                        logOptions.add(filename.substring(0, filename.length() - 4));
                    }
                    // With exactly one log there is no list to choose from, so the user only
                    // confirms sending it.
                    if (logOptions.size() == 1) {
                        new TextDialog(context)
                                .setContent(LanguageUtil.getString(R.string.send_log))
                                .setFirstButton(LanguageUtil.getString(R.string.determine))
                                .setSecondButton(LanguageUtil.getString(R.string.cancel))
                                .setDialogButtonClick(button -> {
                                    // The dialog reports the clicked button's text, so only the
                                    // confirm label sends the file, and only from a ChatActivity.
                                    if (button.equals(LanguageUtil.getString(R.string.determine))) {
                                        if (context instanceof ChatActivity) {
                                            ((ChatActivity) context).sendFile(logFiles.get(0).getPath());
                                        }
                                    }
                                }).show();
                    } else {
                        // Keeps the last five entries after sorting. With seven logs the first two
                        // are removed from both lists together, which keeps the indexes aligned.
                        while (logOptions.size() > 5) {
                            logOptions.remove(0);
                            logFiles.remove(0);
                        }

                        long currentTimeMillis = System.currentTimeMillis();
                        // A name equal to today's or yesterday's date in this pattern is replaced
                        // by the matching label. Yesterday is computed as now minus 86,400,000 ms.
                        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        final String today = sDateFormat.format(Long.valueOf(currentTimeMillis));
                        final String yesterday = sDateFormat.format(Long.valueOf(currentTimeMillis - 24 * 60 * 60 * 1000));
                        for (int i = 0; i < logOptions.size(); i++) {
                            if (logOptions.get(i).equals(today)) {
                                logOptions.set(i, LanguageUtil.getString(R.string.today));
                            } else if (logOptions.get(i).equals(yesterday)) {
                                logOptions.set(i, LanguageUtil.getString(R.string.yesterday));
                            }
                        }

                        ListDialog listDialog = new ListDialog(context, logOptions);
                        listDialog.setOnItemClickListener(content -> {
                            // Finds the index of the chosen label and sends the file at that same
                            // index. The break stops at the first match.
                            for (int i = 0; i < logOptions.size(); i++) {
                                if (logOptions.get(i).equals(content)) {
                                    if (context instanceof ChatActivity) {
                                        ((ChatActivity) context).sendFile(logFiles.get(i).getPath());
                                    }
                                    break;
                                }
                            }
                        }).setFirstButton(LanguageUtil.getString(R.string.cancel))
                                .setTitle(LanguageUtil.getString(R.string.select_log_to_send))
                                .show();
                    }

                } else {
                    ((BaseActivity)context).showHint(LanguageUtil.getString(R.string.no_log_available), false);
                }

            } else if (info.equals(LanguageUtil.getString(R.string.location))) {
                // Location uses its own permission set and code 8.
                PermissionPresenter.checkPermission(permissionListener, PermissionPresenter.permissionsAMapLocation, 8, true);
            } else if (info.equals(LanguageUtil.getString(R.string.voice_and_video))) {
                // The call menu is built only if the asynchronous eligibility check reports true.
                UiUtils.INSTANCE.canGotoVideoConference(context, can -> {
                    if (!can) {
                        return;
                    }
                    List<String> contents = new ArrayList<>();
                    contents.add(LanguageUtil.getString(R.string.voice_call));
                    contents.add(LanguageUtil.getString(R.string.video_call));
                    ListDialog listDialog = new ListDialog(context, contents);
                    listDialog.setOnItemClickListener(content -> {
                        // A selection carrying this fixed text is ignored. So is any choice made
                        // while no chat session is current.
                        if (content.equals("/out_side")) {
                            return;
                        }
                        if (NotificationService.nowChatSessionId == null) {
                            return;
                        }
                        // Marks the request as a conference before any permission check.
                        permissionListener.setConference(true);
                        // When SessionInfo.isSession accepts the current id, both choices request
                        // the video permission set and differ only in code: 5 for voice, 7 for
                        // video. Otherwise voice asks only for the audio set.
                        if (SessionInfo.isSession(NotificationService.nowChatSessionId)) {
                            PermissionPresenter.checkPermission(permissionListener, PermissionPresenter.permissionsVideo, contents.get(0).equals(content) ? 5 : 7, true);
                        } else {
                            if (contents.get(1).equals(content)) {
                                PermissionPresenter.checkPermission(permissionListener, PermissionPresenter.permissionsVideo, 7, true);
                            } else if (contents.get(0).equals(content)) {
                                PermissionPresenter.checkPermission(permissionListener, PermissionPresenter.permissionsAudio, 5, true);
                            }
                        }
                    });

                    listDialog.show();
                });
            } else if (info.equals(LanguageUtil.getString(R.string.vote))) {
                String sessionId = NotificationService.nowChatSessionId;
                // Nothing opens unless a current chat session id is present and non-empty.
                if (!StringUtils.isEmptyOrNull(sessionId)) {
                    ActivityDispatcher.gotoVoteMain(YouduSDK.currentActivity(), sessionId);
                }
            } else if (info.equals(LanguageUtil.getString(R.string.receipt_msg)) || info.equals(LanguageUtil.getString(R.string.cancel_receipt))) {
                // Both receipt labels land here. Passing whether the label is the enable text
                // turns receipt mode on for one label and off for the other.
                if (context instanceof ChatActivity) {
                    ((ChatActivity) context).setReceiptMode(info.equals(LanguageUtil.getString(R.string.receipt_msg)));
                }
            } else if (info.equals(LanguageUtil.getString(R.string.group_talkie))) {
                String currentTalkieSessionId = YDGroupTalkieModel.currentTalkieSessionId;
                // When a talkie session exists for a different chat, the user is alerted and
                // nothing opens. A null current chat id also counts as different.
                if (currentTalkieSessionId != null && !currentTalkieSessionId.equals(NotificationService.nowChatSessionId)) {
                    ((ChatActivity)context).showAlterDialog(LanguageUtil.getString(R.string.another_talkie_is_running));
                    return;
                } else {
                    // The talkie page is opened only when the current activity is a BaseActivity.
                    if (YouduSDK.currentActivity() instanceof BaseActivity) {
                        BaseActivity.gotoReactGroupTalkiePage(img, NotificationService.nowChatSessionId,false);
                    }
                }
            }
        });
        // Assigned after the click listener is installed; the handlers read the field only when a
        // tap happens.
        permissionListener = new ChatPermissionListener(context);
    }

    public void setImageDrawable(Drawable drawable) {
        img.setImageDrawable(drawable);
    }

    /**
     * This is an overload of View.setTag(Object), so String arguments land here. It sets the title
     * text the click handler matches on instead of storing a view tag.
     */
    public void setTag(String string) {
        title.setText(string);
    }
}
