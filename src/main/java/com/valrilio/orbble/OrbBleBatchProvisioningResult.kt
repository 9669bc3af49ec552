package com.valrilio.orbble

/**
 * Result of a batch provisioning call.
 */
data class OrbBleBatchProvisioningResult(
    val status: Int,
    val results: List<OrbBleBatchProvisionResult> = emptyList(),
    val errorMessage: String = ""
)
