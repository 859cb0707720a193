/*
 * Plays the merchant host: pay builds a checkout with a fixed USA country code and presents it
 * with itself as delegate, and paymentFinished keeps the latest result for the tests to read.
 */
package io.inai.android_sdk

import androidx.fragment.app.FragmentActivity

/** The merchant activity of the README's example. */
class MerchantActivity : FragmentActivity(), InaiCheckoutDelegate {
    lateinit var checkout: InaiCheckout
    /**
     * Never cleared, so it holds the last result until a new one arrives.
     */
    var paymentResult: InaiPaymentResult? = null

    fun pay(token: String, orderId: String) {
        checkout = InaiCheckout(InaiConfig(token = token, orderId = orderId, countryCode = "USA"))
        checkout.presentCheckout(this, this)
    }

    override fun paymentFinished(result: InaiPaymentResult) {
        paymentResult = result
    }
}
