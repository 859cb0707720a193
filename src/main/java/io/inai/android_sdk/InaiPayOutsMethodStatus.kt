/*
 * Lists the three statuses that an InaiPayOutsMethodResult can carry.
 */
package io.inai.android_sdk

enum class InaiPayOutsMethodStatus {
    Success,
    Failed,
    Canceled,
}
