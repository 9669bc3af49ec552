/*
 * Robolectric tests of binding a capture task to a simulated camera, from the task page to the
 * write on the device. Before each test the Device simulation is reset and the location permission
 * and GPS are switched on. Static helpers walk the UI: sign in, pick the collector, connect by IP,
 * then supply a GPS fix while the write waits for a location. Assertions compare the portal's
 * capture_bindings rows with what Device.customMetadata holds. The helpers are package-visible so
 * other tests can reach the same points.
 */
package cn.ixnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.selvalix.obsensor.Device;
import com.selvalix.obsensor.OBContext;
import com.selvalix.obsensor.types.EgoWorkState;
import com.selvalix.obsensor.types.RecordingAction;
import com.selvalix.obsensor.types.RecordingDestination;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: binding a capture task to the camera, from the task's "连接设备" to the device write. */
@RunWith(RobolectricTestRunner.class)
public class CaptureBindingTest {
    /**
     * TASK is the row label tapped to open the task; the ids are the execution item and collector
     * the write payload must carry.
     */
    static final String TASK = "城市道路采集 / 晨间路口 A";
    static final String TASK_ID = "f147846d-dc2b-5218-93ff-66472c89bd13";
    static final String COLLECTOR = "李强";
    static final String COLLECTOR_ID = "496f4a45-3a20-564f-a7e7-aa99b7f38b69";

    @Before
    public void phoneAndCamera() {
        phoneHost();
    }

    /** The camera as it starts, and the location a phone has: permission granted, GPS on. */
    static void phoneHost() {
        // Clears the simulated camera between tests, since later assertions expect no metadata
        // before a write.
        Device.resetSimulation();
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted, as the write asks for a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void taskIsWrittenToTheCamera() throws Exception {
        try (Phone phone = new Phone()) {
            bind(phone);
            JSONObject binding = onlyBinding(phone);
            assertEquals("WRITTEN", binding.getString("status"));
            // What the device holds is the payload the portal built for this binding.
            JSONObject expected = new JSONObject().put("schema_version", 2)
                    .put("binding_id", binding.getString("id"))
                    .put("execution_item_id", TASK_ID)
                    .put("project_id", binding.getString("project_id"))
                    .put("device_id", binding.getString("device_id"))
                    .put("collector_id", COLLECTOR_ID)
                    .put("account_id", phone.activity.account())
                    .put("expires_at", binding.getString("expires_at"))
                    .put("task_write_location", binding.getJSONObject("location"));
            // Compared as strings, so the keys and their order must match the payload the device
            // holds.
            assertEquals(expected.toString(), Device.customMetadata());
            // The stored location is the latitude given by sampleLocation, with zero tolerance.
            assertEquals(39.9139, binding.getJSONObject("location").getDouble("latitude"), 0);
            assertTrue(Device.hostTimeSyncMillis() > 0);
            phone.see("设备已连接 · 任务写入已确认");
        }
    }

    @Test
    public void refusedBindingIsQueriedReconnectedAndRetriedAsOneRequest() throws Exception {
        try (Phone phone = new Phone()) {
            JSONObject collector = phone.portal.find("collectors", COLLECTOR_ID);
            toWrite(phone);
            // The team leader disables the collector while the phone is at the device.
            collector.put("state", "DISABLED");
            phone.tap("确认并写入设备");
            sampleLocation(phone);
            phone.see("写入结果待确认");
            phone.see("等待平台确认");
            assertTrue(phone.texts().contains("采集员已停用"));
            // Switched back on so the later retry can succeed.
            collector.put("state", "ACTIVE");

            // A query posts the same request but never writes the device.
            phone.tap("查询写入结果");
            phone.see("请确认连接同一台设备后继续。");
            // The query sent no data to the device.
            assertNull(Device.customMetadata());
            assertFalse(phone.shows("结束本次申请"));

            phone.tap("重新连接同一设备");
            phone.see("请连接序列号为 SX2E0001024 的 EGO。");
            phone.tap("断开连接");
            // Reconnecting through IP brings back the same-device check before any retry.
            connectByIp(phone);
            phone.see("请确认连接同一台设备后继续。");

            // A retry without write rights writes nothing and leaves the binding to query again.
            JSONObject pending = onlyBinding(phone);
            String expires = pending.getString("expires_at");
            // An expiry in the past makes the portal withhold write rights; the real value is
            // restored before the next retry.
            pending.put("expires_at", "2020-01-01T00:00:00Z");
            phone.tap("重试本次写入");
            phone.see("暂未收到可用的写入授权，请重新查询。");
            assertNull(Device.customMetadata());
            pending.put("expires_at", expires);
            phone.tap("重试本次写入");
            phone.see("本次采集设备");
            JSONObject binding = onlyBinding(phone);
            assertEquals("WRITTEN", binding.getString("status"));
            // onlyBinding found one row and the device holds its id, so the retry reused the first
            // request and did not make a new binding.
            assertEquals(binding.getString("id"),
                    new JSONObject(Device.customMetadata()).getString("binding_id"));
        }
    }

    @Test
    public void unfinishedAttemptComesBackAfterRestartUntilEnded() throws Exception {
        try (Phone phone = new Phone()) {
            toWrite(phone);
            phone.portal.find("collectors", COLLECTOR_ID).put("state", "DISABLED");
            phone.tap("确认并写入设备");
            sampleLocation(phone);
            phone.see("写入结果待确认");
        }
        try (Phone phone = new Phone()) {
            phone.signIn("member01", "Member#2025");
            phone.tap(TASK);
            phone.tap("连接设备");
            phone.see("写入结果待确认");
            // Once the request is ended, connecting starts over at the collector choice.
            phone.tap("结束本次申请");
            phone.tap(TASK);
            phone.tap("连接设备");
            phone.see("选择采集员");
        }
    }

    @Test
    public void writeWaitsForAnIdleCameraTheTaskAllows() throws Exception {
        // A serial the task does not allow; it is cleared in finally so other tests get the
        // default.
        System.setProperty("ego.camera.serial", "SX2E0009999");
        try (Phone phone = new Phone()) {
            // The camera starts recording on its own key before the app connects, so readiness
            // reports recording.
            deviceKey(RecordingAction.OB_RECORDING_ACTION_START);
            toWrite(phone, "设备正在录制。请用设备实体键停录并等保存完成。");
            assertFalse(phone.find("确认并写入设备").isEnabled());
            deviceKey(RecordingAction.OB_RECORDING_ACTION_STOP);
            // The stop is handled by the camera itself; the test waits until its state reaches
            // saved before refreshing.
            phone.waitFor("saved on the camera", () -> Device.workState() == EgoWorkState.RECORD_SAVED);
            phone.tap("刷新设备状态");
            phone.see("设备空闲，可以写入任务。");
            assertTrue(phone.find("确认并写入设备").isEnabled());
            phone.tap("确认并写入设备");
            phone.see("当前任务未授权使用此序列号的设备。");
            // The refusal left no binding row and no metadata on the device.
            assertEquals(0, phone.portal.rows("capture_bindings").length());
            assertNull(Device.customMetadata());
        } finally {
            System.clearProperty("ego.camera.serial");
        }
    }

    /** Signs in and binds the task to the camera, up to the prepared binding's page. */
    static void bind(Phone phone) {
        toWrite(phone);
        phone.tap("确认并写入设备");
        sampleLocation(phone);
        phone.see("本次采集设备");
    }

    /** Signs in, opens the task, picks the collector and connects the camera by IP. */
    static void toWrite(Phone phone) {
        toWrite(phone, "设备空闲，可以写入任务。");
    }

    private static void toWrite(Phone phone, String readiness) {
        phone.signIn("member01", "Member#2025");
        phone.tap(TASK);
        phone.tap("连接设备");
        phone.tap(COLLECTOR);
        phone.tap("确认采集员 · " + COLLECTOR);
        phone.tap("奥比中光双目 EGO");
        connectByIp(phone);
        phone.see(readiness);
    }

    static String cameraIp() {
        // The camera address can be overridden by a system property.
        return System.getProperty("ego.camera.ip", "192.0.2.10");
    }

    /** Connects by IP from a binding's connection page and uses the camera. */
    static void connectByIp(Phone phone) {
        phone.tap("更多连接方式");
        phone.choose("按 IP 连接");
        // The address field is found by its hint text.
        phone.type("192.168.1.50", cameraIp());
        phone.tap("连接");
        phone.tap("使用此设备");
    }

    /** The GPS fix the phone takes for the write, at the task's site. */
    static void sampleLocation(Phone phone) {
        phone.see("正在获取本次写入位置…");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9139);
        fix.setLongitude(116.4569);
        fix.setAccuracy(8f);
        // Both the wall time and the elapsed-realtime stamp are set to now, so the fix counts as
        // fresh.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(phone.activity.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** A press of the camera's own record key. */
    static void deviceKey(RecordingAction action) throws Exception {
        // OBContext is given a temporary config file that holds only an empty root element.
        File config = File.createTempFile("sdk", ".xml");
        config.deleteOnExit();
        Files.writeString(config.toPath(), "<Config/>");
        // A second connection of its own reaches the same camera, so the key press happens outside
        // the app; closing it ends that connection.
        try (Device camera = new OBContext(RuntimeEnvironment.getApplication(), config.getPath(), null)
                .createNetDevice(cameraIp(), 8090)) {
            camera.controlRecording(action, RecordingDestination.OB_RECORDING_DESTINATION_SD_CARD);
        }
    }


    private static JSONObject onlyBinding(Phone phone) {
        JSONArray bindings = phone.portal.rows("capture_bindings");
        // Fails unless exactly one binding row exists.
        assertEquals(1, bindings.length());
        return bindings.optJSONObject(0);
    }
}
