/*
 * Turns an uncaught throwable into a JSON crash report and posts it in the background, then passes
 * the crash on to the handler that was the default before. One shared instance is created through
 * the companion factory, which stores the earlier default handler; every path through
 * uncaughtException ends by calling that stored handler. logEvent builds the same kind of report
 * without stack frames for non-fatal events. uploadCrashLog posts a report string that was built
 * earlier. The tag, device, breadcrumb and user parts are rebuilt for each report, so each report
 * shows the state at the moment it is sent.
 */
package io.inai.android_sdk

import android.os.Build
import android.util.Log
import io.inai.android_sdk.expressPay.helpers.InaiNetworkRequestHandler
import io.inai.android_sdk.helpers.InaiBaseUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/**
 * Inai Crashlytics handler that captures crashes & logs any errors to API.
 *
 */
class InaiCrashlyticsHandler : Thread.UncaughtExceptionHandler {

    /**
     * Set once by newInstance, before any report is built. Reading it before that throws, because
     * it is lateinit.
     */
    lateinit var defaultUncaughtExceptionHandler: Thread.UncaughtExceptionHandler

    /**
     * SupervisorJob keeps one failed post from cancelling the scope, so later reports can still
     * launch. Dispatchers.IO keeps network work off the crashing thread.
     */
    private var coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val urlWithParams: String = "https://payments.sdk-vendor.example/v1/crashlytics-log"
    val TAG: String = InaiCrashlyticsHandler::class.java.simpleName

    /**
     * Built on the first device-details call and reused after that. The result is stored under
     * "simulator".
     */
    val isProbablyRunningOnEmulator by lazy {
        EmulatorDetector()
    }

    companion object {

        /**
         * Volatile, with the synchronized block in newInstance, means threads see the instance
         * once it has been created.
         */
        @Volatile
        lateinit var inaiCrashlyticsHandler: InaiCrashlyticsHandler

        /**
         * Only the first call creates the instance and keeps its handler. A later call with a
         * different handler gets back the same instance, still wrapping the first handler.
         */
        fun newInstance(defaultUncaughtExceptionHandler: Thread.UncaughtExceptionHandler): InaiCrashlyticsHandler {
            synchronized(this) {
                if (!this::inaiCrashlyticsHandler.isInitialized) {
                    inaiCrashlyticsHandler = InaiCrashlyticsHandler()
                    inaiCrashlyticsHandler.defaultUncaughtExceptionHandler =
                        defaultUncaughtExceptionHandler
                }
            }
            return inaiCrashlyticsHandler
        }
    }

    override fun uncaughtException(thread: Thread?, ex: Throwable?) {
        // A null throwable has nothing to report, so it goes straight to the earlier handler.
        if(ex == null) {
            defaultUncaughtExceptionHandler.uncaughtException(thread, ex)
            return
        }
        val crashObj = JSONObject()
        val exceptionValueObj = JSONObject()
        val exceptionMechanismObj = JSONObject()
        val exceptionFramesObj = JSONObject()
        val exceptionFramesArray = JSONArray()
        val exceptionValuesArray = JSONArray()
        val exceptionObj = JSONObject()
        val exceptionTagObj = getExceptionTagObject()
        val deviceObj = JSONObject()

        exceptionMechanismObj.put("type", "generic")
        exceptionMechanismObj.put("handled", false)
        exceptionMechanismObj.put("synthetic", true)
        // Reversing lists frames from the outermost call to the throwing method. A trace [fail,
        // run, main] becomes frames main, run, fail.
        ex.stackTrace.reversed().forEach { stacktrace ->
            val framesObj = JSONObject()
            framesObj.put("in_app", true)
            framesObj.put("function", stacktrace.methodName)
            framesObj.put("filename", stacktrace.fileName)
            framesObj.put("lineno", stacktrace.lineNumber)
            framesObj.put("context_line", stacktrace)
            exceptionFramesArray.put(framesObj)
        }
        exceptionFramesObj.put("frames", exceptionFramesArray)
        deviceObj.put("device", getDeviceDetailsObject())
        // toString gives the class name plus message; the full stack text goes under "value".
        exceptionValueObj.put("type", ex.toString())
        exceptionValueObj.put("value", ex.stackTraceToString())
        // org.json drops a key whose value is null, so a null thread leaves out "thread_id". The
        // same holds for a null cause or message below.
        exceptionValueObj.put("thread_id", thread?.id)
        exceptionValueObj.put("mechanism", exceptionMechanismObj)
        exceptionValueObj.put("stacktrace", exceptionFramesObj)

        exceptionValuesArray.put(exceptionValueObj)
        exceptionObj.put("values", exceptionValuesArray)
        crashObj.put("timestamp", InaiBaseUtils.getCurrentTimestamp())
        crashObj.put("environment", "release")
        crashObj.put("culprit", ex.cause)
        crashObj.put("message", ex.message)
        // Uses the unreversed trace, so this is the class of the throwing frame. An empty trace
        // leaves the key out.
        crashObj.put("transaction", ex.stackTrace.firstOrNull()?.className)
        crashObj.put("tags", exceptionTagObj)
        crashObj.put("exception", exceptionObj)
        crashObj.put("contexts", deviceObj)
        crashObj.put("breadcrumbs", getBreadcrumbsArray())
        crashObj.put("user", getUserObject())
        // The string is saved before the upload is launched, so the stored copy does not depend on
        // how the post turns out.
        InaiBaseUtils.saveCrashLog(crashObj.toString())

        val errorCallback = { errorResponse: String ->
            Log.e(TAG, "Error while passing crash report: $errorResponse")
            defaultUncaughtExceptionHandler.uncaughtException(thread, ex)
        }
        // The default handler runs from the success or error callback, so it waits until the post
        // completes or fails, or at once when the post itself throws.
        coroutineScope.launch {
            try {
                InaiNetworkRequestHandler.postErrorLogToInaiWidget(
                    urlWithParams,
                    crashObj.toString(),
                    errorCallback
                ) {
                    // Once reported, hand the crash on to the original handler
                    defaultUncaughtExceptionHandler.uncaughtException(thread, ex)
                }
            } catch (e: Exception) {
                // A throw from the post call lands here and still hands the crash on, so the
                // process does not stall without a handler.
                Log.e(TAG, "Error in coroutine: ${e.message}", e)
                defaultUncaughtExceptionHandler.uncaughtException(thread, ex)
            }
        }
    }

    /**
     * Uses the same envelope as a crash report, but "culprit" is fixed and there are no frames.
     * For logEvent("x", null) the report has no "exception" key. It never calls the earlier
     * handler, and posting failures are only logged.
     */
    fun logEvent(event: String, value: String?) {
        val crashObj = JSONObject()
        val exceptionTagObj = getExceptionTagObject()
        val deviceObj = JSONObject()
        val exceptionValueObj = JSONObject()

        deviceObj.put("device", getDeviceDetailsObject())
        crashObj.put("timestamp", InaiBaseUtils.getCurrentTimestamp())
        crashObj.put("environment", "release")
        crashObj.put("culprit", "Event Log")
        crashObj.put("message", event)
        crashObj.put("tags", exceptionTagObj)
        crashObj.put("contexts", deviceObj)
        crashObj.put("breadcrumbs", getBreadcrumbsArray())
        crashObj.put("user", getUserObject())
        if (!value.isNullOrEmpty()) {
            exceptionValueObj.put("type", event)
            exceptionValueObj.put("value", value)
            crashObj.put("exception", exceptionValueObj)
        }
        // Serialized once before launching, so the coroutine posts a fixed string.
        val currentCrashObj = crashObj.toString()
        val errorCallback: (String) -> Unit = { errorResponse: String ->
            Log.e(TAG, "Error while logging Exception: $errorResponse")
        }
        coroutineScope.launch {
            try {
                InaiNetworkRequestHandler.postErrorLogToInaiWidget(
                    urlWithParams,
                    currentCrashObj,
                    errorCallback
                ) { }
            } catch (e: Exception) {
                Log.e(TAG, "Error in coroutine: ${e.message}", e)
            }
        }
    }

    /**
     * The Build values go in before the try block, so they stay even if a later lookup throws. Any
     * exception inside the try silently drops the tags that follow it.
     */
    private fun getExceptionTagObject(): JSONObject {
        val exceptionTagObj = JSONObject()
        exceptionTagObj.put("sdkVersion", BuildConfig.InaiSdkVersion)
        exceptionTagObj.put("device", Build.MODEL)
        exceptionTagObj.put("device.brand", Build.BRAND)
        exceptionTagObj.put("device.family", Build.DEVICE)
        exceptionTagObj.put("os", Build.VERSION.RELEASE)
        exceptionTagObj.put("os.api.level", Build.VERSION.SDK_INT)
        exceptionTagObj.put("platform", "ANDROID")
        try {
            // Reflection finds the VERSION_CODES constant whose value equals SDK_INT. If several
            // constants share that value, the first one returned wins. If none matches, the key is
            // left out.
            val versionCodeString = Build.VERSION_CODES::class.java.fields.firstOrNull { it.type == Int::class.java && it.getInt(null) == Build.VERSION.SDK_INT }?.name
            exceptionTagObj.put("os.version.name", versionCodeString)
            exceptionTagObj.put("os.rooted", InaiBaseUtils.isDeviceRooted)
            exceptionTagObj.put("os.devOptionEnabled", InaiBaseUtils.isDeveloperOptionEnabled)
            // Each preference is read twice, once to check it and once to store it. A key is added
            // only when its stored value is not empty.
            if(!InaiBaseUtils.getValueFromSharedPrefs(InaiConstants.INAI_TOKEN).isNullOrEmpty()) {
                exceptionTagObj.put("merchantId", InaiBaseUtils.getValueFromSharedPrefs(InaiConstants.INAI_TOKEN))
            }
            if(!InaiBaseUtils.getValueFromSharedPrefs(InaiConstants.INAI_ORDER_ID).isNullOrEmpty()) {
                exceptionTagObj.put("orderID", InaiBaseUtils.getValueFromSharedPrefs(InaiConstants.INAI_ORDER_ID))
            }
            if(!InaiBaseUtils.getValueFromSharedPrefs(InaiConstants.INAI_COUNTRY_CODE).isNullOrEmpty()) {
                exceptionTagObj.put("countryCode", InaiBaseUtils.getValueFromSharedPrefs(InaiConstants.INAI_COUNTRY_CODE))
            }
        } catch (e:Exception) {
        }

        return exceptionTagObj
    }

    /**
     * Memory, orientation, locale and battery are read inside the try, so a failure there drops
     * only those. The Build fields after the catch are always added.
     */
    private fun getDeviceDetailsObject(): JSONObject {
        val deviceDetailsObj = JSONObject()
        try {
            val availMem = InaiBaseUtils.availableMemoryInfo
            val totalMem = InaiBaseUtils.totalMemoryInfo
            deviceDetailsObj.put("memory_size", totalMem)
            deviceDetailsObj.put("free_memory", availMem)
            deviceDetailsObj.put("low_memory", InaiBaseUtils.isRunningOnLowMemory)
            deviceDetailsObj.put("orientation", InaiBaseUtils.deviceOrientation)
            deviceDetailsObj.put("locale", InaiBaseUtils.currentLocale)
            val batteryPer = InaiBaseUtils.batteryPercentage
            // A battery reading of 0 or below is left out. The value is read a second time for the
            // put.
            if (batteryPer > 0) {
                deviceDetailsObj.put("battery_level", InaiBaseUtils.batteryPercentage)
            }
        } catch (e: Exception) {
            Log.d(TAG, "Exception while getting details ${e.message}")
        }
        deviceDetailsObj.put("manufacturer", Build.MANUFACTURER)
        deviceDetailsObj.put("model", Build.MODEL)
        deviceDetailsObj.put("brand", Build.BRAND)
        deviceDetailsObj.put("device", Build.DEVICE)
        deviceDetailsObj.put("product", Build.PRODUCT)
        deviceDetailsObj.put("simulator", isProbablyRunningOnEmulator)
        return deviceDetailsObj
    }

    /**
     * Each breadcrumb is encoded with kotlinx serialization and then parsed back into a
     * JSONObject. This needs every element to be serializable and to encode as a JSON object,
     * because the JSONObject constructor throws otherwise.
     */
    private fun getBreadcrumbsArray(): JSONArray {
        val breadcrumbsArray = JSONArray()
        InaiBaseUtils.breadCrumbsValues.forEach {
            breadcrumbsArray.put(JSONObject(Json.encodeToString(it)))
        }
        return breadcrumbsArray
    }

    private fun getUserObject(): JSONObject {
        val userObj = JSONObject()
        // Always sends the literal string shown; no address is read on the device.
        userObj.put("ip_address", "{{auto}}")
        return userObj
    }

    /**
     * Posts the given string as it is, with no rebuilding. SaveCrashLogCallback is passed as the
     * final argument. Unlike the other two senders, the call is not wrapped in a try block here.
     */
    fun uploadCrashLog(crashLog: String) {
        coroutineScope.launch(Dispatchers.IO) {
            val errorCallback: (String) -> Unit = { errorResponse: String ->
                Log.e(TAG, "Error while upload crash report: $errorResponse")
            }
            InaiNetworkRequestHandler.postErrorLogToInaiWidget(
                urlWithParams,
                crashLog,
                errorCallback,
                SaveCrashLogCallback
            )
        }
    }

    /**
     * Does nothing unless newInstance has run. It does not reset the companion instance, so a
     * later newInstance call returns this same object with its old saved handler.
     */
    fun deregisterCrashlyticsHandler() {
        if (this::defaultUncaughtExceptionHandler.isInitialized)
        Thread.setDefaultUncaughtExceptionHandler(defaultUncaughtExceptionHandler)
    }

}
