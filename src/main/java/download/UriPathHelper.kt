/*
 * Turns a content or file Uri into a path on disk, copying content into a temporary cache file
 * when needed.
 */
package download

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File

class UriPathHelper {

    /**
     * A readable file path for a picked or captured image: a file URI's own path, otherwise its
     * content copied into the cache folder. Null when the content can't be read.
     */
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        return try {
            val extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(context.contentResolver.getType(uri)) ?: "jpg"
            val input = context.contentResolver.openInputStream(uri) ?: return null
            // Each call makes a new uniquely named file; nothing here deletes it.
            val file = File.createTempFile("picked_", ".$extension", context.cacheDir)
            input.use {
                file.outputStream().use { out -> input.copyTo(out) }
            }
            file.absolutePath
        } catch (e: Exception) {
            null
        }
    }
}
