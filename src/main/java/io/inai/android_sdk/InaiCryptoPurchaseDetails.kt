/*
 * Holds six string fields for a crypto purchase, serializable via kotlinx.serialization as an
 * InaiBaseConfig subtype.
 */
package io.inai.android_sdk

import kotlinx.serialization.Serializable

@Serializable
data class InaiCryptoPurchaseDetails(
    val token: String,
    val cryptoCurrency: String,
    val country: String,
    val paymentMethodOption: String,
    val amount: String,
    val currency: String
): InaiBaseConfig()
