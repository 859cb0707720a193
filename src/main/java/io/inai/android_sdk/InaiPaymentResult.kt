/*
 * Pairs a payment status with JSON data, defaulting to Canceled and empty.
 */
package io.inai.android_sdk

import org.json.JSONObject

data class InaiPaymentResult constructor(
    var status: InaiPaymentStatus = InaiPaymentStatus.Canceled,
    var data: JSONObject = JSONObject()
)
