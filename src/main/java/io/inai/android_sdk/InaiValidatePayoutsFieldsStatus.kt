/*
 * Lists the two statuses, Success or Failed, that an InaiValidatePayoutsFieldsResult can carry.
 */
package io.inai.android_sdk

enum class InaiValidatePayoutsFieldsStatus {
    Success,
    Failed
}
