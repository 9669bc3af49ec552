/*
 * Maps native scan event codes to FOUND or UPDATED device events.
 */
package com.valrilio.orbble

/**
 * 扫描事件类型。
 */
enum class OrbBleScanEventType(val nativeValue: Int) {
    FOUND(OrbBleNative.SCAN_EVENT_FOUND),
    UPDATED(OrbBleNative.SCAN_EVENT_UPDATED);

    companion object {
        /**
         * Only the UPDATED code maps to UPDATED; any other value, unknown ones included, becomes
         * FOUND.
         */
        fun fromNativeValue(value: Int): OrbBleScanEventType =
            if (value == UPDATED.nativeValue) UPDATED else FOUND
    }
}
