/*
 * Opens MainActivity under Robolectric with all-files access granted or refused, and checks what
 * it shows and schedules. Without access it requests the all-files settings screen for a result;
 * when that comes back cancelled, it shows the error view and schedules nothing. With access it
 * writes and shows the default config and schedules both alarms. The last test checks that
 * returning from SettingsActivity reads the config from storage again.
 */
package tv.ralsatix.watchdog.ui

import android.app.Activity
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import tv.ralsatix.watchdog.R
import tv.ralsatix.watchdog.app
import tv.ralsatix.watchdog.entities.AppConfig
import tv.ralsatix.watchdog.scheduledAlarms
import tv.ralsatix.watchdog.setStorageAccess
import tv.ralsatix.watchdog.storeConfig
import tv.ralsatix.watchdog.ui.activities.MainActivity
import tv.ralsatix.watchdog.ui.activities.SettingsActivity
import tv.ralsatix.watchdog.utils.Utils

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun MainActivity.visibility(id: Int) = findViewById<View>(id)!!.visibility

    @Test
    fun withoutStorageAccessOpensTheSettingsScreenThenShowsTheErrorView() {
        setStorageAccess(false)
        // setup runs create, start and resume, and the permission request is made during these
        // steps.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.intent.action)

        // A cancelled result while access is still refused leads to the error view.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)

        assertEquals(View.VISIBLE, activity.visibility(R.id.storageErrorContainer))
        assertEquals(View.GONE, activity.visibility(R.id.mainContainer))
        assertEquals(activity.getString(R.string.permission_dialog_error_message), activity.text(R.id.txtConfigFileLocation))
        assertEquals(emptyMap<String, Pair<Int, Long>>(), scheduledAlarms())

        // The button repeats the same permission request.
        activity.findViewById<View>(R.id.btnRequestPermissions)!!.performClick()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun withStorageAccessWritesTheDefaultConfigShowsItAndSchedulesBothAlarms() {
        setStorageAccess(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val config = Utils.getAppConfig(app)
        assertEquals(AppConfig.getDefault(app), config)
        assertEquals(View.VISIBLE, activity.visibility(R.id.mainContainer))
        assertEquals(Utils.getPrettyPrintTextFromObject(config), activity.text(R.id.txtConfigFileContent))
        // The defaults are MonitoringService every 60000 ms (1 minute) with request code 89 and
        // UpdateService every 21600000 ms (6 hours) with request code 90.
        assertEquals(mapOf(
            ".services.MonitoringService" to (89 to 60000L),
            ".services.UpdateService" to (90 to 21600000L),
        ), scheduledAlarms())
    }

    @Test
    fun settingsMenuOpensTheSettingsScreenAndTheConfigIsReadAgainOnReturn() {
        setStorageAccess(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_settings))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, request.intent.component!!.className)

        val changed = AppConfig.getDefault(app).copy(isDebug = true, watchdogInterval = 300000L)
        // The config changes in storage while the settings screen is open, and even a cancelled
        // result makes the screen show the new content.
        storeConfig(changed)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(Utils.getPrettyPrintTextFromObject(changed), activity.text(R.id.txtConfigFileContent))
    }
}
