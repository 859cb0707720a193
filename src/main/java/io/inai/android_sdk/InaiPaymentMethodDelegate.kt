package io.inai.android_sdk

/**
 * The save outcome is delivered only through this single callback.
 */
interface InaiPaymentMethodDelegate {
    /**
     * Called with the result of saving a payment method.
     */
    fun paymentMethodSaved(result: InaiPaymentMethodResult)
}
