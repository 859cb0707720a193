/*
 * Outcomes an execute delegate's result reports: success, failure or cancellation.
 */
package io.inai.android_sdk

enum class InaiExecuteStatus {
    Success,
    Failed,
    Canceled,
}
