/*
 * Chrome client for the checkout web view that routes page requests to the fragment. File inputs
 * start a picker activity, and the page's callback is kept on the fragment. New windows get a
 * fresh WebView whose navigations go to handleUPIUrl, along with a flag that says whether the
 * opener was on an Inai checkout URL. JavaScript alerts keep the default handling.
 */
package io.inai.android_sdk

import android.content.Intent
import android.net.Uri
import android.os.Message
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

open class OnCreateViewChromeClient(private val fragment: InaiCheckoutFragment) : WebChromeClient() {

    /**
     * Stores filePathCallback on the fragment, then launches the chooser with request code FCR.
     * Returning true tells WebView the chooser is handled here, so the callback must be answered
     * later.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        fragment._filePathCallback = filePathCallback
        val intent = fileChooserParams.createIntent()
        // Adds the page's accepted MIME types to the chooser intent.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.acceptTypes)
        fragment.startActivityForResult(intent, fragment.FCR)
        return true
    }

    override fun onJsAlert(
        view: WebView?, url: String?, message: String?,
        result: JsResult?
    ): Boolean {
        return super.onJsAlert(view, url, message, result)
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        resultMsg?.let {
            val transport = resultMsg.obj as WebView.WebViewTransport
            val originalUrl = view?.originalUrl
            // True only when the opener's original URL starts with the dev or prod checkout URL; a
            // null URL gives false.
            val isInaiUrl = (originalUrl != null &&
                    (originalUrl.startsWith(InaiConstants.INAI_CHECKOUT_DEV_URL) || originalUrl.startsWith(
                        InaiConstants.INAI_CHECKOUT_PROD_URL
                    )))

            fragment.checkIfFragmentAttached {
                // The new window's loads are routed to handleUPIUrl instead of being displayed
                val newWebView = WebView(fragment.requireContext())
                newWebView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        url: String
                    ): Boolean {
                        // The load is stopped and handed to handleUPIUrl; returning false still
                        // lets WebView go on with the URL.
                        view.stopLoading()
                        fragment.handleUPIUrl(url, isInaiUrl)
                        return false
                    }
                }
                transport.webView = newWebView
            }
            // Sends the transport back to WebView to finish creating the window.
            resultMsg.sendToTarget()

        }
        // Returns true even when resultMsg is null.
        return true
    }

}
