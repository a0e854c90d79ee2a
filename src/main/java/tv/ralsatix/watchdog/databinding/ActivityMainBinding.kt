/*
 * Holds direct references to the main screen's views. Each is looked up once, when the binding is
 * built, from a root that must already be inflated. Every lookup ends in !!, so a layout that
 * lacks one of these ids makes construction throw a NullPointerException instead of leaving a null
 * field. The tests use these views to switch between the config content and the storage-error
 * view.
 */
package tv.ralsatix.watchdog.databinding

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import tv.ralsatix.watchdog.R

/**
 * What Android's build generates from res/layout/activity_main.xml: one field per view that
 * MainActivity uses.
 */
class ActivityMainBinding(root: View) : ViewDataBinding(root) {
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)!!
    val mainContainer: LinearLayout = root.findViewById(R.id.mainContainer)!!
    val txtConfigFileStatus: TextView = root.findViewById(R.id.txtConfigFileStatus)!!
    val txtConfigFileLocation: TextView = root.findViewById(R.id.txtConfigFileLocation)!!
    val configFileContentContainer: ScrollView = root.findViewById(R.id.configFileContentContainer)!!
    val txtConfigFileContent: TextView = root.findViewById(R.id.txtConfigFileContent)!!
    val storageErrorContainer: LinearLayout = root.findViewById(R.id.storageErrorContainer)!!
    val btnRequestPermissions: Button = root.findViewById(R.id.btnRequestPermissions)!!
}
