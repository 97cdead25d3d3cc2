/*
 * Builds the on-disk layout for the app and for each signed-in account, and offers the file
 * helpers the SDK uses on it. Most paths are computed once, when the class loads, from the
 * client's context. Per-account directories start as templates containing REPLACE_KEY, which
 * getReplaceKeyPath swaps for "buin_gid". Files under FILE_ROOT count as encrypted unless they sit
 * in a decryption, tmp, apks or web subfolder, and they go through CipherHttp with the data
 * manager's key. The other helpers cover copying, deleting (deferred, direct or overwrite-first),
 * MIME detection, size and listing text, and ZIP and GZIP streams.
 */
package im.xinda.youdu.sdk.lib.utils;

import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import eu.medsea.mimeutil.MimeUtil2;

import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.model.AppModel;
import im.xinda.youdu.sdk.storage.YDAccountInfo;
import im.xinda.youdu.sdk.utils.TaskCallback;
import im.xinda.youdu.sdk.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Only static members, so every caller shares the same path constants and MIME table.
 */
public class FileUtils {
    /**
     * Token embedded in the account templates below; getReplaceKeyPath replaces every occurrence
     * of it with the account's buin and gid joined by an underscore.
     */
    public static final String REPLACE_KEY = "00000000_00000";

    /**
     * Evaluated during class initialisation, so the client's context must already be set before
     * this class is first touched; the same holds for ROOT_NAME and APK_PATH below.
     */
    public static final String _ROOT_ = YDApiClient.INSTANCE.getContext().getFilesDir().getAbsolutePath();
    public static final String _CACHE_ROOT_ = YDApiClient.INSTANCE.getContext().getCacheDir().getAbsolutePath();

    /**
     * Non-account data (database, cache, statistics) lives under this folder, beside the sandbox
     * root rather than inside it.
     */
    public static final String APP_ROOT = _ROOT_ + "/felo";
    public static final String DB_PATH = APP_ROOT + "/db";
    public static final String ACACHE_PATH = APP_ROOT + "/cache";
    public static final String INTERNAL_FILE_PATH = APP_ROOT + "/files";
    /**
     * Static initialisers run top to bottom, so createRootName runs here, and SANDBOX_FILE_ROOT on
     * the next line can already use its result.
     */
    public static final String ROOT_NAME = createRootName();
    public static final String SANDBOX_FILE_ROOT = _ROOT_ + "/" + ROOT_NAME;
    public static final String SAVE_ALBUM = SANDBOX_FILE_ROOT + "/Felo";
    public static final String LOG_ROOT = SANDBOX_FILE_ROOT+ "/Logs";
    public static final String FILE_ROOT = SANDBOX_FILE_ROOT + "/file";
    public static final String WEB_FILE_ROOT = SANDBOX_FILE_ROOT + "/web";
    /**
     * Statistics are kept per account but sit under APP_ROOT, not FILE_ROOT, so isEncryptionFile
     * always reports them as plain files.
     */
    public static final String STASTICS_PATH = APP_ROOT + "/stastics/" + REPLACE_KEY;
    /**
     * getExternalFilesDir(null) is concatenated directly, so a null result would turn into the
     * text "null/apks".
     */
    public static final String APK_PATH = YDApiClient.INSTANCE.getContext().getExternalFilesDir(null)+ "/apks";
    /**
     * Per-account file root; for buin 100 and gid 2 it resolves to FILE_ROOT + "/100_2".
     */
    public static final String FILE_ACCOUNT_PATH = FILE_ROOT + "/" + REPLACE_KEY;

    public static final String SYSTEM_ALBUM_PATH = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
    public static final String SYSTEM_VIDEO_PATH = Environment.getExternalStorageDirectory() + "/DCIM/Video";

    /**
     * Every template below nests under FILE_ACCOUNT_PATH, so each one still holds REPLACE_KEY and
     * must go through getReplaceKeyPath before it is used.
     */
    private static final String IMAGE_PATH_TEMPLATE = FILE_ACCOUNT_PATH + "/images";
    private static final String FILE_PATH_TEMPLATE = FILE_ACCOUNT_PATH + "/files";
    private static final String AUDIO_PATH_TEMPLATE = FILE_ACCOUNT_PATH + "/audios";
    private static final String VIDEO_PATH_TEMPLATE = FILE_ACCOUNT_PATH + "/videos";
    private static final String VIDEO_PREVIEW_PATH_TEMPLATE = VIDEO_PATH_TEMPLATE + "/preview";
    private static final String AVATAR_PATH_TEMPLATE = FILE_ACCOUNT_PATH + "/avatar";
    private static final String APP_LOGO_PATH_TEMPLATE = FILE_ACCOUNT_PATH + "/logo";
    private static final String TMP_PATH_TEMPLATE = FILE_ACCOUNT_PATH + "/tmp";
    private static final String STICKER_PATH_TEMPLATE = FILE_ACCOUNT_PATH + "/sticker";
    private static final String BACKGROUND_PATH_TEMPLATE = FILE_ACCOUNT_PATH + "/background";
    private static final String DECRYPTION_PATH_PATH_TEMPLATE = FILE_ACCOUNT_PATH + "/decryption";
    private static final String BACKUP_PATH_TEMPLATE = FILE_ACCOUNT_PATH + "/backup";
    private static final String THUMBNAIL_PATH_TEMPLATE = FILE_ACCOUNT_PATH + "/thumbnail";
    /**
     * Chat, preview, head and sticker thumbnails nest inside the thumbnail folder, so removing
     * that folder removes all four.
     */
    private static final String CHAT_PATH_TEMPLATE = THUMBNAIL_PATH_TEMPLATE + "/chat";
    private static final String PREVIEW_PATH_TEMPLATE = THUMBNAIL_PATH_TEMPLATE + "/preview";
    private static final String HEAD_PATH_TEMPLATE = THUMBNAIL_PATH_TEMPLATE + "/head";
    private static final String STICKER_THUMB_PATH_TEMPLATE = THUMBNAIL_PATH_TEMPLATE + "/sticker";

    public static final String MIME_TYPE_PNG = "image/png";
    public static final String MIME_TYPE_GIF = "image/gif";

    public static final String FILE_BINARY_MIME = "application/octet-stream";

    /**
     * Extension to MIME fallback table filled in the static block; getFileMime consults it only
     * after the platform MimeTypeMap has no answer.
     */
    private static final Map<String, String> SUPPLEMENT_FILE_MIMES = new HashMap<>();
    private static final String MESSAGE_ZIP_PATH = "message_zip";

    /**
     * Keys of the map built by getAccountDirectory; that method puts an entry for each of these
     * values.
     */
    public enum PathType {
        Image,
        File,
        Audio,
        Video,
        VideoPreview,
        Avatar,
        AppLogo,
        Tmp,
        Decryption,
        Thumbnail,
        Chat,
        Preview,
        Head,
        Sticker,
        StickerThumb,
        Backup,
        Background
    }

    /**
     * The Unix separator character.
     */
    private static final char UNIX_SEPARATOR = '/';

    /**
     * The Windows separator character.
     */
    private static final char WINDOWS_SEPARATOR = '\\';

    static {
        // Lookups use the lower-cased extension without its dot, so each key here must be lower
        // case and dot-free.
        SUPPLEMENT_FILE_MIMES.put("wps", "application/vnd.ms-works");
        SUPPLEMENT_FILE_MIMES.put("gz", "application/x-gzip");
        SUPPLEMENT_FILE_MIMES.put("bz", "application/x-bzip2");
        SUPPLEMENT_FILE_MIMES.put("bz2", "application/x-bzip2");
        SUPPLEMENT_FILE_MIMES.put("tbz", "application/x-bzip2");
        SUPPLEMENT_FILE_MIMES.put("7z", "application/x-7z-compressed");
        SUPPLEMENT_FILE_MIMES.put("z", "application/x-compress");
        SUPPLEMENT_FILE_MIMES.put("m4b", "audio/mp4a-latm");
        SUPPLEMENT_FILE_MIMES.put("m4p", "audio/mp4a-latm");
        SUPPLEMENT_FILE_MIMES.put("mp4a", "audio/mp4");
        SUPPLEMENT_FILE_MIMES.put("tga", "image/x-targa");
        SUPPLEMENT_FILE_MIMES.put("m4u", "video/vnd.mpegurl");
        SUPPLEMENT_FILE_MIMES.put("mpg4", "video/mp4");
        SUPPLEMENT_FILE_MIMES.put("mvk", "video/x-matroska");
        SUPPLEMENT_FILE_MIMES.put("flv", "video/x-flv");
        SUPPLEMENT_FILE_MIMES.put("rmvb", "video/vnd.rn-realvideo");
        SUPPLEMENT_FILE_MIMES.put("sh", "text/x-shellscript");
        SUPPLEMENT_FILE_MIMES.put("pl", "text/x-perl");
        SUPPLEMENT_FILE_MIMES.put("sql", "text/x-sql");
        SUPPLEMENT_FILE_MIMES.put("rb", "text/x-ruby");
        SUPPLEMENT_FILE_MIMES.put("php", "text/x-php");
        SUPPLEMENT_FILE_MIMES.put("js", "text/javascript");
        SUPPLEMENT_FILE_MIMES.put("rtfd", "text/rtfd");
        SUPPLEMENT_FILE_MIMES.put("py", "text/x-python");
        SUPPLEMENT_FILE_MIMES.put("conf", "text/plain");
        SUPPLEMENT_FILE_MIMES.put("xml", "text/xml");
        SUPPLEMENT_FILE_MIMES.put("prop", "text/plain");
        SUPPLEMENT_FILE_MIMES.put("rc", "text/plain");
        SUPPLEMENT_FILE_MIMES.put("log", "text/plain");
        SUPPLEMENT_FILE_MIMES.put("mpc", "application/vnd.mpohun.certificate");
        SUPPLEMENT_FILE_MIMES.put("class", "application/octet-stream");
        SUPPLEMENT_FILE_MIMES.put("exe", "application/octet-stream");
        SUPPLEMENT_FILE_MIMES.put("msg", "application/vnd.ms-outlook");
        SUPPLEMENT_FILE_MIMES.put("jar", "application/java-archive");
        // Entry for the empty extension, which getFileMime passes on when the name has no dot.
        SUPPLEMENT_FILE_MIMES.put("", "*/*");
    }

    /**
     * Maps the installed package name to the sandbox folder name. Three exact names get fixed
     * folders. Any other name with the checked prefix keeps only its last segment, so a name
     * ending in ".beta" gives "im.beta". Every other name is prefixed whole, so "com.x.y" gives
     * "im.com.x.y", and a null package name gives "im.null".
     */
    public static String createRootName() {
        String packgeName = PackageUtils.getPackageName(YDApiClient.INSTANCE.getContext());
        if (packgeName == null) {
            return "im.null";
        }

        int index = packgeName.lastIndexOf(".");
        // The index check guards the substring call in the final else branch; the startsWith test
        // alone already implies a dot is present.
        if (index != -1 && packgeName.startsWith("me.felo.app")) {
            if ("me.felo.app.internal.debug".equals(packgeName)) {
                return "felo.debug";
            } else if ("me.felo.app.internal".equals(packgeName)) {
                return "felo.internal";
            } else if ("me.felo.app".equals(packgeName)) {
                return "felo";
            } else {
                // substring(index) keeps the dot, so no separator is added after "im".
                return "im" + packgeName.substring(index);
            }
        }

        return "im." + packgeName;
    }

    /**
     * Resolves against whatever account the data manager currently holds, unlike
     * getAccountDirectory, which takes the account explicitly.
     */
    public static String getCurrentAccountDirectory(PathType fileType) {
        return AppModel.getModelMgr().getDataManager().getFileDirectory(fileType);
    }

    public static String getCurrentKey() {
        return AppModel.getModelMgr().getDataManager().getKey();
    }

    /**
     * Uses the account info held by the client's model manager, so the tmp path follows the
     * signed-in account.
     */
    public static String getTmpPath() {
        return getReplaceKeyPath(TMP_PATH_TEMPLATE, YDApiClient.INSTANCE.getModelManager().getYdAccountInfo());
    }

    public static String getAnalyticsFilePath() {
        return getReplaceKeyPath(STASTICS_PATH, YDApiClient.INSTANCE.getModelManager().getYdAccountInfo());
    }

    /**
     * Builds a fresh map on each call, one entry for every PathType, each path with the account's
     * "buin_gid" filled in. The directories are not created here.
     */
    public static Map<PathType, String> getAccountDirectory(YDAccountInfo info) {
        Map<PathType, String> directory = new HashMap<>();
        directory.put(PathType.Image, getReplaceKeyPath(IMAGE_PATH_TEMPLATE, info));
        directory.put(PathType.File, getReplaceKeyPath(FILE_PATH_TEMPLATE, info));
        directory.put(PathType.Audio, getReplaceKeyPath(AUDIO_PATH_TEMPLATE, info));
        directory.put(PathType.Video, getReplaceKeyPath(VIDEO_PATH_TEMPLATE, info));
        directory.put(PathType.VideoPreview, getReplaceKeyPath(VIDEO_PREVIEW_PATH_TEMPLATE, info));
        directory.put(PathType.Avatar, getReplaceKeyPath(AVATAR_PATH_TEMPLATE, info));
        directory.put(PathType.AppLogo, getReplaceKeyPath(APP_LOGO_PATH_TEMPLATE, info));
        directory.put(PathType.Sticker, getReplaceKeyPath(STICKER_PATH_TEMPLATE, info));
        directory.put(PathType.Background, getReplaceKeyPath(BACKGROUND_PATH_TEMPLATE, info));
        directory.put(PathType.Backup, getReplaceKeyPath(BACKUP_PATH_TEMPLATE, info));
        directory.put(PathType.Tmp, getReplaceKeyPath(TMP_PATH_TEMPLATE, info));
        directory.put(PathType.Decryption, getReplaceKeyPath(DECRYPTION_PATH_PATH_TEMPLATE, info));
        directory.put(PathType.Thumbnail, getReplaceKeyPath(THUMBNAIL_PATH_TEMPLATE, info));
        directory.put(PathType.Chat, getReplaceKeyPath(CHAT_PATH_TEMPLATE, info));
        directory.put(PathType.Preview, getReplaceKeyPath(PREVIEW_PATH_TEMPLATE, info));
        directory.put(PathType.Head, getReplaceKeyPath(HEAD_PATH_TEMPLATE, info));
        directory.put(PathType.StickerThumb, getReplaceKeyPath(STICKER_THUMB_PATH_TEMPLATE, info));
        return directory;
    }

    /**
     * For a template ending "/" + REPLACE_KEY + "/images", with buin 100 and gid 2, this returns
     * ".../100_2/images".
     */
    private static String getReplaceKeyPath(String template, YDAccountInfo info) {
        return template.replace(REPLACE_KEY, info.getBuin() + "_" + info.getGid());
    }

    /**
     * Files below FILE_ROOT count as encrypted by default. Only the folder part after FILE_ROOT is
     * checked for excluded segments. For example, FILE_ROOT + "/100_2/images/a.jpg" gives
     * "/100_2/images", which is reported as encrypted, while ".../tmp/a.jpg" is not.
     */
    public static boolean isEncryptionFile(String fileFullPath) {
        if (!fileFullPath.startsWith(FILE_ROOT)) {
            return false;
        }

        // Taking the parent first means a file whose own name contains "/tmp"-like text cannot
        // affect the result; only directory segments are tested.
        String directory = getDirectory(fileFullPath).substring(FILE_ROOT.length());
        return !directory.contains("/decryption") && !directory.contains("/tmp") && !directory.contains("/apks") && !directory.contains("/web");
    }

    /**
     * The second argument is the directory the plaintext is written into, created if absent. An
     * existing output file is reused without decrypting again. On success it returns the output
     * path; it returns null if CipherHttp.DecryptFile reports failure.
     */
    public static String decryptFile(String srcFileFullPath, String srcFileName, String destName) {
        FileUtils.mkdirs(srcFileName);

        String destFileFullPath = srcFileName + "/" + destName;
        File file = new File(destFileFullPath);
        if (file.exists()) {
            return destFileFullPath;
        }

        // Uses the current account's key from the data manager, so decrypting for a different
        // account than the signed-in one uses the wrong key.
        if (CipherHttp.DecryptFile(srcFileFullPath, getCurrentKey(), destFileFullPath)) {
            return destFileFullPath;
        }

        return null;
    }

    /**
     * Mirror of decryptFile with CipherHttp.EncryptFile. It writes destName inside the given
     * directory, creating the directory first, and always overwrites rather than reusing an
     * existing output.
     */
    public static String encryptFile(String srcFileFullPath, String srcFileRootDirectory, String destName) {
        FileUtils.mkdirs(srcFileRootDirectory);

        String destFileFullPath = srcFileRootDirectory + "/" + destName;
        boolean result = CipherHttp.EncryptFile(srcFileFullPath, getCurrentKey(), destFileFullPath);
        if (result) {
            return destFileFullPath;
        } else {
            return null;
        }
    }

    /**
     * For encrypted paths, decrypts into a new random folder under the account's Decryption
     * directory and returns that folder, not the file path. The file inside it carries the given
     * name. It returns null for non-encrypted paths and on failure, and each call makes a new
     * folder and copy.
     */
    public static String decryptFileIfNeeded(String path, String name) {
        if (isEncryptionFile(path)) {
            String decryptFileDirectory = getCurrentAccountDirectory(PathType.Decryption) + "/" + UUID.randomUUID().toString();

            String decryptFileFullPath = decryptFile(path, decryptFileDirectory, name);
            if (decryptFileFullPath != null) {
                return decryptFileDirectory;
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * 外部存储（SD卡&物理存储）是否可读写
     */
    public static boolean storageIsWritable() {
        boolean readable = false;
        boolean writeable = false;
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED yields true; a read-only mount leaves writeable false, so the
        // combined result is false too.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // 外部存储可读写
            readable = true;
            writeable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // 外部存储只读
            readable = true;
            writeable = false;
        } else {
            // 外部存储不可读写
            readable = false;
            writeable = false;
        }
        return readable && writeable;
    }

    /**
     * Resolves against getExternalStorageDir, which returns the app's internal files root. It
     * returns true when the path already exists, even if it is a regular file.
     */
    public static boolean makeDirUnderExternalStorage(String relativePath) {
        String filename = combineFilePath(getExternalStorageDir(), relativePath);

        File file = new File(filename);
        // 文件存在,确认是目录文件夹
        return file.exists() || file.mkdirs();
    }

    /**
     * Pure string join; nothing is created or checked on disk.
     */
    public static String getFullPathUnderExternalStorage(String relativePath) {
        return combineFilePath(getExternalStorageDir(), relativePath);
    }

    /**
     * 合并文件路径
     *
     * @param rootPath 目录路径
     * @param path     文件路径,相对路径
     * @return 规范化的完整文件路径
     */
    public static String combineFilePath(String rootPath, String path) {
        // Both inputs must be non-empty, otherwise the result is "". Exactly one separator is kept
        // at the join: ("/a/", "/b") and ("/a", "b") both give "/a/b". Only one leading separator
        // is stripped from path, so "//b" still leaves "/a//b".
        String retPath = "";
        if (StringUtils.isEmptyOrNull(rootPath)) {
            return retPath;
        }

        if (StringUtils.isEmptyOrNull(path)) {
            return retPath;
        }

        retPath = rootPath;
        if (!rootPath.endsWith(File.separator)) {
            retPath = retPath + File.separator;
        }

        if (path.startsWith(File.separator)) {
            retPath = retPath + path.substring(1);
        } else {
            retPath = retPath + path;
        }

        return retPath;
    }

    /**
     * Despite its name, this returns the internal files root used by every path above.
     */
    public static String getExternalStorageDir() {
        return _ROOT_;
    }

    public static boolean isFileExists(String fileFullPath) {
        if (fileFullPath == null || fileFullPath.length() == 0) {
            return false;
        }

        File f = new File(fileFullPath);
        return f.exists();
    }

    /**
     * Missing files and null paths both give 0, so callers cannot tell an absent file from an
     * empty one.
     */
    public static long getFileLength(String fileFullPath) {
        if (fileFullPath == null) {
            return 0L;
        }
        File file = new File(fileFullPath);
        return file.exists() ? file.length() : 0L;
    }

    /**
     * Creates the whole chain if missing. It returns false when the path exists but is a regular
     * file, or when mkdirs fails.
     */
    public static boolean mkdirs(String dir) {
        boolean ret = true;
        File file = new File(dir);
        if (!file.exists()) {
            ret = file.mkdirs();
        } else {
            ret = file.isDirectory();
        }
        return ret;
    }

    public static boolean makeDirectoryForFullPath(String filePath) {
        return mkdirs(getDirectory(filePath));
    }

    /**
     * Returns null for null input and also for a bare name with no parent, such as "a.txt".
     */
    public static String getDirectory(String filePath) {
        if (filePath == null) {
            return null;
        }
        return new File(filePath).getParent();
    }

    /**
     * Returns null when the file does not exist, so this cannot be used to take the name out of a
     * path that has not been written yet.
     */
    public static String getName(String path) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        return new File(path).getName();
    }

    /**
     * Creates the target's parent folders, then streams in 1 KB chunks, overwriting any existing
     * file. The source stream is closed here only when the copy succeeds. Both a failed directory
     * creation and an IOException give false.
     */
    public static boolean copy(InputStream isSource, String fileTo) {
        FileOutputStream out = null;
        try {
            File file = new File(getDirectory(fileTo));
            if (file.isDirectory() || file.mkdirs()) {
                byte[] buf = new byte[1024];
                file = new File(fileTo);
                out = new FileOutputStream(file);
                int c;
                while ((c = isSource.read(buf)) != -1) {
                    out.write(buf, 0, c);
                }
                out.flush();
                out.close();
                // Closing the caller's stream here means the caller must not reuse it after a
                // successful copy.
                isSource.close();
                return true;
            }
        } catch (IOException e1) {
            Logger.error("failed to copy file to " + fileTo, e1);
        }

        return false;
    }

    /**
     * Opens the source and hands the stream to the overload above, which closes it on success; a
     * missing source returns false before any folder is made.
     */
    public static boolean copy(String fromFile, String toFile) {
        File f = new File(fromFile);
        if (!f.exists()) {
            return false;
        }
        try {
            InputStream in = new FileInputStream(f);
            return copy(in, toFile);
        } catch (IOException e1) {
            Logger.error("failed to copy file to " + toFile, e1);
            return false;
        }
    }

    /**
     * Plain File.renameTo, so moving across file systems and replacing an existing target depend
     * on the platform.
     */
    public static boolean renameTo(String from, String to) {
        File f = new File(from);
        File t = new File(to);
        return f.renameTo(t);
    }

    /**
     * An empty path counts as done (true). Files inside the account's Sticker folder are kept and
     * report false, because stickers can outlive the message that used them. Deletion itself is
     * immediate, not through the recovery callback that deleteFile uses.
     */
    public static boolean deleteFileForMessageDeleted(String filePath) {
        if (StringUtils.isEmptyOrNull(filePath)) {
            return true;
        }
        if (filePath.startsWith(getCurrentAccountDirectory(PathType.Sticker))) {
            return false;
        }
        File file = new File(filePath);
        if (file.exists()) {
            if (!file.delete()) {
                return false;
            }
        }
        return true;
    }

    //delete gif decrypt file
    public static void deleteGifDecryptFile(String path) {
        // Decrypted GIFs are expected under a "gif" subfolder of the Decryption directory; the
        // argument is the path relative to that subfolder.
        deleteFile(getCurrentAccountDirectory(FileUtils.PathType.Decryption) + "/gif/" + path );
    }

    /**
     * Deletion is deferred through fileDelete, so the file may still exist when this returns.
     */
    public static void deleteFile(String fileFullPath) {
        if (StringUtils.isEmptyOrNull(fileFullPath)) {
            return;
        }
        File file = new File(fileFullPath);
        fileDelete(file);
    }

    /**
     * Hands the path to the attachment model's recoverFileIfModified and deletes inside its
     * callback. The delete runs whatever Boolean comes back, but only once that callback fires.
     */
    private static void fileDelete(final File file) {
        if (!file.exists()) {
            return;
        }

        AppModel.getModelMgr().getAttachmentModel().recoverFileIfModified(file.getPath(), new TaskCallback<Boolean>() {
            @Override
            public void onFinished(Boolean aBoolean) {
                file.delete();
            }
        });
    }

    /**
     * Deletes children directly with File.delete, not through the attachment model, then removes
     * the directory. If listFiles returns null it returns true without deleting anything; a
     * missing directory returns false.
     */
    public static boolean forceDeleteDirectory(File directory) {
        if (directory.exists()) {
            File[] files = directory.listFiles();
            // A null list means the path could not be listed; this is reported as success, and the
            // directory itself is left in place.
            if (files == null) {
                return true;
            }
            for (int j = 0; j < files.length; j++) {
                if (files[j].isDirectory()) {
                    forceDeleteDirectory(files[j]);
                } else {
                    if (Logger.DEBUG) {
                        Logger.debug("delete file " + files[j].getAbsolutePath());
                    }
                    files[j].delete();
                }
            }
        }

        // Child delete results are ignored, so a false here is often the first sign that something
        // inside could not be removed.
        return directory.delete();
    }

    /**
     * Same walk as forceDeleteDirectory, but files go through fileDelete and its deferred
     * callback.
     */
    public static boolean deleteDirectory(File directory) {

        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files == null) {
                return true;
            }
            for (int j = 0; j < files.length; j++) {
                if (files[j].isDirectory()) {
                    deleteDirectory(files[j]);
                } else {
                    if (Logger.DEBUG) {
                        Logger.debug("delete file " + files[j].getAbsolutePath());
                    }
                    fileDelete(files[j]);
                }
            }
        }

        // If the callbacks have not yet removed the files, the directory is still non-empty and
        // this delete returns false.
        return directory.delete();
    }

    /**
     * Recursive walk that overwrites each file before removing it. An IOException on one file is
     * printed and the walk moves on to the next.
     */
    public static boolean secureeleteDirectory(File directory) {
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files == null) {
                return true;
            }
            for (int j = 0; j < files.length; j++) {
                if (files[j].isDirectory()) {
                    secureeleteDirectory(files[j]);
                } else {
                    try {
                        secureDelete(files[j]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return directory.delete();
    }

    /**
     * Opens in "rws" mode, so each write reaches the device synchronously before the file is
     * unlinked. Content is replaced in whole 64-byte blocks. A 100-byte file takes two writes of
     * 64 random bytes, 128 bytes in all; an empty file takes none.
     */
    public static void secureDelete(File file) throws IOException {
        if (file.exists()) {
            long length = file.length();
            SecureRandom random = new SecureRandom();
            RandomAccessFile out = new RandomAccessFile(file, "rws");
            out.seek(0);
            out.getFilePointer();
            int BUFF_SIZE = 64;
            byte[] buf = new byte[BUFF_SIZE];
            // overwrite the file content with random bytes once before deleting
            for (int i = 0; i < length; i += buf.length) {
                random.nextBytes(buf);
                out.write(buf);
            }
            Logger.info("delete file " + file.getAbsolutePath());
            out.close();
            file.delete();
        }

    }

    /**
     * Strips everything up to the last '/' or '\\', so "C:\\a\\b.txt" and "/a/b.txt" both give
     * "b.txt". A name with no separator comes back whole, because index -1 + 1 is 0.
     */
    public static String getFileName(String filename) {
        if (filename == null) {
            return null;
        }
        int index = indexOfLastSeparator(filename);
        return filename.substring(index + 1);
    }

    public static String getFileMime(String fileName) {
        String mime = "";
        String end = "";
        int lastDot = fileName.lastIndexOf(".");
        if (lastDot != -1) {
            end = fileName.substring(lastDot + 1).toLowerCase(Locale.getDefault());
        }

        MimeTypeMap map = MimeTypeMap.getSingleton();
        mime = map.getMimeTypeFromExtension(end);
        if (mime == null) {
            mime = SUPPLEMENT_FILE_MIMES.get(end);
        }

        return mime == null ? "*/*" : mime;
    }

    /**
     * Returns the later of the two separator positions, or -1 when neither occurs.
     */
    private static int indexOfLastSeparator(String filename) {
        if (filename == null) {
            return -1;
        }
        int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
        int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
        return Math.max(lastUnixPos, lastWindowsPos);
    }

    public static boolean isPathUnderYouduRoot(String path) {
        // A prefix test on the raw string; it does not normalise ".." segments or a sibling folder
        // whose name merely starts with FILE_ROOT.
        return !StringUtils.isEmptyOrNull(path) && path.startsWith(FILE_ROOT);
    }

    /**
     * Two-stage detection. It reads the container MIME from media metadata, and if that is empty
     * it sniffs the content with MimeUtil2's magic detector. The result is lower-cased, and it is
     * "" if both stages fail; a null path also gives "".
     */
    public static String getMimeType(String filePath) {
        if (filePath == null) {
            return "";
        }
        String type = "";
        // The retriever is always released in finally, whether or not setDataSource threw, so
        // native resources are not held after a failed probe.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            //You can get video metadata with MediaMetadataRetriever class, like this:
            retriever.setDataSource(filePath);
            type = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        } catch (Exception e) {
            // not a media file, fall back to content detection below
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Logger.error(e);
            }
        }
        //video:mp4
        if (!StringUtils.isEmptyOrNull(type)) {
            return type;
        }

        // A new MimeUtil2 with the magic detector is set up on every call; an exception here is
        // logged and leaves type as the empty string from the failed media probe.
        try {
            MimeUtil2 mimeUtil = new MimeUtil2();
            mimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
            Collection mimeTypes = mimeUtil.getMimeTypes(filePath);
            type = MimeUtil2.getMostSpecificMimeType(mimeTypes).toString();
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        return type.toLowerCase(Locale.getDefault());
    }

    /**
     * A lower-case ".gif" suffix short-circuits. Otherwise it falls back to content detection,
     * which also answers true for any type beginning with "video", so video files pass this check.
     */
    public static boolean isGif(String path) {
        if (path.endsWith(".gif")) {
            return true;
        }

        String type = getMimeType(path);
        return type != null && (MIME_TYPE_GIF.equals(type) || type.startsWith("video"));
    }

    /**
     * Same shape as isGif but accepts only "image/png"; the suffix test is case-sensitive, so
     * ".PNG" goes through content detection.
     */
    public static boolean isPng(String path) {
        if (path.endsWith(".png")) {
            return true;
        }

        String type = getMimeType(path);
        return type != null && MIME_TYPE_PNG.equals(type);
    }

    /**
     * Keeps the dot and only the last extension: "a.tar.gz" gives ".gz", and "a" gives "".
     */
    public static String getSuffix(String fileName) {
        if (fileName == null) {
            return "";
        }

        int lastDot = fileName.lastIndexOf(".");
        if (lastDot != -1) {
            return fileName.substring(lastDot);
        }

        return "";
    }

    /**
     * Reads name, modification time and length from the File at call time and formats them with
     * the overload below.
     */
    public static String fileBrowserString(File file) {
        return fileBrowserString(file.getName(), file.lastModified(), file.length());
    }

    /**
     * Formats as extension, size and time separated by four spaces; "doc.pdf" starts with "pdf
     * ", while a name with no extension starts straight with the size. The length is narrowed to
     * int before Utils.toMbOrKb formats it.
     */
    public static String fileBrowserString(String name, long lastModified, long length) {
        String suffix = getSuffix(name);
        if (suffix.length() > 0) {
            suffix = suffix.substring(1) + "    ";
        }
        return suffix + Utils.toMbOrKb((int) length) + "    " + im.xinda.youdu.sdk.utils.TimeUtils.getNormalTimeString(lastModified);
    }

    /**
     * Size, name and time joined by " · "; the separator after the size is added only when the
     * size text is non-empty.
     */
    public static String fileBrowserString2(String name, long lastModified, long length) {
        String suffix = Utils.toMbOrKb((int) length);
        if (suffix.length() > 0) {
            suffix = suffix + " · ";
        }
        return suffix + name + " · " + im.xinda.youdu.sdk.utils.TimeUtils.getNormalTimeString(lastModified);
    }

    /**
     * Uses binary units. 1536 bytes gives "1.5 KB". 150 MB gives "150 MB", because values above
     * 100 drop the decimal. 512 gives "512 B". GB always keeps one decimal, and String.format
     * follows the default locale's decimal mark.
     */
    public static String getFileSizeText(long fileSize) {
        if (fileSize >= 1073741824) {
            return String.format("%.1f GB", (float) fileSize / (float) 1073741824);
        }
        if (fileSize >= 1048576) {
            float mb = (float) ((float) fileSize / (float) 1048576);
            return String.format(mb > 100 ? "%.0f MB" : "%.1f MB", mb);
        }
        if (fileSize >= 1024) {
            float kb = (float) ((float) fileSize / (float) 1024);
            return String.format(kb > 100 ? "%.0f KB" : "%.1f KB", kb);
        } else {
            return String.format("%d B", fileSize);
        }
    }

    /**
     * Returns null for a null or missing file. Each line is re-terminated with '\n', so CRLF files
     * come back with LF and a last line without a newline gains one. On a read error the text read
     * so far is returned.
     */
    public static String getFileContent(File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        StringBuilder fileContent = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = reader.readLine()) != null) {
                fileContent.append(line).append('\n');
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.error(e);
                }
            }
        }
        return fileContent.toString();
    }

    /**
     * Delegates to CipherHttp.FileId only when the path exists; null and missing paths give null.
     */
    public static String countFileId(String path) {
        if (isFileExists(path)) {
            return CipherHttp.FileId(path);
        }
        return null;
    }

    /**
     * Same check as isFileExists: null or empty gives false, otherwise File.exists.
     */
    public static boolean pathIsOK(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }

        File f = new File(path);
        return f.exists();
    }

    // 文件转byte,可以处理所有类型文件
    public static byte[] readFileByBytes(String path) throws IOException {
        // Unlike most helpers here it throws instead of returning null: FileNotFoundException for
        // a missing path and any IOException from reading.
        byte[] buffer = null;
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }

        BufferedInputStream in = null;
        // Presized to the file length so the buffer normally does not grow while reading.
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            short bufSize = 1024;
            byte[] buffer1 = new byte[bufSize];
            int len1;
            while (-1 != (len1 = in.read(buffer1, 0, bufSize))) {
                out.write(buffer1, 0, len1);
            }
            buffer = out.toByteArray();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            out.close();
        }
        return buffer;
    }

    /**
     * Returns a new empty folder tmp/message_zip/<uuid> for the current account.
     */
    public static String createNewPathForMessageInfo() {
        String tmpFilesPath = combineFilePath(getTmpPath(), MESSAGE_ZIP_PATH);
        File tmpFileNameDir = new File(tmpFilesPath);
        // An existing message_zip folder is emptied through deleteDirectory, which also tries to
        // remove the folder itself; mkdirs on the UUID path below recreates any missing parents.
        if (tmpFileNameDir.exists()) {
            deleteDirectory(tmpFileNameDir);
        } else {
            mkdirs(tmpFileNameDir.getPath());
        }
        String zipPath = combineFilePath(tmpFileNameDir.getPath(), UUID.randomUUID().toString());
        mkdirs(zipPath);
        return zipPath;
    }

    /**
     * Overwrites the whole file with the text in the platform default charset. createNewFile does
     * not make parent folders, so the parent must already exist; any exception is logged and gives
     * false.
     */
    public static boolean writeStringToFile(String info, String toPath) {
        try {
            File toFile = new File(toPath);
            if (!toFile.exists())
                toFile.createNewFile();

            // FileOutputStream without the append flag truncates the file, so the earlier
            // createNewFile only matters when the file is absent.
            OutputStreamWriter or = new OutputStreamWriter(new FileOutputStream(toFile));
            BufferedWriter bw = new BufferedWriter(or);
            bw.write(info);
            bw.flush();
            or.close();
            bw.close();
            return true;
        } catch (Exception e) {
            Logger.error(e);
        }

        return false;
    }

    /**
     * Zips srcFile into destFile. Entries are relative to srcFile itself, so a folder "logs"
     * holding a.txt and sub/b.txt yields "a.txt", "sub/" and "sub/b.txt", with no "logs/" prefix.
     * Errors are logged, not thrown.
     */
    public static void ZipFolder(File srcFile, File destFile) {
        try {
            ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(destFile));
            // zip=false at the top level is what suppresses a folder entry for srcFile and drops
            // its name from the entry paths.
            ZipFiles(srcFile.getParent() + File.separator, srcFile.getName(), zipOutputStream, false);
            zipOutputStream.finish();
            zipOutputStream.close();
        } catch (FileNotFoundException e) {
            Logger.error(e);
        } catch (IOException e) {
            Logger.error(e);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Clears statistics for every account at once, plus the multipart cache; each log line is
     * written only when that tree's delete reported success.
     */
    public static void clearAnalytics() {
        File sasticksFile = new File(APP_ROOT + "/stastics");
        if (deleteDirectory(sasticksFile)) {
            Logger.info("remove all statics file");
        }

        File multipartsFile = new File(APP_ROOT + "/cache/multipart");
        if (deleteDirectory(multipartsFile)) {
            Logger.info("remove all multipart file");
        }
    }

    /**
     * Recursive worker. folderPath + filePath is the disk location, and filePath is the entry
     * name. The zip flag is false only for the top call and true for every nested one, which
     * controls whether a folder gets its own entry and whether its name becomes part of the
     * children's entry paths.
     */
    private static void ZipFiles(String folderPath, String filePath, ZipOutputStream zipOutputSteam, boolean zip)
            throws Exception {
        if (zipOutputSteam == null) {
            return;
        }
        File file = new File(folderPath + filePath);
        // Files are streamed through a 1 MB buffer into one entry each; the input stream is closed
        // by try-with-resources even if writing fails.
        if (file.isFile()) {
            ZipEntry zipEntry = new ZipEntry(filePath);
            try (FileInputStream inputStream = new FileInputStream(file)) {
                zipOutputSteam.putNextEntry(zipEntry);
                int len;
                byte[] buffer = new byte[1024 * 1024];
                while ((len = inputStream.read(buffer)) != -1) {
                    zipOutputSteam.write(buffer, 0, len);
                }
                zipOutputSteam.closeEntry();
            }
        } else {
            // An unlistable folder gets no children; at the top level it gets no entry at all.
            String fileList[] = file.list();
            // 写入文件夹条目
            if (zip && fileList != null && fileList.length >= 0) {
                // Explicit folder entries make empty subfolders survive in the archive.
                ZipEntry zipEntry = new ZipEntry(filePath + File.separator);
                zipOutputSteam.putNextEntry(zipEntry);
                zipOutputSteam.closeEntry();
            }

            if (fileList == null) {
                return;
            }

            // 如果有子文件遍历子文件
            for (int i = 0; i < fileList.length; i++) {
                // Top level: the disk base advances into the folder and children are named bare.
                // Nested levels: the base stays fixed and the entry name grows, e.g. "sub" then
                // "sub/b.txt".
                ZipFiles(folderPath + (zip ? "" : filePath + "/"), zip ? (filePath + "/" + fileList[i])
                        : fileList[i], zipOutputSteam, true);
            }
        }
    }

    /**
     * GZIP 压缩文件
     *
     * @throws IOException
     */
    public static void compressGZIP(File in, File out) throws IOException {
        // Compresses one file; try-with-resources closes the GZIP stream, which writes the
        // trailer, so out is a complete archive only after this returns normally.
        try (GZIPOutputStream gzip = new GZIPOutputStream(new FileOutputStream(out));
             FileInputStream fileInputStream = new FileInputStream(in);) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fileInputStream.read(buffer)) != -1) {
                gzip.write(buffer, 0, len);
            }
        }
    }

    /**
     * GZIP 解压缩
     */
    public static void decompressGzip(File in, File out) throws IOException {
        // Inflates one GZIP file into out, overwriting it. A corrupt or non-GZIP input throws
        // IOException, possibly after part of out has been written.
        try (GZIPInputStream gzipInputStream = new GZIPInputStream(new FileInputStream(in));
             FileOutputStream fileOutputStream = new FileOutputStream(out);) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = gzipInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, len);
            }
        }
    }
}
