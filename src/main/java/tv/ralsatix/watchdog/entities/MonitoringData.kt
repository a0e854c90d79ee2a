/*
 * Names a package to monitor plus an optional heartbeat file path.
 */
package tv.ralsatix.watchdog.entities

data class MonitoringData(
    val packageName: String,
    val heartbeatFilePath: String?,
)
