package io.inai.android_sdk

/**
 * Interface to handle validateFields response.
 * */
fun interface InaiValidateFieldsDelegate {
  /**
   * A single abstract method, so Kotlin callers can pass a lambda for the validation outcome.
   */
  fun fieldsValidationFinished(result: InaiValidateFieldsResult)
}
