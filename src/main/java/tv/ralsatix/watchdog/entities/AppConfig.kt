/*
 * Configuration model combining the apps to update, the apps to monitor and the watchdog settings,
 * with defaults for every field except the version and the two lists. getDefault builds a starter
 * configuration that updates and monitors the same single package.
 */
package tv.ralsatix.watchdog.entities

import android.content.Context

import tv.ralsatix.watchdog.constants.Constants
import tv.ralsatix.watchdog.utils.Utils

/**
 * Both intervals are in milliseconds, matching the Constants lists, while the heartbeat limits are
 * in minutes.
 */
data class AppConfig(
    val configVersion: Int,
    val updateData: List<UpdateData>,
    val monitoringData: List<MonitoringData>,
    val isDebug: Boolean = false,
    val isRootedDevice: Boolean = true,
    val heartbeatCheck: Boolean = true,
    val heartbeatRebootOs: Boolean = true,
    val heartbeatMaxAgeMinutes: Int = 10,
    val heartbeatMinUptimeMinutes: Int = 5,
    val watchdogInterval: Long = Constants.WATCHDOG_DEFAULT_INTERVAL,
    val updatingInterval: Long = Constants.UPDATING_DEFAULT_INTERVAL,
    val deviceRequiresExplicitSuCommandParam: Boolean = true,
    val installationMethod: InstallationMethod = InstallationMethod.Command,
) {
    companion object {
        /**
         * Only configVersion and the two lists are set, so every other field keeps its default,
         * such as a 60000 ms watchdogInterval and Command installation.
         */
        fun getDefault(context: Context) = AppConfig(
            configVersion = 1,
            updateData = listOf(
                UpdateData(
                    checkVersionUrl = "https://start.example/app/android/version.json",
                    packageName = "tv.ralsatix.player",
                ),
            ),
            monitoringData = listOf(
                MonitoringData(
                    packageName = "tv.ralsatix.player",
                    heartbeatFilePath = Utils.getHeartbeatFilePath(),
                ),
            ),
        )
    }
}
