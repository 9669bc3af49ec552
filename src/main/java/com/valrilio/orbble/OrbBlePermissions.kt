/*
 * Works out which runtime permissions BLE needs on the running Android version, finds the missing
 * ones, and requests them. evaluateScanAvailability combines the missing list with a
 * location-service check into an OrbBlePermissionState. That check only happens on API 30 and
 * below. The activity's permission callback reports the outcome of a request later, so the state
 * has to be evaluated again after it.
 */
package com.valrilio.orbble

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

object OrbBlePermissions {
    // 返回当前系统版本下 BLE 所需的运行时权限。
    fun requiredRuntimePermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31 and above list only the two Bluetooth permissions, so no location permission
            // is requested there.
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * Checks each required permission against the context. An empty list means every permission is
     * granted.
     */
    fun missingRuntimePermissions(context: Context): List<String> =
        requiredRuntimePermissions().filter { permission ->
            context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
        }

    fun hasRequiredPermissions(context: Context): Boolean =
        missingRuntimePermissions(context).isEmpty()

    fun evaluateScanAvailability(context: Context): OrbBlePermissionState {
        val missing = missingRuntimePermissions(context)
        // This pairs with the >= S branch above. On API 30, location is checked and
        // ACCESS_FINE_LOCATION may be missing. On API 33, the check is skipped and location counts
        // as enabled.
        val locationRequired = Build.VERSION.SDK_INT <= Build.VERSION_CODES.R
        return OrbBlePermissionState(
            granted = missing.isEmpty(),
            missingPermissions = missing,
            locationServiceRequired = locationRequired,
            locationServiceEnabled = !locationRequired || isLocationServiceEnabled(context),
        )
    }

    fun requestPermissions(
        activity: Activity,
        requestCode: Int,
    ) {
        // Requests the full list, including permissions already granted. The result arrives
        // through the activity's permission result callback, tagged with requestCode.
        activity.requestPermissions(requiredRuntimePermissions(), requestCode)
    }

    private fun isLocationServiceEnabled(context: Context): Boolean {
        // A missing or unexpected service counts as location off, which makes canScan false where
        // location is required.
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return false

        // API 28 and up read isLocationEnabled. Older versions treat location as on if either the
        // GPS or the network provider is enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            @Suppress("DEPRECATION")
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }
}
