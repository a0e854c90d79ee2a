/*
 * When a package is replaced on a rooted device, restarts it if its package name appears among the
 * configured update entries.
 */
package tv.ralsatix.watchdog.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import timber.log.Timber
import tv.ralsatix.watchdog.utils.Utils

class UpdatedAppReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_PACKAGE_REPLACED) {
            Timber.d("package replaced: %s", intent.data.toString())
            val appConfig = Utils.getAppConfig(context)

            // on rooted devices, start the replaced app if it is listed in the update data
            if(appConfig != null && appConfig.isRootedDevice) {
                appConfig.updateData.forEach { data ->
                    val dataString = intent.dataString
                    // The data string is a package: URI, so a substring check finds the name; each
                    // matching entry triggers its own startApp call.
                    if (dataString != null && dataString.contains(data.packageName)) {
                        Utils.startApp(data.packageName)
                    }
                }
            }
        }
    }
}
