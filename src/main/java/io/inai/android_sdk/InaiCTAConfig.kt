/*
 * Serializable holder for call-to-action text and styles, where either can be left null.
 */
package io.inai.android_sdk

import kotlinx.serialization.Serializable

@Serializable
data class InaiCTAConfig(val text: String? = null, val styles: InaiConfigStyles? = null)
