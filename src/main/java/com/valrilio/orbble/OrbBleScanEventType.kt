package com.valrilio.orbble

/**
 * 扫描事件类型。
 */
enum class OrbBleScanEventType(val nativeValue: Int) {
    FOUND(0),
    UPDATED(1);

    companion object {
        /**
         * Any value other than UPDATED's, even unknown ones, yields FOUND.
         */
        fun fromNativeValue(value: Int): OrbBleScanEventType =
            if (value == UPDATED.nativeValue) UPDATED else FOUND
    }
}
