/* Stand-in for the EGO camera's BLE library OrbBleJni (OrbBleNative's calls): a simulated device side, not the vendor's code. */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

/* Status codes as OrbBleNative's STATUS_* define them. */
enum {
    STATUS_OK = 0,
    STATUS_INVALID_ARGUMENT = 1,
    STATUS_DEVICE_NOT_FOUND = 3,
    STATUS_NOT_CONNECTED = 4,
    STATUS_BUFFER_TOO_SMALL = 5,
    STATUS_OPERATION_FAILED = 7,
};
static const char *const STATUS_NAMES[] = {
    "OK", "INVALID_ARGUMENT", "ADAPTER_NOT_FOUND", "DEVICE_NOT_FOUND", "NOT_CONNECTED", "BUFFER_TOO_SMALL",
    "BLUETOOTH_UNAVAILABLE", "OPERATION_FAILED", "TIMEOUT", "PROTOCOL_ERROR", "REMOTE_ERROR", "NOT_CONFIGURED",
};

/* IP_RESULT_* of OrbBleNative. */
enum { IP_RESULT_SUCCESS = 0, IP_RESULT_NOT_CONFIGURED = 1 };

/* Batch provisioning: a device's state is the last step it reached; -1 in wifiResult/ipResult: step not reached. */
enum { BATCH_STATE_NOT_FOUND = 0, BATCH_STATE_CONNECTED = 1, BATCH_STATE_CONFIGURED = 2, BATCH_STATE_ADDRESS = 3 };

/* GATT characteristics the simulated camera fills itself (the Bluetooth base UUID with 16-bit ids). */
#define EGO_SERVICE_UUID "0000ff00-0000-1000-8000-00805f9b34fb"
#define WIFI_CREDENTIALS_UUID "0000ff01-0000-1000-8000-00805f9b34fb" /* "<ssid>\n<password>" last configured */
#define WRIST_NAMES_UUID "0000ff02-0000-1000-8000-00805f9b34fb"      /* synced wrist names, one per line */

#define CAMERA_IP_PROPERTY "ego.camera.ip"
#define CAMERA_IP_DEFAULT "192.0.2.10" /* a documentation address: the app refuses loopback, and no socket is opened */
#define DEFAULT_MTU 23
#define NEGOTIATED_MTU 247
#define MAX_ATTRIBUTE_BYTES 512

struct characteristic {
    char *service;
    char *uuid;
    unsigned char *data;
    size_t length;
    struct characteristic *next;
};

struct device {
    const char *name;
    const char *address;
    int rssi;
    int configured;
    char *ssid;
    struct characteristic *characteristics;
};

/* One handle of OrbBleClient: the device it is connected to, if any, and its last error. */
struct session {
    struct device *device;
    int mtu;
    char error[512];
};

static struct device devices[] = {
    {"EGO_5A01", "C0:FF:EE:5A:01:01", -52, 0, NULL, NULL},
    {"EGOPRO-5A02", "C0:FF:EE:5A:02:02", -67, 0, NULL, NULL},
};
#define DEVICE_COUNT ((int) (sizeof devices / sizeof devices[0]))

/* Networks the cameras see in a Wi-Fi scan. */
static const char *const networks[] = {"FieldOffice", "FieldOffice-5G", "EGO-Hotspot", "Warehouse Guest"};
#define NETWORK_COUNT ((int) (sizeof networks / sizeof networks[0]))

static pthread_mutex_t state_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static int last_status = STATUS_OK;
static unsigned scan_count;
static FILE *log_file;
static int log_trace;

static const char *status_name(int status) {
    return status >= 0 && status < (int) (sizeof STATUS_NAMES / sizeof STATUS_NAMES[0]) ? STATUS_NAMES[status] : "UNKNOWN";
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Appends one line to the diagnostics file; trace lines only when trace was enabled. */
static void diag(int trace_only, const char *fmt, ...) {
    pthread_mutex_lock(&log_lock);
    if (log_file != NULL && (!trace_only || log_trace)) {
        struct timespec ts;
        struct tm tm;
        char stamp[32];
        clock_gettime(CLOCK_REALTIME, &ts);
        localtime_r(&ts.tv_sec, &tm);
        strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", &tm);
        fprintf(log_file, "%s.%03ld %s", stamp, ts.tv_nsec / 1000000, trace_only ? "trace " : "");
        va_list args;
        va_start(args, fmt);
        vfprintf(log_file, fmt, args);
        va_end(args);
        fputc('\n', log_file);
        fflush(log_file);
    }
    pthread_mutex_unlock(&log_lock);
}

static void diag_bytes(const char *what, const unsigned char *data, size_t length) {
    char hex[2 * MAX_ATTRIBUTE_BYTES + 1];
    size_t i;
    for (i = 0; i < length && i < MAX_ATTRIBUTE_BYTES; i++) sprintf(hex + 2 * i, "%02x", data[i]);
    hex[2 * i] = '\0';
    diag(1, "%s %zu bytes: %s", what, length, hex);
}

/* Ends an operation: records the status, the handle's last error (cleared on success) and a log line. */
static int finish(struct session *session, const char *op, int status, const char *fmt, ...) {
    char message[512];
    va_list args;
    va_start(args, fmt);
    vsnprintf(message, sizeof message, fmt, args);
    va_end(args);
    last_status = status;
    if (session != NULL) snprintf(session->error, sizeof session->error, "%s", status == STATUS_OK ? "" : message);
    diag(0, "%s: %s%s%s", op, status_name(status), message[0] ? " " : "", message);
    return status;
}

/* A Java string as standard UTF-8 (malloc'd, NUL-terminated). */
static char *utf8(JNIEnv *env, jstring value) {
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, value, getBytes, charset);
    jsize length = (*env)->GetArrayLength(env, bytes);
    char *result = malloc((size_t) length + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) result);
    result[length] = '\0';
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, stringClass);
    return result;
}

/* A Java string from standard UTF-8. */
static jstring jstr(JNIEnv *env, const char *value) {
    size_t length = strlen(value);
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) length);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) length, (const jbyte *) value);
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jstring result = (jstring) (*env)->NewObject(env, stringClass, init, bytes, charset);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, stringClass);
    (*env)->DeleteLocalRef(env, bytes);
    return result;
}

static char *camera_ip(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, CAMERA_IP_PROPERTY);
    jstring fallback = (*env)->NewStringUTF(env, CAMERA_IP_DEFAULT);
    jstring ip = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key, fallback);
    char *result = utf8(env, ip);
    (*env)->DeleteLocalRef(env, ip);
    (*env)->DeleteLocalRef(env, fallback);
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, system);
    return result;
}

static jobject new_list(JNIEnv *env) {
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    return (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
}

static void list_add(JNIEnv *env, jobject list, jobject item) {
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z"), item);
    (*env)->DeleteLocalRef(env, listClass);
    (*env)->DeleteLocalRef(env, item);
}

static struct device *device_by_address(const char *address) {
    for (int i = 0; i < DEVICE_COUNT; i++) {
        if (strcasecmp(devices[i].address, address) == 0) return &devices[i];
    }
    return NULL;
}

static struct device *device_by_name(const char *name) {
    for (int i = 0; i < DEVICE_COUNT; i++) {
        if (strcmp(devices[i].name, name) == 0) return &devices[i];
    }
    return NULL;
}

static struct characteristic *find_characteristic(struct device *device, const char *service, const char *uuid) {
    for (struct characteristic *c = device->characteristics; c != NULL; c = c->next) {
        if (strcasecmp(c->service, service) == 0 && strcasecmp(c->uuid, uuid) == 0) return c;
    }
    return NULL;
}

static void store_characteristic(struct device *device, const char *service, const char *uuid, const void *data, size_t length) {
    struct characteristic *c = find_characteristic(device, service, uuid);
    if (c == NULL) {
        c = calloc(1, sizeof *c);
        c->service = strdup(service);
        c->uuid = strdup(uuid);
        c->next = device->characteristics;
        device->characteristics = c;
    }
    free(c->data);
    c->data = malloc(length > 0 ? length : 1);
    memcpy(c->data, data, length);
    c->length = length;
}

/* The camera keeps the credentials; its Wi-Fi characteristic shows them. */
static void configure_device(struct device *device, const char *ssid, const char *password) {
    free(device->ssid);
    device->ssid = strdup(ssid);
    device->configured = 1;
    size_t length = strlen(ssid) + 1 + strlen(password);
    char *credentials = malloc(length + 1);
    sprintf(credentials, "%s\n%s", ssid, password);
    store_characteristic(device, EGO_SERVICE_UUID, WIFI_CREDENTIALS_UUID, credentials, length);
    free(credentials);
}

static struct session *session_of(jlong handle) {
    return (struct session *) (intptr_t) handle;
}

static jobject scan_device(JNIEnv *env, const struct device *device, int rssi) {
    jclass deviceClass = (*env)->FindClass(env, "com/valrilio/orbble/OrbBleScanDevice");
    jmethodID init = (*env)->GetMethodID(env, deviceClass, "<init>", "(Ljava/lang/String;Ljava/lang/String;IZ)V");
    jstring name = jstr(env, device->name);
    jstring address = jstr(env, device->address);
    jobject result = (*env)->NewObject(env, deviceClass, init, name, address, rssi, JNI_TRUE);
    (*env)->DeleteLocalRef(env, address);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, deviceClass);
    return result;
}

JNIEXPORT jint JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeInitialize(JNIEnv *env, jobject self) {
    return STATUS_OK;
}

JNIEXPORT jlong JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeCreate(JNIEnv *env, jobject self) {
    struct session *session = calloc(1, sizeof *session);
    session->mtu = DEFAULT_MTU;
    diag(0, "create: handle %p", (void *) session);
    return (jlong) (intptr_t) session;
}

JNIEXPORT void JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    struct session *session = session_of(handle);
    pthread_mutex_lock(&state_lock);
    if (session->device != NULL) diag(0, "destroy: disconnected from %s", session->device->address);
    pthread_mutex_unlock(&state_lock);
    diag(0, "destroy: handle %p", (void *) session);
    free(session);
}

/* Both cameras advertise; each scan moves their signal a little. With a callback, each is FOUND, then UPDATED closer. */
static jobjectArray scan(JNIEnv *env, jlong handle, jint timeoutMs, jobject callback) {
    struct session *session = session_of(handle);
    int rssi[DEVICE_COUNT];
    pthread_mutex_lock(&state_lock);
    scan_count++;
    for (int i = 0; i < DEVICE_COUNT; i++) rssi[i] = devices[i].rssi - (int) (scan_count % 4);
    finish(session, callback != NULL ? "scan-realtime" : "scan", STATUS_OK, "%d devices within %d ms", DEVICE_COUNT, timeoutMs);
    pthread_mutex_unlock(&state_lock);
    jclass deviceClass = (*env)->FindClass(env, "com/valrilio/orbble/OrbBleScanDevice");
    jobjectArray result = (*env)->NewObjectArray(env, DEVICE_COUNT, deviceClass, NULL);
    jmethodID onScanResult = NULL;
    if (callback != NULL) {
        jclass callbackClass = (*env)->FindClass(env, "com/valrilio/orbble/OrbBleNativeScanCallback");
        onScanResult = (*env)->GetMethodID(env, callbackClass, "onScanResult", "(Lcom/valrilio/orbble/OrbBleScanDevice;I)V");
        for (int i = 0; i < DEVICE_COUNT; i++) {
            diag(1, "scan event FOUND %s %s rssi=%d", devices[i].name, devices[i].address, rssi[i]);
            jobject device = scan_device(env, &devices[i], rssi[i]);
            (*env)->CallVoidMethod(env, callback, onScanResult, device, 0);
            if ((*env)->ExceptionCheck(env)) return NULL;
            (*env)->DeleteLocalRef(env, device);
        }
    }
    for (int i = 0; i < DEVICE_COUNT; i++) {
        int updated = callback != NULL ? rssi[i] + 3 : rssi[i];
        jobject device = scan_device(env, &devices[i], updated);
        if (callback != NULL) {
            diag(1, "scan event UPDATED %s %s rssi=%d", devices[i].name, devices[i].address, updated);
            (*env)->CallVoidMethod(env, callback, onScanResult, device, 1);
            if ((*env)->ExceptionCheck(env)) return NULL;
        }
        (*env)->SetObjectArrayElement(env, result, i, device);
        (*env)->DeleteLocalRef(env, device);
    }
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeScanDevices(JNIEnv *env, jobject self, jlong handle, jint timeoutMs) {
    return scan(env, handle, timeoutMs, NULL);
}

JNIEXPORT jobjectArray JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeScanDevicesRealtime(JNIEnv *env, jobject self, jlong handle, jint timeoutMs, jobject callback) {
    return scan(env, handle, timeoutMs, callback);
}

static jint connect_device(JNIEnv *env, jlong handle, jstring key, jint timeoutMs, int byName) {
    struct session *session = session_of(handle);
    const char *op = byName ? "connect-by-name" : "connect-by-address";
    char *value = utf8(env, key);
    int status;
    pthread_mutex_lock(&state_lock);
    if (value[0] == '\0') {
        status = finish(session, op, STATUS_INVALID_ARGUMENT, byName ? "Device name is empty." : "Device address is empty.");
    } else {
        struct device *device = byName ? device_by_name(value) : device_by_address(value);
        if (device == NULL) {
            status = finish(session, op, STATUS_DEVICE_NOT_FOUND, "No BLE device %s %s was found within %d ms.",
                    byName ? "named" : "with address", value, timeoutMs);
        } else {
            session->device = device;
            session->mtu = NEGOTIATED_MTU;
            status = finish(session, op, STATUS_OK, "connected to %s (%s), MTU %d", device->name, device->address, session->mtu);
        }
    }
    pthread_mutex_unlock(&state_lock);
    free(value);
    return status;
}

JNIEXPORT jint JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeConnectByName(JNIEnv *env, jobject self, jlong handle, jstring deviceName, jint timeoutMs) {
    return connect_device(env, handle, deviceName, timeoutMs, 1);
}

JNIEXPORT jint JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeConnectByAddress(JNIEnv *env, jobject self, jlong handle, jstring deviceAddress, jint timeoutMs) {
    return connect_device(env, handle, deviceAddress, timeoutMs, 0);
}

JNIEXPORT jint JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeDisconnect(JNIEnv *env, jobject self, jlong handle) {
    struct session *session = session_of(handle);
    int status;
    pthread_mutex_lock(&state_lock);
    if (session->device == NULL) {
        status = finish(session, "disconnect", STATUS_NOT_CONNECTED, "Not connected to a BLE device.");
    } else {
        status = finish(session, "disconnect", STATUS_OK, "from %s", session->device->address);
        session->device = NULL;
        session->mtu = DEFAULT_MTU;
    }
    pthread_mutex_unlock(&state_lock);
    return status;
}

JNIEXPORT jint JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeIsConnected(JNIEnv *env, jobject self, jlong handle) {
    return session_of(handle)->device != NULL ? 1 : 0;
}

JNIEXPORT jstring JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeGetLastError(JNIEnv *env, jobject self, jlong handle) {
    return jstr(env, session_of(handle)->error);
}

JNIEXPORT jint JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeTakeLastOperationStatus(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&state_lock);
    int status = last_status;
    last_status = STATUS_OK;
    pthread_mutex_unlock(&state_lock);
    return status;
}

JNIEXPORT jint JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeGetMtu(JNIEnv *env, jobject self, jlong handle) {
    struct session *session = session_of(handle);
    int mtu = 0;
    pthread_mutex_lock(&state_lock);
    if (session->device == NULL) {
        finish(session, "mtu", STATUS_NOT_CONNECTED, "Not connected to a BLE device.");
    } else {
        mtu = session->mtu;
        finish(session, "mtu", STATUS_OK, "%d", mtu);
    }
    pthread_mutex_unlock(&state_lock);
    return mtu;
}

JNIEXPORT jbyteArray JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeRead(JNIEnv *env, jobject self, jlong handle, jstring serviceUuid, jstring characteristicUuid) {
    struct session *session = session_of(handle);
    char *service = utf8(env, serviceUuid);
    char *uuid = utf8(env, characteristicUuid);
    unsigned char *data = NULL;
    size_t length = 0;
    int status;
    pthread_mutex_lock(&state_lock);
    if (session->device == NULL) {
        status = finish(session, "read", STATUS_NOT_CONNECTED, "Not connected to a BLE device.");
    } else if (service[0] == '\0' || uuid[0] == '\0') {
        status = finish(session, "read", STATUS_INVALID_ARGUMENT, "Service and characteristic UUIDs are required.");
    } else {
        struct characteristic *c = find_characteristic(session->device, service, uuid);
        if (c == NULL) {
            status = finish(session, "read", STATUS_OPERATION_FAILED, "Characteristic %s of service %s was not found.", uuid, service);
        } else {
            length = c->length;
            data = malloc(length > 0 ? length : 1);
            memcpy(data, c->data, length);
            status = finish(session, "read", STATUS_OK, "%s/%s: %zu bytes", service, uuid, length);
            diag_bytes("read", data, length);
        }
    }
    pthread_mutex_unlock(&state_lock);
    jbyteArray result = NULL;
    if (status == STATUS_OK) {
        result = (*env)->NewByteArray(env, (jsize) length);
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) length, (const jbyte *) data);
    }
    free(data);
    free(service);
    free(uuid);
    return result;
}

/* A write command (no response) fits one packet of MTU - 3 bytes; a write request goes up to an attribute's 512. */
static jint write_characteristic(JNIEnv *env, jlong handle, jstring serviceUuid, jstring characteristicUuid, jbyteArray payload, int request) {
    struct session *session = session_of(handle);
    const char *op = request ? "write-request" : "write-command";
    char *service = utf8(env, serviceUuid);
    char *uuid = utf8(env, characteristicUuid);
    jsize length = (*env)->GetArrayLength(env, payload);
    unsigned char *data = malloc(length > 0 ? (size_t) length : 1);
    (*env)->GetByteArrayRegion(env, payload, 0, length, (jbyte *) data);
    int status;
    pthread_mutex_lock(&state_lock);
    int limit = request ? MAX_ATTRIBUTE_BYTES : session->mtu - 3;
    if (session->device == NULL) {
        status = finish(session, op, STATUS_NOT_CONNECTED, "Not connected to a BLE device.");
    } else if (service[0] == '\0' || uuid[0] == '\0') {
        status = finish(session, op, STATUS_INVALID_ARGUMENT, "Service and characteristic UUIDs are required.");
    } else if (length > limit) {
        status = finish(session, op, STATUS_BUFFER_TOO_SMALL, "Payload of %d bytes exceeds %d bytes.", (int) length, limit);
    } else {
        store_characteristic(session->device, service, uuid, data, (size_t) length);
        status = finish(session, op, STATUS_OK, "%s/%s: %d bytes", service, uuid, (int) length);
        diag_bytes(op, data, (size_t) length);
    }
    pthread_mutex_unlock(&state_lock);
    free(data);
    free(service);
    free(uuid);
    return status;
}

JNIEXPORT jint JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeWriteCommand(JNIEnv *env, jobject self, jlong handle, jstring serviceUuid, jstring characteristicUuid, jbyteArray payload) {
    return write_characteristic(env, handle, serviceUuid, characteristicUuid, payload, 0);
}

JNIEXPORT jint JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeWriteRequest(JNIEnv *env, jobject self, jlong handle, jstring serviceUuid, jstring characteristicUuid, jbyteArray payload) {
    return write_characteristic(env, handle, serviceUuid, characteristicUuid, payload, 1);
}

JNIEXPORT jobject JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeScanWifi(JNIEnv *env, jobject self, jlong handle, jstring ssidPrefix, jint scanTimeSeconds, jint fragmentSize, jint timeoutMs) {
    struct session *session = session_of(handle);
    char *prefix = utf8(env, ssidPrefix);
    int found[NETWORK_COUNT];
    int count = 0;
    int status;
    pthread_mutex_lock(&state_lock);
    if (session->device == NULL) {
        status = finish(session, "scan-wifi", STATUS_NOT_CONNECTED, "Not connected to a BLE device.");
    } else {
        for (int i = 0; i < NETWORK_COUNT; i++) {
            if (strncmp(networks[i], prefix, strlen(prefix)) == 0) found[count++] = i;
        }
        status = finish(session, "scan-wifi", STATUS_OK, "%d networks (prefix \"%s\", %d s, fragments of %d bytes, timeout %d ms)",
                count, prefix, scanTimeSeconds, fragmentSize, timeoutMs);
    }
    pthread_mutex_unlock(&state_lock);
    free(prefix);
    jobject results = new_list(env);
    jclass networkClass = (*env)->FindClass(env, "com/valrilio/orbble/OrbBleWifiScanResult");
    jmethodID networkInit = (*env)->GetMethodID(env, networkClass, "<init>", "(Ljava/lang/String;)V");
    for (int i = 0; i < count; i++) {
        list_add(env, results, (*env)->NewObject(env, networkClass, networkInit, jstr(env, networks[found[i]])));
    }
    jclass responseClass = (*env)->FindClass(env, "com/valrilio/orbble/OrbBleWifiScanResponse");
    jmethodID init = (*env)->GetMethodID(env, responseClass, "<init>", "(ILjava/util/List;ILjava/lang/String;)V");
    return (*env)->NewObject(env, responseClass, init, status, results, 0, jstr(env, session->error));
}

JNIEXPORT jobject JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeConfigureWifi(JNIEnv *env, jobject self, jlong handle, jstring ssid, jstring password, jint timeoutMs) {
    struct session *session = session_of(handle);
    char *name = utf8(env, ssid);
    char *secret = utf8(env, password);
    int status;
    pthread_mutex_lock(&state_lock);
    if (session->device == NULL) {
        status = finish(session, "configure-wifi", STATUS_NOT_CONNECTED, "Not connected to a BLE device.");
    } else if (name[0] == '\0') {
        status = finish(session, "configure-wifi", STATUS_INVALID_ARGUMENT, "SSID is empty.");
    } else {
        configure_device(session->device, name, secret);
        status = finish(session, "configure-wifi", STATUS_OK, "%s: ssid \"%s\", password of %zu bytes", session->device->address, name, strlen(secret));
    }
    pthread_mutex_unlock(&state_lock);
    free(name);
    free(secret);
    if (status != STATUS_OK) return NULL;
    jclass responseClass = (*env)->FindClass(env, "com/valrilio/orbble/OrbBleWifiConfigResponse");
    jmethodID init = (*env)->GetMethodID(env, responseClass, "<init>", "(ILjava/lang/String;)V");
    return (*env)->NewObject(env, responseClass, init, 0, jstr(env, "Wi-Fi credentials saved."));
}

/* The camera answers its address (the camera SDK stand-in's, system property ego.camera.ip) once Wi-Fi is configured. */
JNIEXPORT jobject JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeRequestIp(JNIEnv *env, jobject self, jlong handle, jint timeoutMs) {
    struct session *session = session_of(handle);
    char *ip = camera_ip(env);
    char reason[160] = "";
    int result = IP_RESULT_NOT_CONFIGURED;
    int status;
    pthread_mutex_lock(&state_lock);
    if (session->device == NULL) {
        status = finish(session, "request-ip", STATUS_NOT_CONNECTED, "Not connected to a BLE device.");
    } else if (!session->device->configured) {
        snprintf(reason, sizeof reason, "Wi-Fi is not configured.");
        ip[0] = '\0';
        status = finish(session, "request-ip", STATUS_OK, "%s: %s", session->device->address, reason);
    } else {
        result = IP_RESULT_SUCCESS;
        snprintf(reason, sizeof reason, "Connected to %s.", session->device->ssid);
        status = finish(session, "request-ip", STATUS_OK, "%s: %s", session->device->address, ip);
    }
    pthread_mutex_unlock(&state_lock);
    jobject response = NULL;
    if (status == STATUS_OK) {
        jclass responseClass = (*env)->FindClass(env, "com/valrilio/orbble/OrbBleIpResponse");
        jmethodID init = (*env)->GetMethodID(env, responseClass, "<init>", "(ILjava/lang/String;Ljava/lang/String;)V");
        response = (*env)->NewObject(env, responseClass, init, result, jstr(env, ip), jstr(env, reason));
    }
    free(ip);
    return response;
}

JNIEXPORT jint JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeSyncWristBluetoothNames(JNIEnv *env, jobject self, jlong handle, jobjectArray deviceNames) {
    struct session *session = session_of(handle);
    jsize count = (*env)->GetArrayLength(env, deviceNames);
    size_t length = 0;
    char **names = malloc(sizeof(char *) * (count > 0 ? (size_t) count : 1));
    for (jsize i = 0; i < count; i++) {
        names[i] = utf8(env, (jstring) (*env)->GetObjectArrayElement(env, deviceNames, i));
        length += strlen(names[i]) + 1;
    }
    char *joined = calloc(1, length + 1);
    for (jsize i = 0; i < count; i++) {
        if (i > 0) strcat(joined, "\n");
        strcat(joined, names[i]);
        free(names[i]);
    }
    free(names);
    int status;
    pthread_mutex_lock(&state_lock);
    if (session->device == NULL) {
        status = finish(session, "sync-wrist-names", STATUS_NOT_CONNECTED, "Not connected to a BLE device.");
    } else {
        store_characteristic(session->device, EGO_SERVICE_UUID, WRIST_NAMES_UUID, joined, strlen(joined));
        status = finish(session, "sync-wrist-names", STATUS_OK, "%s: %d names", session->device->address, (int) count);
    }
    pthread_mutex_unlock(&state_lock);
    free(joined);
    return status;
}

/* Provisions the cameras one after another (so any connection limit holds): find, connect, configure, read the address. */
static jobject provision(JNIEnv *env, jobjectArray deviceAddresses, jstring ssid, jstring password, jint scanTimeoutMs, jint connectionLimit, jobject callback) {
    jclass responseClass = (*env)->FindClass(env, "com/valrilio/orbble/OrbBleBatchProvisionResponse");
    jmethodID responseInit = (*env)->GetMethodID(env, responseClass, "<init>", "(ILjava/util/List;Ljava/lang/String;)V");
    jclass resultClass = (*env)->FindClass(env, "com/valrilio/orbble/OrbBleBatchProvisionResult");
    jmethodID resultInit = (*env)->GetMethodID(env, resultClass, "<init>", "(ILjava/lang/String;Ljava/lang/String;IIILjava/lang/String;JJJJJILjava/lang/String;)V");
    jmethodID onProgress = NULL;
    if (callback != NULL) {
        jclass callbackClass = (*env)->FindClass(env, "com/valrilio/orbble/OrbBleBatchProvisionCallback");
        onProgress = (*env)->GetMethodID(env, callbackClass, "onProgress", "(Lcom/valrilio/orbble/OrbBleBatchProvisionResult;)V");
    }
    jobject results = new_list(env);
    jsize count = (*env)->GetArrayLength(env, deviceAddresses);
    char *name = utf8(env, ssid);
    char *secret = utf8(env, password);
    char message[160] = "";
    int status;
    diag(0, "provision-batch: %d devices, ssid \"%s\", scan timeout %d ms, connection limit %d", (int) count, name, scanTimeoutMs, connectionLimit);
    if (count == 0 || name[0] == '\0') {
        snprintf(message, sizeof message, "%s", count == 0 ? "No device addresses were given." : "SSID is empty.");
        status = STATUS_INVALID_ARGUMENT;
    } else {
        char *ip = camera_ip(env);
        long long start = now_ms();
        int failed = 0;
        for (jsize i = 0; i < count; i++) {
            (*env)->PushLocalFrame(env, 32);
            char *address = utf8(env, (jstring) (*env)->GetObjectArrayElement(env, deviceAddresses, i));
            long long begun = now_ms();
            long long connectMs = 0, configureMs = 0, ipMs = 0;
            int state = BATCH_STATE_NOT_FOUND, deviceStatus, wifiResult = -1, ipResult = -1;
            const char *deviceName = "";
            const char *deviceIp = "";
            char reason[200];
            pthread_mutex_lock(&state_lock);
            struct device *device = address[0] != '\0' ? device_by_address(address) : NULL;
            if (device == NULL) {
                deviceStatus = STATUS_DEVICE_NOT_FOUND;
                snprintf(reason, sizeof reason, "No BLE device with address %s was found within %d ms.", address, scanTimeoutMs);
                failed++;
            } else {
                long long step = now_ms();
                deviceName = device->name;
                state = BATCH_STATE_CONNECTED;
                connectMs = now_ms() - step;
                step = now_ms();
                configure_device(device, name, secret);
                wifiResult = 0;
                state = BATCH_STATE_CONFIGURED;
                configureMs = now_ms() - step;
                step = now_ms();
                deviceIp = ip;
                ipResult = IP_RESULT_SUCCESS;
                state = BATCH_STATE_ADDRESS;
                ipMs = now_ms() - step;
                deviceStatus = STATUS_OK;
                snprintf(reason, sizeof reason, "Connected to %s.", name);
            }
            pthread_mutex_unlock(&state_lock);
            long long total = now_ms() - start;
            diag(0, "provision-batch: #%d %s %s: %s %s", (int) i, address, deviceName, status_name(deviceStatus), reason);
            diag(1, "provision-batch: #%d state=%d wifi=%d ip=%d %s queue=%lld connect=%lld configure=%lld ip=%lld total=%lld ms",
                    (int) i, state, wifiResult, ipResult, deviceIp, begun - start, connectMs, configureMs, ipMs, total);
            jobject result = (*env)->NewObject(env, resultClass, resultInit, (jint) i, jstr(env, deviceName), jstr(env, address),
                    state, deviceStatus, wifiResult, jstr(env, reason), (jlong) (begun - start), (jlong) connectMs,
                    (jlong) configureMs, (jlong) ipMs, (jlong) total, ipResult, jstr(env, deviceIp));
            free(address);
            result = (*env)->PopLocalFrame(env, result);
            if (callback != NULL) {
                (*env)->CallVoidMethod(env, callback, onProgress, result);
                if ((*env)->ExceptionCheck(env)) {
                    free(ip);
                    free(name);
                    free(secret);
                    return NULL;
                }
            }
            list_add(env, results, result);
        }
        free(ip);
        status = failed == 0 ? STATUS_OK : STATUS_OPERATION_FAILED;
        if (failed > 0) snprintf(message, sizeof message, "%d of %d devices failed to provision.", failed, (int) count);
    }
    pthread_mutex_lock(&state_lock);
    finish(NULL, "provision-batch", status, "%s", message);
    pthread_mutex_unlock(&state_lock);
    free(name);
    free(secret);
    return (*env)->NewObject(env, responseClass, responseInit, status, results, jstr(env, message));
}

JNIEXPORT jobject JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeProvisionWifiBatch(JNIEnv *env, jobject self, jobjectArray deviceAddresses, jstring ssid, jstring password, jint scanTimeoutMs, jint connectionLimit) {
    return provision(env, deviceAddresses, ssid, password, scanTimeoutMs, connectionLimit, NULL);
}

JNIEXPORT jobject JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeProvisionWifiBatchWithProgress(JNIEnv *env, jobject self, jobjectArray deviceAddresses, jstring ssid, jstring password, jint scanTimeoutMs, jint connectionLimit, jobject progressCallback) {
    return provision(env, deviceAddresses, ssid, password, scanTimeoutMs, connectionLimit, progressCallback);
}

/* Appends a line per operation to logFilePath (trace adds scan events, payload bytes and batch timings); an empty path stops it. */
JNIEXPORT void JNICALL Java_com_valrilio_orbble_OrbBleNative_nativeEnableDiagnostics(JNIEnv *env, jobject self, jstring logFilePath, jboolean enableTrace) {
    char *path = utf8(env, logFilePath);
    pthread_mutex_lock(&log_lock);
    if (log_file != NULL) fclose(log_file);
    log_file = path[0] != '\0' ? fopen(path, "a") : NULL;
    log_trace = enableTrace == JNI_TRUE;
    pthread_mutex_unlock(&log_lock);
    diag(0, "diagnostics: enabled, trace %s", log_trace ? "on" : "off");
    free(path);
}
