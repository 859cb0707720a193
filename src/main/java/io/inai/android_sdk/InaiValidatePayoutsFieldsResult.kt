/*
 * Holds a payout field validation outcome, which defaults to Failed with an empty JSON object as
 * data.
 */
package io.inai.android_sdk

import org.json.JSONObject

data class InaiValidatePayoutsFieldsResult(
    var status: InaiValidatePayoutsFieldsStatus = InaiValidatePayoutsFieldsStatus.Failed,
    var data: JSONObject = JSONObject()
)
