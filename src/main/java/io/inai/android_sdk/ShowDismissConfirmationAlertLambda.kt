/*
 * Shows a cancelable yes/no dialog when invoked; yes logs a cancellation event and closes the
 * fragment's web view, no only closes the dialog.
 */
package io.inai.android_sdk

import android.content.Context
import androidx.appcompat.app.AlertDialog

internal class ShowDismissConfirmationAlertLambda(private val fragment: InaiCheckoutFragment) : (Context) -> Unit {
    override fun invoke(context: Context) {
        // Builds on the fragment's activity, not the given context; requireActivity throws if the
        // fragment is detached.
        val alertBuilder = AlertDialog.Builder(
            fragment.requireActivity()
        )
        alertBuilder.setMessage(fragment.cancelConfirmationMsgText)
        alertBuilder.setCancelable(true)
        alertBuilder.setPositiveButton(
            fragment.yesText
        ) { dialog, _ ->
            InaiCrashlyticsHandler().logEvent("Payment cancelled by user", null)
            dialog.cancel()
            fragment.dismissWebView()
        }
        alertBuilder.setNegativeButton(
            fragment.noText
        ) { dialog, _ -> dialog.cancel() }
        alertBuilder.create().show()
    }

}
