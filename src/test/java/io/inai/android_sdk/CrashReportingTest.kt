/*
 * Checks the crash reporting the checkout installs. A simulated uncaught exception goes to the
 * current default handler, which saves a JSON report in shared preferences and then hands the
 * exception on to PreviousHandler, the handler the base class set before the SDK ran. The tests
 * read the saved report's tags, device context, stack frames and breadcrumbs. They also show that
 * a stored report survives failed uploads.
 */
package io.inai.android_sdk

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

class CrashReportingTest : CheckoutTestBase() {

    private fun prefs() = activity.getSharedPreferences(InaiConstants.INAI_SHARED_PREFERENCE, Context.MODE_PRIVATE)

    /** An uncaught exception reaches the default handler, as on a device; returns the saved report. */
    private fun crash(error: Throwable = IllegalStateException("boom")): JSONObject {
        // Emptied first, so the poll after a crash sees only that crash.
        PreviousHandler.received.clear()
        // Calls whatever handler is now the default, which is the SDK's once a checkout exists,
        // not PreviousHandler.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)
        return JSONObject(prefs().getString(InaiConstants.INAI_CRASH_LOG, null)!!)
    }

    private fun breadcrumbs(report: JSONObject): List<String> {
        val crumbs: JSONArray = report.getJSONArray("breadcrumbs")
        // Each breadcrumb is turned back into its JSON string, in stored order.
        return (0 until crumbs.length()).map { crumbs.getJSONObject(it).toString() }
    }

    @Test
    fun crashIsSavedPostedAndHandedOn() {
        present()
        idle()
        val error = IllegalStateException("boom")
        val report = crash(error)
        val tags = report.getJSONObject("tags")
        assertEquals("0.1.41", tags.getString("sdkVersion"))
        assertTrue(tags.has("device"))
        assertTrue(report.getJSONObject("contexts").getJSONObject("device").has("simulator"))
        val value = report.getJSONObject("exception").getJSONArray("values").getJSONObject(0)
        assertEquals(error.toString(), value.getString("type"))
        val frames = value.getJSONObject("stacktrace").getJSONArray("frames")
        // The frame list ends with the method that created the exception, so the innermost frame
        // comes last.
        assertEquals("crashIsSavedPostedAndHandedOn", frames.getJSONObject(frames.length() - 1).getString("function"))
        assertEquals("{{auto}}", report.getJSONObject("user").getString("ip_address"))
        // The same Throwable must reach the earlier handler; polling with a timeout makes the test
        // fail instead of hanging.
        assertSame(error, PreviousHandler.received.poll(20, TimeUnit.SECONDS))
    }

    @Test
    fun storedCrashLogIsKeptWhileUploadsFail() {
        present()
        val saved = crash().toString()
        PreviousHandler.received.poll(20, TimeUnit.SECONDS)
        ShadowLog.clear()
        // Presenting again triggers an upload try for the stored report; the loop waits up to 20
        // seconds for its failure log.
        activity.checkout.presentCheckout(activity, activity)
        val deadline = System.currentTimeMillis() + 20_000
        while (ShadowLog.getLogsForTag("InaiCrashlyticsHandler").none { it.msg.startsWith("Error while upload crash report") }) {
            assertTrue("no upload was tried", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
        // After the failed upload the stored report is unchanged, byte for byte.
        assertEquals(saved, prefs().getString(InaiConstants.INAI_CRASH_LOG, null))
    }

    @Test
    fun breadcrumbsOfTheCheckoutReachTheReport() {
        present()
        idle()
        val crumbs = breadcrumbs(crash())
        // The first breadcrumb is always the Initialised configuration entry, followed by drop-in
        // and lifecycle entries from the dialog and fragment.
        assertTrue(crumbs.toString(), crumbs[0].startsWith("{\"message\":\"Initialised\",\"category\":\"Configuration\",\"level\":\"info\",\"timestamp\":"))
        assertTrue(crumbs.toString(), crumbs.any { it.contains("\"category\":\"Drop-in\"") })
        assertTrue(crumbs.toString(), crumbs.any { it.contains("\"data\":{\"state\":\"onCreate\",\"screen\":\"InaiCheckoutDialog\"}") })
        assertTrue(crumbs.toString(), crumbs.any { it.contains("\"message\":\"Foreground\",\"category\":\"ui.lifecycle\"") && it.contains("\"state\":\"onResume\",\"screen\":\"InaiCheckoutFragment\"") })

        InaiCheckout(config)
        // Constructing a new InaiCheckout starts a fresh trail holding only its Initialised entry.
        assertEquals(1, breadcrumbs(crash()).size)
    }

    @Test
    fun checkoutSettingsAreStoredAndTagTheReport() {
        present()
        idle()
        // The second checkout has an empty country code. The stored code stays USA, while the
        // token and order id tags follow the newest config.
        InaiCheckout(InaiConfig(token = "tok_2", orderId = "ord_2", countryCode = "")).presentCheckout(activity, activity)
        idle()
        assertEquals("USA", prefs().getString(InaiConstants.INAI_COUNTRY_CODE, null))
        val tags = crash().getJSONObject("tags")
        assertEquals("tok_2", tags.getString("merchantId"))
        assertEquals("ord_2", tags.getString("orderID"))
        assertEquals("USA", tags.getString("countryCode"))
    }
}
