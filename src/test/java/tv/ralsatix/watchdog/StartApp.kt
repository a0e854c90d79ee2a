package tv.ralsatix.watchdog

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.ralsatix.watchdog.ui.activities.MainActivity

/**
 * The start, with Robolectric as the phone: `mvn -q test -Dtest=StartApp` (left out of the test run).
 * Does what Android does when the device boots and the user opens the app with all-files access
 * granted, then prints what the main screen shows and the alarms that are scheduled.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        setStorageAccess(true)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        println("== Main screen")
        for (id in listOf(R.id.txtConfigFileStatus, R.id.txtConfigFileLocation, R.id.txtConfigFileContent)) {
            val view = activity.findViewById<TextView>(id)!!
            if (view.isShown) println(view.text)
        }
        println("== Scheduled alarms")
        scheduledAlarms().forEach { (service, alarm) ->
            println("$service: request code ${alarm.first}, every ${alarm.second} ms")
        }
    }
}
