/*
 * Serves as the entry point to a payment SDK that runs each checkout flow inside an
 * InaiCheckoutFragment. The config constructor checks the config, installs a crash handler and
 * resets the breadcrumb trail. After that, each flow method uploads any stored crash log, records
 * a breadcrumb and builds a fragment with its own view mode and argument text. It then shows the
 * fragment in a dialog or attaches it with no UI, and keeps it as the current fragment that
 * activityResult, remove and the CTA methods act on. The static helpers run the Google Pay steps
 * in order: initGooglePay builds the request data, launchGooglePayRequest starts the payment
 * sheet, and getGooglePayRequestData turns the result into a payload.
 */
package io.inai.android_sdk

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo

import androidx.fragment.app.FragmentActivity

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants

import io.inai.android_sdk.helpers.InaiBaseUtils

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.json.JSONArray
import org.json.JSONObject

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Flow methods read _config, which only the secondary constructor sets, so an instance made
 * through this no-argument constructor cannot start a flow.
 */
class InaiCheckout() {
    /**
     * Every fragment created by this class receives this as its inaiHostUrl.
     */
    private val sdkHostUrl = "https://payments.checkout.example/sdk-index"
    /**
     * The delegate is copied onto a fragment only when that fragment is shown, so setting it after
     * a flow has started does not reach the running fragment.
     */
    var cardIdentificationDelegate: InaiCardIdentificationDelegate? = null

    companion object {
        /**
         * Shared by every initGooglePay call. launchGooglePayRequest copies it through toString
         * before adding fields, so the shared object itself only ever gains allowedPaymentMethods.
         */
        private val googlePayBaseRequest = JSONObject().apply {
            put("apiVersion", 2)
            put("apiVersionMinor", 0)
        }

        /**
         * Only the InaiCheckout(config) constructor assigns this, and checkIfCrashLogAvailable
         * reads it, so every flow method needs at least one instance built through that
         * constructor first.
         */
        lateinit var inaiCrashlyticsHandler: InaiCrashlyticsHandler

        /**
         * Reports whether any InaiCheckout(config) has been constructed yet, without touching the
         * lateinit value.
         */
        val isCrashlyticsInitialized: Boolean
            get() = ::inaiCrashlyticsHandler.isInitialized

        /**
         * Builds the card method and readiness request from the google_pay option and returns the
         * result through the callback. With no such option, the callback gets null at once.
         * Otherwise it is called later from the isReadyToPay task. A missing required key throws
         * JSONException synchronously, before any callback runs.
         */
        @JvmStatic
        fun initGooglePay(
            paymentMethodJSON: JSONObject,
            context: Context,
            callback: (googlePayRequestData: InaiGooglePayRequestData?) -> Unit
        ) {
            val paymentMethodOptions: JSONArray =
                paymentMethodJSON.getJSONArray("payment_method_options")
            var googlePayJSON: JSONObject? = null
            // The loop does not stop at the first match, so if two options have rail_code
            // google_pay, the last one wins. Every option must have a rail_code or getString
            // throws.
            for (i in 0 until paymentMethodOptions.length()) {
                val jsonObject = paymentMethodOptions.getJSONObject(i)
                val railCode = jsonObject.getString("rail_code")
                if (railCode == "google_pay") {
                    googlePayJSON = jsonObject
                }
            }
            if (googlePayJSON == null) return callback(null)

            val googlePayRequestData = InaiGooglePayRequestData()

            val configs = googlePayJSON.getJSONObject("configs")
            val supportedMethodsJSON = configs.getJSONArray("supported_methods")
            val allowedCardAuthMethods = JSONArray()
            val supportedMethodsLength = supportedMethodsJSON.length()
            // The auth method strings are copied unchanged into allowedAuthMethods.
            for (i in 0 until supportedMethodsLength) {
                val authMethod = supportedMethodsJSON.getString(i)
                allowedCardAuthMethods.put(authMethod)
            }

            val supportedNetworksJSON = configs.getJSONArray("supported_networks")
            val allowedCardNetworks = JSONArray()
            val supportedNetworksLength = supportedNetworksJSON.length()
            // Each network entry is an object and only its name is kept, e.g. {"name":"VISA"}
            // becomes "VISA".
            for (i in 0 until supportedNetworksLength) {
                val supportedNetwork = supportedNetworksJSON.getJSONObject(i)
                val network = supportedNetwork.getString("name")
                allowedCardNetworks.put(network)
            }

            val baseCardPaymentMethod = JSONObject()
            val cardPaymentMethodParameters = JSONObject()
            cardPaymentMethodParameters.put("allowedAuthMethods", allowedCardAuthMethods)
            cardPaymentMethodParameters.put("allowedCardNetworks", allowedCardNetworks)
            // Requires a full billing address, including a phone number, for every card payment.
            cardPaymentMethodParameters.put("billingAddressRequired", true)
            val billingAddressParameters = JSONObject()
            billingAddressParameters.put("format", "FULL")
            billingAddressParameters.put("phoneNumberRequired", true)
            cardPaymentMethodParameters.put("billingAddressParameters", billingAddressParameters)
            baseCardPaymentMethod.put("type", "CARD")
            baseCardPaymentMethod.put("parameters", cardPaymentMethodParameters)

            // This keeps the same object, not a copy. The tokenizationSpecification that
            // launchGooglePayRequest adds to it therefore also appears in the
            // allowedPaymentMethods array held by googlePayBaseConfiguration.
            googlePayRequestData.baseCardPaymentMethod = baseCardPaymentMethod
            val allowedPaymentMethods = JSONArray().put(baseCardPaymentMethod)
            // This apply returns googlePayBaseRequest itself, so googlePayBaseConfiguration is the
            // shared companion object and each call overwrites its allowedPaymentMethods with this
            // call's card method.
            val googlePayBaseConfiguration = googlePayBaseRequest.apply {
                put("allowedPaymentMethods", allowedPaymentMethods)
            }

            googlePayRequestData.googlePayBaseConfiguration = googlePayBaseConfiguration
            googlePayRequestData.countryCode = configs.getString("country_code")
            googlePayRequestData.currencyCode = configs.getString("currency_code")
            googlePayRequestData.orderAmount = configs.getDouble("order_amount")
            googlePayRequestData.merchantId = configs.getString("merchant_id")
            // merchant_name is optional: when it is absent or JSON null, merchantName keeps its
            // default value.
            if (!configs.isNull("merchant_name")) {
                googlePayRequestData.merchantName = configs.getString("merchant_name")
            }
            googlePayRequestData.tokenization = configs.getJSONObject("tokenization")

            // Only the value "test", in any letter case, selects the test environment. Any other
            // value, such as "sandbox", falls through to production.
            val mode = configs.getString("environment")
            var environment = WalletConstants.ENVIRONMENT_PRODUCTION
            if (mode.equals("test", ignoreCase = true)) {
                environment = WalletConstants.ENVIRONMENT_TEST
            }
            val walletOptions = Wallet.WalletOptions.Builder().setEnvironment(environment).build()
            // The client is tied to the given context and is stored so launchGooglePayRequest can
            // reuse it.
            val paymentsClient = Wallet.getPaymentsClient(context, walletOptions)
            // The readiness check sends only the API version and the card method, with no
            // tokenization, transaction or merchant info.
            val isReadyToPayRequest = IsReadyToPayRequest.fromJson(googlePayBaseConfiguration.toString())
            val readyToPayTask = paymentsClient.isReadyToPay(isReadyToPayRequest)
            googlePayRequestData.paymentsClient = paymentsClient
            readyToPayTask.addOnCompleteListener {
                try {
                    val canMakeGooglePayments =
                        it.getResult(ApiException::class.java)
                    googlePayRequestData.canMakePayments = canMakeGooglePayments
                    return@addOnCompleteListener callback(googlePayRequestData)
                } catch (exception: ApiException) {
                    // On failure the callback still receives the data, but canMakePayments is
                    // never set here, so it keeps whatever default it had.
                    return@addOnCompleteListener callback(googlePayRequestData)
                }
            }
        }

        /**
         * Needs data from a finished initGooglePay call, because paymentsClient!! throws if no
         * client was stored. The caller receives the Task and must handle its result.
         */
        @JvmStatic
        fun launchGooglePayRequest(googlePayRequestData: InaiGooglePayRequestData): Task<PaymentData> {
            val cardPaymentMethod = googlePayRequestData.baseCardPaymentMethod
            // The card method becomes the one from initGooglePay plus the tokenization settings
            // read from configs.
            cardPaymentMethod.put("type", "CARD")
            cardPaymentMethod.put(
                "tokenizationSpecification", googlePayRequestData.tokenization
            )
            val transactionInfo = JSONObject()
            // The price text has two decimals and no exponent, e.g. 12.5 becomes "12.50" and
            // 10000000.0 becomes "10000000.00".
            transactionInfo.put("totalPrice", BigDecimal.valueOf(googlePayRequestData.orderAmount).setScale(2, RoundingMode.HALF_UP).toPlainString())
            // The amount is sent as final, not as an estimate.
            transactionInfo.put("totalPriceStatus", "FINAL")
            transactionInfo.put("currencyCode", googlePayRequestData.currencyCode)
            transactionInfo.put("countryCode", googlePayRequestData.countryCode)
            val merchantInfo = JSONObject()
            // org.json removes a key whose value is put as null, so a null merchantName leaves
            // merchantName out of merchantInfo.
            merchantInfo.put("merchantName", googlePayRequestData.merchantName)
            merchantInfo.put("merchantId", googlePayRequestData.merchantId)

            // Parsing a fresh copy keeps transactionInfo and merchantInfo out of the shared base
            // request.
            val paymentDataRequestJson =
                JSONObject(googlePayRequestData.googlePayBaseConfiguration.toString())
            // This replaces the base request's card method list with a single entry, the tokenized
            // card method.
            val allowedPaymentMethods = JSONArray().put(cardPaymentMethod)
            paymentDataRequestJson.put("allowedPaymentMethods", allowedPaymentMethods)
            paymentDataRequestJson.put("transactionInfo", transactionInfo)
            paymentDataRequestJson.put("merchantInfo", merchantInfo)
            val googlePaymentDataRequestJsonString = paymentDataRequestJson.toString()

            val paymentDataRequest =
                PaymentDataRequest.fromJson(googlePaymentDataRequestJsonString)

            return googlePayRequestData.paymentsClient!!.loadPaymentData(paymentDataRequest)
        }

        /**
         * Reads paymentMethodData.tokenizationData.token and parses the token text as a JSON
         * object. It returns {"fields":[],"google_pay":<token object>}.
         */
        @JvmStatic
        fun getGooglePayRequestData(paymentData: PaymentData): JSONObject {
            val googlePaymentData: JSONObject
            try {
                val paymentInformation = paymentData.toJson()
                googlePaymentData = JSONObject(paymentInformation).getJSONObject("paymentMethodData")
            } catch (ex: Exception) {
                // Only failures while reading paymentMethodData are rewrapped with this message. A
                // missing tokenizationData or token below throws JSONException instead.
                throw Exception("Invalid paymentData")
            }
            val tokenizationData = googlePaymentData.getJSONObject("tokenizationData")
            val token = tokenizationData.getString("token")
            // The token is itself JSON text, and it must parse as an object or JSONException is
            // thrown.
            val googlePayObject = JSONObject(token)
            return JSONObject().apply {
                put("fields", JSONArray())
                put("google_pay", googlePayObject)
            }
        }

        /**
         * Either returns the decoded styles or throws. Keys in stylesData that InaiConfigStyles
         * does not declare are skipped rather than treated as errors.
         */
        @JvmStatic
        fun getInaiConfigStyles(stylesData: String): InaiConfigStyles? {
            val decodeStyles: InaiConfigStyles?
            try {
                val json = Json {
                    ignoreUnknownKeys = true
                }
                decodeStyles = json.decodeFromString<InaiConfigStyles>(stylesData)
            } catch (e: Exception) {
                // Any decoding error is rethrown as a plain Exception whose message includes the
                // original exception's text.
                throw Exception("Invalid styles - $e")
            }
            return decodeStyles
        }

    }

    /**
     * Each flow replaces this, so activityResult, remove and the CTA methods act only on the most
     * recently started fragment. Calling them before any flow has started throws because the
     * property is still uninitialised.
     */
    private lateinit var _checkoutFragment: InaiCheckoutFragment
    /**
     * Set only after the config has passed validation, so every fragment receives a checked
     * config.
     */
    private lateinit var _config: InaiConfig

    constructor(config: InaiConfig) : this() {
        // Wraps the current default handler, which must already exist or !! throws; newInstance
        // keeps the first handler it made, so later instances install that same one again.
        inaiCrashlyticsHandler = InaiCrashlyticsHandler
            .newInstance(Thread.getDefaultUncaughtExceptionHandler()!!)

        // Installing the handler before validation lets the invalid-config branch below log
        // through it.
        Thread.setDefaultUncaughtExceptionHandler(inaiCrashlyticsHandler)
        // Clearing the breadcrumbs here starts every new instance with an empty trail.
        InaiBaseUtils.clearBreadCrumbsValues()
        // A config is valid only if its token is not blank and at least one of orderId or planId
        // is not blank. For example, orderId "" with planId "p1" and token "t" passes, while a
        // blank token fails whatever the ids are.
        if ((config.orderId.isNullOrBlank() && config.planId.isNullOrBlank()) || config.token.isNullOrBlank()) {
            // The whole config is encoded to JSON and logged before the exception is thrown.
            inaiCrashlyticsHandler.logEvent(
                "Invalid config",
                Json.encodeToString(config)
            )
            throw Exception("Invalid config")
        }
        val initBreadCrumb = InaiBaseUtils.BreadcrumbsValues(
            category = "Configuration",
            message = "Initialised",
            level = "info",
            timestamp = InaiBaseUtils.getCurrentTimestamp(),
            type = "user",
            data = null
        )

        // The breadcrumb is added only after validation, so just valid configs record
        // "Initialised".
        InaiBaseUtils.updateBreadCrumbsValues(initBreadCrumb)
        this._config = config
    }

    /**
     * Forwards an activity result to the current fragment, so it has to be called while that
     * fragment's flow is active.
     */
    fun activityResult(
        resultCode: Int,
        data: Intent
    ) {
        _checkoutFragment.activityResult(resultCode, data)
    }

    /**
     * Shows the full payment view in a dialog. The delegate is passed through untyped to the
     * fragment.
     */
    fun presentCheckout(context: Context, delegate: Any) {
        // Runs before the breadcrumb is added, because it also passes the context to
        // InaiBaseUtils.setup ahead of reading the stored crash log.
        checkIfCrashLogAvailable(context)
        val initBreadCrumb = InaiBaseUtils.BreadcrumbsValues(
            category = "Drop-in",
            message = "Initiated",
            level = "info",
            timestamp = InaiBaseUtils.getCurrentTimestamp(),
            type = "user",
            data = null
        )

        InaiBaseUtils.updateBreadCrumbsValues(initBreadCrumb)
        val checkoutFragment = InaiCheckoutFragment.newInstance(
            inaiHostUrl = sdkHostUrl,
            inaiConfig = _config,
            delegate = delegate,
            viewMode = InaiViewMode.Payment
        )
        showCheckoutDialog(context, checkoutFragment)
    }

    /**
     * The type is sent as a JSON string literal, e.g. card becomes "card" with its quotes.
     */
    fun addPaymentMethod(type: String, context: Context, delegate: Any) {
        checkIfCrashLogAvailable(context)
        val initBreadCrumb = InaiBaseUtils.BreadcrumbsValues(
            category = "Add payment method",
            message = "Initiated",
            level = "info",
            timestamp = InaiBaseUtils.getCurrentTimestamp(),
            type = "user",
            data = null
        )

        InaiBaseUtils.updateBreadCrumbsValues(initBreadCrumb)
        val addPaymentMethod = InaiCheckoutFragment.newInstance(
            inaiHostUrl = sdkHostUrl,
            inaiConfig = _config,
            delegate = delegate,
            viewMode = InaiViewMode.AddPaymentMethod,
            extraArguments = JSONObject.quote(type)
        )
        showCheckoutDialog(context, addPaymentMethod)
    }

    /**
     * The saved method id is sent as a quoted JSON string, the same way addPaymentMethod sends its
     * type.
     */
    fun presentPayWithPaymentMethod(paymentMethodId: String, context: Context, delegate: Any) {
        checkIfCrashLogAvailable(context)

        val initBreadCrumb = InaiBaseUtils.BreadcrumbsValues(
            category = "Pay with saved payment method",
            message = "Initiated",
            level = "info",
            timestamp = InaiBaseUtils.getCurrentTimestamp(),
            type = "user",
            data = null
        )

        InaiBaseUtils.updateBreadCrumbsValues(initBreadCrumb)
        val payWithSavedPaymentMethod = InaiCheckoutFragment.newInstance(
            inaiHostUrl = sdkHostUrl,
            inaiConfig = _config,
            delegate = delegate,
            viewMode = InaiViewMode.PayWithPaymentMethod,
            extraArguments = JSONObject.quote(paymentMethodId)
        )
        showCheckoutDialog(context, payWithSavedPaymentMethod)
    }

    /**
     * extraArguments is the quoted option, a comma, then the details JSON. For example, option
     * card with details {"fields":[]} gives "card",{"fields":[]}.
     */
    fun makePayment(
        paymentMethodOption: String, paymentDetails: JSONObject,
        context: Context, delegate: Any
    ) {
        checkIfCrashLogAvailable(context)
        val initBreadCrumb = InaiBaseUtils.BreadcrumbsValues(
            category = "Headless payment",
            message = "Initiated",
            level = "info",
            timestamp = InaiBaseUtils.getCurrentTimestamp(),
            type = "user",
            data = null
        )

        InaiBaseUtils.updateBreadCrumbsValues(initBreadCrumb)
        val paymentDetailsJson = paymentDetails.toString()
        val makePayment = InaiCheckoutFragment.newInstance(
            inaiHostUrl = sdkHostUrl,
            inaiConfig = _config,
            delegate = delegate,
            viewMode = InaiViewMode.MakePayment,
            extraArguments = "${JSONObject.quote(paymentMethodOption)},$paymentDetailsJson"
        )
        showCheckoutDialog(context, makePayment)
    }

    /**
     * Runs with no dialog. The card number is sent as a quoted JSON string.
     */
    fun getCardInfo(cardNumber: String, context: Context, delegate: Any) {
        checkIfCrashLogAvailable(context)

        val initBreadCrumb = InaiBaseUtils.BreadcrumbsValues(
            category = "Get card details",
            message = "Initiated",
            level = "info",
            timestamp = InaiBaseUtils.getCurrentTimestamp(),
            type = "user",
            data = null
        )

        InaiBaseUtils.updateBreadCrumbsValues(initBreadCrumb)
        val getCardInfo = InaiCheckoutFragment.newInstance(
            inaiHostUrl = sdkHostUrl,
            inaiConfig = _config,
            delegate = delegate,
            viewMode = InaiViewMode.GetCardInfo,
            extraArguments = JSONObject.quote(cardNumber)
        )
        showInvisibleCheckout(context, getCardInfo)
    }

    /**
     * Uses the same argument text as makePayment, but the fragment is attached with no dialog.
     */
    fun validateFields(
        paymentMethodOption: String, paymentDetails: JSONObject,
        context: Context, delegate: Any
    ) {
        checkIfCrashLogAvailable(context)

        val initBreadCrumb = InaiBaseUtils.BreadcrumbsValues(
            category = "Validate fields",
            message = "Initiated",
            level = "info",
            timestamp = InaiBaseUtils.getCurrentTimestamp(),
            type = "user",
            data = null
        )

        InaiBaseUtils.updateBreadCrumbsValues(initBreadCrumb)
        val paymentDetailsJson = paymentDetails.toString()
        val validateFields = InaiCheckoutFragment.newInstance(
            inaiHostUrl = sdkHostUrl,
            inaiConfig = _config,
            delegate = delegate,
            viewMode = InaiViewMode.ValidateFields,
            extraArguments = "${JSONObject.quote(paymentMethodOption)},$paymentDetailsJson"
        )
        showInvisibleCheckout(context, validateFields)
    }


    /**
     * Uses the same option-and-details argument text as makePayment, without a dialog.
     */
    fun getInstallmentPlans(paymentMethodOption: String, paymentDetails: JSONObject,
                            context: Context, delegate: Any) {
        checkIfCrashLogAvailable(context)

        val initBreadCrumb = InaiBaseUtils.BreadcrumbsValues(
            category = "Get installment plans",
            message = "Initiated",
            level = "info",
            timestamp = InaiBaseUtils.getCurrentTimestamp(),
            type = "user",
            data = null
        )

        InaiBaseUtils.updateBreadCrumbsValues(initBreadCrumb)
        val paymentDetailsJson = paymentDetails.toString()
        val getInstallmentPlans = InaiCheckoutFragment.newInstance(
            inaiHostUrl = sdkHostUrl,
            inaiConfig = _config,
            delegate = delegate,
            viewMode = InaiViewMode.InstallmentPlans,
            extraArguments = "${JSONObject.quote(paymentMethodOption)},$paymentDetailsJson"
        )
        showInvisibleCheckout(context, getInstallmentPlans)
    }

    /**
     * The payload's JSON text is the entire argument, with no quoted option in front of it.
     */
    fun execute(
        payload: JSONObject,
        context: Context,
        delegate: Any
    ) {
        checkIfCrashLogAvailable(context)
        val initBreadCrumb = InaiBaseUtils.BreadcrumbsValues(
            category = "Execute",
            message = "Initiated",
            level = "info",
            timestamp = InaiBaseUtils.getCurrentTimestamp(),
            type = "user",
            data = null
        )

        InaiBaseUtils.updateBreadCrumbsValues(initBreadCrumb)
        val payloadJson = payload.toString()
        val execute = InaiCheckoutFragment.newInstance(
            inaiHostUrl = sdkHostUrl,
            inaiConfig = _config,
            delegate = delegate,
            viewMode = InaiViewMode.Execute,
            extraArguments = payloadJson
        )
        showInvisibleCheckout(context, execute)
    }

    /**
     * The context must be a FragmentActivity or the cast throws ClassCastException. The delegate
     * and current fragment are set before the dialog shows, so results reach the right fragment.
     */
    private fun showCheckoutDialog(
        context: Context,
        checkoutFragment: InaiCheckoutFragment
    ) {
        checkoutFragment.cardIdentificationDelegate = cardIdentificationDelegate
        _checkoutFragment = checkoutFragment
        val activity = context as FragmentActivity
        // Locks the activity's orientation. Nothing in this class restores it afterwards.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        InaiCheckoutDialog.newInstance(
            checkoutFragment,
            config = _config
        ).show(
            activity.supportFragmentManager,
            checkoutFragment.fragmentTag
        )
    }

    // Adds the checkout fragment without showing a dialog
    private fun showInvisibleCheckout(
        context: Context,
        checkoutFragment: InaiCheckoutFragment
    ) {
        checkoutFragment.cardIdentificationDelegate = cardIdentificationDelegate
        _checkoutFragment = checkoutFragment
        val activity = context as FragmentActivity
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        // The fragment is added with no container view, so it runs with no UI. commit schedules
        // the transaction instead of running it immediately.
        activity.supportFragmentManager.beginTransaction()
            .add(
                checkoutFragment,
                checkoutFragment.fragmentTag
            )
            .commit()
    }

    /**
     * Dismisses the current fragment's web view, passing true to dismissWebView.
     */
    fun remove() {
        _checkoutFragment.dismissWebView(true)
    }

    /**
     * The ids are encoded as a JSON array literal, which escapes their quotes. For example,
     * ["card","upi"] gives window.inai.disableCTA(["card","upi"]); in the fragment's page.
     */
    fun disableCTA(paymentMethods: Array<String>) {
        val paymentMethodsJSON =
            Json.encodeToString(paymentMethods)
        val jsString = "window.inai.disableCTA($paymentMethodsJSON);"
        _checkoutFragment.evalJS(jsString)
    }

    /**
     * Builds the same kind of call as disableCTA, but for window.inai.enableCTA.
     */
    fun enableCTA(paymentMethods: Array<String>) {
        val paymentMethodsJSON =
            Json.encodeToString(paymentMethods)
        val jsString = "window.inai.enableCTA($paymentMethodsJSON);"
        _checkoutFragment.evalJS(jsString)
    }

    /**
     * The CTA config is serialized as a JSON object literal and passed to window.inai.updateCTA.
     */
    fun updateCTA(ctaConfig: InaiCTAConfig) {
        val ctaConfigJson =
            Json.encodeToString(ctaConfig)
        val jsString = "window.inai.updateCTA($ctaConfigJson);"
        _checkoutFragment.evalJS(jsString)
    }

    /**
     * Uploads a crash log saved under INAI_CRASH_LOG through the shared handler, and does nothing
     * if no log is stored or it is empty. It throws if no InaiCheckout(config) has set
     * inaiCrashlyticsHandler yet.
     */
    private fun checkIfCrashLogAvailable(context: Context?) {
        context?.let {
            // With a null context the setup step is skipped, and the read below depends on an
            // earlier setup.
            InaiBaseUtils().setup(it)
        }
        val crashLogIfAvailable = InaiBaseUtils.getValueFromSharedPrefs(InaiConstants.INAI_CRASH_LOG)
        if (!crashLogIfAvailable.isNullOrEmpty()) {
            inaiCrashlyticsHandler.uploadCrashLog(crashLogIfAvailable)
        }
    }
}
