/*
 * Carries the native IP reply: result code, address and reason text.
 */
package com.valrilio.orbble

data class OrbBleIpResponse(
    val result: Int,
    val ip: String,
    val reason: String,
)
