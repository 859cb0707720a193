package io.inai.android_sdk

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KClass

/**
 * Bound reference to one handler's defaultUncaughtExceptionHandler; set casts to a nullable
 * UncaughtExceptionHandler, so a value of another type throws ClassCastException.
 */
private class DefaultUncaughtHandlerProperty(handler: InaiCrashlyticsHandler) : MutablePropertyReference0(handler) {
    override fun getOwner(): KClass<*> {
        return InaiCrashlyticsHandler::class
    }

    override fun get(): Any? {
        return (receiver as InaiCrashlyticsHandler).getDefaultUncaughtExceptionHandler()
    }

    override fun set(value: Any?) {
        (receiver as InaiCrashlyticsHandler).setDefaultUncaughtExceptionHandler(value as Thread.UncaughtExceptionHandler?)
    }

    override fun getName(): String {
        return "defaultUncaughtExceptionHandler"
    }

    override fun getSignature(): String {
        return "getDefaultUncaughtExceptionHandler()Ljava/lang/Thread\$UncaughtExceptionHandler;"
    }
}
