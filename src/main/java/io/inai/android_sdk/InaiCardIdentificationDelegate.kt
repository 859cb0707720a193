/*
 * A single-method callback that receives card details as a JSONObject and can be written as a
 * lambda.
 */
package io.inai.android_sdk

import org.json.JSONObject

public fun interface InaiCardIdentificationDelegate {
    fun onCardIdentification(cardInfo: JSONObject)
}
