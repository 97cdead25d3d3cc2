/*
 * Exposes a RelativeLayout as the root view through the ViewBinding contract, returned unchanged
 * by getRoot.
 */
package im.xinda.youdu.ui.databinding;

import androidx.viewbinding.ViewBinding;

public final class ViewYdedittextBinding implements ViewBinding {
    private android.widget.RelativeLayout rootView;

    @Override
    public android.widget.RelativeLayout getRoot() {
        return rootView;
    }
}
