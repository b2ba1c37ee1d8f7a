/*
 * Stand-in for androidx.core's FileProvider (androidx is not served here): shares files under
 * the app's files and cache dirs as content://<authority>/<root>/<relative path>, read only.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.path.orEmpty().substringAfterLast('.'))
            ?: "application/octet-stream"

    /**
     * This stub always opens the file read-only and ignores mode; androidx's FileProvider opens
     * the file with the mode asked for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(context!!, uri), ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * This stub ignores projection and always answers both name and size; androidx's returns only
     * the requested columns.
     */
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        val file = fileFor(context!!, uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .apply { addRow(arrayOf<Any>(file.name, file.length())) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external updates")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        if (fileFor(context!!, uri).delete()) 1 else 0

    companion object {
        /**
         * Roots are fixed to files and cache here, while androidx reads them from the provider's
         * XML paths meta-data.
         */
        private fun roots(context: Context) = mapOf("files" to context.filesDir, "cache" to context.cacheDir)

        private fun fileFor(context: Context, uri: Uri): File {
            val segments = uri.pathSegments
            val root = roots(context)[segments.firstOrNull()]
                ?: throw IllegalArgumentException("Unable to find configured root for $uri")
            val file = File(root, segments.drop(1).joinToString("/")).canonicalFile
            require(file.path.startsWith(root.canonicalPath + "/")) { "Resolved path jumped beyond configured root" }
            return file
        }

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            requireNotNull(context.packageManager.resolveContentProvider(authority, 0)) {
                "Couldn't find meta-data for provider with authority $authority"
            }
            val path = file.canonicalPath
            for ((name, dir) in roots(context)) {
                val root = dir.canonicalPath
                if (path.startsWith("$root/")) {
                    return Uri.Builder().scheme("content").authority(authority).appendPath(name)
                        .appendEncodedPath(Uri.encode(path.substring(root.length + 1), "/")).build()
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }
    }
}
