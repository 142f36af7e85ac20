import android.Manifest.permission.CAMERA
import android.app.*
import android.app.Service.*
import android.content.*
import android.content.Context.*
import android.os.Looper
import android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION
import android.view.ActionMode
import android.view.MotionEvent.*
import android.view.WindowManager.LayoutParams
import android.view.WindowManager.LayoutParams.*
import android.webkit.WebView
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
    UTSAndroid.activity = it.get()
    UTSAndroid.appId = "__UNI__AE0F392"
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun windows() = Shadow.extract<ShadowWindowManagerImpl>(RuntimeEnvironment.getApplication().getSystemService(WINDOW_SERVICE)).views

/** What the page's floatWindow.sendData(type, msg) does. */
fun sendFromPage(webView: WebView, type: Int, msg: String) = shadowOf(webView).getJavascriptInterface("floatWindow").run {
    javaClass.getMethod("sendData", Int::class.java, String::class.java).invoke(this, type, msg)
}

fun <T : Service> foreground(type: Class<T>): T = Robolectric.buildService(type).create().get().apply {
    startForeground(1, Notification.Builder(this, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build())
}

fun receiver(got: MutableList<String?>) = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) { got += intent.action }
}

@RunWith(RobolectricTestRunner::class)
class ApiModelOutlineTest {
    @Test
    fun cutoutModeIsSet() {
        val params = LayoutParams()
        ApiModelOutline.setLayoutInDisplayCutoutMode(params, 3)
        assertEquals(3, params.layoutInDisplayCutoutMode)
    }

    @Test
    fun stopForegroundRemovesOrDetachesTheNotification() {
        val services = listOf(foreground(LocalService::class.java), foreground(RemoteService::class.java), foreground(CactusJobService::class.java))
        ApiModelOutline.stopLocalServiceForeground(services[0] as LocalService, STOP_FOREGROUND_REMOVE)
        ApiModelOutline.stopRemoteServiceForeground(services[1] as RemoteService, STOP_FOREGROUND_DETACH)
        ApiModelOutline.stopJobServiceForeground(services[2] as CactusJobService, STOP_FOREGROUND_REMOVE)
        assertEquals("[true true, true false, true true]", "${services.map { shadowOf(it).run { "$isForegroundStopped $notificationShouldRemoved" } }}")
    }

    @Test
    fun fragmentAsksItsActivity() {
        val activity = host().get()
        val fragment = PermissionFragment()
        activity.fragmentManager.beginTransaction().add(fragment, "permissions").commitNow()
        ApiModelOutline.requestFragmentPermissions(fragment, arrayOf(CAMERA), 7)
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals("[$CAMERA] 7", "${asked.intent.extras!!.getStringArray(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList()} ${asked.requestCode}")
    }

    @Test
    fun insertionCallbackIsSet() {
        val editText = DCEditText(host().get())
        val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ActionMode.Callback::class.java)) { _, _, _ -> null } as ActionMode.Callback
        ApiModelOutline.setInsertionActionModeCallback(editText, callback)
        assertSame(callback, editText.customInsertionActionModeCallback)
    }

    @Test
    fun receiversGetMatchingBroadcasts() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).get()
        val got = mutableListOf<String?>()
        ApiModelOutline.registerActivityReceiver(activity, receiver(got), IntentFilter("a"), RECEIVER_NOT_EXPORTED)
        ApiModelOutline.registerActivityReceiverWithHandler(activity, receiver(got), IntentFilter("b"), CAMERA, null, RECEIVER_EXPORTED)
        ApiModelOutline.registerServiceReceiver(foreground(LocalService::class.java), receiver(got), IntentFilter("c"), RECEIVER_NOT_EXPORTED)
        shadowOf(activity.application).grantPermissions(CAMERA)
        for (action in listOf("a", "b", "c", "d")) activity.sendBroadcast(Intent(action))
        idle()
        assertEquals(listOf("a", "b", "c"), got)
    }

    @Test
    fun fileSystemExceptionsAreReturnedWithThePath() {
        assertEquals("/a /b", ApiModelOutline.newFileSystemException("/a").file + " " + ApiModelOutline.newFileSystemLoopException("/b").file)
    }
}

@RunWith(RobolectricTestRunner::class)
class FloatWindowTest {
    private val controller = host()
    private val activity = controller.get()
    private val floatWindow = FloatWindowByJs()
    private val webView = floatWindow.getWebViewByJs()
    private val results = mutableListOf<Any?>()
    private val callback = UTSCallback { results.addAll(it) }
    private val layout get() = webView.layoutParams.let { it as LayoutParams }.run { "${width}x$height $gravity $x,$y ${flags and 0x308} $type" }

    private fun touch(action: Int, x: Int, y: Int) = webView.dispatchTouchEvent(obtain(0, 0, action, x.toFloat(), y.toFloat(), 0))

    @Test
    fun runtimePermissionIsAskedAndAnswered() = with(floatWindow) {
        requestPermisonsByJs(CAMERA, callback)
        assertEquals(CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        idle()
        requestPermisonsByJs(CAMERA, callback)
        shadowOf(activity.application).grantPermissions(CAMERA)
        assertEquals(listOf(false), results)
        idle()
        requestPermisonsByJs(CAMERA, callback)
        assertEquals(listOf(false, true, true), results)
    }

    @Test
    fun settingsScreenIsTheAppsOverlayPermission() {
        floatWindow.goNotifationSettingByJs()
        assertEquals("$ACTION_MANAGE_OVERLAY_PERMISSION package:uni.UNIAE0F392", shadowOf(activity).nextStartedActivityForResult.intent.run { "$action $data" })
    }

    @Test
    fun overlayPermissionIsAnsweredOnReturn() = with(floatWindow) {
        requestPermisionByJs(callback)
        assertEquals(ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        controller.pause().resume()
        requestPermisionByJs(callback)
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(listOf(false), results)
        controller.pause().resume()
        requestPermisionByJs(callback)
        assertEquals(listOf(false, true, true), results)
    }

    @Test
    fun windowsAreAddedShownHiddenAndRemoved() = with(floatWindow) {
        createAndShowByJs()
        assertTrue(webView in windows() && isShowByJs())
        hideByJs()
        assertFalse(isShowByJs())
        showByJs()
        assertTrue(isShowByJs())
        dismissByJs()
        assertFalse(webView in windows() || isShowByJs())
        showOnePxWindowByJs(true)
        assertEquals(1, windows().last().layoutParams.run { width * height })
        showOnePxWindowByJs(false)
        assertEquals(1, windows().size)
    }

    @Test
    fun layoutTakesEffectWhenShownOrUpdated() = with(floatWindow) {
        setFixedWidthHeightByJs(true, 300.9, 200)
        setGravityMoreByJs(80, 10, 20)
        hasEditTextByJs(true)
        createAndShowByJs()
        assertEquals("300x200 80 10,20 0 2038", layout)
        setFixedWidthHeightByJs(false, 300, 200)
        setGravityByJs(3)
        setLocationByJs(5, 6)
        setImmersionStatusBarByJs(true)
        hasEditTextByJs(false)
        assertEquals("300x200 80 10,20 0 2038", layout)
        updateWindowByJs()
        assertEquals("-2x-2 3 5,6 776 2038", layout)
    }

    @Test
    fun dragStaysInTheBorderAndSettlesPerSidePattern() = with(floatWindow) {
        setFixedWidthHeightByJs(true, 100, 100)
        setBorderByJs(0, 0, 1000, 1000)
        setDragEnableByJs(true)
        createAndShowByJs()
        val settled = listOf(0, 1, 4, 6, 7, 12).map {
            setSidePatternByJs(it)
            setLocationByJs(300, 300)
            touch(ACTION_DOWN, 0, 0)
            touch(ACTION_MOVE, 2000, -1000)
            assertEquals(900 to 0, (webView.layoutParams as LayoutParams).run { x to y })
            touch(ACTION_MOVE, 1950, -800)
            touch(ACTION_UP, 1950, -800)
            (webView.layoutParams as LayoutParams).run { "$x,$y" }
        }
        assertEquals(listOf("850,200", "0,200", "850,900", "850,0", "900,200", "900,200"), settled)
    }

    @Test
    fun showPatternFollowsStartedActivities() = with(floatWindow) {
        createAndShowByJs()
        fun shown() = (0..3).map { setShowPatternByJs(it); isShowByJs() }
        val other = Robolectric.buildActivity(Activity::class.java).setup()
        controller.pause().stop()
        assertEquals(listOf(false, true, false, true), shown())
        other.pause().stop()
        assertEquals(listOf(false, false, true, true), shown())
        controller.start()
        assertEquals(listOf(true, true, false, true), shown())
    }

    @Test
    fun urlsAreLoaded() = with(floatWindow) {
        loadUrlByJs("https://example.com/")
        assertEquals("https://example.com/", shadowOf(webView).lastLoadedUrl)
        loadStaticHtmlFileByJs("/index.html")
        assertEquals("file:///android_asset/apps/__UNI__AE0F392/www/index.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun dataGoesBothWays() = with(floatWindow) {
        sendDataToJsByJs(1.5, "\"hi\"")
        assertEquals("onNativeData(1, \"\\\"hi\\\"\")", shadowOf(webView).lastEvaluatedJavascript)
        onListenerWebDataByJs(callback)
        sendFromPage(webView, 2, "hi")
        assertTrue(results.isEmpty())
        idle()
        assertEquals(listOf(2, "hi"), results)
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun pxFollowTheDensity() {
        assertEquals(150 to 67, floatWindow.convertHtmlPxToAndroidPxByJs(100) to floatWindow.convertAndroidPxToHtmlPxByJs(100))
    }

    @Test
    fun mainThreadWorkWaitsForTheLooper() = with(floatWindow) {
        runInMainThreadByJs(UTSCallback { results += "ran" })
        destoyWebViewByJs()
        assertFalse(results.isNotEmpty() || shadowOf(webView).wasDestroyCalled())
        idle()
        assertTrue(results == listOf("ran") && shadowOf(webView).wasDestroyCalled())
    }
}
