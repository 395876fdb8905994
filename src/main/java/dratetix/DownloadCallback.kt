/*
 * Receives a download's result: true with the copied file's path, or false with null.
 */
package dratetix

/**
 * Download callback.
 *
 */
interface DownloadCallback {
    fun onComplete(success: Boolean, filePath: String?)
}
