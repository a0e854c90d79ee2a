package tv.ralsatix.watchdog.receivers

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.ralsatix.watchdog.app
import tv.ralsatix.watchdog.clearDeviceLog
import tv.ralsatix.watchdog.deviceLogLines
import tv.ralsatix.watchdog.entities.AppConfig
import tv.ralsatix.watchdog.entities.UpdateData
import tv.ralsatix.watchdog.storeConfig

@RunWith(RobolectricTestRunner::class)
class UpdatedAppReceiverTest {

    /**
     * Robolectric registers manifest receivers with their actions alone, so a broadcast that carries
     * the package: data the manifest asks for never matches there: the receiver is handed it directly.
     */
    private fun packageReplaced(packageName: String) {
        UpdatedAppReceiver().onReceive(app, Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:$packageName")))
    }

    /** su reads the monkey line from its standard input in a process of its own. */
    private fun awaitDeviceLog(lines: Int): List<String> {
        val end = System.currentTimeMillis() + 10000
        while (deviceLogLines().size < lines && System.currentTimeMillis() < end) Thread.sleep(50)
        return deviceLogLines()
    }

    @Test
    fun listedPackageIsStartedAgainOnlyOnARootedDevice() {
        clearDeviceLog()
        val config = AppConfig.getDefault(app).copy(updateData = listOf(UpdateData("http://127.0.0.1/v.json", "tv.ralsatix.kiosk")))
        storeConfig(config.copy(isRootedDevice = false))
        packageReplaced("tv.ralsatix.kiosk")
        storeConfig(config)
        packageReplaced("tv.ralsatix.other")
        packageReplaced("tv.ralsatix.kiosk")

        val expected = "monkey -p tv.ralsatix.kiosk -c android.intent.category.LAUNCHER 1"
        assertEquals(listOf(expected), awaitDeviceLog(1))
        Thread.sleep(300)
        assertEquals(listOf(expected), deviceLogLines())
    }
}
