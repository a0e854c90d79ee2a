/*
 * Shows a settings screen that loads the stored AppConfig into text fields, switches and spinners,
 * and on the save menu item builds a new AppConfig from those widgets and persists it through
 * Utils.saveConfig. onCreate wires focus listeners and spinner adapters before bindView runs,
 * because bindView picks spinner positions through those adapters. Each interval text field acts
 * as a display for its spinner: focusing the field opens the spinner, and a selection writes the
 * item's title back into the field. saveConfig reads the spinners' selections, not the text
 * fields, so the spinners decide which intervals are stored.
 */
package tv.ralsatix.watchdog.ui.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import androidx.databinding.DataBindingUtil
import tv.ralsatix.watchdog.R
import tv.ralsatix.watchdog.constants.Constants
import tv.ralsatix.watchdog.databinding.ActivitySettingsBinding
import tv.ralsatix.watchdog.entities.AppConfig
import tv.ralsatix.watchdog.entities.InstallationMethod
import tv.ralsatix.watchdog.entities.IntervalSpinnerValue
import tv.ralsatix.watchdog.entities.MonitoringData
import tv.ralsatix.watchdog.entities.UpdateData
import tv.ralsatix.watchdog.ui.adapters.GenericSpinnerAdapter
import tv.ralsatix.watchdog.ui.adapters.IntervalSpinnerAdapter
import tv.ralsatix.watchdog.utils.Utils

class SettingsActivity : BaseActivity() {
    private lateinit var binding: ActivitySettingsBinding
    /**
     * Adapters are kept as fields because the selection listeners, bindView and the initial
     * selection all look up items or positions through the same instances.
     */
    private lateinit var watchdogIntervalSpinnerAdapter: IntervalSpinnerAdapter
    private lateinit var updatingIntervalSpinnerAdapter: IntervalSpinnerAdapter
    private lateinit var installationMethodSpinnerAdapter: GenericSpinnerAdapter<String>
    private lateinit var heartbeatMaxAgeSpinnerAdapter: GenericSpinnerAdapter<Int>
    private lateinit var heartbeatMinUptimeSpinnerAdapter: GenericSpinnerAdapter<Int>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initFocusListeners()
        initSpinners()
        // initSpinners must come before bindView, since bindView reads the lateinit adapters; if
        // no config is returned, bindView does nothing and every widget keeps its layout default.
        bindView(Utils.getAppConfig(applicationContext))
    }

    private fun initFocusListeners() {
        // performClick opens the spinner's dropdown, and clearFocus drops focus again so that a
        // later tap on the field gains focus anew and reopens the dropdown.
        binding.edtUpdatingInterval.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                binding.spinnerUpdatingInterval.performClick()
                binding.edtUpdatingInterval.clearFocus()
            }
        }
        binding.edtWatchdogInterval.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                binding.spinnerWatchdogInterval.performClick()
                binding.edtWatchdogInterval.clearFocus()
            }
        }
    }

    private fun initSpinners() {
        watchdogIntervalSpinnerAdapter = IntervalSpinnerAdapter(Constants.getWATCHDOG_INTERVALS())
        binding.spinnerWatchdogInterval.adapter = watchdogIntervalSpinnerAdapter
        binding.spinnerWatchdogInterval.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Any selection the spinner reports, including the one set in bindView, replaces
                // the field's text with the item's displayTitle, overwriting the plain number
                // written there by bindView.
                binding.edtWatchdogInterval.setText(watchdogIntervalSpinnerAdapter.getItem(position).displayTitle)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        updatingIntervalSpinnerAdapter = IntervalSpinnerAdapter(Constants.getUPDATING_INTERVALS())
        binding.spinnerUpdatingInterval.adapter = updatingIntervalSpinnerAdapter
        binding.spinnerUpdatingInterval.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                binding.edtUpdatingInterval.setText(updatingIntervalSpinnerAdapter.getItem(position).displayTitle)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        installationMethodSpinnerAdapter = GenericSpinnerAdapter(listOf(
                InstallationMethod.Command.method,
                InstallationMethod.PackageInstaller.method,
        ))
        binding.spinnerInstallationMethod.adapter = installationMethodSpinnerAdapter

        // The same four minute values serve both heartbeat spinners; saveConfig casts the selected
        // item back to Int, so the lists must hold Int values only.
        heartbeatMaxAgeSpinnerAdapter = GenericSpinnerAdapter(listOf(5,10,30,60))
        binding.spinnerHeartbeataMaxAge.adapter = heartbeatMaxAgeSpinnerAdapter

        heartbeatMinUptimeSpinnerAdapter = GenericSpinnerAdapter(listOf(5,10,30,60))
        binding.spinnerHeartbeatMinUptime.adapter = heartbeatMinUptimeSpinnerAdapter
    }

    private fun bindView(appConfig: AppConfig?) {
        appConfig?.let {
            // Only the last dot-separated segment of the package name is shown. saveConfig()
            // prefixes "tv.ralsatix." again, so "tv.ralsatix.player" round-trips, but extra middle
            // segments are dropped.
            appConfig.monitoringData.firstOrNull()?.let { data ->
                binding.edtPackageNameSuffix.setText(data.packageName.split(".").lastOrNull() ?: "")
            }
            // Only the first updateData entry is shown, and saveConfig writes one-element lists,
            // so any further entries are dropped on save.
            appConfig.updateData.firstOrNull()?.let { data ->
                binding.edtAutoUpdaterConfigUrl.setText(data.checkVersionUrl)
            }
            // Integer division truncates: 900000 ms shows as 15 minutes, and 90000 ms as 1.
            binding.edtWatchdogInterval.setText((appConfig.watchdogInterval / 1000 / 60).toString())
            // Unlike the watchdog field this one is in hours: 21600000 ms gives 21600000 / 1000 /
            // 60 / 60 = 6.
            binding.edtUpdatingInterval.setText((appConfig.updatingInterval / 1000 / 60 / 60).toString())
            binding.switchDebug.isChecked = appConfig.isDebug
            binding.switchRooted.isChecked = appConfig.isRootedDevice
            binding.switchHeartbeat.isChecked = appConfig.heartbeatCheck
            binding.switchHeartbeatReboot.isChecked = appConfig.heartbeatRebootOs
            binding.switchExplicitSuCommand.isChecked = appConfig.deviceRequiresExplicitSuCommandParam
            // The stored installation method is matched by its method string, the same string
            // saveConfig compares against when mapping the selection back.
            binding.spinnerInstallationMethod.setSelection(installationMethodSpinnerAdapter.getItemPosByValue(appConfig.installationMethod.method))
            binding.spinnerWatchdogInterval.setSelection(watchdogIntervalSpinnerAdapter.getItemPosByInterval(appConfig.watchdogInterval))
            binding.spinnerUpdatingInterval.setSelection(updatingIntervalSpinnerAdapter.getItemPosByInterval(appConfig.updatingInterval))
            binding.spinnerHeartbeataMaxAge.setSelection(heartbeatMaxAgeSpinnerAdapter.getItemPosByValue(appConfig.heartbeatMaxAgeMinutes))
            binding.spinnerHeartbeatMinUptime.setSelection(heartbeatMinUptimeSpinnerAdapter.getItemPosByValue(appConfig.heartbeatMinUptimeMinutes))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_settings, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // saveConfig reads the widgets' current state, so it has to run before finish closes
            // the screen.
            R.id.menu_save -> {
                saveConfig()
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun saveConfig() {
        // Both casts rely on each interval spinner having a selected item of type
        // IntervalSpinnerValue.
        var watchdogIntervalMillis = (binding.spinnerWatchdogInterval.selectedItem as IntervalSpinnerValue).intervalMilliSeconds
        var updatingIntervalMillis = (binding.spinnerUpdatingInterval.selectedItem as IntervalSpinnerValue).intervalMilliSeconds
        // The package suffix is placed after "tv.ralsatix." for both the update and the monitoring
        // entry, so a suffix of "player" yields "tv.ralsatix.player" in each. An interval of zero
        // or less is replaced by the matching Constants default, and the heartbeat values are
        // stored as the selected minutes.
        val appConfig = AppConfig(
                1,
                updateData = listOf(UpdateData(checkVersionUrl = binding.edtAutoUpdaterConfigUrl.text.toString(),
                        packageName = "tv.ralsatix.${binding.edtPackageNameSuffix.text}")),
                monitoringData = listOf(MonitoringData(
                        packageName = "tv.ralsatix.${binding.edtPackageNameSuffix.text}",
                        heartbeatFilePath = Utils.getHeartbeatFilePath())),
                isDebug= binding.switchDebug.isChecked,
                isRootedDevice = binding.switchRooted.isChecked,
                heartbeatCheck = binding.switchHeartbeat.isChecked,
                heartbeatRebootOs = binding.switchHeartbeatReboot.isChecked,
                heartbeatMaxAgeMinutes = binding.spinnerHeartbeataMaxAge.selectedItem as Int,
                heartbeatMinUptimeMinutes = binding.spinnerHeartbeatMinUptime.selectedItem as Int,
                watchdogInterval = if (watchdogIntervalMillis <= 0L) Constants.WATCHDOG_DEFAULT_INTERVAL else watchdogIntervalMillis,
                updatingInterval = if (updatingIntervalMillis <= 0L) Constants.UPDATING_DEFAULT_INTERVAL else updatingIntervalMillis,
                deviceRequiresExplicitSuCommandParam = binding.switchExplicitSuCommand.isChecked,
                installationMethod = when (binding.spinnerInstallationMethod.selectedItem.toString().trim()) {
                    // The selected item's string is trimmed and compared with each known method
                    // string; any other text maps to InstallationMethod.Unknown.
                    InstallationMethod.Command.method -> InstallationMethod.Command
                    InstallationMethod.PackageInstaller.method -> InstallationMethod.PackageInstaller
                    else -> InstallationMethod.Unknown
                }
        )
        // The config is stored through Utils with the application context, the same source
        // onCreate reads from through Utils.getAppConfig.
        Utils.saveConfig(appConfig, applicationContext)
    }
}
