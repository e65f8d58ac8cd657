package com.zenlaro;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for one device of the rig (a slider or a rotator head: hardware), through Robolectric's
 * Bluetooth shadows. It shows itself to a running LE scan, accepts the connection the app asks for
 * with service 0000fff0 (0000fff1 notify, 0000fff2 write), records each command line written to it
 * and sends a given reply as a notification. It interprets nothing.
 */
public class DeviceStandIn {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    public final String mac;
    private final BluetoothDevice device;
    private final List<String> commands = new ArrayList<>();
    private final StringBuilder partial = new StringBuilder();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    public DeviceStandIn(String name, String mac) {
        this.mac = mac;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
    }

    /** Shows the device to every LE scan running now. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(device, -50, new byte[0]);
        }
        idle();
    }

    /** Accepts the latest connection the app asked for. */
    public void accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).setGattCallback(new Recorder(shadowOf(gatt).getGattCallback()));
        shadowOf(gatt).notifyConnection(mac);
        idle();
        idle();
    }

    /** The device goes out of range. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(mac);
        idle();
    }

    /** Sends a reply, as the device's firmware would. */
    public void reply(String text) {
        notify.setValue(text.getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        idle();
    }

    /** Every complete command line written so far, without its \r\n. */
    public List<String> commands() {
        return commands;
    }

    public String lastCommand() {
        return commands.isEmpty() ? null : commands.get(commands.size() - 1);
    }

    /**
     * Waits up to 3 s, idling the main looper, for a command line starting with prefix (the
     * screens write their moves from worker threads), and returns the latest such line. It waits one
     * poll more, so that the worker finishes the step it wrote the line in.
     */
    public String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            for (int j = commands.size() - 1; j >= 0; j--) {
                String line = commands.get(j);
                if (line.startsWith(prefix)) {
                    Thread.sleep(20);
                    return line;
                }
            }
            Thread.sleep(20);
            idle();
        }
        throw new AssertionError("no " + prefix + " in " + commands);
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Hands every event on to the app's callback, and records the bytes written. */
    private class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Recorder(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            partial.append(new String(c.getValue()));
            int end;
            while ((end = partial.indexOf("\r\n")) >= 0) {
                commands.add(partial.substring(0, end));
                partial.delete(0, end + 2);
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }
    }
}
