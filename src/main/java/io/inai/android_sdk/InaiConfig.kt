/*
 * Holds settings for one configuration, where only token is required, every other field defaults
 * to null, and the class extends InaiBaseConfig.
 */
package io.inai.android_sdk

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; changeLocation is the only property that can
 * be reassigned after construction.
 */
@Serializable
data class InaiConfig(
	val token: String,
	val orderId: String? = null,
	val planId: String? = null,
	val styles: InaiConfigStyles? = null,
	val ctaText: String? = null,
	val timeout: Int? = null,
	val countryCode: String? = null,
	var changeLocation: String? = null,
	val redirectUrl: String? = null,
	val customer: InaiConfigCustomer? = null,
	val availablePaymentMethodOptions: Array<String>? = null,
	val usePaymentMethodOption: String? = null,
	val locale: String? = null,
	val presentationMode: InaiPresentationMode? = null,
) : InaiBaseConfig()
