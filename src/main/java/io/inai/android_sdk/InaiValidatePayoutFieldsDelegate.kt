/*
 * Callback interface that receives one InaiValidatePayoutsFieldsResult through
 * payoutFieldsValidationFinished.
 */
package io.inai.android_sdk

interface InaiValidatePayoutFieldsDelegate {
    fun payoutFieldsValidationFinished(result: InaiValidatePayoutsFieldsResult)
}
