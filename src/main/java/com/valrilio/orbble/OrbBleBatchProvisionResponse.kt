package com.valrilio.orbble

/**
 * Batch provisioning response.
 */
data class OrbBleBatchProvisionResponse(
    val status: Int,
    val results: List<OrbBleBatchProvisionResult> = emptyList(),
    val errorMessage: String = ""
)
