/*
 * Outcomes a saved-payment-method result reports: success, failure or cancellation.
 */
package io.inai.android_sdk

enum class InaiPaymentMethodStatus {
    Success,
    Failed,
    Canceled,
}
