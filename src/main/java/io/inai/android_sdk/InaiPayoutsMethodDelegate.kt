/*
 * Callback interface that receives one InaiPayOutsMethodResult through payoutMethodSaved.
 */
package io.inai.android_sdk

interface InaiPayoutsMethodDelegate {
    fun payoutMethodSaved(result: InaiPayOutsMethodResult)
}
