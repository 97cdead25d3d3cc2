/*
 * Builds result Intents for gallery, album and file pickers. Lists are stored either as one
 * ArrayList extra or as a count plus indexed extras such as "path0", "path1" and so on, so readers
 * must read the count before the indexed keys.
 */
package im.xinda.youdu.ui.utils;

import android.content.Intent;

import im.xinda.youdu.sdk.utils.File;

import java.util.ArrayList;
import java.util.List;

public class IntentWrapper {

    public static Intent galleryBackIntent(ArrayList<String> pathList, int index, boolean isSend) {
        Intent intent = new Intent();
        intent.putExtra("send", isSend);
        intent.putExtra("index", index);
        intent.putStringArrayListExtra("list", pathList);
        return intent;
    }

    /**
     * A null list gives an Intent with no extras at all, not even "size" or "isOrig".
     */
    public static Intent albumBackIntent(List<String> photoPathList, boolean isOrig) {
        Intent intent = new Intent();
        if (photoPathList != null) {
            intent.putExtra("size", photoPathList.size());
            intent.putExtra("isOrig", isOrig);
            for (int i = 0; i < photoPathList.size(); i++) {
                intent.putExtra("path" + i, photoPathList.get(i));
            }
        }
        return intent;
    }

    /**
     * Paths and attachment ids go under separate counts and key prefixes, so the two lists may
     * differ in length.
     */
    public static Intent sdCardBackIntent(ArrayList<String> selectedPath, ArrayList<File> idList) {
        Intent intent = new Intent();
        intent.putExtra("pathSize", selectedPath.size());
        for (int i = 0; i < selectedPath.size(); i++) {
            intent.putExtra("path" + i, selectedPath.get(i));
        }
        intent.putExtra("idSize", idList.size());
        for (int i = 0; i < idList.size(); i++) {
            intent.putExtra("id" + i, idList.get(i).getMessageAttachmentId());
        }
        return intent;
    }
}
