/*
 * Runs one monitoring pass per intent. For every app in the config's monitoring data, it checks
 * whether the package appears in the ps process list and whether its heartbeat file is fresh. A
 * stale heartbeat with heartbeatRebootOs set reboots the device through Utils; otherwise any
 * failed check relaunches the app from its launch intent. Utils.startForeground is called in
 * onCreate, and the service stops itself once the pass ends, whatever happens. No pass runs when
 * no config is stored.
 */
package tv.ralsatix.watchdog.services

import android.app.IntentService
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.util.ArrayList
import org.apache.commons.exec.CommandLine
import org.apache.commons.exec.DefaultExecutor
import org.apache.commons.exec.PumpStreamHandler
import timber.log.Timber
import tv.ralsatix.watchdog.utils.Utils

class MonitoringService : IntentService("MonitoringService") {

    companion object {
        const val SERVICE_ID = 89
    }

    override fun onCreate() {
        super.onCreate()
        // Runs once per service instance, before IntentService passes any intent to
        // onHandleIntent.
        Utils.startForeground(this, "monitoring_service_channel", "monitoring_app", 2)
    }

    override fun onHandleIntent(intent: Intent?) {
        Timber.d("================================================================================")
        try {
            Timber.d("starting AppRestartService")
            val config = Utils.getAppConfig(this)
            if (config != null) {
                config.monitoringData.forEach { appMonitoringData ->
                    val isProcessRunning = isProcessStillRunning(config.isRootedDevice, appMonitoringData.packageName)
                    val isAppRunning = checkHeartbeat(config.heartbeatMinUptimeMinutes,
                                                      config.heartbeatMaxAgeMinutes,
                                                      config.heartbeatCheck,
                    appMonitoringData.heartbeatFilePath)

                    Timber.d("isProcessRunning: $isProcessRunning")
                    Timber.d("isAppRunning: $isAppRunning")

                    // A stale heartbeat takes precedence: with heartbeatRebootOs set, the device
                    // reboots even if ps lists the package. Example: process found, heartbeat
                    // stale, heartbeatRebootOs false, so the else branch relaunches the app.
                    if(!isAppRunning && config.heartbeatRebootOs) {
                        Utils.rebootDevice(this,
                                config.isRootedDevice,
                                config.deviceRequiresExplicitSuCommandParam,
                                MonitoringService::class.java)
                    } else if (!(isProcessRunning && isAppRunning)) {
                        // relaunch app
                        Timber.d("launch app")
                        if (config.isDebug) {
                            Utils.logAppRestart(this)
                        }
                        // getLaunchIntentForPackage returns null for a package that is not
                        // installed or has no launcher entry, and then nothing is started.
                        val launchIntent = packageManager.getLaunchIntentForPackage(appMonitoringData.packageName)
                        if (launchIntent != null) {
                            startActivity(launchIntent)
                        }
                    }
                }

            }
        } catch (e: Exception) {
            // An exception for any app aborts the loop, so later apps stay unchecked until the
            // next intent.
            Timber.e("ERROR: " + e.message)
            e.printStackTrace()
        } finally {
            Timber.d("stopping AppRestartService")
            // Runs after success or failure alike.
            stopForeground(true)
            stopSelf()
            Timber.d("================================================================================")
        }
    }

    /**
     * Builds a ps command, prefixed by su when rooted, for example su -c ps when the config asks
     * for the explicit -c flag. It runs the command and returns whether the package name occurs
     * anywhere in the output. Any failure leaves the output empty, which the caller treats as not
     * running.
     */
    private fun isProcessStillRunning(isRooted: Boolean, packageName: String): Boolean {

        // Below Android R the command goes through Apache Commons Exec; from R on it uses
        // Runtime.exec directly.
        val output: String = if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val commandLine: CommandLine

            if(isRooted) {
                commandLine = CommandLine("su")
                val appConfig = Utils.getAppConfig(this)
                if (appConfig != null && appConfig.deviceRequiresExplicitSuCommandParam) {
                    // Passing false to addArgument keeps the argument unquoted.
                    commandLine.addArgument("-c", false)
                }
                commandLine.addArgument("ps", false)
            } else {
                commandLine = CommandLine("ps")
            }

            val stdout = ByteArrayOutputStream()

            val psExecutor = DefaultExecutor()
            psExecutor.streamHandler = PumpStreamHandler(stdout)
            var temp = ""

            try {
                Timber.d("Executing: $commandLine")
                // execute blocks until the process exits and throws on a non-zero exit value,
                // which leaves temp empty.
                psExecutor.execute(commandLine)
                temp = stdout.toString()
            } catch (e: Exception) {
                Timber.e(e)
            }
            temp
        } else {

            val commands: ArrayList<String> = ArrayList()
            if(isRooted) {
                commands.add("su")
                val appConfig = Utils.getAppConfig(this)
                if (appConfig != null && appConfig.deviceRequiresExplicitSuCommandParam) {
                    commands.add("-c")
                }

                commands.add("ps")
            } else {
                commands.add("ps")
            }

            var temp = ""
            try {
                // Each list element is passed as its own argument, so su receives -c and ps
                // separately.
                val process: Process = Runtime.getRuntime().exec(commands.toTypedArray())
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                val output = StringBuffer()

                var line: String? = ""

                // The output is read before waiting, so that ps never blocks on a full pipe.
                while (reader.readLine().also({ line = it }) != null) {
                    output.append(line + "\n")
                }
                process.waitFor()
                // destroy() also closes the process's streams.
                process.destroy()
                temp = output.toString()
            } catch (e: Exception) {
                Timber.e(e)
            }
            temp
        }

        Timber.d("process list: $output")
        return output.contains(packageName)
    }

    /**
     * Returns true, meaning healthy, while device uptime is below the minimum, when the check is
     * off, or when no file path is set. Otherwise it returns true only if the file changed within
     * maxAgeHeartbeatMinutes.
     */
    private fun checkHeartbeat(minUptimeMinutes: Int,
                               maxAgeHeartbeatMinutes: Int,
                               heartbeatCheckEnabled: Boolean,
                               filePath: String?): Boolean {
        Timber.d("heartbeat filePath: $filePath")
        // app heartbeat
        val appUptimeThreshold = minUptimeMinutes * 60 * 1000
        // uptimeMillis counts time since boot, excluding deep sleep. Example: minUptimeMinutes 10
        // gives 600000 ms, so during the first ten minutes of uptime the heartbeat counts as
        // alive.
        if(SystemClock.uptimeMillis() < appUptimeThreshold) {
            Timber.d("device uptime too short - skipping heartbeat check")
            Timber.d("heartbeat check starts in ${SystemClock.uptimeMillis()} - ${appUptimeThreshold}ms")
            return true
        }

        if(!heartbeatCheckEnabled || filePath.isNullOrEmpty()) {
            Timber.d("heartbeat check enabled: $heartbeatCheckEnabled, filePath: $filePath")
            Timber.d("skipping heartbeat check")
            return true
        }

        val lastChange = Utils.getLastChangeDateOfFile(filePath)
        // Example: maxAge 5 gives 300000 ms, so a file last changed 360000 ms ago fails the check
        // and the caller relaunches or reboots. The last change value is subtracted from
        // currentTimeMillis, so it is read as epoch milliseconds.
        return (System.currentTimeMillis() - lastChange) < maxAgeHeartbeatMinutes * 60 * 1000
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("MonitoringService onDestroy")
    }
}
