package com.valrilio.orbble

/**
 * Wi-Fi 配网请求的统一返回值。
 * - status：返回结果码
 * - response：设备返回的配网响应
 * - errorMessage：错误说明
 */
data class OrbBleWifiConfigResult(
    val status: Int,
    val response: OrbBleWifiConfigResponse? = null,
    val errorMessage: String = "",
)
