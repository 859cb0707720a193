/*
 * Callback contract whose single method receives an InaiPayOutMethodResult.
 */
package io.inai.android_sdk

interface InaiPayoutMethodDelegate {
    fun payoutMethodAdded(result: InaiPayOutMethodResult)
}
