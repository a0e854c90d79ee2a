/*
 * Stand-in for androidx.databinding:databinding-runtime, which no registry here serves: only what the
 * activities call. Android's build generates one binding class per layout; this finds it by the same
 * naming rule (res/layout/activity_main.xml -> <package>.databinding.ActivityMainBinding) and builds
 * it on the inflated content view.
 */
package androidx.databinding

import android.app.Activity
import android.view.View
import android.view.ViewGroup

object DataBindingUtil {
    @JvmStatic
    fun <T : ViewDataBinding> setContentView(activity: Activity, layoutId: Int): T {
        activity.setContentView(layoutId)
        val content: ViewGroup = activity.findViewById(android.R.id.content)!!
        val className = activity.resources.getResourceEntryName(layoutId)
            .split('_').joinToString("") { it.replaceFirstChar(Char::uppercaseChar) } + "Binding"
        @Suppress("UNCHECKED_CAST")
        return Class.forName("${activity.packageName}.databinding.$className")
            .getConstructor(View::class.java)
            .newInstance(content.getChildAt(0)) as T
    }
}
