/*
 * Keeps one agent per process that links to a single pen, either over Bluetooth GATT or through
 * UsbController. A Bluetooth connect discovers services, then turns on three notifying
 * characteristics one at a time through a serial operation queue. Only after that does it record
 * the pen's address and report onConnected. Writes from PenCommand go through the same queue, and
 * the write and descriptor callbacks move it on. Incoming bytes are routed by characteristic or by
 * USB frame type to stroke, command or offline handlers, which cut them into 10-byte packets or
 * pass them on to PenCommandNotify, PenData and the MCU upgrade callbacks.
 */
package com.midera.tqlpencomm;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.pen.PenCommand;
import com.midera.tqlpencomm.pen.PenCommandNotify;
import com.midera.tqlpencomm.pen.PenData;
import com.midera.tqlpencomm.pen.PenUtils;
import com.midera.tqlpencomm.util.BLEByteUtil;
import com.midera.tqlpencomm.util.BLELogUtil;
import com.midera.tqlpencomm.util.UsbController;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The SDK's centre: owns the Bluetooth (or USB) link to one pen, sends PenCommand's frames and
 * hands the pen's notifications to PenCommandNotify, PenData and the MCU upgrade callbacks.
 */
public class PenCommAgent {

    private static final String TAG = "PenCommAgent";
    /**
     * Milliseconds before mConnectTimeOutRunnable fires; it is cancelled only when service setup
     * finishes.
     */
    private static final int CONNECT_TIME_OUT = 10000;
    /**
     * Values of connectedDeviceType. Bluetooth is the default, and USB is set only when a USB
     * connection succeeds.
     */
    private static final int CONNECTED_BLUETOOTH = 0;
    private static final int CONNECTED_USB = 1;
    /**
     * Notifications are cut into packets of this many bytes, and a shorter tail is dropped.
     */
    private static final int PACKET_SIZE = 10;

    /**
     * Created by the first GetInstance call and kept for the life of the process.
     */
    private static PenCommAgent instance;

    private final Context context;
    /**
     * The timeout, PenCommand and PenCommandNotify all post on this one main-thread handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TimeOut timeOut;
    private final PenCommand penCommand;
    private final PenCommandNotify penCommandNotify;
    private final PenData penData;
    private final UsbController usbController;
    /**
     * Null until setTQLPenSignalListener is called, so every use in this class checks it first.
     */
    private TQLPenSignal penSignal;

    /**
     * The current GATT client. It is replaced on each connect and nulled by forgetConnection,
     * which lets callbacks from an older client be told apart.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set only at the end of service setup, and writeData refuses to send until then.
     */
    private String curMac;
    private int connectedDeviceType = CONNECTED_BLUETOOTH;
    // GATT takes one operation at a time: each waits here for the one before it to complete.
    private final LinkedList<Runnable> gattOperations = new LinkedList<>();
    /**
     * True from when an operation starts until its write callback, or its failed start, calls
     * nextGattOperation.
     */
    private boolean gattBusy;

    /**
     * Together with progressNum this gives the offline progress percentage; both are set from
     * outside through the setters.
     */
    private int offlineNum;
    private int progressNum;

    private StartMcuUpgrade startMcuUpgrade;
    private MCUPenCmdInterface mcuPenCmdInterface;
    private ReqEndOrderCmdInterface reqEndOrderCmdInterface;
    /**
     * Set when the one-byte 0x04 frame is sent, so that the next offline reply goes to
     * reqEndOrderCmdInterface instead of mcuPenCmdInterface.
     */
    private boolean isMcuEndSent;

    public interface StartMcuUpgrade {
        void onStartMcuUpgrade(int status);
    }

    public interface MCUPenCmdInterface {
        void startMCUUpgrade(byte order);
    }

    public interface ReqEndOrderCmdInterface {
        void ReqEndOrderCmd(int type);
    }

    /**
     * PenCommand and PenCommandNotify get this agent and the main-thread handler, PenData gets the
     * agent only, and USB events reach usbCallbackListener.
     */
    private PenCommAgent(Application application) {
        context = application;
        timeOut = new TimeOut(this);
        usbController = UsbController.getInstance(application);
        penCommand = new PenCommand(this, usbController, handler);
        penCommandNotify = new PenCommandNotify(this, handler);
        penData = new PenData(this);
        usbController.setUsbCallbackListener(usbCallbackListener);
    }

    /**
     * The application from the first call is kept, and later arguments are ignored.
     */
    public static synchronized PenCommAgent GetInstance(Application application) {
        if (instance == null) {
            instance = new PenCommAgent(application);
        }
        return instance;
    }

    /**
     * The same listener goes to the timeout, command-notify and data parts, so all of them report
     * to one object; calling again replaces it in each.
     */
    public void setTQLPenSignalListener(TQLPenSignal listener) {
        penSignal = listener;
        timeOut.setPenSignal(listener);
        penCommandNotify.setPenSignal(listener);
        penData.setPensignal(listener);
    }

    public PenCommand getPenCommand() {
        return penCommand;
    }

    public TimeOut getTimeOut() {
        return timeOut;
    }

    public String getCurMac() {
        return curMac;
    }

    public int getConnectedDeviceType() {
        return connectedDeviceType;
    }

    /**
     * Any earlier connection is torn down before the timeout is armed, so the new connection
     * starts from cleared state.
     */
    public void connect(String mac) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        stopConnect();
        handler.postDelayed(timeOut.mConnectTimeOutRunnable, CONNECT_TIME_OUT);
        // autoConnect is false, so Android makes a direct attempt instead of waiting for the pen
        // to appear.
        mBluetoothGatt = adapter.getRemoteDevice(mac).connectGatt(context, false, gattCallback);
    }

    /**
     * State is cleared before the old client is closed. Its later disconnect callback then fails
     * the gatt == mBluetoothGatt test and does not report onDisconnected.
     */
    public void stopConnect() {
        BluetoothGatt gatt = mBluetoothGatt;
        forgetConnection();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Shares the lock with the queue methods. Dropping the pending operations here means none of
     * them later runs against the closed client.
     */
    private synchronized void forgetConnection() {
        mBluetoothGatt = null;
        curMac = null;
        gattOperations.clear();
        gattBusy = false;
    }

    public void disconnect(String mac) {
        // This only disconnects; the STATE_DISCONNECTED callback then closes the client, clears
        // state and reports onDisconnected. The address test ignores case, unlike writeData's.
        if (mBluetoothGatt != null && mBluetoothGatt.getDevice().getAddress().equalsIgnoreCase(mac)) {
            mBluetoothGatt.disconnect();
        }
    }

    public void writeData(String mac, String serviceUUID, String characteristicUUID, byte[] data) {
        final BluetoothGatt gatt = mBluetoothGatt;
        // mac must equal curMac exactly, case included. curMac is null until setup finishes, so
        // early writes are refused.
        if (gatt == null || !mac.equals(curMac)) {
            onException("no connected pen " + mac);
            return;
        }
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUUID));
        final BluetoothGattCharacteristic characteristic = service == null ? null
                : service.getCharacteristic(UUID.fromString(characteristicUUID));
        if (characteristic == null) {
            onException("no characteristic " + characteristicUUID + " in service " + serviceUUID);
            return;
        }
        // The value is set when the operation's turn comes, so two queued writes to one
        // characteristic each send their own bytes.
        runGattOperation(new Runnable() {
            public void run() {
                characteristic.setValue(data);
                // A refused write brings no onCharacteristicWrite, so the queue is moved on here;
                // without this it would stay busy.
                if (!gatt.writeCharacteristic(characteristic)) {
                    nextGattOperation();
                }
            }
        });
    }

    /**
     * Logs the message and reports it to the listener; nothing is thrown to the caller.
     */
    private void onException(String message) {
        BLELogUtil.e(TAG, message);
        if (penSignal != null) {
            penSignal.onException(new BLEException(message));
        }
    }

    /**
     * Starts the operation at once only when nothing is in flight; otherwise it waits until
     * nextGattOperation reaches it.
     */
    private synchronized void runGattOperation(Runnable operation) {
        gattOperations.add(operation);
        if (!gattBusy) {
            nextGattOperation();
        }
    }

    /**
     * Runs the next queued operation, or marks the queue idle when it is empty. The lock is
     * reentrant, so an operation that fails at once can call this again from inside run.
     */
    private synchronized void nextGattOperation() {
        Runnable operation = gattOperations.poll();
        gattBusy = operation != null;
        if (operation != null) {
            operation.run();
        }
    }

    private void enableNotification(final BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service = gatt.getService(serviceUUID);
        final BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            onException("no characteristic " + characteristicUUID);
            return;
        }
        runGattOperation(new Runnable() {
            public void run() {
                // Enabling locally is not enough: the pen sends notifications only after its CCCD
                // descriptor is written with ENABLE_NOTIFICATION_VALUE.
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Constants.DESCRIPTOR_CCCD);
                // With no descriptor there is nothing to write and no onDescriptorWrite will
                // arrive, so the queue is advanced directly.
                if (descriptor == null) {
                    nextGattOperation();
                    return;
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!gatt.writeDescriptor(descriptor)) {
                    nextGattOperation();
                }
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BLELogUtil.i(TAG, "onConnectionStateChange status=" + status + ",newState=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery leads to onServicesDiscovered, which finishes the setup.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Every disconnected client is closed, but only the current one clears state and
                // notifies the listener.
                gatt.close();
                if (gatt != mBluetoothGatt) {
                    return;
                }
                forgetConnection();
                if (penSignal != null) {
                    penSignal.onDisconnected();
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // The three notification setups are queued, so each waits for the previous descriptor
            // write to complete.
            enableNotification(gatt, Constants.STROKE_SERVICE_UUID, Constants.STROKE_NOTIFY_CHAR_UUID);
            enableNotification(gatt, Constants.COMMAND_SERVICE_UUID, Constants.COMMAND_NOTIFY_CHAR_UUID);
            enableNotification(gatt, Constants.OFFLINE_SERVICE_UUID, Constants.OFFLINE_NOTIFY_CHAR_UUID);
            // This step is queued last, so it runs only after all three setups are done;
            // onConnected therefore means the notifications are on.
            runGattOperation(new Runnable() {
                public void run() {
                    handler.removeCallbacks(timeOut.mConnectTimeOutRunnable);
                    curMac = gatt.getDevice().getAddress();
                    connectedDeviceType = CONNECTED_BLUETOOTH;
                    // Frees the queue before onConnected, so commands the listener sends from that
                    // callback start at once instead of waiting behind gattBusy.
                    nextGattOperation();
                    if (penSignal != null) {
                        penSignal.onConnected();
                    }
                    // When this flag is set, the offline list is requested as soon as the pen is
                    // ready.
                    if (PenUtils.isReqOfflineData) {
                        getPenOfflineDataList();
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Advances the queue whatever the status, so one failed write does not block later
            // operations.
            nextGattOperation();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            nextGattOperation();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();
            byte[] value = characteristic.getValue();
            if (Constants.STROKE_NOTIFY_CHAR_UUID.equals(uuid)) {
                onStrokeData(value);
            } else if (Constants.COMMAND_NOTIFY_CHAR_UUID.equals(uuid)) {
                onCommandData(value);
            } else if (Constants.OFFLINE_NOTIFY_CHAR_UUID.equals(uuid)) {
                onOfflineData(value);
            }
        }
    };

    private void onStrokeData(byte[] value) {
        // Example: 25 bytes give packets starting at 0 and 10, and the last 5 bytes are dropped.
        // Live packets go to splitFiltration with true.
        for (int i = 0; i + PACKET_SIZE <= value.length; i += PACKET_SIZE) {
            penData.splitFiltration(Arrays.copyOfRange(value, i, i + PACKET_SIZE), true);
        }
    }

    private void onCommandData(byte[] value) {
        // This reply answers an MCU upgrade request. Its byte 2 goes to startMcuUpgrade, and
        // PenCommandNotify never sees it.
        if (value[0] == Constants.NOTIFY_SET_PEN_MCU_SETTING) {
            if (startMcuUpgrade != null) {
                startMcuUpgrade.onStartMcuUpgrade(value[2]);
            }
            return;
        }
        penCommandNotify.penNotifyCommand(value);
    }

    private void onOfflineData(byte[] value) {
        // During an MCU upgrade the offline channel carries upgrade replies instead of strokes,
        // and only their first byte is used.
        if (PenUtils.isMcuUpgrade) {
            if (isMcuEndSent) {
                isMcuEndSent = false;
                if (reqEndOrderCmdInterface != null) {
                    // The end-order reply is passed unsigned, from 0 to 255, while the start path
                    // passes the signed byte.
                    reqEndOrderCmdInterface.ReqEndOrderCmd(value[0] & 0xFF);
                }
            } else if (mcuPenCmdInterface != null) {
                mcuPenCmdInterface.startMCUUpgrade(value[0]);
            }
            return;
        }
        // Each 10-byte packet goes to PenData.split with false and adds one to progressNum.
        for (int i = 0; i + PACKET_SIZE <= value.length; i += PACKET_SIZE) {
            penData.split(Arrays.copyOfRange(value, i, i + PACKET_SIZE), false);
            progressNum++;
        }
        // Example: offlineNum 40 and progressNum 10 report 25. With offlineNum 0 nothing is
        // reported, which avoids dividing by zero.
        if (offlineNum > 0 && penSignal != null) {
            penSignal.onReceiveOfflineProgress(progressNum * 100 / offlineNum);
        }
    }

    private final UsbController.UsbCallbackListener usbCallbackListener = new UsbController.UsbCallbackListener() {
        @Override
        public void connectionSuccess() {
            connectedDeviceType = CONNECTED_USB;
            // The heartbeat starts before the listener hears that the pen is connected.
            penCommand.startHeartBeat();
            if (penSignal != null) {
                penSignal.onConnected();
            }
        }

        @Override
        public void connectionFailed(String msg) {
            BLELogUtil.e(TAG, "usb connectionFailed " + msg);
            if (penSignal != null) {
                penSignal.onConnectFailed();
            }
        }

        @Override
        public void disconnection() {
            if (penSignal != null) {
                penSignal.onDisconnected();
            }
        }

        @Override
        public void receiveData(byte[] data) {
            // A USB frame is a type byte, an unsigned length byte, then the payload. For example,
            // {0xD1, 3, a, b, c} hands {a, b, c} to onCommandData. If the length runs past the
            // frame, copyOfRange pads the payload with zeros.
            byte[] payload = Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xFF));
            // Frame types other than these three are dropped.
            switch (data[0] & 0xFF) {
                case 0xD0:
                    onStrokeData(payload);
                    break;
                case 0xD1:
                    onCommandData(payload);
                    break;
                case 0xD2:
                    onOfflineData(payload);
                    break;
            }
        }
    };

    public void setOfflineNum(int offlineNum) {
        this.offlineNum = offlineNum;
    }

    public void setProgressNum(int progressNum) {
        this.progressNum = progressNum;
    }

    /**
     * Logs the frame in hex at debug level; isReceive only labels the direction.
     */
    public void saveLog(byte[] data, boolean isReceive) {
        BLELogUtil.d(TAG, "saveLog " + isReceive + " : " + BLEByteUtil.bytesToHexString(data));
    }

    /**
     * These wrappers forward to PenCommand, so callers that hold only the agent can send requests.
     */
    public void getPenType() {
        penCommand.ReqPenType();
    }

    public void getPenMac() {
        penCommand.ReqPenMac();
    }

    public void getPenOfflineDataList() {
        penCommand.ReqPenOffLineDataList();
    }

    public void reqPenMcuUpgrade() {
        penCommand.ReqPenMcuUpgrade();
    }

    public void reqPenYModem() {
        penCommand.ReqPenYModem(true);
    }

    public void setOTAModel() {
        penCommand.WritePenOTA();
    }

    public void ReqOfflineDataMcu(byte[] data) {
        // Only a one-byte frame of 0x04 sets the flag, and any other frame clears it.
        isMcuEndSent = data.length == 1 && data[0] == 0x04;
        penCommand.sendMcuData(data);
    }

    public void setStartMcuUpgrade(StartMcuUpgrade startMcuUpgrade) {
        this.startMcuUpgrade = startMcuUpgrade;
    }

    public void setMCUUpgrade(MCUPenCmdInterface mcuPenCmdInterface) {
        this.mcuPenCmdInterface = mcuPenCmdInterface;
    }

    public void setReqEndOrderCmd(ReqEndOrderCmdInterface reqEndOrderCmdInterface) {
        this.reqEndOrderCmdInterface = reqEndOrderCmdInterface;
    }
}
