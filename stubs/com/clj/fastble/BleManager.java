/*
 * Replacement for FastBle's BleManager (com.clj.fastble, not served by any registry here): a small
 * Bluetooth LE client over android.bluetooth, with only the members this app calls. It scans with
 * the adapter's LE scan (each device reported once per scan, the scan ending after the rule's
 * timeout), connects with connectGatt and discovers the services, enables notifications on a
 * characteristic and writes to one. A write is split into 20-byte packets, written one at a time in
 * order; the writes to one device wait in one queue. Every callback runs on the main thread.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BleManager {
    private static final String TAG = "BleManager";
    private static final int PACKET_SIZE = 20;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new HashMap<>();
    private Context context;
    private BluetoothAdapter adapter;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private Scan scan;
    private int reConnectCount;
    private long reConnectInterval;
    private int operateTimeout = 5000;
    private boolean log;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        context = application;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public void scan(BleScanCallback callback) {
        // A running scan is ended, firing its onScanFinished, and then replaced. FastBle instead
        // refuses a new scan while one is running and calls onScanStarted(false).
        cancelScan();
        Scan started = new Scan(callback);
        boolean success = adapter != null && adapter.startLeScan(started);
        if (success) {
            scan = started;
            main.postDelayed(started, scanRule.getScanTimeOut());
        }
        main.post(() -> callback.onScanStarted(success));
    }

    public void cancelScan() {
        Scan running = scan;
        if (running == null) {
            return;
        }
        scan = null;
        adapter.stopLeScan(running);
        main.removeCallbacks(running);
        running.callback.onScanFinished(running.found);
    }

    /**
     * Returns nothing, whereas FastBle's connect returns the BluetoothGatt it opens.
     */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        Link old = links.get(bleDevice.getMac());
        if (old != null) {
            old.close();
        }
        Link link = new Link(bleDevice, callback);
        links.put(bleDevice.getMac(), link);
        link.open();
    }

    public void disconnect(BleDevice bleDevice) {
        Link link = links.get(bleDevice.getMac());
        if (link != null) {
            link.active = true;
            link.gatt.disconnect();
        }
    }

    /** Stops the scan and drops every connection, with no callback. */
    public void destroy() {
        cancelScan();
        for (Link link : new ArrayList<>(links.values())) {
            link.close();
        }
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Link link = bleDevice == null ? null : links.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(uuidService, uuidNotify);
        if (characteristic == null || !link.gatt.setCharacteristicNotification(characteristic, true)) {
            main.post(() -> callback.onNotifyFailure(new BleException("notify: no such characteristic or device not connected")));
            return;
        }
        link.notifies.put(characteristic.getUuid(), callback);
        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
        if (config != null) {
            link.enqueue(new Packet(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 1, 1, null));
        }
        // onNotifySuccess is posted without waiting for the queued descriptor write, which has no
        // callback, so it arrives even if that write fails. FastBle reports notify success or
        // failure from the descriptor write's answer.
        main.post(callback::onNotifySuccess);
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        Link link = bleDevice == null ? null : links.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(uuidService, uuidWrite);
        if (characteristic == null || data == null || data.length == 0) {
            main.post(() -> callback.onWriteFailure(new BleException("write: no data, no such characteristic or device not connected")));
            return;
        }
        int total = (data.length + PACKET_SIZE - 1) / PACKET_SIZE;
        for (int i = 0; i < total; i++) {
            byte[] packet = Arrays.copyOfRange(data, i * PACKET_SIZE, Math.min(data.length, (i + 1) * PACKET_SIZE));
            link.enqueue(new Packet(characteristic, packet, i + 1, total, callback));
        }
    }

    private void log(String message) {
        if (log) {
            Log.d(TAG, message);
        }
    }

    private class Scan implements BluetoothAdapter.LeScanCallback, Runnable {
        final BleScanCallback callback;
        final List<BleDevice> found = new ArrayList<>();

        Scan(BleScanCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            main.post(() -> {
                if (scan != this) {
                    return;
                }
                for (BleDevice known : found) {
                    if (known.getMac().equals(device.getAddress())) {
                        return;
                    }
                }
                BleDevice bleDevice = new BleDevice(device, device.getName());
                found.add(bleDevice);
                callback.onScanning(bleDevice);
            });
        }

        /** The scan rule's timeout. */
        @Override
        public void run() {
            if (scan == this) {
                cancelScan();
            }
        }
    }

    /** One write to the device: a packet of a characteristic write, or a descriptor's value. */
    private class Packet implements Runnable {
        final Object target;
        final byte[] value;
        final int current;
        final int total;
        final BleWriteCallback callback;
        Link link;

        Packet(Object target, byte[] value, int current, int total, BleWriteCallback callback) {
            this.target = target;
            this.value = value;
            this.current = current;
            this.total = total;
            this.callback = callback;
        }

        /** The operate timeout: no answer came. */
        @Override
        public void run() {
            link.finish(this, false);
        }
    }

    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifies = new HashMap<>();
        final ArrayDeque<Packet> queue = new ArrayDeque<>();
        BluetoothGatt gatt;
        int retries = reConnectCount;
        boolean connected;
        boolean active;
        boolean closed;
        boolean writing;

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void open() {
            log("connect " + device.getMac());
            callback.onStartConnect();
            gatt = device.getDevice().connectGatt(context, false, this);
        }

        void close() {
            closed = true;
            links.remove(device.getMac(), this);
            gatt.disconnect();
            gatt.close();
            failAll();
        }

        BluetoothGattCharacteristic characteristic(String uuidService, String uuidCharacteristic) {
            BluetoothGattService service = connected ? gatt.getService(UUID.fromString(uuidService)) : null;
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
        }

        synchronized void enqueue(Packet packet) {
            packet.link = this;
            queue.add(packet);
            next();
        }

        private synchronized void next() {
            if (writing || queue.isEmpty()) {
                return;
            }
            Packet packet = queue.peek();
            writing = true;
            main.postDelayed(packet, operateTimeout);
            boolean started;
            if (packet.target instanceof BluetoothGattDescriptor) {
                ((BluetoothGattDescriptor) packet.target).setValue(packet.value);
                started = gatt.writeDescriptor((BluetoothGattDescriptor) packet.target);
            } else {
                ((BluetoothGattCharacteristic) packet.target).setValue(packet.value);
                started = gatt.writeCharacteristic((BluetoothGattCharacteristic) packet.target);
            }
            if (!started) {
                finish(packet, false);
            }
        }

        /** Ends the packet at the head of the queue; a failure drops the rest of its write. */
        synchronized void finish(Packet packet, boolean success) {
            if (queue.peek() != packet) {
                return;
            }
            main.removeCallbacks(packet);
            queue.poll();
            writing = false;
            if (packet.callback != null) {
                if (success) {
                    main.post(() -> packet.callback.onWriteSuccess(packet.current, packet.total, packet.value));
                } else {
                    queue.removeIf(p -> p.callback == packet.callback);
                    main.post(() -> packet.callback.onWriteFailure(new BleException("write failed or timed out")));
                }
            }
            next();
        }

        /** The connection is gone: every write still waiting fails. */
        private synchronized void failAll() {
            Set<BleWriteCallback> failed = new LinkedHashSet<>();
            for (Packet packet : queue) {
                main.removeCallbacks(packet);
                if (packet.callback != null) {
                    failed.add(packet.callback);
                }
            }
            queue.clear();
            writing = false;
            for (BleWriteCallback write : failed) {
                main.post(() -> write.onWriteFailure(new BleException("disconnected")));
            }
        }

        private synchronized void written(int status) {
            finish(queue.peek(), status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> {
                if (closed) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!g.discoverServices()) {
                        g.disconnect();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    g.close();
                    if (connected) {
                        connected = false;
                        links.remove(device.getMac(), this);
                        failAll();
                        log("disconnected " + device.getMac());
                        callback.onDisConnected(active, device, g, status);
                    } else if (retries-- > 0) {
                        main.postDelayed(() -> {
                            if (!closed) {
                                gatt = device.getDevice().connectGatt(context, false, this);
                            }
                        }, reConnectInterval);
                    } else {
                        links.remove(device.getMac(), this);
                        callback.onConnectFail(device, new BleException("connect failed, status " + status));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> {
                if (closed) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connected = true;
                    log("connected " + device.getMac());
                    callback.onConnectSuccess(device, g, status);
                } else {
                    g.disconnect();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            written(status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            written(status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue().clone();
            BleNotifyCallback notify = notifies.get(characteristic.getUuid());
            if (notify != null) {
                main.post(() -> notify.onCharacteristicChanged(value));
            }
        }
    }
}
