package tv.ralsatix.watchdog

import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.Application
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import tv.ralsatix.watchdog.entities.AppConfig
import tv.ralsatix.watchdog.utils.Utils

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * All-files access as Environment.isExternalStorageManager reads it: Robolectric starts with no
 * external storage volume, and allows every app op.
 */
fun setStorageAccess(granted: Boolean) {
    ShadowEnvironment.addExternalDir("sdcard")
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
        app.applicationInfo.uid, app.packageName, if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
}

fun storeConfig(config: AppConfig) = Utils.saveConfig(config, app)

/** What the device stand-in (stubs/device) was asked to do, emptied by [clearDeviceLog]. */
val deviceLog = File(System.getenv("DEVICE_LOG"))

fun clearDeviceLog() = deviceLog.writeText("")

fun deviceLogLines(): List<String> = deviceLog.readLines()

/** Starts the service as its alarm does and waits until its worker thread has handled the intent. */
fun <T : IntentService> runIntentService(serviceClass: Class<T>): T {
    val service = Robolectric.buildService(serviceClass, Intent()).create().startCommand(0, 1).get()
    val field = IntentService::class.java.getDeclaredField("mServiceLooper").apply { isAccessible = true }
    shadowOf(field.get(service) as Looper).idle()
    return service
}

/** Request code and interval of each scheduled alarm, as the service that it starts. */
fun scheduledAlarms(): Map<String, Pair<Int, Long>> {
    val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    return shadowOf(alarmManager).scheduledAlarms.associate { alarm ->
        val pendingIntent = shadowOf(alarm.operation)
        assertEquals(true, pendingIntent.isForegroundService)
        pendingIntent.savedIntent.component!!.shortClassName to (pendingIntent.requestCode to alarm.interval)
    }
}
