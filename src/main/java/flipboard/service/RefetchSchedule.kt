/*
 * Sealed base class that privately stores whether a refetch should be scheduled.
 */
package flipboard.service

sealed class RefetchSchedule(private val shouldScheduleRefetch: Boolean) {
}
