/*
 * Drives the BLE client through the camera provisioning flow, realtime scanning, batch
 * provisioning, failure reporting and the runtime permission helper. Each test builds its own
 * client and checks results by status, where 0 means success, while the client separately keeps
 * the last error message for getLastError. Calls on one client depend on order: Wi-Fi
 * configuration and the IP request follow a connect, and closing changes what later calls return.
 * Two tests change process-wide state (the ego.camera.ip system property and
 * Build.VERSION.SDK_INT) and put back the earlier values in finally blocks, so other tests still
 * see the originals.
 */
package com.valrilio.orbble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The bundled BLE client (job 28), called directly on the BLE stand-in (stubs/orbble). */
@RunWith(RobolectricTestRunner.class)
public class OrbBleClientTest {
    /**
     * Both UUIDs are 16-bit values placed in the Bluetooth base UUID; NOTE is the characteristic
     * under EGO_SERVICE that the first test writes and reads back.
     */
    private static final String EGO_SERVICE = "0000ff00-0000-1000-8000-00805f9b34fb";
    private static final String NOTE = "0000ff7e-0000-1000-8000-00805f9b34fb";
    /**
     * The realtime scan must report these two addresses in this order, and FIRST is the device
     * named EGO_5A01 during batch provisioning.
     */
    private static final String FIRST = "C0:FF:EE:5A:01:01";
    private static final String SECOND = "C0:FF:EE:5A:02:02";

    @Test
    public void provisioningSequenceReadsTheCameraAddress() {
        // try-with-resources closes the client even when an assertion fails partway through the
        // sequence.
        try (OrbBleClient client = new OrbBleClient()) {
            OrbBleScanResult scan = client.scanDevices(3000);
            assertEquals(0, scan.getStatus());

            // isConnected returns a Boolean, so the check is against TRUE rather than a primitive;
            // after close it gives null.
            assertEquals(0, client.connectByName("EGO_5A01", 2000).getStatus());
            assertEquals(Boolean.TRUE, client.isConnected());

            assertEquals(0, client.scanWifi("FieldOffice", 2, 64, 0).getStatus());

            // The call status and the device's response result are separate fields, so both are
            // checked.
            OrbBleWifiConfigResult configured = client.configureWifi("FieldOffice", "s3cret pass", 10_000);
            assertEquals(0, configured.getStatus());
            assertEquals(0, configured.getResponse().getResult());
            // The helper sets the address the camera reports, so the returned IP must equal the
            // one passed in.
            OrbBleIpResult ip = requestIp(client, "198.51.100.23");
            assertEquals(0, ip.getStatus());
            assertEquals(OrbBleNative.IP_RESULT_SUCCESS, ip.getResponse().getResult());
            assertEquals("198.51.100.23", ip.getResponse().getIp());

            // A read gives the characteristic's bytes.
            assertEquals(0, client.writeRequest(EGO_SERVICE, NOTE, "a note".getBytes(StandardCharsets.UTF_8)).getStatus());
            // Round trip: the bytes written with writeRequest come back from read, decoded as
            // UTF-8 by text.
            assertEquals("a note", text(client.read(EGO_SERVICE, NOTE)));
            assertEquals(0, client.writeCommand(EGO_SERVICE, NOTE, new byte[] {1, 2}).getStatus());
            assertEquals(0, client.syncWristBluetoothNames(List.of("WRIST-01", "WRIST-02")).getStatus());
            // An empty last error shows that no step in the sequence recorded a failure.
            assertEquals("", client.getLastError());

            // After a successful disconnect the client is still open, so isConnected gives FALSE
            // rather than null.
            OrbBleOperationResult disconnected = client.disconnect();
            assertEquals(0, disconnected.getStatus());
            assertEquals("", disconnected.getErrorMessage());
            assertEquals(Boolean.FALSE, client.isConnected());
        }
    }

    @Test
    public void realtimeScanAndBatchProvisioningReportThroughCallbacks() {
        // This client is not in try-with-resources because close is called by hand partway
        // through.
        OrbBleClient client = new OrbBleClient();
        List<String> events = new ArrayList<>();
        // Each event is recorded as "TYPE address", so the assertion checks both the order and the
        // content of the callbacks.
        OrbBleScanResult scan = client.scanDevicesRealtime(3000, (device, type) -> events.add(type + " " + device.getDeviceAddress()));
        assertEquals(0, scan.getStatus());
        // Every device is reported FOUND and then UPDATED, giving four events for two devices,
        // while the result lists each device only once.
        assertEquals(List.of("FOUND " + FIRST, "FOUND " + SECOND, "UPDATED " + FIRST, "UPDATED " + SECOND), events);
        assertEquals(2, scan.getDevices().size());

        // Batch provisioning does not use the client's handle, so it still runs after close().
        client.close();
        List<OrbBleBatchProvisionResult> progress = new ArrayList<>();
        // The second address is not one of the scanned devices, so it should fail while FIRST
        // succeeds.
        OrbBleBatchProvisioningResult batch = client.provisionWifiBatchWithProgress(List.of(FIRST, "C0:FF:EE:00:00:09"), "Warehouse Guest", "pw", 3000, 1,
                result -> {
                    progress.add(result);
                    return Unit.INSTANCE;
                });
        // With one success and one failure the batch as a whole is OPERATION_FAILED, and the
        // message counts the failures ("1 of 2").
        assertEquals(OrbBleNative.STATUS_OPERATION_FAILED, batch.getStatus());
        assertEquals("1 of 2 devices failed to provision.", batch.getErrorMessage());
        // The callback received exactly the per-device results that the batch returns, in the same
        // order.
        assertEquals(batch.getResults(), progress);
        assertEquals("EGO_5A01", progress.get(0).getDeviceName());
        assertEquals(OrbBleNative.IP_RESULT_SUCCESS, progress.get(0).getIpResult());
        assertEquals(OrbBleNative.STATUS_DEVICE_NOT_FOUND, progress.get(1).getStatus());

        // The variant without a progress callback, given one known device, succeeds with status 0.
        OrbBleBatchProvisioningResult plain = client.provisionWifiBatch(List.of(SECOND), "Warehouse Guest", "pw", 3000, 0);
        assertEquals(0, plain.getStatus());
        assertEquals(SECOND, plain.getResults().get(0).getDeviceAddress());
        assertEquals(OrbBleNative.IP_RESULT_SUCCESS, plain.getResults().get(0).getIpResult());
    }

    @Test
    public void failuresCarryTheirStatusAndTheDeviceMessage() {
        OrbBleClient client = new OrbBleClient();
        OrbBleOperationResult unknown = client.connectByName("EGO_0000", 2000);
        assertEquals(OrbBleNative.STATUS_DEVICE_NOT_FOUND, unknown.getStatus());
        // The message names both the device and the timeout, so a 2000 ms timeout appears as
        // "within 2000 ms".
        assertEquals("No BLE device named EGO_0000 was found within 2000 ms.", unknown.getErrorMessage());
        // getLastError mirrors the message of the latest failure.
        assertEquals(unknown.getErrorMessage(), client.getLastError());
        // An empty address is refused as INVALID_ARGUMENT before any search, so it does not come
        // back as DEVICE_NOT_FOUND.
        assertEquals(OrbBleNative.STATUS_INVALID_ARGUMENT, client.connectByAddress("", 2000).getStatus());

        // Not connected: an MTU of 0 is a failure carrying the status and the device's message.
        assertEquals(Boolean.FALSE, client.isConnected());
        OrbBleMtuResult mtu = client.getMtu();
        assertEquals(OrbBleNative.STATUS_NOT_CONNECTED, mtu.getStatus());
        assertEquals("Not connected to a BLE device.", mtu.getErrorMessage());

        // A live connection is made first, so close is tested on a connected client.
        assertEquals(0, client.connectByAddress(SECOND, 2000).getStatus());

        // A closed client answers OPERATION_FAILED without reaching the device; a second close is harmless.
        client.close();
        client.close();
        // A closed client gives null from isConnected and an empty last error, which tells it
        // apart from an open but disconnected one.
        assertNull(client.isConnected());
        assertEquals("", client.getLastError());
        OrbBleOperationResult closed = client.connectByAddress(SECOND, 2000);
        assertEquals(OrbBleNative.STATUS_OPERATION_FAILED, closed.getStatus());
        assertEquals("Failed to create native BLE handle.", closed.getErrorMessage());
    }

    @Test
    public void permissionsFollowTheSplitBluetoothPermissions() {
        // These assertions assume the runner's SDK level is Android 12 or later, where Bluetooth
        // scanning uses the split permissions.
        Application app = RuntimeEnvironment.getApplication();
        String[] bluetooth = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        // assertArrayEquals is order-sensitive, so CONNECT must come before SCAN.
        assertArrayEquals(bluetooth, OrbBlePermissions.INSTANCE.requiredRuntimePermissions());
        OrbBlePermissionState denied = OrbBlePermissions.INSTANCE.evaluateScanAvailability(app);
        // List.of spreads the array into a two-element list, so both permissions count as missing
        // while nothing is granted.
        assertEquals(List.of(bluetooth), denied.getMissingPermissions());
        assertFalse(denied.getCanScan());
        assertFalse(OrbBlePermissions.INSTANCE.hasRequiredPermissions(app));

        // Granting SCAN alone leaves only CONNECT missing, which shows that missing permissions
        // are computed one by one.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals(List.of(Manifest.permission.BLUETOOTH_CONNECT), OrbBlePermissions.INSTANCE.missingRuntimePermissions(app));
        shadowOf(app).grantPermissions(bluetooth);
        OrbBlePermissionState granted = OrbBlePermissions.INSTANCE.evaluateScanAvailability(app);
        // From Android 12 on, scanning needs no location service once both Bluetooth permissions
        // are granted.
        assertFalse(granted.getLocationServiceRequired());
        assertTrue(granted.getCanScan());

        // The shadow of a set-up activity records the last permission request, so its request code
        // and permission array can be checked.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OrbBlePermissions.INSTANCE.requestPermissions(activity, 42);
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(bluetooth, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void beforeAndroid12ScanningNeedsFineLocationAndLocationOn() {
        Application app = RuntimeEnvironment.getApplication();
        // setStaticField changes SDK_INT for the whole process, so the original is saved here and
        // put back in finally.
        int sdk = Build.VERSION.SDK_INT;
        // R is API 30, the last level before the split Bluetooth permissions.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, OrbBlePermissions.INSTANCE.requiredRuntimePermissions());
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(location).setLocationEnabled(false);
            // With the permission granted but location off, granted and locationServiceRequired
            // are true and canScan is false.
            OrbBlePermissionState off = OrbBlePermissions.INSTANCE.evaluateScanAvailability(app);
            assertTrue(off.getGranted());
            assertTrue(off.getLocationServiceRequired());
            assertFalse(off.getCanScan());
            shadowOf(location).setLocationEnabled(true);
            assertTrue(OrbBlePermissions.INSTANCE.evaluateScanAvailability(app).getCanScan());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** The camera answers the address its SDK stand-in is reached at (system property ego.camera.ip). */
    private static OrbBleIpResult requestIp(OrbBleClient client, String cameraIp) {
        // The earlier value is kept so finally can put it back, or clear the property when it was
        // unset.
        String before = System.getProperty("ego.camera.ip");
        System.setProperty("ego.camera.ip", cameraIp);
        try {
            return client.requestIp(5000);
        } finally {
            if (before == null) System.clearProperty("ego.camera.ip");
            else System.setProperty("ego.camera.ip", before);
        }
    }

    private static String text(OrbBleReadResult read) {
        // The read must succeed before its bytes are decoded as UTF-8.
        assertEquals(0, read.getStatus());
        return new String(read.getData(), StandardCharsets.UTF_8);
    }
}
