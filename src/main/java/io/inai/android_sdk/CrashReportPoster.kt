/*
 * Sends one crash report as JSON to the handler's urlWithParams, with UncaughtResponseCallback as
 * the response callback. If the send call itself throws, the error is logged and the crash goes
 * straight to defaultUncaughtExceptionHandler.
 */
package io.inai.android_sdk

import android.util.Log

import io.inai.android_sdk.expressPay.helpers.InaiNetworkRequestHandler

import org.json.JSONObject

internal class CrashReportPoster(
    val handler: InaiCrashlyticsHandler,
    val crashObj: JSONObject,
    private val errorCallback: (String) -> Unit,
    val thread: Thread,
    val ex: Throwable
) {
    fun post() {
        try {
            InaiNetworkRequestHandler.postErrorLogToInaiWidget(handler.urlWithParams, crashObj.toString(), errorCallback,
                UncaughtResponseCallback(this)
            )
        } catch (e: Exception) {
            Log.e(handler.TAG, "Error while passing crash report: ${e.message}")
            // This is skipped when no default handler is set.
            handler.defaultUncaughtExceptionHandler?.uncaughtException(thread, ex)
        }
    }
}
