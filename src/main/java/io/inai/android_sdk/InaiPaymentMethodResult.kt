/*
 * Pairs a payment-method status with JSON data, defaulting to Canceled and empty.
 */
package io.inai.android_sdk

import org.json.JSONObject

data class InaiPaymentMethodResult constructor(
    var status: InaiPaymentMethodStatus = InaiPaymentMethodStatus.Canceled,
    var data: JSONObject = JSONObject()
)
