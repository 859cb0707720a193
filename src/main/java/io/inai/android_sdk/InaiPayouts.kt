/*
 * Starts payout flows by building an InaiCheckoutFragment from a fixed host URL, the stored
 * config, a caller-supplied delegate, a view mode and an argument string, then attaching it to the
 * caller's activity. Adding a payout method shows the fragment inside an InaiCheckoutDialog, while
 * field validation adds it with no dialog. A config must come through the second constructor
 * before either call, since _config is lateinit and reading it unset throws.
 */
package io.inai.android_sdk

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import org.json.JSONObject

class InaiPayouts {
    private lateinit var _config: InaiPayoutsConfig
    private lateinit var _checkoutFragment: InaiCheckoutFragment
    private val sdkHostUrl = "https://payments.checkout-host.example/sdk-index"

    constructor()

    constructor(config: InaiPayoutsConfig) : this() {
        // Both tokens must be non-blank, so an empty or whitespace-only token rejects the config.
        if (config.token.isNotBlank() && config.sessionToken.isNotBlank()) {
            _config = config
        } else {
            throw Exception("Invalid config")
        }
    }

    fun addPayoutMethod(
        payoutMethodOption: String,
        payoutMethodDetails: JSONObject,
        context: Context,
        delegate: Any
    ) {
        // Quoted option name followed by the details as a JSON literal
        val extraArgs =
            "'${payoutMethodOption}',${payoutMethodDetails}"
        val checkoutFragment =
            InaiCheckoutFragment.newInstance(
                sdkHostUrl,
                _config,
                delegate,
                InaiViewMode.AddPayoutMethod,
                extraArgs
            )
        showCheckoutDialog(context, checkoutFragment)
    }

    fun validateFields(
        payoutMethodOptions: String,
        payoutMethodDetails: JSONObject,
        context: Context,
        delegate: Any
    ) {
        // Same format as addPayoutMethod, e.g. option bank with details {"a":1} gives
        // 'bank',{"a":1}.
        val extraArgs =
            "'${payoutMethodOptions}',${payoutMethodDetails}"
        val checkoutFragment =
            InaiCheckoutFragment.newInstance(
                sdkHostUrl,
                _config,
                delegate,
                InaiViewMode.ValidatePayoutFields,
                extraArgs
            )
        showInvisibleCheckout(context, checkoutFragment)
    }

    private fun showCheckoutDialog(context: Context, checkoutFragment: InaiCheckoutFragment) {
        // Each call overwrites this, so only the latest fragment stays referenced.
        _checkoutFragment = checkoutFragment
        // The context must be a FragmentActivity, or this cast throws ClassCastException.
        val activity = context as FragmentActivity
        val dialog =
            InaiCheckoutDialog.newInstance(
                checkoutFragment,
                _config
            )
        // The fragment's tag is reused as the dialog's tag in the support fragment manager.
        dialog.show(
            activity.supportFragmentManager,
            checkoutFragment.fragmentTag
        )
    }

    // Attaches the checkout fragment to the activity without showing a dialog
    private fun showInvisibleCheckout(context: Context, checkoutFragment: InaiCheckoutFragment) {
        _checkoutFragment = checkoutFragment
        val activity = context as FragmentActivity
        val fragmentTransaction: FragmentTransaction = activity.supportFragmentManager.beginTransaction()
        // Adding without a container id puts no view into the layout, and commit runs the
        // transaction asynchronously.
        fragmentTransaction.add(checkoutFragment, checkoutFragment.fragmentTag).commit()
    }
}
