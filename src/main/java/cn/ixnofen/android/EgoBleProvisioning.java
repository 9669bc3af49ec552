/*
 * Declares BLE provisioning driven in stages, from device discovery and Wi-Fi scanning to
 * credential writing and address reading. Progress is reported as immutable Snapshot values to a
 * registered listener. create hands construction to EgoBleProvisioningFactory.
 */
package cn.ixnofen.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * BLE 配网能力契约：发现、连接、选网、凭据写入和地址读取。
 */
interface EgoBleProvisioning extends AutoCloseable {
    static EgoBleProvisioning create(Context context, Consumer<String> recoveryListener) {
        return EgoBleProvisioningFactory.create(context, recoveryListener);
    }

    enum Stage {IDLE, SEARCHING, OPENING, SCANNING_WIFI, WIFI, CONFIGURING, READING_ADDRESS, READY}

    /** 配网状态快照；设备与网络列表在构造时复制为只读列表。 */
    record Snapshot(Stage stage, List<Candidate> devices, String selectedId,
            List<String> networks, boolean canRetryAddress, String address, String message) {
        /**
         * The idle starting state, with no devices, networks, selection or address, and address
         * retry disabled.
         */
        static final Snapshot EMPTY = new Snapshot(Stage.IDLE, Collections.emptyList(), "",
            Collections.emptyList(), false, "", "");

        public Snapshot {
            // A null devices or networks list throws NullPointerException here.
            devices = Collections.unmodifiableList(new ArrayList<>(devices));
            networks = Collections.unmodifiableList(new ArrayList<>(networks));
        }
    }

    record Candidate(String id, String name) {
    }

    boolean isAvailable();

    void discover();

    void select(String id);

    void scanWifi();

    void configure(String ssid, String password);

    void retryAddress();

    void reset();

    void setListener(Consumer<Snapshot> listener);

    void clearListener(Consumer<Snapshot> listener);

    Snapshot snapshot();

    @Override
    void close();
}
