package com.valrilio.orbble

/**
 * 扫描到的单个设备信息。
 */
data class OrbBleScanDevice(
    val deviceName: String,
    val deviceAddress: String,
    val rssi: Int,
    val isConnectable: Boolean,
)
