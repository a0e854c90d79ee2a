/*
 * Runs MonitoringService against one monitored package, a heartbeat temp file and the device's
 * command log, under Robolectric with the system clock moved forward. Each test stores a config,
 * runs one pass and checks three outcomes: whether the package's launch activity was started,
 * whether RestartLogger.txt was written and which root commands were issued. The process check is
 * fed by real shell processes whose command line contains the package name.
 */
package tv.ralsatix.watchdog.services

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import tv.ralsatix.watchdog.app
import tv.ralsatix.watchdog.clearDeviceLog
import tv.ralsatix.watchdog.deviceLogLines
import tv.ralsatix.watchdog.entities.AppConfig
import tv.ralsatix.watchdog.entities.MonitoringData
import tv.ralsatix.watchdog.runIntentService
import tv.ralsatix.watchdog.storeConfig
import tv.ralsatix.watchdog.utils.Utils

@RunWith(RobolectricTestRunner::class)
class MonitoringServiceTest {

    private val monitored = "tv.ralsatix.monitoredplayer"
    private lateinit var heartbeat: File

    @Before
    fun installMonitoredApp() {
        clearDeviceLog()
        val launcher = ComponentName(monitored, "$monitored.MainActivity")
        // Registering a launcher activity lets the package manager resolve a launch intent for the
        // monitored package, so a restart can start it.
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // A new temp file has a current modification time, so by default the heartbeat counts as
        // recent.
        heartbeat = File.createTempFile("heartbeat", ".log").apply { deleteOnExit() }
        // The device has been up longer than heartbeatMinUptimeMinutes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
    }

    /**
     * isDebug is on in every test; only the first test changes the rooted flag.
     */
    private fun config(isRootedDevice: Boolean = true) = AppConfig.getDefault(app).copy(
        monitoringData = listOf(MonitoringData(monitored, heartbeat.path)),
        isRootedDevice = isRootedDevice, isDebug = true)

    private fun restartLog() = File(Utils.getConfigFolderPath(app), "RestartLogger.txt")

    @Test
    fun runningAppWithAFreshHeartbeatIsLeftAlone() {
        storeConfig(config(isRootedDevice = false))
        // A sleeping shell whose command line ends in the package name after the no-op ':' makes
        // the package look running to a process listing; destroy ends it after the pass.
        val process = ProcessBuilder("sh", "-c", "sleep 60; : $monitored").start()
        try {
            runIntentService(MonitoringService::class.java)
        } finally {
            process.destroy()
        }
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(false, restartLog().exists())
        assertEquals(emptyList<String>(), deviceLogLines())
    }

    @Test(timeout = 20000)
    fun runningAppIsFoundInAProcessListLargerThanThePipeBuffer() {
        storeConfig(config())
        // The 100000-character extra argument makes the process listing larger than a pipe buffer,
        // and the 20-second timeout fails the test if reading that output blocks.
        val process = ProcessBuilder("sh", "-c", "sleep 60; : $monitored", "x".repeat(100000)).start()
        val service = try {
            runIntentService(MonitoringService::class.java)
        } finally {
            process.destroy()
        }
        // isStoppedBySelf shows that the pass reached its end and stopped the service.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun appThatIsNotRunningIsStartedAndTheRestartLogged() {
        storeConfig(config())
        runIntentService(MonitoringService::class.java)
        assertEquals(monitored, shadowOf(app).nextStartedActivity.component!!.packageName)
        // One restart writes one line to the restart log, and no command goes through su.
        assertEquals(1, restartLog().readLines().size)
        assertEquals(emptyList<String>(), deviceLogLines())
    }

    @Test
    fun staleHeartbeatRebootsTheDeviceOnceUptimePassesTheMinimum() {
        storeConfig(config().copy(heartbeatMinUptimeMinutes = 30))
        // The heartbeat is 11 minutes old, which the final pass treats as stale.
        heartbeat.setLastModified(System.currentTimeMillis() - Duration.ofMinutes(11).toMillis())

        runIntentService(MonitoringService::class.java)
        // Under the minimum uptime the heartbeat is not checked: only the process check restarts the app.
        assertEquals(emptyList<String>(), deviceLogLines())
        assertEquals(monitored, shadowOf(app).nextStartedActivity.component!!.packageName)

        // Uptime becomes 6 + 30 = 36 minutes, past the 30-minute minimum, so the heartbeat is
        // checked: the device reboots and the app is not started.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30))
        runIntentService(MonitoringService::class.java)
        assertEquals(listOf("svc power reboot"), deviceLogLines())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
