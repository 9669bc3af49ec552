package com.valrilio.orbble

/**
 * Wi-Fi 配网响应。
 * - result：设备返回的结果码
 * - reason：设备返回的原因说明
 */
data class OrbBleWifiConfigResponse(
    val result: Int,
    val reason: String,
)
