package io.inai.android_sdk

import android.os.Looper
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.LinkedBlockingQueue

/** The handler Android's runtime installs before the app runs; it records what reaches it. */
object PreviousHandler : Thread.UncaughtExceptionHandler {
    val received = LinkedBlockingQueue<Throwable>()
    override fun uncaughtException(t: Thread, e: Throwable) {
        received.add(e)
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class CheckoutTestBase {
    lateinit var merchant: ActivityController<MerchantActivity>
    lateinit var activity: MerchantActivity
    val config = InaiConfig(token = "tok_1", orderId = "ord_1", countryCode = "USA")
    /** What the SDK passes the page after its own arguments. */
    val deviceInfo = "{\"deviceInfo\":{\"platform\":\"ANDROID\",\"sdk_version\":\"0.1.41\"}}"

    @Before
    fun startMerchant() {
        Thread.setDefaultUncaughtExceptionHandler(PreviousHandler)
        merchant = Robolectric.buildActivity(MerchantActivity::class.java).setup()
        activity = merchant.get()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The checkout fragment, in the dialog or added to the activity without one. */
    fun fragment(): InaiCheckoutFragment {
        idle()
        return activity.supportFragmentManager.fragments.firstNotNullOf {
            (it as? InaiCheckoutDialog)?.childFragmentManager?.fragments?.firstOrNull() ?: it as? InaiCheckoutFragment
        } as InaiCheckoutFragment
    }

    fun web(f: InaiCheckoutFragment = fragment()): ShadowWebView = shadowOf(f.webView)

    /** The page finished loading; returns the script the SDK ran to start it. */
    fun pageFinished(f: InaiCheckoutFragment = fragment()): String {
        web(f).webViewClient.onPageFinished(f.webView, web(f).lastLoadedUrl)
        return web(f).lastEvaluatedJavascript
    }

    /** The page last loaded posts a message through the JavaScript bridge. */
    fun post(message: String, f: InaiCheckoutFragment = fragment()) {
        web(f).webViewClient.onPageStarted(f.webView, web(f).lastLoadedUrl, null)
        (web(f).getJavascriptInterface("inaiHandler") as InaiCheckoutFragment).postMessage(message)
        idle()
    }

    /** The merchant's InaiCheckout with the payment page shown: started as the README's example does. */
    fun present(): InaiCheckout {
        activity.pay(config.token, config.orderId!!)
        return activity.checkout
    }

    fun navigate(url: String, f: InaiCheckoutFragment = fragment()): Boolean {
        return web(f).webViewClient.shouldOverrideUrlLoading(f.webView, url).also { idle() }
    }
}
