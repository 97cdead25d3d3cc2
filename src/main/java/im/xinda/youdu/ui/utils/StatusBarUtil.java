package im.xinda.youdu.ui.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

/**
 * Colour of the status bar and colour of its icons.
 */
public class StatusBarUtil {

    /** Paints the status bar with a colour resource; light colours get dark icons. */
    public static void setStatusBarColor(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        int color = ContextCompat.getColor(activity, colorRes);
        // A translucent status bar would ignore the colour. The system-bar-background flag is
        // needed for setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        // Perceived brightness from 0 to 1 with Rec. 601 weights. White gives 1.0 and gets dark
        // icons. Pure red gives 0.299 and keeps light ones.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        setStatusBarMode(activity, luminance > 0.6);
    }

    /** dark: dark icons and text in the status bar (for light backgrounds); otherwise light ones. */
    public static void setStatusBarMode(Activity activity, boolean dark) {
        // Light-status-bar icons exist only from API 23 (M). Below that the call does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
