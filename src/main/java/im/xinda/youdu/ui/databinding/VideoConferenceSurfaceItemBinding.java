/*
 * Exposes a FrameLayout as the root view through the ViewBinding contract, returned unchanged by
 * getRoot.
 */
package im.xinda.youdu.ui.databinding;

import androidx.viewbinding.ViewBinding;

public final class VideoConferenceSurfaceItemBinding implements ViewBinding {
    private android.widget.FrameLayout rootView;

    @Override
    public android.widget.FrameLayout getRoot() {
        return rootView;
    }
}
