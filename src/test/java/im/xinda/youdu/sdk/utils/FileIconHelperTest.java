/*
 * Checks that FileIconHelper.getFileDrawable maps a file suffix to a drawable in the app's
 * resources, comparing resource entry names rather than ids, and that an unknown or null suffix
 * gets one shared fallback icon.
 */
package im.xinda.youdu.sdk.utils;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import im.xinda.youdu.AppRun;

@RunWith(RobolectricTestRunner.class)
public class FileIconHelperTest {

    private static String iconName(String suffix) {
        // The app is started on every call to get its Resources, and the returned id is then
        // resolved to its entry name.
        Resources res = AppRun.startApp().getResources();
        return res.getResourceEntryName(FileIconHelper.getFileDrawable(suffix));
    }

    @Test
    public void suffixPicksItsIconAmongTheAppResources() {
        // The upper-case ".PDF" still gets a specific icon rather than the fallback, so the suffix
        // match ignores case.
        assertEquals("a400_025", iconName(".PDF"));
        assertEquals("a400_029", iconName(".mp4"));
    }

    @Test
    public void unknownOrMissingSuffixGetsTheUnknownIcon() {
        assertEquals("a400_037", iconName(".xyz"));
        assertEquals("a400_037", iconName(null));
    }
}
