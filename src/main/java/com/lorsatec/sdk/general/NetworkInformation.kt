/*
 * Reports device network state to callers through static companion functions. The
 * smart-network-switch lookups first read a global setting and fall back to a platform default
 * read by reflection. Separately, they probe the Settings app's resources for a string id, which
 * decides whether the control is supported and supplies its label. Mobile-data state is read by
 * reflection, and only after the telephony checks find a phone radio and a SIM. Network
 * availability comes from ConnectivityManager's active network. Reflection failures are caught, so
 * callers get the unknown, false or default value rather than an exception.
 */
package com.lorsatec.sdk.general

import android.annotation.SuppressLint
import android.content.Context
import android.content.Context.CONNECTIVITY_SERVICE
import android.content.Context.TELEPHONY_SERVICE
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.ConnectivityManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log

class NetworkInformation {

    companion object {
        /**
         * These are the three codes returned by getSmartNetworkSwitchStatus; -1 is also the
         * default for the settings lookup and is what triggers the reflected fallback.
         */
        const val SMART_NETWORK_SWITCH_STATUS_UNKNOW = -1
        const val SMART_NETWORK_SWITCH_STATUS_DISABLE = 0
        const val SMART_NETWORK_SWITCH_STATUS_ENABLE = 1
        @SuppressLint("PrivateApi")
        private fun getAutoNetworkSwitchEnabledByDefault(): Int {
            var result = SMART_NETWORK_SWITCH_STATUS_UNKNOW
            try {
                val cls = Class.forName("android.net.wifi.WifiWatchdogStateMachine")
                val field = cls.getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED")
                val original = field.isAccessible
                if (!original) field.isAccessible = true
                // A static field is read with a null receiver. A missing class or field lands in
                // the catch and leaves the result at unknown.
                result = if (field.getBoolean(null)) {
                    SMART_NETWORK_SWITCH_STATUS_ENABLE
                } else {
                    SMART_NETWORK_SWITCH_STATUS_DISABLE
                }
            } catch (ex: Exception) {
                Log.d("hsc", "isAutoNetworkSwitchEnabledByDefault Exception: $ex")
            }
            return result
        }
        private fun getCurrentAutoNetworkSwitchValue(context: Context): Int {
            Log.d("hsc", "Looking up current Auto Network Switch value")
            // The stored integer is returned unchanged, so any value other than 0, 1 or -1 passes
            // straight to callers; -1 means the key is absent.
            return Settings.Global.getInt(context.contentResolver,"wifi_watchdog_poor_network_test_enabled", SMART_NETWORK_SWITCH_STATUS_UNKNOW)
        }
        fun getSmartNetworkSwitchStatus(context: Context): Int {
            var result = getCurrentAutoNetworkSwitchValue(context)
            Log.d("hsc", "getCurrentAutoNetworkSwitchValue: $result")
            // Only the absent-key case consults the reflected default, so a stored 0 is reported
            // as disabled whatever the default is.
            if (result == -1) {
                result = getAutoNetworkSwitchEnabledByDefault()
            }
            return result
        }

        /**
         * Returns null both when there is no package manager and when the named package is not
         * installed.
         */
        private fun getResources(context: Context, component: String): Resources? {
            var resources: Resources? = null
            context.packageManager?.let {
                resources = try {
                    it.getResourcesForApplication(component)
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }
            }
            return resources
        }
        private fun getSmartNetworkSwitchResourceId(context: Context): Int {
            val resources = getResources(context, "com.android.settings")
            val resId: Int
            // getIdentifier yields 0 when the name is not found, and the elvis maps missing
            // resources to 0 as well, so 0 is the single "not supported" value.
            resId = resources?.getIdentifier("wifi_watchdog_connectivity_check", "string", "com.android.settings") ?: 0
            Log.e("hsc", "resId = $resId")
            return resId
        }
        fun getSmartNetworkSwitchControlSettingName(context: Context): String {
            val resId = getSmartNetworkSwitchResourceId(context)
            return if (resId != 0) {
                // The resources are fetched a second time here. The non-null assertion relies on
                // this lookup finding the same package, because the nonzero id came from its
                // resources.
                val settingsResources = getResources(context, "com.android.settings")
                val result = settingsResources!!.getString(resId)
                Log.d("hsc", "Device setting name: $result")
                result
            } else {
                Log.e("hsc", "resId = $resId")
                "Unknow"
            }
        }
        fun isSmartNetworkSwitchControlSupported(context: Context): Boolean {
            // Support means only that the Settings string exists; the switch value itself is not
            // read.
            return getSmartNetworkSwitchResourceId(context) != 0
        }
        /**
         * Every phone type other than PHONE_TYPE_NONE counts as having a radio.
         */
        private fun hasPhoneRadio(manager: TelephonyManager): Boolean {
            var result = true
            val phoneType = manager.phoneType
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false
            }
            return result
        }
        /**
         * Only SIM_STATE_ABSENT counts as no SIM, so unknown, locked or not-ready states still
         * count as present.
         */
        private fun hasSimCard(manager: TelephonyManager): Boolean {
            var result = true
            val simState = manager.simState
            if (simState == TelephonyManager.SIM_STATE_ABSENT) result = false
            return result
        }
        @SuppressLint("PrivateApi")
        fun isMobileDataEnabled(context: Context): Boolean {
            var result = false
            val manager = context.getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            val hasPhoneRadio = hasPhoneRadio(manager)
            if (hasPhoneRadio && hasSimCard(manager)) {
                Log.v("hsc", "has a sim card and available phone radio")
                val c = context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                try {
                    // The method is looked up on the runtime class by name, and getDeclaredMethod
                    // finds only methods declared on that exact class, not inherited ones. Any
                    // failure leaves result false.
                    val cmClass = Class.forName(c.javaClass.name)
                    val method = cmClass.getDeclaredMethod("getMobileDataEnabled")
                    method.isAccessible = true // Make the method callable
                    result = method.invoke(c) as Boolean // get the setting for "mobile data"
                } catch (e: Exception) { // Some problem accessible private API
                }
            } else {
                Log.v("hsc", "no sim card")
            }
            return result
        }
        fun isNetworkAvailable(context: Context): Boolean {
            return isNetworkAvailable(context, null)
        }
        /**
         * When non-null, the array is an out-parameter whose first slot receives the active
         * network's type, so it needs at least one element. The result is true whenever an active
         * network exists, with no check of its connected state.
         */
        fun isNetworkAvailable(context: Context, networkType: IntArray?): Boolean {
            val connectivity = context.applicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            var flag = false
            val info = connectivity.activeNetworkInfo
            if (info != null) {
                networkType?.let {
                    it[0] = info.type
                }
                return true
            }
            return flag
        }
    }
}
