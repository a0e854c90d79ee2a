/*
 * Gives Timber a file sink: every log call builds one line and appends it straight to the file,
 * opening and closing it each time, so nothing is held in a buffer.
 */
package tv.ralsatix.watchdog.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Appends each log line, with its time, priority and tag, to log.txt in the config folder.
 */
class FileLoggingTree(context: Context) : Timber.Tree() {
    private val logFile = File(Utils.getConfigFolderPath(context), LOG_FILE_NAME)

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // A line holds the day-month-year time, the numeric priority (3 for Log.DEBUG, 6 for
        // Log.ERROR), the tag or nothing, then the message.
        val time = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(Date())
        try {
            logFile.appendText("$time $priority/${tag ?: ""}: $message\n")
        } catch (e: Exception) {
            // The failure goes to Logcat directly, because logging it through Timber would call
            // this tree again.
            Log.e("FileLoggingTree", "error: ", e)
        }
    }

    companion object {
        const val LOG_FILE_NAME = "log.txt"
    }
}
