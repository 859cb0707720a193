package io.inai.android_sdk

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class OnDestroyMakePaymentTransactionIdReference(fragment: InaiCheckoutFragment) :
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

    /**
     * Value must be a String; null or any other type throws before the property changes.
     */
    override fun set(value: Any?) {
        val receiver = (this.receiver as InaiCheckoutFragment)
        receiver.transaction_id = value as String
    }
}
