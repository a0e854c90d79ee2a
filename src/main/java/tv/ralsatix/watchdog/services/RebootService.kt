/*
 * Reboots the device through Utils on each received intent, using the stored config's root and su
 * flags; nothing happens when no config exists.
 */
package tv.ralsatix.watchdog.services

import android.app.IntentService
import android.content.Intent
import timber.log.Timber
import tv.ralsatix.watchdog.utils.Utils

class RebootService : IntentService("RebootService") {

    override fun onHandleIntent(intent: Intent?) {
        Timber.d("Received Intent for rebooting device")
        val config = Utils.getAppConfig(this)
        if (config != null) {
            Utils.rebootDevice(this, config.isRootedDevice, config.deviceRequiresExplicitSuCommandParam, RebootService::class.java)
        }
    }
}
