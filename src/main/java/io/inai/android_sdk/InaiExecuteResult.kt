/*
 * Mutable status-and-JSON result; a default instance reads Failed with an empty JSONObject.
 */
package io.inai.android_sdk

import org.json.JSONObject

data class InaiExecuteResult(
    var status: InaiExecuteStatus = InaiExecuteStatus.Failed,
    var data: JSONObject = JSONObject()
)
