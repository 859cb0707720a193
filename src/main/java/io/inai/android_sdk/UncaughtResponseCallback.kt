/*
 * Finishes a crash upload by calling clearSharedPref, then passes the poster's thread and
 * exception to the default uncaught handler when one is set; the response text is ignored.
 */
package io.inai.android_sdk

import io.inai.android_sdk.helpers.InaiBaseUtils

internal class UncaughtResponseCallback(val poster: CrashReportPoster) : (String) -> Unit {
    override fun invoke(response: String) {
        InaiBaseUtils.clearSharedPref()
        val defaultUncaughtExceptionHandler = poster.handler.defaultUncaughtExceptionHandler
        if (defaultUncaughtExceptionHandler != null) {
            defaultUncaughtExceptionHandler.uncaughtException(poster.thread, poster.ex)
        }
    }
}
