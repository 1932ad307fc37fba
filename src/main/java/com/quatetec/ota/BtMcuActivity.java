/*
 * Drives a two-stage pen firmware upgrade from one combined file. The picked file is parsed into a
 * Bluetooth image and an MCU image. The MCU image is pushed to the pen packet by packet through
 * PenCommAgent, and the Bluetooth image then goes over a separate OTA connection. Each MCU packet
 * is sent from the acknowledgement callback of the previous one, tracked by the shared mcuIndex
 * and packetNumber counters. When the pen reports the MCU stage done, isBtRunning is set, and the
 * Bluetooth stage starts from the next pen-disconnect event, which reconnects and calls
 * startBluetoothOta. A file must be chosen and parsed before the upgrade button is pressed,
 * because the upload uses the arrays SplitBinData filled.
 */
package com.quatetec.ota;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.quatetec.app.App;
import com.quatetec.base.BaseActivity;
import com.quatetec.base.BindEventBus;
import com.quatetec.oidbluetooth.Constants;
import com.quatetec.oidbluetooth.R;
import com.quatetec.oidbluetooth.SearchActivity;
import com.quatetec.ota.controller.Device;
import com.quatetec.util.CRC16;
import com.quatetec.util.ConnectThread;
import com.quatetec.util.Events;
import com.quatetec.util.FileUtils;
import com.quatetec.util.SPUtils;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.pen.PenUtils;
import com.midera.tqlpencomm.util.BLEByteUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@BindEventBus
public class BtMcuActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "BtMcuActivity";
    /**
     * Handler message codes; the handler also takes code 1, which initData sends to re-read the
     * pen address and type.
     */
    private static final int MESSAGE_UPDATE_TIP = 10000;
    private static final int MESSAGE_UPDATE_PROGRESS = 20000;
    private static final int MESSAGE_FINISH_PROGRESS = 30000;
    private static final int MESSAGE_DIALOG_TIP = 40000;
    public ImageView iv_left;
    public ImageView iv_right;
    private BluetoothLeScanner mBluetoothLeScanner;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Bluetooth device resolved from mAddress in startBluetoothOta; it keeps its last value when
     * mAddress is empty.
     */
    private BluetoothDevice mDevice = null;
    /**
     * Address the Bluetooth OTA connects to, set by choseOtaMethod from the pen address and type;
     * it stays empty for pen types that method does not list.
     */
    private String mAddress = "";
    /**
     * Pen address and type from the launching intent, or from App after the two-second fallback;
     * pType is -1 when the extra is absent.
     */
    private String pAddress;
    private int pType;
    private ConnectThread thread;
    /**
     * Set once the MCU stage has finished and the Bluetooth stage is pending or running. While it
     * is set, a pen-disconnect event schedules the Bluetooth stage, and an end result from the pen
     * asks for YModem instead.
     */
    private boolean isBtRunning;
    private SharedPreferences sp;
    /**
     * Whole contents of the last chosen firmware file.
     */
    private byte[] bytes;
    private PenCommAgent penCommAgent;
    public TextView tv_title;
    private boolean isRequesting;
    public RelativeLayout rl_right, rl_left;
    private LinearLayout choseFile;
    private Button mcuUpdate;
    private TextView filePath;
    private TextView mTvBtVersionNum, mTvMcuVersionNum, mTvBtSize, mTvMcuSize, mTvBtMd5, mTvMcuMd5;
    private Dialog dialog;
    private int mMaxProgress;
    private ProgressDialog mUpgradeProgressDialog;
    /**
     * True while the MCU upload or the Bluetooth OTA connection is active; a pen-disconnect event
     * then triggers an immediate reconnect.
     */
    private boolean isOTARunning = false;
    /**
     * Image lengths read from the file header; byteMcuLengthInt is also sent in the MCU start
     * packet.
     */
    private int byteBtLengthInt;
    private int byteMcuLengthInt;
    /**
     * Images cut out of the file by SplitBinData; chkSum is the checksum of mcuFirmware that goes
     * into the start packet.
     */
    private byte[] btFirmware;
    private byte[] mcuFirmware;
    private int chkSum;

    @Override
    public void initView() {
        if (penCommAgent == null) {
            penCommAgent = PenCommAgent.GetInstance(getApplication());
        }
        tv_title = findViewById(R.id.tv_title);
        rl_left = findViewById(R.id.rl_left);
        rl_right = findViewById(R.id.rl_right);
        iv_left = findViewById(R.id.iv_left);
        iv_right = findViewById(R.id.iv_right);
        rl_left.setOnClickListener(this);
        iv_left.setOnClickListener(this);
        tv_title.setText(getResources().getString(R.string.mcu_bt_update));
        iv_right.setVisibility(View.GONE);
        filePath = findViewById(R.id.mctOtaText);
        choseFile = findViewById(R.id.choseFile);
        mcuUpdate = findViewById(R.id.mcuOtaUpgrade);
        mTvBtVersionNum = findViewById(R.id.tv_bt_version_num);
        mTvBtSize = findViewById(R.id.tv_bt_size);
        mTvBtMd5 = findViewById(R.id.tv_bt_md5);
        mTvMcuVersionNum = findViewById(R.id.tv_mcu_version_num);
        mTvMcuSize = findViewById(R.id.tv_mcu_size);
        mTvMcuMd5 = findViewById(R.id.tv_mcu_md5);

        choseFile.setOnClickListener(this);
        mcuUpdate.setOnClickListener(this);
        if (sp == null) {
            sp = getSharedPreferences("ota", MODE_PRIVATE);
        }
        // The path onPause saved is only logged here; the file path view is not refilled, so a
        // file must be picked again each time.
        String path = sp.getString("pathMcuOta", "");
        Log.e(TAG, "path=" + path);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mcu_ota;
    }

    @Override
    public void initData() {
        boolean mPermissionTip = (boolean) SPUtils.get(this, Constants.FIRST_SAVE, false);
        Log.i(TAG, "onResume mPermissionTip::" + mPermissionTip);
        if (mPermissionTip) {
            requestStoragePermission();
        } else {
            initPermissionsTip();
        }
        isBtRunning = false;
        penCommAgent.getPenType();
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Intent intent = getIntent();
        if (intent != null) {
            pAddress = intent.getStringExtra("addr");
            pType = intent.getIntExtra("type", -1);
            Log.e(TAG, "pAddress=" + pAddress + ",pType=" + pType);
            // A missing address or type is requested from the pen, and message 1 re-reads both
            // from App two seconds later; choseOtaMethod still runs now with whatever the intent
            // gave.
            if (TextUtils.isEmpty(pAddress)) {
                penCommAgent.getPenMac();
            }
            if (pType < 0) {
                penCommAgent.getPenType();
            }
            if (TextUtils.isEmpty(pAddress) || pType < 0) {
                handler.sendEmptyMessageDelayed(1, 2000);
                Toast.makeText(mContext, "未获取到笔MAC、类型，请稍后再试", Toast.LENGTH_SHORT).show();
            }
            choseOtaMethod(pAddress, pType);
        }
    }

    /**
     * Picks mAddress by pen type: types 0, 1, 3 and 8 use the pen's own address, types 2 and 16
     * use the derived OTA address, and any other type leaves mAddress as it was.
     */
    private void choseOtaMethod(String address, int penType) {
        switch (penType) {
            case 0:
            case 1:
            case 3:
                mAddress = address;
                break;
            case 2:
            case 16:
                setOtaMacAddress(address);
                break;
            case 8:
                mAddress = address;
                break;
        }
    }

    // The OTA address is the pen MAC with its last byte incremented (wrapping 0xFF to 0x00)
    private void setOtaMacAddress(String address) {
        // Only strings longer than 12 characters are changed. For example "AA:BB:CC:DD:EE:3F"
        // gives "...:40" and "...:0E" gives "0F" via addZero; earlier bytes never carry. A non-hex
        // last pair throws and leaves mAddress unchanged.
        if (!TextUtils.isEmpty(address) && address.length() > 12) {
            try {
                String lastNum = address.substring(address.length() - 2, address.length());
                int lastByte = Integer.parseInt(lastNum, 16);
                String lastNewNum;
                if (lastByte == 255) {
                    lastNewNum = "00";
                } else {
                    lastByte = lastByte + 1;
                    lastNewNum = Integer.toHexString(lastByte).toUpperCase();//转成String类型
                }
                lastNewNum = addZero(lastNewNum);
                mAddress = address.substring(0, address.length() - 2) + lastNewNum;
                Log.e(TAG, "mAddress=" + mAddress);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * MCU image cut into packets by analysisMcuData; packet n is sent while mcuIndex is n+1,
     * because index 0 is the start packet.
     */
    ArrayList<byte[]> mcuMultiData = new ArrayList<byte[]>();

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause: path= " + filePath.getText().toString());
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("pathMcuOta", filePath.getText().toString());
        edit.commit();
    }

    /**
     * Left-pads a one-character hex byte to two characters, e.g. "F" to "0F"; longer input is
     * returned unchanged.
     */
    private String addZero(String newNum) {
        if (newNum.length() == 1) {
            newNum = "0" + newNum;
        }
        return newNum;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.choseFile:
                FileUtils.openFilePath(this);
                break;
            case R.id.rl_left:
            case R.id.iv_left:
                finish();
                break;
            case R.id.mcuOtaUpgrade:
                // Without a connected pen this shows the go-connect dialog and starts nothing.
                if (isDeviceDisconnected()) return;

                // The progress dialog is created but not shown; the first MESSAGE_UPDATE_PROGRESS
                // message shows it.
                mUpgradeProgressDialog = createUpgradeProgressDialog("MCU升级中(成功后将自动进入蓝牙升级)");
                isOTARunning = true;
                // Stays set until onDestroy clears it.
                PenUtils.isMcuUpgrade = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.obj = "准备升级中";
                        message.what = MESSAGE_DIALOG_TIP;
                        handler.sendMessage(message);

                    }
                }, 100);
                // The pen is asked to enter MCU upgrade mode; its start callback resets progress
                // to 0 and begins the upload from the parsed images.
                penCommAgent.reqPenMcuUpgrade();
                penCommAgent.setStartMcuUpgrade(new PenCommAgent.StartMcuUpgrade() {
                    @Override
                    public void onStartMcuUpgrade(int status) {
                        handler.obtainMessage(MESSAGE_UPDATE_PROGRESS, 0).sendToTarget();
                        mcuUpdate();
                    }
                });
                // The loading tip is hidden after five seconds, whatever the pen has answered.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingDialog();
                    }
                }, 5000);
                break;
        }
    }

    /**
     * Reads the chosen file and splits it by fixed header offsets: BT version at bytes 4–13, BT
     * length at 14–17, BT MD5 at 18–33, MCU version at 34–43, MCU length at 44–47 and MCU MD5 at
     * 48–63. The BT image starts at byte 64 and the MCU image follows it directly. Lengths and
     * MD5s are shown in the UI, and any read or size error clears the chosen path through
     * refuseFile.
     */
    private void SplitBinData(File file) {
        try {
            bytes = readFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            refuseFile("文件读取失败");
            return;
        }
        // The 64-byte header holds the BT and MCU versions, lengths and MD5s; the images follow it.
        if (bytes.length < 64) {
            refuseFile("文件格式错误");
            return;
        }


        byte[] byteBtVersionByte = new byte[10];
        System.arraycopy(bytes, 4, byteBtVersionByte, 0, byteBtVersionByte.length);

        byte[] byteBtLengthByte = new byte[4];
        System.arraycopy(bytes, 14, byteBtLengthByte, 0, byteBtLengthByte.length);

        byte[] byteBtMd5Byte = new byte[16];
        System.arraycopy(bytes, 18, byteBtMd5Byte, 0, byteBtMd5Byte.length);
        String byteBtMd5String = BLEByteUtil.bytesToHexString(byteBtMd5Byte);

        byteBtLengthInt
                = BLEByteUtil.bytesToInt(byteBtLengthByte);
        Log.e(TAG, "蓝牙长度:" + byteBtLengthInt + ",,蓝牙MD5值:" + byteBtMd5String);

        mTvBtSize.setText(byteBtLengthInt + "");
        mTvBtMd5.setText(byteBtMd5String);

        byte[] byteMcuVersionByte = new byte[10];
        System.arraycopy(bytes, 34, byteMcuVersionByte, 0, byteMcuVersionByte.length);

        byte[] byteMcuLengthByte = new byte[4];
        System.arraycopy(bytes, 44, byteMcuLengthByte, 0, byteMcuLengthByte.length);

        byte[] byteMcuMd5Byte = new byte[16];
        System.arraycopy(bytes, 48, byteMcuMd5Byte, 0, byteMcuMd5Byte.length);
        String byteMcuMd5String = BLEByteUtil.bytesToHexString(byteMcuMd5Byte);

        // The BT length may be 0 but must fit after the header, e.g. a 1064-byte file allows at
        // most 1000 bytes.
        if (byteBtLengthInt < 0 || byteBtLengthInt > bytes.length - 64) {
            refuseFile("文件格式错误");
            return;
        }
        btFirmware = new byte[byteBtLengthInt];
        System.arraycopy(bytes, 64, btFirmware, 0, btFirmware.length);


        byteMcuLengthInt
                = BLEByteUtil.bytesToInt(byteMcuLengthByte);
        Log.e(TAG, "MCU长度:" + byteMcuLengthInt + ",,MCU MD5值" + byteMcuMd5String);
        mTvMcuSize.setText(byteMcuLengthInt + "");
        mTvMcuMd5.setText(byteMcuMd5String);

        // The MCU image must have at least one byte and fit after the BT image, e.g. a 1064-byte
        // file with a 600-byte BT image allows at most 400 bytes.
        if (byteMcuLengthInt <= 0 || byteMcuLengthInt > bytes.length - 64 - byteBtLengthInt) {
            refuseFile("文件格式错误");
            return;
        }
        mcuFirmware = new byte[byteMcuLengthInt];
        System.arraycopy(bytes, 64 + byteBtLengthInt, mcuFirmware, 0, mcuFirmware.length);

        // Computed here so sendMcuData can put it in the start packet.
        chkSum = BLEByteUtil.calCheckSum2(mcuFirmware);
    }

    // A file that can't be used is not kept as the chosen one, so an upgrade can't start from it.
    private void refuseFile(String message) {
        filePath.setText("");
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only checks that the path in the view still names an existing file; the data sent comes from
     * the images SplitBinData already parsed, not from reading the file again.
     */
    private void mcuUpdate() {
        String fileString = filePath.getText().toString().trim();
        File file = new File(fileString);
        if (file.exists()) {
            analysisMcuData(file, btFirmware, mcuFirmware);
        } else {
            Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * mcuIndex 0 means the start packet is next. packetNumber is the sequence byte of data packets
     * and wraps from above 255 back to 0. Both are reset only when the pen reports the MCU stage
     * done.
     */
    private int mcuIndex = 0;
    private int packetNumber = 0;

    /**
     * Sizes the buffer from the file length and fills it with a single read call;
     * try-with-resources closes the stream on return or exception.
     */
    public byte[] readFile(File file) throws IOException {
        byte[] buffer = new byte[(int) file.length()];
        try (FileInputStream inputStream = new FileInputStream(file)) {
            inputStream.read(buffer);
        }
        return buffer;
    }

    /**
     * Cuts the MCU image into 16-byte packets, rounding up so the tail becomes a shorter last
     * packet. For example, 100 bytes give 6 full packets and a 4-byte seventh, and 108 bytes leave
     * a 12-byte tail that is split below into 8 and 4 bytes. The upload then begins with the start
     * packet only if mcuIndex is 0.
     */
    private void analysisMcuData(File f, byte[] btValue, byte[] mcuValue) {
        mcuMultiData.clear();
        byte[] multiPacket;
        int packetCount = mcuValue.length / 16;
        Log.e(TAG, "mcu文件总长度 " + mcuValue.length + ",,mcu文件总包数 ==" + packetCount);

        //判断下字节是否匹配
        if (packetCount * 16 < mcuValue.length) {
            packetCount += 1;
        }
        for (int i = 0; i < packetCount; i++) {
            if (i == (packetCount - 1)) {
                //最后一包
                multiPacket = new byte[mcuValue.length - 16 * i];
                System.arraycopy(mcuValue, 16 * i, multiPacket, 0, mcuValue.length - 16 * i);
                mcuMultiData.add(multiPacket);
            } else {
                multiPacket = new byte[16];
                System.arraycopy(mcuValue, 16 * i, multiPacket, 0, 16);
                mcuMultiData.add(multiPacket);
            }
        }
        // A 12-byte last packet is split into an 8-byte and a 4-byte packet
        byte[] value = mcuMultiData.get(mcuMultiData.size() - 1);
        if (value.length == 12) {
            mcuMultiData.remove(mcuMultiData.size() - 1);
            byte[] data1 = new byte[8];
            byte[] data2 = new byte[4];
            System.arraycopy(value, 0, data1, 0, data1.length);
            mcuMultiData.add(data1);
            System.arraycopy(value, 8, data2, 0, data2.length);
            mcuMultiData.add(data2);
        }
        sendMcuData(f);
    }

    /**
     * Sends the packet at mcuIndex and registers an acknowledgement callback that sends the next
     * one, so the upload advances one packet per pen reply. Index 0 builds the start packet; later
     * indices wrap a data packet in a header byte, a sequence byte and a CRC.
     */
    private void sendMcuData(File f) {
        CRC16 cr = new CRC16();
        if (mcuIndex == 0) {
            // Start packet: A1 00, the checksum, the MCU length, then the CRC of bytes 2–9
            // (checksum and length).
            ByteBuffer buffer = ByteBuffer.allocate(12);
            ByteBuffer buffCrc = ByteBuffer.allocate(8);
            buffer.put((byte) 0xA1);
            buffer.put((byte) 0x00);
            byte[] checkSumBytes = BLEByteUtil.intToBytes2(chkSum);
            Log.e(TAG, "MCU长度" + "  McuLengthByteByte:" + chkSum + ",checkSumBytes:" + BLEByteUtil.bytesToHexString(checkSumBytes));

            for (byte b : checkSumBytes) {
                buffer.put(b);
            }
            //总长度 4字节  高字节在前
            Log.e(TAG, "file.length():" + f.length());
            // For example, a length of 6700 (0x00001A2C) goes out as 00 00 1A 2C.
            buffer.put((byte) ((byteMcuLengthInt >> 24) & 0xff));
            buffer.put((byte) ((byteMcuLengthInt >> 16) & 0xff));
            buffer.put((byte) ((byteMcuLengthInt >> 8) & 0xff));
            buffer.put((byte) (byteMcuLengthInt & 0xff));


            // The array is read before the CRC is appended, so positions 10 and 11 are still zero
            // and only bytes 2–9 are copied into buffCrc.
            byte[] array = buffer.array();
            for (int i = 0; i < array.length; i++) {
                if (i >= 2 && i < 10) {
                    buffCrc.put(array[i]);
                }
            }

            Log.e(TAG, "CRC校验 " + "数据:" + BLEByteUtil.bytesToHexString(buffCrc.array()));
            byte[] crcBuff = cr.calcCRC(buffCrc.array());
            for (byte b : crcBuff) {
                buffer.put(b);
            }
            // The callback is replaced on every send; for the start packet only reply 6 moves on,
            // and any other reply sends nothing further.
            penCommAgent.setMCUUpgrade(new PenCommAgent.MCUPenCmdInterface() {
                @Override
                public void startMCUUpgrade(byte order) {
                    Log.e(TAG, "CRC校验 " + "第一包回调:" + BLEByteUtil.bytesToHexString(array) + ",,cmd:" + order);
                    if (order == 6) {
                        // For example, with 7 data packets the start packet counts as 100 / 7 = 14
                        // percent.
                        handler.obtainMessage(MESSAGE_UPDATE_PROGRESS, 100 / mcuMultiData.size()).sendToTarget();
                        // Both counters advance together here, so the first data packet goes out
                        // with sequence byte 1.
                        mcuIndex++;
                        packetNumber++;
                        sendMcuData(f);
                    }
                }
            });
            penCommAgent.ReqOfflineDataMcu(array);
            Log.e(TAG, "CRC校验 " + "第一包数据:" + BLEByteUtil.bytesToHexString(array));
        } else {
            // mcuIndex is one ahead of the packet list because index 0 was the start packet.
            byte[] array = mcuMultiData.get(mcuIndex - 1);

            // Room for the header byte, the sequence byte, the data and the 2-byte CRC.
            ByteBuffer buffer = ByteBuffer.allocate(array.length + 4);
            ByteBuffer buffCrc = ByteBuffer.allocate(array.length);
            // A count of 256 is sent as 0, which keeps the sequence within one byte.
            if (packetNumber > 0xff) {
                packetNumber = 0;
            }
            // Header: 0xA2 for full packets, 0xA0 for a 4-byte packet, 0xA1 otherwise
            if (array.length > 8) {
                buffer.put((byte) (0xa2));
            } else if (array.length == 4) {
                buffer.put((byte) (0xa0));
            } else {
                buffer.put((byte) (0xa1));

            }
            buffer.put((byte) packetNumber);

            buffer.put(array);
            byte[] packet = buffer.array();
            // The CRC covers only the data bytes. The packet array is read before the CRC is
            // added, and indices 2 to length-3 skip the header byte, the sequence byte and the two
            // empty CRC slots.
            for (int i = 0; i < packet.length; i++) {
                if (i >= 2 && i < (packet.length - 2)) {
                    buffCrc.put(packet[i]);
                }
            }

            byte[] crcBuff = cr.calcCRC(buffCrc.array());
            for (byte b : crcBuff) {
                buffer.put(b);
            }

            penCommAgent.setMCUUpgrade(new PenCommAgent.MCUPenCmdInterface() {
                @Override
                public void startMCUUpgrade(byte order) {
                    if (order == 6) {
                        handler.obtainMessage(MESSAGE_UPDATE_PROGRESS, mcuIndex * 100 / mcuMultiData.size()).sendToTarget();
                        packetNumber++;
                        if (mcuIndex <= mcuMultiData.size()) {
                            mcuIndex++;
                        }
                        // Once the last data packet is acknowledged, mcuIndex is size + 1 and the
                        // end command 0x04 is sent instead of more data.
                        if ((mcuIndex - 1) == mcuMultiData.size()) {
                            penCommAgent.setReqEndOrderCmd(new PenCommAgent.ReqEndOrderCmdInterface() {
                                @Override
                                public void ReqEndOrderCmd(int type) {
                                    Log.e(TAG, "最后结果：：：" + type);
                                    // && binds tighter than ||. Any result other than 0x0A or
                                    // 0x08, or any result once the Bluetooth stage is armed, asks
                                    // the pen for YModem; 0x0A or 0x08 before that closes the MCU
                                    // stage.
                                    if (type != 0x0A && type != 0x08 || isBtRunning) {
                                        penCommAgent.reqPenYModem();
                                    } else {
                                        // Resets the counters so a later MCU upload starts from
                                        // the start packet; isBtRunning is then set so the next
                                        // pen-disconnect event runs the Bluetooth stage.
                                        packetNumber = 0;
                                        mcuIndex = 0;
                                        if (mUpgradeProgressDialog != null && mUpgradeProgressDialog.isShowing()) {
                                            mUpgradeProgressDialog.dismiss();
                                        }
                                        initData();
                                        isBtRunning = true;
                                        isOTARunning = false;

                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showLoadingDialog(BtMcuActivity.this, "蓝牙升级准备中");
                                            }
                                        }, 1000);


                                    }
                                }
                            });
                            penCommAgent.ReqOfflineDataMcu(new byte[]{0x04});
                        } else {
                            sendMcuData(f);
                        }
                    } else {
                        sendMcuData(f);
                    }
                }
            });
            penCommAgent.ReqOfflineDataMcu(buffer.array());
        }
    }

    /**
     * Switches the agent to OTA mode, resolves mAddress to a device and connects to it one second
     * later, while the MCU progress dialog is replaced on the main thread by a Bluetooth one. A
     * null image or an unresolved device stops it with a toast.
     */
    private void startBluetoothOta(byte[] firmware) {
        Log.e(TAG, "开始升级蓝牙:");
        penCommAgent.setOTAModel();

        if (!TextUtils.isEmpty(mAddress)) {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; an empty
            // mAddress skips the call and keeps the previous mDevice.
            mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress);
        }
        if (firmware == null) {
            Toast.makeText(this, "OTA mFirmware null !", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mDevice == null) {
            Toast.makeText(this, "OTA device null !", Toast.LENGTH_SHORT).show();
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startConnect(mDevice);
            }
        }, 1000);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUpgradeProgressDialog != null && mUpgradeProgressDialog.isShowing()) {
                    mUpgradeProgressDialog.dismiss();
                }
                mUpgradeProgressDialog = createUpgradeProgressDialog("蓝牙升级中");
            }
        });
    }

    /**
     * Forwards OTA connection and progress events to the handler and keeps isOTARunning in step
     * with the connection.
     */
    private Device.Callback mDeviceCallback = new Device.Callback() {
        @Override
        public void onConnected(Device device) {
            handler.obtainMessage(MESSAGE_UPDATE_TIP, "connected").sendToTarget();
            isOTARunning = true;
        }

        @Override
        public void onDisconnected(Device device) {
            handler.obtainMessage(MESSAGE_UPDATE_TIP, "disconnected").sendToTarget();
            isOTARunning = false;
            Log.e(TAG, "disconnected isBtRunning:" + isBtRunning + ",mDeviceName"
                    + App.mDeviceName + ",,getDeviceAddress:" + App.getInstance().getDeviceAddress());
        }

        @Override
        public void onServicesDiscovered(Device device) {
            // The image is sent seven seconds after service discovery; it uses the btFirmware
            // field, not the value passed to startBluetoothOta.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.obtainMessage(MESSAGE_UPDATE_TIP, "start ota").sendToTarget();
                    Log.e(TAG, "start ota:" + BLEByteUtil.bytesToHexString(btFirmware));
                    device.startOta(btFirmware);
                    hideLoadingDialog();
                }
            }, 7000);
        }

        @Override
        public void onOtaStateChanged(Device device, int state) {
            switch (state) {
                case Device.STATE_SUCCESS:
                    Log.d(TAG, "ota success : " + "");
                    handler.obtainMessage(MESSAGE_UPDATE_TIP, "ota success").sendToTarget();
                    // Clearing isBtRunning stops a later disconnect from scheduling the Bluetooth
                    // stage again; on failure it stays set, so a later pen-disconnect event
                    // schedules another attempt.
                    isBtRunning = false;
                    handler.sendEmptyMessageDelayed(MESSAGE_FINISH_PROGRESS, 1000);
                    break;
                case Device.STATE_PROGRESS:
                    Log.e(TAG, "ota progress : " + device.getOtaProgress() + "device==" + device);
                    // The device's progress value is passed straight through as the dialog value.
                    handler.obtainMessage(MESSAGE_UPDATE_PROGRESS, device.getOtaProgress()).sendToTarget();
                    break;
                case Device.STATE_FAILURE:
                    Log.d(TAG, "ota failure : " + "");
                    handler.obtainMessage(MESSAGE_UPDATE_TIP, "ota failure").sendToTarget();
                    handler.sendEmptyMessageDelayed(MESSAGE_FINISH_PROGRESS, 1000);
                    break;
            }
        }
    };

    /**
     * Builds an OTA Device for the Bluetooth device, wires mDeviceCallback to it and starts the
     * connection with the application context.
     */
    private void startConnect(BluetoothDevice device) {
        Device otaDevice = new Device(device, null, 0);
        otaDevice.setCallback(mDeviceCallback);
        otaDevice.connect(getApplicationContext());
        isOTARunning = true;
        handler.obtainMessage(MESSAGE_UPDATE_TIP, "send connect request to " + device.getAddress()).sendToTarget();
    }

    /**
     * Created with the activity on the main thread, so its messages and posted tasks run there;
     * callbacks use it for toasts, dialogs and delayed steps.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_TIP:
                    Toast.makeText(BtMcuActivity.this, msg.obj + "\n", Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_UPDATE_PROGRESS:
                    if (mUpgradeProgressDialog != null) {
                        if (!mUpgradeProgressDialog.isShowing()) {
                            mUpgradeProgressDialog.show();
                        }
                        // obj must be an Integer; each sender shown passes an int percentage.
                        mUpgradeProgressDialog.setProgress((Integer) msg.obj);
                    }
                    break;
                case MESSAGE_FINISH_PROGRESS:
                    if (mUpgradeProgressDialog != null && mUpgradeProgressDialog.isShowing()) {
                        mUpgradeProgressDialog.dismiss();
                    }
                    break;
                // Fallback from initData: takes the address and type App holds and recomputes
                // mAddress.
                case 1:
                    pAddress = App.getInstance().getDeviceAddress();
                    pType = App.getInstance().getDeviceType();
                    choseOtaMethod(pAddress, pType);
                    break;
                case MESSAGE_DIALOG_TIP:
                    showLoadingDialog(BtMcuActivity.this, (String) msg.obj);
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path = "";
        switch (requestCode) {
            case FileUtils.REQUEST_CODE_FILE://打开文件管理器
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    Log.e(TAG, "onActivityResult: path=" + uri + ",path2=" + (uri != null ? uri.getPath() : null));
                    if (uri != null) {
                        path = FileUtils.getRealPathFromURI(mContext, uri);
                    }
                    Log.e(TAG, "onActivityResult: path=" + path);

                    // The path is shown before parsing so refuseFile can clear it if the file is
                    // rejected.
                    filePath.setText(path);

                    SplitBinData(new File(path));
                }
                break;
            default:
                Log.e(TAG, "wrong request code");
        }
    }

    /**
     * Builds a horizontal, non-cancelable progress dialog starting at 0; callers decide when it
     * becomes visible.
     */
    private ProgressDialog createUpgradeProgressDialog(String title) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(mMaxProgress);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivePenStatus(Events.DeviceDisconnected mDeviceDisconnected) {
        Log.e(TAG, "receivePenStatus : 断开连接,isOTARunning:" + isOTARunning
                + ",isBtRunning:" + isBtRunning);
        if (isOTARunning) {
            deviceConnect(App.mDeviceName, App.getInstance().getDeviceAddress());
        } else if (isBtRunning) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "重连88888");
                    initData();
                    deviceConnect(App.mDeviceName, App.getInstance().getDeviceAddress());
                }
            }, 5000);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "重连startBluetoothOta");
                    startBluetoothOta(btFirmware);
                }
            }, 8000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mUpgradeProgressDialog == null) return;
        if (mUpgradeProgressDialog.isShowing()) {
            // The dialog's context wraps the activity it was built with; unwrapping it lets the
            // state check reach that activity.
            Context context = ((ContextWrapper) mUpgradeProgressDialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                    mUpgradeProgressDialog.dismiss();
                }
            } else
                mUpgradeProgressDialog.dismiss();
        }
        mUpgradeProgressDialog = null;
        PenUtils.isMcuUpgrade = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Explains the storage permission before the first request. OK stores FIRST_SAVE so later
     * launches go straight to requestStoragePermission; the close icon only dismisses, so the tip
     * shows again next time.
     */
    private void initPermissionsTip() {
        Dialog dialogTipPermissions = new Dialog(this, R.style.customDialog);
        View viewTipPermission = LayoutInflater.from(this).inflate(R.layout.dialog_service_agreement, null);
        dialogTipPermissions.setContentView(viewTipPermission);
        dialogTipPermissions.setCancelable(false);

        TextView textMessageTitle = viewTipPermission.findViewById(R.id.tv_title);
        TextView textMessageInfo = viewTipPermission.findViewById(R.id.tv_msg);
        View viewDivider = viewTipPermission.findViewById(R.id.views);
        TextView textCancel = viewTipPermission.findViewById(R.id.tv_confirm);
        TextView textOk = viewTipPermission.findViewById(R.id.tv_confirm_agree);
        textMessageTitle.setText(getResources().getString(R.string.permissions_tips1));
        textMessageInfo.setText(getResources().getString(R.string.permissions_tips_save));
        viewDivider.setVisibility(View.GONE);
        textCancel.setVisibility(View.GONE);
        textCancel.setText("取消");
        textOk.setText("好的，去开启");
        ImageView tvCancel = viewTipPermission.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogTipPermissions.dismiss();
            }
        });

        textOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogTipPermissions.dismiss();
                SPUtils.put(BtMcuActivity.this, Constants.FIRST_SAVE, true);
                requestStoragePermission();

            }
        });

        dialogTipPermissions.show();
    }


    /**
     * isRequesting stops a second request while one is pending, and only
     * onRequestPermissionsResult clears it; request code 10 matches that method.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (isRequesting) {
                return;
            }
            isRequesting = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    10);
        } else {
            Log.i(TAG, "requestStoragePermission");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10:
                // An empty result, from an interrupted request, falls to the else branch and only
                // clears the flag; a denial offers the app settings page.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    dialogShow(new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog)
                            .setTitle(R.string.permissions_tips1)
                            .setMessage(R.string.permissions_tips_save)
                            .setPositiveButton(R.string.toSet, (dialogInterface, i) -> {
                                isRequesting = false;
                                dialogCancel(dialogInterface);
                                Uri packageURI = Uri.parse("package:com.quatetec.oidbluetooth");
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                startActivity(intent);
                            }).setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                                isRequesting = false;
                                dialogCancel(dialogInterface);
                            })
                            .create());

                } else {
                    isRequesting = false;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns true, after prompting to connect, when App reports no connected pen.
     */
    private boolean isDeviceDisconnected() {
        boolean connected = App.getInstance().isDeviceConnected();
        if (!connected) {
            showGoConnectDialog();
        }
        return !connected;
    }

    /**
     * Reuses one Dialog instance but inflates and wires a fresh view on each call; connect opens
     * SearchActivity.
     */
    private void showGoConnectDialog() {
        if (dialog == null) {
            dialog = new Dialog(this, R.style.customDialog);
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_go_connect, null);
        TextView cancel = view.findViewById(R.id.cancel);
        TextView connect = view.findViewById(R.id.connect);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(BtMcuActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

}
