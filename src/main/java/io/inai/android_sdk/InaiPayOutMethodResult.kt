package io.inai.android_sdk

import org.json.JSONObject

/**
 * Defaults to Canceled with empty data, so a result that is never filled in reads as canceled.
 */
data class InaiPayOutMethodResult (
    /**
     * The status of the InaiPayOutMethod object
     */
    var status: InaiPayOutsMethodStatus = InaiPayOutsMethodStatus.Canceled,

    /**
     * JSON with the payout method data
     */
    var data: JSONObject = JSONObject()
)
