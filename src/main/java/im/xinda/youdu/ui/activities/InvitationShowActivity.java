/*
 * Shows a two-step guide for sending an invitation and hands off to session selection. Tapping
 * tvNext opens the create-session screen with request code AT_CREATE_SESSION. Its result sends the
 * user to the invitation editor, either for the returned session id or for the returned selected
 * gids, and then this screen closes.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

import java.util.ArrayList;

public class InvitationShowActivity extends BaseActivity {
    //视图
    private TextView tvNext;
    private TextView tvInvitationGuide;

    /**
     * Request code for the create-session screen; onActivityResult acts only on results that carry
     * it.
     */
    public static final int AT_CREATE_SESSION = 1;

    @Override
    public int getContentViewId() {
        return R.layout.invitation_show;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = getString(R.string.use_invitation);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public void findViewsId() {
        tvNext = (TextView) findViewById(R.id.tvNext);
        tvNext.setOnClickListener(v -> {
            ArrayList<Long> unInviteGids = new ArrayList<>();
            unInviteGids.add(YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getGid());
            ActivityDispatcher.gotoCreateSessionForInvite(this, AT_CREATE_SESSION);
        });
        tvInvitationGuide = (TextView) findViewById(R.id.tvInvitationGuide);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, a missing Intent or a different request code leaves this screen open
        // and does nothing.
        if (requestCode == AT_CREATE_SESSION && data != null && resultCode == Activity.RESULT_OK) {
            String sessionID = data.getStringExtra("sessionId");
            // A null or empty sessionId means no existing session was chosen, so the editor gets
            // the SELECTED_GIDS list instead.
            if (StringUtils.isEmptyOrNull(sessionID)) {
                ActivityDispatcher.gotoEditInvitation(InvitationShowActivity.this, (ArrayList<Long>) data.getSerializableExtra("SELECTED_GIDS"));
            } else {
                ActivityDispatcher.gotoEditInvitationWithSessionId(InvitationShowActivity.this, sessionID);
            }
            finish();
        }
    }

    @Override
    public void loadDataAndBindListeners() {
        String appName = LanguageUtil.getAppName();
        // The first step's text is passed as an argument, and appName fills a specifier inside the
        // fs_goto_edit_page_to_send_invitation resource, so that resource must keep exactly one.
        tvInvitationGuide.setText(String.format("① %s\n② " + getString(R.string.fs_goto_edit_page_to_send_invitation)
                , getString(R.string.select_existing_sessoin_or_start_new_one), appName));
    }
}
