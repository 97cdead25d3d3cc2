package im.xinda.youdu.ui.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Shares a text (an invitation) to LINE or through the system share sheet.
 */
public class AndroidShare {

    private static final String LINE_PACKAGE = "jp.naver.line.android";

    private final Activity activity;

    public AndroidShare(Activity activity) {
        this.activity = activity;
    }

    /** Opens LINE with the text ready to send; LINE's web page when the app is missing. */
    public void shareLine(String text) {
        // Falls back to the web link when LINE is missing or no activity in it takes the send
        // intent.
        if (isInstalled(LINE_PACKAGE)) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setPackage(LINE_PACKAGE);
            if (start(intent)) {
                return;
            }
        }
        // The text goes URL-encoded into the link. If no app opens it either, nothing happens and
        // nothing is reported.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://line.me/R/msg/text/?" + Uri.encode(text))));
    }

    /** The system chooser for sending the text with any app. */
    public void shareMore(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Chooser with no title. When no app can send text, nothing happens.
        start(Intent.createChooser(intent, null));
    }

    private boolean isInstalled(String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private boolean start(Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
