package io.inai.android_sdk

import kotlinx.serialization.Serializable

/**
 * Represents a 'base' config to plug data into.
 */
@Serializable
sealed class InaiBaseConfig
