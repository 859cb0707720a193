package io.inai.android_sdk

import org.json.JSONObject

/**
 * Result for the INAI Checkout validateFields.
 * @property status Contains the fields validation status.
 * @property data Contains the fields validation data.
 * */
data class InaiValidateFieldsResult(
  var status: InaiValidateFieldsStatus = InaiValidateFieldsStatus.Failed,
  var data: JSONObject = JSONObject()
)
