/*
 * Single-method callback that hands an InaiExecuteResult to its implementer through
 * executionFinished.
 */
package io.inai.android_sdk

interface InaiExecuteDelegate {
    fun executionFinished(executeResult: InaiExecuteResult)
}
