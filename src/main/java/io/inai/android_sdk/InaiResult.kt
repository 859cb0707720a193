package io.inai.android_sdk

import org.json.JSONObject

/**
 * Result for the INAI Checkout SDK.
 * @property status Contains the payment result status.
 * @property data If status is Canceled, it contains both error code and message for the payment result.
 * */
data class InaiResult(
  var status: InaiStatus = InaiStatus.Canceled,
  var data: JSONObject = JSONObject("{code: \"PAYMENT_INTERRUPTED\", message: \"Payment was interrupted. Please verify the latest transaction status.\"}"),
)
