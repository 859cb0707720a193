/*
 * Guesses whether the app runs on an emulator by matching Build fields against emulator patterns,
 * and returns true when any one alternative matches.
 */
package io.inai.android_sdk

import android.os.Build

internal object EmulatorDetector : () -> Boolean  {
    override fun invoke(): Boolean {
        // && binds tighter than ||, so each run of && terms forms one alternative. For example, a
        // Xiaomi device with board QC_Reference_Phone fails that clause but still returns true if
        // its HOST starts with Build.
        return (Build.MANUFACTURER == "Google" && Build.BRAND == "google" && Build.FINGERPRINT.startsWith("google/sdk_gphone_")
                && Build.FINGERPRINT.endsWith(":user/release-keys")
                && Build.PRODUCT.startsWith("sdk_gphone_")
                && Build.MODEL.startsWith("sdk_gphone_") || (Build.MANUFACTURER == "Google" && Build.BRAND == "google") && Build.FINGERPRINT.startsWith("google/sdk_gphone64_")
                && (Build.FINGERPRINT.endsWith(":userdebug/dev-keys")
                || Build.FINGERPRINT.endsWith(":user/release-keys"))
                && Build.PRODUCT.startsWith("sdk_gphone64_")
                && Build.MODEL.startsWith("sdk_gphone64_")
                || Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86")
                || Build.BOARD == "QC_Reference_Phone" && !Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HOST.startsWith("Build")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) || "google_sdk" == Build.PRODUCT)
    }
}
