/*
 * Holds the settings for a Google Pay request (currency, country, merchant, amount, card networks,
 * tokenization JSON, base configuration JSON and an optional PaymentsClient) as one mutable
 * object.
 */
package io.inai.android_sdk

import com.google.android.gms.wallet.PaymentsClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every field has a default (empty strings or JSON, 0.0, false, null), so an instance can be built
 * bare and filled in later; canMakePayments stays false until it is set.
 */
data class InaiGooglePayRequestData (
        var currencyCode: String = "",
        var countryCode: String = "",
        var merchantName: String = "",
        var merchantId: String = "",
        var productDescription: String = "",
        var orderAmount: Double = 0.0,
        var supportedNetworks: JSONArray = JSONArray(),
        var tokenization: JSONObject = JSONObject(),
        var canMakePayments: Boolean = false,
        var googlePayBaseConfiguration: JSONObject = JSONObject(),
        var baseCardPaymentMethod: JSONObject = JSONObject(),
        var paymentsClient: PaymentsClient? = null
)
