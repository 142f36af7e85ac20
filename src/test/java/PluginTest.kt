/*
 * Drives the plug-in's two entry points, ApiModelOutline and FloatWindowByJs, under Robolectric,
 * with a real Activity registered in UTSAndroid playing the host. The top-level helpers set up
 * that host, run the main looper, print and assert each result, and put services into the
 * foreground. JUnit builds a new FloatWindowTest for every test, so each test gets a fresh
 * activity, plugin and result list. Many tests check that an answer arrives only after idle() runs
 * the queued main-looper work. Callbacks append to results, so one list records a whole sequence
 * of answers.
 */
import android.Manifest.permission.CAMERA
import android.app.*
import android.app.Service.*
import android.content.*
import android.content.Context.*
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
import android.os.Looper
import android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION
import android.view.ActionMode
import android.view.MotionEvent.*
import android.view.WindowManager.LayoutParams
import androidx.appcompat.app.AppCompatActivity
import app.apimodel.ApiModelOutline
import com.gyf.cactus.service.*
import com.hjq.permissions.PermissionFragment
import io.dcloud.common.core.ui.keyboard.DCEditText
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import uts.sdk.modules.androidFloatwindow.FloatWindowByJs
import java.lang.reflect.Proxy

/** The host's part: the activity that runs the page, and the app's id. */
fun host() = Robolectric.buildActivity(Activity::class.java).setup().also {
    // UTSAndroid.getUniActivity returns this field, so host() must run before anything looks up
    // the host activity.
    UTSAndroid.activity = it.get()
    // urlsAreLoaded expects this id inside the asset path of the loaded page.
    UTSAndroid.appId = "__UNI__AE0F392"
}

/**
 * Runs every task posted to the main looper, which is where broadcasts, permission answers, page
 * data and runInMainThreadByJs work arrive; until then they stay queued.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Prints what came of a job, then checks it. */
fun <T> seen(what: String, expected: T, actual: T) {
    // The print comes before the assertion, so the line appears even when the check fails.
    println("$what: $actual")
    assertEquals(expected, actual)
}

/**
 * create() alone leaves the service in the background; startForeground gives the
 * stop*ServiceForeground calls a foreground state and a notification to act on.
 */
fun <T : Service> foreground(type: Class<T>): T = Robolectric.buildService(type).create().get().apply {
    startForeground(1, Notification.Builder(this, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build())
}

@RunWith(RobolectricTestRunner::class)
class ApiModelOutlineTest {
    @Test
    fun cutoutModeIsSet() {
        val params = LayoutParams()
        ApiModelOutline.setLayoutInDisplayCutoutMode(params, 3)
        seen("setLayoutInDisplayCutoutMode(3)", 3, params.layoutInDisplayCutoutMode)
    }

    @Test
    fun stopForegroundRemovesOrDetachesTheNotification() {
        val local = foreground(LocalService::class.java)
        val remote = foreground(RemoteService::class.java)
        val job = foreground(CactusJobService::class.java)
        ApiModelOutline.stopLocalServiceForeground(local, STOP_FOREGROUND_REMOVE)
        ApiModelOutline.stopRemoteServiceForeground(remote, STOP_FOREGROUND_DETACH)
        ApiModelOutline.stopJobServiceForeground(job, STOP_FOREGROUND_REMOVE)
        // Each pair reads "stopped removed": REMOVE is expected to stop and drop the notification
        // (true true), and DETACH to stop but keep it (true false).
        seen("stop*ServiceForeground(REMOVE, DETACH, REMOVE): stopped, removed", "true true, true false, true true",
            listOf(local, remote, job).joinToString { shadowOf(it).run { "$isForegroundStopped $notificationShouldRemoved" } })
    }

    @Test
    fun fragmentAsksItsActivity() {
        val activity = host().get()
        val fragment = PermissionFragment()
        // commitNow attaches the fragment at once; a fragment that is not attached to an activity
        // cannot request permissions.
        activity.fragmentManager.beginTransaction().add(fragment, "permissions").commitNow()
        ApiModelOutline.requestFragmentPermissions(fragment, arrayOf(CAMERA), 7)
        // Robolectric records the permission request as an activity started for result, carrying
        // the names extra and the request code.
        val asked = shadowOf(activity).nextStartedActivityForResult
        seen("requestFragmentPermissions: asked", "[$CAMERA] 7", "${asked.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList()} ${asked.requestCode}")
    }

    @Test
    fun insertionCallbackIsSet() {
        val editText = DCEditText(host().get())
        // A proxy that answers null to every call is enough, because only the callback's identity
        // is checked.
        val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ActionMode.Callback::class.java)) { _, _, _ -> null } as ActionMode.Callback
        ApiModelOutline.setInsertionActionModeCallback(editText, callback)
        seen("setInsertionActionModeCallback: set", true, editText.customInsertionActionModeCallback === callback)
    }

    @Test
    fun receiversGetMatchingBroadcasts() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).get()
        val got = mutableListOf<String?>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { got += intent.action }
        }
        ApiModelOutline.registerActivityReceiver(activity, receiver, IntentFilter("a"), RECEIVER_NOT_EXPORTED)
        // Senders must hold CAMERA for this receiver, so the permission is granted below before
        // the broadcasts go out.
        ApiModelOutline.registerActivityReceiverWithHandler(activity, receiver, IntentFilter("b"), CAMERA, null, RECEIVER_EXPORTED)
        ApiModelOutline.registerServiceReceiver(foreground(LocalService::class.java), receiver, IntentFilter("c"), RECEIVER_NOT_EXPORTED)
        shadowOf(activity.application).grantPermissions(CAMERA)
        // "d" matches no filter and must not arrive; the other three reach the same receiver,
        // whichever registration they came through.
        for (action in listOf("a", "b", "c", "d")) activity.sendBroadcast(Intent(action))
        // Broadcasts are delivered on the main looper, so got stays empty until this point.
        idle()
        seen("receivers of a, b, c got", listOf("a", "b", "c"), got)
    }

    @Test
    fun fileSystemExceptionsAreReturnedWithThePath() = seen("newFileSystem(Loop)Exception", "/a /b",
        ApiModelOutline.newFileSystemException("/a").file + " " + ApiModelOutline.newFileSystemLoopException("/b").file)
}

@RunWith(RobolectricTestRunner::class)
class FloatWindowTest {
    /**
     * Fields initialize top to bottom, so the host activity and app id are already set in
     * UTSAndroid when FloatWindowByJs is constructed.
     */
    private val controller = host()
    private val activity = controller.get()
    private val plugin = FloatWindowByJs()
    private val webView = plugin.getWebViewByJs()
    private val results = mutableListOf<Any?>()
    private val callback = UTSCallback { results.addAll(it) }
    /**
     * Because this is a getter, each read lists the views the window manager holds at that moment,
     * including adds and removes made since the last read.
     */
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(activity.application.getSystemService(WINDOW_SERVICE)).views
    /**
     * Reads the params the window manager holds for the WebView as "WxH gravity x,y flags type",
     * with the flags masked by 0x308 so that only those bits are compared.
     */
    private val layout get() = (webView.layoutParams as LayoutParams).run { "${width}x$height $gravity $x,$y ${flags and 0x308} $type" }

    /**
     * The events carry no offset, so rawX and rawY equal x and y, and drag distances are plain
     * coordinate differences.
     */
    private fun touch(action: Int, x: Int, y: Int) = webView.dispatchTouchEvent(obtain(0, 0, action, x.toFloat(), y.toFloat(), 0))

    @Test
    fun runtimePermissionIsAskedAndAnswered() {
        // CAMERA is not granted yet, so idle() answers this first request with false.
        plugin.requestPermisonsByJs(CAMERA, callback)
        idle()
        // This request is granted before idle() runs, and the answer is computed only when the
        // looper runs, so it reads the new state (true); until then results holds only the first
        // false.
        plugin.requestPermisonsByJs(CAMERA, callback)
        shadowOf(activity.application).grantPermissions(CAMERA)
        assertEquals(listOf(false), results)
        idle()
        // With the permission already held, this request is expected to answer true at once,
        // without idle().
        plugin.requestPermisonsByJs(CAMERA, callback)
        seen("requestPermisonsByJs: refused, allowed, already", listOf(false, true, true), results)
    }

    @Test
    fun overlayPermissionScreenIsOpenedAndAnswered() {
        plugin.goNotifationSettingByJs()
        seen("goNotifationSettingByJs opened", "$ACTION_MANAGE_OVERLAY_PERMISSION package:uni.UNIAE0F392", shadowOf(activity).nextStartedActivityForResult.intent.run { "$action $data" })
        plugin.requestPermisionByJs(callback)
        assertEquals(ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        // The answer is read when the activity resumes from the settings screen; overlays are
        // still off, so the answer is false.
        controller.pause().resume()
        plugin.requestPermisionByJs(callback)
        // Overlays are switched on before the next resume, so the second answer is true. The third
        // request is answered true at once because the permission is already held.
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(listOf(false), results)
        controller.pause().resume()
        plugin.requestPermisionByJs(callback)
        seen("requestPermisionByJs: refused, allowed, already", listOf(false, true, true), results)
    }

    @Test
    fun windowsAreAddedShownHiddenAndRemoved() {
        plugin.createAndShowByJs()
        val shown = mutableListOf(webView in windows, plugin.isShowByJs())
        plugin.hideByJs()
        shown += plugin.isShowByJs()
        plugin.showByJs()
        shown += plugin.isShowByJs()
        plugin.dismissByJs()
        shown += listOf(webView in windows, plugin.isShowByJs())
        // createAndShowByJs is expected to add the WebView and show it. Hide and show then toggle
        // isShow while the window stays added, and dismissByJs removes the window, which turns
        // isShow false.
        seen("createAndShow, hide, show, dismiss: added, shown", listOf(true, true, false, true, false, false), shown)
        plugin.showOnePxWindowByJs(true)
        // The 1-pixel window is the most recently added view.
        seen("showOnePxWindowByJs(true)", "1x1", windows.last().layoutParams.run { "${width}x$height" })
        plugin.showOnePxWindowByJs(false)
        seen("showOnePxWindowByJs(false): windows left", 0, windows.size - 1)
    }

    @Test
    fun layoutTakesEffectWhenShownOrUpdated() {
        // The width 300.9 is expected to arrive as 300 px.
        plugin.setFixedWidthHeightByJs(true, 300.9, 200)
        plugin.setGravityMoreByJs(80, 10, 20)
        plugin.hasEditTextByJs(true)
        plugin.createAndShowByJs()
        plugin.setFixedWidthHeightByJs(false, 300, 200)
        plugin.setGravityByJs(3)
        plugin.setLocationByJs(5, 6)
        plugin.setImmersionStatusBarByJs(true)
        plugin.hasEditTextByJs(false)
        // The window still holds the params from createAndShowByJs: a fixed 300x200 size, gravity
        // 80 at 10,20, and none of the masked flags set.
        assertEquals("300x200 80 10,20 0 2038", layout)
        plugin.updateWindowByJs()
        // After the update, the later setters take effect: size back to WRAP_CONTENT (-2), gravity
        // 3 at 5,6, and masked flags 776, which equals 0x308, so every masked bit is set.
        seen("updateWindowByJs", "-2x-2 3 5,6 776 2038", layout)
    }

    @Test
    fun dragStaysInTheBorderAndSettlesPerSidePattern() {
        plugin.setFixedWidthHeightByJs(true, 100, 100)
        plugin.setBorderByJs(0, 0, 1000, 1000)
        plugin.setDragEnableByJs(true)
        plugin.createAndShowByJs()
        val settled = listOf(0, 1, 4, 6, 7, 12).map {
            plugin.setSidePatternByJs(it)
            plugin.setLocationByJs(300, 300)
            touch(ACTION_DOWN, 0, 0)
            touch(ACTION_MOVE, 2000, -1000)
            // A 1000-px border minus the 100-px size keeps x and y within 0..900. Moving by
            // (+2000, -1000) from 300,300 therefore clamps to 900,0.
            assertEquals("900,0", layout.split(" ")[2])
            touch(ACTION_MOVE, 1950, -800)
            // The second move shifts the window by (-50, +200) to 850,200 before release. Each
            // side pattern then settles it: 0 stays put; 1 goes to the left edge (x 0); 4 goes to
            // the bottom (y 900). Pattern 6 picks the nearer of top and bottom (distance 200
            // against 700, so y 0). Pattern 7 picks the nearest of all four edges (right, at
            // distance 50, so x 900). Pattern 12 acts as 12-7=5, left or right, so it also settles
            // right.
            touch(ACTION_UP, 1950, -800)
            layout.split(" ")[2]
        }
        seen("side patterns 0, 1, 4, 6, 7, 12 settle at", listOf("850,200", "0,200", "850,900", "850,0", "900,200", "900,200"), settled)
    }

    @Test
    fun showPatternFollowsStartedActivities() {
        plugin.createAndShowByJs()
        // Sets patterns 0 to 3 in turn and records isShow after each one, which leaves the pattern
        // at 3.
        fun shown() = (0..3).map { plugin.setShowPatternByJs(it); plugin.isShowByJs() }
        // This second started activity keeps the started count above zero while the host activity
        // is stopped.
        val other = Robolectric.buildActivity(Activity::class.java).setup()
        controller.pause().stop()
        // With the host stopped and the other activity running: pattern 0 (host started) gives
        // false, 1 (any started) true, 2 (none started) false, and 3 always true.
        assertEquals(listOf(false, true, false, true), shown())
        other.pause().stop()
        // With both activities stopped, only patterns 2 and 3 show.
        assertEquals(listOf(false, false, true, true), shown())
        controller.start()
        seen("show patterns 0-3 shown", listOf(true, true, false, true), shown())
    }

    @Test
    fun urlsAreLoaded() {
        plugin.loadUrlByJs("https://example.com/")
        assertEquals("https://example.com/", shadowOf(webView).lastLoadedUrl)
        plugin.loadStaticHtmlFileByJs("/index.html")
        // A path starting with a slash is expected to resolve under the asset folder for app id
        // __UNI__AE0F392.
        seen("loadStaticHtmlFileByJs", "file:///android_asset/apps/__UNI__AE0F392/www/index.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun dataGoesBothWays() {
        plugin.sendDataToJsByJs(1.5, "\"hi\"")
        // The 1.5 is expected to arrive as 1. The message, which already contains quotes, is
        // quoted again with its inner quotes escaped.
        seen("sendDataToJsByJs ran", "onNativeData(1, \"\\\"hi\\\"\")", shadowOf(webView).lastEvaluatedJavascript)
        plugin.onListenerWebDataByJs(callback)
        // This is the page-side object registered as "floatWindow"; its sendData method is invoked
        // by reflection, the same way the page would call it.
        val fromPage = shadowOf(webView).getJavascriptInterface("floatWindow") // the page calls floatWindow.sendData(2, "hi")
        fromPage.javaClass.getMethod("sendData", Int::class.java, String::class.java).invoke(fromPage, 2, "hi")
        // sendData posts its work to the main looper, so the callback has not run yet.
        assertTrue(results.isEmpty())
        idle()
        seen("onListenerWebDataByJs got", listOf(2, "hi"), results)
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun pxFollowTheDensity() = seen("px at density 1.5", 150 to 67,
        plugin.convertHtmlPxToAndroidPxByJs(100) to plugin.convertAndroidPxToHtmlPxByJs(100))

    @Test
    fun mainThreadWorkWaitsForTheLooper() {
        plugin.runInMainThreadByJs(UTSCallback { results += "ran" })
        plugin.destoyWebViewByJs()
        // Both the callback and the WebView's destroy are expected to wait for the looper.
        assertFalse(results.isNotEmpty() || shadowOf(webView).wasDestroyCalled())
        idle()
        seen("runInMainThreadByJs, destoyWebViewByJs", "[ran] true", "$results ${shadowOf(webView).wasDestroyCalled()}")
    }
}
