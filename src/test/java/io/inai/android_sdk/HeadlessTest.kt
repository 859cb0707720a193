/*
 * Covers the flows whose fragment is added straight to the activity, with no dialog: card info,
 * field validation, installment plans, execute, payout field validation and crypto estimates.
 * Adding a payout method is the exception and uses a dialog. Each test checks that the start
 * script calls the right init function with its arguments. It then posts a result message and
 * reads the status and data the delegate got.
 */
package io.inai.android_sdk

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HeadlessTest : CheckoutTestBase() {
    private val details = JSONObject("{\"fields\":[{\"name\":\"number\",\"value\":\"4242\"}]}")

    /**
     * Fails unless the fragment sits directly in the activity's fragment manager, proving no
     * dialog hosts it.
     */
    private fun headlessFragment() = fragment().also { assertTrue(activity.supportFragmentManager.fragments.contains(it)) }

    @Test
    fun getCardInfoReportsTheCard() {
        var info: InaiCardInfoResult? = null
        InaiCheckout(config).getCardInfo("4242424242424242", activity, InaiCardInfoDelegate { info = it })
        val f = headlessFragment()
        // The card number is passed as a quoted string argument.
        assertTrue(pageFinished(f).endsWith("initGetCardInfo(jsArgs,\"4242424242424242\",$deviceInfo);"))
        post("{\"inai_status\":\"success\",\"card\":{\"brand\":\"VISA\"}}", f)
        assertEquals(InaiCardInfoStatus.Success, info!!.status)
        assertEquals("VISA", info!!.data.getJSONObject("card").getString("brand"))

        InaiCheckout(config).getCardInfo("4000", activity, InaiCardInfoDelegate { info = it })
        fragment()
        // A headless request cut short by destroying the activity reports Failed, not Canceled as
        // a presented checkout does.
        merchant.pause().stop().destroy()
        assertEquals(InaiCardInfoStatus.Failed, info!!.status)
    }

    @Test
    fun validateFieldsReportsTheValidation() {
        var validation: InaiValidateFieldsResult? = null
        InaiCheckout(config).validateFields("card", details, activity, InaiValidateFieldsDelegate { validation = it })
        // The details object is inlined as JSON after the quoted method type.
        assertTrue(pageFinished(headlessFragment()).endsWith("initValidateFields(jsArgs,\"card\",$details,$deviceInfo);"))
        // failed maps to Failed, and the data keeps the page's other fields, such as errors.
        post("{\"inai_status\":\"failed\",\"errors\":[\"number\"]}")
        assertEquals(InaiValidateFieldsStatus.Failed, validation!!.status)
        assertEquals("number", validation!!.data.getJSONArray("errors").getString(0))
    }

    @Test
    fun getInstallmentPlansReportsThePlans() {
        var plans: InaiInstallmentPlansResult? = null
        InaiCheckout(config).getInstallmentPlans("card", details, activity, object : InaiInstallmentPlansDelegate {
            override fun installmentPlansFetched(installmentPlans: InaiInstallmentPlansResult) { plans = installmentPlans }
        })
        assertTrue(pageFinished(headlessFragment()).endsWith("initGetInstallmentPlans(jsArgs,\"card\",$details,$deviceInfo);"))
        post("{\"inai_status\":\"success\",\"plans\":[3,6]}")
        // A different enum from the checkout's, with the same three outcomes.
        assertEquals(InaiInstallmentPlansInfoStatus.Success, plans!!.status)
        assertEquals(6, plans!!.data.getJSONArray("plans").getInt(1))
    }

    @Test
    fun executeReportsTheExecution() {
        var execution: InaiExecuteResult? = null
        InaiCheckout(config).execute(JSONObject("{\"action\":\"capture\"}"), activity, object : InaiExecuteDelegate {
            override fun executionFinished(executeResult: InaiExecuteResult) { execution = executeResult }
        })
        // The execute payload is the only argument before the device info.
        assertTrue(pageFinished(headlessFragment()).endsWith("initExecute(jsArgs,{\"action\":\"capture\"},$deviceInfo);"))
        post("{\"inai_status\":\"success\",\"id\":\"ex_1\"}")
        assertEquals(InaiExecuteStatus.Success, execution!!.status)
        assertEquals("ex_1", execution!!.data.getString("id"))
    }

    @Test
    fun payoutsCheckTheConfigAndAddAPayoutMethod() {
        // A blank session id or an empty token is rejected, with the same message as InaiCheckout.
        assertEquals("Invalid config", assertThrows(Exception::class.java) { InaiPayouts(InaiPayoutsConfig("tok_1", " ")) }.message)
        assertEquals("Invalid config", assertThrows(Exception::class.java) { InaiPayouts(InaiPayoutsConfig("", "ses_1")) }.message)
        var added: InaiPayOutMethodResult? = null
        val delegate = object : InaiPayoutMethodDelegate {
            override fun payoutMethodAdded(result: InaiPayOutMethodResult) { added = result }
        }
        val payouts = InaiPayouts(InaiPayoutsConfig("tok_1", "ses_1"))
        payouts.addPayoutMethod("bank", details, activity, delegate)
        val f = fragment()
        // Adding a payout method is shown in a dialog, which is then the only fragment in the
        // activity.
        assertTrue(activity.supportFragmentManager.fragments.single() is InaiCheckoutDialog)
        // Payout init calls quote the method type with single quotes, unlike the checkout calls.
        assertTrue(pageFinished(f).endsWith("initAddPayoutMethod(jsArgs,'bank',$details,$deviceInfo);"))
        post("{\"inai_status\":\"success\",\"payout_method_id\":\"po_1\"}", f)
        assertEquals(InaiPayOutsMethodStatus.Success, added!!.status)

        payouts.addPayoutMethod("bank", details, activity, delegate)
        // A redirect carrying payout-method-id and status ends the flow; failed maps to Failed and
        // the key is renamed payout_method_id.
        navigate("https://merchant.example/payout?payout-method-id=po_2&status=failed")
        assertEquals(InaiPayOutsMethodStatus.Failed, added!!.status)
        assertEquals("po_2", added!!.data.getString("payout_method_id"))
    }

    @Test
    fun payoutValidateFieldsReportsTheValidation() {
        var validation: InaiValidateFieldsResult? = null
        InaiPayouts(InaiPayoutsConfig("tok_1", "ses_1")).validateFields("bank", details, activity, InaiValidateFieldsDelegate { validation = it })
        // Payout validation calls initValidatePayoutFields, not the checkout's initValidateFields.
        assertTrue(pageFinished(headlessFragment()).endsWith("initValidatePayoutFields(jsArgs,'bank',$details,$deviceInfo);"))
        post("{\"inai_status\":\"success\"}")
        assertEquals(InaiValidateFieldsStatus.Success, validation!!.status)
    }

    @Test
    fun cryptoEstimateReportsTheEstimate() {
        var estimate: InaiCrypto.InaiCryptoEstimateResult? = null
        val purchase = InaiCryptoPurchaseDetails("tok_1", "BTC", "US", "crypto", "100", "USD")
        // A static entry point, with no InaiCheckout instance. The purchase details go into
        // jsArgs, for example cryptoCurrency BTC.
        InaiCrypto.getPurchaseEstimate(purchase, activity, object : InaiCrypto.InaiCryptoEstimateDelegate {
            override fun estimateReceived(result: InaiCrypto.InaiCryptoEstimateResult) { estimate = result }
        })
        val script = pageFinished(headlessFragment())
        assertTrue(script, script.contains("\"cryptoCurrency\":\"BTC\"") && script.endsWith("initCryptoGetPurchaseEstimate(jsArgs,$deviceInfo);"))
        post("{\"inai_status\":\"success\",\"amount\":\"0.0021\"}")
        assertEquals(InaiCrypto.InaiCryptoEstimateStatus.Success, estimate!!.status)
        assertEquals("0.0021", estimate!!.data.getString("amount"))
    }
}
