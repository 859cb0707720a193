/*
 * Starts Google Pay for one payment method: initGooglePay builds request data from the method
 * JSON, and the fragment opens the payment sheet with it.
 */
package io.inai.android_sdk

import android.content.Context
import org.json.JSONObject

internal class HandleGooglePayLambda(private val fragment: InaiCheckoutFragment, private val paymentMethodJson: JSONObject) : (Context) -> Unit {
    override fun invoke(context: Context) {
        InaiCheckout.initGooglePay(paymentMethodJson,
            fragment.requireActivity()
        ) { googlePayRequestData ->
            if(googlePayRequestData != null) {
                fragment.launchGooglePaymentSheet(googlePayRequestData)
            }else{
                InaiCrashlyticsHandler().logEvent("Google Pay request data Not Available", null)
            }
        }
    }
}
