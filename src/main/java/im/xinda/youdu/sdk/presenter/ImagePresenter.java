/*
 * Static image utilities for a chat client. They decode, scale, rotate, cache and encrypt
 * pictures, avatars, stickers, chat backgrounds and video frames. Most public getters hand an
 * ImageDecodeHelper to _getImage. That method first looks for an encrypted cached copy in the
 * helper's save directory. On a miss, checkPathAndGetPoint decrypts the source if needed and reads
 * its size, and getOutPoint chooses a target size. countSampleSize and getBitmap then decode,
 * rotate by EXIF and scale, and the result is re-encrypted into the cache. Size rules come from
 * countSize or adjustSize, and the pixel budget comes from the current screen via YDApiClient's
 * context.
 */
package im.xinda.youdu.sdk.presenter;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Pair;

import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.utils.CipherFileUtils;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.sdk.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class ImagePresenter {
    /**
     * Longest side, in pixels, that getBitmap(Context, Uri) allows before it picks a power-of-two
     * downsampling factor.
     */
    private static final int IMAGE_MAX_SIZE = 1024;
    /**
     * Corner bit flags for getRoundedBitmap; ROUND_ALL is the OR of the four single-corner bits,
     * and any corner whose bit is clear is drawn square.
     */
    public static final int ROUND_ALL = 0x0f;
    public static final int ROUND_LEFT_TOP = 0x01;
    public static final int ROUND_LEFT_BOTTOM = 0x02;
    public static final int ROUND_RIGHT_TOP = 0x04;
    public static final int ROUND_RIGHT_BOTTOM = 0x08;
    public static Bitmap WaterMarker = null;

    /**
     * Convenience overloads: quality defaults to 100 and format defaults to JPEG.
     */
    public static boolean saveImage(Bitmap bitmap, String path, String fileName) {
        return saveImage(bitmap, path, fileName, 100);
    }

    public static boolean saveImage(Bitmap bitmap, String path, String fileName, CompressFormat format) {
        return saveImage(bitmap, path, fileName, 100, format);
    }

    public static boolean saveImage(Bitmap bitmap, String path, String fileName, int quality) {
        return saveImage(bitmap, path, fileName, quality, CompressFormat.JPEG);
    }

    /**
     * Writes only while external storage reports mounted; otherwise returns false without touching
     * disk. Missing directories and the file are created first, and an existing file is
     * overwritten.
     */
    public static boolean saveImage(Bitmap bitmap, String path, String fileName, int quality, CompressFormat format) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            FileOutputStream fos = null;
            File fileDir = new File(path);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            boolean ret = false;
            File fileName_quality = new File(path, fileName);
            try {
                if (!fileName_quality.exists()) {
                    fileName_quality.createNewFile();
                }
                fos = new FileOutputStream(fileName_quality);
                bitmap.compress(format, quality, fos);
                ret = true;
            } catch (NullPointerException e) {
                Logger.error(e);
                return false;
            } catch (IOException e) {
                Logger.error(e);
            } finally {
                if (fos != null)
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Logger.error(e);
                    }
            }
            return ret;
        } else {
            return false;
        }

    }

    /**
     * Writes the bitmap as plaintext to path/fileId, encrypts it with CipherFileUtils into
     * encryptPath/fileId, then deletes the plaintext whether or not encryption succeeded, so only
     * the encrypted copy survives.
     */
    public static boolean encryptAndSaveThumbnailImage(Bitmap bitmap, String path, String encryptPath, String fileId, boolean isPng) {
        boolean encrptySuccess = false;
        if (saveImage(bitmap, path, fileId,
                isPng ? CompressFormat.PNG : CompressFormat.JPEG)) {
            FileUtils.mkdirs(encryptPath);
            encrptySuccess = CipherFileUtils.encryptFile(path + "/" + fileId, encryptPath
                    + "/" + fileId);
        }
        FileUtils.deleteFile(path + "/" + fileId);
        return encrptySuccess;
    }

    /**
     * Same pattern but encrypts with CipherHttp and the current account key, and keeps the
     * plaintext in imageTempDir unless deleteOriginal is true.
     */
    public static boolean encryptAndSaveImage(Bitmap bitmap, String imageTempDir, String chatDir, String fileId, boolean deleteOriginal) {
        boolean encrptySuccess = false;

        if (saveImage(bitmap, imageTempDir, fileId,
                CompressFormat.JPEG)) {
            FileUtils.mkdirs(chatDir);
            encrptySuccess = CipherHttp.EncryptFile(imageTempDir + "/" + fileId, FileUtils.getCurrentKey(), chatDir
                    + "/" + fileId);
        }
        if (deleteOriginal) {
            FileUtils.deleteFile(imageTempDir + "/" + fileId);
        }
        return encrptySuccess;
    }

    public static boolean isExist(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * 获取不带扩展名的文件名，文件不存在时返回null
     */
    public static String getName(String path) {
        if (path == null || !isExist(path)) {
            return null;
        }

        File file = new File(path);
        String name = file.getName();
        int index = name.lastIndexOf(".");
        if (index != -1) name = name.substring(0, index);
        return name;
    }

    /**
     * Chooses the widest bitmap allowed: screens narrower than 720 px get 720; 720–1079 px get
     * 1600 if the VM heap limit is at least 128 MB, otherwise 1080; 1080 px and wider get 1600.
     */
    private static int getSingleBitmapMaxWidth(int screenWidth) {
        int maxWidth = 720;
        if (screenWidth < 720) {
            maxWidth = 720;
        } else if (screenWidth < 1080) {
            if (((int) Runtime.getRuntime().maxMemory()) / 1024 / 1024 >= 128) {
                maxWidth = 1600;
            } else {
                maxWidth = 1080;
            }
        } else {
            maxWidth = 1600;
        }

        return maxWidth;
    }

    /**
     * Extends that width to the screen's aspect ratio. For example, a 1080×2340 screen gives 1600
     * × (1600·2340/1080) = 1600×3466. isTooLarge uses the product as its pixel budget.
     */
    private static Point getMaxDisplayWidthAndHeight() {
        final Context context = YDApiClient.INSTANCE.getContext();
        int width = Utils.getDeviceWidth(context);
        int height = Utils.getDeviceHeight(context);

        int wResult = getSingleBitmapMaxWidth(width);
        int hResult = wResult * height / width;
        return new Point(wResult, hResult);
    }

    /**
     * 缩略图存在且有效时返回解码后的图像，无效的缩略图会被删除，否则返回null
     *
     * @param path     路径
     * @param fileName 文件名称
     * @param isPng    是否是PNG
     */
    public static Bitmap getThumbImage(String path, String fileName, boolean isPng) {
        if (FileUtils.isFileExists(path + '/' + fileName)) {
            Bitmap bitmap = decode(path + '/' + fileName, isPng);
            if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0)
                return bitmap;
            else FileUtils.deleteFile(path + '/' + fileName);
        }
        return null;
    }

    public static Bitmap _getImage(String path, ImageDecodeHelper helper) throws OutOfMemoryError {
        return _getImage(path, false, helper);
    }

    /**
     * 获得图片
     * 如果缓存有图片，直接获得图片
     * 如果缓存没有图片，生成图片
     */

    public static Bitmap _getImage(String path, boolean isPng, ImageDecodeHelper helper) throws OutOfMemoryError {
        // getName returns null for a missing file, so a nonexistent source ends here with null.
        String fileId = getName(path);
        if (fileId == null) {
            return null;
        }
        String savePath = helper.getSaveDir();
        // A null save directory turns off both the thumbnail cache and the later cleanup of the
        // decrypted temporary copy.
        boolean needDelTemp = savePath != null;
        if (needDelTemp) {
            Bitmap bitmap = getThumbImage(savePath, fileId, isPng);
            if (bitmap != null) return bitmap;
        }
        //必要时解密，生成真实path
        Pair<String, Point> p = checkPathAndGetPoint(path, fileId);
        if (p.second == null) {
            return null;
        }

        path = p.first;
        Point oldWH = p.second;
        Point wh = helper.getOutPoint(oldWH);

        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        boolean pngFile = isPng || FileUtils.isPng(path);
        // Sample size is picked from the source and target sizes; getBitmap may raise it further
        // to stay within the screen pixel budget.
        newOpts.inSampleSize = countSampleSize(oldWH.x, oldWH.y, wh.x, wh.y);
        Bitmap bitmap = getBitmap(path, newOpts, wh.x, wh.y);
        // When the data is PNG but the caller did not ask to keep PNG, semi-transparent pixels are
        // blended onto white, because the cached copy is written as JPEG and has no alpha.
        if (bitmap != null && pngFile && !isPng)
            bitmap = replaceAll(bitmap);
        String tempDir = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Decryption);
        if (bitmap != null && needDelTemp) {
            // The random UUID folder gives this call its own plaintext staging path, and
            // encryptAndSaveThumbnailImage deletes the file there once the encrypted copy is
            // written.
            encryptAndSaveThumbnailImage(bitmap, tempDir + "/" + UUID.randomUUID().toString(), savePath, fileId, isPng);
        }

        // Only decrypted copies under the Decryption directory are removed; an unencrypted source
        // outside it is never deleted here.
        if (needDelTemp && path.startsWith(tempDir))
            FileUtils.deleteFile(path);
        return bitmap;
    }

    //把半透明像素按白色背景混合成不透明的RGB颜色
    public static Bitmap replaceAll(Bitmap bitmap) {
        if (bitmap == null) return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) return null;

        int[] pixel = new int[width * height];
        bitmap.getPixels(pixel, 0, width, 0, 0, width, height);

        boolean needReplace = false;
        for (int i = 0; i < pixel.length; i++) {
            int alpha = Color.alpha(pixel[i]);
            if (alpha < 0xff) {
                pixel[i] = aRGBToRGB(pixel[i], alpha);
                needReplace = true;
            }
        }
        //没有半透明像素，无需转换
        if (!needReplace) return bitmap;
        return Bitmap.createBitmap(pixel, width, height, Config.RGB_565);
    }


    /**
     * aRGB convert to rgb
     *
     * @param color 原始颜色值
     * @param alpha 透明度
     */

    public static int aRGBToRGB(int color, int alpha) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = changeColor(red, alpha);
        green = changeColor(green, alpha);
        blue = changeColor(blue, alpha);
        return Color.rgb(red, green, blue);
    }

    /**
     * c + (255−c)(255−a)/255 with integer division: a=255 keeps c, a=0 gives 255, and c=0 with
     * a=128 gives 255·127/255 = 127.
     */
    private static int changeColor(int colorValue, int alpha) {
        return colorValue +
                ((0xff - colorValue) *
                        (0xff - alpha) / 0xff);
    }

    /**
     * 根据大图尺寸来调整要生成的预览图的大小
     *
     * @param saveFile 是否存储在本地
     */
    public static Bitmap getImagePreview(String path, final boolean saveFile) {
        return _getImage(path, new ImageDecodeHelper() {

            @Override
            public Point getOutPoint(Point oldPoint) {
                Point p = getMaxDisplayWidthAndHeight();

                return adjustSize(oldPoint.x, oldPoint.y, p.x * p.y,
                        4096, 4096);
            }

            @Override
            public String getSaveDir() {
                return saveFile ? FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Preview) : null;
            }
        });

    }

    public static Bitmap getImagePreview(String path) throws OutOfMemoryError {
        return getImagePreview(path, true);
    }

    /**
     * Avatar sources only have a Head cache entry. Other images lose their Chat thumbnail, and
     * when sizeType is 1 or more also their Preview entry and decrypted GIF copy.
     */
    public static void deleteThumbnailFor(String path, int sizeType) {
        String fileId = getName(path);
        if (fileId == null) {
            return;
        }
        if (path.startsWith(FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Avatar))) {
            delete(FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Head) + "/" + fileId);
        } else {
            delete(FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Chat) + "/" + fileId);
            if (sizeType >= 1) {
                delete(FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Preview) + "/" + fileId);
                delete(FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Decryption) + "/gif/" + fileId);
            }
        }
    }

    /**
     * Only regular files are removed; a directory or missing path is left alone.
     */
    private static void delete(String path) {
        File file = new File(path);
        if (file.isFile()) file.delete();
    }

    /**
     * Recurses into subdirectories and deletes every file, but leaves the directories themselves,
     * including the root, in place.
     */
    public static void deleteAll(File file) {
        File[] files = file.listFiles();
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                files[i].delete();
            } else {
                deleteAll(files[i]);
            }
        }
    }

    /**
     * 根据path获得头像
     * 如果以前有，直接返回存在的头像
     * 如果以前没有，生成并缓存
     */

    public static Bitmap getHeadBitmap(String path, boolean isPng) throws OutOfMemoryError {
        return _getImage(path, isPng, new ImageDecodeHelper() {
            @Override
            public Point getOutPoint(Point oldPoint) {
                return countHeadSize(oldPoint.x, oldPoint.y);
            }

            @Override
            public String getSaveDir() {
                return FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Head);
            }
        });
    }

    /**
     * Keeps the original dimensions and caches nothing; decoding is still downsampled when the
     * image exceeds the screen pixel budget.
     */
    public static Bitmap getLargeHeadBitmap(String fileId) throws OutOfMemoryError {
        return _getImage(fileId, new ImageDecodeHelper() {
            @Override
            public Point getOutPoint(Point oldPoint) {
                return new Point(oldPoint.x, oldPoint.y);
            }

            @Override
            public String getSaveDir() {
                return null;
            }
        });
    }

    /*
     * 根据视频路径生成视频预览图，已存在则直接返回其路径
     * @param videoPath  视频路径
     */
    public static String createVideoPreview(String videoPath) throws OutOfMemoryError {
        // An existing preview in the VideoPreview directory is returned at once without being
        // regenerated.
        String fileId = getName(videoPath);
        if (fileId == null) {
            return null;
        }

        String dir = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.VideoPreview);
        if (FileUtils.isFileExists(dir + "/" + fileId)) {
            return dir + "/" + fileId;
        }
        Bitmap bitmap = null;
        String result = null;

        // Encrypted videos are decrypted to a temporary file only long enough to grab a frame, and
        // that file is deleted immediately afterwards.
        if (FileUtils.isEncryptionFile(videoPath)) {
            videoPath = FileUtils.decryptFile(videoPath,
                    FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Decryption) + "/video", fileId);
            bitmap = getVideoFrame(videoPath);
            FileUtils.deleteFile(videoPath);
        } else {
            bitmap = getVideoFrame(videoPath);
        }
        if (bitmap != null) {
            String temp = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Decryption) + "/video_preview";
            // The frame is written as plaintext JPEG to a staging folder, encrypted into the
            // VideoPreview directory, and the plaintext is deleted in every case. The result stays
            // null unless encryption succeeded.
            if (saveImage(bitmap, temp, fileId,
                    CompressFormat.JPEG)) {
                //先生成本地缩略图文件再加密
                FileUtils.mkdirs(dir);
                if (CipherHttp.EncryptFile(temp +
                        "/" + fileId, FileUtils.getCurrentKey(), dir
                        + "/" + fileId)) {
                    result = dir + "/" + fileId;
                }
            }
            FileUtils.deleteFile(temp + "/" + fileId);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return result;
    }

    public static Bitmap getVideoPreview(String videoPreviewPath) throws OutOfMemoryError {
        return getImagePreview(videoPreviewPath);
    }

    /**
     * The chat-sized video thumbnail is cached in the Chat directory under a "video_" prefix so it
     * cannot collide with an image thumbnail of the same file id.
     */
    public static Bitmap getVideoThumbnail(String videoPreviewPath) throws OutOfMemoryError {
        String fileId = getName(videoPreviewPath);
        if (fileId == null) {
            return null;
        }
        fileId = "video_" + fileId;
        String dir = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Chat);
        if (FileUtils.isFileExists(dir + "/" + fileId)) {
            Bitmap bitmap = decode(dir + "/" + fileId, false);
            if (bitmap != null && bitmap.getHeight() > 0 && bitmap
                    .getWidth() > 0)
                return bitmap;
        }
        // Decodes the encrypted preview frame through getImagePreview, which may itself create and
        // cache a Preview entry.
        Bitmap bitmap = getVideoPreview(videoPreviewPath);
        if (bitmap == null) return null;


        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (isNullImage(width, height)) return null;

        Point p = countUIChatVideoSize(width, height);
        int destWidth = p.x;
        int destHeight = p.y;
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inSampleSize = countSampleSize(width, height, destWidth,
                destHeight);
        // The already decoded preview is scaled in memory, without centre cropping, to the chat
        // video size; the sample-size options above play no part in this call.
        bitmap = getBitmap(bitmap, destWidth, destHeight, false);
        if (bitmap != null) {
            encryptAndSaveThumbnailImage(bitmap, FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Decryption) + "/" +
                    "chat", dir, fileId, false);

        }
        return bitmap;
    }


    //获取视频第一帧
    public static Bitmap getVideoFrame(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(videoPath);
            bitmap = retriever.getFrameAtTime(0);//获得视频第一帧的Bitmap对象
        } catch (RuntimeException e) {
            Logger.error(e.toString());
            return null;
        } finally {
            try { retriever.release(); } catch (Exception ignored) { } // throws IOException since API 29
        }
        return bitmap;
    }


    //获取视频信息
    public static Pair<Point, Integer> getVideoParams(String videoPath) {
        int duration = 0;
        int width = 0;
        int height = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String durationStr = null;
        try {
            retriever.setDataSource(videoPath);
            durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);//时长,ms
            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);//宽度
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);//高度
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);//旋转角度
            if (Logger.DEBUG)
                Logger.debug("width:" + widthStr + ",height:" + heightStr + ",duration:" + durationStr + ",rotation:" + rotation);
            width = Integer.parseInt(widthStr);
            height = Integer.parseInt(heightStr);
            duration = Integer.parseInt(durationStr);
            if (Utils.isAllDigital(rotation)) {
                // A 90° or 270° rotation leaves a remainder of 90, so both swap the sides; for
                // example 1920×1080 with rotation 270 becomes 1080×1920.
                int ro = Integer.parseInt(rotation) % 180;
                if (ro == 90) {
                    // XOR swap: width 3, height 5 gives width 6, then height 3, then width 5.
                    width = width ^ height;
                    height = width ^ height;
                    width = width ^ height;
                }
            }
        } catch (Exception e) {
            Logger.error(e.toString());
            //通过解码文件获取视频信息
            Bitmap bitmap = getVideoFrame(videoPath);
            if (Utils.isAllDigital(durationStr))//获取时长
                duration = Integer.parseInt(durationStr);
            if (bitmap != null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
        } finally {
            try { retriever.release(); } catch (Exception ignored) { } // throws IOException since API 29
        }
        // Integer division truncates, so 2999 ms reports 2 seconds.
        int sec = duration / 1000;
        if (width == 0 || height == 0) return null;

        return new Pair<Point, Integer>(new Point(width, height), sec);
    }

    /**
     * Decrypts the whole file into memory and decodes it: ARGB_8888 for PNG so alpha survives,
     * RGB_565 otherwise to halve memory. Any exception yields null.
     */
    public static Bitmap decode(String path, boolean isPng) {
        byte[] data;
        try {
            data = CipherFileUtils.decryptFile(path);

            if (data == null) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = isPng ? Config.ARGB_8888
                    : Config.RGB_565;
            options.inInputShareable = true;
            options.inPurgeable = true;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
                    options);
            return bitmap;
        } catch (Exception e) {
            return null;
        }

    }

    //必要时解密，生成真实path
    public static Pair<String, Point> checkPathAndGetPoint(String path, String fileId) {
        String localPath = FileUtils.decryptFileIfNeeded(path, fileId);
        if (localPath != null) {
            path = localPath + "/" + fileId;
        }
        Point p = getImageWidthAndHeight(path);
        // An image with no usable size is deleted only if it is encrypted or lies under the app's
        // own root; files elsewhere are kept. Callers must check for the null size in the result.
        if (isNullImage(p.x, p.y)) {
            String rootDir = FileUtils.FILE_ROOT.replaceFirst(FileUtils.createRootName(), "youdu");
            // 如果该文件是加密文件或位于程序目录下，则删除，其他文件则不处理
            if (FileUtils.isEncryptionFile(path) || path.startsWith(rootDir)) {
                FileUtils.deleteFile(path);
            }
            return new Pair<>(path, null);
        }
        return new Pair<>(path, p);
    }

    /**
     * Chat bubble thumbnail sized by countChatSize and cached encrypted in the Chat directory.
     */
    public static Bitmap getChatThumbnail(String id) throws OutOfMemoryError {
        return _getImage(id, new ImageDecodeHelper() {

            @Override
            public Point getOutPoint(Point p) {
                return countChatSize(p.x, p.y);
            }

            @Override
            public String getSaveDir() {
                return FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Chat);
            }
        });
    }

    private static boolean isNullImage(int width, int height) {
        if (height <= 0 || width <= 0) {
            if (Logger.DEBUG)
                Logger.debug("isNullImage(" + width + "," + height + ") height <= 0 || width <= 0");
            return true;
        }
        return false;
    }

    /**
     * Compares the pixel count with the screen budget; the screen size is read again on every
     * call, so loops calling this repeat that lookup each time.
     */
    private static boolean isTooLarge(int width, int height) {
        Point p = getMaxDisplayWidthAndHeight();
        int max = p.x * p.y;
        return height * width > max;
    }


    /**
     * Limits in dp: maximum width is 10/27 of screen width and maximum height 2/9 of screen
     * height; minimum is a tenth of screen width by 45 dp; aspect ratio is capped at 3. For a
     * 360×780 dp screen that is 133×173 max and 36×45 min.
     */
    public static Point countUIChatSize(int width, int height) {
        Context context = YDApiClient.INSTANCE.getContext();
        int sw = Utils.px2dip(context,
                Utils.getDeviceWidth(context));
        int sh = Utils.px2dip(context, Utils.getDeviceHeight(context));
        Point tag0Max = new Point(sw * 10 / 27, sh * 2 / 9);
        Point tag_0_MIN = new Point(sw / 10, 45);
        Point origin = new Point(width, height);
        return countSize(tag0Max, tag_0_MIN, origin, 3);
    }

    /*
    *   根据原图尺寸，按照一定的规则，算出一个聊天界面中的视频预览图尺寸
    */
    public static Point countUIChatVideoSize(int width, int height) {
        Context context = YDApiClient.INSTANCE.getContext();
        int sw = Utils.px2dip(context, Utils.getDeviceWidth(context));
        int sh = Utils.px2dip(context, Utils.getDeviceHeight(context));

        Point tag0Max = new Point(sw * 50 / 100, sh * 2 / 9);
        Point tag_0_MIN = new Point(sw * 28 / 100, sh * 166 / 1000);
        Point origin = new Point(width, height);
        return countSize(tag0Max, tag_0_MIN, origin, 2);
    }

    /**
     * 按最大、最小尺寸及宽高比例限制计算尺寸，结果为px
     *
     * @param max          最大的尺寸
     * @param min          最小的尺寸
     * @param now          现有的尺寸
     * @param ratioCompred 宽高之间允许的最大倍数
     */
    public static Point countSize(Point max, Point min, Point now, int ratioCompred) {
        Context context = YDApiClient.INSTANCE.getContext();

        int MAX_wid = max.x;
        int MIN_wid = min.x;
        int MAX_hei = max.y;
        int MIN_hei = min.y;
        int hei = now.y;
        int wid = now.x;
        if (wid > hei * ratioCompred) {
            wid = hei * ratioCompred;
        }
        if (hei > wid * ratioCompred) {
            hei = wid * ratioCompred;
        }
        int res_wid = 0, res_hei = 0;
        float ratio = wid * 1.0f / hei;// 宽高比例
        if (hei > MAX_hei) {
            hei = MAX_hei;
            wid = (int) (hei * ratio);
        }
        if (hei < MIN_hei) {
            hei = MIN_hei;
            wid = (int) (hei * ratio);
        }

        if (wid > MAX_wid) {
            wid = MAX_wid;
            hei = (int) (wid / ratio);
        }

        if (wid < MIN_wid) {
            wid = MIN_wid;
            hei = (int) (wid / ratio);
        }
        res_wid = wid;
        res_hei = hei;

        // Only this final dp-to-px conversion makes the result pixels; every bound and
        // intermediate value is in dp.
        res_wid = Utils.dip2px(context, res_wid);
        res_hei = Utils.dip2px(context, res_hei);
        return new Point(res_wid, res_hei);
    }

    /**
     * Keeps the chat thumbnail from upscaling. If the computed px width exceeds the original
     * width, the width drops to the original and the height follows the original aspect ratio: a
     * 100×50 image gives 100×50 rather than, say, 266×133.
     */
    public static Point countChatSize(int width, int height) {
        Point uiSize = countUIChatSize(width, height);
        float ratio = width * 1.0f / height;
        if (uiSize.x > width) {
            uiSize.x = width;
            uiSize.y = (int) (uiSize.x * 1.0f / ratio);
        }
        return uiSize;
    }


    /**
     * Square bounds with a ratio cap of 1, so the sticker thumbnail becomes a square of the
     * shorter side, between 80 and a fifth of the screen width.
     */
    public static Point countStickerThumbSize(int width, int height) {
        Context context = YDApiClient.INSTANCE.getContext();
        int acc = Utils.getDeviceWidth(context) / 5;
        return countSize(new Point(acc, acc), new Point(80, 80), new Point(Utils.px2dip(context, width), Utils.px2dip(context, height)), 1);
    }

    /**
     * Square avatar between 24 and 64 dp; this context comes from appImpl rather than INSTANCE.
     */
    public static Point countHeadSize(int width, int height) {
        Application context = YDApiClient.appImpl.getContext();
        return countSize(new Point(64, 64), new Point(24, 24), new Point(Utils.px2dip(context, width), Utils.px2dip(context, height)), 1);
    }


    /**
     * 根据path获得缩略图
     * 如果以前有，直接返回存在的缩略图
     * 如果以前没有，生成并缓存
     *
     * @param path 图片存放路径
     */
    public static Bitmap getBitmap(String path, int new_wid, int new_hei) throws OutOfMemoryError {
        String fileId = getName(path);
        if (fileId == null) {
            return null;
        }

        fileId = fileId + "_" + new File(path).lastModified() + "_" + new_wid + "_" + new_hei;
        String dir = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Thumbnail);
        if (FileUtils.isFileExists(dir + "/" + fileId)) {
            Bitmap bitmap = getBitmap(dir + "/" + fileId);
            if (bitmap != null && bitmap.getHeight() > 0 && bitmap
                    .getWidth() > 0)
                return bitmap;
        }
        Point oldWH = getImageWidthAndHeight(path);
        int width = oldWH.x;
        int height = oldWH.y;
        if (isNullImage(width, height)) {
            Logger.error("null image for " + path);
            return null;
        }

        // The target is shrunk to fit inside the original while keeping the requested aspect
        // ratio. A request of 800×600 for a 400×1000 image becomes 400×300.
        float ratio = new_wid * 1.0f / new_hei;
        //目标尺寸不超过原图尺寸
        if (new_wid > oldWH.x) {
            new_wid = oldWH.x;
            new_hei = (int) (new_wid / ratio);
        }

        if (new_hei > oldWH.y) {
            new_hei = oldWH.y;
            new_wid = (int) (new_hei * ratio);
        }
        //inSampleSize表示缩略图大小为原始图片大小的几分之一
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inSampleSize = countSampleSize(width, height, new_wid,
                new_hei);

        Bitmap bitmap = getBitmap(path, newOpts, new_wid, new_hei);

        if (bitmap != null) {
            saveImage(bitmap, dir, fileId);
        }
        return bitmap;
    }

    /**
     * Same decode path as getBitmap below, but the final scaling always centre-crops to the
     * requested size.
     */
    public static Bitmap getBitmapStrict(String path, final BitmapFactory.Options newOpts, final int new_wid, final int new_hei) throws OutOfMemoryError {
        // Raises inSampleSize until the requested size divided by it fits the screen budget; this
        // checks the target, not the source.
        while (isTooLarge(new_wid / newOpts.inSampleSize, new_hei / newOpts.inSampleSize)) {
            newOpts.inSampleSize += 1;
        }
        int degree = ImagePresenter.readPictureDegree(path);
        int try_decode_times = 0;
        Bitmap bitmap = null;
        // Up to three decode attempts, each with a larger sample size. The options object
        // therefore ends one step above the value last tried, and callers should not reuse it.
        do {
            bitmap = getBitmap(path, newOpts);
            newOpts.inSampleSize += 1;
            try_decode_times++;
        } while (bitmap == null && try_decode_times < 3);//部分图片解不出来,采取机制为，如果解码不出来，sample继续增大，然后重试
        bitmap = changeBitmap(bitmap, degree);
        if (bitmap == null || isNullImage(bitmap.getWidth(), bitmap.getHeight())) {
            return null;
        }

        return getBitmap(bitmap, new_wid, new_hei, true);
    }

    public static Bitmap getBitmap(String path, final BitmapFactory.Options newOpts, final int new_wid, final int new_hei) throws OutOfMemoryError {
        return getBitmap(path, newOpts, new_wid, new_hei, false);
    }

    /**
     * Decodes the file with the given options, retries with coarser sampling if decoding fails,
     * applies the EXIF rotation, then scales or crops in memory through the Bitmap overload. A
     * missing or undecodable file gives null.
     */
    public static Bitmap getBitmap(String path, final BitmapFactory.Options newOpts, final int new_wid, final int new_hei, boolean centerCrop) throws OutOfMemoryError {
        //强制一个期望大致大小
        while (isTooLarge(new_wid / newOpts.inSampleSize, new_hei / newOpts.inSampleSize)) {
            newOpts.inSampleSize += 1;
        }
        int degree = ImagePresenter.readPictureDegree(path);
        int try_decode_times = 0;
        Bitmap bitmap = null;
        do {
            bitmap = getBitmap(path, newOpts);
            newOpts.inSampleSize += 1;
            try_decode_times++;
        } while (bitmap == null && try_decode_times < 3);//部分图片解不出来,采取机制为，如果解码不出来，sample继续增大，然后重试
        bitmap = changeBitmap(bitmap, degree);
        if (bitmap == null || isNullImage(bitmap.getWidth(), bitmap.getHeight())) {
            return null;
        }

        return getBitmap(bitmap, new_wid, new_hei, centerCrop);
    }

    /**
     * Returns the same instance when it already fits inside the target. Otherwise the side with
     * the tighter ratio decides the scale: if width·new_hei ≥ height·new_wid, height governs. For
     * example, 2000×1000 to 500×500 gives scale 0.5, a 1000×1000 region from the left edge, and a
     * 500×500 result.
     */
    public static Bitmap getBitmap(Bitmap old_bitmap, int new_wid, int new_hei, boolean centerCrop) throws OutOfMemoryError {
        int width = old_bitmap.getWidth();
        int height = old_bitmap.getHeight();

        if (new_wid < width || new_hei < height) {
            Matrix matrix = new Matrix();
            int left = 0;
            int top = 0;

            if ((width * new_hei) >= (height * new_wid)) {
                float scaleH = new_hei * 1.0f / height;
                if (scaleH < 1.0f) {
                    matrix.setScale(scaleH, scaleH);
                    width = (int) (new_wid / scaleH);
                } else if (centerCrop) {
                    new_wid = (int) (new_wid / scaleH);
                    new_hei = (int) (new_hei / scaleH);
                }
                if (centerCrop) {
                    left = Math.max(0, (width - new_wid) / 2);
                }
            } else {
                float scaleW = new_wid * 1.0f / width;
                if (scaleW < 1.0f) {
                    matrix.setScale(scaleW, scaleW);
                    height = (int) (new_hei / scaleW);
                } else if (centerCrop) {
                    new_wid = (int) (new_wid / scaleW);
                    new_hei = (int) (new_hei / scaleW);
                }

                if (centerCrop) {
                    top = Math.max(0, (height - new_hei) / 2);
                }
            }

            // Without centre crop the region starts at (0,0), so any excess on the non-governing
            // side is cut from the right or bottom.
            old_bitmap = centerCrop ? Bitmap.createBitmap(old_bitmap,
                    left, top, new_wid, new_hei,
                    matrix, true)
                    : Bitmap.createBitmap(old_bitmap,
                    left, top, width, height,
                    matrix, true);
        }

        return old_bitmap;
    }

    /**
     * Reads only the header, so no pixel memory is allocated. Sides are swapped for 90° or 270°
     * EXIF rotation so the result matches the displayed orientation. An unopenable file or a
     * non-image MIME type gives (0,0).
     */
    public static Point getImageWidthAndHeight(String path) {
        int degree = ImagePresenter.readPictureDegree(path);
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;// 只读取图片尺寸
        newOpts.inInputShareable = true;
        newOpts.inPurgeable = true;
        try (FileInputStream in = new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, newOpts);// 此时返回bm为空
        } catch (IOException e) {
            Logger.error(e.toString());
            return new Point(0, 0);
        }

        int height = newOpts.outHeight;
        int width = newOpts.outWidth;

        if (degree % 180 == 90) {
            int tmp = height;
            height = width;
            width = tmp;
        }
        if (width <= 0 || height <= 0) {
            if (newOpts.outMimeType == null
                    || !newOpts.outMimeType.contains("image")) {
                height = 0;
                width = 0;
            }
        }
        return new Point(width, height);
    }

    /**
     * Starts from the smaller floor ratio between source and target, at least 1, then increments
     * until the downsampled source fits the screen budget. For example, 4000×3000 to 1000×1000
     * gives min(3,4) = 3.
     */
    public static int countSampleSize(int width, int height, int new_wid, int new_hei) {
        int ratio = Math.min((int) Math
                        .floor((height * 1.0) / new_hei), // 高度除以想要获得的高度
                (int) Math.floor((width * 1.0) / new_wid));
        ratio = Math.max(ratio, 1);

        while (isTooLarge(width / ratio, height / ratio)) {
            // 直到要求的坐标变为足够小为止
            ratio++;
        }

        return ratio;
    }

    public static Bitmap getBitmap(String path) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        return getBitmap(path, newOpts);
    }

    /**
     * Mutates the caller's options. Any exception, including a missing file, is logged and null is
     * returned, and the stream is closed on every path.
     */
    public static Bitmap getBitmap(String path, BitmapFactory.Options newOpts) {
        InputStream input = null;
        Bitmap bitmap = null;
        try {
            newOpts.inInputShareable = true;
            newOpts.inPurgeable = true;

            input = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(input, null, newOpts);

        } catch (Exception e) {
            Logger.error(e.toString());
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    Logger.error(e.toString());
                }
            }
        }
        return bitmap;
    }

    /**
     * Rotates clockwise by degree into a new bitmap with filtering; a null bitmap or a zero angle
     * returns the input unchanged.
     */
    public static Bitmap changeBitmap(Bitmap bitmap, int degree) {
        if (bitmap != null && degree != 0) {
            Matrix m = new Matrix();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            m.setRotate(degree);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
        }
        return bitmap;
    }


    //设置圆角图片
    public static Bitmap getRoundedBitmap(Bitmap bitmap, float pixels) {
        return getRoundedBitmap(bitmap, pixels, ROUND_ALL);
    }

    /**
     * Paints an opaque rounded-rectangle mask, fills a pixels-sized square at every corner whose
     * flag is clear, then draws the source with SRC_IN so it shows only inside the mask. For
     * example, 0x05 rounds only the two top corners. The mask colour itself never appears in the
     * output.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, float pixels, int roundPolicy) {
        if (bitmap == null) return null;
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = RUtilsKt.getColor(R.color.spilt_line);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        if ((roundPolicy & ROUND_LEFT_TOP) == 0) {
            canvas.drawRect(new RectF(0, 0, pixels, pixels), paint);
        }
        if ((roundPolicy & ROUND_LEFT_BOTTOM) == 0) {
            canvas.drawRect(new RectF(0, bitmap.getHeight() - pixels, pixels,
                    bitmap.getHeight()), paint);
        }
        if ((roundPolicy & ROUND_RIGHT_TOP) == 0) {
            canvas.drawRect(new RectF(bitmap.getWidth() - pixels, 0,
                    bitmap.getWidth(), pixels), paint);
        }
        if ((roundPolicy & ROUND_RIGHT_BOTTOM) == 0) {
            canvas.drawRect(new RectF(bitmap.getWidth() - pixels,
                    bitmap.getHeight() - pixels, bitmap.getWidth(), bitmap.getHeight()), paint);
        }
        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;

    }

    //生成带圆形镂空的圆角遮罩图
    public static Bitmap getCircleBitmap(int new_wid, int new_hei, float pixels, int deltaLeft, int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        Bitmap bitmap = Bitmap.createBitmap(new_wid, new_hei, Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);

        RectF rectF = new RectF(0, 0, new_wid - 1, new_hei - 1);
        canvas.drawRoundRect(rectF, 24, 24, paint);

        paint.setColor(Color.BLACK);
        paint.setXfermode(new PorterDuffXfermode(Mode.XOR));
        canvas.drawCircle(new_wid / 2 + deltaLeft, new_hei / 2, pixels, paint);
        return bitmap;
    }

    /**
     * 读取图片属性：旋转的角度
     *
     * @param path 图片绝对路径
     * @return degree旋转的角度
     */
    public static int readPictureDegree(String path) {
        if (!FileUtils.isFileExists(path)) {
            return 0;
        }
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    degree = 0;
                    break;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return degree;
    }

    //生成预览状态下的图片，瘦身
    public static String reduceBitmapSize(String originalPath) {
        Point wh = getImageWidthAndHeight(originalPath);
        return processAndSaveImage(originalPath, wh.x, wh.y);
    }

    /**
     * The output is keyed only by file name in the Tmp directory. If a file with that name exists
     * it is returned unchanged, whatever size it was made at.
     */
    public static String processAndSaveImage(String path, int new_wid, int new_hei) throws OutOfMemoryError {
        // 加密文件，无法进行解码
        if (FileUtils.isEncryptionFile(path)) {
            return null;
        }

        String fileId = FileUtils.getFileName(path);
        if (fileId == null) {
            return null;
        }
        String targetDir = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Tmp);
        File file = new File(targetDir, fileId);
        // 文件存在，直接返回
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        Point oldWH = getImageWidthAndHeight(path);
        if (isNullImage(oldWH.x, oldWH.y)) {
            return null;
        }

        int width = oldWH.x;
        int height = oldWH.y;

        float ratio = new_wid * 1.0f / new_hei;
        if (new_wid > oldWH.x) {
            new_wid = oldWH.x;
            new_hei = (int) (new_wid / ratio);
        }

        if (new_hei > oldWH.y) {
            new_hei = oldWH.y;
            new_wid = (int) (new_hei * ratio);
        }

        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inSampleSize = countSampleSize(width, height, new_wid, new_hei);
        Bitmap bitmap = getBitmap(path, newOpts, new_wid, new_hei);
        if (bitmap != null) {
            if (saveImage(bitmap, targetDir, fileId, 80)) {
                return targetDir + "/" + fileId;
            }
        }
        return null;
    }

    /**
     * Passing isPng true skips the white-background flattening, so transparency survives; the size
     * is unchanged and nothing is cached.
     */
    public static Bitmap getOriginalPreview(String path) throws OutOfMemoryError {
        return _getImage(path, true, new ImageDecodeHelper() {
            @Override
            public Point getOutPoint(Point oldPoint) {
                return new Point(oldPoint.x, oldPoint.y);
            }

            @Override
            public String getSaveDir() {
                return null;
            }
        });
    }

    /**
     * acc is a sixth of the screen width in pixels; the thumbnail is limited to acc² pixels in
     * area and acc on each side, and cached encrypted in the StickerThumb directory.
     */
    public static Bitmap getStickerThumbnail(String path) throws OutOfMemoryError {
        return _getImage(path, new ImageDecodeHelper() {
            @Override
            public Point getOutPoint(Point oldPoint) {
                int acc = Utils.getDeviceWidth(YDApiClient.INSTANCE.getContext()) / 6;
                return adjustSize(oldPoint.x, oldPoint.y, acc * acc,
                        acc, acc);
            }

            @Override
            public String getSaveDir() {
                return FileUtils.getCurrentAccountDirectory(FileUtils.PathType.StickerThumb);
            }
        });
    }

    public static Bitmap getMapViewThumbnail(String path) throws OutOfMemoryError {
        return _getImage(path, new ImageDecodeHelper() {
            @Override
            public Point getOutPoint(Point oldPoint) {
                // Width is fixed at 200 dp; height is 190 dp scaled by the image's height-to-width
                // ratio. oldPoint.x is never 0 here, because _getImage returns early for sizes
                // without positive sides.
                int new_wid = Utils.dip2px(YDApiClient.INSTANCE.getContext(), 200);
                int new_hei = Utils.dip2px(YDApiClient.INSTANCE.getContext(), 190) * oldPoint.y / oldPoint.x;
                return new Point(new_wid, new_hei);
            }

            @Override
            public String getSaveDir() {
                return FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Thumbnail);
            }
        });
    }

    /**
     * Builds the plaintext sticker, encrypts it into the Sticker directory under its CipherHttp
     * file id, and deletes the plaintext. The pair holds the plaintext's base name and
     * encryptFile's result; null means the sticker could not be built.
     */
    public static Pair<String, String> createStickerAndEncrpyt(String path) {
        String createdSticker = createSticker(path);
        if (createdSticker == null)
            return null;
        String cacheId = getName(createdSticker);
        final String fileId = CipherHttp.FileId(createdSticker);
        String stickerCacheDir = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Sticker);
        final String result = FileUtils.encryptFile(createdSticker, stickerCacheDir, fileId);
        FileUtils.deleteFile(createdSticker);
        return new Pair<>(cacheId, result);
    }

    /**
     * The output in the Tmp directory is named by CipherHttp.FileId of the source, and an existing
     * file with that name is returned without being rebuilt.
     */
    public static String createSticker(String path) throws OutOfMemoryError {
        String fileId = CipherHttp.FileId(path);//根据原始名称
        if (fileId == null) return null;

        String dir = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Tmp);
        File file = new File(dir, fileId);
        if (file.exists()) return file.getAbsolutePath();

        // GIFs are copied unchanged so their frames are kept, instead of being re-encoded as a
        // single JPEG frame.
        if (FileUtils.isGif(path)) {
            if (FileUtils.copy(path, file.getAbsolutePath()))
                return file.getAbsolutePath();
            else
                return null;
        }

        Point oldWH = getImageWidthAndHeight(path);
        int width = oldWH.x;
        int height = oldWH.y;
        if (isNullImage(width, height)) {
            return null;
        }
        // Other images are fitted to at most 600×600 pixels per side and 360000 in area. For
        // example, 1200×300 becomes 600×150 and is saved as JPEG quality 70.
        int max = 600 * 600;
        final int wid = 600;

        Point p = adjustSize(oldWH.x, oldWH.y, max, wid, wid);
        int new_wid = p.x;
        int new_hei = p.y;

        //inSampleSize表示缩略图大小为原始图片大小的几分之一
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inSampleSize = countSampleSize(width, height, new_wid, new_hei);
        Bitmap bitmap = getBitmap(path, newOpts, new_wid, new_hei);
        if (bitmap != null) {
            boolean saveSuccess = saveImage(bitmap, dir, fileId, 70);
            if (!bitmap.isRecycled()) bitmap.recycle();
            if (saveSuccess) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * 生成聊天背景：
     * 处理后的图片先保存在临时目录，再以CipherHttp.FileId(处理后的图片路径)为名移到背景目录
     * 返回该fileId和图片的平均亮度，失败返回null
     */
    public static Pair<String, Integer> createChatBackground(String path) throws OutOfMemoryError {
        String fileId = CipherHttp.FileId(path);
        if (fileId == null) return null;
        String dir = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Tmp);
        File file = new File(dir, fileId);
        if (file.exists() && !file.delete())
            return null;

        Point oldWH = getImageWidthAndHeight(path);
        int width = oldWH.x;
        int height = oldWH.y;
        if (isNullImage(width, height)) {
            return null;
        }
        Context context = YDApiClient.INSTANCE.getContext();
        int new_wid = Utils.getDeviceWidth(context);
        int new_hei = Utils.getDeviceHeight(context) - Utils.dip2px(context, 122);
        //inSampleSize表示缩略图大小为原始图片大小的几分之一
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inSampleSize = countSampleSize(width, height, new_wid, new_hei);
        Bitmap bitmap = getBitmap(path, newOpts, new_wid, new_hei, true);
        if (bitmap != null) {
            boolean saveSuccess = saveImage(bitmap, dir, fileId, 80);
            int mainColor = 0;
            if (saveSuccess) {
                // Mean brightness must be computed here, before the bitmap is recycled; after
                // saving it is the only use left for the pixels.
                mainColor = countMeanColor(bitmap);
            }
            if (!bitmap.isRecycled()) bitmap.recycle();
            if (saveSuccess) {
                // The final name is CipherHttp.FileId of the processed file, and the file is moved
                // by rename, so null is returned if the Background directory cannot accept it.
                final String tmp_encrypt_fileName = CipherHttp.FileId(file.getPath());
                if (tmp_encrypt_fileName != null) {
                    final String result = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Background);
                    FileUtils.mkdirs(result);
                    if (file.renameTo(new File(result, tmp_encrypt_fileName)))
                        return new Pair<>(tmp_encrypt_fileName, mainColor);
                }
            }
        }
        return null;
    }

    /**
     * First shrinks both sides by √(area/maxWH) when the area exceeds maxWH, then caps width and
     * then height, keeping the ratio. For example, 4000×2000 with maxWH 2,000,000 becomes
     * 2000×1000 before the side caps.
     */
    public static Point adjustSize(int wid, int hei, int maxWH, int MaxW, int MaxH) {
        if (maxWH < wid * hei) {
            float ratio = (float) Math.sqrt(wid * hei * 1.0d / maxWH);
            wid = (int) (wid / ratio);
            hei = (int) (hei / ratio);
        }
        float ratio = wid * 1.0f / hei;
        int new_wid = wid, new_hei = hei;
        if (wid > MaxW) {
            new_wid = MaxW;
            new_hei = (int) (new_wid / ratio);
        }

        if (new_hei > MaxH) {
            new_hei = MaxH;
            new_wid = (int) (new_hei * ratio);
        }

        return new Point(new_wid, new_hei);
    }

    /**
     * Averages (r+g+b)/3 over every pixel, giving a brightness from 0 to 255. Null, recycled or
     * empty bitmaps give 0, and getPixel is called once for each pixel.
     */
    public static int countMeanColor(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0)
            return 0;
        int total = 0;
        for (int i = 0; i < bitmap.getWidth(); i++) {
            for (int j = 0; j < bitmap.getHeight(); j++) {
                int pixel = bitmap.getPixel(i, j);
                total += (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
            }
        }

        return total / (bitmap.getWidth() * bitmap.getHeight());
    }


    /**
     * Marks the buffered stream with an unlimited read limit so that, after the bounds-only pass,
     * reset rewinds it and the same bytes are decoded again. The stream is closed afterwards.
     */
    public static Bitmap getBitmap(InputStream input, int new_wid, int new_hei) {
        if (input == null) return null;
        input = new BufferedInputStream(input);
        input.mark(Integer.MAX_VALUE);
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(input, null, newOpts);
        try {
            input.reset();
        } catch (IOException e) {
            Logger.error(e);
        }
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        newOpts.inSampleSize = countSampleSize(w, h, new_wid,
                new_hei);
        Bitmap bitmap = null;
        bitmap = BitmapFactory.decodeStream(input, null, newOpts);
        try {
            input.close();
        } catch (IOException e) {
            Logger.error(e);
        }
        return bitmap;
    }

    /**
     * 缩放图片到达期望的大小
     *
     * @param data    图片数据
     * @param new_wid 期望宽
     * @param new_hei 期望高
     */
    public static Bitmap getBitmap(byte[] data, int new_wid, int new_hei) {
        if (data == null) return null;
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        newOpts.inSampleSize = countSampleSize(w, h, new_wid,
                new_hei);
        Bitmap bitmap = null;
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, newOpts);
        return bitmap;
    }

    /**
     * The stream is opened twice, once for bounds and once for pixels. When a side exceeds 1024
     * the factor is 2^round(log2(maxSide/1024)): 2000 px gives 2, 3000 px gives 4.
     */
    public static Bitmap getBitmap(Context context, Uri uri) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int scale = 1;
            if (options.outHeight > IMAGE_MAX_SIZE
                    || options.outWidth > IMAGE_MAX_SIZE) {
                scale = (int) Math.pow(
                        2.0,
                        (int) Math.round(Math.log(IMAGE_MAX_SIZE
                                / (double) Math.max(options.outHeight,
                                options.outWidth))
                                / Math.log(0.5)));
            }

            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();

            // uri.getPath() is passed to readPictureDegree as a file path; when no file exists
            // there the rotation is 0 and the bitmap is returned unrotated.
            return changeBitmap(bitmap,
                    readPictureDegree(uri.getPath()));
        } catch (FileNotFoundException e) {
            Logger.error(e);
        } catch (IOException e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * Encodes as lossless PNG and returns Base64 without line breaks; a null bitmap throws.
     */
    public static String bitmap2StrInBase64(Bitmap bitmap) throws Exception {
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        bitmap.compress(CompressFormat.PNG, 100, bstream);
        byte[] bytes = bstream.toByteArray();
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Draws the text in a 240×240 transparent tile along a line rising from (30,150), offset 30
     * px, at alpha 80 of 255. The drawable repeats the tile in both directions to cover any view.
     */
    public static BitmapDrawable createWaterMarkBitmapDrawable(String text,
                                                               int color) {
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.argb(0, 0, 0, 0));
        Paint paint = new Paint();
        paint.setColor(color);
        // setAlpha after setColor replaces whatever alpha the colour carried.
        paint.setAlpha(80);
        paint.setAntiAlias(true);
        paint.setTextAlign(Align.LEFT);
        paint.setTextSize(40);

        Path path = new Path();
        path.moveTo(30, 150);
        path.lineTo(300, 0);
        canvas.drawTextOnPath(text, path, 0, 30, paint);

        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        drawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
        drawable.setDither(true);
        return drawable;
    }

    /**
     * Malformed Base64 or undecodable bytes are caught, so the result is null instead of an
     * exception.
     */
    public static Bitmap getBitmapByBase64(String str) {
        byte[] bytes;
        Bitmap bitmap = null;
        try {
            bytes = Base64.decode(str, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

}
