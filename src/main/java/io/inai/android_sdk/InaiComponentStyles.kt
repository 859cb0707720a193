/*
 * Serializable pairing of an optional component name with its style settings.
 */
package io.inai.android_sdk

import kotlinx.serialization.Serializable

@Serializable
data class InaiComponentStyles(
    val component: String? = null,
    val style: InaiConfigStylesContainer? = null
)
