/*
 * Handles the app's startup on its main screen: it checks storage access, asks for it when
 * missing, and then shows either the working screen or an error notice. Both ways of asking end in
 * startup. The all-files-access settings screen (Android 11+) returns through
 * storageActivityResultLauncher, and runtime permissions return through
 * onRequestPermissionsResult. Once access exists, startup creates the base folders, makes sure a
 * config can be read, shows it, and schedules the monitoring and app-updater services with its
 * intervals. The activity also logs package installer session events and handles install status
 * intents that arrive through onNewIntent.
 */
package tv.ralsatix.watchdog.ui.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import timber.log.Timber
import tv.ralsatix.watchdog.R
import tv.ralsatix.watchdog.constants.Constants
import tv.ralsatix.watchdog.databinding.ActivityMainBinding
import tv.ralsatix.watchdog.entities.AppConfig
import tv.ralsatix.watchdog.services.UpdateService
import tv.ralsatix.watchdog.utils.FileLoggingTree
import tv.ralsatix.watchdog.utils.Utils

class MainActivity : BaseActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var resultLauncher: ActivityResultLauncher<Intent>
    /**
     * Kept in a field so onDestroy can unregister the same instance; it stays null when onCreate
     * skips registration.
     */
    private var sessionCallback: PackageInstaller.SessionCallback? = null
    /**
     * Registered as a property initializer, so registration happens before the activity is
     * started, as the Activity Result API requires. The result code is ignored.
     */
    private val storageActivityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult? ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11+ the grant is read from Environment, not from the returned
            // ActivityResult.
            if (Environment.isExternalStorageManager()) {
                // perform action when allow permission success
                Timber.d("onActivityResult: Manage External Storage Permissions Granted")
            }
        } else {
            Timber.d("onActivityResult: Manage External Storage Permissions Denied")
        }
        // Runs whether or not access was granted; startup checks again and picks the main or the
        // error container.
        startup()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before the next call, because startup may run at once and it
        // writes to binding views.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)
        checkStoragePermissionAndInitServices()
        // The check is strictly greater, so on LOLLIPOP itself no session callback is registered.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            val packageInstaller = packageManager.packageInstaller
            sessionCallback = object : PackageInstaller.SessionCallback() {
                override fun onCreated(sessionId: Int) {
                    Timber.d("SessionCallback: onCreated $sessionId")
                }

                override fun onBadgingChanged(sessionId: Int) {
                    Timber.d("SessionCallback: onBadgingChanged $sessionId")
                }

                override fun onActiveChanged(sessionId: Int, active: Boolean) {
                    Timber.d("SessionCallback: onActiveChanged $sessionId,$active")
                }

                override fun onProgressChanged(sessionId: Int, progress: Float) {
                    Timber.d("SessionCallback: onProgressChanged $sessionId, $progress")
                }

                override fun onFinished(sessionId: Int, success: Boolean) {
                    Timber.d("SessionCallback: onFinished $sessionId, $success")
                }
            }
            packageInstaller.registerSessionCallback(sessionCallback!!)
        }
        // Whatever the result, the config is read from storage again and shown, if it can be read.
        resultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult? ->
            // There are no request codes
            setConfigFileContent()
        }
        binding.btnRequestPermissions.setOnClickListener { v: View? ->
            requestStoragePermission()
        }
    }

    /**
     * Both permission paths end here, so the permission is checked again instead of trusting the
     * result.
     */
    private fun startup() {
        binding.progressBar.visibility = View.GONE
        if (checkStoragePermission()) {
            binding.mainContainer.visibility = View.VISIBLE
            binding.storageErrorContainer.visibility = View.GONE
            setupFolderStructure()
            checkConfigurationFileAndStartServices()
        } else {
            binding.mainContainer.visibility = View.GONE
            binding.storageErrorContainer.visibility = View.VISIBLE
            binding.configFileContentContainer.visibility = View.GONE
            binding.txtConfigFileLocation.visibility = View.VISIBLE
            binding.txtConfigFileLocation.text = getString(R.string.permission_dialog_error_message)
        }
    }

    /**
     * Writes the default config only when none can be read. This means the later status check in
     * checkConfigurationFileAndStartServices sees the file as missing only if this save did not
     * produce a readable config.
     */
    private fun setupFolderStructure() {
        Utils.createBaseFolders(this)
        val appConfig = Utils.getAppConfig(this)
        if (appConfig == null) {
            Utils.saveConfig(AppConfig.getDefault(this), this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_settings) {
            // Launched through resultLauncher so that returning from settings refreshes the
            // displayed config.
            resultLauncher.launch(Intent(this, SettingsActivity::class.java))
            return true
        }
        return false
    }

    private fun checkConfigurationFileAndStartServices() {
        var appConfig = Utils.getAppConfig(this)
        // The status reflects this first read, before any retry save below.
        binding.txtConfigFileStatus.text = getString(if (appConfig == null) R.string.missing else R.string.available)
        if (appConfig == null) {
            Utils.saveConfig(
                AppConfig.getDefault(this),
                this
            )
            appConfig = Utils.getAppConfig(this)
        }
        // By default the location text is shown. It is swapped for the config content only when a
        // config was read.
        binding.configFileContentContainer.visibility = View.GONE
        binding.txtConfigFileLocation.visibility = View.VISIBLE
        binding.txtConfigFileLocation.text = getString(
            R.string.config_file_location_desc,
            Utils.getConfigFolderPath(this),
            Constants.CONFIG_FILE_NAME
        )
        if (appConfig != null) {
            // Trees are planted once per process, so that startup running again repeats no log line.
            if (appConfig.isDebug && Timber.treeCount() == 0) {
                Timber.plant(Timber.DebugTree(), FileLoggingTree(applicationContext))
            }
            binding.configFileContentContainer.visibility = View.VISIBLE
            binding.txtConfigFileLocation.visibility = View.GONE
            binding.txtConfigFileContent.text = Utils.getPrettyPrintTextFromObject(appConfig)
            // Both services are scheduled again on every startup run, using the intervals from the
            // config just read.
            Utils.startRepeatingMonitoringService(this, appConfig.watchdogInterval)
            Utils.startRepeatingAppUpdaterService(this, appConfig.updatingInterval)
        } else {
            Timber.e("problem with AppConfig.json file occurred.")
        }
    }

    /**
     * When no config can be read, nothing changes, and whatever was shown before stays on screen.
     */
    private fun setConfigFileContent() {
        val appConfig = Utils.getAppConfig(this)
        if (appConfig != null) {
            binding.configFileContentContainer.visibility = View.VISIBLE
            binding.txtConfigFileLocation.visibility = View.GONE
            binding.txtConfigFileContent.text = Utils.getPrettyPrintTextFromObject(appConfig)
        }
    }

    //region ***** Storage Permission *****
    private fun checkStoragePermissionAndInitServices() {
        if (!checkStoragePermission()) {
            requestStoragePermission()
        } else {
            startup()
        }
    }

    /**
     * Android 11+ needs all-files access. From LOLLIPOP up to Android 10, both read and write
     * permissions must be granted. Below LOLLIPOP it reports true, so requestStoragePermission is
     * never reached there from onCreate.
     */
    private fun checkStoragePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            //below android 11
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val write =
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                val read =
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                return read == PackageManager.PERMISSION_GRANTED && write == PackageManager.PERMISSION_GRANTED
            }
            true
        }
    }

    /**
     * On Android 11+ the app-specific settings screen is tried first. If launching it throws, the
     * general all-files-access screen is opened instead. Either way the result comes back to
     * storageActivityResultLauncher.
     */
    private fun requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                val uri = Uri.fromParts("package", this.packageName, null)
                intent.data = uri
                storageActivityResultLauncher.launch(intent)
            } catch (e: Exception) {
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                storageActivityResultLauncher.launch(intent)
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //below android 11
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ),
                EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // grantResults are not read; startup checks the permission itself, so a denial shows the
        // error container.
        if (requestCode == EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE) {
            startup()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    //endregion
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val extras = intent.extras
        // Only install status intents are handled; any other new intent is ignored. If extras is
        // null, status is null and the else branch logs it.
        if (UpdateService.PACKAGE_INSTALL_ACTION == intent.action) {
            Timber.d(intent.toString())
            val status =
                extras?.getInt(PackageInstaller.EXTRA_STATUS)
            val message =
                extras?.getString(PackageInstaller.EXTRA_STATUS_MESSAGE)
            when (status) {
                // The installer needs the user to confirm, so its nested intent is forwarded to
                // startConfirmationActivity.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> startConfirmationActivity(
                    extras?.get(Intent.EXTRA_INTENT) as Intent
                )

                PackageInstaller.STATUS_SUCCESS -> Timber.d("Install succeeded!")
                PackageInstaller.STATUS_FAILURE, PackageInstaller.STATUS_FAILURE_BLOCKED, PackageInstaller.STATUS_FAILURE_ABORTED, PackageInstaller.STATUS_FAILURE_INVALID, PackageInstaller.STATUS_FAILURE_CONFLICT, PackageInstaller.STATUS_FAILURE_STORAGE, PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> Timber.d(
                    "Install failed! " + status + ", " + message
                )

                else -> Timber.d("Unrecognized status received from installer: $status")
            }
        }
    }

    /**
     * Forwards the installer's confirmation intent, but first refuses any intent that points back
     * at this app and strips URI grant flags, so starting it grants no URI permissions through
     * those flags.
     */
    private fun startConfirmationActivity(confirmIntent: Intent) {
        val target = confirmIntent.resolveActivity(packageManager)
        // Both the resolved target and an explicit component are checked; a match on either
        // returns without starting anything.
        if (target?.packageName == packageName || confirmIntent.component?.packageName == packageName) {
            Timber.w("Ignoring installer confirmation intent targeting this application: $confirmIntent")
            return
        }
        confirmIntent.removeFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        )
        startActivity(confirmIntent)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * sessionCallback is null when onCreate skipped registration, and then nothing is
     * unregistered.
     */
    override fun onDestroy() {
        // The installer holds the callback, and through it this activity, until it is unregistered.
        sessionCallback?.let { packageManager.packageInstaller.unregisterSessionCallback(it) }
        super.onDestroy()
    }

    companion object {
        /**
         * Matched only in onRequestPermissionsResult; results with any other code go to super.
         */
        private const val EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2
    }
}
