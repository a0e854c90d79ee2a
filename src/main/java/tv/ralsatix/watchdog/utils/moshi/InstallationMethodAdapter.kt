/*
 * Lets Moshi write an InstallationMethod as its method string and read that string back into the
 * matching value.
 */
package tv.ralsatix.watchdog.utils.moshi

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import tv.ralsatix.watchdog.entities.InstallationMethod

class InstallationMethodAdapter {
    @ToJson
    fun toJson(installationMethod: InstallationMethod): String {
        return installationMethod.method
    }

    @FromJson
    fun fromJson(installationMethod: String): InstallationMethod {
        // A string matching neither the Command nor the PackageInstaller method becomes Unknown
        // instead of failing the parse.
        return when {
            installationMethod == InstallationMethod.Command.method -> InstallationMethod.Command
            installationMethod == InstallationMethod.PackageInstaller.method -> InstallationMethod.PackageInstaller
            else -> InstallationMethod.Unknown

        }
    }
}
