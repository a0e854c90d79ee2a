/*
 * Checks that RebootService asks the device to reboot through su when a config is stored, and that
 * it does nothing without one. Each pass is run to its end before the device's command log is
 * read.
 */
package tv.ralsatix.watchdog.services

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.ralsatix.watchdog.app
import tv.ralsatix.watchdog.clearDeviceLog
import tv.ralsatix.watchdog.deviceLogLines
import tv.ralsatix.watchdog.entities.AppConfig
import tv.ralsatix.watchdog.runIntentService
import tv.ralsatix.watchdog.storeConfig

@RunWith(RobolectricTestRunner::class)
class RebootServiceTest {

    @Before
    fun clearLog() = clearDeviceLog()

    @Test
    fun rootedDeviceRebootsThroughSuWithAndWithoutTheExplicitParameter() {
        // Both settings of the explicit su parameter log the same reboot command, one per pass.
        for (explicit in listOf(true, false)) {
            storeConfig(AppConfig.getDefault(app).copy(deviceRequiresExplicitSuCommandParam = explicit))
            runIntentService(RebootService::class.java)
        }
        assertEquals(listOf("svc power reboot", "svc power reboot"), deviceLogLines())
    }

    @Test
    fun withoutAStoredConfigNothingHappens() {
        // No config was stored in this test, so the service has nothing to act on.
        runIntentService(RebootService::class.java)
        assertEquals(emptyList<String>(), deviceLogLines())
    }
}
