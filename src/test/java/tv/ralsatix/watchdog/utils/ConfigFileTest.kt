/*
 * Robolectric tests of how the app's config file is read. One test saves a fully populated
 * AppConfig with storeConfig and expects Utils.getAppConfig to return an equal object. The others
 * write raw JSON into config.json and check the parsing: missing fields take the constructor
 * defaults, an unrecognised installationMethod reads as Unknown, and truncated JSON reads as null.
 */
package tv.ralsatix.watchdog.utils

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.ralsatix.watchdog.app
import tv.ralsatix.watchdog.entities.AppConfig
import tv.ralsatix.watchdog.entities.InstallationMethod
import tv.ralsatix.watchdog.entities.MonitoringData
import tv.ralsatix.watchdog.entities.UpdateData
import tv.ralsatix.watchdog.storeConfig

@RunWith(RobolectricTestRunner::class)
class ConfigFileTest {

    private fun readJson(json: String): AppConfig? {
        // Creates the base folders first so that config.json can be written into the config
        // folder.
        Utils.createBaseFolders(app)
        File(Utils.getConfigFolderPath(app), "config.json").writeText(json)
        return Utils.getAppConfig(app)
    }

    @Test
    fun everyFieldSurvivesARoundTrip() {
        val config = AppConfig(2, listOf(UpdateData("http://127.0.0.1/v.json", "tv.ralsatix.a")),
            listOf(MonitoringData("tv.ralsatix.a", null), MonitoringData("tv.ralsatix.b", "/tmp/hb.log")),
            isDebug = true, isRootedDevice = false, heartbeatCheck = false, heartbeatRebootOs = false,
            heartbeatMaxAgeMinutes = 60, heartbeatMinUptimeMinutes = 30, watchdogInterval = 600000L,
            updatingInterval = 43200000L, deviceRequiresExplicitSuCommandParam = false,
            installationMethod = InstallationMethod.PackageInstaller)
        storeConfig(config)
        assertEquals(config, Utils.getAppConfig(app))
    }

    @Test
    fun omittedFieldsTakeTheDefaultsAndAnUnknownMethodReadsAsUnknown() {
        val config = readJson("""{"configVersion": 3, "updateData": [], "monitoringData": [],
            "installationMethod": "sideload"}""")
        // Every field except configVersion and installationMethod must equal AppConfig's
        // constructor defaults.
        assertEquals(AppConfig(3, emptyList(), emptyList(), installationMethod = InstallationMethod.Unknown), config)
    }

    @Test
    fun brokenJsonReadsAsNull() {
        // The JSON stops inside the updateData array.
        assertNull(readJson("""{"configVersion": 1, "updateData": ["""))
    }
}
