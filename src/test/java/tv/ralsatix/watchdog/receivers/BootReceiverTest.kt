/*
 * Checks the boot receiver through broadcasts run on Robolectric's main looper. The stored
 * intervals become two repeating alarms, other actions schedule nothing, and debug mode sends
 * Timber lines into the config folder's log file.
 */
package tv.ralsatix.watchdog.receivers

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import timber.log.Timber
import tv.ralsatix.watchdog.app
import tv.ralsatix.watchdog.entities.AppConfig
import tv.ralsatix.watchdog.scheduledAlarms
import tv.ralsatix.watchdog.storeConfig
import tv.ralsatix.watchdog.utils.FileLoggingTree
import tv.ralsatix.watchdog.utils.Utils

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    /**
     * Removes any tree the receiver planted, such as a FileLoggingTree in debug mode, so later
     * tests do not write into the log file.
     */
    @After
    fun uprootTrees() = Timber.uprootAll()

    private fun boot(action: String) {
        app.sendBroadcast(Intent(action))
        // Running the queued main-looper work delivers the broadcast to the manifest receiver
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bootActionsScheduleBothAlarmsFromTheStoredIntervals() {
        storeConfig(AppConfig.getDefault(app).copy(watchdogInterval = 300000L, updatingInterval = 86400000L))
        val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_REBOOT, Intent.ACTION_LOCKED_BOOT_COMPLETED)) {
            boot(action)
            // MonitoringService is expected with request code 89 and UpdateService with 90, each
            // repeating at its stored interval; the action is the failure message.
            assertEquals(action, mapOf(
                ".services.MonitoringService" to (89 to 300000L),
                ".services.UpdateService" to (90 to 86400000L),
            ), scheduledAlarms())
            // Cancelling every alarm means the next action's check sees only the alarms that
            // action scheduled.
            shadowOf(alarmManager).scheduledAlarms.forEach { alarmManager.cancel(it.operation!!) }
        }
    }

    @Test
    fun firstBootSavesTheDefaultConfigAndAnotherActionSchedulesNothing() {
        // The manifest lets only the boot actions through; the receiver itself also checks the action.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_USER_PRESENT))
        // Even an action that schedules nothing leaves the default config saved.
        assertEquals(AppConfig.getDefault(app), Utils.getAppConfig(app))
        assertEquals(emptyMap<String, Pair<Int, Long>>(), scheduledAlarms())
    }

    @Test
    fun withIsDebugLogLinesGoToTheLogFile() {
        storeConfig(AppConfig.getDefault(app).copy(isDebug = true))
        boot(Intent.ACTION_BOOT_COMPLETED)
        val log = File(Utils.getConfigFolderPath(app), FileLoggingTree.LOG_FILE_NAME).readText()
        assertTrue(log, log.contains("onReceive device booted with action android.intent.action.BOOT_COMPLETED"))
    }
}
