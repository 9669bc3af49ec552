/*
 * Holds a status code, the bytes read or null, and error text.
 */
package com.valrilio.orbble

data class OrbBleReadResult(
    val status: Int,
    val data: ByteArray? = null,
    val errorMessage: String = "",
)
