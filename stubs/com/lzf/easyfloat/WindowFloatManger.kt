// Stand-in for the float-window library under the plug-in (not served): one WebView in an overlay window,
// over Android's own WindowManager, with only the members that FloatWindow.kt calls.
package com.lzf.easyfloat

import android.app.*
import android.content.Intent
import android.graphics.*
import android.net.Uri
import android.os.*
import android.provider.Settings
import android.view.*
import android.view.WindowManager.LayoutParams
import android.webkit.*
import org.json.JSONObject

class WindowFloatManger(private val activity: Activity) : Application.ActivityLifecycleCallbacks {
    fun interface OnDataFormWebListener { fun onData(type: Int, msg: String) }

    fun interface OnPermisionResult { fun onResult(granted: Boolean) }

    private val windowManager = activity.application.getSystemService(WindowManager::class.java)!!
    private val webView = WebView(activity)
    private val params = overlay(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    private val density = activity.resources.displayMetrics.density
    private var border = activity.resources.displayMetrics.run { Rect(0, 0, widthPixels, heightPixels) }
    private var dragEnable = false
    private var sidePattern = 0
    private var showPattern = 0
    private var lastX = 0f
    private var lastY = 0f
    private var added = false
    private var hidden = false
    private var onePxWindow: View? = null
    private var permissionResult: OnPermisionResult? = null
    private var awaitingPermission: Activity? = null
    // The activity is started when it makes this.
    private var ownStarted = true
    private var startedActivities = 1

    init {
        webView.settings.javaScriptEnabled = true
        webView.setOnTouchListener { _, event -> drag(event) }
        activity.application.registerActivityLifecycleCallbacks(this)
    }

    private fun overlay(width: Int, height: Int) = LayoutParams(width, height, LayoutParams.TYPE_APPLICATION_OVERLAY,
        LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply { gravity = Gravity.TOP or Gravity.START }

    private fun copy() = LayoutParams().apply { copyFrom(params) }

    override fun onActivityStarted(a: Activity) = started(a, 1)
    override fun onActivityStopped(a: Activity) = started(a, -1)
    override fun onActivityResumed(a: Activity) {
        if (a != awaitingPermission) return
        awaitingPermission = null
        permissionResult?.onResult(checkPermission())
    }
    override fun onActivityCreated(a: Activity, state: Bundle?) {}
    override fun onActivityPaused(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
    override fun onActivityDestroyed(a: Activity) {}

    private fun started(a: Activity, change: Int) {
        startedActivities += change
        if (a == activity) ownStarted = change > 0
        applyVisibility()
    }

    private fun applyVisibility() {
        val allowed = when (showPattern) { 0 -> ownStarted; 1 -> startedActivities > 0; 2 -> startedActivities == 0; else -> true }
        webView.visibility = if (allowed && !hidden) View.VISIBLE else View.GONE
    }

    private fun ends() = intArrayOf(border.left, border.right - maxOf(params.width, webView.width),
        border.top, border.bottom - maxOf(params.height, webView.height))

    private fun drag(event: MotionEvent): Boolean {
        if (!dragEnable) return false
        val ends = ends()
        if (event.actionMasked == MotionEvent.ACTION_MOVE) {
            params.x = (params.x + (event.rawX - lastX).toInt()).coerceIn(ends[0], ends[1])
            params.y = (params.y + (event.rawY - lastY).toInt()).coerceIn(ends[2], ends[3])
            updateWindow()
        } else if (event.actionMasked == MotionEvent.ACTION_UP) {
            // Settles at the nearest of the edges (left, right, top, bottom) that the side pattern allows.
            val edges = when (val pattern = if (sidePattern > 7) sidePattern - 7 else sidePattern) {
                in 1..4 -> pattern - 1..pattern - 1
                5 -> 0..1
                6 -> 2..3
                7 -> 0..3
                else -> IntRange.EMPTY
            }
            val edge = edges.minByOrNull { Math.abs(ends[it] - if (it < 2) params.x else params.y) }
            if (edge != null) if (edge < 2) params.x = ends[edge] else params.y = ends[edge]
            updateWindow()
        }
        lastX = event.rawX
        lastY = event.rawY
        return false
    }

    private fun setFlag(flag: Int, on: Boolean) = params.run { flags = if (on) flags or flag else flags and flag.inv() }

    fun getWebView() = webView

    fun loadUrl(url: String) = webView.loadUrl(url)

    fun setFixedWidthHeight(fixed: Boolean, width: Int, height: Int) {
        params.width = if (fixed) width else LayoutParams.WRAP_CONTENT
        params.height = if (fixed) height else LayoutParams.WRAP_CONTENT
    }

    fun setGravity(gravity: Int, x: Int = params.x, y: Int = params.y) {
        params.gravity = gravity
        setLocation(x, y)
    }

    fun setLocation(x: Int, y: Int) = params.run { this.x = x; this.y = y }

    fun setImmersionStatusBar(over: Boolean) = setFlag(LayoutParams.FLAG_LAYOUT_IN_SCREEN or LayoutParams.FLAG_LAYOUT_NO_LIMITS, over)

    fun hasEditText(have: Boolean) = setFlag(LayoutParams.FLAG_NOT_FOCUSABLE, !have)

    fun setDragEnable(enable: Boolean) { dragEnable = enable }

    fun setBorder(left: Int, top: Int, right: Int, bottom: Int) { border = Rect(left, top, right, bottom) }

    fun setSidePattern(pattern: Int) { sidePattern = pattern }

    fun setShowPattern(pattern: Int) {
        showPattern = pattern
        applyVisibility()
    }

    fun createAndShow() {
        if (added) return
        show()
        windowManager.addView(webView, copy())
        added = true
    }

    fun show() = setHidden(false)

    fun hide() = setHidden(true)

    private fun setHidden(hide: Boolean) {
        hidden = hide
        applyVisibility()
    }

    fun isShow() = added && webView.visibility == View.VISIBLE

    fun updateWindow() = if (added) windowManager.updateViewLayout(webView, copy()) else Unit

    fun dismiss() {
        if (added) windowManager.removeView(webView)
        added = false
    }

    fun showOnePxWindow(color: Int) {
        if (onePxWindow != null) return
        onePxWindow = View(activity).apply { setBackgroundColor(color) }
        windowManager.addView(onePxWindow, overlay(1, 1))
    }

    fun hideOnePxWindow() {
        onePxWindow?.let { windowManager.removeView(it) }
        onePxWindow = null
    }

    fun checkPermission() = Settings.canDrawOverlays(activity)

    fun setOnPermisionResult(result: OnPermisionResult) { permissionResult = result }

    /** If not allowed yet, answers when the activity resumes from the settings screen. */
    fun requestPermission(from: Activity) {
        if (checkPermission()) return permissionResult?.onResult(true) ?: Unit
        awaitingPermission = from
        from.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + from.packageName)))
    }

    fun execJsMethod(type: Int, msg: String) = webView.evaluateJavascript("onNativeData($type, ${JSONObject.quote(msg)})", null)

    /** The page sends with floatWindow.sendData(type, msg). */
    fun setOnDataFormWebListener(listener: OnDataFormWebListener) = webView.addJavascriptInterface(object {
        @JavascriptInterface
        fun sendData(type: Int, msg: String) { Handler(Looper.getMainLooper()).post { listener.onData(type, msg) } }
    }, "floatWindow")

    fun convertHtmlPxToAndroidPx(htmlPx: Int) = Math.round(htmlPx * density)

    fun convertAndroidPxToHtmlPx(androidPx: Int) = Math.round(androidPx / density)
}
