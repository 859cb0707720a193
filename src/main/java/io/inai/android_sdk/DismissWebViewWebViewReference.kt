package io.inai.android_sdk

import android.webkit.WebView
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound property reference to InaiCheckoutFragment.webView
internal class DismissWebViewWebViewReference(receiver: InaiCheckoutFragment) : MutablePropertyReference0Impl(receiver, InaiCheckoutFragment::class.java, "webView", "getWebView()Landroid/webkit/WebView;", 0) {
    override fun get(): Any? {
        return (this.receiver as InaiCheckoutFragment).webView
    }

    /**
     * Only a WebView can be stored here; null or any other value throws.
     */
    override fun set(value: Any?) {
        (this.receiver as InaiCheckoutFragment).webView = value as WebView
    }
}
