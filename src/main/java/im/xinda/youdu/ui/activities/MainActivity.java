/*
 * Runs the six-tab main screen: a ViewPager of fragments with a tab bar built in code, an unread
 * badge on each tab, the toolbar title, and a multi-select action bar that takes the tab bar's
 * place. The lists fragments, tabTitles and unreadViews are filled in the same order and indexed
 * by INDICATOR ordinal, and every index-based method relies on that shared order. handleIntent can
 * run before the views are bound, so an incoming intent waits in pendingIntent until the pager
 * exists and dispatchIntent consumes it. Back presses first leave any fragment-local mode, and
 * only then send the user to the home screen.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import im.xinda.youdu.sdk.item.AppNotice;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.model.UIModel;
import im.xinda.youdu.sdk.model.YDCollectionModel;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.YDPagerAdapter;
import im.xinda.youdu.ui.fragment.ContactFragment;
import im.xinda.youdu.ui.fragment.DriveFragment;
import im.xinda.youdu.ui.fragment.MeetingFragment;
import im.xinda.youdu.ui.fragment.MineFragment;
import im.xinda.youdu.ui.fragment.SessionFragment;
import im.xinda.youdu.ui.fragment.WorkFragment;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;
import im.xinda.youdu.ui.presenter.PermissionPresenter;
import im.xinda.youdu.ui.presenter.ShortcutPresenter;
import im.xinda.youdu.ui.presenter.UpgradeNotifyPresenter;
import im.xinda.youdu.ui.service.NotificationService;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：会话、通讯录、工作台、会议、云盘、我 六个标签页
 */
public class MainActivity extends BaseActivity implements SessionFragment.SessionFragmentListener,
        WorkFragment.h5ProgressBarListener {

    /** 标签页顺序 */
    public enum INDICATOR {
        /**
         * The ordinals serve as pager positions and as indexes into fragments, tabTitles,
         * unreadViews and titles, so reordering the constants also means reordering the fragment
         * list, titles and icons in loadDataAndBindListeners.
         */
        INDICATOR_SESSION, INDICATOR_CONTACT, INDICATOR_WORK, INDICATOR_MEETING, INDICATOR_DRIVE, INDICATOR_MINE
    }

    /**
     * Request code for the share screen; its result returns through onActivityResult, which
     * forwards it to the current tab's fragment.
     */
    private static final int REQUEST_SHARE = 100;

    /**
     * Stays null until findViewsId runs; handleIntent reads that null to decide whether an intent
     * can be dispatched at once or must wait.
     */
    private ViewPager viewPager;
    private LinearLayout tabbar;
    /**
     * Holds the read and delete buttons; showMoreBar makes either this bar or the tab bar visible,
     * never both.
     */
    private LinearLayout moreLl;
    private Button readButton, deleteButton;

    /**
     * The fragments are kept typed because title, back and tab-bar logic call their own methods;
     * the same instances also sit in fragments.
     */
    private SessionFragment sessionFragment;
    private WorkFragment workFragment;
    private DriveFragment driveFragment;
    /**
     * One fragment per tab in INDICATOR order, filled once in loadDataAndBindListeners.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    /**
     * addTab appends to both lists, so index i is the title view and the badge of tab i.
     */
    private final List<TextView> tabTitles = new ArrayList<>();
    private final List<TextView> unreadViews = new ArrayList<>();
    /**
     * Tab titles in INDICATOR order; also the toolbar text for every tab except a session tab that
     * has a custom title.
     */
    private String[] titles;
    /**
     * Custom title set by SessionFragment; when it is null or empty, the session tab falls back to
     * titles[0].
     */
    private String sessionTitle;
    /**
     * Set by handleIntent and cleared by dispatchIntent before it acts, so each intent is
     * dispatched at most once.
     */
    private Intent pendingIntent;

    @Override
    public int getContentViewId() {
        return R.layout.activity_main;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.conversation);
        setting.navigationIcon = NavigationIcon.NONE;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        // Without authentication the user is sent to login and true is returned; the intent is not
        // stored, so nothing in it is dispatched later.
        if (!YDLoginModel.isAuthed()) {
            ActivityDispatcher.gotoLogin(this);
            return true;
        }
        pendingIntent = intent;
        // Before findViewsId the pager is null, so the intent stays parked until
        // initSecondaryIfOvermuch dispatches it.
        if (viewPager != null) {
            dispatchIntent();
        }
        return false;
    }

    @Override
    public void findViewsId() {
        viewPager = findViewById(R.id.main_viewpager);
        tabbar = findViewById(R.id.main_tabbar);
        moreLl = findViewById(R.id.main_more_ll);
        readButton = findViewById(R.id.main_read_button);
        deleteButton = findViewById(R.id.main_delete_button);
    }

    @Override
    public void loadDataAndBindListeners() {
        // Must match INDICATOR and the fragment order below, because titles[i] and icons[i]
        // describe tab i.
        titles = new String[]{getString(R.string.conversation), getString(R.string.contact),
                getString(R.string.workbench), getString(R.string.meeting), getString(R.string.act_drive),
                getString(R.string.me)};
        int[] icons = {android.R.drawable.sym_action_chat, android.R.drawable.ic_menu_myplaces,
                android.R.drawable.ic_menu_manage, android.R.drawable.sym_action_call,
                android.R.drawable.ic_menu_upload, android.R.drawable.ic_menu_info_details};

        sessionFragment = new SessionFragment();
        sessionFragment.setSessionFragmentListener(this);
        workFragment = new WorkFragment();
        driveFragment = new DriveFragment();
        fragments.add(sessionFragment);
        fragments.add(new ContactFragment());
        fragments.add(workFragment);
        fragments.add(new MeetingFragment());
        fragments.add(driveFragment);
        fragments.add(new MineFragment());

        // addTab fills tabTitles and unreadViews in the same order as fragments, which keeps the
        // three lists aligned.
        for (int i = 0; i < fragments.size(); i++) {
            addTab(i, titles[i], icons[i]);
        }
        // A limit equal to the page count keeps every tab's fragment alive, so calls such as
        // driveFragment.shouldHideTabbar() or sessionFragment.onMultiSessionRead() reach a live
        // fragment whichever tab is showing.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(new YDPagerAdapter(getSupportFragmentManager(), fragments));
        // Both swipes and tab clicks end here, so the title, colors and tab-bar visibility have a
        // single code path.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onTabSelected(position);
            }
        });

        readButton.setText(R.string.act_mark_read);
        deleteButton.setText(R.string.yddelete);
        // Both buttons act on the session list's current selection; setShowMoreBar(false) below
        // keeps them disabled until something is selected.
        readButton.setOnClickListener(v -> sessionFragment.onMultiSessionRead());
        deleteButton.setOnClickListener(v -> sessionFragment.onMultiSessionDeleted());
        setShowMoreBar(false);
        // Applies the first tab's colors, title and tab-bar state directly rather than waiting for
        // a page change.
        onTabSelected(0);
    }

    @Override
    public void initSecondaryIfOvermuch() {
        ShortcutPresenter.INSTANCE.createAll(this);
        UpgradeNotifyPresenter.getInstance().checkUpgrade(false);
        UpgradeNotifyPresenter.getInstance().showNewVersionTipsIfNeeded(this, null);
        // Second dispatch point: an intent parked before the pager existed is handled here; if
        // handleIntent already dispatched it, pendingIntent is null and this returns at once.
        dispatchIntent();
    }

    private void addTab(final int index, String title, int icon) {
        // Each tab is a vertical column: an icon frame with the badge laid over its top-end
        // corner, then a one-line title.
        LinearLayout tab = new LinearLayout(this);
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setGravity(Gravity.CENTER);
        // Jumps without animation; the page listener then updates the title and colors.
        tab.setOnClickListener(v -> viewPager.setCurrentItem(index, false));

        FrameLayout iconFl = new FrameLayout(this);
        ImageView iconIv = new ImageView(this);
        iconIv.setImageResource(icon);
        // dip2px turns density-independent sizes into pixels; for example, 26dp is 52px at density
        // 2.
        int size = Utils.dip2px(this, 26f);
        iconFl.addView(iconIv, new FrameLayout.LayoutParams(size, size));

        TextView unread = new TextView(this);
        unread.setTextColor(Color.WHITE);
        unread.setTextSize(10);
        unread.setGravity(Gravity.CENTER);
        GradientDrawable badge = new GradientDrawable();
        badge.setColor(Color.RED);
        badge.setCornerRadius(Utils.dip2px(this, 8f));
        unread.setBackground(badge);
        unread.setVisibility(View.GONE);
        // The badge is 16dp high and at least 16dp wide with an 8dp corner radius, so a single
        // digit draws as a circle and longer text stretches it into a pill.
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, Utils.dip2px(this, 16f), Gravity.END | Gravity.TOP);
        unread.setMinWidth(Utils.dip2px(this, 16f));
        iconFl.addView(unread, badgeParams);
        tab.addView(iconFl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView titleTv = new TextView(this);
        titleTv.setText(title);
        titleTv.setTextSize(11);
        titleTv.setGravity(Gravity.CENTER_HORIZONTAL);
        titleTv.setSingleLine();
        titleTv.setEllipsize(TextUtils.TruncateAt.END);
        tab.addView(titleTv);

        // Width 0 with weight 1 splits the bar evenly, giving each of the six tabs one sixth.
        tabbar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        tabTitles.add(titleTv);
        unreadViews.add(unread);
    }

    private void onTabSelected(int position) {
        // The selected tab's title is blue and all others are gray.
        for (int i = 0; i < tabTitles.size(); i++) {
            tabTitles.get(i).setTextColor(colorOf(i == position ? R.color.logo_blue : R.color.disable_gray));
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
        // Only the session tab can use the custom sessionTitle, and only when it is non-empty;
        // otherwise the tab's entry in titles is used.
        String title = position == INDICATOR.INDICATOR_SESSION.ordinal() && !StringUtils.isEmptyOrNull(sessionTitle)
                ? sessionTitle : titles[position];
        setToolbar(title, NavigationIcon.NONE);
        // The tab bar hides only on the drive tab, and only when the drive fragment asks;
        // hideTabbar still keeps it hidden while the multi-select bar is up.
        hideTabbar(position == INDICATOR.INDICATOR_DRIVE.ordinal() && driveFragment.shouldHideTabbar());
        // The options menu depends on the current tab, so it is rebuilt after every switch.
        invalidateOptionsMenu();
        showOrHideCurrentTalkieBar();
    }

    public int getCurrentPageIndex() {
        // Reports the session tab (0) while the pager does not exist yet.
        return viewPager == null ? 0 : viewPager.getCurrentItem();
    }

    /** 某个标签页的角标 */
    public void setUnread(int index, int count) {
        // Out-of-range indexes are ignored, which also covers calls made before the tabs are
        // built.
        if (index < 0 || index >= unreadViews.size()) {
            return;
        }
        TextView unread = unreadViews.get(index);
        unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        // Counts above 99 are capped: 150 shows "99+". A count of 0 still sets the text "0", but
        // the badge is hidden.
        unread.setText(count > 99 ? "99+" : String.valueOf(count));
    }

    @Override
    public void setUnread(int unreadSize) {
        setUnread(INDICATOR.INDICATOR_SESSION.ordinal(), unreadSize);
        // 启动器角标是未读总数：NotificationService 读 SessionFragment.totalUnreadSize（进程内换了账号时它还是上一个账号的）
        SessionFragment.totalUnreadSize = unreadSize;
        // Runs after the static total is written, so the launcher badge is recomputed from this
        // new count.
        NotificationService.getInstance().updateCornerMarkIfSupported();
    }

    /** 轻应用的通知在工作台建好后才到：工作台的角标和启动器角标（含应用通知）跟着变 */
    @NotificationHandler(name = YDCollectionModel.APP_NOTICES_CHANGES)
    private void onAppNoticesChanged(List<AppNotice> notices) {
        // The notice list passed in is never read; the work-tab count is recomputed from UIModel,
        // which is why onAppInfoListUpdated can pass null.
        setUnread(INDICATOR.INDICATOR_WORK.ordinal(), UIModel.countAppOrHtml());
        NotificationService.getInstance().updateCornerMarkIfSupported();
    }

    /** 应用列表晚于通知到达时，通知才按启用的应用计入：角标重算 */
    @NotificationHandler(name = YDCollectionModel.kNotificationAppInfoListUpdated)
    private void onAppInfoListUpdated() {
        // Reuses the same recount; null is harmless because the argument is ignored.
        onAppNoticesChanged(null);
    }

    @Override
    public void setSessionTitle(String title) {
        sessionTitle = title;
        // Only the visible title changes now; on any other tab the stored sessionTitle is picked
        // up by onTabSelected when the user returns.
        if (getCurrentPageIndex() == INDICATOR.INDICATOR_SESSION.ordinal()) {
            setActionBarTitle(StringUtils.isEmptyOrNull(title) ? titles[0] : title);
        }
    }

    /** 会话多选时用底部操作栏替换标签栏 */
    @Override
    public void showMoreBar(boolean showMoreBar) {
        // Exactly one of the two bars is visible after this call.
        moreLl.setVisibility(showMoreBar ? View.VISIBLE : View.GONE);
        tabbar.setVisibility(showMoreBar ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setShowMoreBar(boolean showMoreBar) {
        // Enables and colors the buttons only while a selection exists; which bar is visible is
        // left unchanged.
        int color = colorOf(showMoreBar ? R.color.logo_blue : R.color.disable_gray);
        readButton.setEnabled(showMoreBar);
        readButton.setTextColor(color);
        deleteButton.setEnabled(showMoreBar);
        deleteButton.setTextColor(color);
    }

    public void hideTabbar(boolean isHide) {
        // While the multi-select bar shows, the tab bar stays hidden whatever the drive tab asks.
        if (moreLl.getVisibility() == View.VISIBLE) {
            return;
        }
        tabbar.setVisibility(isHide ? View.GONE : View.VISIBLE);
    }

    /** 工作台进入/退出编辑模式 */
    public void onWorkFragmentAction(boolean edit) {
        workFragment.onAction(edit);
        // The work tab's menu changes with edit mode, so it is rebuilt.
        invalidateOptionsMenu();
    }

    public void scanQrCode() {
        // The capture screen opens only from onPermissionsGranted, so a denied camera permission
        // leaves the user on this screen.
        PermissionPresenter.checkPermission(new PermissionPresenter.PermissionListener() {
            @Override
            public BaseActivity getActivity() {
                return MainActivity.this;
            }

            @Override
            public void onPermissionsGranted(int requestCode, boolean isAsk) {
                ActivityDispatcher.gotoCaptureActivity(MainActivity.this);
            }
        }, PermissionPresenter.permissionsCamera, 3);
    }

    /** 通知栏、快捷方式、外部分享带来的跳转 */
    private void dispatchIntent() {
        Intent intent = pendingIntent;
        // Cleared before processing so the second caller, handleIntent or initSecondaryIfOvermuch,
        // finds nothing to repeat.
        pendingIntent = null;
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        String sessionId = intent.getStringExtra("sessionId");
        // Notification taps: without a sessionId the session tab opens; a sessionId with a nonzero
        // msgId opens the chat at that message; a sessionId alone opens the session.
        if ("NotificationService".equals(action) || "NOTICE_NOTIFICATION".equals(action)) {
            long msgId = intent.getLongExtra("msgId", 0L);
            if (StringUtils.isEmptyOrNull(sessionId)) {
                viewPager.setCurrentItem(INDICATOR.INDICATOR_SESSION.ordinal(), false);
            } else if (msgId != 0L) {
                ActivityDispatcher.gotoChat(this, sessionId, msgId);
            } else {
                ActivityDispatcher.gotoSession(this, sessionId);
            }
        } else if ("VOIP_NOTIFICATION".equals(action)) {
            // Joining needs a session id; the inviter extra defaults to -1 when it is absent.
            if (!StringUtils.isEmptyOrNull(sessionId)) {
                ActivityDispatcher.gotoConferenceByJoin(this, sessionId, intent.getLongExtra("inviter", -1L));
            }
        } else if ("DOWNLOAD_APK_NOTIFICATION".equals(action)) {
            UpgradeNotifyPresenter.getInstance().showRedownloadDialog(this, intent.getStringExtra("url"),
                    intent.getStringExtra("name"));
        } else if ("SHORTCUT_SEARCH_NOTIFICATION".equals(action)) {
            ActivityDispatcher.gotoSearch(this);
        } else if ("SHORTCUT_SCAN_NOTIFICATION".equals(action)) {
            scanQrCode();
        } else if ("SHORTCUT_WORKER_NOTIFICATION".equals(action)) {
            viewPager.setCurrentItem(INDICATOR.INDICATOR_WORK.ordinal(), false);
        } else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // The share screen reports back under REQUEST_SHARE through onActivityResult.
            ActivityDispatcher.gotoShare(this, intent, REQUEST_SHARE);
        }
        // Checked for every intent, whichever action branch ran or if none did.
        String invitationKey = intent.getStringExtra("invitation_key");
        if (!StringUtils.isEmptyOrNull(invitationKey)) {
            // 已登录时点开邀请链接：记下邀请码，由登录/加入团队流程使用
            YDLoginModel.getInstance().setLastInviteKey(invitationKey);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 标签页的 fragment 以 activity 身份启动页面，结果交回当前页
        Fragment current = fragments.isEmpty() ? null : fragments.get(getCurrentPageIndex());
        // A fragment that is not added to the activity gets nothing.
        if (current != null && current.isAdded()) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        int index = getCurrentPageIndex();
        // Back unwinds in this order: session multi-select, work edit mode, work page history,
        // drive sub-view; only when none of these applies does the user go home.
        if (index == INDICATOR.INDICATOR_SESSION.ordinal() && sessionFragment.isMultiSelectedMode()) {
            sessionFragment.cancelMultiSelected();
            return;
        }
        if (index == INDICATOR.INDICATOR_WORK.ordinal() && workFragment.isEdit()) {
            onWorkFragmentAction(false);
            return;
        }
        if (index == INDICATOR.INDICATOR_WORK.ordinal() && workFragment.canGoBack()) {
            workFragment.goBack();
            invalidateOptionsMenu();
            return;
        }
        if (index == INDICATOR.INDICATOR_DRIVE.ordinal() && driveFragment.shouldHideTabbar()) {
            driveFragment.goBack();
            return;
        }
        // 主界面返回不退出，回到桌面
        ActivityDispatcher.startHome(this);
    }
}
