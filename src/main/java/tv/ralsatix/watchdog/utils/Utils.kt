/*
 * Gathers file, JSON, shell and scheduling helpers for the watchdog. An AppConfig is stored as
 * indented JSON, written by a Moshi instance built on each call, in a folder under the
 * app-specific external files directory. The heartbeat file lives in a folder of the same name at
 * the shared external storage root. Root work goes through su, either as a stdin line to launch
 * apps or as command-line arguments via commons-exec, and repeating AlarmManager alarms start
 * UpdateService and MonitoringService.
 */
package tv.ralsatix.watchdog.utils

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import androidx.core.app.NotificationCompat

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.apache.commons.exec.CommandLine
import org.apache.commons.exec.DefaultExecutor
import org.apache.commons.exec.PumpStreamHandler

import timber.log.Timber

import tv.ralsatix.watchdog.R

import tv.ralsatix.watchdog.constants.Constants
import tv.ralsatix.watchdog.entities.AppConfig
import tv.ralsatix.watchdog.services.MonitoringService
import tv.ralsatix.watchdog.services.UpdateService
import tv.ralsatix.watchdog.utils.moshi.InstallationMethodAdapter

object Utils {

    fun createBaseFolders(context: Context) {
        val ralsatixConfigFolder = File(getConfigFolderPath(context))
        if (!ralsatixConfigFolder.exists()) {
            // mkdir creates only the final "ralsatix" folder, not missing parents.
            ralsatixConfigFolder.mkdir()
        }
    }

    @JvmStatic
    fun getConfigFolderPath(context: Context): String {
        return context.getExternalFilesDir(null)
                .toString() + "/" + Constants.RALSATIX_FOLDER
    }

    @JvmStatic
    fun getHeartbeatFolderPath(): String {
        return Environment.getExternalStorageDirectory()
                .toString() + "/" + Constants.RALSATIX_FOLDER
    }

    private fun getConfigFilePath(context: Context): String {
        return getConfigFolderPath(context)+ "/" + Constants.CONFIG_FILE_NAME
    }

    fun getHeartbeatFilePath(): String {
        return getHeartbeatFolderPath() + "/" + Constants.HEARTBEAT_FILE_NAME
    }

    /**
     * Returns null when the file is missing or when mapping, decoding or parsing throws; the
     * finally block closes the stream even after a successful return.
     */
    fun getAppConfig(context: Context): AppConfig? {
        val file = File(getConfigFilePath(context))
        if (file.exists()) {
            val stream = FileInputStream(file)
            try {
                val fc = stream.channel
                // Maps the whole file read-only and decodes it with the platform default charset.
                val bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size())
                var jsonText = Charset.defaultCharset().decode(bb).toString()
                val moshi = getMoshi()
                return moshi.adapter(AppConfig::class.java).fromJson(jsonText)
            } catch (e: Exception){
                e.printStackTrace()
            }finally {
                stream.close()
            }
        }
        return null
    }

    fun saveConfig(appConfig: AppConfig, context: Context) {
        // Creates the folder first, because createNewFile fails when the parent directory does not
        // exist.
        createBaseFolders(context)
        val file = File(getConfigFilePath(context))
        if (!file.exists()) {
            file.createNewFile()
        }
        // writeText replaces the whole file, so each save stores the full config as JSON indented
        // by two spaces.
        file.writeText(getPrettyPrintTextFromObject(appConfig))
    }

    /**
     * Appends one dd-MM-yyyy HH:mm:ss line per call to a log in the config folder. An IOException
     * from createNewFile, for example when the folder is missing, reaches the caller, while write
     * errors are only printed.
     */
    @Throws(IOException::class)
    fun logAppRestart(context: Context) {
        val fileName = "RestartLogger.txt"
        val file = File(getConfigFolderPath(context)+ "/"+ fileName)
        file.createNewFile()
        if (file.exists()) {
            val stream = FileOutputStream(file, true)
            try {
                val todayDate = Date()
                val thisDate = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(todayDate)
                stream.write(thisDate.toByteArray())
                stream.write("\n".toByteArray())
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                stream.close()
            }
        }
    }

    /**
     * Returns the modification time in epoch milliseconds. When the file is missing or the check
     * throws, it returns the current time instead, so a missing heartbeat reads as just written,
     * with an age of zero.
     */
    fun getLastChangeDateOfFile(filePath: String): Long {
        return try {
            val file = File(filePath)
            if (file.exists())
            {
                var fileLastChangeDate: Long = file.lastModified()
                Timber.d("heartbeat file found. last modified = $fileLastChangeDate")
                return fileLastChangeDate
            }
            else
            {
                Timber.d("heartbeat file not found.")
                return System.currentTimeMillis()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            System.currentTimeMillis()
        }
    }

    /**
     * Launches the package's launcher activity from a root shell, using monkey with a single
     * event. An IOException, such as su failing to start, is printed and ignored.
     */
    fun startApp(packageName: String) {
        try {
            val suProcess = Runtime.getRuntime().exec("su")
            val os = DataOutputStream(suProcess.outputStream)

            // Quoting keeps the package name a single shell word.
            val cmd = "monkey -p ${shellQuote(packageName)} -c android.intent.category.LAUNCHER 1"

            os.writeBytes(
                """
                $cmd

            """.trimIndent()
            )
            // Closing sends the buffered line to su, which runs it and ends at the end of its input.
            os.close()

        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Wraps the value in single quotes and rewrites each inner quote as '\''; for example, a'b
     * becomes 'a'\''b'.
     */
    private fun shellQuote(value: String): String {
        return "'" + value.replace("'", "'\\''") + "'"
    }

    /**
     * Builds a new instance on every call. The custom adapter added first is consulted before the
     * reflective Kotlin factory.
     */
    fun getMoshi(): Moshi {
        return Moshi.Builder()
                .add(InstallationMethodAdapter())
                .add(KotlinJsonAdapterFactory())
                .build()
    }
    /**
     * Serializes with the object's runtime class; a null object gives an empty string rather than
     * JSON null.
     */
    fun jsonSerialize(obj: Any?): String {
        if (obj == null) {
            return ""
        }
        return getMoshi().adapter(obj.javaClass).toJson(obj)
    }

    /**
     * Works like jsonSerialize but indents two spaces per level; saveConfig writes this form.
     */
    fun getPrettyPrintTextFromObject(obj: Any?): String {
        if (obj == null) {
            return ""
        }
        return getMoshi().adapter(obj.javaClass).indent("  ").toJson(obj)
    }

    /**
     * A service that its alarm starts through getForegroundService must call startForeground soon.
     * On O and later a notification channel must exist before a notification can be posted to it.
     */
    fun startForeground(service: Service, channelId: String, channelName: String, notificationId: Int) {
        // Below O, no channel or notification is created and startForeground is not called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            val notification = NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("")
                .setContentText("").build()
            service.startForeground(notificationId, notification)
        }
    }

    /**
     * Schedules UpdateService at a fixed interval in milliseconds, starting now.
     * FLAG_CANCEL_CURRENT with request code 90 cancels the earlier PendingIntent, so only the
     * newest schedule fires. On O and later, the alarm starts a foreground service.
     */
    fun startRepeatingAppUpdaterService(context: Context, interval: Long){
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val serviceToStart = Intent(context, UpdateService::class.java)
        val servicePI: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(
                    context, 90, serviceToStart,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getService(
                    context, 90, serviceToStart,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        // RTC_WAKEUP wakes the device, and the first run is due immediately; since KitKat,
        // repeating alarms are inexact.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, servicePI);
    }

    /**
     * Uses the same scheme as the updater, with MonitoringService.SERVICE_ID as the request code,
     * so rescheduling cancels the previous PendingIntent that uses that code.
     */
    fun startRepeatingMonitoringService(context: Context, interval: Long){
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val serviceToStart = Intent(context, MonitoringService::class.java)
        val servicePI: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(
                    context, MonitoringService.SERVICE_ID, serviceToStart,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getService(
                    context, MonitoringService.SERVICE_ID, serviceToStart,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, servicePI);
    }

    /**
     * Function to reboot the device, either through DevicePolicyManager or Root
     *
     * @param isRooted Is the app currently running with root privs
     * @param componentClass The Class object of the broadcast receiver module
     *
     */
    fun rebootDevice(context: Context, isRooted: Boolean, deviceRequiresExplicitSuCommandParam: Boolean, componentClass: Class<*>) {
        // The root path hands the reboot to runAsRoot, which logs its own failures.
        if (isRooted) {
            Timber.i("Trying to reboot device using su reboot command")
            runAsRoot(deviceRequiresExplicitSuCommandParam, "0", "svc", "power", "reboot")
        } else {
            Timber.i("Trying to reboot device using DevicePolicyManager")

            // DevicePolicyManager.reboot exists from N onward and succeeds only for a device
            // owner; a SecurityException or any other failure is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    val devicePolicyManager =
                            context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    val adminMdm = ComponentName(context, componentClass)
                    devicePolicyManager.reboot(adminMdm)
                } catch (e: Exception) {
                    Timber.e("ERROR: Failed reboot via DevicePolicyManager - ${e.message}")
                    e.printStackTrace()
                }
            } else {
                Timber.e("ERROR: Reboot via DevicePolicyManager requires Android N+")
            }
        }
    }

    /**
     * Runs the command through su, e.g. `su -c pm install -r <apk>`.
     */
    fun runAsRoot(deviceRequiresExplicitSuCommandParam: Boolean, vararg command: String) {
        // Arguments are added without quoting, so with the flag set the process runs as su -c
        // followed by each part as a separate argument.
        val cmdLine = CommandLine("su")
        if(deviceRequiresExplicitSuCommandParam)
        {
            cmdLine.addArgument("-c", false)
        }
        command.forEach { cmdLine.addArgument(it, false) }

        val outputStream = ByteArrayOutputStream()
        // One stream collects both standard output and standard error.
        val pumpStreamHandler = PumpStreamHandler(outputStream)

        val executor = DefaultExecutor()
        executor.streamHandler = pumpStreamHandler

        try {
            Timber.d("Executing: $cmdLine")
            // execute blocks until su exits and throws on a nonzero exit code, so the output is
            // logged only on success.
            executor.execute(cmdLine)
            Timber.d("Output: $outputStream")
        } catch (e: java.lang.Exception) {
            Timber.e("Exception: ${e.message}")
        }
    }
}
