/*
 * Outcomes a payment result reports to the checkout delegate: success, failure or cancellation.
 */
package io.inai.android_sdk

enum class InaiPaymentStatus {
    Success,
    Failed,
    Canceled,
}
