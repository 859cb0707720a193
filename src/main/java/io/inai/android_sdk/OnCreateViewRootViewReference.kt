package io.inai.android_sdk

import android.view.View
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound property reference to InaiCheckoutFragment.rootView
internal class OnCreateViewRootViewReference(receiver: InaiCheckoutFragment) : MutablePropertyReference0Impl(receiver, InaiCheckoutFragment::class.java, "rootView", "getRootView()Landroid/view/View;", 0) {
    override fun get(): Any? {
        return (this.receiver as InaiCheckoutFragment).rootView
    }

    /**
     * Only null or a View can be stored here; any other value throws ClassCastException.
     */
    override fun set(value: Any?) {
        (this.receiver as InaiCheckoutFragment).rootView = value as View?
    }
}
