package io.inai.android_sdk

import org.json.JSONObject

/**
 * Defaults to Failed with empty data, so a result that is never filled in reads as a failure.
 */
data class InaiInstallmentPlansResult (
        /**
         * The status of the InaiInstallmentPlans object
         */
        var status: InaiInstallmentPlansInfoStatus = InaiInstallmentPlansInfoStatus.Failed,

        /**
         * JSON with the installments data
         */
        var data: JSONObject = JSONObject()
)
