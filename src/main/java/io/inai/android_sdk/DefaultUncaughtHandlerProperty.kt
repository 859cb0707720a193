package io.inai.android_sdk

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KClass

/**
 * Bound reference to one handler's defaultUncaughtExceptionHandler; set casts to a non-null
 * UncaughtExceptionHandler, so null or a value of another type throws.
 */
private class DefaultUncaughtHandlerProperty(handler: InaiCrashlyticsHandler) : MutablePropertyReference0(handler) {
    override fun getOwner(): KClass<*> {
        return InaiCrashlyticsHandler::class
    }

    override fun get(): Any? {
        return (receiver as InaiCrashlyticsHandler).defaultUncaughtExceptionHandler
    }

    override fun set(value: Any?) {
        (receiver as InaiCrashlyticsHandler).defaultUncaughtExceptionHandler = value as Thread.UncaughtExceptionHandler
    }

    override val name: String
        get() = "defaultUncaughtExceptionHandler"

    override fun getSignature(): String {
        return "getDefaultUncaughtExceptionHandler()Ljava/lang/Thread\$UncaughtExceptionHandler;"
    }
}
