package io.inai.android_sdk

import io.inai.android_sdk.helpers.InaiBaseUtils

/**
 * The response text is ignored, so any reply counts as uploaded.
 */
internal object SaveCrashLogCallback : (String) -> Unit {
    override fun invoke(response: String) {
        // Clear the stored crash log once it has been uploaded.
        InaiBaseUtils.saveCrashLog("")
    }
}
