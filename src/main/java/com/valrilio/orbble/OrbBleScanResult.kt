package com.valrilio.orbble

/**
 * 设备扫描请求的统一返回值。
 * - status：返回结果码
 * - devices：扫描到的设备列表
 * - errorMessage：错误说明
 */
data class OrbBleScanResult(
    val status: Int,
    val devices: List<OrbBleScanDevice> = emptyList(),
    val errorMessage: String = "",
)
