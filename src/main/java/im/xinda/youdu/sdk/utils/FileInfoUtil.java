/*
 * Resolves a Uri from a file picker to a local file path that the caller can read. getPath handles
 * file and content schemes. For content Uris, resolvePath maps known document providers to
 * MediaStore queries through queryData. Only a readable result is returned; otherwise copyToCache
 * streams the content into a new folder under the cache directory, named with displayName or the
 * last path segment. Each step that can fail returns null rather than throwing, and copy failures
 * are logged.
 */
package im.xinda.youdu.sdk.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import im.xinda.youdu.sdk.lib.log.Logger;

/**
 * Turns a Uri returned by a file picker into a readable file path.
 */
public class FileInfoUtil {

    /**
     * The subfolder of the cache directory that holds copied picks.
     */
    private static final String PICKED_DIR = "picked";

    /**
     * The file system path behind the uri; when the provider does not expose one the content
     * is copied into the app's cache and that copy's path is returned. Null when nothing can be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri without a scheme is treated like a file Uri, and its path is returned unchecked.
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        // Schemes other than file and content, such as http, give null.
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return null;
        }
        String path = null;
        try {
            // Resolving only looks for a path. Any exception falls through to the copy below
            // instead of failing the pick.
            path = resolvePath(context, uri);
        } catch (Exception e) {
            Logger.warn("FileInfoUtil: " + e);
        }
        // A path the app cannot read, for example because of storage permissions, is treated like
        // no path, and the content is copied instead.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    private static String resolvePath(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String authority = uri.getAuthority();
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.externalstorage.documents".equals(authority)) {
                // The document id is "volume:relative path". Only the "primary" volume is mapped,
                // so "primary:Download/a.pdf" becomes the external storage directory +
                // "/Download/a.pdf". Other volumes return null and are then copied.
                String[] split = docId.split(":", 2);
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            }
            if ("com.android.providers.downloads.documents".equals(authority)) {
                // An id like "raw:/storage/x.pdf" already holds the path after its four-character
                // prefix.
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return queryData(context, contentUri, null, null);
                } catch (Exception e) {
                    return null;
                }
            }
            if ("com.android.providers.media.documents".equals(authority)) {
                // An id like "image:42" selects the images table and row _ID 42. Any other type
                // uses the general files table.
                String[] split = docId.split(":", 2);
                if (split.length < 2) {
                    return null;
                }
                Uri contentUri;
                switch (split[0]) {
                    case "image":
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "video":
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "audio":
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        break;
                    default:
                        contentUri = MediaStore.Files.getContentUri("external");
                        break;
                }
                return queryData(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
            return null;
        }
        // A content Uri that is not a document Uri is queried directly for its data column.
        return queryData(context, uri, null, null);
    }

    /**
     * Returns the first row's data column value, or null when there is no row or no such column,
     * or when the query throws.
     */
    private static String queryData(Context context, Uri uri, String selection, String[] args) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // providers without a _data column
        }
        return null;
    }

    /**
     * The provider's display name for the Uri, or null when it has none or the query fails.
     */
    private static String displayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = displayName(context, uri);
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "file";
        }
        // Path separators are replaced so the name cannot point outside the new folder. For
        // example, "a/b.txt" is saved as "a_b.txt".
        name = name.replace('/', '_').replace('\\', '_');
        // one folder per pick keeps the original name without clashes
        File dir = new File(new File(context.getCacheDir(), PICKED_DIR), String.valueOf(System.nanoTime()));
        // mkdirs() returns false when the folder could not be created, and also when it already
        // exists; both cases stop the copy.
        if (!dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[64 * 1024];
            int n;
            // read() returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            Logger.error("FileInfoUtil: can not copy " + uri, e);
            // Removes the partial file and then its folder, so a failed copy leaves no file
            // behind.
            file.delete();
            dir.delete();
            return null;
        }
        return file.getAbsolutePath();
    }
}
