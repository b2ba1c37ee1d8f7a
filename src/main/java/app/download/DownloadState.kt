/*
 * Holds one transfer's id, outcome flags, byte counts, file path, status and error text; every
 * field defaults to zero, false or empty.
 */
package app.download

internal data class DownloadState(
    val transferId: Long = 0L,
    val running: Boolean = false,
    val completed: Boolean = false,
    val cancelled: Boolean = false,
    val failed: Boolean = false,
    val receivedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val fileSize: Long = 0L,
    val path: String = "",
    val status: String = "",
    val error: String = "",
)
