package io.inai.android_sdk

/**
 * Success and failure both arrive through this one method, so implementations should check the
 * result status.
 */
interface InaiInstallmentPlansDelegate {

    /**
     * The method is called when the installment plan is fetched or
     * an error occurred.
     *
     * @param installmentPlans result with the status of the process and its data.
     */
    fun installmentPlansFetched(installmentPlans: InaiInstallmentPlansResult)

}
