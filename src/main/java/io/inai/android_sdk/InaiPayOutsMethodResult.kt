/*
 * Holds a payout method outcome, which defaults to Canceled with an empty JSON object as data.
 */
package io.inai.android_sdk

import org.json.JSONObject

data class InaiPayOutsMethodResult(
    var status: InaiPayOutsMethodStatus = InaiPayOutsMethodStatus.Canceled,
    var data: JSONObject = JSONObject()
)
