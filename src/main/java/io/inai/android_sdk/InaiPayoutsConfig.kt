package io.inai.android_sdk

import kotlinx.serialization.Serializable

/**
 * Configuration for INAI payouts.
 * @property token Valid payment token.
 * @property sessionToken Valid session token.
 * @property countryCode Country code.
 * @property locale Payment locale.
 * @property presentationMode How the payout UI is presented.
 * */
@Serializable
data class InaiPayoutsConfig(
  val token: String,
  val sessionToken: String,
  val countryCode: String? = null,
  val locale: String? = null,
  val presentationMode: InaiPresentationMode? = null,
) : InaiBaseConfig()
