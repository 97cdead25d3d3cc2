/*
 * Queries the MediaStore for external images, and for mp4 videos when showVideo is set, and
 * collects them into one Album. loadImage also splits that album into per-folder albums. Items
 * smaller than num KiB are skipped. num is static, so it is shared by all instances: each
 * constructor resets it to 20 and loadAllImage(int) changes it. The findLast methods return the
 * newest single item modified after a given time. insertImage moves a file into the system
 * gallery, and asyLoadAllImage loads on a background executor and delivers the album on the main
 * one.
 */
package im.xinda.youdu.sdk.loader;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.utils.Album;
import im.xinda.youdu.sdk.utils.Image;
import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.TaskCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ImageInfoLoader {

    /**
     * The column order fixes the cursor indexes used below: path, id, folder, size, date added.
     */
    private static final String[] STORE_IMAGES = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.DATE_ADDED}; // 查询图片需要的数据列
    /**
     * The video columns are in a different order from the image ones: size is index 2, folder 3
     * and mime type 5.
     */
    private static final String[] STORE_VIDEOS = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.MIME_TYPE};
    private static int num = 0;
    private final Context context;
    private final Album album;
    private boolean isLoad = false;
    private boolean showVideo;

    public ImageInfoLoader(Context context) {
        this.context = context;
        isLoad = false;
        album = new Album();
        album.setName(LanguageUtil.getString(R.string.all_pictures));
        num = 20;
    }

    public void setShowVideo(boolean showVideo){
        this.showVideo = showVideo;
        album.setName(showVideo ? LanguageUtil.getString(R.string.pictures_and_videos) : LanguageUtil.getString(R.string.all_pictures));
    }

    /**
     * Returns the newer of the latest image and the latest video by time. Either may be null, and
     * when the times are equal the video is returned.
     */
    public Image findLastImageOrVideo(long createDateTime){
        Image image = findLastImage(createDateTime);
        Image video = findLastVideo(createDateTime);
        if(image == null){
            return video;
        }else if(video == null){
            return image;
        }

        if(image.time > video.time){
            return image;
        }else{
            return video;
        }
    }

    public Image findLastImage(long createDateTime) {
        // Sorted by modification date, newest first, so the first row is the most recently
        // modified image after createDateTime, and only that row is read.
        final Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES, MediaStore.Images.ImageColumns.DATE_MODIFIED + ">" + createDateTime, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
        if (cursor == null)
            return null;

        Image image = null;

        while (true) {
            if (!cursor.moveToNext())
                break;

            String path = cursor.getString(0); // 图片路径
            long picID = cursor.getLong(1); // 图片ID
            String dir = cursor.getString(2); // 图片文件目录
            int size = cursor.getInt(3); // 图片文件字节大小
            long time = cursor.getLong(4); // 添加时间
            image = new Image(picID, path, size, time, dir);
            break;
        }
        cursor.close();

        return image;
    }

    public Image findLastVideo(long createDateTime) {
        final Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, STORE_VIDEOS, MediaStore.Video.VideoColumns.DATE_MODIFIED + "> " + createDateTime, null, MediaStore.Video.VideoColumns.DATE_MODIFIED + " desc");

        if (cursor == null)
            return null;

        Image image = null;

        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            long id = cursor.getLong(1);
            String dirs = cursor.getString(3);
            int size = cursor.getInt(2);
            long time = cursor.getLong(4);
            // The first row whose path ends in .mp4 is taken, and other formats are skipped.
            if (path != null && path.endsWith(".mp4")) {
                image = new Image(id, path, size, time, dirs);
                break;
            }
        }
        cursor.close();
        return image;
    }

    /**
     * 加载视频
     */
    public void loadVideo() {
        final Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, STORE_VIDEOS, null, null, MediaStore.Video.VideoColumns.DATE_MODIFIED + " desc");

        if (cursor == null)
            return;

        int count = cursor.getCount();
        cursor.moveToFirst(); // 游标移动到第一项
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();// 图片根目录
        for (int i = 0; i < count; i++) {
            String path = cursor.getString(0);
            long id = cursor.getInt(1);
            int size = cursor.getInt(2);
            String dirs = cursor.getString(3);
            long time = cursor.getLong(4);
            String ext = cursor.getString(5);
            // A video is kept only when its mime type is video/mp4, its name ends in .mp4 and the
            // file lies under the external storage root.
            if (path != null && "video/mp4".equals(ext) && path.endsWith(".mp4") && path.startsWith(rootPath)) {
                // size / 1024 counts whole KiB. With num 20, a 20479-byte file counts as 19 KiB
                // and is dropped.
                if (size / 1024 >= num) {
                    album.pushBack(new Image(id, path, size, time, dirs));
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * 把图片插入到系统图库
     *
     * @param path 需要插入的图片路径
     */
    public boolean insertImage(String path) {
        try {
            String fileName = FileUtils.getName(path);
            // The image is inserted into the gallery with the app name as its description, and
            // then the source file is deleted. Any exception yields false.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), path, fileName, LanguageUtil.getAppName());

            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(path)));
            context.sendBroadcast(intent);
            FileUtils.deleteFile(path);
            return true;
        } catch (Exception e) {
            Logger.error(e.toString());
            return false;
        }
    }

    private void load() {
        final Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
        if (cursor == null)
            return;
        while (true) {
            if (!cursor.moveToNext())
                break;
            String path = cursor.getString(0); // 图片路径
            if (path == null) {
                continue;
            }
            long picID = cursor.getLong(1); // 图片ID
            String dir = cursor.getString(2); // 图片文件目录
            int size = cursor.getInt(3); // 图片文件字节大小
            long time = cursor.getLong(4); // 添加时间

            // Both the size MediaStore records and the file's real length must reach num KiB. A
            // missing file has length 0, so it is skipped.
            if (size / 1024 >= num && new File(path).length() / 1024 >= num) {
                album.pushBack(new Image(picID, path, size, time, dir));
            }
        }
        cursor.close();
        // Marks the album as filled so that loadImage does not query again.
        isLoad = true;
    }

    public Album loadAllImage(int isBig) {
        num = isBig;
        return loadAllImage();
    }

    public Album loadAllImage() {
        load();
        if (showVideo) {
            loadVideo();
            // Sorting is needed only when video rows were appended after the images.
            album.sort();
        }
        return album;
    }

    public Album getAlbum() {
        return album;
    }


    public Map<String, Album> loadImage() {
        if (!isLoad) {
            load();
        }
        Map<String, Album> map = new HashMap<>();
        // The full album goes under the all-items name. Each item is then added to the album of
        // its folder, except that mp4 items go under the all-videos name instead of their folder.
        map.put(showVideo ? LanguageUtil.getString(R.string.pictures_and_videos) : LanguageUtil.getString(R.string.all_pictures), album);
        for (int i = 0; i < album.size(); i++) {
            String d = album.get(i).dir;
            if (album.get(i).path.endsWith(".mp4")) {
                d = LanguageUtil.getString(R.string.all_video);
            }
            if (map.containsKey(d)) {
                map.get(d).pushBack(album.get(i));
            } else {
                Album a = new Album();
                a.setName(d);
                a.pushBack(album.get(i));
                map.put(d, a);
            }
        }
        return map;
    }

    /**
     * The callback is optional. When given, it runs on the main executor with the shared album.
     */
    public void asyLoadAllImage(final TaskCallback<Album> callback) {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                ImageInfoLoader.this.loadAllImage();
                if (callback == null) {
                    return;
                }
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        callback.onFinished(album);
                    }
                });
            }
        });
    }



}
