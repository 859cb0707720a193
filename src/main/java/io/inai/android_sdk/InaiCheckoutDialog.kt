/*
 * Shows an InaiCheckoutFragment inside a dialog, as a child fragment placed into the inai_checkout
 * layout, and logs a breadcrumb on each lifecycle callback. newInstance hands over the child
 * fragment and the presentation mode. onCreate applies the full-screen style when that mode is
 * FullScreen. onCreateView then commits the child. onSaveInstanceState writes the mode and the
 * child under fixed keys, so that onCreate and onCreateView can restore them after recreation. A
 * back press does not close the dialog; it goes to the child's dismiss confirmation instead.
 */
package io.inai.android_sdk

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.fragment.app.DialogFragment

import io.inai.android_sdk.helpers.InaiBaseUtils

class InaiCheckoutDialog : DialogFragment() {

    /**
     * Set by newInstance, or restored in onCreateView after recreation. It must be set before
     * onCreateView commits it and before the back-press and save callbacks read it, since reading
     * an unset lateinit throws.
     */
    private lateinit var _checkoutFragment: InaiCheckoutFragment
    /**
     * Stays unset when the config is neither InaiConfig nor InaiPayoutsConfig, which is why
     * onCreate and onSaveInstanceState check isInitialized first.
     */
    internal lateinit var presentationMode: InaiPresentationMode
    private var TAG = "InaiCheckoutDialog"

    companion object {
        /**
         * Example: an InaiConfig whose presentationMode is null gives Standard, and so does an
         * InaiPayoutsConfig. Any other InaiBaseConfig subtype leaves presentationMode unset, and
         * the dialog keeps its default style.
         */
        fun newInstance(checkoutFragment: InaiCheckoutFragment, config: InaiBaseConfig): InaiCheckoutDialog {
            val dialog = InaiCheckoutDialog()
            dialog._checkoutFragment = checkoutFragment
            if (config is InaiConfig) {
                if (config.presentationMode != null) {
                    dialog.presentationMode = config.presentationMode
                } else {
                    dialog.presentationMode = InaiPresentationMode.Standard
                }
            } else if (config is InaiPayoutsConfig) {
                if (config.presentationMode != null) {
                    dialog.presentationMode = config.presentationMode
                } else {
                    dialog.presentationMode = InaiPresentationMode.Standard
                }
            }
            return dialog
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        InaiBaseUtils.updateBreadCrumbsValues(
            InaiBaseUtils.BreadcrumbsValues(
                message = "",
                category = "ui.lifecycle",
                level = "info",
                timestamp = InaiBaseUtils.getCurrentTimestamp(),
                type = "navigation",
                data = InaiBaseUtils.BreadcrumbsData(state = "onAttach", screen = TAG),
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // After recreation, the fields set by newInstance are gone, so the mode comes back
            // from the bundle when one was saved. The saved string must name an enum constant, or
            // valueOf throws.
            savedInstanceState.getString(
                InaiConstants.PRESENTATION_MODE
            )?.let { this.presentationMode = InaiPresentationMode.valueOf(it) }
        }
        // setStyle has to run here, before onCreateDialog reads theme. Only FullScreen changes the
        // style; Standard and any other mode keep the default frame.
        if (this::presentationMode.isInitialized) {
            when (presentationMode) {
                InaiPresentationMode.FullScreen -> {
                    setStyle(
                        STYLE_NO_FRAME,
                        R.style.FullScreenDialog
                    )
                }

                else -> {}
            }
        }
        InaiBaseUtils.updateBreadCrumbsValues(
            InaiBaseUtils.BreadcrumbsValues(
                message = "",
                category = "ui.lifecycle",
                level = "info",
                timestamp = InaiBaseUtils.getCurrentTimestamp(),
                type = "navigation",
                data = InaiBaseUtils.BreadcrumbsData(state = "onCreate", screen = TAG),
            )
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Setup is skipped when the fragment has no context at this point.
        this.context?.let {
            InaiBaseUtils().setup(it)
        }
        InaiBaseUtils.updateBreadCrumbsValues(
            InaiBaseUtils.BreadcrumbsValues(
                message = "",
                category = "ui.lifecycle",
                level = "info",
                timestamp = InaiBaseUtils.getCurrentTimestamp(),
                type = "navigation",
                data = InaiBaseUtils.BreadcrumbsData(state = "onCreateView", screen = TAG),
            )
        )

        // The current default handler is passed into the new one when it is installed. The install
        // happens only while isCrashlyticsInitialized is false, so each pass through onCreateView
        // with that flag still false wraps whichever handler is installed then.
        if (!InaiCheckout.isCrashlyticsInitialized) {
            /* Set InaiCrashlyticsHandler to the default exception handler */
            val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(
                InaiCrashlyticsHandler.newInstance(
                    oldHandler
                )
            )
        }

        // Asks the FragmentManager to keep this instance across configuration changes instead of
        // creating a new one.
        retainInstance = true

        // Reads the child back under the key that onSaveInstanceState used. If nothing was stored
        // under that key, the cast to the non-null type throws.
        if (savedInstanceState != null) {
            _checkoutFragment = childFragmentManager.getFragment(
                savedInstanceState,
                InaiConstants.INAICHECKOUT_FRAGMENT_KEY
            ) as InaiCheckoutFragment
        }

        val rootView = inflater.inflate(
            R.layout.inai_checkout,
            container, false
        )

        // If building or committing the transaction throws, the dialog dismisses itself. The
        // inflated view is still returned, so Android's view creation finishes normally.
        try {
            childFragmentManager.beginTransaction().also {
                it.replace(
                    R.id.inai_checkout_fragment,
                    _checkoutFragment,
                    "inai_checkout_fragment_30d9cb17_249c_4fb6"
                )
                it.commit()
            }
        } catch (e: Exception) {
            this.dismiss()
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // onStart and onResume log with the message "Foreground", and onPause and onStop log with
        // "Background". The other callbacks send an empty message.
        InaiBaseUtils.updateBreadCrumbsValues(
            InaiBaseUtils.BreadcrumbsValues(
                message = "Foreground",
                category = "ui.lifecycle",
                level = "info",
                timestamp = InaiBaseUtils.getCurrentTimestamp(),
                type = "navigation",
                data = InaiBaseUtils.BreadcrumbsData(state = "onStart", screen = TAG),
            )
        )
    }

    override fun onResume() {
        super.onResume()
        InaiBaseUtils.updateBreadCrumbsValues(
            InaiBaseUtils.BreadcrumbsValues(
                message = "Foreground",
                category = "ui.lifecycle",
                level = "info",
                timestamp = InaiBaseUtils.getCurrentTimestamp(),
                type = "navigation",
                data = InaiBaseUtils.BreadcrumbsData(state = "onResume", screen = TAG),
            )
        )
        // The window exists only once the dialog has been created, so the size is set here. Both
        // dimensions become MATCH_PARENT in every presentation mode, and the attributes are
        // assigned back so the window applies them.
        val params = dialog!!.window!!.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog!!.window!!.attributes = params
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The mode is saved by its enum name, which onCreate passes to valueOf.
        if (this::presentationMode.isInitialized) {
            outState.putString(InaiConstants.PRESENTATION_MODE, presentationMode.name)
        }
        // Stores a reference to the child in the bundle so onCreateView can get the same fragment
        // back after recreation.
        childFragmentManager.putFragment(
            outState,
            InaiConstants.INAICHECKOUT_FRAGMENT_KEY,
            _checkoutFragment
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(
            requireActivity(),
            theme
        ) {
            /**
             * Overrides the default back behaviour: the dialog is not dismissed here, and the
             * child fragment shows its confirmation alert instead.
             */
            override fun onBackPressed() {
                _checkoutFragment.showDismissConfirmationAlert()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        InaiBaseUtils.updateBreadCrumbsValues(
            InaiBaseUtils.BreadcrumbsValues(
                message = "Background",
                category = "ui.lifecycle",
                level = "info",
                timestamp = InaiBaseUtils.getCurrentTimestamp(),
                type = "navigation",
                data = InaiBaseUtils.BreadcrumbsData(state = "onPause", screen = TAG),
            )
        )
    }

    override fun onStop() {
        super.onStop()
        InaiBaseUtils.updateBreadCrumbsValues(
            InaiBaseUtils.BreadcrumbsValues(
                message = "Background",
                category = "ui.lifecycle",
                level = "info",
                timestamp = InaiBaseUtils.getCurrentTimestamp(),
                type = "navigation",
                data = InaiBaseUtils.BreadcrumbsData(state = "onStop", screen = TAG),
            )
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        InaiBaseUtils.updateBreadCrumbsValues(
            InaiBaseUtils.BreadcrumbsValues(
                message = "",
                category = "ui.lifecycle",
                level = "info",
                timestamp = InaiBaseUtils.getCurrentTimestamp(),
                type = "navigation",
                data = InaiBaseUtils.BreadcrumbsData(state = "onDestroy", screen = TAG),
            )
        )
        // The crash handler is deregistered when the dialog is destroyed, the reverse of the
        // install that may happen in onCreateView.
        InaiCrashlyticsHandler().deregisterCrashlyticsHandler()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        InaiBaseUtils.updateBreadCrumbsValues(
            InaiBaseUtils.BreadcrumbsValues(
                message = "",
                category = "ui.lifecycle",
                level = "info",
                timestamp = InaiBaseUtils.getCurrentTimestamp(),
                type = "navigation",
                data = InaiBaseUtils.BreadcrumbsData(state = "onDestroyView", screen = TAG),
            )
        )
    }
}
