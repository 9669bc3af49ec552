package com.valrilio.orbble

/**
 * Wi-Fi 扫描响应数据。
 * - results：Wi-Fi 列表
 * - deviceStatusCode：设备侧状态码
 */
data class OrbBleWifiScanResponse(
    val status: Int,
    val results: List<OrbBleWifiScanResult> = emptyList(),
    val deviceStatusCode: Int = 0,
    val errorMessage: String = "",
)
