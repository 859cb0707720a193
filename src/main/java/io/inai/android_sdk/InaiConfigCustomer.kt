/*
 * Holds optional customer identifiers, each null unless given, as serializable data.
 */
package io.inai.android_sdk

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any of these fields is absent.
 */
@Serializable
public data class InaiConfigCustomer(
    val id: String? = null,
    val email: String? = null,
    val phoneNumber: String? = null
)
