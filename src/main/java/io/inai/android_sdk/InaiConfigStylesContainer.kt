/*
 * Serializable container style values; every field has a null default, so keys missing from the
 * JSON decode as null.
 */
package io.inai.android_sdk

import kotlinx.serialization.Serializable

@Serializable
data class InaiConfigStylesContainer(
    val backgroundColor: String? = null,
    val color: String? = null,
    val fontSize: String? = null,
    val fontWeight: Int? = null
)
