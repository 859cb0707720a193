/*
 * Discards every message it is given, so invoking it has no effect.
 */
package io.inai.android_sdk

internal object LogEventCallback : (String) -> Unit {
    override fun invoke(message: String) {
    }
}
