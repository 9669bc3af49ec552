package com.valrilio.orbble

/**
 * 单条 Wi-Fi 扫描结果。
 * - ssid：无线网络名称。
 */
data class OrbBleWifiScanResult(
    val ssid: String,
)
