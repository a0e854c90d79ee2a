/*
 * Pairs a displayed label with its interval in milliseconds.
 */
package tv.ralsatix.watchdog.entities

data class IntervalSpinnerValue(
    val displayTitle: String,
    val intervalMilliSeconds: Long
)
