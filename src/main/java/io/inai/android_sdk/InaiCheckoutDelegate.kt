/*
 * A single-method callback that receives an InaiPaymentResult, and as a fun interface it accepts a
 * Kotlin lambda.
 */
package io.inai.android_sdk

public fun interface InaiCheckoutDelegate{
    fun paymentFinished(result: InaiPaymentResult)
}
