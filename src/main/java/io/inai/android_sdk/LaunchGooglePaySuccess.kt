/*
 * Hands the Google Pay payment data back to the checkout page by posting it into the web view as a
 * message.
 */
package io.inai.android_sdk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun launchGooglePaySuccess(
    fragment: InaiCheckoutFragment,
    googlePaymentMethodData: JSONObject
) {
    val notifyJsObj = JSONObject()
    notifyJsObj.put("notifyKey", "launchGooglePay")
    notifyJsObj.put("notifyPayload", googlePaymentMethodData)
    val resultString = notifyJsObj.toString()
    // The main dispatcher is used because WebView calls must run on the UI thread.
    fragment.coroutineScope.launch(Dispatchers.Main) {
        fragment.webView?.evaluateJavascript(
            "window.postMessage($resultString)", null
        )
    }
}
