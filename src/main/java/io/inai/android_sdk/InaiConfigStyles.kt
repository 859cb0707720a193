/*
 * Serializable checkout styling with container, error-text and per-component styles, each optional
 * and defaulting to null when absent.
 */
package io.inai.android_sdk

import kotlinx.serialization.Serializable

@Serializable
data class InaiConfigStyles(
    val container: InaiConfigStylesContainer? = null,
    val errorText: InaiConfigStylesErrorText? = null,
    val components: List<InaiComponentStyles>? = null
)
