import android.Manifest.permission.CAMERA
import android.app.Activity
import android.app.Service.*
import android.content.Context.*
import android.content.Intent
import android.content.IntentFilter
import android.view.ActionMode
import android.view.WindowManager.LayoutParams
import androidx.appcompat.app.AppCompatActivity
import app.apimodel.ApiModelOutline
import com.gyf.cactus.service.*
import com.hjq.permissions.PermissionFragment
import io.dcloud.common.core.ui.keyboard.DCEditText
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import uts.sdk.modules.androidFloatwindow.FloatWindowByJs
import java.lang.reflect.Proxy

/** The start (`mvn -q test -Dtest=Example`): the jobs run as their callers run them, one printed line per result. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun apiModelOutline() {
        val params = LayoutParams()
        ApiModelOutline.setLayoutInDisplayCutoutMode(params, 1)
        println("setLayoutInDisplayCutoutMode(1): ${params.layoutInDisplayCutoutMode}")
        val local = foreground(LocalService::class.java)
        val remote = foreground(RemoteService::class.java)
        val job = foreground(CactusJobService::class.java)
        ApiModelOutline.stopLocalServiceForeground(local, STOP_FOREGROUND_REMOVE)
        ApiModelOutline.stopRemoteServiceForeground(remote, STOP_FOREGROUND_DETACH)
        ApiModelOutline.stopJobServiceForeground(job, STOP_FOREGROUND_REMOVE)
        for (s in listOf(local, remote, job)) println("${s.javaClass.simpleName} stopped ${shadowOf(s).isForegroundStopped}, notification removed ${shadowOf(s).notificationShouldRemoved}")
        val activity = host().get()
        val fragment = PermissionFragment()
        activity.fragmentManager.beginTransaction().add(fragment, "permissions").commitNow()
        ApiModelOutline.requestFragmentPermissions(fragment, arrayOf(CAMERA), 7)
        println("requestFragmentPermissions: ${shadowOf(activity).nextStartedActivityForResult.run { "${intent.extras}, request code $requestCode" }}")
        val editText = DCEditText(activity)
        val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ActionMode.Callback::class.java)) { _, _, _ -> null } as ActionMode.Callback
        ApiModelOutline.setInsertionActionModeCallback(editText, callback)
        println("setInsertionActionModeCallback: set ${editText.customInsertionActionModeCallback === callback}")
        val appCompat = Robolectric.buildActivity(AppCompatActivity::class.java).get()
        val got = mutableListOf<String?>()
        ApiModelOutline.registerActivityReceiver(appCompat, receiver(got), IntentFilter("activity"), RECEIVER_NOT_EXPORTED)
        ApiModelOutline.registerActivityReceiverWithHandler(appCompat, receiver(got), IntentFilter("handler"), CAMERA, null, RECEIVER_EXPORTED)
        ApiModelOutline.registerServiceReceiver(local, receiver(got), IntentFilter("service"), RECEIVER_NOT_EXPORTED)
        shadowOf(appCompat.application).grantPermissions(CAMERA)
        for (action in listOf("activity", "handler", "service")) appCompat.sendBroadcast(Intent(action))
        idle()
        println("the three receivers got $got")
        println("${ApiModelOutline.newFileSystemException("/a")}; ${ApiModelOutline.newFileSystemLoopException("/b")}")
        ApiModelOutline.noOperation()
        ApiModelOutline.placeholderOutline()
        ApiModelOutline.emptyOutline()
    }

    @Test
    fun floatWindow() {
        val controller = host()
        with(FloatWindowByJs()) { floatWindow(controller) }
    }

    private fun FloatWindowByJs.floatWindow(controller: ActivityController<Activity>) {
        val webView = getWebViewByJs()
        fun say(what: String) = UTSCallback { println("$what: ${it.toList()}") }
        fun layout() = webView.layoutParams.toString().lines().take(2).joinToString("")
        println("isHavePermisionByJs(CAMERA): ${isHavePermisionByJs(CAMERA)}")
        requestPermisonsByJs(CAMERA, say("requestPermisonsByJs(CAMERA)"))
        shadowOf(controller.get().application).grantPermissions(CAMERA) // the person allows it
        idle()
        println("checkPermissionByJs: ${checkPermissionByJs()}")
        goNotifationSettingByJs()
        println("goNotifationSettingByJs opened ${shadowOf(controller.get()).nextStartedActivityForResult.intent.run { "$action $data" }}")
        requestPermisionByJs(say("requestPermisionByJs"))
        ShadowSettings.setCanDrawOverlays(true) // the person allows it on that screen
        controller.pause().resume()
        setFixedWidthHeightByJs(true, 300, 200)
        setGravityMoreByJs(53, 10, 20)
        setImmersionStatusBarByJs(true)
        hasEditTextByJs(true)
        setDragEnableByJs(true)
        setBorderByJs(0, 0, 1000, 1000)
        setSidePatternByJs(7)
        setShowPatternByJs(3)
        loadStaticHtmlFileByJs("/index.html")
        println("loaded ${shadowOf(webView).lastLoadedUrl}")
        createAndShowByJs()
        println("createAndShowByJs: isShowByJs ${isShowByJs()}, ${layout()}")
        hideByJs()
        println("hideByJs: isShowByJs ${isShowByJs()}")
        showByJs()
        println("showByJs: isShowByJs ${isShowByJs()}")
        setLocationByJs(60, 70)
        updateWindowByJs()
        println("setLocationByJs(60, 70), updateWindowByJs: ${layout()}")
        sendDataToJsByJs(1, "hello page")
        println("sendDataToJsByJs ran ${shadowOf(webView).lastEvaluatedJavascript}")
        onListenerWebDataByJs(say("onListenerWebDataByJs"))
        sendFromPage(webView, 2, "hello plug-in")
        idle()
        println("100 html px: ${convertHtmlPxToAndroidPxByJs(100)} px; 100 px: ${convertAndroidPxToHtmlPxByJs(100)} html px")
        runInMainThreadByJs(say("runInMainThreadByJs"))
        idle()
        showOnePxWindowByJs(true)
        println("showOnePxWindowByJs(true): ${windows().last().layoutParams.run { "${width}x$height" }} px")
        showOnePxWindowByJs(false)
        dismissByJs()
        println("showOnePxWindowByJs(false), dismissByJs: ${windows().size - 1} windows besides the activity's")
        destoyWebViewByJs()
        idle()
        println("destoyWebViewByJs: destroyed ${shadowOf(webView).wasDestroyCalled()}")
    }
}
