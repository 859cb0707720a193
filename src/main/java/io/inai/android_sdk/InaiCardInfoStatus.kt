/*
 * A two-state status enum with a lenient parser for status strings.
 */
package io.inai.android_sdk

enum class InaiCardInfoStatus{
    Success,
    Failed;
    companion object{
        /**
         * Exact, case-sensitive name match, so an unknown string such as "success" yields Failed
         * instead of valueOf throwing.
         */
        fun valueOfOrElse(result: String): InaiCardInfoStatus {
            return if (values().map { it.name }.contains(result)) valueOf(result) else Failed
        }
    }
}
