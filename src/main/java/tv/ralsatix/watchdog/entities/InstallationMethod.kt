/*
 * Closed set of installation methods, each a singleton carrying its string identifier.
 */
package tv.ralsatix.watchdog.entities

sealed class InstallationMethod(val method: String) {
    object Command : InstallationMethod("command")
    object PackageInstaller : InstallationMethod("packageInstaller")
    object Unknown : InstallationMethod("unknown")
}
