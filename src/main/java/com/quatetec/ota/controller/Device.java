/*
 * Wraps one scanned BluetoothDevice for a firmware update over GATT. After connect and service
 * discovery, startOta finds the OTA characteristic and sends the image packet by packet. Each next
 * packet is written only after onCharacteristicWrite reports success, so one write is in flight at
 * a time. Progress, success and failure reach the Callback through onOtaStateChanged, and losing
 * the link mid-update ends it as a failure. The callback must be set before connect, since each
 * event calls it without a null check.
 */
package com.quatetec.ota.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

/**
 * The Bluetooth OTA of a pen: connects to it and writes a firmware image to its OTA
 * characteristic, one packet of a 2-byte little-endian index and up to 16 bytes at a time.
 */
public class Device {

    public static final UUID OTA_SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_CHARACTERISTIC_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");

    private static final int PACKET_DATA_SIZE = 16;
    public static final int STATE_FAILURE = 0;
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_PROGRESS = 2;

    private final BluetoothDevice device;
    private Callback callback;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic otaCharacteristic;
    private byte[] firmware;
    private int packetIndex;
    private int packetCount;
    private int otaProgress;
    private boolean otaRunning;

    public interface Callback {
        void onConnected(Device device);

        void onDisconnected(Device device);

        void onServicesDiscovered(Device device);

        // state: STATE_FAILURE, STATE_SUCCESS or STATE_PROGRESS
        void onOtaStateChanged(Device device, int state);
    }

    public Device(BluetoothDevice device, byte[] scanRecord, int rssi) {
        this.device = device;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void connect(Context context) {
        // Must come before startOta, which reports failure while gatt is null or services are not
        // yet discovered.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public int getOtaProgress() {
        return otaProgress;
    }

    public void startOta(byte[] firmware) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(OTA_SERVICE_UUID);
        otaCharacteristic = service == null ? null : service.getCharacteristic(OTA_CHARACTERISTIC_UUID);
        if (otaCharacteristic == null) {
            callback.onOtaStateChanged(this, STATE_FAILURE);
            return;
        }
        this.firmware = firmware;
        packetIndex = 0;
        // Rounds up: a 40-byte image gives (40 + 15) / 16 = 3 packets, of 16, 16 and 8 bytes.
        packetCount = (firmware.length + PACKET_DATA_SIZE - 1) / PACKET_DATA_SIZE;
        otaProgress = 0;
        otaRunning = true;
        writePacket();
    }

    private void writePacket() {
        int offset = packetIndex * PACKET_DATA_SIZE;
        int length = Math.min(PACKET_DATA_SIZE, firmware.length - offset);
        byte[] packet = new byte[length + 2];
        // Low byte first: packet 300 is sent as 0x2C then 0x01.
        packet[0] = (byte) packetIndex;
        packet[1] = (byte) (packetIndex >> 8);
        System.arraycopy(firmware, offset, packet, 2, length);
        otaCharacteristic.setValue(packet);
        // A refused write brings no onCharacteristicWrite, so the update is failed here or it
        // would hang.
        if (!gatt.writeCharacteristic(otaCharacteristic)) {
            failOta();
        }
    }

    private void failOta() {
        otaRunning = false;
        callback.onOtaStateChanged(this, STATE_FAILURE);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                callback.onConnected(Device.this);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                // A drop mid-update reports failure before onDisconnected.
                if (otaRunning) {
                    failOta();
                }
                callback.onDisconnected(Device.this);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            callback.onServicesDiscovered(Device.this);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Write completions outside an update are ignored.
            if (!otaRunning) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failOta();
                return;
            }
            packetIndex++;
            // Progress is reported only when the percent changes. With 3 packets it goes 33, 66,
            // 100, and success follows the last.
            int progress = packetIndex * 100 / packetCount;
            if (progress != otaProgress) {
                otaProgress = progress;
                callback.onOtaStateChanged(Device.this, STATE_PROGRESS);
            }
            if (packetIndex == packetCount) {
                otaRunning = false;
                callback.onOtaStateChanged(Device.this, STATE_SUCCESS);
            } else {
                writePacket();
            }
        }
    };
}
