/*
 * Three outcome values: success, failure or cancellation, in that order.
 */
package io.inai.android_sdk

enum class InaiStatus {
    Success,
    Failed,
    Canceled,
}
