package com.valrilio.orbble

/**
 * Callback reporting progress for one device during batch provisioning.
 */
fun interface OrbBleBatchProvisionCallback {
    /**
     * Single abstract method, so Kotlin callers can pass a lambda.
     */
    fun onProgress(result: OrbBleBatchProvisionResult)
}
