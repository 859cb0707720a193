/*
 * Dismisses the checkout fragment: it sets the dismissed and ignore-callback flags, stops the web
 * view's page load, then removes the fragment by its tag.
 */
package io.inai.android_sdk

internal class DismissWebViewTask(private val fragment: InaiCheckoutFragment, private val ignoreDelegateCallback: Boolean) : Runnable {
    override fun run() {
        fragment._webViewDismissed = true
        fragment._ignoreDelegateCallback = ignoreDelegateCallback
        if (fragment.webView != null) {
            // Posting runs stopLoading on the web view's own thread, whatever thread runs this
            // task.
            fragment.webView?.post {
                fragment.webView?.stopLoading()
            }
        }
        fragment.checkIfFragmentAttached {
            val existingFragment = fragment.requireActivity()
                .supportFragmentManager
                .findFragmentByTag(fragment.fragmentTag)
            // The fragment is removed only when one with that tag is still registered.
            if (existingFragment != null) {
                fragment.requireActivity()
                    .supportFragmentManager
                    .beginTransaction()
                    .remove(existingFragment)
                    .commitAllowingStateLoss()
            }
        }
    }
}
