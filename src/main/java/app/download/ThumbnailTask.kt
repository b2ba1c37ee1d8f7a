package app.download

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.provider.MediaStore
import com.mratom.relaxation.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream

/** Answers a small JPEG of a frame of the video at path, or null when no frame can be read. */
internal class ThumbnailTask(
    private val activity: MainActivity,
    private val path: String,
    private val result: MethodChannel.Result,
) : Runnable {
    override fun run() {
        val bytes = runCatching {
            @Suppress("DEPRECATION")
            val frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
            frame?.let {
                ByteArrayOutputStream().also { out -> it.compress(Bitmap.CompressFormat.JPEG, 80, out) }
                    .toByteArray()
            }
        }.getOrNull()
        activity.mainHandler.post { result.success(bytes) }
    }
}
