/*
 * Hosts a WebView that loads a checkout page, injects the config and a mode-specific init call
 * once the first page finishes, and gathers a single InaiResult for the current view mode. Results
 * come in two ways: as JSON posted through the two JavaScript bridge names, both bound to
 * postMessage, or as redirect URLs whose query carries an id and a status. Either way, inaiResult
 * is filled and dismissWebView is called. When the fragment is destroyed, inaiResult is converted
 * into the result type for _viewMode and passed to _delegate, cast to the interface for that mode,
 * unless _ignoreDelegateCallback is set. File choosing, non-http links, installed-app checks and
 * the Google Pay sheet each leave the page and push their outcome back through callbacks or
 * evaluateJavascript. newInstance must supply _config before the view is created, because
 * onPageFinished serializes it.
 */
package io.inai.android_sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.annotation.RequiresApi
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.PaymentData

import io.inai.android_sdk.InaiConstants.DEFAULT_UPI_SCHEME
import io.inai.android_sdk.InaiConstants.FRAGMENT_TAG_KEY
import io.inai.android_sdk.InaiConstants.INAI_CANCEL_MESSAGE
import io.inai.android_sdk.InaiConstants.INAI_CHECKOUT_DEV_URL
import io.inai.android_sdk.InaiConstants.INAI_CHECKOUT_PROD_URL
import io.inai.android_sdk.InaiConstants.INAI_NO
import io.inai.android_sdk.InaiConstants.INAI_YES
import io.inai.android_sdk.InaiConstants.PAYTM_PACKAGE_NAME
import io.inai.android_sdk.InaiConstants.PAYTM_URL_SCHEME
import io.inai.android_sdk.InaiConstants.TRANSACTION_ID_KEY
import io.inai.android_sdk.InaiConstants.VIEW_MODE_KEY
import io.inai.android_sdk.InaiCrypto.InaiCryptoEstimateDelegate
import io.inai.android_sdk.InaiCrypto.InaiCryptoEstimateResult
import io.inai.android_sdk.InaiCrypto.InaiCryptoEstimateStatus
import io.inai.android_sdk.helpers.InaiBaseUtils
import io.inai.android_sdk.helpers.InaiBaseUtils.BreadcrumbsData
import io.inai.android_sdk.helpers.InaiBaseUtils.BreadcrumbsValues

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.json.JSONArray
import org.json.JSONObject

import java.util.UUID

class InaiCheckoutFragment: Fragment()  {

    internal lateinit var rootView: View
    internal lateinit var webView: WebView
    /**
     * Held as Any and cast only in onDestroy, to the delegate interface matching _viewMode. A
     * delegate lacking that interface fails with a ClassCastException at that point rather than at
     * creation.
     */
    internal var _delegate: Any? = null
    private lateinit var loadingIndicator: ProgressBar

    internal lateinit var _config: InaiBaseConfig
    private var _url: String = ""
    /**
     * Accumulates the outcome reported back to the delegate. onCreateView seeds its data with a
     * PAYMENT_CANCELED code, so a fragment closed before any result arrives reports a
     * cancellation.
     */
    private var inaiResult = InaiResult()
    private var _viewMode: InaiViewMode = InaiViewMode.Payment
    /**
     * Raw extra init arguments. handleExtraArgs later rewrites this in place into a comma-led
     * suffix that is appended inside the init call's parentheses.
     */
    private var _extraArgs: String = ""
    /**
     * Set after the first injection so later page loads, such as redirects inside the WebView, do
     * not run the init script a second time.
     */
    private var _webViewLoaded: Boolean = false
    /**
     * Written by onPageStarted on the UI thread and read by postMessage on the WebView's bridge
     * thread. Volatile makes the latest page URL visible to the bridge.
     */
    @Volatile private var _pageUrl: String? = null

    /**
     * dismissWebView runs its task only while this is false.
     */
    internal var _webViewDismissed: Boolean = false
    /**
     * When true, onDestroy returns early, skipping both the delegate callback and the orientation
     * reset.
     */
    internal var _ignoreDelegateCallback: Boolean = false
    /**
     * Random per instance. It is saved and restored under FRAGMENT_TAG_KEY so a recreated fragment
     * keeps the same tag.
     */
    var fragmentTag: String = "inai_checkout_${UUID.randomUUID()}"
    var cardIdentificationDelegate: InaiCardIdentificationDelegate? = null
    /**
     * Set by the updateTransactionDetails action or restored from saved state. Every read is
     * guarded by isInitialized, because a payment can finish without ever receiving one.
     */
    internal lateinit var transaction_id: String

    companion object {
        /**
         * Assigns fields directly instead of through an arguments Bundle. After recreation, only
         * the tag, transaction_id and view mode come back, through onSaveInstanceState. The
         * warning only logs; a Fragment delegate is still stored and used.
         */
        fun newInstance(
            inaiHostUrl: String,
            inaiConfig: InaiBaseConfig,
            delegate: Any,
            viewMode: InaiViewMode,
            extraArguments: String = ""
        ): InaiCheckoutFragment {
            val fragment = InaiCheckoutFragment()
            fragment._url = inaiHostUrl
            fragment._delegate = delegate
            fragment._config = inaiConfig
            fragment._viewMode = viewMode
            fragment._extraArgs = extraArguments
            if (delegate is Fragment) {
                Log.w(
                    fragment.TAG,
                    "'delegate' listener is implemented in Fragment, please implement 'delegate' listener in Activity"
                )
            }
            return fragment
        }
    }

    /**
     * These three texts feed showDismissConfirmationAlert and are overwritten by the page's
     * localizedStrings action.
     */
    var cancelConfirmationMsgText = INAI_CANCEL_MESSAGE
    var yesText = INAI_YES
    var noText = INAI_NO
    /**
     * Request code for the file chooser started in onShowFileChooser. This class does not override
     * onActivityResult, so chooser results enter through activityResult.
     */
    internal val FCR: Int = 4435
    /**
     * Holds the pending chooser callback from onShowFileChooser until processActivityResult
     * answers it and clears it.
     */
    internal var _filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The scope runs on IO, but every launch in this class passes Dispatchers.Main, because
     * WebView calls must run on the UI thread.
     */
    internal var coroutineScope = CoroutineScope(Job() + Dispatchers.IO)

    @Suppress("DEPRECATION")
    private fun processActivityResult(resultCode: Int, data: Intent?) {
        var results: Array<Uri>? = null
        val resultUriArray = arrayListOf<Uri>()
        if (resultCode == Activity.RESULT_OK) {
            if (_filePathCallback != null && data != null) {
                val clipData = data.clipData
                if (clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        val item: ClipData.Item = clipData.getItemAt(i)
                        val uri: Uri = item.uri
                        resultUriArray.add(uri)
                    }
                } else {
                    data.dataString?.let {
                        val uri = Uri.parse(it)
                        resultUriArray.add(uri)
                    }
                }

            }

            results = resultUriArray.toTypedArray()
        }
        // WebChromeClient requires the callback to be answered after onShowFileChooser returns
        // true, so it is invoked on every path. Nulling it afterwards prevents a second answer.
        _filePathCallback?.onReceiveValue(results)
        _filePathCallback = null
    }

    private fun handleExtraArgs() {
        // With _extraArgs equal to {"a":1}, the result is ,{"a":1},{"deviceInfo":{...}}. When it
        // is empty, the result is ,{"deviceInfo":{...}}. The method mutates the field, so it must
        // run once; onPageFinished calls it only under the _webViewLoaded guard.
        if (_extraArgs.isNotEmpty()) _extraArgs = ",$_extraArgs,${getDeviceInfo()}" else _extraArgs = ",${getDeviceInfo()}"
    }

    /**
     * Builds {"deviceInfo":{"platform":"ANDROID","sdk_version":<BuildConfig.InaiSdkVersion>}} as a
     * JSON string for the init call.
     */
    private fun getDeviceInfo(): String {
            val deviceInfoObj = JSONObject()
            val deviceInfo = JSONObject()
            deviceInfo.put("platform", "ANDROID")
            deviceInfo.put("sdk_version", BuildConfig.InaiSdkVersion)
            deviceInfoObj.put("deviceInfo", deviceInfo)
            return deviceInfoObj.toString()
    }

    private var TAG = "InaiCheckoutFragment"

    /**
     * Besides logging a breadcrumb, adopts the host context as the delegate. This happens only
     * when newInstance supplied no delegate and the context implements at least one of the listed
     * interfaces. An explicit delegate is never replaced.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        InaiBaseUtils.updateBreadCrumbsValues(
            BreadcrumbsValues(
                message = "",
                category = "ui.lifecycle",
                level = "info",
                timestamp = InaiBaseUtils.getCurrentTimestamp(),
                type = "navigation",
                data = BreadcrumbsData("onAttach", TAG)
            )
        )
        if (context is InaiCheckoutDelegate ||
            context is InaiCardIdentificationDelegate ||
            context is InaiPaymentMethodDelegate ||
            context is InaiInstallmentPlansDelegate ||
            context is InaiExecuteDelegate ||
            context is InaiValidateFieldsDelegate ||
            context is InaiCardInfoDelegate ) {
            if (_delegate == null)
                _delegate = context
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        InaiBaseUtils.updateBreadCrumbsValues(
            BreadcrumbsValues(
                message = "",
                category = "ui.lifecycle",
                level = "info",
                timestamp = InaiBaseUtils.getCurrentTimestamp(),
                type = "navigation",
                data = BreadcrumbsData("onCreate", TAG)
            )
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        context?.let { InaiBaseUtils().setup(it) }
        if (this::_config.isInitialized)
            InaiBaseUtils.saveInaiConfig(_config)
        InaiBaseUtils.updateBreadCrumbsValues(
            BreadcrumbsValues(
                message = "",
                category = "ui.lifecycle",
                level = "info",
                timestamp = InaiBaseUtils.getCurrentTimestamp(),
                type = "navigation",
                data = BreadcrumbsData("onCreateView", TAG)
            )
        )
        // Keeps this instance across configuration changes, so the lateinit views and WebView
        // survive. The saved-state branch then finds rootView already initialized.
        retainInstance = true

        if (savedInstanceState != null) {
            // A missing key becomes the literal string "null" through toString, not a null value.
            fragmentTag = savedInstanceState.getString(FRAGMENT_TAG_KEY).toString()
            if (savedInstanceState.getString(TRANSACTION_ID_KEY) != null) {
                transaction_id = savedInstanceState.getString(TRANSACTION_ID_KEY)!!
            }
            // The non-null assertion relies on onSaveInstanceState always writing VIEW_MODE_KEY.
            _viewMode =
                InaiViewMode.valueOf(savedInstanceState.getString(VIEW_MODE_KEY)!!)
            if (!this::rootView.isInitialized) {
                InaiCrashlyticsHandler().logEvent("RootView is not initialized", null)
                rootView = inflater.inflate(R.layout.inai_checkout_fragment, container, false)
                webView = rootView.findViewById(R.id.webView)
                dismissWebView()
            }
        } else {
            rootView = inflater.inflate(R.layout.inai_checkout_fragment, container, false)
            // Assigned only on this path. The WebViewClient callbacks that touch loadingIndicator
            // are also installed only here.
            loadingIndicator = rootView.findViewById(R.id.loading_indicator)
            webView = rootView.findViewById(R.id.webView)
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.javaScriptCanOpenWindowsAutomatically = true
            webView.settings.setSupportMultipleWindows(true)
            webView.settings.allowFileAccess = true
            webView.settings.allowContentAccess = true
            // Both bridge names point at this fragment. Page calls to either name's postMessage
            // therefore reach the same postMessage method below.
            webView.addJavascriptInterface(this, "inaiHandler")
            webView.addJavascriptInterface(this, "inaiActionHandler")
            // Default outcome if nothing else is reported before destruction. The status is left
            // untouched here.
            inaiResult.data.put("code", "PAYMENT_CANCELED")
            inaiResult.data.put("message", "Payment Canceled by User")

            webView.webViewClient = object : WebViewClient() {
                // Query parameters are copied into JSON first. Schemes other than http and https
                // go to handleUPIUrl and are consumed. For http(s), a URL carrying a transaction
                // or payout id plus a status ends the flow. For example,
                // ?transaction-id=t1&status=PENDING gives Success with data
                // {"status":"PENDING","transaction_id":"t1"}, and status=declined gives Failed.
                override fun shouldOverrideUrlLoading(
                    webView: WebView,
                    url: String
                ): Boolean {
                    val uri = Uri.parse(url)
                    val queryParams = uri.queryParameterNames
                    val queryParamsJson = JSONObject()
                    for (item in queryParams) {
                        queryParamsJson.put(item, uri.getQueryParameter(item))
                    }
                    // True only when the WebView's original URL starts with one of the two
                    // checkout base URLs. handleUPIUrl reports APP_NOT_INSTALLED only in that
                    // case.
                    val validInaiUrl: Boolean = if (webView.originalUrl != null) {
                        (webView.originalUrl!!.startsWith(INAI_CHECKOUT_DEV_URL) ||
                        webView.originalUrl!!.startsWith(INAI_CHECKOUT_PROD_URL))
                    } else {
                        false
                    }
                        if (!url.startsWith("https:") && !url.startsWith("http:")) {
                            handleUPIUrl(url, validInaiUrl)
                            return true
                        } else {
                            if ((queryParamsJson.has("transaction_id")||queryParamsJson.has("transaction-id")||
                                        queryParamsJson.has("payout_method_id")||queryParamsJson.has("payout-method-id")) &&
                                queryParamsJson.has("status")
                            ) {
                                // The else-if chain reads only the first id found, with
                                // transaction ids checked before payout ids. Every parameter still
                                // ends up in the result data.
                                var transactionId: String? = ""
                                var payoutMethodId: String? = ""
                                if (queryParamsJson.has("transaction_id")) {
                                    transactionId = queryParamsJson["transaction_id"] as? String
                                } else if(queryParamsJson.has("transaction-id")){
                                    transactionId = queryParamsJson["transaction-id"] as? String
                                }else if (queryParamsJson.has("payout_method_id")) {
                                    payoutMethodId = queryParamsJson["payout_method_id"] as? String
                                } else if(queryParamsJson.has("payout-method-id")){
                                    payoutMethodId = queryParamsJson["payout-method-id"] as? String
                                }
                                val status = queryParamsJson["status"] as? String
                                if (!status.isNullOrEmpty()) {
                                    if (!transactionId.isNullOrEmpty() || !payoutMethodId.isNullOrEmpty()) {
                                        if (status.equals("success", ignoreCase = true) ||
                                            status.equals("pending",ignoreCase = true)) {
                                            inaiResult.status = InaiStatus.Success
                                        } else {
                                            inaiResult.status = InaiStatus.Failed
                                        }
                                        // Hyphenated keys are renamed to their underscore form, so
                                        // the delegate always sees transaction_id and
                                        // payout_method_id.
                                        if (queryParamsJson.has("transaction-id")) {
                                            queryParamsJson.put("transaction_id",queryParamsJson["transaction-id"])
                                            queryParamsJson.remove("transaction-id")
                                        }
                                        if (queryParamsJson.has("payout-method-id")) {
                                            queryParamsJson.put("payout_method_id",queryParamsJson["payout-method-id"])
                                            queryParamsJson.remove("payout-method-id")
                                        }
                                        inaiResult.data = queryParamsJson
                                        dismissWebView()
                                        return true
                                    }
                                }
                            }
                        }
                    // Any URL not matched above loads normally inside the WebView.
                    return false
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    // Records the page now loading, for postMessage's origin comparison.
                    _pageUrl = url
                    loadingIndicator.visibility =View.VISIBLE
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    loadingIndicator.visibility =View.GONE
                    // Installs a window.webkit.messageHandlers object mapping to the two bridges,
                    // so page code written for that message-handler shape works unchanged. Then it
                    // calls the mode's init function. For Payment with empty extras and no card
                    // delegate, the script is var jsArgs = {config};
                    // initPayment(jsArgs,{"deviceInfo":{...}});.
                    if (!_webViewLoaded) {
                        webView.evaluateJavascript("window.webkit = { messageHandlers: { inaiHandler: window.inaiHandler, inaiActionHandler: window.inaiActionHandler} };",null)

                        val jsonString = Json.encodeToString(_config)
                        var initFn: String = ""
                        when (_viewMode) {
                            InaiViewMode.Payment -> {
                                initFn = "initPayment"
                            }
                            InaiViewMode.AddPaymentMethod -> {
                                initFn = "initAddPaymentMethod"
                            }
                            InaiViewMode.PayWithPaymentMethod -> {
                                initFn = "initPayWithPaymentMethod"
                            }
                            InaiViewMode.MakePayment -> {
                                initFn = "initMakePayment"
                            }
                            InaiViewMode.GetCardInfo -> {
                                initFn = "initGetCardInfo"
                            }
                            InaiViewMode.ValidateFields -> {
                                initFn = "initValidateFields"
                            }
                            InaiViewMode.AddPayoutMethod -> {
                                initFn = "initAddPayoutMethod"
                            }
                            InaiViewMode.ValidatePayoutFields -> {
                                initFn = "initValidatePayoutFields"
                            }
                            InaiViewMode.CryptoEstimate -> {
                                initFn = "initCryptoGetPurchaseEstimate"
                            }
                            InaiViewMode.InstallmentPlans -> {
                                initFn = "initGetInstallmentPlans"
                            }
                            InaiViewMode.Execute -> {
                                initFn = "initExecute"
                            }
                            else -> {
                            }
                        }
                        handleExtraArgs()
                        var jsCode = "var jsArgs = $jsonString;"
                        if (cardIdentificationDelegate != null) {
                            // Adds a page callback that wraps cardInfo in an object. The resulting
                            // message carries the cardInfo key that postMessage routes to
                            // cardIdentificationDelegate.
                            jsCode += " jsArgs.onCardIdentification = (cardInfo) => { notifyApplication(convertToJSONString({cardInfo}));};"
                        }
                        jsCode += "$initFn(jsArgs$_extraArgs);"
                        webView.evaluateJavascript(jsCode,null)
                        // Set only after the script is queued. Pages finishing later skip
                        // injection and handleExtraArgs.
                        _webViewLoaded = true
                    }
                }
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    // Load errors are only logged. The fragment stays open and no result is set.
                    loadingIndicator.visibility =View.GONE
                    // WebResourceError's errorCode and description need API 23, so older devices
                    // log only the URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        InaiCrashlyticsHandler().logEvent("Webview loading received Error ${error?.errorCode}", "URL - ${request?.url} and reason - ${error?.description}")
                    } else {
                        InaiCrashlyticsHandler().logEvent("Webview loading received Error", "URL- ${request?.url}")
                    }
                }

                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    InaiCrashlyticsHandler().logEvent("Webview loading received SSL Error","Reason- ${error?.primaryError}")
                    // Logs the SSL error, then falls back to the default handling, which cancels
                    // the load.
                    super.onReceivedSslError(view, handler, error)
                }

            }
            webView.webChromeClient = object : OnCreateViewChromeClient(this@InaiCheckoutFragment) {
                @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams
                ): Boolean {
                    // Stored before anything else, so processActivityResult can answer it.
                    // Returning true below commits this class to answering it.
                    _filePathCallback = filePathCallback
                    val intent = fileChooserParams.createIntent()
                    val permissionArray = arrayListOf<String>("camera", "audio", "video")
                    val filterMediaArray = arrayListOf<String>()
                    if (fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                    // With capture enabled, this looks for the EXTRA_INITIAL_INTENTS list in the
                    // chooser intent's extras. If the intent's type matches camera, audio or
                    // video, entries mentioning MediaStore are removed. A fresh createIntent is
                    // then appended to the list. A value that is not an ArrayList casts to null
                    // and is left alone.
                    if (fileChooserParams.isCaptureEnabled) {
                        intent.let {
                            for (i in 0 until (it.extras?.size() ?: 0)) {
                                val key = it.extras?.keySet()?.elementAt(i)
                                val value = it.extras?.get(key!!) as? ArrayList<Any>
                                if (key == Intent.EXTRA_INITIAL_INTENTS) {
                                    for (mediaKey in permissionArray) {
                                        val regex = mediaKey.toRegex()
                                        if (regex.containsMatchIn(it.type.toString())) {
                                            filterMediaArray.add(it.type.toString())
                                            continue
                                        }
                                    }
                                    if (filterMediaArray.isNotEmpty()) {
                                        value?.removeIf {
                                            it.toString().contains("android.provider.MediaStore")
                                        }
                                    }
                                    value?.add(fileChooserParams.createIntent())
                                }
                            }
                        }
                    }
                    // The result for FCR returns through activityResult.
                    startActivityForResult(intent, FCR)
                    return true
                }
            }
            webView.loadUrl(_url)
        }


        return rootView
    }

    override fun onStart() {
        super.onStart()
        InaiBaseUtils.updateBreadCrumbsValues(
            BreadcrumbsValues(
                message = "Foreground",
                category = "ui.lifecycle",
                level = "info",
                timestamp = InaiBaseUtils.getCurrentTimestamp(),
                type = "navigation",
                data = BreadcrumbsData("onStart", TAG)
            )
        )
    }

    override fun onResume() {
        super.onResume()
        InaiBaseUtils.updateBreadCrumbsValues(
            BreadcrumbsValues(
                message = "Foreground",
                category = "ui.lifecycle",
                level = "info",
                timestamp = InaiBaseUtils.getCurrentTimestamp(),
                type = "navigation",
                data = BreadcrumbsData("onResume", TAG)
            )
        )
    }

    /**
     * Runs the block with the attached Context as receiver, or skips it with only a log line.
     * Callers that collect output inside the block, such as getInstalledIntentApps, therefore get
     * empty results while detached.
     */
    fun checkIfFragmentAttached(operation: Context.() -> Unit) {
        if (isAdded && context != null) {
            operation(requireContext())
        } else {
            Log.d(TAG,"Fragment context not attached")
        }
    }

    /**
     * Called on the WebView's bridge thread, so UI work is posted to the UI thread. Messages with
     * actionKey and actionPayload go to handleJsActions, and messages with cardInfo go to the card
     * delegate. Anything else must carry inai_status: "success" gives Success, any other value
     * gives Failed, and a missing key throws. Failed parsing and thrown exceptions are only
     * logged.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        // Only the page this fragment loaded, not one it was sent on to, may report through the bridge
        if (message.isNotEmpty() && origin(_pageUrl) == origin(_url)) {
            try {
                val jsonObj: JSONObject = JSONObject(message)
                if (jsonObj.has("actionKey") && jsonObj.has("actionPayload")) {
                    handleJsActions(jsonObj)
                    return
                } else if (jsonObj.has("cardInfo")) {
                    activity?.runOnUiThread {
                        cardIdentificationDelegate?.onCardIdentification(jsonObj.getJSONObject("cardInfo"))
                    }
                    return
                }
                val inaiStatus = jsonObj.getString("inai_status")
                if (inaiStatus == "success") {
                    inaiResult.status = InaiStatus.Success
                } else {
                    inaiResult.status = InaiStatus.Failed
                }
                // inai_status is stripped, so the delegate's data holds only the page's payload
                // fields. For example, {"inai_status":"success","transaction_id":"t1"} becomes
                // {"transaction_id":"t1"}.
                jsonObj.remove("inai_status")
                inaiResult.data = jsonObj
                dismissWebView()
            } catch (e: Exception) {
                Log.d(TAG,"postMessage exception - $e")
            }
        }
    }

    private fun origin(url: String?) = url?.let { Uri.parse(it) }?.let { "${it.scheme}://${it.authority}" }

    /**
     * Unknown action keys are ignored. Exceptions thrown by the handlers propagate to the try in
     * postMessage and are logged there.
     */
    private fun handleJsActions(jsonObj: JSONObject) {
        val actionKey = jsonObj.getString("actionKey")
        actionKey?.let { key ->
            when (key) {
                "localizedStrings" -> setLocalizedString(jsonObj)
                "updateTransactionDetails" -> setTransactionDetails(jsonObj)
                "goBack" -> showDismissConfirmationAlert()
                "intentAppCheck" -> performAppIntentCheck(jsonObj, actionKey)
                "launchGooglePay" -> handleGooglePay(jsonObj)
                else -> {}
            }
        }
    }

    /**
     * Requires an alertDialog object inside actionPayload, or getJSONObject throws. Each of the
     * three texts is replaced only when its key is present.
     */
    private fun setLocalizedString(jsonObj: JSONObject) {
        if (jsonObj.has("actionPayload")) {
            val actionPayloadObj = jsonObj.getJSONObject("actionPayload")
            actionPayloadObj.let {
                val alertPayloadObj = it.getJSONObject("alertDialog")
                if (alertPayloadObj.has("cancelPaymentConfirmation")) {
                    cancelConfirmationMsgText = alertPayloadObj.getString("cancelPaymentConfirmation")
                }
                if (alertPayloadObj.has("yes")) {
                    yesText = alertPayloadObj.getString("yes")
                }
                if (alertPayloadObj.has("no")) {
                    noText = alertPayloadObj.getString("no")
                }
            }
        }
    }

    /**
     * The payload is handed over only while the fragment is attached. Otherwise the request is
     * dropped with a log line.
     */
    private fun handleGooglePay(jsonObj: JSONObject) {
        if (jsonObj.has("actionPayload")) {
            val paymentMethodJson = jsonObj.getJSONObject("actionPayload")
            checkIfFragmentAttached(HandleGooglePayLambda(this, paymentMethodJson))
        }
    }

    /**
     * Replaces the result data with the payload and marks it as a user cancel. If the page closes
     * before a final result, the delegate still receives these details. The transaction_id kept
     * here backfills Payment and MakePayment results and is saved with instance state.
     */
    private fun setTransactionDetails(jsonObj: JSONObject) {
        if (jsonObj.has("actionPayload")) {
            val actionPayloadObj = jsonObj.getJSONObject("actionPayload")
            actionPayloadObj.let {
                it.put("code", "PAYMENT_CANCELED")
                it.put("message", "Payment Canceled by User")
                inaiResult.data = it
                if (it.has("transaction_id")) {
                    transaction_id = it.getString("transaction_id")
                }
            }
        }
    }

    /**
     * Each payload item needs packageIdentifier, appName and url; rail is optional. The UPI app
     * list is queried once, before the loop. The reply is posted to the page as
     * {"notifyKey":actionKey,"notifyPayload":{"hasPermissions":…,"deeplinksApps":[…]}}. For two
     * items with one installed, hasPermissions is true. An empty array gives false and an empty
     * list.
     */
    private fun performAppIntentCheck(jsonObj: JSONObject, actionKey: String) {
        val jsonArray = jsonObj.getJSONArray("actionPayload")
        var hasPermission = false
        val resultJsonArray = JSONArray()
        val upiAppList = getInstalledIntentApps(DEFAULT_UPI_SCHEME)
        jsonArray.let { jsonArray ->
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.getJSONObject(i)
                val packageName = item.getString("packageIdentifier")
                val appName = item.getString("appName")
                val url = item.getString("url")
                var rail = ""
                if (item.has("rail")) {
                    rail = item.getString("rail")
                }
                val isInstalled = isAppInstalled(packageName, upiAppList, url, rail)
                if (isInstalled) {
                    hasPermission = true
                }
                val jsonObject = JSONObject()
                jsonObject.put("appName", appName)
                jsonObject.put("packageIdentifier", packageName)
                jsonObject.put("isInstalled", isInstalled)
                resultJsonArray.put(jsonObject)
            }
        }
        val resultObj = JSONObject()
        resultObj.put("hasPermissions", hasPermission)
        resultObj.put("deeplinksApps", resultJsonArray)
        val notifyJsObj = JSONObject()
        notifyJsObj.put("notifyKey", actionKey)
        notifyJsObj.put("notifyPayload", resultObj)
        val resultString = notifyJsObj.toString()
        // Hops to Main because this runs on the bridge thread and WebView calls need the UI
        // thread.
        coroutineScope.launch(Dispatchers.Main) {
            webView.evaluateJavascript("window.postMessage($resultString)",null)
        }
    }

    /**
     * Launches a non-http link as an ACTION_VIEW intent. A URL starting with PAYTM_URL_SCHEME has
     * that prefix replaced by upi and is pinned to PAYTM_PACKAGE_NAME. If launching throws, for
     * instance with no matching activity, the flow ends with APP_NOT_INSTALLED only when the page
     * came from a checkout base URL. Otherwise the failure is silent.
     */
    fun handleUPIUrl(url: String, isInaiUrl: Boolean) {
        val result = runCatching {
            if (url.startsWith(PAYTM_URL_SCHEME))
            {
                val intentURL = url.replaceRange(0, PAYTM_URL_SCHEME.length, "upi")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(intentURL))
                intent.setPackage(PAYTM_PACKAGE_NAME)
                startActivity(intent)

            } else {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
        if (result.isFailure) {
            val uri = Uri.parse(url)
            val queryParams = uri.queryParameterNames
            val queryParamsJson = JSONObject()
            val resultJson = JSONObject()
            for (item in queryParams) {
                queryParamsJson.put(item, uri.getQueryParameter(item))
            }
            // Carries the transaction id from the link's inai_transaction_id parameter, when it is
            // non-empty, into the failure result.
            if (queryParamsJson.has("inai_transaction_id")) {
                val transactionId = queryParamsJson["inai_transaction_id"] as? String
                if (!transactionId.isNullOrEmpty()) {
                    resultJson.put("transaction_id",transactionId)
                }
            }
            if (isInaiUrl) {
                resultJson.put("code","APP_NOT_INSTALLED")
                resultJson.put("message","Unable to open app to complete payment")
                inaiResult.data = resultJson
                inaiResult.status = InaiStatus.Failed
                dismissWebView()
            }
        }
    }

    /**
     * Must be called on the UI thread, as WebView requires. The dismiss dialog reaches it through
     * a Main coroutine.
     */
    fun evalJS(jsStr: String) {

        webView.evaluateJavascript(jsStr,null)
    }

    /**
     * Entry point for file-chooser results, since this class does not override onActivityResult.
     */
    fun activityResult(resultCode: Int, data: Intent) {
        processActivityResult(resultCode, data)
    }

    /**
     * For the upi rail, the package name "android" means "any UPI app", so a non-empty list counts
     * as installed. Any other name must appear in that list. For other rails, the item's own url
     * is resolved and its handlers are checked for packageName.
     */
    private fun isAppInstalled(packageName: String, upiAppList: ArrayList<String>, url: String, rail: String): Boolean {
        if (rail.equals("upi", ignoreCase = true)) {
            // Special handling for UPI payment apps
            return if (packageName == "android") {
                upiAppList.size > 0
            } else {
                upiAppList.contains(packageName)
            }
        } else {
            // General app installation check
            val installedAppsList = getInstalledIntentApps(url)
            return installedAppsList.contains(packageName)
        }
    }

    /**
     * Resolves which activities can open the URL, using MATCH_DEFAULT_ONLY and an intent that has
     * data but no action. It returns their package names, possibly repeated. The list stays empty
     * when the fragment is detached.
     */
    private fun getInstalledIntentApps(url: String): ArrayList<String> {
        val appList = ArrayList<String>()
        val uri = Uri.parse(url)
        val uriIntent = Intent()
        uriIntent.data = uri
        checkIfFragmentAttached{
            val list = packageManager.queryIntentActivities(uriIntent, PackageManager.MATCH_DEFAULT_ONLY)
            list?.forEach {
                appList.add(it.activityInfo.packageName)
            }
        }
        return appList
    }

    /**
     * Posts to the UI thread, so it can be called from the bridge thread. With no activity,
     * nothing runs. The _webViewDismissed check keeps repeat calls from running the task twice.
     */
    fun dismissWebView(ignoreDelegateCallback: Boolean = false) {
        activity?.runOnUiThread {
            if (!_webViewDismissed) {
                DismissWebViewTask(this, ignoreDelegateCallback).run()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        InaiBaseUtils.updateBreadCrumbsValues(
            BreadcrumbsValues(
                message = "Background",
                category = "ui.lifecycle",
                level = "info",
                timestamp = InaiBaseUtils.getCurrentTimestamp(),
                type = "navigation",
                data = BreadcrumbsData("onPause", TAG)
            )
        )
    }

    override fun onStop() {
        super.onStop()
        InaiBaseUtils.updateBreadCrumbsValues(
            BreadcrumbsValues(
                message = "Background",
                category = "ui.lifecycle",
                level = "info",
                timestamp = InaiBaseUtils.getCurrentTimestamp(),
                type = "navigation",
                data = BreadcrumbsData("onStop", TAG)
            )
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        InaiBaseUtils.updateBreadCrumbsValues(
            BreadcrumbsValues(
                message = "",
                category = "ui.lifecycle",
                level = "info",
                timestamp = InaiBaseUtils.getCurrentTimestamp(),
                type = "navigation",
                data = BreadcrumbsData("onDestroy", TAG)
            )
        )
        // An early return also skips the orientation reset at the end.
        if (_ignoreDelegateCallback) {
            return
        }
        if (_delegate != null) {
            // Each mode copies data and maps status by enum name, so the InaiResult status name
            // must exist in the target enum. Those using valueOf throw otherwise. Payment and
            // MakePayment also add the stored transaction_id when the data lacks one. Modes
            // outside these branches produce no callback.
            when (_viewMode) {
                InaiViewMode.Payment -> {
                    val result = InaiPaymentResult()
                    result.data = inaiResult.data
                    if (!result.data.has("transaction_id") && this::transaction_id.isInitialized) {
                        result.data.put("transaction_id",this.transaction_id)
                    }
                    result.status = InaiPaymentStatus.valueOf(inaiResult.status.toString())
                    (_delegate as InaiCheckoutDelegate).paymentFinished(result)
                }
                InaiViewMode.AddPaymentMethod -> {
                    val result = InaiPaymentMethodResult()
                    result.data = inaiResult.data
                    result.status = InaiPaymentMethodStatus.valueOf(inaiResult.status.toString())
                    (_delegate as InaiPaymentMethodDelegate).paymentMethodSaved(result)
                }
                InaiViewMode.PayWithPaymentMethod -> {
                    val result = InaiPaymentResult()
                    result.data = inaiResult.data
                    result.status = InaiPaymentStatus.valueOf(inaiResult.status.toString())
                    (_delegate as InaiCheckoutDelegate).paymentFinished(result)
                }
                InaiViewMode.MakePayment -> {
                    val result = InaiPaymentResult()
                    result.data = inaiResult.data
                    if (!result.data.has("transaction_id") && this::transaction_id.isInitialized) {
                        result.data.put("transaction_id",this.transaction_id)
                    }
                    result.status = InaiPaymentStatus.valueOf(inaiResult.status.toString())
                    (_delegate as InaiCheckoutDelegate).paymentFinished(result)
                }
                InaiViewMode.GetCardInfo -> {
                    val result = InaiCardInfoResult()
                    result.data = inaiResult.data
                    result.status = InaiCardInfoStatus.valueOfOrElse(inaiResult.status.toString())
                    (_delegate as InaiCardInfoDelegate).cardInfoFetched(result)
                }
                InaiViewMode.ValidateFields -> {
                    val result = InaiValidateFieldsResult()
                    result.data = inaiResult.data
                    result.status = InaiValidateFieldsStatus.valueOfOrElse(inaiResult.status.toString())
                    (_delegate as InaiValidateFieldsDelegate).fieldsValidationFinished(result)
                }
                InaiViewMode.AddPayoutMethod -> {
                    val result = InaiPayOutMethodResult()
                    result.data = inaiResult.data
                    result.status =  InaiPayOutsMethodStatus.valueOf(inaiResult.status.toString())
                    (_delegate as InaiPayoutMethodDelegate).payoutMethodAdded(result)
                }
                InaiViewMode.ValidatePayoutFields -> {
                    val result = InaiValidateFieldsResult()
                    result.data = inaiResult.data
                    result.status = InaiValidateFieldsStatus.valueOfOrElse(inaiResult.status.toString())
                    (_delegate as InaiValidateFieldsDelegate).fieldsValidationFinished(result)
                }
                InaiViewMode.CryptoEstimate -> {
                    val result = InaiCryptoEstimateResult()
                    result.data = inaiResult.data
                    result.status = InaiCryptoEstimateStatus.valueOfOrElse(inaiResult.status.toString())
                    (_delegate as InaiCryptoEstimateDelegate).estimateReceived(result)
                }
                InaiViewMode.InstallmentPlans -> {
                    val result = InaiInstallmentPlansResult()
                    result.data = inaiResult.data
                    result.status =  InaiInstallmentPlansInfoStatus.valueOf(inaiResult.status.toString())
                    (_delegate as InaiInstallmentPlansDelegate).installmentPlansFetched(result)
                }
                InaiViewMode.Execute -> {
                    val result = InaiExecuteResult()
                    result.data = inaiResult.data
                    result.status =  InaiExecuteStatus.valueOf(inaiResult.status.toString())
                    (_delegate as InaiExecuteDelegate).executionFinished(result)
                }
                else -> {
                }
            }
        } else {
            Log.d(TAG, "Delegate not initialized")
        }
        // Returns the host activity to user-chosen orientation after the delegate is told.
        checkIfFragmentAttached {
            requireActivity().requestedOrientation  = ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        InaiBaseUtils.updateBreadCrumbsValues(
            BreadcrumbsValues(
                message = "",
                category = "ui.lifecycle",
                level = "info",
                timestamp = InaiBaseUtils.getCurrentTimestamp(),
                type = "navigation",
                data = BreadcrumbsData("onDestroyView", TAG)
            )
        )
    }

    /**
     * Writes the three keys onCreateView reads back. VIEW_MODE_KEY is always written because the
     * restore path asserts it is present.
     */
    override fun onSaveInstanceState(outState: Bundle){
        super.onSaveInstanceState(outState)
        outState.putString(FRAGMENT_TAG_KEY, fragmentTag)
        if (this::transaction_id.isInitialized) {
            outState.putString(TRANSACTION_ID_KEY, this.transaction_id)
        }
        outState.putString(VIEW_MODE_KEY, _viewMode.name)
    }

    /**
     * Registered as a field initializer, because androidx requires registration before the
     * fragment is created. RESULT_OK data is parsed into PaymentData and pushed to the page.
     * Cancels and other codes are only logged or ignored.
     */
    private val resolvePaymentForResult =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()){ result: ActivityResult ->
            when (result.resultCode) {
                Activity.RESULT_OK ->
                    result.data?.let { data ->
                        PaymentData.getFromIntent(data)?.let(::handleGooglePaySuccess)
                    }
                Activity.RESULT_CANCELED -> Log.d(TAG,"Google Pay sheet Canceled")
            }
        }


    // Launching the Google Pay Sheet
    internal fun launchGooglePaymentSheet(googlePayRequestData: InaiGooglePayRequestData) {
        // A successful task goes straight to handleGooglePaySuccess. A resolvable failure opens
        // its resolution through resolvePaymentForResult, which feeds the same handler. Other
        // failures are only logged, and the page is not told.
        val task: Task<PaymentData> = InaiCheckout.launchGooglePayRequest(googlePayRequestData)

        task.addOnCompleteListener { completedTask ->
            if (completedTask.isSuccessful) {
                handleGooglePaySuccess(completedTask.result)
            } else {
                when (val exception = completedTask.exception) {
                    is ResolvableApiException -> resolvePaymentForResult.launch(
                        IntentSenderRequest.Builder(exception.resolution).build()
                    )
                    is ApiException -> {
                        "ApiException Error code ${exception.statusCode} ${exception.message}".let {
                            Log.d(TAG, it)
                        }
                    }
                    else -> {
                        "Error 8 Unexpected exception".let {
                            Log.d(TAG, it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Inlines the PaymentData JSON as an object literal in a handleGooglePayPayload call on the
     * page. Parse failures are logged and nothing is sent.
     */
    private fun handleGooglePaySuccess(paymentData: PaymentData) {
        try {
            val googlePaymentMethodData = JSONObject(paymentData.toJson())
            coroutineScope.launch(Dispatchers.Main) {
                webView.evaluateJavascript("handleGooglePayPayload($googlePaymentMethodData);", null)
            }
        } catch(e: Exception) {
            Log.d(TAG,e.toString())
        }
    }

    /**
     * The yes handler runs once, guarded by actionClick, even under repeated taps. It asks the
     * page to go back by calling window.onGoingBackFromMobileApp with
     * {"actionKey":"goBack","actionPayload":"goBack"}, after checking the activity still exists.
     * The fragment itself is not dismissed here. The no button only closes the dialog.
     */
    fun showDismissConfirmationAlert() {
        var actionClick = false
        checkIfFragmentAttached{
            val builder = AlertDialog.Builder(requireContext())
            builder.setCancelable(true)
            builder.setMessage(cancelConfirmationMsgText)
            builder.setPositiveButton(yesText) { dialog, _ ->
                if (!actionClick) {
                    actionClick = true
                    coroutineScope.launch(Dispatchers.Main) {
                        checkIfFragmentAttached{
                            if (requireActivity().isDestroyed || !isAdded) {
                                Log.d(TAG, "Alert dialog can't be shown, activity destroyed")
                                return@checkIfFragmentAttached
                            }
                            val actionPayload = JSONObject()
                            actionPayload.put("actionKey", "goBack")
                            actionPayload.put("actionPayload", "goBack")
                            evalJS("window.onGoingBackFromMobileApp($actionPayload)")
                        }
                    }
                    dialog.dismiss()
                }
            }
            builder.setNegativeButton(noText) {dialog, _ -> dialog.dismiss()}
            builder.show()
        }
    }
}
