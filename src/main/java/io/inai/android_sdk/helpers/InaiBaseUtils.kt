/*
 * Collects device state (memory, battery, orientation, locale, developer options and a root
 * heuristic) and stores SDK config and crash logs in one private SharedPreferences file, all
 * through a Context held in the companion object. Call setup on any instance before anything else;
 * until then every Context-based getter returns a fallback (an empty MemoryInfo, -1, an empty
 * string or false) and the write methods do nothing. Breadcrumbs build up in one in-memory list
 * shared by all callers: updateBreadCrumbsValues appends to it, breadCrumbsValues exposes it and
 * clearBreadCrumbsValues empties it.
 */
package io.inai.android_sdk.helpers

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import androidx.annotation.RequiresApi
import io.inai.android_sdk.InaiBaseConfig
import io.inai.android_sdk.InaiConfig
import io.inai.android_sdk.InaiConstants
import java.io.File
import java.util.Locale
import kotlinx.serialization.Serializable

class InaiBaseUtils {

    /**
     * The Context goes into a companion field, so calling this on any instance sets it for all
     * static accessors, and a later call replaces it.
     */
    fun setup(context: Context) {
        _context = context
    }

    companion object {
        lateinit var _context: Context
        /**
         * Each read asks ActivityManager again, so availableMemoryInfo, totalMemoryInfo and
         * isRunningOnLowMemory each make their own query and can describe slightly different
         * moments.
         */
        val memInfo: ActivityManager.MemoryInfo
            @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
            get() {
                if (::_context.isInitialized) {
                    val actManager: ActivityManager = _context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val memInfo: ActivityManager.MemoryInfo = ActivityManager.MemoryInfo()
                    actManager.getMemoryInfo(memInfo)
                    return memInfo
                }
                else {
                    // This object is never filled by getMemoryInfo, so its fields keep their Java
                    // defaults: 0 for memory sizes and false for lowMemory.
                    return ActivityManager.MemoryInfo()
                }
            }

        val availableMemoryInfo: Long
            @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
            get() = memInfo.availMem

        val totalMemoryInfo: Long
            @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
            get() = memInfo.totalMem

        val isRunningOnLowMemory: Boolean
            @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
            get() = memInfo.lowMemory

        val batteryPercentage: Int
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            get() {
                if (::_context.isInitialized) {
                    val bm = _context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                    // BATTERY_PROPERTY_CAPACITY gives the remaining charge as a whole percentage,
                    // so -1 from the else branch cannot be confused with a real reading.
                    return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                }
                else {
                    return -1
                }
            }

        val deviceOrientation: String
            get() {
                if (::_context.isInitialized) {
                    // Any value other than ORIENTATION_PORTRAIT, including an undefined
                    // orientation, is reported as "Landscape".
                    return if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) "Portrait" else "Landscape"
                }
                else {
                    return ""
                }
        }

        val currentLocale: String
            @SuppressLint("ObsoleteSdkInt")
            get() {
                if (::_context.isInitialized) {
                    val locale: Locale
                    // From API 24 the configuration holds a locale list, and its first entry is
                    // the primary one. Older versions use the single locale field. In both cases
                    // toString gives forms such as "en_US".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        locale = _context.getResources().getConfiguration().getLocales().get(0)
                    } else {
                        locale = _context.getResources().getConfiguration().locale
                    }
                    return locale.toString()
                }

                return ""
            }

        /**
         * The getter returns the stored list itself rather than a copy, so callers see later
         * appends, and any change they make alters the shared list.
         */
        val breadCrumbsValues: MutableList<BreadcrumbsValues>
            get() = breadcrumbsValuesList

        fun clearBreadCrumbsValues() {
            breadcrumbsValuesList.clear()
        }

        // Unix time in seconds
        fun getCurrentTimestamp(): Long = System.currentTimeMillis() / 1000

        val isDeveloperOptionEnabled: Boolean
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            get() {
                if (::_context.isInitialized) {
                    // The third argument is used only when the setting is absent: an "eng" build
                    // then counts as enabled and any other build as disabled. Any stored value
                    // other than zero counts as enabled.
                    val isDeveloperOptionsEnabled = Settings.Global.getInt(
                        _context.contentResolver,
                        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                        if (Build.TYPE == "eng") 1 else 0) != 0
                    return isDeveloperOptionsEnabled
                }
                return false
            }

        // Heuristic: test-keys build signature or a Superuser app present
        val isDeviceRooted: Boolean
            get() {
                val buildTags = Build.TAGS
                // Build.TAGS can be null, so it is checked before the substring test.
                if (buildTags != null && buildTags.contains("test-keys")) {
                    return true
                }
                // File.exists can throw a SecurityException; any exception is swallowed, and the
                // device is then treated as not rooted.
                try {
                    val file = File("/system/app/Superuser.apk")
                    if (file.exists()) {
                        return true
                    }
                } catch (ignored: Exception) {
                }

                return false
            }

        fun updateBreadCrumbsValues(breadcrumbsValues: BreadcrumbsValues) {
            breadcrumbsValuesList.add(breadcrumbsValues)
        }

        /**
         * Only an InaiConfig writes values. Any other InaiBaseConfig commits an empty edit. A null
         * or empty countryCode is skipped, so a previously saved country code stays in place.
         * commit writes synchronously and blocks until the write is done.
         */
        fun saveInaiConfig(config: InaiBaseConfig) {
            if (::_context.isInitialized) {
                val sharedPreference = _context.getSharedPreferences(
                    InaiConstants.INAI_SHARED_PREFERENCE,
                    Context.MODE_PRIVATE)
                val editor = sharedPreference.edit()
                if (config is InaiConfig) {
                    editor.putString(InaiConstants.INAI_TOKEN, config.token)
                    editor.putString(InaiConstants.INAI_ORDER_ID, config.orderId)
                    if (!config.countryCode.isNullOrEmpty()) {
                        editor.putString(InaiConstants.INAI_COUNTRY_CODE, config.countryCode)
                    }
                }
                editor.commit()
            }
        }

        /**
         * A missing key, like a missing Context, yields "", so callers cannot tell an absent value
         * from a saved empty string.
         */
        fun getValueFromSharedPrefs(key: String): String {
            if (::_context.isInitialized) {
                val sharedPreference = _context.getSharedPreferences(
                    InaiConstants.INAI_SHARED_PREFERENCE,
                    Context.MODE_PRIVATE)
                if (sharedPreference.contains(key)) {
                    return sharedPreference.getString(key, "")!!
                }
            }
            return ""
        }

        /**
         * The same key is overwritten each time, so only the most recent crash log is kept.
         */
        fun saveCrashLog(crashLog: String) {
            if (::_context.isInitialized) {
                val sharedPreference = _context.getSharedPreferences(
                    InaiConstants.INAI_SHARED_PREFERENCE,
                    Context.MODE_PRIVATE)
                val editor = sharedPreference.edit()
                editor.putString(InaiConstants.INAI_CRASH_LOG, crashLog)
                editor.commit()
            }
        }

        /**
         * clear removes every key in this preferences file, including token, order id, country
         * code and crash log.
         */
        fun clearSharedPref() {
            if (::_context.isInitialized) {
                val sharedPreference = _context.getSharedPreferences(
                    InaiConstants.INAI_SHARED_PREFERENCE,
                    Context.MODE_PRIVATE)
                val editor = sharedPreference.edit()
                editor.clear()
                editor.commit()
            }
        }

        /**
         * One list exists for the whole process. The getter above reads it only when called, so it
         * does not matter that the list is declared later.
         */
        private val breadcrumbsValuesList = mutableListOf<BreadcrumbsValues>()
    }

    @Serializable
    data class BreadcrumbsData(val state: String, val screen: String)
    @Serializable
    data class BreadcrumbsValues(val message: String, val category: String, val level: String, val timestamp: Long, val type: String, val data: BreadcrumbsData?)
}
