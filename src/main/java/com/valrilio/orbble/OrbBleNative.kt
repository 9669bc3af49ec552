/*
 * Binds Kotlin to the native BLE libraries through JNI declarations and turns integer status codes
 * into readable names. The first access to the object loads two native libraries and runs
 * nativeInitialize before any other call. Most calls take a Long handle returned by nativeCreate.
 * The Wi-Fi batch provisioning calls and diagnostics take no handle. Results come back as raw Int
 * codes or as nullable response objects that callers must check.
 */
package com.valrilio.orbble

object OrbBleNative {
    /**
     * Together with SCAN_EVENT_FOUND below, this forms the scan event code pair 0 and 1.
     */
    const val SCAN_EVENT_UPDATED = 1

    /**
     * Runs once, on first use of the object. A failed load here fails the object's initialization,
     * so later uses of OrbBleNative also throw.
     */
    init {
        System.loadLibrary("OrbBle")
        System.loadLibrary("OrbBleJni")
        // Called only after both loads, because an external function can only run once its library
        // is loaded.
        nativeInitialize()
    }

    // 将原生状态码转换为可读名称。
    fun statusName(status: Int): String =
        when (status) {
            // Codes 0 to 11 map to their constant names. For example, 8 gives TIMEOUT, while 12
            // gives UNKNOWN(12).
            STATUS_OK -> "OK"
            STATUS_INVALID_ARGUMENT -> "INVALID_ARGUMENT"
            STATUS_ADAPTER_NOT_FOUND -> "ADAPTER_NOT_FOUND"
            STATUS_DEVICE_NOT_FOUND -> "DEVICE_NOT_FOUND"
            STATUS_NOT_CONNECTED -> "NOT_CONNECTED"
            STATUS_BUFFER_TOO_SMALL -> "BUFFER_TOO_SMALL"
            STATUS_BLUETOOTH_UNAVAILABLE -> "BLUETOOTH_UNAVAILABLE"
            STATUS_OPERATION_FAILED -> "OPERATION_FAILED"
            STATUS_TIMEOUT -> "TIMEOUT"
            STATUS_PROTOCOL_ERROR -> "PROTOCOL_ERROR"
            STATUS_REMOTE_ERROR -> "REMOTE_ERROR"
            STATUS_NOT_CONFIGURED -> "NOT_CONFIGURED"
            else -> "UNKNOWN($status)"
        }

    external fun nativeInitialize(): Int

    /**
     * Returns the Long handle that the handle-taking calls below expect.
     */
    external fun nativeCreate(): Long

    external fun nativeDestroy(nativeHandle: Long)

    external fun nativeScanDevices(
        nativeHandle: Long,
        timeoutMs: Int,
    ): Array<OrbBleScanDevice>

    /**
     * Also takes a nullable callback that receives a raw Int event type. It still returns the
     * whole device array.
     */
    external fun nativeScanDevicesRealtime(
        nativeHandle: Long,
        timeoutMs: Int,
        callback: OrbBleNativeScanCallback?,
    ): Array<OrbBleScanDevice>

    /**
     * The units differ: scanTimeSeconds is in seconds, while timeoutMs is in milliseconds.
     */
    external fun nativeScanWifi(
        nativeHandle: Long,
        ssidPrefix: String,
        scanTimeSeconds: Int,
        fragmentSize: Int,
        timeoutMs: Int,
    ): OrbBleWifiScanResponse?

    external fun nativeProvisionWifiBatch(
        deviceAddresses: Array<String>,
        ssid: String,
        password: String,
        scanTimeoutMs: Int,
        connectionLimit: Int,
    ): OrbBleBatchProvisionResponse?

    external fun nativeProvisionWifiBatchWithProgress(
        deviceAddresses: Array<String>,
        ssid: String,
        password: String,
        scanTimeoutMs: Int,
        connectionLimit: Int,
        progressCallback: OrbBleBatchProvisionCallback?,
    ): OrbBleBatchProvisionResponse?

    external fun nativeConnectByName(
        nativeHandle: Long,
        deviceName: String,
        timeoutMs: Int,
    ): Int

    /**
     * Same parameters as nativeConnectByName, with an address in place of a name.
     */
    external fun nativeConnectByAddress(
        nativeHandle: Long,
        deviceAddress: String,
        timeoutMs: Int,
    ): Int

    external fun nativeDisconnect(nativeHandle: Long): Int

    /**
     * Returns an Int, not a Boolean, so callers must read the number themselves.
     */
    external fun nativeIsConnected(nativeHandle: Long): Int

    external fun nativeGetLastError(nativeHandle: Long): String

    /**
     * Takes no handle, unlike nativeGetLastError above, which is read per handle.
     */
    external fun nativeTakeLastOperationStatus(): Int

    external fun nativeGetMtu(nativeHandle: Long): Int

    external fun nativeRead(
        nativeHandle: Long,
        serviceUuid: String,
        characteristicUuid: String,
    ): ByteArray?

    external fun nativeWriteCommand(
        nativeHandle: Long,
        serviceUuid: String,
        characteristicUuid: String,
        payload: ByteArray,
    ): Int

    external fun nativeWriteRequest(
        nativeHandle: Long,
        serviceUuid: String,
        characteristicUuid: String,
        payload: ByteArray,
    ): Int

    external fun nativeConfigureWifi(
        nativeHandle: Long,
        ssid: String,
        password: String,
        timeoutMs: Int,
    ): OrbBleWifiConfigResponse?

    external fun nativeRequestIp(
        nativeHandle: Long,
        timeoutMs: Int,
    ): OrbBleIpResponse?

    external fun nativeSyncWristBluetoothNames(
        nativeHandle: Long,
        deviceNames: Array<String>,
    ): Int

    external fun nativeEnableDiagnostics(
        logFilePath: String,
        enableTrace: Boolean,
    )

    /**
     * Contiguous codes 0 to 11. A new code needs its own branch in statusName, or it shows as
     * UNKNOWN(n).
     */
    const val STATUS_OK = 0
    const val STATUS_INVALID_ARGUMENT = 1
    const val STATUS_ADAPTER_NOT_FOUND = 2
    const val STATUS_DEVICE_NOT_FOUND = 3
    const val STATUS_NOT_CONNECTED = 4
    const val STATUS_BUFFER_TOO_SMALL = 5
    const val STATUS_BLUETOOTH_UNAVAILABLE = 6
    const val STATUS_OPERATION_FAILED = 7
    const val STATUS_TIMEOUT = 8
    const val STATUS_PROTOCOL_ERROR = 9
    const val STATUS_REMOTE_ERROR = 10
    const val STATUS_NOT_CONFIGURED = 11

    const val SCAN_EVENT_FOUND = 0

    /**
     * A separate range from the STATUS_ codes, so statusName does not label these. For example, 1
     * here would read as INVALID_ARGUMENT.
     */
    const val IP_RESULT_SUCCESS = 0
    const val IP_RESULT_NOT_CONFIGURED = 1
    const val IP_RESULT_CONFIGURING = 2
    const val IP_RESULT_CONFIGURE_FAILED = 3
}
