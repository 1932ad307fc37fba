/*
 * Finds one USB device by vendor and product ID, gets the user's permission, opens it, claims its
 * first interface, and then runs long-lived loops on a shared thread pool. A broadcast receiver
 * turns attach and granted-permission broadcasts into connect attempts, and turns detach into
 * stopping those loops and closing the connection. After a successful claim, getEndpoints picks
 * the endpoints and sets penType, which decides whether commands and heartbeats go out by bulk
 * transfer on the OUT endpoint or by control transfer. A reader loop polls the IN endpoint and
 * queues matching packets in queueOnLine, and an output loop drains that queue into the listener.
 * stop ends the loops and empties the queue; close also releases the interface and unregisters the
 * receiver.
 */
package com.midera.tqlpencomm.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.midera.tqlpencomm.Constants;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The connection, interface, endpoint and penType fields are shared, without locking, by the
 * caller's thread, the receiver and the pool threads.
 */
public class UsbController {

    /**
     * This action goes into both the PendingIntent of a permission request and the receiver's
     * filter, so the system's answer comes back to mUsbReceiver.
     */
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private final static String TAG = "UsbController";
    private static UsbController instance = null;
    private Context mContext;//这里得注意一下 生命周期的问题
    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;
    /**
     * Defaults come from Constants. setId and connectUsbDevice(int, int) replace them, and the
     * receiver matches attach, detach and permission events against whatever values are current.
     */
    private int vendorId = Constants.VENDOR_ID;
    private int productId = Constants.PRODUCT_ID;

    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbInterface mUsbInterface;
    private UsbEndpoint mUsbEndpointIn, mUsbEndpointOut;

    /**
     * Set in getEndpoints to NAME_130_T41A when the interface has more than one endpoint,
     * otherwise to NAME_TQ01. It stays null until the first successful claim.
     */
    private String penType;
    private ReceiveDataRunnable mReceiveDataRunnable;
    private HeartbeatRunnable mHeartbeatRunnable;
    private OutputDataRunnable mOutputDataRunnable;
    private ThreadPoolExecutor mThreadPool;

    private UsbCallbackListener mUsbCallbackListener;
    /**
     * The reader thread fills this queue and the output thread drains it; a ConcurrentLinkedQueue
     * lets both do so without locks.
     */
    private ConcurrentLinkedQueue<byte[]> queueOnLine;
    /**
     * Keeps registerReceiver from running twice, and lets unregisterReceiver run only while the
     * receiver is registered.
     */
    private boolean isRegister = false;


    /**
     * 对于连接usb的回调
     */
    public interface UsbCallbackListener {
        void connectionSuccess();

        void connectionFailed(String msg);

        void disconnection();

        void receiveData(byte[] data);
    }

    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // The device comes from EXTRA_DEVICE. If a broadcast lacks that extra, usbDevice is
            // null and every branch below does nothing.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) || UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                if (usbDevice != null && usbDevice.getVendorId() == vendorId && usbDevice.getProductId() == productId) {
                    connectUsbDevice(usbDevice);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) || UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                if (usbDevice != null && usbDevice.getVendorId() == vendorId && usbDevice.getProductId() == productId) {
                    if (mUsbCallbackListener != null) {
                        mUsbCallbackListener.disconnection();
                    }
                    // Detach stops the worker loops, clears pending packets and closes the
                    // connection, so a device plugged in again gets a new one.
                    stop();
                    // After the field is nulled, the null checks in SendCommandRunnable and
                    // HeartbeatRunnable skip sending until a later connect opens a new connection.
                    if (mUsbDeviceConnection != null) {
                        mUsbDeviceConnection.close();
                        mUsbDeviceConnection = null;
                    }
                }
            } else if (action.equals(UsbController.ACTION_USB_PERMISSION)) {
                // A missing EXTRA_PERMISSION_GRANTED counts as a refusal because the default is
                // false, so the listener gets connectionFailed.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (usbDevice != null && usbDevice.getVendorId() == vendorId && usbDevice.getProductId() == productId) {
                        connectUsbDevice(usbDevice);
                    }
                } else {
                    if (mUsbCallbackListener != null) {
                        mUsbCallbackListener.connectionFailed("usb device no permission");
                    }
                }
            }
        }
    };


    /**
     * This is a lazy singleton. The context passed on the first call is kept for the instance's
     * whole life, and the argument of later calls is ignored. The constructor is public, so
     * instances outside the singleton can also exist.
     */
    public static UsbController getInstance(Context context) {
        if (instance == null) {
            synchronized (UsbController.class) {
                if (instance == null) {
                    instance = new UsbController(context);
                }
            }
        }
        return instance;
    }


    public UsbController(Context activity) {
        mContext = activity;

        // Registration happens once per instance; close() unregisters and clears the flag, and
        // the next connectUsbDevice() registers again.
        registerUsbReceiver();

        if (mUsbManager == null) {
            BLELogUtil.i("TAG", "mUsbManager == null");
            mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        }

        if (queueOnLine == null) {
            BLELogUtil.i("TAG", "queueOnLine == null");
            queueOnLine = new ConcurrentLinkedQueue<>();
        }

        if (mThreadPool == null) {
            // With core size 0 and a SynchronousQueue, each execute gives the task to an idle
            // thread or starts a new one, and idle threads end after 3 seconds. Each endless loop
            // therefore holds its own thread and never waits behind another task.
            mThreadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 3L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        }
    }


    /**
     * Only stores the IDs and returns this for chaining, e.g. getInstance(ctx).setId(v,
     * p).connectUsbDevice(). It does not reconnect.
     */
    public UsbController setId(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
        return this;
    }

    public void setUsbCallbackListener(UsbCallbackListener mUsbCallbackListener) {
        this.mUsbCallbackListener = mUsbCallbackListener;
    }

    public void connectUsbDevice() {
        connectUsbDevice(this.vendorId, this.productId);
    }

    /**
     * Each call becomes a separate pool task, so two quick calls may run at the same time, and
     * their order on the wire is not fixed by call order.
     */
    public void sendCommand(byte[] bytes) {
        mThreadPool.execute(new SendCommandRunnable(bytes));
    }

    private class SendCommandRunnable implements Runnable {

        private byte[] bytes;

        public SendCommandRunnable(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public void run() {

            // penType is set only inside getEndpoints(), so a command sent before a successful
            // claim of the interface matches neither type and is dropped.
            if (Constants.NAME_130_T41A.equals(penType)) {
                if (mUsbDeviceConnection != null && mUsbEndpointOut != null && bytes != null) {
                    // A timeout of 0 waits with no limit. bulkTransfer returns the byte count, or
                    // a negative value on error, so only a positive result is logged as success.
                    int i = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, bytes, bytes.length, 0);
                    boolean succeed = i > 0;
                    BLELogUtil.i("TAG", succeed ? "发送指令成功" : "发送指令失败");
                }
            } else if (Constants.NAME_TQ01.equals(penType)) {
                // This type has only one endpoint, an IN endpoint. The command does not go through
                // it but is sent as a control transfer on endpoint zero, again with no timeout.
                if (mUsbDeviceConnection != null && mUsbEndpointIn != null && bytes != null) {
                    int controlTransfer = mUsbDeviceConnection.controlTransfer(0x21, 0x09, 0x0200, 0x00, bytes, bytes.length, 0);
                    boolean succeed = controlTransfer > 0;
                    BLELogUtil.i("TAG", succeed ? "发送指令成功" : "发送指令失败");
                }
            }
        }
    }


    /**
     * The filter covers all five actions that mUsbReceiver checks for.
     */
    private IntentFilter makeUsbFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        return filter;
    }

    /**
     * 查询到usb
     */

    public UsbDevice findUsbDevice() {
        return findUsbDevice(this.vendorId, this.productId);
    }

    /**
     * Scans every attached device. If several match, the one visited last in the map's iteration
     * is returned. The result is null when nothing matches or when there is no manager.
     */
    public UsbDevice findUsbDevice(int vendorId, int productId) {
        if (mUsbManager == null) {
            return null;
        }
        UsbDevice matchedDevice = null;
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (device == null) {
                continue;
            }
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                matchedDevice = device;
            }
        }
        return matchedDevice;
    }

    /**
     * With permission, it connects at once. Otherwise the system asks the user, and the answer
     * arrives later as an ACTION_USB_PERMISSION broadcast; on grant the receiver calls this method
     * again, which then reaches connect.
     */
    public void connectUsbDevice(UsbDevice usbDevice) {
        registerUsbReceiver();
        if (usbDevice != null) {
            if (mUsbManager.hasPermission(usbDevice)) {
                BLELogUtil.i("TAG", "有权限");
                connect(usbDevice);
            } else {
                BLELogUtil.i("TAG", "没权限");
                Intent intent = new Intent(ACTION_USB_PERMISSION);
                PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                mUsbManager.requestPermission(usbDevice, permissionIntent);
            }
        }
    }

    /**
     * The IDs are stored first so the receiver matches the same device. If no device is found,
     * mUsbDevice becomes null and no callback fires.
     */
    public void connectUsbDevice(int vendorId, int productId) {
        registerUsbReceiver();
        setId(vendorId, productId);
        mUsbDevice = findUsbDevice(vendorId, productId);
        if (mUsbDevice != null) {
            if (mUsbManager.hasPermission(mUsbDevice)) {
                connect(mUsbDevice);
            } else {
                Intent intent = new Intent(ACTION_USB_PERMISSION);
                PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                mUsbManager.requestPermission(mUsbDevice, permissionIntent);
            }
        }
    }

    /**
     * Registers the receiver unless it already is; connectUsbDevice() calls it too, so after
     * close() the permission answer and attach events of a later connect are heard.
     */
    private void registerUsbReceiver() {
        if (!isRegister) {
            mContext.registerReceiver(mUsbReceiver, makeUsbFilter());
            isRegister = true;
        }
    }

    /**
     * Returns false whenever a step reports connectionFailed. connectionSuccess fires as soon as
     * the claim succeeds, before endpoints are checked, so one attempt can report success and then
     * failure.
     */
    public boolean connect(UsbDevice usbDevice) {
        BLELogUtil.i("TAG", "connectUsbDevices(UsbDevice device)");
        boolean result = true;
        if (mUsbManager == null || usbDevice == null) {
            BLELogUtil.i("TAG", "mUsbManager == null || device == null");
            if (mUsbCallbackListener != null) {
                mUsbCallbackListener.connectionFailed("usbManager == null || usbDevice == null");
            }
            result = false;
        }
        // Only interface 0 is used; any other interfaces of the device are ignored.
        mUsbInterface = usbDevice.getInterface(0);
        if (mUsbInterface == null) {
            BLELogUtil.i("TAG", "mUsbInterface == null");
            if (mUsbCallbackListener != null) {
                mUsbCallbackListener.connectionFailed("usbInterface == null");
            }
            result = false;
        }
        try {
            mUsbDeviceConnection = mUsbManager.openDevice(usbDevice);
            // Passing true asks Android to detach any kernel driver bound to the interface before
            // claiming it.
            boolean claimInterface = mUsbDeviceConnection.claimInterface(mUsbInterface, true);
            BLELogUtil.i("TAG", "打开传输端点" + claimInterface);
            if (claimInterface) {
                if (mUsbCallbackListener != null) {
                    mUsbCallbackListener.connectionSuccess();
                }
                this.getEndpoints(mUsbInterface);
                if (mUsbEndpointIn == null) {
                    BLELogUtil.i("TAG", "mUsbEndpointIn == null");
                    if (mUsbCallbackListener != null) {
                        mUsbCallbackListener.connectionFailed("usbEndpointIn == null");
                    }
                    result = false;
                } else {
                    // The reader and output threads start only when an IN endpoint was found.
                    this.receiveData(mUsbDeviceConnection);
                }
            } else {
                if (mUsbCallbackListener != null) {
                    mUsbCallbackListener.connectionFailed("claimInterface() is failed");
                }
                mUsbDeviceConnection.close();
                mUsbDeviceConnection = null;
                result = false;
            }
        } catch (Exception e) {
            if (mUsbCallbackListener != null) {
                mUsbCallbackListener.connectionFailed(e.getMessage());
            }
            result = false;
            e.printStackTrace();
        }

        return result;
    }


    /**
     * The new reader is bound to the given connection. The old loops stop only at their next check
     * of running, so they can briefly run alongside the new ones.
     */
    private void receiveData(UsbDeviceConnection connection) {
        // The loops of an earlier connect stop before new ones replace them.
        if (mReceiveDataRunnable != null) {
            mReceiveDataRunnable.stopMe();
        }
        if (mOutputDataRunnable != null) {
            mOutputDataRunnable.stopMe();
        }
        mReceiveDataRunnable = new ReceiveDataRunnable(connection);
        mOutputDataRunnable = new OutputDataRunnable();
        mThreadPool.execute(mReceiveDataRunnable);
        mThreadPool.execute(mOutputDataRunnable);
    }

    /**
     * With several endpoints, only interrupt endpoints are taken, and the last IN and the last OUT
     * seen win; for example, one interrupt IN plus one interrupt OUT sets both. With a single
     * endpoint, it is used only if it is an interrupt IN.
     */
    private void getEndpoints(UsbInterface mInterface) {
        BLELogUtil.i("TAG", "getEndpoints: " + mInterface.getEndpointCount());
        if (mInterface != null) {
            if (mInterface.getEndpointCount() > 1) {
                penType = Constants.NAME_130_T41A;
                for (int i = 0, count = mInterface.getEndpointCount(); i < count; i++) {
                    UsbEndpoint ep = mInterface.getEndpoint(i);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            BLELogUtil.i("TAG", "ep.getDirection() == UsbConstants.USB_DIR_IN");
                            mUsbEndpointIn = ep;
                        } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            BLELogUtil.i("TAG", "ep.getDirection() == UsbConstants.USB_DIR_OUT");
                            mUsbEndpointOut = ep;
                        }
                    }
                }
            } else {
                penType = Constants.NAME_TQ01;
                UsbEndpoint ep = mInterface.getEndpoint(0);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        BLELogUtil.i("TAG", "ep.getDirection() == UsbConstants.USB_DIR_IN");
                        mUsbEndpointIn = ep;
                    }
                }
            }

        }
    }

    /**
     * Replaces any earlier heartbeat loop. The bytes are resent about every 2000 ms for as long as
     * the loop runs.
     */
    public void startHeartbeat(byte[] bytes) {
        if (mHeartbeatRunnable != null) {
            mHeartbeatRunnable.stopMe();
        }
        mHeartbeatRunnable = new HeartbeatRunnable(bytes);
        mThreadPool.execute(mHeartbeatRunnable);
    }

    /**
     * This only raises the stop flags. Each loop ends after its current sleep or transfer returns,
     * which can take up to the 2000 ms read timeout. The connection stays open. Clearing the queue
     * means leftover packets are not delivered after a later connect.
     */
    public void stop() {
        Log.i(TAG, "close USB Connection");
        if (mReceiveDataRunnable != null) {
            mReceiveDataRunnable.stopMe();
        }
        if (mHeartbeatRunnable != null) {
            mHeartbeatRunnable.stopMe();
        }
        if (mOutputDataRunnable != null) {
            mOutputDataRunnable.stopMe();
        }

        if (queueOnLine != null) {
            if (!queueOnLine.isEmpty()) {
                queueOnLine.clear();
            }
        }
    }


    public void close() {
        stop();

        // Releasing needs both the connection and the claimed interface, so this is skipped if the
        // claim never happened.
        if (mUsbDeviceConnection != null && mUsbInterface != null) {
            mUsbDeviceConnection.releaseInterface(mUsbInterface);
            mUsbDeviceConnection.close();
            mUsbInterface = null;
        }

        if (isRegister) {
            mContext.unregisterReceiver(mUsbReceiver);
            isRegister = false;
        }
    }

    private class ReceiveDataRunnable implements Runnable {
        /**
         * This flag is volatile so that a stopMe call from another thread is seen by the loop.
         */
        private volatile Boolean running = true;

        private UsbDeviceConnection mUsbDeviceConnection;

        public ReceiveDataRunnable(UsbDeviceConnection mUsbDeviceConnection) {
            this.mUsbDeviceConnection = mUsbDeviceConnection;
        }

        public void stopMe() {
            running = false;
        }

        @Override
        public void run() {

            try {

                while (running) {

                    // The short sleep gives an interrupt a point to end the loop through
                    // InterruptedException.
                    Thread.sleep(1);

                    int maxPacketSize = mUsbEndpointIn.getMaxPacketSize();
                    // A new buffer is made for each read, because queued arrays pass to the output
                    // thread and must not be overwritten by the next read.
                    byte[] bytes = new byte[maxPacketSize];

                    int timeOut = 2000;

                    int i = mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, bytes, maxPacketSize, timeOut);

                    // Masking turns the signed byte into 0..255 so it can be compared with the hex
                    // values; for example, byte -48 becomes 208, which is 0xD0.
                    int firstByte = bytes[0] & 0xFF;

                    // Only reads whose first byte is one of these three values are queued. After a
                    // timeout the buffer is still all zeros, so its first byte is 0 and it is
                    // dropped.
                    if (firstByte == 0xD0 || firstByte == 0xD1 || firstByte == 0xD2) {
                        queueOnLine.add(bytes);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private class HeartbeatRunnable implements Runnable {

        private volatile Boolean running = true;

        private byte[] mBytes;

        public HeartbeatRunnable(byte[] bytes) {
            this.mBytes = bytes;
        }

        public void stopMe() {
            running = false;
        }

        @Override
        public void run() {

            try {

                while (running) {

                    // The sleep comes before each send, so the first heartbeat goes out 2000 ms
                    // after start. While penType is null, neither branch runs and the loop only
                    // waits.
                    Thread.sleep(2000);

                    if (Constants.NAME_TQ01.equals(penType)) {
                        if (mUsbDeviceConnection != null && mUsbEndpointIn != null && mBytes != null) {
                            // This is the same control transfer that sendCommand uses, but with a
                            // 2000 ms timeout so a stalled send cannot block the loop forever.
                            int controlTransfer = mUsbDeviceConnection.controlTransfer(0x21, 0x09, 0x0200, 0x00, mBytes, mBytes.length, 2000);
                            boolean isSuccess = controlTransfer > 0;
                            BLELogUtil.i("TAG", isSuccess ? "发送心跳成功" : "发送心跳失败");
                        }
                    } else if (Constants.NAME_130_T41A.equals(penType)) {

                        if (mUsbDeviceConnection != null && mUsbEndpointOut != null && mBytes != null) {
                            int i = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, mBytes, mBytes.length, 2000);
                            boolean isSuccess = i > 0;
                            BLELogUtil.i("TAG", isSuccess ? "发送心跳成功" : "发送心跳失败");
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    private class OutputDataRunnable implements Runnable {

        private volatile Boolean running = true;

        public OutputDataRunnable() {
        }

        public void stopMe() {
            running = false;
        }

        @Override
        public void run() {

            try {
                while (running) {
                    Thread.sleep(5);
                    // Each 5 ms tick drains the whole queue in FIFO order on this single thread.
                    // The listener therefore gets packets in arrival order, but on a pool thread
                    // rather than the main thread.
                    while (!queueOnLine.isEmpty()) {
                        byte[] packet = queueOnLine.poll();
                        if (packet != null) {
                            synchronized (packet) {
                                if (mUsbCallbackListener != null) {
                                    mUsbCallbackListener.receiveData(packet);
                                }
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
