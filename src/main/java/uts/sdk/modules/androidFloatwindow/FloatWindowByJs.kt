/*
 * Gives each FloatWindow operation a ByJs counterpart that forwards to the base method with the
 * same arguments. The only added work is adapting UTSCallback values into the Kotlin lambdas the
 * base class expects. Because the base methods are open, a subclass overriding one of them also
 * changes what its ByJs counterpart does.
 */
package uts.sdk.modules.androidFloatwindow

import android.webkit.WebView

import io.dcloud.uts.UTSCallback

open class FloatWindowByJs : FloatWindow() {
    open fun isHavePermisionByJs(pername: String): Boolean {
        return isHavePermision(pername)
    }

    open fun requestPermisonsByJs(pername: String, callback: UTSCallback) {
        // The callback receives a single Boolean, true when the permission is already held or has
        // just been granted.
        requestPermisons(pername) { granted -> callback(granted) };
    }

    open fun goNotifationSettingByJs() {
        goNotifationSetting()
    }

    open fun setFixedWidthHeightByJs(fixed: Boolean, width: Number, height: Number) {
        setFixedWidthHeight(fixed, width, height)
    }

    open fun checkPermissionByJs(): Boolean {
        return checkPermission()
    }

    open fun loadUrlByJs(url: String) {
        loadUrl(url)
    }

    open fun getWebViewByJs(): WebView {
        return getWebView()
    }

    open fun runInMainThreadByJs(callback: UTSCallback) {
        // The callback is invoked with no arguments once the main dispatcher runs it.
        runInMainThread { callback() };
    }

    open fun loadStaticHtmlFileByJs(url: String) {
        loadStaticHtmlFile(url)
    }

    open fun setGravityByJs(type: Number) {
        setGravity(type)
    }

    open fun setGravityMoreByJs(type: Number, ofx: Number, ofy: Number) {
        setGravityMore(type, ofx, ofy)
    }

    open fun setDragEnableByJs(enable: Boolean) {
        setDragEnable(enable)
    }

    open fun setBorderByJs(l: Number, t: Number, r: Number, b: Number) {
        setBorder(l, t, r, b)
    }

    open fun createAndShowByJs() {
        createAndShow()
    }

    open fun showByJs() {
        show()
    }

    open fun hasEditTextByJs(have: Boolean) {
        hasEditText(have)
    }

    open fun setSidePatternByJs(type: Number) {
        setSidePattern(type)
    }

    open fun setShowPatternByJs(type: Number) {
        setShowPattern(type)
    }

    open fun dismissByJs() {
        dismiss()
    }

    open fun hideByJs() {
        hide()
    }

    open fun isShowByJs(): Boolean {
        return isShow()
    }

    open fun updateWindowByJs() {
        updateWindow()
    }

    open fun showOnePxWindowByJs(show: Boolean) {
        showOnePxWindow(show)
    }

    open fun sendDataToJsByJs(type: Number, msg: String) {
        sendDataToJs(type, msg)
    }

    open fun convertHtmlPxToAndroidPxByJs(htmlPx: Number): Number {
        // The Number is truncated to Int inside the base method before conversion.
        return convertHtmlPxToAndroidPx(htmlPx)
    }

    open fun convertAndroidPxToHtmlPxByJs(androidPx: Number): Number {
        return convertAndroidPxToHtmlPx(androidPx)
    }

    open fun setLocationByJs(x: Number, y: Number) {
        setLocation(x, y)
    }

    open fun setImmersionStatusBarByJs(over: Boolean) {
        setImmersionStatusBar(over)
    }

    open fun onListenerWebDataByJs(callback: UTSCallback) {
        // Arguments reach the callback in the order type then msg.
        onListenerWebData { type, msg -> callback(type, msg) };
    }

    open fun requestPermisionByJs(callback: UTSCallback) {
        // Receives the granted flag from the manager's permission result listener.
        requestPermision { granted -> callback(granted) };
    }

    open fun destoyWebViewByJs() {
        // The WebView is destroyed asynchronously on the main thread, so it may still exist when
        // this returns.
        destoyWebView()
    }
}
