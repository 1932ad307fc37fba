/*
 * Stand-in for the smart pen, a device that can't be had here. It is not the pen's firmware:
 * it answers, over Robolectric's Bluetooth and USB shadows, each frame that PenCommand sends,
 * with the frame layout that PenCommandNotify and PenData read.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.midera.tqlpencomm.Constants;
import com.quatetec.ota.controller.Device;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StandInPen {

    /** One point of a stroke: position on the page, pressure and angle. */
    public static class Point {
        public final int x, y, force, angle;

        public Point(int x, int y, int force, int angle) {
            this.x = x;
            this.y = y;
            this.force = force;
            this.angle = angle;
        }
    }

    private static final long PEN_TIME_EPOCH = 1262275200000L;
    private static final int STROKE = 0, COMMAND = 1, OFFLINE = 2;
    private static final UUID[][] CHANNELS = {
            {Constants.STROKE_SERVICE_UUID, Constants.STROKE_WRITE_CHAR_UUID, Constants.STROKE_NOTIFY_CHAR_UUID},
            {Constants.COMMAND_SERVICE_UUID, Constants.COMMAND_WRITE_CHAR_UUID, Constants.COMMAND_NOTIFY_CHAR_UUID},
            {Constants.OFFLINE_SERVICE_UUID, Constants.OFFLINE_WRITE_CHAR_UUID, Constants.OFFLINE_NOTIFY_CHAR_UUID}};
    private static final int OFFLINE_PACKETS_PER_FRAME = 2;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final Map<BluetoothGatt, BluetoothGattCallback> connections = new HashMap<>();

    // the pen's own state
    private String name;
    private byte[] mac;
    public String firmware = "BT_V1.08";
    public int mcuHigh = 1, mcuLow = 2, mcuPatch = 3;
    public int battery = 80;
    public boolean charging;
    public long clock;
    public int autoOffTime = 30;
    public int usedMemory = 12;
    public boolean autoOn = true;
    public boolean beep = true;
    public int sensitivity = 2;
    public int led = 1;
    public boolean enableLed = true;
    public int customerId = 1, subCustomerId = 2;
    public int penType = 1;
    public int dotType;
    public int dataType;
    public int twentyPressure = 100, threeHundredPressure = 600;

    private int counter;
    private boolean saveOffline;
    private final List<byte[]> offlinePackets = new ArrayList<>();
    private int offlineSent;
    private boolean offlineStreaming;

    private boolean mcuUpgrading;
    private int mcuSequence;
    private int mcuLength;
    private int mcuChecksum;
    private ByteArrayOutputStream mcuData;
    private byte[] mcuImage;

    private boolean otaMode;
    private int otaPackets;
    private final ByteArrayOutputStream otaImage = new ByteArrayOutputStream();

    private final LinkedBlockingQueue<byte[]> usbReports = new LinkedBlockingQueue<>();
    private UsbDevice usbDevice;

    public StandInPen(Context context, String mac, String name) {
        this.context = context;
        this.name = name;
        this.mac = macBytes(mac);
        clock = (System.currentTimeMillis() - PEN_TIME_EPOCH) / 1000;
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // the phone's Bluetooth is on, and the pen is in range
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    private static byte[] macBytes(String mac) {
        String[] parts = mac.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    public byte[] getMcuImage() {
        return mcuImage;
    }

    public byte[] getOtaImage() {
        return otaImage.toByteArray();
    }

    public int getOfflinePacketCount() {
        return offlinePackets.size();
    }

    // ---- Bluetooth link ----

    private void onNewGatt(BluetoothGatt gatt) {
        for (UUID[] channel : CHANNELS) {
            addService(gatt, channel[0], channel[1], channel[2]);
        }
        addService(gatt, Device.OTA_SERVICE_UUID, Device.OTA_CHARACTERISTIC_UUID, null);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    connections.remove(g);
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] value = characteristic.getValue();
                UUID uuid = characteristic.getUuid();
                if (uuid.equals(Constants.COMMAND_WRITE_CHAR_UUID)) {
                    onCommand(value);
                } else if (uuid.equals(Constants.OFFLINE_WRITE_CHAR_UUID)) {
                    onOfflineCommand(value);
                } else if (uuid.equals(Device.OTA_CHARACTERISTIC_UUID)) {
                    onOtaPacket(value);
                }
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        // the pen accepts the connection
        handler.post(() -> {
            connections.put(gatt, app);
            shadowOf(gatt).notifyConnection(device.getAddress());
        });
    }

    private void addService(BluetoothGatt gatt, UUID serviceUuid, UUID writeUuid, UUID notifyUuid) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        if (notifyUuid != null) {
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(notifyUuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(Constants.DESCRIPTOR_CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadowOf(gatt).allowCharacteristicNotification(notify);
        }
        shadowOf(gatt).addDiscoverableService(service);
    }

    /** Sends a frame on a channel: over USB while attached, else as a Bluetooth notification. */
    private void send(int channel, byte[] frame) {
        if (usbDevice != null) {
            byte[] report = new byte[64];
            report[0] = (byte) (0xD0 + channel);
            report[1] = (byte) frame.length;
            System.arraycopy(frame, 0, report, 2, frame.length);
            usbReports.add(report);
            return;
        }
        handler.post(() -> {
            for (Map.Entry<BluetoothGatt, BluetoothGattCallback> connection : new ArrayList<>(connections.entrySet())) {
                BluetoothGatt gatt = connection.getKey();
                BluetoothGattService service = gatt.getService(CHANNELS[channel][0]);
                if (service != null) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHANNELS[channel][2]);
                    characteristic.setValue(frame);
                    connection.getValue().onCharacteristicChanged(gatt, characteristic, frame);
                }
            }
        });
    }

    private void reply(byte code, int... payload) {
        byte[] frame = new byte[payload.length + 2];
        frame[0] = code;
        frame[1] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 2] = (byte) payload[i];
        }
        send(COMMAND, frame);
    }

    private void status(byte code, boolean ok) {
        reply(code, ok ? 0 : 1);
    }

    /** Turns off: the shut-down frame, then the link drops. */
    public void shutDown() {
        reply(Constants.NOTIFY_PEN_SHUT_DOWN_STATUS, 0);
    }

    /** Restarts: every connection drops, and the next one is taken again. */
    private void restart() {
        handler.postDelayed(() -> {
            for (BluetoothGatt gatt : new ArrayList<>(connections.keySet())) {
                shadowOf(gatt).notifyDisconnection(device.getAddress());
            }
        }, 500);
    }

    // ---- commands ----

    private void onCommand(byte[] frame) {
        int n = frame.length > 1 ? frame[1] & 0xFF : 0;
        int arg = n > 0 ? frame[2] & 0xFF : 0;
        switch (frame[0]) {
            case Constants.CMD_READ_NAME:
                byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
                send(COMMAND, concat(new byte[]{Constants.NOTIFY_NAME, (byte) nameBytes.length}, nameBytes));
                break;
            case Constants.CMD_WRITE_NAME:
                if (n > 0) {
                    name = new String(frame, 2, n, StandardCharsets.UTF_8);
                    shadowOf(device).setName(name);
                }
                status(Constants.NOTIFY_NAME_STATUS, n > 0);
                break;
            case Constants.CMD_READ_FIRMWARE:
                byte[] firmwareBytes = firmware.getBytes(StandardCharsets.US_ASCII);
                send(COMMAND, concat(new byte[]{Constants.NOTIFY_FIRMWARE, (byte) firmwareBytes.length}, firmwareBytes));
                break;
            case Constants.CMD_MCUFIRMWARE:
                reply(Constants.NOTIFY_MCUFIRMWARE, 1, 0, mcuHigh, mcuLow, 0, mcuPatch, 0);
                break;
            case Constants.CMD_READ_MAC:
                send(COMMAND, concat(new byte[]{Constants.NOTIFY_MAC, (byte) mac.length}, mac));
                break;
            case Constants.CMD_WRITE_MAC:
                mac = Arrays.copyOfRange(frame, 2, 2 + n);
                status(Constants.NOTIFY_WRITE_PEN_MAC, true);
                break;
            case Constants.CMD_READ_BATTERY:
                reply(Constants.NOTIFY_BATTERY, battery, charging ? 1 : 0);
                break;
            case Constants.CMD_READ_TIME:
                reply(Constants.NOTIFY_TIME, (int) clock, (int) (clock >> 8), (int) (clock >> 16), (int) (clock >> 24));
                break;
            case Constants.CMD_WRITE_TIME:
                clock = littleEndian(frame, 2, 4);
                status(Constants.NOTIFY_TIME_STATUS, true);
                break;
            case Constants.CMD_READ_AUTOOFFTIME:
                reply(Constants.NOTIFY_AUTOOFFTIME, autoOffTime, autoOffTime >> 8);
                break;
            case Constants.CMD_WRITE_AUTOOFFTIME:
                autoOffTime = (int) littleEndian(frame, 2, 2);
                status(Constants.NOTIFY_AUTOOFFTIME_STATUS, true);
                break;
            case Constants.CMD_READ_USEDMEM:
                reply(Constants.NOTIFY_USEDMEM, usedMemory);
                break;
            case Constants.CMD_READ_AUTOONMODE:
                reply(Constants.NOTIFY_AUTOONMODE, autoOn ? 1 : 0);
                break;
            case Constants.CMD_WRITE_AUTOONMODE:
                autoOn = arg == 1;
                status(Constants.NOTIFY_AUTOONMODE_STATUS, true);
                break;
            case Constants.CMD_READ_BEEP:
                reply(Constants.NOTIFY_BEEP, beep ? 1 : 0);
                break;
            case Constants.CMD_WRITE_BEEP:
                beep = arg == 1;
                status(Constants.NOTIFY_BEEP_STATUS, true);
                break;
            case Constants.CMD_WRITE_FACTORYRESET:
                beep = true;
                autoOn = true;
                sensitivity = 2;
                autoOffTime = 30;
                offlinePackets.clear();
                status(Constants.NOTIFY_FACTORYRESET_STATUS, true);
                break;
            case Constants.CMD_READ_SENSITIVITY:
                reply(Constants.NOTIFY_SENSITIVITY, sensitivity);
                break;
            case Constants.CMD_WRITE_SENSITIVITY:
                sensitivity = arg;
                status(Constants.NOTIFY_SENSITIVITY_STATUS, true);
                break;
            case Constants.CMD_READ_LED:
                reply(Constants.NOTIFY_LED, led);
                break;
            case Constants.CMD_WRITE_LED:
                led = arg;
                status(Constants.NOTIFY_LED_STATUS, true);
                break;
            case Constants.READ_PENENABLE_LED:
                reply(Constants.NOTIFY_PENENABLE_LED, enableLed ? 1 : 0);
                break;
            case Constants.WRITE_PENENABLE_LED:
                enableLed = arg == 1;
                status(Constants.NOTIFY_WRITE_PENENABLE_LED, true);
                break;
            case Constants.CMD_READ_PRESSURE:
                reply(Constants.NOTIFY_PRESSURE_VALUE, twentyPressure, twentyPressure >> 8,
                        threeHundredPressure, threeHundredPressure >> 8);
                break;
            case Constants.CMD_CUSTOMER_ID:
                reply(Constants.NOTIFY_CUSTOMER_ID, customerId, customerId >> 8, subCustomerId, subCustomerId >> 8);
                break;
            case Constants.CMD_WRITE_CUSTOMERID:
                customerId = (int) littleEndian(frame, 2, 2);
                subCustomerId = (int) littleEndian(frame, 4, 2);
                status(Constants.NOTIFY_WRITE_CUSTOMERID, true);
                break;
            case Constants.READ_PEN_TYPE:
                reply(Constants.NOTIFY_PEN_TYPE, penType);
                break;
            case Constants.READ_PEN_DOTTYPE:
                reply(Constants.NOTIFY_PEN_DOTTYPE, dotType);
                break;
            case Constants.WRITE_PEN_DATATYPE:
                dotType = arg;
                status(Constants.NOTIFY_WRITE_PEN_DATATYPE, true);
                break;
            case Constants.READ_PEN_DATATYPE:
                reply(Constants.NOTIFY_READ_PEN_DATATYPE, dataType);
                break;
            case Constants.WRITE_PENPOINT_PARA:
                status(Constants.NOTIFY_WRITE_PENPOINT_PARA, true);
                break;
            case Constants.WRITE_OTA_PARA:
                otaMode = true;
                otaPackets = 0;
                otaImage.reset();
                status(Constants.NOTIFY_WRITE_OTA_PARA, true);
                break;
            case Constants.CMD_READ_MCU_UINQUE_CODE:
                reply(Constants.NOTIFY_READ_MCU_UNIQUE_CODE, 0);
                break;
            case Constants.CMD_READ_MCU_TEST_VERSION:
                reply(Constants.NOTIFY_READ_MCU_TEST_VERSION, 1, mcuPatch, mcuHigh, mcuLow);
                break;
            case Constants.SET_PEN_MCU_SETTING:
                mcuUpgrading = true;
                mcuSequence = 0;
                mcuData = new ByteArrayOutputStream();
                status(Constants.NOTIFY_SET_PEN_MCU_SETTING, true);
                break;
            case Constants.CMD_WRITE_PEN_SAVE_OFFLINE_DATA:
                saveOffline = arg == 1;
                status(Constants.NOTIFY_WRITE_PEN_SAVE_OFFLINE_DATA_STATUS, true);
                break;
            case Constants.CMD_OFFLINE_INFO:
                int bytes = offlinePackets.size() * 10;
                reply(Constants.NOTIFY_OFFLINE_INFO, bytes, bytes >> 8, bytes >> 16, bytes >> 24);
                break;
            case Constants.CMD_WRITE_OFFLINE_UPLOAD:
                if (arg == 0) {
                    offlineSent = 0;
                    status(Constants.NOTIFY_OFFLINE_UPLOAD_STATUS, true);
                    startOfflineStream();
                } else {
                    offlineStreaming = false;
                    status(Constants.NOTIFY_OFFLINE_STOP_STATUS, true);
                }
                break;
            case Constants.CMD_WRITE_OFFLINE_PAUSE_OR_CONTINUE:
                if (arg == 1) {
                    status(Constants.NOTIFY_OFFLINE_CONTINUE_STATUS, true);
                    startOfflineStream();
                } else {
                    offlineStreaming = false;
                    status(Constants.NOTIFY_OFFLINE_PAUSE_STATUS, true);
                }
                break;
            case Constants.CMD_OFFLINE_COMFIRM:
                status(Constants.NOTIFY_OFFLINE_CONFIRM_STATUS, true);
                break;
            case Constants.CMD_OFFLINE_DELET:
                offlinePackets.clear();
                status(Constants.NOTIFY_OFFLINE_DELET_STATUS, true);
                break;
            case Constants.NOTIFY_SET_PEN_BUZZER_BUZZES:
                send(COMMAND, new byte[]{Constants.NOTIFY_SET_PEN_BUZZER_BUZZES, 0x03, 0x04, 0x00, 0x00});
                break;
            default:
                // the heartbeat and anything unknown go unanswered
                break;
        }
    }

    private static long littleEndian(byte[] frame, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (frame[offset + i] & 0xFF);
        }
        return value;
    }

    private static byte[] concat(byte[] head, byte[] tail) {
        byte[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    // ---- strokes ----

    /** Writes a stroke on a page: sent live, or kept for offline while the save-offline mode is on. */
    public void writeStroke(int book, int page, Point... points) {
        List<byte[]> packets = new ArrayList<>();
        Point base = points[0];
        byte[] basePacket = new byte[10];
        basePacket[0] = (byte) 0xFE;
        basePacket[1] = 0x01;
        basePacket[2] = (byte) 0xA0;
        int bookX = book % 32, bookY = book / 32, pageX = page % 16, pageY = page / 16;
        basePacket[3] = (byte) (bookX >> 3);
        basePacket[4] = (byte) (((bookX & 0x07) << 5) | (pageX << 1) | (base.x >> 8));
        basePacket[5] = (byte) base.x;
        basePacket[6] = 0;
        basePacket[7] = (byte) (bookY >> 1);
        basePacket[8] = (byte) (((bookY & 0x01) << 7) | (pageY << 3) | (base.y >> 6));
        basePacket[9] = (byte) ((base.y & 0x3F) << 2);
        packets.add(basePacket);
        long seconds = clock;
        packets.add(new byte[]{(byte) 0xFE, 0x02, (byte) (base.angle >> 6), (byte) (((base.angle & 0x3F) << 2) | (base.force >> 8)),
                (byte) base.force, (byte) counter++, (byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24)});
        for (int i = 1; i <= points.length; i++) {
            Point point = points[Math.min(i, points.length - 1)];
            int force = i == points.length ? 0 : point.force;
            int dx = Math.abs(point.x - base.x), dy = Math.abs(point.y - base.y);
            int signX = point.x >= base.x ? 0x04 : 0, signY = point.y >= base.y ? 0x04 : 0;
            packets.add(new byte[]{(byte) 0xFC, 10, (byte) (0xA0 | signX | (dx >> 6)), (byte) ((dx & 0x3F) << 2),
                    (byte) (signY | (dy >> 6)), (byte) ((dy & 0x3F) << 2), (byte) (point.angle >> 6),
                    (byte) (((point.angle & 0x3F) << 2) | (force >> 8)), (byte) force, (byte) counter++});
        }
        if (saveOffline) {
            offlinePackets.addAll(packets);
            usedMemory++;
        } else {
            for (byte[] packet : packets) {
                send(STROKE, packet);
            }
        }
    }

    /** Touches an element (OID) code. */
    public void touchCode(long code) {
        long shifted = code << 10;
        byte[] frame = new byte[10];
        frame[0] = Constants.NOTIFY_READ_OIDFORMAT;
        frame[1] = 0x08;
        for (int i = 9; i >= 3; i--) {
            frame[i] = (byte) shifted;
            shifted >>= 8;
        }
        send(COMMAND, frame);
    }

    // ---- offline notes ----

    private void startOfflineStream() {
        offlineStreaming = true;
        handler.post(this::streamOffline);
    }

    private void streamOffline() {
        if (!offlineStreaming) {
            return;
        }
        if (offlineSent >= offlinePackets.size()) {
            offlineStreaming = false;
            status(Constants.NOTIFY_OFFLINE_END_STATUS, true);
            return;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int i = 0; i < OFFLINE_PACKETS_PER_FRAME && offlineSent < offlinePackets.size(); i++) {
            frame.write(offlinePackets.get(offlineSent++), 0, 10);
        }
        send(OFFLINE, frame.toByteArray());
        handler.postDelayed(this::streamOffline, 20);
    }

    // ---- MCU upgrade and OTA ----

    private void onOfflineCommand(byte[] packet) {
        if (!mcuUpgrading) {
            if (packet[0] == Constants.READ_PEN_YMODEM) {
                send(OFFLINE, new byte[]{Constants.NOTIFY_READ_PEN_YMODEM});
            }
            return;
        }
        if (packet.length == 1 && packet[0] == 0x04) {
            byte[] image = mcuData.toByteArray();
            int sum = 0;
            for (byte b : image) {
                sum += b & 0xFF;
            }
            boolean ok = image.length == mcuLength && sum == mcuChecksum;
            send(OFFLINE, new byte[]{ok ? (byte) 0x0A : Constants.NOTIFY_READ_PEN_YMODEM_FAIL});
            mcuUpgrading = false;
            if (ok) {
                mcuImage = image;
                restart();
            }
            return;
        }
        if (packet.length < 4) {
            // not a packet: anything else goes unanswered
            return;
        }
        byte[] body = Arrays.copyOfRange(packet, 2, packet.length - 2);
        int crc = crc16(body);
        boolean ok = (packet[1] & 0xFF) == (mcuSequence & 0xFF)
                && (packet[packet.length - 2] & 0xFF) == (crc >> 8) && (packet[packet.length - 1] & 0xFF) == (crc & 0xFF);
        if (ok) {
            if (mcuSequence == 0) {
                mcuChecksum = (int) bigEndian(body, 0);
                mcuLength = (int) bigEndian(body, 4);
            } else {
                mcuData.write(body, 0, body.length);
            }
            mcuSequence++;
        }
        send(OFFLINE, new byte[]{ok ? (byte) 0x06 : (byte) 0x15});
    }

    private static long bigEndian(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFFL) << 24) | ((bytes[offset + 1] & 0xFF) << 16) | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }

    // CRC-16/XMODEM, bit by bit
    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            for (int bit = 7; bit >= 0; bit--) {
                boolean top = ((crc >> 15) & 1) != (((b & 0xFF) >> bit) & 1);
                crc = (crc << 1) & 0xFFFF;
                if (top) {
                    crc ^= 0x1021;
                }
            }
        }
        return crc;
    }

    private void onOtaPacket(byte[] packet) {
        if (otaMode && (int) littleEndian(packet, 0, 2) == otaPackets) {
            otaImage.write(packet, 2, packet.length - 2);
            otaPackets++;
        }
    }

    // ---- USB ----

    /** Plugs the pen in as a USB device with UsbController's vendor and product ids. */
    public void attachUsb() {
        attachUsb(new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1));
    }

    /** Plugs the pen in with these endpoints on its interface. */
    public void attachUsb(UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(0, 0, name, UsbConstants.USB_CLASS_HID, 0, 0);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, name, 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", Constants.VENDOR_ID, Constants.PRODUCT_ID, 0, 0, 0,
                "stand-in", name, "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        ShadowPenUsbConnection.pen = this;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
    }

    /** Unplugs the pen. */
    public void detachUsb() {
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(usbDevice);
        ShadowPenUsbConnection.pen = null;
        usbDevice = null;
    }

    /** A report the pen sends to the host, or -1 when none comes within the time-out. */
    int readUsbReport(byte[] buffer, int timeoutMillis) throws InterruptedException {
        byte[] report = usbReports.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        if (report == null) {
            return -1;
        }
        System.arraycopy(report, 0, buffer, 0, Math.min(buffer.length, report.length));
        return report.length;
    }

    /** A report the host writes: [0xCF, 0x03, frame]. */
    void writeUsbReport(byte[] report) {
        onCommand(Arrays.copyOfRange(report, 2, 4 + (report[3] & 0xFF)));
    }
}
