/*
 * Receives scanned devices with a typed OrbBleScanEventType.
 */
package com.valrilio.orbble

fun interface OrbBleScanCallback {
    fun onScanResult(
        device: OrbBleScanDevice,
        eventType: OrbBleScanEventType,
    )
}
