/*
 * Drives UpdateService against a MockWebServer that answers each version check and then the APK
 * download, in that order. Setup installs tv.ralsatix.player at version code 5 and collects every
 * Timber message, so tests can compare the offered version with it and read what MainActivity
 * logs. The tests follow a package through download, PackageInstaller commit and MainActivity's
 * handling of the status intent. They also check that an equal version stops after the check, and
 * that a download path leaving the config folder does not stop the next entry from installing by
 * command.
 */
package tv.ralsatix.watchdog.services

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import timber.log.Timber
import tv.ralsatix.watchdog.app
import tv.ralsatix.watchdog.clearDeviceLog
import tv.ralsatix.watchdog.deviceLogLines
import tv.ralsatix.watchdog.entities.AppConfig
import tv.ralsatix.watchdog.entities.InstallationMethod
import tv.ralsatix.watchdog.entities.UpdateData
import tv.ralsatix.watchdog.runIntentService
import tv.ralsatix.watchdog.setStorageAccess
import tv.ralsatix.watchdog.storeConfig
import tv.ralsatix.watchdog.ui.activities.MainActivity
import tv.ralsatix.watchdog.utils.Utils

@RunWith(RobolectricTestRunner::class)
class UpdateServiceTest {

    private val server = MockWebServer()
    /**
     * Bytes 0, 1, 2 and so on, wrapping from 127 to -128, so a truncated or reordered download
     * fails the byte comparison.
     */
    private val apkBytes = ByteArray(10000) { it.toByte() }
    private val logged = mutableListOf<String>()

    @Before
    fun start() {
        server.start()
        clearDeviceLog()
        installApp("tv.ralsatix.player", 5)
        // stop removes the planted tree again, so messages from other tests do not land in this
        // list.
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                logged += message
            }
        })
    }

    @After
    fun stop() {
        server.shutdown()
        Timber.uprootAll()
    }

    private fun installApp(packageName: String, versionCode: Long) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            longVersionCode = versionCode
        })
    }

    private fun offer(version: Int, apkPath: String) {
        // Each offer queues exactly two responses, the version JSON and then the APK, matching the
        // two requests that updateApp makes for a newer version.
        server.enqueue(MockResponse().setBody("""{"version": $version, "url": "${server.url(apkPath)}"}"""))
        server.enqueue(MockResponse().setBody(Buffer().write(apkBytes)))
    }

    private fun update(method: InstallationMethod, vararg packageNames: String) {
        // One UpdateData per package, each checking /<package>/version.json on the mock server.
        storeConfig(AppConfig.getDefault(app).copy(installationMethod = method,
            updateData = packageNames.map { UpdateData(server.url("/$it/version.json").toString(), it) }))
        runIntentService(UpdateService::class.java)
    }

    private fun configFile(name: String) = File(Utils.getConfigFolderPath(app), name)

    @Test
    fun newerVersionIsDownloadedAndCommittedAndItsStatusReachesTheMainScreen() {
        offer(6, "/player-6.apk")
        update(InstallationMethod.PackageInstaller, "tv.ralsatix.player")

        // The APK is saved in the config folder under the last segment of its URL path.
        assertArrayEquals(apkBytes, configFile("player-6.apk").readBytes())
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        // Robolectric's installer reports success at once, without the status extras.
        val status = shadowOf(app).nextStartedActivity
        assertEquals("PACKAGE_INSTALL_ACTION", status.action)
        assertEquals(MainActivity::class.java.name, status.component!!.className)

        setStorageAccess(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(main.get()).clearNextStartedActivities()
        // MainActivity logs success when the status extra is STATUS_SUCCESS.
        main.newIntent(Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals("Install succeeded!", logged.last())

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        main.newIntent(Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent(confirm).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)))
        val started = shadowOf(main.get()).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // The confirm intent is started with the read-URI grant flag removed.
        assertEquals(0, started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        val ownComponent = Intent().setComponent(ComponentName(app, MainActivity::class.java))
        main.newIntent(Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, ownComponent))
        // An embedded intent that names this app's own MainActivity is not started.
        assertNull(shadowOf(main.get()).nextStartedActivity)
    }

    @Test
    fun sameVersionDownloadsNothing() {
        offer(5, "/player-5.apk")
        update(InstallationMethod.PackageInstaller, "tv.ralsatix.player")

        // Only the version check was requested, because 5 was offered against 5 installed.
        assertEquals(1, server.requestCount)
        assertFalse(configFile("player-5.apk").exists())
        assertEquals(0, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun fileNameLeavingTheConfigFolderIsRefusedAndTheNextEntryGoesOn() {
        // %2E%2E%2F is the percent-encoded form of ../, so the file name would point one folder
        // up.
        offer(1, "/%2E%2E%2Fescaped.apk")
        offer(1, "/kiosk-1.apk")
        // tv.ralsatix.evil is not installed, so version 1 beats -1 and its download is attempted.
        update(InstallationMethod.Command, "tv.ralsatix.evil", "tv.ralsatix.kiosk")

        assertFalse(File(configFile("x").parentFile!!.parentFile, "escaped.apk").exists())
        // Only the second entry reaches pm install, showing that the failed first entry did not
        // end the pass.
        assertEquals(listOf("pm install -r ${configFile("kiosk-1.apk").path}"), deviceLogLines())
    }
}
