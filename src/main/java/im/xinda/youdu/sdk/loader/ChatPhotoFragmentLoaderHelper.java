/*
 * Supplies local paths and downloads for the images shown by a photo viewer backed by a list of
 * ChatImageInfo. getPosition maps an image id to its list index. getPath and download then use the
 * chat attachment model when the static isChat flag is set, and the assistant model otherwise.
 * canLoad lets only the image at nowIndex load.
 */
package im.xinda.youdu.sdk.loader;

import android.graphics.drawable.Drawable;
import android.util.Pair;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ChatImageInfo;
import im.xinda.youdu.sdk.item.UIImageInfo;
import im.xinda.youdu.sdk.model.AppModel;

import java.util.List;

public class ChatPhotoFragmentLoaderHelper implements LoaderHelper {

    /**
     * Static, so it applies to every instance and must be set before paths are requested.
     */
    private static boolean isChat;
    private List<ChatImageInfo> list;
    private int nowIndex;

    private static boolean isChat() {
        return isChat;
    }

    /** the images are a chat's (attachments of the session), not the assistant's */
    public static void setIsChat(boolean chat) {
        isChat = chat;
    }

    public ChatPhotoFragmentLoaderHelper() {

    }

    public List<ChatImageInfo> getList() {
        return list;
    }

    public void setList(List<ChatImageInfo> list) {
        synchronized (this) {
            this.list = list;
        }
    }

    public void setNowIndex(int nowIndex) {
        this.nowIndex = nowIndex;
    }

    @Override
    public boolean isSelected(String path) {
        return false;

    }


    @Override
    public Drawable defaultDrawable(int type) {
        return null;
    }

    @Override
    public boolean canLoad(String path) {
        // Only the image at nowIndex may load. With no list, or an index past the end, every path
        // is refused.
        if (list != null && nowIndex < list.size()) {
            return list.get(nowIndex).getUiImageInfo().getId().equals(path);
        }
        return false;
    }


    @Override
    public Pair<String, Boolean> getPath(String id, int type) {
        int position = getPosition(id);
        if (position == -1) {
            return null;
        }
        UIImageInfo info = list.get(position).getUiImageInfo();
        // GIFs are requested as type 2, whatever type the caller asked for.
        type = info.isGif() ? 2 : type;
        if (isChat()) {
            Pair<String, Integer> pair = AppModel.getModelMgr().getAttachmentModel().getImagePath(id, type, false);
            // The flag is true when the stored version has a lower type than requested or the
            // server lacks the file. For example, asking for type 1 and getting a type 0 path
            // gives true.
            return new Pair<>(pair.first, pair.second < type || "FILE_NOT_IN_SERVER".equals(pair.first));
        } else {
            String fileName = info.getName();
            // Assistant images always report false and are looked up by id together with their
            // file name.
            return new Pair<>(YDApiClient.INSTANCE.getModelManager().getAssistantModel().getPathAndDownload(id, fileName), false);
        }
    }

    @Override
    public boolean download(String id, int type) {
        int position = getPosition(id);
        if (position == -1) {
            return false;
        }
        UIImageInfo info = list.get(position).getUiImageInfo();
        if (isChat()) {
            type = info.isGif() ? 2 : type;
            AttachmentDownloader.downloadImage(id, type);
            return true;
        } else {
            // Outside chat mode, nothing is downloaded here.
            return false;
        }
    }

    /**
     * A linear search that returns the first match, or -1 when there is no list or no match.
     */
    public int getPosition(String id) {
        if (list == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            if (id.equals(list.get(i).getUiImageInfo().getId()))
                return i;
        }
        return -1;
    }

}
