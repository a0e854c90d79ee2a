/*
 * Application subclass whose onCreate only calls the superclass implementation.
 */
package tv.ralsatix.watchdog

import android.app.Application

class AutoUpdaterApp : Application() {
    override fun onCreate() {
        super.onCreate()
    }

}
