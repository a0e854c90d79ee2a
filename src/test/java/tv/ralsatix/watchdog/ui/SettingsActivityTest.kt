/*
 * Opens SettingsActivity on a stored config and checks the form both ways: each view shows the
 * stored value, and saving turns the edited form back into the stored config. Package names are
 * edited as a suffix after tv.ralsatix., and intervals are chosen from spinners of labelled
 * millisecond values. The tests therefore pin which spinner position maps to which value. Leaving
 * through Up must not save.
 */
package tv.ralsatix.watchdog.ui

import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import tv.ralsatix.watchdog.R
import tv.ralsatix.watchdog.app
import tv.ralsatix.watchdog.entities.AppConfig
import tv.ralsatix.watchdog.entities.InstallationMethod
import tv.ralsatix.watchdog.entities.IntervalSpinnerValue
import tv.ralsatix.watchdog.entities.MonitoringData
import tv.ralsatix.watchdog.entities.UpdateData
import tv.ralsatix.watchdog.storeConfig
import tv.ralsatix.watchdog.ui.activities.SettingsActivity
import tv.ralsatix.watchdog.utils.Utils

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * isRootedDevice, heartbeat min uptime and the explicit su flag are left to AppConfig's own
     * defaults, which the form shows as true, 5 and true.
     */
    private val stored = AppConfig(
        configVersion = 1,
        updateData = listOf(UpdateData("http://127.0.0.1:8080/version.json", "tv.ralsatix.player")),
        monitoringData = listOf(MonitoringData("tv.ralsatix.player", Utils.getHeartbeatFilePath())),
        isDebug = true,
        heartbeatRebootOs = false,
        heartbeatMaxAgeMinutes = 30,
        watchdogInterval = 300000L,
        updatingInterval = 43200000L,
        installationMethod = InstallationMethod.PackageInstaller,
    )

    private lateinit var activity: SettingsActivity

    @Before
    fun openSettings() {
        storeConfig(stored)
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun edit(id: Int) = activity.findViewById<EditText>(id)!!
    private fun spinner(id: Int) = activity.findViewById<Spinner>(id)!!
    private fun switch(id: Int) = activity.findViewById<Switch>(id)!!

    @Test
    fun formShowsTheStoredConfig() {
        // The form shows only the part of the package name after tv.ralsatix.
        assertEquals("player", edit(R.id.edtPackageNameSuffix).text.toString())
        assertEquals("http://127.0.0.1:8080/version.json", edit(R.id.edtAutoUpdaterConfigUrl).text.toString())
        // 300000 ms is labelled 5 mins and 43200000 ms is labelled 12 hours.
        assertEquals(IntervalSpinnerValue("5 mins", 300000L), spinner(R.id.spinnerWatchdogInterval).selectedItem)
        assertEquals(IntervalSpinnerValue("12 hours", 43200000L), spinner(R.id.spinnerUpdatingInterval).selectedItem)
        assertEquals("12 hours", edit(R.id.edtUpdatingInterval).text.toString())
        assertEquals(30, spinner(R.id.spinnerHeartbeataMaxAge).selectedItem)
        assertEquals(5, spinner(R.id.spinnerHeartbeatMinUptime).selectedItem)
        assertEquals("packageInstaller", spinner(R.id.spinnerInstallationMethod).selectedItem)
        // The order is debug, rooted, heartbeat, heartbeat reboot, explicit su.
        assertEquals(listOf(true, true, true, false, true), listOf(R.id.switchDebug, R.id.switchRooted,
            R.id.switchHeartbeat, R.id.switchHeartbeatReboot, R.id.switchExplicitSuCommand).map { switch(it).isChecked })
    }

    @Test
    fun saveWritesTheFormAndCloses() {
        edit(R.id.edtPackageNameSuffix).setText("kiosk")
        edit(R.id.edtAutoUpdaterConfigUrl).setText("http://127.0.0.1:9090/kiosk.json")
        // Position 0 of the watchdog spinner is 60000 ms, and position 3 of the updating spinner
        // is 86400000 ms (24 hours).
        spinner(R.id.spinnerWatchdogInterval).setSelection(0)
        spinner(R.id.spinnerUpdatingInterval).setSelection(3)
        // Installation method position 0 is Command, and min uptime position 1 is 10 minutes.
        spinner(R.id.spinnerInstallationMethod).setSelection(0)
        spinner(R.id.spinnerHeartbeatMinUptime).setSelection(1)
        switch(R.id.switchRooted).isChecked = false

        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_save))

        // The new suffix renames the package in both the update and the monitoring entries, while
        // the heartbeat path stays Utils.getHeartbeatFilePath().
        assertEquals(stored.copy(
            updateData = listOf(UpdateData("http://127.0.0.1:9090/kiosk.json", "tv.ralsatix.kiosk")),
            monitoringData = listOf(MonitoringData("tv.ralsatix.kiosk", Utils.getHeartbeatFilePath())),
            isRootedDevice = false,
            heartbeatMinUptimeMinutes = 10,
            watchdogInterval = 60000L,
            updatingInterval = 86400000L,
            installationMethod = InstallationMethod.Command,
        ), Utils.getAppConfig(app))
        // Saving also finishes the screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun upClosesWithoutSaving() {
        // The stored config is compared as pretty-printed text before and after.
        val before = Utils.getPrettyPrintTextFromObject(Utils.getAppConfig(app))
        edit(R.id.edtPackageNameSuffix).setText("kiosk")

        // Up navigates to the parent that the manifest names; the system, not Robolectric, then
        // closes this screen.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home))
        // The edited suffix was never written.
        assertEquals(before, Utils.getPrettyPrintTextFromObject(Utils.getAppConfig(app)))
    }
}
