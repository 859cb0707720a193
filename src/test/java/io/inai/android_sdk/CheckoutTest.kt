/*
 * Drives InaiCheckout end to end under Robolectric through MerchantActivity, which acts as both
 * host and delegate. Each test presents a checkout, then stands in for the web page with the base
 * class helpers: pageFinished returns the start script, post sends a bridge message and navigate
 * offers a URL to the web view client. The test then checks what reached the delegate or the
 * dialog. paymentResult is never reset between runs, so a later assertion can prove that a run
 * delivered nothing new.
 */
package io.inai.android_sdk

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class CheckoutTest : CheckoutTestBase() {

    /**
     * Null when no checkout dialog is attached or more than one is, so tests use null to show the
     * checkout has closed.
     */
    private fun dialog() = activity.supportFragmentManager.fragments.filterIsInstance<InaiCheckoutDialog>().singleOrNull()

    @Test
    fun presentCheckoutRejectsInvalidConfigAndStartsThePaymentPage() {
        // A token alone is rejected; a token with a planId and no orderId is accepted, and a blank
        // token fails even with a planId.
        val error = assertThrows(Exception::class.java) { InaiCheckout(InaiConfig(token = "tok_1")) }
        assertEquals("Invalid config", error.message)
        assertEquals("Invalid config", assertThrows(Exception::class.java) { InaiCheckout(InaiConfig(token = " ", planId = "plan_1")) }.message)
        InaiCheckout(InaiConfig(token = "tok_1", planId = "plan_1"))

        present()
        val f = fragment()
        assertEquals("https://payments.checkout.example/sdk-index", web(f).lastLoadedUrl)
        // The script first assigns the config's JSON to jsArgs, then calls initPayment(jsArgs,
        // deviceInfo); the other view modes below keep this shape with extra arguments in between.
        val script = pageFinished(f)
        assertTrue(script, script.startsWith("var jsArgs = "))
        assertTrue(script, script.contains("\"token\":\"tok_1\",\"orderId\":\"ord_1\",\"countryCode\":\"USA\""))
        assertTrue(script, script.endsWith("initPayment(jsArgs,$deviceInfo);"))
    }

    @Test
    fun pageMessageEndsTheCheckoutWithItsStatus() {
        present()
        // Success closes the dialog, and the result data keeps the remaining fields without
        // inai_status, so here only transaction_id is left.
        post("{\"inai_status\":\"success\",\"transaction_id\":\"t1\"}")
        assertNull(dialog())
        assertEquals(InaiPaymentStatus.Success, activity.paymentResult!!.status)
        assertEquals("{\"transaction_id\":\"t1\"}", activity.paymentResult!!.data.toString())

        present()
        // Any status other than success, such as "declined", maps to Failed.
        post("{\"inai_status\":\"declined\"}")
        assertEquals(InaiPaymentStatus.Failed, activity.paymentResult!!.status)

        present()
        val f = fragment()
        // Once the web view shows another host, a success message is ignored: the dialog stays and
        // the result is still Failed from the run before.
        f.webView.loadUrl("https://bank.example/3ds")
        post("{\"inai_status\":\"success\"}", f)
        assertNotNull(dialog())
        assertEquals(InaiPaymentStatus.Failed, activity.paymentResult!!.status)
    }

    @Test
    fun redirectWithTransactionAndStatusEndsTheCheckout() {
        present()
        // A merchant URL without both a transaction id and a status loads in the web view (false)
        // and ends nothing.
        assertFalse(navigate("https://merchant.example/next?step=2"))
        // Both keys present: the load is taken over, PENDING counts as Success, and transaction-id
        // is renamed to transaction_id in the data.
        assertTrue(navigate("https://merchant.example/done?transaction-id=t2&status=PENDING"))
        assertEquals(InaiPaymentStatus.Success, activity.paymentResult!!.status)
        assertEquals("t2", activity.paymentResult!!.data.getString("transaction_id"))
        assertFalse(activity.paymentResult!!.data.has("transaction-id"))

        present()
        // The underscore spelling is recognised too, and status=failed gives Failed.
        navigate("https://merchant.example/done?transaction_id=t3&status=failed")
        assertEquals(InaiPaymentStatus.Failed, activity.paymentResult!!.status)
        assertEquals("t3", activity.paymentResult!!.data.getString("transaction_id"))
    }

    @Test
    fun addPaymentMethodReportsTheSavedMethod() {
        var saved: InaiPaymentMethodResult? = null
        InaiCheckout(config).addPaymentMethod("card", activity, object : InaiPaymentMethodDelegate {
            override fun paymentMethodSaved(result: InaiPaymentMethodResult) { saved = result }
        })
        // The payment method type is passed as a quoted argument between jsArgs and the device
        // info.
        assertTrue(pageFinished().endsWith("initAddPaymentMethod(jsArgs,\"card\",$deviceInfo);"))
        post("{\"inai_status\":\"success\",\"id\":\"pm_1\"}")
        assertEquals(InaiPaymentMethodStatus.Success, saved!!.status)
        assertEquals("pm_1", saved!!.data.getString("id"))
    }

    @Test
    fun payWithPaymentMethodReportsThePayment() {
        // The activity serves as both the host and the InaiCheckoutDelegate.
        InaiCheckout(config).presentPayWithPaymentMethod("pm_1", activity, activity)
        assertTrue(pageFinished().endsWith("initPayWithPaymentMethod(jsArgs,\"pm_1\",$deviceInfo);"))
        post("{\"inai_status\":\"failed\",\"message\":\"declined\"}")
        assertEquals(InaiPaymentStatus.Failed, activity.paymentResult!!.status)
    }

    @Test
    fun makePaymentCarriesTheTransactionIdThePageSet() {
        InaiCheckout(config).makePayment("card", JSONObject("{\"fields\":[]}"), activity, activity)
        // The details JSON is inlined unquoted after the method type.
        assertTrue(pageFinished().endsWith("initMakePayment(jsArgs,\"card\",{\"fields\":[]},$deviceInfo);"))
        // updateTransactionDetails stores t9 on the fragment. The closing success message carries
        // no id, yet the result has t9.
        post("{\"actionKey\":\"updateTransactionDetails\",\"actionPayload\":{\"transaction_id\":\"t9\"}}")
        post("{\"inai_status\":\"success\"}")
        assertEquals(InaiPaymentStatus.Success, activity.paymentResult!!.status)
        assertEquals("t9", activity.paymentResult!!.data.getString("transaction_id"))
    }

    @Test
    fun removeClosesTheCheckoutWithoutResult() {
        val checkout = present()
        // Idling first lets the dialog attach, so remove has something to take down.
        idle()
        checkout.remove()
        idle()
        assertNull(dialog())
        // remove calls no delegate, unlike an activity destroyed mid-checkout.
        assertNull(activity.paymentResult)
    }

    @Test
    fun ctaCallsReachThePage() {
        val checkout = present()
        val f = fragment()
        // Each CTA call evaluates window.inai.<name> with the argument as JSON; an array of names
        // becomes a JSON string array.
        checkout.disableCTA(arrayOf("card", "upi"))
        assertEquals("window.inai.disableCTA([\"card\",\"upi\"]);", web(f).lastEvaluatedJavascript)
        checkout.enableCTA(arrayOf("card"))
        assertEquals("window.inai.enableCTA([\"card\"]);", web(f).lastEvaluatedJavascript)
        // Only the field that was set is encoded; unset InaiCTAConfig fields are left out.
        checkout.updateCTA(InaiCTAConfig(text = "Pay now"))
        assertEquals("window.inai.updateCTA({\"text\":\"Pay now\"});", web(f).lastEvaluatedJavascript)
    }

    @Test
    fun goingBackAsksForConfirmation() {
        present()
        val f = fragment()
        pageFinished(f)
        val started = web(f).lastEvaluatedJavascript
        // The back press shows the confirmation alert with the built-in English message before any
        // localized strings arrive.
        dialog()!!.dialog!!.onBackPressed()
        var alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Are you sure you want to cancel the payment?", shadowOf(alert).message)
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(alert.isShowing)
        // "No" only closes the alert: no script runs, so the last evaluated script is still the
        // start script.
        assertEquals(started, web(f).lastEvaluatedJavascript)

        // localizedStrings replaces the alert's message and its yes/no labels for later alerts.
        post("{\"actionKey\":\"localizedStrings\",\"actionPayload\":{\"alertDialog\":{\"cancelPaymentConfirmation\":\"Annuler ?\",\"yes\":\"Oui\",\"no\":\"Non\"}}}")
        // The page's goBack action raises the same alert as a hardware back press.
        post("{\"actionKey\":\"goBack\",\"actionPayload\":{}}")
        alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Annuler ?", shadowOf(alert).message)
        assertEquals("Non", alert.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming hands the back navigation to the page through
        // window.onGoingBackFromMobileApp.
        assertEquals("window.onGoingBackFromMobileApp({\"actionKey\":\"goBack\",\"actionPayload\":\"goBack\"})", web(f).lastEvaluatedJavascript)
    }

    @Test
    fun cardIdentificationReachesItsDelegateWhileTheCheckoutStays() {
        val checkout = InaiCheckout(config)
        var cardInfo: JSONObject? = null
        checkout.cardIdentificationDelegate = InaiCardIdentificationDelegate { cardInfo = it }
        checkout.presentCheckout(activity, activity)
        // With a card identification delegate set, the start script also installs
        // jsArgs.onCardIdentification.
        assertTrue(pageFinished().contains("jsArgs.onCardIdentification = "))
        post("{\"cardInfo\":{\"brand\":\"VISA\"}}")
        assertEquals("VISA", cardInfo!!.getString("brand"))
        // A cardInfo message goes only to that delegate; the checkout stays open and no payment
        // result is sent.
        assertTrue(dialog()!!.isAdded)
        assertNull(activity.paymentResult)
    }

    @Test
    fun presentationModeSetsTheDialogStyle() {
        InaiCheckout(config.copy(presentationMode = InaiPresentationMode.FullScreen)).presentCheckout(activity, activity)
        idle()
        // FullScreen gives the dialog the FullScreenDialog theme.
        assertEquals(R.style.FullScreenDialog, dialog()!!.theme)
        // Finishing with success closes the first checkout, so the next present starts a fresh
        // dialog.
        post("{\"inai_status\":\"success\"}")
        present()
        idle()
        assertEquals(InaiPresentationMode.Standard, dialog()!!.presentationMode)
        // The default mode is Standard, which leaves theme 0, the dialog's own default.
        assertEquals(0, dialog()!!.theme)
    }

    @Test
    fun checkoutGoneBeforeAResultIsCanceled() {
        present()
        idle()
        // Destroying the merchant activity while the checkout is open ends it as Canceled, with
        // code PAYMENT_CANCELED.
        merchant.pause().stop().destroy()
        assertEquals(InaiPaymentStatus.Canceled, activity.paymentResult!!.status)
        assertEquals("PAYMENT_CANCELED", activity.paymentResult!!.data.getString("code"))
    }

    /**
     * Saves state from a paused and stopped activity, then builds a new activity from that bundle,
     * as Android does when it restores a killed process. Idling lets the restored fragments run.
     */
    private fun restoreAfterProcessDeath(): MerchantActivity {
        idle()
        val saved = Bundle()
        merchant.pause().stop().saveInstanceState(saved)
        return Robolectric.buildActivity(MerchantActivity::class.java).setup(saved).get().also { idle() }
    }

    @Test
    fun checkoutRestoredAfterProcessDeathEndsAsInterrupted() {
        present()
        // A restored payment checkout reports the code PAYMENT_INTERRUPTED.
        assertEquals("PAYMENT_INTERRUPTED", restoreAfterProcessDeath().paymentResult!!.data.getString("code"))

        startMerchant()
        val details = InaiCryptoPurchaseDetails("tok_1", "BTC", "USA", "crypto", "10", "USD")
        // The fragment and dialog are built directly with crypto purchase details in Payment mode;
        // once restored, this checkout ends as Canceled.
        val f = InaiCheckoutFragment.newInstance("https://payments.inai.io/sdk-index", details, activity, InaiViewMode.Payment)
        InaiCheckoutDialog.newInstance(f, details).show(activity.supportFragmentManager, f.fragmentTag)
        assertEquals(InaiPaymentStatus.Canceled, restoreAfterProcessDeath().paymentResult!!.status)
    }
}
