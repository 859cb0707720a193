package io.inai.android_sdk

import kotlinx.serialization.Serializable

/**
 * How the checkout dialog is shown; FullScreen uses the FullScreenDialog style.
 */
@Serializable
enum class InaiPresentationMode {
    Standard,
    FullScreen,
}
