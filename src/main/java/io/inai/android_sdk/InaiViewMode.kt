package io.inai.android_sdk

/**
 * Which job the checkout page runs; it picks the page's init function and the delegate call.
 */
enum class InaiViewMode {
    Payment,
    AddPaymentMethod,
    PayWithPaymentMethod,
    MakePayment,
    GetCardInfo,
    ValidateFields,
    AddPayoutMethod,
    ValidatePayoutFields,
    CryptoEstimate,
    InstallmentPlans,
    Execute,
}
