/*
 * Holds shared file names, default intervals and the fixed interval options for the watchdog and
 * update checks, each option being a display title plus milliseconds.
 */
package tv.ralsatix.watchdog.constants

import tv.ralsatix.watchdog.entities.IntervalSpinnerValue

object Constants {
    const val RALSATIX_FOLDER: String = "ralsatix"
    const val CONFIG_FILE_NAME = "config.json"
    const val HEARTBEAT_FILE_NAME = "heartbeat.log"

    const val WATCHDOG_DEFAULT_INTERVAL = 60000L // 1 minute
    /**
     * Each default constant is also the first list entry, so the default always matches a
     * selectable option; for example 300000 ms is 5 × 60 × 1000.
     */
    private val WATCHDOG_INTERVALS = listOf(
        IntervalSpinnerValue(displayTitle = "1 min", intervalMilliSeconds = WATCHDOG_DEFAULT_INTERVAL),
        IntervalSpinnerValue(displayTitle = "5 mins", intervalMilliSeconds = 300000L),
        IntervalSpinnerValue(displayTitle = "10 mins", intervalMilliSeconds = 600000L),
        IntervalSpinnerValue(displayTitle = "30 mins", intervalMilliSeconds = 1800000L),
        IntervalSpinnerValue(displayTitle = "60 mins", intervalMilliSeconds = 3600000L),
    )

    const val UPDATING_DEFAULT_INTERVAL = 21600000L // 6 hours
    /**
     * 21600000 ms is 6 × 3600 × 1000; 43200000 and 86400000 give 12 and 24 hours.
     */
    private val UPDATING_INTERVALS = listOf(
        IntervalSpinnerValue(displayTitle = "6 h", intervalMilliSeconds = UPDATING_DEFAULT_INTERVAL),
        IntervalSpinnerValue(displayTitle = "12 hours", intervalMilliSeconds = 43200000),
        IntervalSpinnerValue(displayTitle = "24 hours", intervalMilliSeconds = 86400000L),
    )

    /**
     * These return the private lists typed as read-only List.
     */
    fun getWATCHDOG_INTERVALS() = WATCHDOG_INTERVALS
    fun getUPDATING_INTERVALS() = UPDATING_INTERVALS
}
