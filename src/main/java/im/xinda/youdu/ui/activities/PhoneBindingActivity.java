/*
 * Implements every BaseActivity hook with no behaviour: it ignores the intent, returns layout id
 * 0, and leaves setup, view lookup, binding and secondary init empty.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;

public class PhoneBindingActivity extends BaseActivity {
    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return 0;
    }

    @Override
    public void initSetting(Setting setting) {

    }

    @Override
    public void findViewsId() {

    }

    @Override
    public void loadDataAndBindListeners() {

    }

    @Override
    public void initSecondaryIfOvermuch() {

    }
}
