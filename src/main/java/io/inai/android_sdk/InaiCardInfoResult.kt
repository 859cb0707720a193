/*
 * A mutable result pairing a status with JSON data, which defaults to Failed with an empty object.
 */
package io.inai.android_sdk

import org.json.JSONObject

public data class InaiCardInfoResult(
    var status: InaiCardInfoStatus = InaiCardInfoStatus.Failed,
    var data: JSONObject = JSONObject()
)
