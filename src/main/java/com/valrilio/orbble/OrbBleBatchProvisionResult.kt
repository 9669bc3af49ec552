package com.valrilio.orbble

/**
 * Per-device result from batch provisioning.
 */
data class OrbBleBatchProvisionResult(
    val deviceIndex: Int,
    val deviceName: String,
    val deviceAddress: String,
    val state: Int,
    val status: Int,
    val wifiResult: Int,
    val reason: String,
    val queueElapsedMs: Long,
    val connectElapsedMs: Long,
    val configureElapsedMs: Long,
    val ipElapsedMs: Long,
    val totalElapsedMs: Long,
    val ipResult: Int,
    val ipAddress: String
)
