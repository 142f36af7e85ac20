// Stand-in for the uni-app runtime (io.dcloud.uts), the host that loads this plug-in: only what the plug-in calls.
package io.dcloud.uts

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

/** A JS function, as the host passes it. */
fun interface UTSCallback {
    operator fun invoke(vararg args: Any?)
}

fun <T> utsArrayOf(vararg items: T) = items.toList()

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
}

class UTSTaskDispatcher {
    fun async(task: (Any?) -> Unit, param: Any?) = Handler(Looper.getMainLooper()).post { task(param) }
}

object UTSAndroid {
    /** Set by the host. */
    var appId = ""
    var activity: Activity? = null

    fun getUniActivity() = activity

    fun getDispatcher(name: String) = UTSTaskDispatcher()

    fun checkSystemPermissionGranted(activity: Activity, names: List<String>) =
        names.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** Answers on the main looper from the permission state then. */
    fun requestSystemPermission(activity: Activity, names: List<String>, granted: (Boolean, List<String>) -> Unit, denied: (Boolean, List<String>) -> Unit) {
        activity.requestPermissions(names.toTypedArray(), 0)
        getDispatcher("main").async({ _ ->
            val refused = names.filterNot { checkSystemPermissionGranted(activity, listOf(it)) }
            if (refused.isEmpty()) granted(true, names) else denied(false, refused)
        }, null)
    }
}
