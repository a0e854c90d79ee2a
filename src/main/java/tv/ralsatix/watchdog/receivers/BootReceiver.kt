/*
 * Reacts to boot broadcasts by making sure an app configuration exists, planting debug and file
 * logging trees when the config asks for debug, and scheduling the two repeating services. A
 * missing configuration is replaced by AppConfig.getDefault and read back, so later steps see what
 * was stored. Only the three boot actions start the monitoring and app updater services. Their
 * intervals come from the configuration or, failing that, from the Constants defaults.
 */
package tv.ralsatix.watchdog.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import timber.log.Timber
import tv.ralsatix.watchdog.constants.Constants
import tv.ralsatix.watchdog.entities.AppConfig
import tv.ralsatix.watchdog.utils.FileLoggingTree
import tv.ralsatix.watchdog.utils.Utils

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        var config = Utils.getAppConfig(context)
        if (config == null) {
            Utils.saveConfig(AppConfig.getDefault(context), context)
            config = Utils.getAppConfig(context)
        }

        // enable file logging in debug mode, once per process
        if (config != null && config.isDebug && Timber.treeCount() == 0) {
            Timber.plant(Timber.DebugTree(), FileLoggingTree(context))
        }

        Timber.d("onReceive device booted with action %s", intent.action)
        // start app restart service on boot
        if (intent.action == "android.intent.action.BOOT_COMPLETED" || intent.action == "android.intent.action.REBOOT" || intent.action == "android.intent.action.LOCKED_BOOT_COMPLETED") {
            Timber.d("booting completed... start services")
            // Read again so the value written above is used; if it is still null, both intervals
            // fall back to the Constants defaults.
            config = Utils.getAppConfig(context)
            val sleepTimeOsRestart = config?.watchdogInterval ?: Constants.WATCHDOG_DEFAULT_INTERVAL
            Utils.startRepeatingMonitoringService(context, sleepTimeOsRestart)

            // start app updater service on boot
            val sleepTimeAppUpdater = config?.updatingInterval ?: Constants.UPDATING_DEFAULT_INTERVAL
            Utils.startRepeatingAppUpdaterService(context, sleepTimeAppUpdater)
        }

    }
}
