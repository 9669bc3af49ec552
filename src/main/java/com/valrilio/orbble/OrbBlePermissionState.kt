package com.valrilio.orbble

/**
 * When locationServiceRequired is false, canScan depends on granted alone.
 */
data class OrbBlePermissionState(
    val granted: Boolean,
    val missingPermissions: List<String>,
    val locationServiceRequired: Boolean,
    val locationServiceEnabled: Boolean,
) {
    // Scanning needs all permissions and, where required, an enabled location service.
    val canScan: Boolean
        get() = granted && (!locationServiceRequired || locationServiceEnabled)
}
