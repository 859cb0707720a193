package io.inai.android_sdk

import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound property reference to InaiCheckoutFragment._config
internal class OnCreateViewConfigReference(receiver: InaiCheckoutFragment) : MutablePropertyReference0Impl(receiver, InaiCheckoutFragment::class.java, "_config", "get_config()Lio/inai/android_sdk/InaiBaseConfig;", 0) {
    override fun get(): Any? {
        return (this.receiver as InaiCheckoutFragment)._config
    }

    /**
     * Only an InaiBaseConfig can be stored here; null or any other type throws.
     */
    override fun set(value: Any?) {
        (this.receiver as InaiCheckoutFragment)._config = value as InaiBaseConfig
    }
}
