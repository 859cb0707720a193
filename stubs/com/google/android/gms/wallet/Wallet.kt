// Stand-in for Google Pay (com.google.android.gms:play-services-wallet, which no registry here
// serves): a payment service, not rebuilt. Only the members the SDK calls. It answers unpaid:
// never ready to pay, and loadPaymentData fails with a canceled ApiException, unless a test's own
// call has set PaymentsClient.nextPaymentData. Like the service, it refuses a request whose
// totalPrice is not digits with an optional two-digit fraction.
package com.google.android.gms.wallet

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

object WalletConstants {
    const val ENVIRONMENT_PRODUCTION = 1
    const val ENVIRONMENT_TEST = 3
}

object Wallet {
    class WalletOptions private constructor(val environment: Int) {
        class Builder {
            private var environment = WalletConstants.ENVIRONMENT_PRODUCTION
            fun setEnvironment(environment: Int) = apply { this.environment = environment }
            fun build() = WalletOptions(environment)
        }
    }

    fun getPaymentsClient(context: Context, options: WalletOptions) = PaymentsClient(options.environment)
}

class PaymentsClient internal constructor(val environment: Int) {
    companion object {
        /** What the payment sheet returns; only a test sets it. */
        var nextPaymentData: PaymentData? = null
    }

    fun isReadyToPay(request: IsReadyToPayRequest): Task<Boolean> = Tasks.forResult(false)

    fun loadPaymentData(request: PaymentDataRequest): Task<PaymentData> =
        if (!JSONObject(request.json).getJSONObject("transactionInfo").getString("totalPrice").matches(Regex("[0-9]+(\\.[0-9]{2})?")))
            Tasks.forException(ApiException(Status(CommonStatusCodes.DEVELOPER_ERROR)))
        else nextPaymentData?.let { Tasks.forResult(it) }
            ?: Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED)))
}

class IsReadyToPayRequest private constructor(val json: String) {
    companion object {
        fun fromJson(json: String) = IsReadyToPayRequest(json)
    }
}

class PaymentDataRequest private constructor(val json: String) {
    companion object {
        fun fromJson(json: String) = PaymentDataRequest(json)
    }
}

class PaymentData private constructor(private val json: String) {
    fun toJson() = json

    companion object {
        fun fromJson(json: String) = PaymentData(json)
        fun getFromIntent(intent: Intent) = intent.getStringExtra(PaymentData::class.java.name)?.let(::PaymentData)
    }
}
