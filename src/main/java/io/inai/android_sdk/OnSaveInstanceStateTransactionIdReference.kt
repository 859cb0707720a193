package io.inai.android_sdk

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound to the given fragment; reads and writes its transaction_id, which must be set before it is read.
 */
internal class OnSaveInstanceStateTransactionIdReference(fragment: InaiCheckoutFragment) :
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
        (this.receiver as InaiCheckoutFragment).transaction_id = value as String
    }
}
