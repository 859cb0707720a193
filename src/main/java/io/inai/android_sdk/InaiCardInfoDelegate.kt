/*
 * A single-method callback that hands an InaiCardInfoResult to its implementer, and a lambda can
 * implement it.
 */
package io.inai.android_sdk

public fun interface InaiCardInfoDelegate{
    fun cardInfoFetched(result: InaiCardInfoResult)
}
