/*
 * Version-check reply: an integer version and the URL to download it from.
 */
package tv.ralsatix.watchdog.entities

data class AppUpdateResponse(
    val version: Int,
    val url: String,
)
