/*
 * Holds direct references to the settings form's views, each looked up once from an already
 * inflated root when the binding is built. A missing id makes construction throw at the !! instead
 * of leaving a null field. Several settings have both a text field and a spinner, as the watchdog
 * and updating intervals do here.
 */
package tv.ralsatix.watchdog.databinding

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import androidx.databinding.ViewDataBinding
import tv.ralsatix.watchdog.R

/**
 * What Android's build generates from res/layout/activity_settings.xml: one field per view that
 * SettingsActivity uses.
 */
class ActivitySettingsBinding(root: View) : ViewDataBinding(root) {
    val edtPackageNameSuffix: EditText = root.findViewById(R.id.edtPackageNameSuffix)!!
    val edtAutoUpdaterConfigUrl: EditText = root.findViewById(R.id.edtAutoUpdaterConfigUrl)!!
    val edtWatchdogInterval: EditText = root.findViewById(R.id.edtWatchdogInterval)!!
    val spinnerWatchdogInterval: Spinner = root.findViewById(R.id.spinnerWatchdogInterval)!!
    /**
     * In the settings form this field shows the label of the updating spinner's selection, for
     * example 12 hours for 43200000 ms.
     */
    val edtUpdatingInterval: EditText = root.findViewById(R.id.edtUpdatingInterval)!!
    val spinnerUpdatingInterval: Spinner = root.findViewById(R.id.spinnerUpdatingInterval)!!
    val spinnerInstallationMethod: Spinner = root.findViewById(R.id.spinnerInstallationMethod)!!
    val spinnerHeartbeataMaxAge: Spinner = root.findViewById(R.id.spinnerHeartbeataMaxAge)!!
    val spinnerHeartbeatMinUptime: Spinner = root.findViewById(R.id.spinnerHeartbeatMinUptime)!!
    val switchDebug: Switch = root.findViewById(R.id.switchDebug)!!
    val switchRooted: Switch = root.findViewById(R.id.switchRooted)!!
    val switchHeartbeat: Switch = root.findViewById(R.id.switchHeartbeat)!!
    val switchHeartbeatReboot: Switch = root.findViewById(R.id.switchHeartbeatReboot)!!
    val switchExplicitSuCommand: Switch = root.findViewById(R.id.switchExplicitSuCommand)!!
}
