/*
 * Wraps a byte array with a refetch flag that is handed to RefetchSchedule.
 */
package flipboard.service

open class FileBytesSource(private val fileBytes: ByteArray, shouldScheduleRefetch: Boolean) :
    RefetchSchedule(shouldScheduleRefetch) {
    fun getFileBytes(): ByteArray {
        return fileBytes
    }
}
