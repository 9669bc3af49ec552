/*
 * Pairs a status code with an optional IP reply and error text.
 */
package com.valrilio.orbble

data class OrbBleIpResult(
    val status: Int,
    val response: OrbBleIpResponse? = null,
    val errorMessage: String = "",
)
