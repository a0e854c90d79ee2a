/*
 * Checks each configured app for a newer version and installs it, once per start, as a foreground
 * service on an IntentService worker thread. onHandleIntent reads the stored config, builds one
 * model over a Retrofit client and walks the update entries in order. For each entry, updateApp
 * fetches the offered version, compares it with the installed version code, downloads the APK and
 * hands it either to a root pm install or to a PackageInstaller session. Whatever happens, the
 * service leaves the foreground and stops itself when the pass ends.
 */
package tv.ralsatix.watchdog.services

import android.app.IntentService
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import timber.log.Timber
import tv.ralsatix.watchdog.api.services.UpdateAppService
import tv.ralsatix.watchdog.entities.AppConfig
import tv.ralsatix.watchdog.entities.InstallationMethod
import tv.ralsatix.watchdog.entities.UpdateData
import tv.ralsatix.watchdog.models.UpdateAppModel
import tv.ralsatix.watchdog.models.UpdateModelImpl
import tv.ralsatix.watchdog.ui.activities.MainActivity
import tv.ralsatix.watchdog.utils.Utils

/**
 * IntentService handles intents one at a time on a single worker thread, so the blocking network
 * calls below do not run on the main thread.
 */
class UpdateService : IntentService("UpdateService") {

    companion object {
        const val PACKAGE_INSTALL_ACTION = "PACKAGE_INSTALL_ACTION"
    }

    override fun onCreate() {
        super.onCreate()
        // Runs before the first intent is handled, so the service is in the foreground for the
        // whole pass; stopForeground(true) in onHandleIntent removes the notification again.
        Utils.startForeground(this, "update_service_channel", "update_app", 3)
    }

    override fun onHandleIntent(intent: Intent?) {
        try {
            val config = Utils.getAppConfig(this)
            // With no stored config nothing is checked, but the finally block still stops the
            // service.
            if (config != null) {
                val model = UpdateModelImpl(applicationContext, createUpdateAppService())
                config.updateData.forEach { updateData ->
                    // A failed check, download or install is logged and the next entry goes on.
                    try {
                        updateApp(config, updateData, model)
                    } catch (e: Exception) {
                        Timber.e(e, "updating %s failed", updateData.packageName)
                    }
                }
            }
        } finally {
            stopForeground(true)
            stopSelf()
        }
    }

    private fun createUpdateAppService(): UpdateAppService {
        return Retrofit.Builder()
            // Each call passes its full address through @Url, which replaces this base.
            .baseUrl("http://localhost/")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(MoshiConverterFactory.create(Utils.getMoshi()))
            .build()
            .create(UpdateAppService::class.java)
    }

    private fun updateApp(config: AppConfig, updateData: UpdateData, model: UpdateAppModel) {
        // blockingFirst waits for the first version response, and an error from the check is
        // thrown here and caught per entry in onHandleIntent.
        val response = model.checkAppUpdate(updateData.checkVersionUrl).blockingFirst()
        val installedVersion = getInstalledVersionCode(updateData.packageName)
        Timber.d("%s: installed version %d, available %d", updateData.packageName, installedVersion, response.version)
        // Example: installed 5 and offered 5 returns before any download, while offered 6 goes on.
        // A package that is not installed gives -1, so an offered 1 is downloaded.
        if (response.version <= installedVersion) {
            return
        }
        val apk = model.downloadApk(response.url).blockingFirst()
        // A download that left no file ends this entry without installing anything.
        if (!apk.exists()) {
            Timber.e("download of %s failed", response.url)
            return
        }
        when (config.installationMethod) {
            // The su flag from the config is passed on; pm install -r replaces an already
            // installed package with the downloaded file.
            InstallationMethod.Command ->
                Utils.runAsRoot(config.deviceRequiresExplicitSuCommandParam, "pm", "install", "-r", apk.absolutePath)
            InstallationMethod.PackageInstaller -> installWithPackageInstaller(apk)
            InstallationMethod.Unknown -> Timber.e("unknown installation method, %s is not installed", apk)
        }
    }

    /**
     * -1 when the package is not installed, so that any version counts as newer.
     */
    private fun getInstalledVersionCode(packageName: String): Long {
        return try {
            PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        } catch (e: PackageManager.NameNotFoundException) {
            -1L
        }
    }

    /**
     * The installer reports the session's status to MainActivity.onNewIntent, which asks the user
     * to confirm when the installer needs it.
     */
    private fun installWithPackageInstaller(apk: File) {
        val packageInstaller = packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Each session gets its own id, which also serves as the PendingIntent request code below,
        // so the status intents of different sessions stay apart.
        val sessionId = packageInstaller.createSession(params)
        packageInstaller.openSession(sessionId).use { session ->
            session.openWrite(apk.name, 0, apk.length()).use { output ->
                apk.inputStream().use { it.copyTo(output) }
            }
            // The action lets MainActivity tell an installer status apart from a normal launch.
            val statusIntent = Intent(this, MainActivity::class.java).setAction(PACKAGE_INSTALL_ACTION)
            // Mutable, so that the installer can add its status extras.
            val pendingIntent = PendingIntent.getActivity(this, sessionId, statusIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            // Commits only after the write stream is closed, then use closes this app's handle on
            // the session.
            session.commit(pendingIntent.intentSender)
        }
    }
}
