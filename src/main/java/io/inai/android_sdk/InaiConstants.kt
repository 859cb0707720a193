/*
 * Shared string values: URL schemes, a development and a production checkout host, a package name,
 * key names, a shared-preference name and the text of a cancel-payment prompt.
 */
package io.inai.android_sdk

object InaiConstants {
    val DEFAULT_UPI_SCHEME = "upi://pay"

    val PAYTM_URL_SCHEME = "paytmmp"
    val INAI_CHECKOUT_DEV_URL = "https://payments-dev.inai-dev.com"
    val INAI_CHECKOUT_PROD_URL = "https://payments.inai.io"
    val PAYTM_PACKAGE_NAME = "net.one97.paytm"
    val INAICHECKOUT_FRAGMENT_KEY= "inaiCheckoutFragment"
    val FRAGMENT_TAG_KEY="fragmentTag"
    val TRANSACTION_ID_KEY="transaction_id"
    val VIEW_MODE_KEY="viewMode"
    val INAI_SHARED_PREFERENCE="inaisharedpreference"
    val INAI_TOKEN = "token"
    val INAI_ORDER_ID = "orderId"
    val INAI_COUNTRY_CODE = "countryCode"
    val INAI_CRASH_LOG = "InaiCrashlog"
    /**
     * Confirmation question, paired with the yes and no labels below.
     */
    val INAI_CANCEL_MESSAGE = "Are you sure you want to cancel the payment?"
    val INAI_YES ="Yes"
    val INAI_NO = "No"
    val PRESENTATION_MODE="presentationMode"
}
