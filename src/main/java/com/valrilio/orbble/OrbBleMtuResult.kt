/*
 * Pairs a status code with an MTU value, zero by default, and error text.
 */
package com.valrilio.orbble

data class OrbBleMtuResult(
    val status: Int,
    val mtu: Int = 0,
    val errorMessage: String = "",
)
