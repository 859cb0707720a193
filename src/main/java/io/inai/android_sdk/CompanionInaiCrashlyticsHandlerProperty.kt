/*
 * Exposes the companion's inaiCrashlyticsHandler as a bound mutable property reference, whose get
 * and set cast the stored receiver to the companion and read or write that field directly.
 */
package io.inai.android_sdk

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KClass

private class CompanionInaiCrashlyticsHandlerProperty(companion: InaiCrashlyticsHandler.Companion) :
    MutablePropertyReference0(companion) {
    override fun getOwner(): KClass<*> {
        return InaiCrashlyticsHandler.Companion::class
    }

    override fun get(): Any? {
        return (receiver as InaiCrashlyticsHandler.Companion).inaiCrashlyticsHandler
    }

    /**
     * The cast is to a non-null InaiCrashlyticsHandler, so null or a value of another type throws.
     */
    override fun set(value: Any?) {
        (receiver as InaiCrashlyticsHandler.Companion).inaiCrashlyticsHandler = value as InaiCrashlyticsHandler
    }

    override val name: String
        get() = "inaiCrashlyticsHandler"

    override fun getSignature(): String {
        return "getInaiCrashlyticsHandler()Lio/inai/android_sdk/InaiCrashlyticsHandler;"
    }
}
