/*
 * Exposes the fragment's _delegate as a bound read-write property reference, with get and set
 * going straight to the field.
 */
package io.inai.android_sdk

import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound property reference to InaiCheckoutFragment._delegate
internal class OnAttachDelegateReference(receiver: InaiCheckoutFragment) : MutablePropertyReference0Impl(receiver, InaiCheckoutFragment::class.java, "_delegate", "get_delegate()Ljava/lang/Object;", 0) {
    override fun get(): Any? {
        return (this.receiver as InaiCheckoutFragment)._delegate
    }

    /**
     * Any value, null included, is stored as is, with no type check.
     */
    override fun set(value: Any?) {
        (this.receiver as InaiCheckoutFragment)._delegate = value
    }
}
