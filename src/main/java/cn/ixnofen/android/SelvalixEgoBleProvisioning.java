package cn.ixnofen.android;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.valrilio.orbble.OrbBleClient;
import com.valrilio.orbble.OrbBleIpResponse;
import com.valrilio.orbble.OrbBleIpResult;
import com.valrilio.orbble.OrbBleNative;
import com.valrilio.orbble.OrbBleScanDevice;
import com.valrilio.orbble.OrbBleScanResult;
import com.valrilio.orbble.OrbBleWifiConfigResult;
import com.valrilio.orbble.OrbBleWifiScanResponse;
import com.valrilio.orbble.OrbBleWifiScanResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class SelvalixEgoBleProvisioning implements EgoBleProvisioning {
    private static final String TAG = "EgoBleProvisioning";
    private static final int DEVICE_SCAN_MS = 6_000;
    private static final int CONNECT_MS = 8_000;
    private static final int WIFI_SCAN_SECONDS = 8;
    private static final int WIFI_SCAN_FRAGMENT_BYTES = 64;
    private static final int MAX_NETWORK_FIELD_BYTES = 63;
    private static final int WIFI_CONFIG_MS = 10_000;
    private static final int IP_REQUEST_MS = 5_000;
    private static final int IP_REQUEST_ATTEMPTS = 5;
    private static final int IP_RETRY_DELAY_MS = 1_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> new Thread(task, TAG));
    private final Consumer<String> onAddress;
    private final boolean supported;
    private Consumer<Snapshot> listener;
    private OrbBleClient client;
    private Snapshot state = Snapshot.EMPTY;
    private boolean closed;
    private volatile long generation;

    SelvalixEgoBleProvisioning(Context context, Consumer<String> onAddress) {
        supported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        this.onAddress = onAddress;
    }

    @Override
    public boolean isAvailable() {
        return supported && !closed;
    }

    @Override
    public Snapshot snapshot() {
        return state;
    }

    @Override
    public void setListener(Consumer<Snapshot> value) {
        if (closed) return;
        listener = value;
        if (value != null) value.accept(state);
    }

    @Override
    public void clearListener(Consumer<Snapshot> value) {
        if (listener == value) listener = null;
    }

    @Override
    public void discover() {
        if (!isAvailable() || !canDiscover(state.stage())) return;
        Snapshot scanning = new Snapshot(Stage.SEARCHING, Collections.emptyList(), "", Collections.emptyList(), false, "", "正在搜索 EGO…");
        submit(scanning, "蓝牙搜索失败，请重试。", token -> {
            releaseClient();
            client = new OrbBleClient();
            OrbBleScanResult scan = client.scanDevices(DEVICE_SCAN_MS);
            if (scan.getStatus() != OrbBleNative.STATUS_OK) {
                releaseClient();
                return deviceList(Collections.emptyList(), "蓝牙搜索失败，请重试。");
            }
            List<Candidate> devices = egoDevices(scan.getDevices());
            return deviceList(devices, devices.isEmpty() ? "未发现蓝牙设备，请靠近 EGO 后重试。" : "");
        });
    }

    @Override
    public void select(String identifier) {
        if (!isAvailable() || state.stage() != Stage.IDLE) return;
        if (state.devices().stream().noneMatch(device -> device.id().equals(identifier))) return;
        Snapshot opening = new Snapshot(Stage.OPENING, state.devices(), identifier, Collections.emptyList(), false, "", "正在连接蓝牙…");
        submit(opening, "蓝牙连接失败，请重新选择设备。", token -> {
            if (client == null) client = new OrbBleClient();
            if (client.connectByAddress(identifier, CONNECT_MS).getStatus() != OrbBleNative.STATUS_OK) {
                releaseClient();
                return deviceList(opening.devices(), "蓝牙连接失败，请重新选择设备。");
            }
            Snapshot scanning = transition(opening, Stage.SCANNING_WIFI, "正在搜索 Wi-Fi…");
            post(token, scanning);
            return active(token) ? scanNetworks(scanning) : null;
        });
    }

    @Override
    public void scanWifi() {
        if (!isAvailable() || state.stage() != Stage.WIFI) return;
        Snapshot scanning = transition(state, Stage.SCANNING_WIFI, "正在搜索 Wi-Fi…");
        submit(scanning, "Wi-Fi 搜索失败，请重新选择设备。", token -> scanNetworks(scanning));
    }

    @Override
    public void configure(String ssid, String password) {
        if (!isAvailable() || state.stage() != Stage.WIFI) return;
        if (ssid == null || ssid.isEmpty() || !validNetworkField(ssid) || !validNetworkField(password)) {
            publish(transition(state, Stage.WIFI, "请检查 Wi-Fi 名称和密码的长度后重试。"));
            return;
        }
        Snapshot saving = new Snapshot(Stage.CONFIGURING, state.devices(), state.selectedId(), state.networks(), false, "", "正在保存 Wi-Fi…");
        submit(saving, "Wi-Fi 配置中断，请重新选择设备。", token -> {
            OrbBleWifiConfigResult result = client.configureWifi(ssid, password, WIFI_CONFIG_MS);
            if (result.getStatus() == OrbBleNative.STATUS_NOT_CONNECTED) return bluetoothLost(saving);
            if (result.getStatus() == OrbBleNative.STATUS_OK && result.getResponse() != null && result.getResponse().getResult() == 0) {
                Snapshot address = new Snapshot(Stage.READING_ADDRESS, saving.devices(), saving.selectedId(), saving.networks(), true, "", "正在获取设备 IP…");
                post(token, address);
                return readAddress(address, token);
            }
            return transition(saving, Stage.WIFI, "保存 Wi-Fi 失败，请检查网络名称和密码后重试。");
        });
    }

    @Override
    public void retryAddress() {
        if (!isAvailable() || state.stage() != Stage.WIFI || !state.canRetryAddress()) return;
        Snapshot loading = transition(state, Stage.READING_ADDRESS, "正在获取设备 IP…");
        submit(loading, "查询设备 IP 中断，请重新选择设备。", token -> readAddress(loading, token));
    }

    @Override
    public void reset() {
        if (closed) return;
        generation++;
        worker.execute(this::releaseClient);
        publish(Snapshot.EMPTY);
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        generation++;
        listener = null;
        state = Snapshot.EMPTY;
        worker.execute(this::releaseClient);
        worker.shutdown();
    }

    private Snapshot scanNetworks(Snapshot stable) {
        OrbBleWifiScanResponse scan = client.scanWifi(null, WIFI_SCAN_SECONDS, WIFI_SCAN_FRAGMENT_BYTES, 0);
        if (scan.getStatus() == OrbBleNative.STATUS_NOT_CONNECTED) return bluetoothLost(stable);
        if (scan.getStatus() != OrbBleNative.STATUS_OK) return transition(stable, Stage.WIFI, "无法读取设备的 Wi-Fi 列表，请重试。");
        Set<String> names = new LinkedHashSet<>();
        for (OrbBleWifiScanResult network : scan.getResults()) {
            String name = network.getSsid();
            if (!name.isEmpty() && validNetworkField(name)) names.add(name);
        }
        return new Snapshot(Stage.WIFI, stable.devices(), stable.selectedId(), new ArrayList<>(names), stable.canRetryAddress(), "", names.isEmpty() ? "未搜到 Wi-Fi。" : "");
    }

    private Snapshot readAddress(Snapshot saving, long token) {
        for (int attempt = 0; attempt < IP_REQUEST_ATTEMPTS && active(token); attempt++) {
            OrbBleIpResult result = client.requestIp(IP_REQUEST_MS);
            if (result.getStatus() == OrbBleNative.STATUS_NOT_CONNECTED) return bluetoothLost(saving);
            OrbBleIpResponse response = result.getResponse();
            if (result.getStatus() == OrbBleNative.STATUS_OK && response != null) {
                if (response.getResult() == OrbBleNative.IP_RESULT_CONFIGURE_FAILED) {
                    return new Snapshot(Stage.WIFI, saving.devices(), saving.selectedId(), saving.networks(), false, "", "设备未能连上 Wi-Fi，请检查密码后重试。");
                }
                String address = response.getIp().trim();
                if (response.getResult() == OrbBleNative.IP_RESULT_SUCCESS && usableIpv4(address)) {
                    releaseClient();
                    return new Snapshot(Stage.READY, saving.devices(), saving.selectedId(), saving.networks(), false, address, "");
                }
            }
            if (attempt + 1 < IP_REQUEST_ATTEMPTS && active(token)) SystemClock.sleep(IP_RETRY_DELAY_MS);
        }
        return active(token) ? transition(saving, Stage.WIFI, "暂未获取到设备 IP，请重试查询。") : null;
    }

    private Snapshot bluetoothLost(Snapshot stable) {
        releaseClient();
        return deviceList(stable.devices(), "蓝牙已断开，请重新选择设备。");
    }

    private void submit(Snapshot optimistic, String failureMessage, Operation operation) {
        // Each operation owns a new generation; results of superseded operations are dropped.
        final long token = ++generation;
        worker.execute(() -> {
            if (!active(token)) return;
            Snapshot result;
            try {
                result = operation.run(token);
            } catch (RuntimeException | LinkageError failure) {
                Log.w(TAG, "BLE operation failed: " + failure.getClass().getSimpleName());
                releaseClient();
                result = deviceList(optimistic.devices(), failureMessage);
            }
            if (result != null) post(token, result);
        });
        publish(optimistic);
    }

    private void post(long token, Snapshot value) {
        main.post(() -> {
            if (closed || !active(token)) return;
            publish(value);
            if (value.stage() == Stage.READY && active(token)) onAddress.accept(value.address());
        });
    }

    private boolean active(long token) {
        return token == generation;
    }

    private void publish(Snapshot value) {
        state = value;
        Consumer<Snapshot> current = listener;
        if (current != null) current.accept(value);
    }

    private void releaseClient() {
        OrbBleClient old = client;
        client = null;
        if (old != null) {
            try {
                old.close();
            } catch (RuntimeException | LinkageError failure) {
                Log.w(TAG, "BLE session could not be released: " + failure.getClass().getSimpleName());
            }
        }
    }

    private interface Operation {
        Snapshot run(long token);
    }

    private static boolean canDiscover(Stage stage) {
        return stage == Stage.IDLE || stage == Stage.WIFI || stage == Stage.READY;
    }

    private static Snapshot transition(Snapshot source, Stage stage, String message) {
        return new Snapshot(stage, source.devices(), source.selectedId(), source.networks(), source.canRetryAddress(), source.address(), message);
    }

    private static Snapshot deviceList(List<Candidate> devices, String message) {
        return new Snapshot(Stage.IDLE, devices, "", Collections.emptyList(), false, "", message);
    }

    private static List<Candidate> egoDevices(List<OrbBleScanDevice> devices) {
        LinkedHashMap<String, Candidate> result = new LinkedHashMap<>();
        for (OrbBleScanDevice device : devices) {
            String name = device.getDeviceName().trim();
            String upperName = name.toUpperCase(Locale.ROOT);
            boolean egoDevice = upperName.equals("EGO")
                    || upperName.startsWith("EGO_")
                    || upperName.startsWith("EGO-")
                    || upperName.startsWith("EGO ")
                    || upperName.equals("EGOPRO")
                    || upperName.startsWith("EGOPRO_")
                    || upperName.startsWith("EGOPRO-")
                    || upperName.startsWith("EGOPRO ");
            if (!egoDevice) continue;
            String address = device.getDeviceAddress().toUpperCase(Locale.ROOT);
            if (BluetoothAdapter.checkBluetoothAddress(address)) result.putIfAbsent(address, new Candidate(address, name));
        }
        return new ArrayList<>(result.values());
    }

    private static boolean validNetworkField(String value) {
        return value != null && value.indexOf('\u0000') < 0 && value.getBytes(StandardCharsets.UTF_8).length <= MAX_NETWORK_FIELD_BYTES;
    }

    private static boolean usableIpv4(String value) {
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            if (!part.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(part) > 255) return false;
        }
        int first = Integer.parseInt(parts[0]);
        return first != 0 && first != 127 && first < 224;
    }
}
