/*
 * Sends a JSON error-log body by HTTP POST and reports the outcome through two string callbacks.
 * The caller's thread sets up the connection, then a coroutine on the IO dispatcher writes the
 * body, checks the status, reads the reply and disconnects. The scope sits in a shared field so
 * cancelCoroutineScope can stop the work, and each post replaces it, so only the latest scope is
 * cancelled.
 */
package io.inai.android_sdk.expressPay.helpers

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

object InaiNetworkRequestHandler {
    private var coroutineScope: CoroutineScope? = null
    private const val UNKNOWN_ERROR = "UNKNOWN_ERROR"
    const val POST = "POST"

    fun postErrorLogToInaiWidget(
        url: String?,
        requestBody: String,
        errorCallback: (String) -> Unit,
        successCallback: (String) -> Unit
    ) {
        // Reports uncaught coroutine failures back to the caller on the main thread
        val errorHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {

            // Only throwables that escape both try blocks below reach here, and the message is
            // posted on Main through the shared scope field.
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                coroutineScope?.launch(Dispatchers.Main) {
                    errorCallback(exception.localizedMessage ?: UNKNOWN_ERROR)
                }
            }
        }
        // The URL is parsed and the connection opened on the caller's thread, so a null or
        // malformed url throws here instead of reaching errorCallback.
        val mUrl = URL(url)
        val conn: HttpURLConnection = mUrl.openConnection() as HttpURLConnection
        conn.readTimeout = 3000
        conn.connectTimeout = 3000
        conn.requestMethod = POST
        conn.doInput = true
        conn.doOutput = true
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Connection", "keep-alive")
        // SupervisorJob keeps a failing child from cancelling the scope.
        coroutineScope = CoroutineScope(SupervisorJob() + errorHandler)
        coroutineScope?.launch(Dispatchers.IO) {
            val postData: ByteArray = requestBody.toByteArray(StandardCharsets.UTF_8)
            try {
                val outputStream = DataOutputStream(conn.outputStream)
                outputStream.write(postData)
                outputStream.flush()
                outputStream.close()
            } catch (ex: Exception) {
                // Callbacks from these catch blocks and from the status check run on the IO
                // thread, not on Main.
                errorCallback(ex.message ?: "ERROR")
                conn.disconnect()
                return@launch
            }

            try {
                conn.connect()
                // Only 200 and 201 count as success; any other status, for example 404, sends the
                // server's reason phrase to errorCallback.
                when (conn.responseCode) {
                    HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_OK -> {
                        val response = readResponse(conn)
                        successCallback(response)
                    }
                    else -> {
                        val responseMessage = conn.responseMessage
                        errorCallback(responseMessage)
                    }
                }
            } catch (e: Exception) {
                errorCallback(e.message ?: "")
            } finally {
                // Runs after every outcome of the status check, so the connection is released
                // whether it succeeded or failed.
                conn.disconnect()
            }

        }
    }

    internal fun readResponse(conn: HttpURLConnection): String {
        val reader = BufferedReader(InputStreamReader(conn.inputStream))
        val response = StringBuffer()
        var inputLine: String?
        try {
            // readLine strips line terminators, so a body "a\nb" comes back as "ab".
            while (reader.readLine().also { inputLine = it } != null) {
                response.append(inputLine)
            }
        } finally {
            reader.close()
        }
        return response.toString()
    }

    fun cancelCoroutineScope() {
        coroutineScope?.cancel()
    }

    sealed class Result {
        class Success(val message: String) : Result()
        class Failure(val message: String) : Result()
    }
}
