/*
 * Wraps one native BLE client handle, created when the object is built and released by close(),
 * behind methods that return status-carrying result objects instead of throwing. Each handle-based
 * call goes through withHandle, which holds handleLock for the whole native call, so calls on one
 * client run one at a time. On a null or non-OK native answer, most methods read the native last
 * operation status and then build the message with lastErrorOrFallback. Batch provisioning is the
 * exception: it never touches the handle or the lock.
 */
package com.valrilio.orbble

import java.io.Closeable

class OrbBleClient : Closeable {
    /**
     * Held during every handle-based native call as well as while reading or clearing
     * nativeHandle, so close() cannot clear the handle while another thread is inside a call.
     */
    private val handleLock = Any()
    /**
     * Zero means no usable handle, whether creation returned 0 or close() already ran; withHandle
     * then returns each method's unavailable result.
     */
    private var nativeHandle: Long = OrbBleNative.nativeCreate()

    /**
     * A non-null device array from the native scan counts as success even when it is empty; only
     * null is treated as failure.
     */
    fun scanDevices(timeoutMs: Int = DEFAULT_SCAN_TIMEOUT_MS): OrbBleScanResult {
        return withHandle(
            unavailableResult = {
                OrbBleScanResult(
                    status = OrbBleNative.STATUS_OPERATION_FAILED,
                    errorMessage = HANDLE_UNAVAILABLE_MESSAGE,
                )
            },
        ) { handle ->
            OrbBleNative.nativeScanDevices(handle, timeoutMs)?.let { devices ->
                OrbBleScanResult(
                    status = OrbBleNative.STATUS_OK,
                    devices = devices.toList(),
                )
            } ?: run {
                // Read while handleLock is still held, so no other call on this client can run
                // between the failed scan and this status read.
                val status = OrbBleNative.nativeTakeLastOperationStatus()
                OrbBleScanResult(
                    status = status,
                    errorMessage = lastErrorOrFallback(handle, status),
                )
            }
        }
    }

    /**
     * The callback is invoked during the native scan, which holds handleLock until it returns, so
     * another thread's call on this client waits until the whole scan has finished.
     */
    fun scanDevicesRealtime(
        timeoutMs: Int = DEFAULT_SCAN_TIMEOUT_MS,
        callback: OrbBleScanCallback,
    ): OrbBleScanResult {
        return withHandle(
            unavailableResult = {
                OrbBleScanResult(
                    status = OrbBleNative.STATUS_OPERATION_FAILED,
                    errorMessage = HANDLE_UNAVAILABLE_MESSAGE,
                )
            },
        ) { handle ->
            OrbBleNative.nativeScanDevicesRealtime(handle, timeoutMs) { device, eventValue ->
                callback.onScanResult(device, OrbBleScanEventType.fromNativeValue(eventValue))
            }?.let { devices ->
                OrbBleScanResult(
                    status = OrbBleNative.STATUS_OK,
                    devices = devices.toList(),
                )
            } ?: run {
                val status = OrbBleNative.nativeTakeLastOperationStatus()
                OrbBleScanResult(
                    status = status,
                    errorMessage = lastErrorOrFallback(handle, status),
                )
            }
        }
    }

    /**
     * Returns the native int status through runOperation, so a non-OK status gets the last-error
     * text or the fallback message.
     */
    fun connectByName(deviceName: String, timeoutMs: Int = DEFAULT_CONNECT_SCAN_TIMEOUT_MS): OrbBleOperationResult {
        return runOperation { handle ->
            OrbBleNative.nativeConnectByName(handle, deviceName, timeoutMs)
        }
    }

    fun connectByAddress(deviceAddress: String, timeoutMs: Int = DEFAULT_CONNECT_SCAN_TIMEOUT_MS): OrbBleOperationResult {
        return runOperation { handle ->
            OrbBleNative.nativeConnectByAddress(handle, deviceAddress, timeoutMs)
        }
    }

    fun disconnect(): OrbBleOperationResult {
        return runOperation { handle ->
            OrbBleNative.nativeDisconnect(handle)
        }
    }

    /**
     * Three-valued: null when the handle is gone or the native side returns anything other than 0
     * or 1; unlike other methods it never reads the last error.
     */
    fun isConnected(): Boolean? {
        synchronized(handleLock) {
            val handle = nativeHandle.takeIf { it != 0L } ?: return null
            return when (OrbBleNative.nativeIsConnected(handle)) {
                0 -> false
                1 -> true
                else -> null
            }
        }
    }

    fun getMtu(): OrbBleMtuResult {
        return withHandle(
            unavailableResult = {
                OrbBleMtuResult(
                    status = OrbBleNative.STATUS_OPERATION_FAILED,
                    errorMessage = HANDLE_UNAVAILABLE_MESSAGE,
                )
            },
        ) { handle ->
            val mtu = OrbBleNative.nativeGetMtu(handle)
            // Any MTU of zero or below is treated as a failure.
            if (mtu > 0) {
                OrbBleMtuResult(status = OrbBleNative.STATUS_OK, mtu = mtu)
            } else {
                // Example: if this returns STATUS_OK, the result status becomes
                // STATUS_OPERATION_FAILED; any other value is kept as is.
                val lastStatus = OrbBleNative.nativeTakeLastOperationStatus()
                // A zero status with no MTU is still reported as a failure.
                val status = lastStatus.takeUnless { it == OrbBleNative.STATUS_OK } ?: OrbBleNative.STATUS_OPERATION_FAILED
                OrbBleMtuResult(
                    status = status,
                    errorMessage = lastErrorOrFallback(handle, status),
                )
            }
        }
    }

    /**
     * A null payload is the only failure signal; a non-null empty array is returned as STATUS_OK
     * data.
     */
    fun read(serviceUuid: String, characteristicUuid: String): OrbBleReadResult {
        return withHandle(
            unavailableResult = {
                OrbBleReadResult(status = OrbBleNative.STATUS_OPERATION_FAILED, errorMessage = HANDLE_UNAVAILABLE_MESSAGE)
            },
        ) { handle ->
            OrbBleNative.nativeRead(handle, serviceUuid, characteristicUuid)?.let { payload ->
                OrbBleReadResult(status = OrbBleNative.STATUS_OK, data = payload)
            } ?: run {
                val status = OrbBleNative.nativeTakeLastOperationStatus()
                OrbBleReadResult(
                    status = status,
                    errorMessage = lastErrorOrFallback(handle, status),
                )
            }
        }
    }

    /**
     * Shares the runOperation path with writeCommand and differs only in which native write
     * function it calls.
     */
    fun writeRequest(serviceUuid: String, characteristicUuid: String, payload: ByteArray): OrbBleOperationResult {
        return runOperation { handle ->
            OrbBleNative.nativeWriteRequest(handle, serviceUuid, characteristicUuid, payload)
        }
    }

    fun writeCommand(serviceUuid: String, characteristicUuid: String, payload: ByteArray): OrbBleOperationResult {
        return runOperation { handle ->
            OrbBleNative.nativeWriteCommand(handle, serviceUuid, characteristicUuid, payload)
        }
    }

    /**
     * Success means a non-null native response object, which is stored as is in the result.
     */
    fun configureWifi(
        ssid: String,
        password: String,
        timeoutMs: Int = DEFAULT_BUSINESS_TIMEOUT_MS,
    ): OrbBleWifiConfigResult {
        return withHandle(
            unavailableResult = {
                OrbBleWifiConfigResult(
                    status = OrbBleNative.STATUS_OPERATION_FAILED,
                    errorMessage = HANDLE_UNAVAILABLE_MESSAGE,
                )
            },
        ) { handle ->
            OrbBleNative.nativeConfigureWifi(handle, ssid, password, timeoutMs)?.let { response ->
                OrbBleWifiConfigResult(status = OrbBleNative.STATUS_OK, response = response)
            } ?: run {
                val status = OrbBleNative.nativeTakeLastOperationStatus()
                OrbBleWifiConfigResult(
                    status = status,
                    errorMessage = lastErrorOrFallback(handle, status),
                )
            }
        }
    }

    /**
     * A null prefix is passed to native as an empty string. The native answer carries its own
     * status, so a non-null response can still be a failure.
     */
    fun scanWifi(
        ssidPrefix: String? = null,
        scanTimeSeconds: Int = DEFAULT_WIFI_SCAN_TIME_SECONDS,
        fragmentSize: Int = DEFAULT_WIFI_SCAN_FRAGMENT_SIZE,
        timeoutMs: Int = DEFAULT_WIFI_SCAN_TIMEOUT_MS,
    ): OrbBleWifiScanResponse {
        // Unlike the other methods, a null native response here reports STATUS_OPERATION_FAILED
        // directly instead of reading the last operation status.
        return withHandle(
            unavailableResult = {
                OrbBleWifiScanResponse(
                    status = OrbBleNative.STATUS_OPERATION_FAILED,
                    errorMessage = HANDLE_UNAVAILABLE_MESSAGE,
                )
            },
        ) { handle ->
            OrbBleNative.nativeScanWifi(handle, ssidPrefix ?: "", scanTimeSeconds, fragmentSize, timeoutMs)
                ?.let { response ->
                    if (response.status == OrbBleNative.STATUS_OK) {
                        response
                    } else {
                        // Example: a response with a failing status and an empty errorMessage gets
                        // the last-error or fallback text. A non-empty message is kept.
                        response.copy(errorMessage = response.errorMessage.ifEmpty { lastErrorOrFallback(handle, response.status) })
                    }
                }
                ?: OrbBleWifiScanResponse(
                    status = OrbBleNative.STATUS_OPERATION_FAILED,
                    errorMessage = lastErrorOrFallback(handle, OrbBleNative.STATUS_OPERATION_FAILED),
                )
        }
    }

    /**
     * Same null-means-failure pattern as configureWifi, storing the native response object on
     * success.
     */
    fun requestIp(timeoutMs: Int = DEFAULT_BUSINESS_TIMEOUT_MS): OrbBleIpResult {
        return withHandle(
            unavailableResult = {
                OrbBleIpResult(
                    status = OrbBleNative.STATUS_OPERATION_FAILED,
                    errorMessage = HANDLE_UNAVAILABLE_MESSAGE,
                )
            },
        ) { handle ->
            OrbBleNative.nativeRequestIp(handle, timeoutMs)?.let { response ->
                OrbBleIpResult(status = OrbBleNative.STATUS_OK, response = response)
            } ?: run {
                val status = OrbBleNative.nativeTakeLastOperationStatus()
                OrbBleIpResult(
                    status = status,
                    errorMessage = lastErrorOrFallback(handle, status),
                )
            }
        }
    }

    /**
     * Does not use nativeHandle or handleLock, so it still runs after close().
     */
    fun provisionWifiBatch(
        deviceAddresses: List<String>,
        ssid: String,
        password: String,
        scanTimeoutMs: Int = DEFAULT_BATCH_SCAN_TIMEOUT_MS,
        connectionLimit: Int = 0,
    ): OrbBleBatchProvisioningResult {
        return provisionWifiBatchInternal(
            deviceAddresses = deviceAddresses,
            ssid = ssid,
            password = password,
            scanTimeoutMs = scanTimeoutMs,
            connectionLimit = connectionLimit,
            progressCallback = null,
        )
    }

    /**
     * Same as provisionWifiBatch, but progressCallback receives each per-device result that the
     * native side reports before the final result is returned.
     */
    fun provisionWifiBatchWithProgress(
        deviceAddresses: List<String>,
        ssid: String,
        password: String,
        scanTimeoutMs: Int = DEFAULT_BATCH_SCAN_TIMEOUT_MS,
        connectionLimit: Int = 0,
        progressCallback: (OrbBleBatchProvisionResult) -> Unit,
    ): OrbBleBatchProvisioningResult {
        return provisionWifiBatchInternal(
            deviceAddresses = deviceAddresses,
            ssid = ssid,
            password = password,
            scanTimeoutMs = scanTimeoutMs,
            connectionLimit = connectionLimit,
            progressCallback = progressCallback,
        )
    }

    /**
     * The native entry point is chosen by whether a callback was given; both receive the addresses
     * as an array copy of the list.
     */
    private fun provisionWifiBatchInternal(
        deviceAddresses: List<String>,
        ssid: String,
        password: String,
        scanTimeoutMs: Int,
        connectionLimit: Int,
        progressCallback: ((OrbBleBatchProvisionResult) -> Unit)?,
    ): OrbBleBatchProvisioningResult {
        val response =
            if (progressCallback == null) {
                OrbBleNative.nativeProvisionWifiBatch(
                    deviceAddresses = deviceAddresses.toTypedArray(),
                    ssid = ssid,
                    password = password,
                    scanTimeoutMs = scanTimeoutMs,
                    connectionLimit = connectionLimit,
                )
            } else {
                // The callback is invoked from inside this native call, so progress arrives before
                // this method returns.
                OrbBleNative.nativeProvisionWifiBatchWithProgress(
                    deviceAddresses = deviceAddresses.toTypedArray(),
                    ssid = ssid,
                    password = password,
                    scanTimeoutMs = scanTimeoutMs,
                    connectionLimit = connectionLimit,
                ) { result ->
                    progressCallback(result)
                }
            }
        // A null native result becomes STATUS_OPERATION_FAILED with a fixed message. No handle exists here to
        // supply last-error text.
        return response?.let {
            // Status, per-device results and message are copied unchanged from the native object;
            // no last-error lookup is made even when status is not OK.
            OrbBleBatchProvisioningResult(
                status = it.status,
                results = it.results,
                errorMessage = it.errorMessage,
            )
        } ?: OrbBleBatchProvisioningResult(
            status = OrbBleNative.STATUS_OPERATION_FAILED,
            errorMessage = "Failed to create the native batch provisioning result.",
        )
    }

    /**
     * Names go to native as an array in list order; the result is the plain runOperation status
     * and message.
     */
    fun syncWristBluetoothNames(deviceNames: List<String>): OrbBleOperationResult {
        return runOperation { handle ->
            OrbBleNative.nativeSyncWristBluetoothNames(handle, deviceNames.toTypedArray())
        }
    }

    /**
     * Returns an empty string once the handle is gone. The text is trimmed, like
     * lastErrorOrFallback does.
     */
    fun getLastError(): String {
        synchronized(handleLock) {
            val handle = nativeHandle.takeIf { it != 0L } ?: return ""
            return OrbBleNative.nativeGetLastError(handle).trim()
        }
    }

    override fun close() {
        // The handle is swapped to 0 under the lock and destroyed after the lock is released. A
        // second close() sees 0 and does nothing, and any later call gets the STATUS_OPERATION_FAILED
        // "unavailable" result.
        val handleToDestroy: Long
        synchronized(handleLock) {
            handleToDestroy = nativeHandle
            nativeHandle = 0L
        }
        if (handleToDestroy != 0L) {
            // By the time the handle is swapped to 0, any call that held the lock has finished,
            // and later calls see 0. So destroying it outside the lock cannot overlap a running
            // call on this client.
            OrbBleNative.nativeDestroy(handleToDestroy)
        }
    }

    /**
     * Both unavailableResult and block run with handleLock held, so block must not hand the handle
     * to work that outlives this call.
     */
    private fun <T> withHandle(unavailableResult: () -> T, block: (Long) -> T): T {
        synchronized(handleLock) {
            val handle = nativeHandle.takeIf { it != 0L } ?: return unavailableResult()
            return block(handle)
        }
    }

    /**
     * For native calls that report only an int status: STATUS_OK gives a result with no message;
     * any other code keeps that code and adds last-error or fallback text.
     */
    private fun runOperation(block: (Long) -> Int): OrbBleOperationResult {
        return withHandle(
            unavailableResult = {
                OrbBleOperationResult(status = OrbBleNative.STATUS_OPERATION_FAILED, errorMessage = HANDLE_UNAVAILABLE_MESSAGE)
            },
        ) { handle ->
            val status = block(handle)
            if (status == OrbBleNative.STATUS_OK) {
                OrbBleOperationResult(status = status)
            } else {
                OrbBleOperationResult(
                    status = status,
                    errorMessage = lastErrorOrFallback(handle, status),
                )
            }
        }
    }

    /**
     * Needs a live handle and is called only inside withHandle blocks. Example: native error text
     * of only spaces trims to empty, so the message becomes "BLE operation failed with status="
     * plus the statusName of the code, and a period.
     */
    private fun lastErrorOrFallback(handle: Long, status: Int): String {
        val lastError = OrbBleNative.nativeGetLastError(handle).trim()
        if (lastError.isNotEmpty()) {
            return lastError
        }
        return "BLE operation failed with status=${OrbBleNative.statusName(status)}."
    }

    /**
     * Defaults for the public parameters: names ending in MS are milliseconds, and
     * DEFAULT_WIFI_SCAN_TIME_SECONDS is in seconds. Each value is passed to native unchanged.
     */
    companion object {
        private const val DEFAULT_SCAN_TIMEOUT_MS = 3000
        private const val DEFAULT_CONNECT_SCAN_TIMEOUT_MS = 2000
        private const val DEFAULT_BUSINESS_TIMEOUT_MS = 10_000
        private const val DEFAULT_WIFI_SCAN_TIME_SECONDS = 2
        private const val DEFAULT_WIFI_SCAN_FRAGMENT_SIZE = 64
        private const val DEFAULT_BATCH_SCAN_TIMEOUT_MS = 3000
        private const val DEFAULT_WIFI_SCAN_TIMEOUT_MS = 0
        private const val HANDLE_UNAVAILABLE_MESSAGE = "Failed to create native BLE handle."
    }
}
