package io.inai.android_sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CheckoutTest : CheckoutTestBase() {

    @Test
    fun presentCheckoutRejectsInvalidConfigAndStartsThePaymentPage() {
        val error = assertThrows(Exception::class.java) { InaiCheckout(InaiConfig(token = "tok_1")) }
        assertEquals("Invalid config", error.message)

        activity.pay("tok_1", "ord_1")
        val f = fragment()
        assertEquals("https://payments.checkout.example/sdk-index", web(f).lastLoadedUrl)
        val script = pageFinished(f)
        assertTrue(script, script.startsWith("var jsArgs = "))
        assertTrue(script, script.contains("\"token\":\"tok_1\",\"orderId\":\"ord_1\",\"countryCode\":\"USA\""))
        assertTrue(script, script.endsWith("initPayment(jsArgs,{\"deviceInfo\":{\"platform\":\"ANDROID\",\"sdk_version\":\"0.1.41\"}});"))
    }
}
