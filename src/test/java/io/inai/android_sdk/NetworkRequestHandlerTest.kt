/*
 * Exercises InaiNetworkRequestHandler.postErrorLogToInaiWidget against a local JDK HttpServer.
 * answer registers a handler that records each request body and replies with a chosen status and a
 * fixed JSON body. post sends a log and pushes the outcome into a queue, prefixed with "error:" or
 * "success:". Each assertion polls these queues with a timeout, because the handler may report its
 * result on another thread.
 */
package io.inai.android_sdk

import com.sun.net.httpserver.HttpServer
import io.inai.android_sdk.expressPay.helpers.InaiNetworkRequestHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class NetworkRequestHandlerTest {
    /**
     * Port 0 lets the system pick a free port on the loopback address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val bodies = LinkedBlockingQueue<String>()
    private val answers = LinkedBlockingQueue<String>()
    /**
     * Built from the bound address, so it carries the port that was actually chosen.
     */
    private val url = "http://${server.address.hostString}:${server.address.port}/log"

    private fun answer(status: Int) {
        server.createContext("/log") {
            bodies.add(it.requestBody.readBytes().decodeToString())
            val reply = "{\"id\":\"log_1\"}".toByteArray()
            it.sendResponseHeaders(status, reply.size.toLong())
            it.responseBody.use { out -> out.write(reply) }
        }
        server.start()
    }

    private fun post(to: String = url) = InaiNetworkRequestHandler.postErrorLogToInaiWidget(
        to, "{\"message\":\"boom\"}", { answers.add("error: $it") }, { answers.add("success: $it") })

    @After
    fun stop() = server.stop(0)

    @Test
    fun createdOrOkIsASuccess() {
        answer(201)
        post()
        assertEquals("{\"message\":\"boom\"}", bodies.poll(10, TimeUnit.SECONDS))
        // A 201 reply counts as success, and the callback gets the response body unchanged.
        assertEquals("success: {\"id\":\"log_1\"}", answers.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun otherStatusOrNoServerIsAnError() {
        answer(500)
        post()
        // A 500 reply reaches the error callback with the HTTP reason phrase as its message.
        assertEquals("error: Internal Server Error", answers.poll(10, TimeUnit.SECONDS))
        server.stop(0)
        post()
        // With the server gone the connection fails; only the prefix is checked, because the
        // message text varies.
        assertEquals("error: ", answers.poll(10, TimeUnit.SECONDS)!!.take(7))
    }
}
