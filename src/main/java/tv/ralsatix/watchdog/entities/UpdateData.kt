/*
 * Names a package to update and the URL used to check its version.
 */
package tv.ralsatix.watchdog.entities

data class UpdateData(
    val checkVersionUrl: String,
    val packageName: String,
)
