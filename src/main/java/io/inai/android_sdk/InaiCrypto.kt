/*
 * Requests a crypto purchase estimate by attaching an InaiCheckoutFragment in CryptoEstimate mode
 * to the calling activity; results take the form of a status plus JSON data.
 */
package io.inai.android_sdk

import android.content.Context
import androidx.fragment.app.FragmentActivity
import org.json.JSONObject

class InaiCrypto {
  enum class InaiCryptoEstimateStatus() {

    Success,
    Failed;

    companion object {
      fun valueOfOrElse(result: String): InaiCryptoEstimateStatus {

        // Exact, case-sensitive name match, so an unknown string yields Failed instead of valueOf
        // throwing.
        return if (InaiCryptoEstimateStatus.values().map { it.name }.contains(result)) {
          valueOf(result)
        } else { // Unknown names fall back to Failed
          InaiCryptoEstimateStatus.Failed
        }
      }
    }
  }
  data class InaiCryptoEstimateResult(
    var status:  InaiCryptoEstimateStatus = InaiCryptoEstimateStatus.Failed,
    var data: JSONObject = JSONObject()
  )
  interface InaiCryptoEstimateDelegate {
    fun estimateReceived(result: InaiCryptoEstimateResult)
  }
  companion object {
    private const val sdkHostUrl = "https://payments.inai.io/sdk-index"
    /**
     * Context must be a FragmentActivity, otherwise the cast throws ClassCastException.
     */
    fun getPurchaseEstimate(purchaseDetails: InaiCryptoPurchaseDetails, context: Context,  delegate: Any){
        val inaiCheckoutFragment = InaiCheckoutFragment.newInstance(sdkHostUrl,purchaseDetails,delegate,
          InaiViewMode.CryptoEstimate)
        (context as FragmentActivity)
          .supportFragmentManager.beginTransaction().add(inaiCheckoutFragment,inaiCheckoutFragment.fragmentTag).commit()
    }
  }
}
