/*
 * Implements the update contract on top of UpdateAppService. checkAppUpdate hands back the
 * service's observable unchanged. downloadApk maps each downloaded response body into a file
 * through writeToSdCard. writeToSdCard names the file after the URL's last path segment, places it
 * in the config folder from Utils, and copies the stream into it in 4096-byte chunks.
 */
package tv.ralsatix.watchdog.models

import android.content.Context
import android.net.Uri
import android.util.Log
import io.reactivex.Observable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import okhttp3.ResponseBody
import retrofit2.Response
import tv.ralsatix.watchdog.api.services.UpdateAppService
import tv.ralsatix.watchdog.entities.AppUpdateResponse
import tv.ralsatix.watchdog.utils.Utils

class UpdateModelImpl(private val applicationContext: Context, private val updateService: UpdateAppService) : UpdateAppModel {

    override fun checkAppUpdate(url: String): Observable<AppUpdateResponse> {
        return updateService.checkAppUpdate(url)
    }

    override fun downloadApk(url: String): Observable<File> {

        // A null response body makes the !! throw inside map, so the observable ends with an error
        // instead of emitting a file.
        return updateService.download(url)
            .map { t: Response<ResponseBody> ->
                // use closes the body, and with it the connection, once the APK is written.
                t.body()!!.use { body ->
                    val input: InputStream = body.byteStream()
                    writeToSdCard(input, url)
                }
            }
    }

    override fun writeToSdCard(input: InputStream, url: String): File {
        val uri = Uri.parse(url)
        val folderPath = Utils.getConfigFolderPath(applicationContext)
        val file = File("$folderPath/${uri.lastPathSegment}")
        // Comparing canonical parents rejects a last segment that resolves outside the config
        // folder. For a URL ending in "/..", the canonical file is the folder's own parent, so its
        // parent differs and SecurityException is thrown before anything is created.
        if (file.canonicalFile.parentFile != File("$folderPath/").canonicalFile) {
            throw SecurityException("invalid file name in url: $url")
        }
        // An existing file is not treated as an error here, because FileOutputStream below
        // truncates it before writing.
        file.createNewFile()
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(file)
            val readBuffer = ByteArray(4096)
            // read returns -1 at end of stream and otherwise the number of bytes it filled, which
            // is why only that count is written from the buffer.
            var read = input.read(readBuffer)
            while (read != -1) {
                fos.write(readBuffer, 0, read)
                read = input.read(readBuffer)
            }
            fos.flush()
            fos.close()
        } catch (e: java.lang.Exception) {
            // fos is still null if opening the stream failed, hence the safe call; the partly
            // written file is then deleted.
            fos?.close()
            file.delete()
            Log.e("writeToSdCard", "error: ", e)
        }
        return file
    }

}
