package io.inai.android_sdk

enum class InaiValidateFieldsStatus {
  Success,
  Failed;

  companion object {
    // Unknown names fall back to Failed instead of throwing
    fun valueOfOrElse(result: String) =
      if (values().map { it.name }.contains(result)) {
        // The name match is case-sensitive, so "success" also falls back to Failed.
        valueOf(result)
      } else Failed
  }
}
