/*
 * Exposes a LinearLayout as the root view through the ViewBinding contract, returned by getRoot.
 */
package im.xinda.youdu.ui.databinding;

import androidx.viewbinding.ViewBinding;

public final class WorkBgBinding implements ViewBinding {
    private android.widget.LinearLayout rootView;

    @Override
    public android.widget.LinearLayout getRoot() {
        return rootView;
    }
}
