/*
 * Shows MineFragment in the same container layout as the meeting screen, under the "me" title with
 * a back icon. The intent is never rejected, and activity results are only passed to the base
 * class.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;

import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.fragment.MineFragment;

public class MineActivity extends BaseActivity {

    @Override
    public int getContentViewId() {
        // Reuses the meeting layout, because it provides the llContainer the fragment is added
        // into.
        return R.layout.meeting_layout;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = LanguageUtil.getString(R.string.me);
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {

    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void loadDataAndBindListeners() {
        final MineFragment mineFragment = new MineFragment();
        // Added with commitAllowingStateLoss, so the commit still runs if the state was already
        // saved.
        getSupportFragmentManager().beginTransaction().add(R.id.llContainer, mineFragment).commitAllowingStateLoss();
    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
