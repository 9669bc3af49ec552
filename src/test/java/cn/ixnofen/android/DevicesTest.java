/*
 * Robolectric tests drive the Devices tab through a Phone helper: the model list and its order,
 * Bluetooth LE Wi-Fi provisioning, connecting by IP with address checks, the connected device's
 * details and disconnect, and live preview decoding. Before each test the phone gets Bluetooth LE,
 * an enabled adapter and the scan, connect and location permissions, and the simulated camera's
 * settings are set as system properties. camera() records each property's earlier value in
 * cameraSettings so the @After method puts it back. Preview tests register a ShadowMediaCodec AVC
 * decoder that records what it is fed, then hand each TextureView a SurfaceTexture to start
 * streaming.
 */
package cn.ixnofen.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.location.LocationManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.selvalix.obsensor.Device;
import com.valrilio.orbble.OrbBleClient;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The Devices tab (jobs 15-19): models, BLE provisioning, connect by IP, the connected device, live preview. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /** The simulated camera's address, as the setting ego.camera.ip gives it to the stand-ins. */
    private static final String CAMERA = "198.51.100.23";
    /**
     * Accessible labels of the model rows: dual and quad are open for phone connection, Vista is
     * not.
     */
    private static final String DUAL = "奥比中光双目 EGO，SELVALIX-EGO-2，已开放";
    private static final String QUAD = "奥比中光四目 EGO，SELVALIX-EGO-4，已开放";
    private static final String VISTA = "Vista 单目记录仪，SELVALIX-VISTA-1，暂未开放";
    /**
     * Earlier values of the system properties changed by camera(), where null means the property
     * was unset.
     */
    private final Map<String, String> cameraSettings = new HashMap<>();

    @Before
    public void phoneWithBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        // Declaring the LE feature and enabling the adapter lets searches run without prompts
        // unless a test undoes it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Set before Device.resetSimulation so the camera address is in place before the
        // simulation is reset.
        camera("ego.camera.ip", CAMERA);
        Device.resetSimulation();
    }

    @After
    public void restoreCameraSettings() {
        // Puts each changed property back, clearing those that were unset before the test.
        cameraSettings.forEach((name, value) -> {
            if (value == null) System.clearProperty(name);
            else System.setProperty(name, value);
        });
    }

    @Test
    public void modelListPutsOpenModelsFirstAndExplainsTheOthers() throws Exception {
        try (Phone phone = signedIn()) {
            // The portal lists its last model, the one the phone cannot connect, first.
            JSONArray models = phone.portal.rows("device_models");
            Object first = models.opt(0);
            models.put(0, models.opt(models.length() - 1));
            models.put(models.length() - 1, first);
            phone.tap("设备");
            View vista = phone.see(VISTA);
            // above compares positions in the phone's view list, so this checks the open-models
            // header comes before the quad row.
            assertTrue(above(phone, phone.see("已开放手机连接"), phone.see(QUAD)));
            assertTrue(above(phone, phone.see(DUAL), phone.see("暂未开放手机连接")));
            assertTrue(above(phone, phone.see("暂未开放手机连接"), vista));
            // With no connection there is no current-device block.
            assertFalse(phone.shows("当前设备"));

            phone.tap(VISTA);
            phone.see("此型号暂不支持手机连接。可独立录制，并通过桌面端上传。");
            phone.tap("知道了");
            phone.tap("设备帮助");
            phone.see("选择已开放的设备型号后连接。负责人可在团队工作台按型号查看当前保管的设备序列号。");
        }
    }

    @Test
    public void bluetoothProvisioningWithThePhonesWifiListReachesConnectByIp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo current = ShadowWifiInfo.newInstance();
        shadowOf(current).setSSID("Site-Van");
        shadowOf(wifi).setConnectionInfo(current);
        shadowOf(wifi).setScanResults(List.of(
                ShadowScanResult.newInstance("FieldOffice", "02:00:00:00:00:01", "[WPA2-PSK]", -48, 2412),
                ShadowScanResult.newInstance("Site-Van", "02:00:00:00:00:02", "[WPA2-PSK]", -52, 2437),
                ShadowScanResult.newInstance("Depot 3", "02:00:00:00:00:03", "[WPA2-PSK]", -70, 5180)));
        // Location on, along with the location permissions from setup, lets the phone read its
        // scan results.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        try (Phone phone = signedIn()) {
            phone.tap("设备");
            phone.tap(DUAL);
            phone.tap("搜索设备");
            // The search lists both simulated cameras; the one tapped next is provisioned.
            phone.see("EGOPRO-5A02");
            phone.tap("EGO_5A01");
            phone.see("设备联网");
            phone.tap("其他网络");
            phone.choose("从手机读取");
            // The camera's own scan first, then the phone's networks (connected one first), no repeats.
            assertEquals(List.of("FieldOffice", "FieldOffice-5G", "EGO-Hotspot", "Warehouse Guest", "Site-Van", "Depot 3"),
                    phone.items());
            phone.choose("Depot 3");
            phone.labelled("密码").setText("depot pass");
            phone.tap("连接");
            phone.see("设备详情");
            phone.see(CAMERA);
            phone.see("SX2E0001024");
        }
        // After the phone is closed, a separate BLE client reads what the app wrote to the camera:
        // the chosen SSID and password joined by a newline.
        try (OrbBleClient camera = new OrbBleClient()) {
            camera.connectByName("EGO_5A01", 2000);
            assertEquals("Depot 3\ndepot pass", new String(camera.read("0000ff00-0000-1000-8000-00805f9b34fb",
                    "0000ff01-0000-1000-8000-00805f9b34fb").getData(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void searchAsksForNearbyDevicesPermissionThenForBluetooth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] nearby = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        // Denied, so the search must ask for both nearby-device permissions.
        shadowOf(app).denyPermissions(nearby);
        BluetoothAdapter bluetooth = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(bluetooth).setEnabled(false);
        try (Phone phone = signedIn()) {
            phone.tap("设备");
            phone.tap(DUAL);
            phone.tap("搜索设备");
            ShadowActivity.PermissionsRequest asked = shadowOf(phone.activity).getLastRequestedPermission();
            assertArrayEquals(nearby, asked.requestedPermissions);
            // The person allows it; Bluetooth is off, so the app asks to switch it on, which the person declines.
            shadowOf(app).grantPermissions(nearby);
            phone.activity.onRequestPermissionsResult(asked.requestCode, nearby,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            // Once granted, the app asks to turn Bluetooth on because the adapter is still off.
            Intent enable = shadowOf(phone.activity).getNextStartedActivityForResult().intent;
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
            shadowOf(phone.activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
            // Declining leaves a toast and no search.
            assertEquals("开启蓝牙后可搜索设备。", ShadowToast.getTextOfLatestToast());

            // Asked again, the person switches Bluetooth on and the search runs.
            phone.tap("搜索设备");
            // Permission is already held, so the second tap goes straight to the enable request.
            enable = shadowOf(phone.activity).getNextStartedActivityForResult().intent;
            // The adapter is switched on before the result arrives, so the app finds it on when it
            // continues the search.
            shadowOf(bluetooth).setEnabled(true);
            shadowOf(phone.activity).receiveResult(enable, Activity.RESULT_OK, null);
            phone.see("EGO_5A01");
        }
    }

    @Test
    public void connectByIpRefusesInvalidAddressesAndReportsAnUnreachableOne() throws Exception {
        try (Phone phone = signedIn()) {
            phone.tap("设备");
            phone.tap(DUAL);
            phone.tap("更多连接方式");
            phone.choose("按 IP 连接");
            // A trailing dot, a zero-padded part and a part above 255 must each be refused.
            for (String invalid : new String[] {"198.51.100.7.", "198.51.100.023", "198.51.100.256"}) {
                phone.type("192.168.1.50", invalid);
                phone.tap("连接");
                // The error sits on the field found by its hint.
                assertEquals("请输入有效的 IPv4 地址", String.valueOf(phone.field("192.168.1.50").getError()));
            }
            // A well-formed address with no camera behind it gets past the check and fails to
            // connect.
            phone.type("192.168.1.50", "198.51.100.99");
            phone.tap("连接");
            phone.see("连接 IP 设备失败，请确认设备已联网、IP 地址正确后重试。");
            phone.tap("更多连接方式");
            phone.choose("按 IP 连接");
            // The field keeps the last address typed after a failure.
            assertEquals("198.51.100.99", phone.field("192.168.1.50").getText().toString());
            phone.type("192.168.1.50", CAMERA);
            phone.tap("连接");
            phone.see("设备详情");
            phone.see("SX2E0001024");
        }
    }

    @Test
    public void connectedDeviceShowsItsInformationReprovisionsAndDisconnects() throws Exception {
        try (Phone phone = signedIn()) {
            connectByIp(phone);
            // The firmware version is already shown on the details page.
            phone.see("1.4.2");
            phone.tap("设备设置");
            phone.see("网络连接");
            phone.see(CAMERA);
            phone.see("SX2E0001024");
            phone.see("1.4.2");
            // Reprovisioning returns to the connect page with its search button.
            phone.tap("重新配网");
            phone.tap("继续配网");
            phone.see("连接你的设备");
            phone.see("搜索设备");

            phone.tap("更多连接方式");
            phone.choose("按 IP 连接");
            phone.type("192.168.1.50", CAMERA);
            phone.tap("连接");
            // Connected by IP again, so disconnect reports an IP disconnection.
            phone.tap("断开设备连接");
            phone.tap("确认断开");
            phone.see("已断开 IP 连接。");
            phone.see("连接设备");
        }
    }

    @Test
    public void currentDeviceBlockOpensTheDeviceAndAnotherModelAsksToDisconnectFirst() throws Exception {
        try (Phone phone = signedIn()) {
            connectByIp(phone);
            // Back from the details page, the list shows the connected device as current.
            phone.activity.onBackPressed();
            phone.see("当前设备");
            phone.see("已连接");
            phone.tap("SX2E0001024");
            phone.see("设备详情");
            phone.activity.onBackPressed();
            // Choosing another model while connected asks to disconnect first.
            phone.tap(QUAD);
            phone.see("继续后将断开当前设备，再连接所选型号。");
            phone.tap("继续连接");
            phone.see("SELVALIX-EGO-4");
            // The camera at the address is a dual EGO: the page for the quad model refuses it.
            phone.tap("更多连接方式");
            phone.choose("按 IP 连接");
            phone.type("192.168.1.50", CAMERA);
            phone.tap("连接");
            // The camera reports the dual model, so the quad page refuses it.
            phone.see("该 IP 地址未能确认是所选奥比中光 EGO 型号。");
            phone.activity.onBackPressed();
            phone.see(QUAD);
            // The earlier confirmation already disconnected, so no current device remains after
            // backing out.
            assertFalse(phone.shows("当前设备"));
        }
    }

    @Test
    public void devicePreviewDecodesTheCamerasFramesOntoTheScreen() throws Exception {
        // Thread-safe lists, as the codec callbacks and the test's reads may happen on different
        // threads.
        List<Surface> configured = new CopyOnWriteArrayList<>();
        List<byte[]> queued = new CopyOnWriteArrayList<>();
        // Input and output buffers of 1 << 20, that is 1,048,576 bytes each.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Copies the whole queued input buffer, so each entry is one buffer as the
                        // app fed it.
                        byte[] frame = new byte[in.remaining()];
                        in.get(frame);
                        queued.add(frame);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        configured.add(surface);
                    }
                }));
        try (Phone phone = signedIn()) {
            connectByIp(phone);
            phone.tap("实时画面");
            phone.see("左前");
            phone.see("右前");
            // The tile's surface appears only now, as on a phone once the view is on screen.
            SurfaceTexture screen = show((TextureView) phone.see("左侧画面实时画面"));
            phone.see("已显示 1/1 路摄像头画面");
            phone.see("1280 × 720 · 30 fps");
            // The camera's stream (a key frame with its SPS first) went to a decoder drawing on the tile.
            assertSame(screen, shadowOf(configured.get(0)).getSurfaceTexture());
            // A 4-byte start code followed by 0x67, the header byte of an H.264 unit of type 7
            // (SPS).
            assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67}, Arrays.copyOf(queued.get(0), 5));

            phone.tap("返回设备详情");
            phone.see("断开设备连接");
        }
    }

    @Test
    public void connectionPreviewShowsEveryChannelOfTheQuadCamera() throws Exception {
        // The simulated camera reports the quad model and its serial for this test only.
        camera("ego.camera.model", "SELVALIX-EGO-4");
        camera("ego.camera.serial", "SX4E0002048");
        try (Phone phone = signedIn()) {
            // The binding path: pick a collector, then connect the quad model from the connection
            // page.
            phone.tap("城市道路采集 / 晨间路口 A");
            phone.tap("连接设备");
            phone.tap("李强");
            phone.tap("确认采集员 · 李强");
            phone.tap("奥比中光四目 EGO");
            phone.tap("更多连接方式");
            phone.choose("按 IP 连接");
            phone.type("192.168.1.50", CAMERA);
            phone.tap("连接");
            phone.tap("预览并检查摄像头");
            // Waits until all four tiles are shown before giving them surfaces.
            List<TextureView> tiles = tiles(phone, 4);
            // Nothing streams until every tile has its surface.
            for (TextureView tile : tiles.subList(0, 3)) show(tile);
            // With three of four surfaces, the preparing message stays up.
            assertTrue(phone.shows("正在准备实时画面…"));
            show(tiles.get(3));
            phone.see("已显示 4/4 路摄像头画面");
            phone.tap("设备信息");
            phone.see("SX4E0002048");
            phone.see(CAMERA);
            phone.tap("返回连接设备");
        }
    }

    /**
     * Waits for the Devices tab so callers can tap it at once.
     */
    private static Phone signedIn() throws Exception {
        Phone phone = new Phone();
        phone.signIn("member01", "Member#2025");
        phone.see("设备");
        return phone;
    }

    /** From the Devices tab: the dual EGO's page, then connect by IP to the camera. */
    private static void connectByIp(Phone phone) {
        phone.tap("设备");
        phone.tap(DUAL);
        phone.tap("更多连接方式");
        phone.choose("按 IP 连接");
        phone.type("192.168.1.50", CAMERA);
        phone.tap("连接");
        phone.see("设备详情");
        phone.see("SX2E0001024");
    }

    /** Sets a camera setting for this test; the old value comes back after it. */
    private void camera(String name, String value) {
        // putIfAbsent keeps the value from before the test even when one setting is changed twice.
        cameraSettings.putIfAbsent(name, System.getProperty(name));
        System.setProperty(name, value);
    }

    /** The preview tiles now shown, once there are this many. */
    private static List<TextureView> tiles(Phone phone, int count) {
        // Waits for exactly this many shown TextureViews, then collects them again to return.
        phone.waitFor(count + " preview tiles", () -> phone.all(TextureView.class, View::isShown).size() == count);
        return phone.all(TextureView.class, View::isShown);
    }

    /** The TextureView's surface becomes available, as the screen gives it on a phone. */
    private static SurfaceTexture show(TextureView tile) {
        // Texture name 0; the tests only need a SurfaceTexture they can compare by identity.
        SurfaceTexture texture = new SurfaceTexture(0);
        tile.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 360);
        // Runs work the app posted to the main thread in response to the new surface.
        shadowOf(Looper.getMainLooper()).idle();
        return texture;
    }

    private static boolean above(Phone phone, View upper, View lower) {
        List<View> views = phone.views();
        // True when upper appears before lower in the phone's view list.
        return views.indexOf(upper) < views.indexOf(lower);
    }



}
