/*
 * Covers how the web page reaches the device. It checks app links and their rewriting, missing
 * apps, popup windows, the installed-app check, the file chooser, Google Pay and style decoding.
 * Tests present a checkout through the base class, then call the web view client or chrome client
 * directly or post bridge messages. Robolectric shadows act as the package manager and the started
 * activities. Google Pay uses PaymentsClient.nextPaymentData as the payment the next launch
 * returns; payNothing clears it after each test.
 */
package io.inai.android_sdk

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.WalletConstants
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PageTest : CheckoutTestBase() {

    /**
     * Registers a resolver for the URL, so the package manager reports the given package as able
     * to open it.
     */
    private fun installApp(url: String, packageName: String) = shadowOf(activity.packageManager).addResolveInfoForIntent(
        Intent().setData(Uri.parse(url)),
        ResolveInfo().apply { activityInfo = ActivityInfo().also { it.packageName = packageName } })

    /**
     * A card option plus a google_pay option whose configs carry amount and environment; callers
     * vary those two values.
     */
    private fun googlePayOption(environment: String, amount: String = "12.5") = JSONObject("""{"payment_method_options":[{"rail_code":"card"},{"rail_code":"google_pay","configs":{
        "supported_methods":["PAN_ONLY"],"supported_networks":[{"name":"VISA"}],"country_code":"US","currency_code":"USD",
        "order_amount":$amount,"merchant_id":"m_1","tokenization":{"type":"PAYMENT_GATEWAY"},"environment":"$environment"}}]}""")

    @After
    fun payNothing() {
        PaymentsClient.nextPaymentData = null
    }

    @Test
    fun appLinkOpensItsApp() {
        present()
        // A non-http scheme is taken over and opened with an ACTION_VIEW intent for the same URL.
        assertTrue(navigate("upi://pay?pa=shop@bank"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("upi://pay?pa=shop@bank", intent.dataString)

        navigate("paytmmp://pay?pa=shop@bank")
        val paytm = shadowOf(activity).nextStartedActivity
        // The paytmmp scheme is rewritten to upi and aimed at the PAYTM_PACKAGE_NAME package.
        assertEquals("upi://pay?pa=shop@bank", paytm.dataString)
        assertEquals(InaiConstants.PAYTM_PACKAGE_NAME, paytm.`package`)
    }

    @Test
    fun missingAppEndsOnlyAnInaiPage() {
        // Starting an activity now fails when nothing resolves the intent, so the upi app looks
        // missing.
        shadowOf(activity.application).checkActivities(true)
        present()
        val f = fragment()
        navigate("upi://pay?inai_transaction_id=t5", f)
        // While the page is outside INAI_CHECKOUT_PROD_URL, a missing app gives no result.
        assertNull(activity.paymentResult)

        f.webView.loadUrl(InaiConstants.INAI_CHECKOUT_PROD_URL + "/pay")
        navigate("upi://pay?inai_transaction_id=t5", f)
        // On a page under the production checkout URL, the missing app fails the checkout with
        // APP_NOT_INSTALLED. inai_transaction_id from the link becomes transaction_id.
        assertEquals(InaiPaymentStatus.Failed, activity.paymentResult!!.status)
        assertEquals("APP_NOT_INSTALLED", activity.paymentResult!!.data.getString("code"))
        assertEquals("t5", activity.paymentResult!!.data.getString("transaction_id"))
    }

    @Test
    fun popupWindowRoutesItsUrlToTheApp() {
        present()
        val f = fragment()
        val transport = f.webView.WebViewTransport()
        val opened = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        // Returning true means a new web view was put in the transport; its client also routes app
        // URLs to an activity.
        assertTrue(web(f).webChromeClient.onCreateWindow(f.webView, false, true, opened))
        val popup = transport.webView
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, "upi://pay?pa=popup@bank")
        assertEquals("upi://pay?pa=popup@bank", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun intentAppCheckTellsThePageWhichAppsAreInstalled() {
        installApp("upi://pay", "com.upi.app")
        installApp("wallet://open", "com.wallet.app")
        present()
        post("""{"actionKey":"intentAppCheck","actionPayload":[
            {"appName":"UPI","packageIdentifier":"com.upi.app","url":"upi://pay","rail":"upi"},
            {"appName":"Wallet","packageIdentifier":"com.wallet.app","url":"wallet://open"},
            {"appName":"Other","packageIdentifier":"com.other.app","url":"other://open","rail":"upi"}]}""")
        // Each entry comes back with isInstalled set by whether its URL resolves, with url and
        // rail dropped. An entry without a rail is still checked.
        assertEquals("window.postMessage({\"notifyKey\":\"intentAppCheck\",\"notifyPayload\":{\"hasPermissions\":true,\"deeplinksApps\":[" +
            "{\"appName\":\"UPI\",\"packageIdentifier\":\"com.upi.app\",\"isInstalled\":true}," +
            "{\"appName\":\"Wallet\",\"packageIdentifier\":\"com.wallet.app\",\"isInstalled\":true}," +
            "{\"appName\":\"Other\",\"packageIdentifier\":\"com.other.app\",\"isInstalled\":false}]}})", web().lastEvaluatedJavascript)
    }

    @Test
    fun fileChooserResultReachesThePage() {
        val checkout = present()
        val f = fragment()
        val chosen = mutableListOf<List<Uri>?>()
        var mode = WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        var capture = false
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = mode
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = capture
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // Opens the chooser, checks that the params' intent was started for a result, then passes
        // the result back through activityResult.
        fun choose(resultCode: Int, data: Intent) {
            assertTrue(web(f).webChromeClient.onShowFileChooser(f.webView, ValueCallback { chosen += it?.toList() }, params))
            idle()
            assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
            checkout.activityResult(resultCode, data)
        }
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")
        choose(Activity.RESULT_OK, Intent().setData(a))
        // Multiple picks arrive as clipData; both URIs reach the callback in order.
        choose(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        // A canceled pick gives the callback null.
        choose(Activity.RESULT_CANCELED, Intent())
        capture = true
        choose(Activity.RESULT_OK, Intent().setData(a))
        mode = WebChromeClient.FileChooserParams.MODE_OPEN
        choose(Activity.RESULT_OK, Intent().setData(b))
        // With no chooser open, a result adds nothing, so the list below has five entries, not
        // six.
        checkout.activityResult(Activity.RESULT_OK, Intent().setData(a))
        assertEquals(listOf(listOf(a), listOf(a, b), null, listOf(a), listOf(b)), chosen)
    }

    @Test
    fun launchGooglePayHandsThePaymentToThePage() {
        present()
        val f = fragment()
        val started = pageFinished(f)
        val launch = "{\"actionKey\":\"launchGooglePay\",\"actionPayload\":${googlePayOption("TEST", "10000000")}}"
        post(launch, f)
        idle()
        // No payment data is queued, so the launch finishes without any script reaching the page.
        assertEquals(started, web(f).lastEvaluatedJavascript)

        PaymentsClient.nextPaymentData = PaymentData.fromJson("{\"paymentMethodData\":{\"type\":\"CARD\"}}")
        post(launch, f)
        idle()
        // The returned PaymentData JSON is passed to handleGooglePayPayload.
        assertEquals("handleGooglePayPayload({\"paymentMethodData\":{\"type\":\"CARD\"}});", web(f).lastEvaluatedJavascript)
    }

    @Test
    fun initGooglePayUsesTheGooglePayOption() {
        val seen = mutableListOf<InaiGooglePayRequestData?>()
        InaiCheckout.initGooglePay(JSONObject("{\"payment_method_options\":[{\"rail_code\":\"card\"}]}"), activity) { seen += it }
        InaiCheckout.initGooglePay(googlePayOption("Test"), activity) { seen += it }
        InaiCheckout.initGooglePay(googlePayOption("production"), activity) { seen += it }
        idle()
        // Without a google_pay option the callback gets null.
        assertNull(seen[0])
        // "Test" selects the test environment, and order_amount 12.5 is read as a double.
        assertEquals(WalletConstants.ENVIRONMENT_TEST, seen[1]!!.paymentsClient!!.environment)
        assertEquals(12.5, seen[1]!!.orderAmount, 0.0)
        assertFalse(seen[1]!!.canMakePayments)
        assertEquals(WalletConstants.ENVIRONMENT_PRODUCTION, seen[2]!!.paymentsClient!!.environment)
    }

    @Test
    fun googlePayRequestDataCarriesTheToken() {
        val paid = PaymentData.fromJson("{\"paymentMethodData\":{\"tokenizationData\":{\"token\":\"{\\\"signature\\\":\\\"s1\\\"}\"}}}")
        // The token string inside tokenizationData is parsed as JSON and placed under google_pay,
        // next to an empty fields list.
        assertEquals("{\"fields\":[],\"google_pay\":{\"signature\":\"s1\"}}", InaiCheckout.getGooglePayRequestData(paid).toString())
        val error = assertThrows(Exception::class.java) { InaiCheckout.getGooglePayRequestData(PaymentData.fromJson("{}")) }
        assertEquals("Invalid paymentData", error.message)
    }

    @Test
    fun stylesAreDecodedAndReachThePage() {
        // Unknown keys such as shadow are ignored; truncated JSON fails with the "Invalid styles -
        // " prefix.
        val styles = InaiCheckout.getInaiConfigStyles("{\"container\":{\"backgroundColor\":\"#fff\"},\"components\":[{\"component\":\"cta\"}],\"shadow\":1}")
        assertEquals("#fff", styles!!.container!!.backgroundColor)
        assertTrue(assertThrows(Exception::class.java) { InaiCheckout.getInaiConfigStyles("{\"container\":") }.message!!.startsWith("Invalid styles - "))

        InaiCheckout(config.copy(styles = styles)).presentCheckout(activity, activity)
        // The styles are re-encoded into jsArgs without their null fields and without the ignored
        // key.
        assertTrue(pageFinished().contains("\"styles\":{\"container\":{\"backgroundColor\":\"#fff\"},\"components\":[{\"component\":\"cta\"}]}"))
    }
}
