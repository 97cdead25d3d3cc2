/*
 * Exposes a plain View as the root view through the ViewBinding contract, returned by getRoot.
 */
package im.xinda.youdu.ui.databinding;

import androidx.viewbinding.ViewBinding;

public final class ViewSpiltLineMiddleBinding implements ViewBinding {
    private android.view.View rootView;

    @Override
    public android.view.View getRoot() {
        return rootView;
    }
}
