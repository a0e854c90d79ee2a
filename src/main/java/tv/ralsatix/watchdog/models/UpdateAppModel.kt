/*
 * Declares the update contract: check a URL for an app update, download an APK as a file, and
 * write a stream to disk.
 */
package tv.ralsatix.watchdog.models

import io.reactivex.Observable
import java.io.File
import java.io.InputStream
import tv.ralsatix.watchdog.entities.AppUpdateResponse

interface UpdateAppModel {

    fun checkAppUpdate(url: String): Observable<AppUpdateResponse>
    fun downloadApk(url: String): Observable<File>
    fun writeToSdCard(input: InputStream, url: String): File
}
