package io.inai.android_sdk

import android.view.View
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound property reference to InaiCheckoutFragment.rootView
internal class OnCreateViewRootViewReference(receiver: InaiCheckoutFragment) : MutablePropertyReference0Impl(receiver, InaiCheckoutFragment::class.java, "rootView", "getRootView()Landroid/view/View;", 0) {
    override fun get(): Any? {
        return (this.receiver as InaiCheckoutFragment).rootView
    }

    /**
     * Only a View can be stored here; null or any other value throws.
     */
    override fun set(value: Any?) {
        (this.receiver as InaiCheckoutFragment).rootView = value as View
    }
}
