/*
 * Wraps a WindowFloatManger built on the current uni activity and exposes its floating-window
 * controls, converting every Number argument to Int before forwarding. Permissions follow two
 * routes: requestPermisons asks the platform for a named permission, while requestPermision goes
 * through the manager and reports back through a registered listener. Content enters through
 * loadUrl or loadStaticHtmlFile, and web messages return through onListenerWebData.
 */
package uts.sdk.modules.androidFloatwindow

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.WebView

import com.lzf.easyfloat.WindowFloatManger

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.console

open class FloatWindow {
    /**
     * Built once at construction; the !! throws NullPointerException if no uni activity exists at
     * that moment.
     */
    var manger = WindowFloatManger(UTSAndroid.getUniActivity()!!)
    open fun isHavePermision(pername: String): Boolean {
        return UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!, utsArrayOf(pername))
    }

    /**
     * Reports true at once, without prompting, when the permission is already held; otherwise the
     * success callback passes its allRight flag and the failure callback always reports false.
     */
    open fun requestPermisons(pername: String, callback: (granted:Boolean)->Unit) {
        if (isHavePermision(pername)) {
            callback(true)
            return
        }
        UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, utsArrayOf(pername), { allRight, _ -> callback(allRight) }, { _, _ -> callback(false) })
    }

    open fun goNotifationSetting() {
        // Opens the system overlay-permission screen for this package, addressed by a package: URI
        // built from the activity's package name.
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + UTSAndroid.getUniActivity()!!.getPackageName()))
        UTSAndroid.getUniActivity()!!.startActivityForResult(intent, 0)
    }

    open fun setFixedWidthHeight(fixed: Boolean, width: Number, height: Number) {
        // toInt truncates fractions, so a width of 120.9 is passed as 120.
        manger.setFixedWidthHeight(fixed, width.toInt(), height.toInt())
    }

    open fun checkPermission(): Boolean {
        return manger.checkPermission()
    }

    open fun loadUrl(url: String) {
        manger.loadUrl(url)
    }

    open fun getWebView(): WebView {
        return manger.getWebView()
    }

    open fun runInMainThread(callback: ()->Unit) {
        // The callback runs later on the main dispatcher, so this returns before it has executed.
        UTSAndroid.getDispatcher("main").async({ _ -> callback() }, null);
    }

    /**
     * Logs the URL that it loads; url should start with a slash.
     */
    open fun loadStaticHtmlFile(url: String) {
        console.log("file:///android_asset/apps/" + UTSAndroid.appId + "/www" + url)
        manger.loadUrl("file:///android_asset/apps/" + UTSAndroid.appId + "/www" + url)
    }

    open fun setGravity(type: Number) {
        manger.setGravity(type.toInt())
    }

    open fun setGravityMore(type: Number, ofx: Number, ofy: Number) {
        manger.setGravity(type.toInt(), ofx.toInt(), ofy.toInt())
    }

    open fun setDragEnable(enable: Boolean) {
        manger.setDragEnable(enable)
    }

    open fun setBorder(l: Number, t: Number, r: Number, b: Number) {
        manger.setBorder(l.toInt(), t.toInt(), r.toInt(), b.toInt())
    }

    open fun createAndShow() {
        manger.createAndShow()
    }

    open fun show() {
        manger.show()
    }

    open fun hasEditText(have: Boolean) {
        manger.hasEditText(have)
    }

    open fun setSidePattern(type: Number) {
        manger.setSidePattern(type.toInt())
    }

    open fun setShowPattern(type: Number) {
        manger.setShowPattern(type.toInt())
    }

    open fun dismiss() {
        manger.dismiss()
    }

    open fun hide() {
        manger.hide()
    }

    open fun isShow(): Boolean {
        return manger.isShow()
    }

    open fun updateWindow() {
        manger.updateWindow()
    }

    open fun showOnePxWindow(show: Boolean) {
        // true calls showOnePxWindow with 0, false calls hideOnePxWindow instead.
        if (show) manger.showOnePxWindow(0) else manger.hideOnePxWindow()
    }

    open fun sendDataToJs(type: Number, msg: String) {
        manger.execJsMethod(type.toInt(), msg)
    }

    open fun convertHtmlPxToAndroidPx(htmlPx: Number): Number {
        return manger.convertHtmlPxToAndroidPx(htmlPx.toInt())
    }

    open fun convertAndroidPxToHtmlPx(androidPx: Number): Number {
        return manger.convertAndroidPxToHtmlPx(androidPx.toInt())
    }

    open fun setLocation(x: Number, y: Number) {
        manger.setLocation(x.toInt(), y.toInt())
    }

    open fun setImmersionStatusBar(over: Boolean) {
        manger.setImmersionStatusBar(over)
    }

    open fun onListenerWebData(callback: (type:Number,msg:String)->Unit) {
        manger.setOnDataFormWebListener(WindowFloatManger.OnDataFormWebListener { type, msg -> callback(type, msg) })
    }

    open fun requestPermision(callback: (granted:Boolean)->Unit) {
        // The result listener is registered before the request starts so it is already in place
        // when the outcome is reported.
        manger.setOnPermisionResult(WindowFloatManger.OnPermisionResult { granted -> callback(granted) });
        manger.requestPermission(UTSAndroid.getUniActivity()!!)
    }

    open fun destoyWebView() {
        // getWebView is called inside the posted callback, so the WebView is fetched and destroyed
        // on the main thread, as Android requires for WebView calls.
        runInMainThread { getWebView().destroy() }
    }
}
