/*
 * Helpers for a file browser: list a directory's visible entries, guess a MIME type from a path,
 * and open a file in another app through a content URI from this package's FileProvider.
 */
package im.xinda.youdu.sdk.utils

import android.content.Intent
import android.os.Environment
import android.webkit.MimeTypeMap

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import im.xinda.youdu.sdk.lib.utils.PackageUtils

import java.io.File

fun getMimeType(
        url: String
): String {
    val extension = MimeTypeMap.getFileExtensionFromUrl(url)
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "text/plain"
}

fun getFilesList(
        selectedItem: File
): List<File> {
    // A null from listFiles, as for an unreadable path or a non-directory, becomes an empty list.
    val filterHiddenFile: List<File> = selectedItem.listFiles()?.filter { !it.isHidden }.orEmpty()
    // At the external storage root no parent entry is added, so navigation cannot go above it.
    return if (selectedItem == Environment.getExternalStorageDirectory())
        (filterHiddenFile)
    else
        // the parent directory comes first so it can be used to navigate up
        (listOf(selectedItem.parentFile) + filterHiddenFile)
}

fun openFile(
        activity: AppCompatActivity,
        selectedItem: File
) {
    val uri =
        FileProvider.getUriForFile(
            activity.applicationContext,
            PackageUtils.getPackageName(activity) + ".provider",
            selectedItem
        )

    // A missing or unknown extension falls back to text/plain.
    val extension = getMimeType(uri.toString())
    val intent = Intent(Intent.ACTION_VIEW)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.setDataAndType(uri, extension)
    activity.startActivity(intent)
}
