package com.valrilio.orbble

/**
 * errorMessage defaults to empty, so an OK status needs no message.
 */
data class OrbBleOperationResult(
    val status: Int,
    val errorMessage: String = "",
)
