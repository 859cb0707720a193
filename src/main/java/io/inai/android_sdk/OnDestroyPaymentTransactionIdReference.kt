/*
 * Property reference bound to one checkout fragment, reading and writing its transaction_id by
 * casting the stored receiver.
 */
package io.inai.android_sdk

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class OnDestroyPaymentTransactionIdReference(fragment: InaiCheckoutFragment) :
    MutablePropertyReference0Impl(
        fragment,
        InaiCheckoutFragment::class.java,
        "transaction_id",
        "getTransaction_id()Ljava/lang/String;",
        0
    ) {
    override fun get(): Any? {
        return (this.receiver as InaiCheckoutFragment).transaction_id
    }

    override fun set(value: Any?) {
        val receiver = (this.receiver as InaiCheckoutFragment)
        // A null or non-String value throws a cast exception before the field changes.
        receiver.transaction_id = value as String
    }
}
