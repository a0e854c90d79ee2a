package tv.ralsatix.watchdog.ui.activities

import androidx.appcompat.app.AppCompatActivity

/**
 * Common base of the app's screens: an AppCompat activity, for its action bar and activity results.
 */
abstract class BaseActivity : AppCompatActivity()
