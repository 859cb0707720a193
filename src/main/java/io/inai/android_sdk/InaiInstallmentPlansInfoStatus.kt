/*
 * Outcomes an installment-plans result reports: success, failure or cancellation.
 */
package io.inai.android_sdk

enum class InaiInstallmentPlansInfoStatus {
    Success,
    Failed,
    Canceled,
}
