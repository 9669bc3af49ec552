package com.valrilio.orbble

/**
 * eventType is a raw Int here, while OrbBleScanCallback carries the typed OrbBleScanEventType.
 */
fun interface OrbBleNativeScanCallback {
    fun onScanResult(
        device: OrbBleScanDevice,
        eventType: Int,
    )
}
