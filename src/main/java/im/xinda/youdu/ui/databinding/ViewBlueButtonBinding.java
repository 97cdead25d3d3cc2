/*
 * Exposes a ColorGradButton as the root view through the ViewBinding contract, returned unchanged
 * by getRoot.
 */
package im.xinda.youdu.ui.databinding;

import androidx.viewbinding.ViewBinding;

public final class ViewBlueButtonBinding implements ViewBinding {
    private im.xinda.youdu.ui.widget.ColorGradButton rootView;

    @Override
    public im.xinda.youdu.ui.widget.ColorGradButton getRoot() {
        return rootView;
    }
}
