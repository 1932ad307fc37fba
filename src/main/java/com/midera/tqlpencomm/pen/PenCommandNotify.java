/*
 * Decodes each notification frame a pen sends and turns it into calls on a TQLPenSignal listener.
 * penNotifyCommand picks a case from byte 0. Most cases read a payload from byte 2, copy the value
 * into a shared PenStatus, call the listener, and remove the matching ...TimeOutRunnable from the
 * handler so it does not run later. Some state carries from one frame to the next: the pen type
 * decides which LED frame sends the collected status, the MAC is kept for the shutdown frame, a
 * pause reply steers the next offline upload reply, and repeated element codes are counted.
 * setPenSignal must be called before frames arrive, and offline-download completion is reported
 * through runnables posted to the handler with a delay.
 */
package com.midera.tqlpencomm.pen;

import android.os.Handler;
import android.util.Log;

import com.midera.tqlpencomm.Constants;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.bean.ElementCode;
import com.midera.tqlpencomm.bean.PenStatus;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.BLEByteUtil;
import com.midera.tqlpencomm.util.BLELogUtil;
import com.midera.tqlpencomm.util.LogUtils;

import java.util.Arrays;

public class PenCommandNotify {


    private static final String TAG = "PenCommandNotify";
    private PenCommAgent penCommAgent;
    private TQLPenSignal penSignal;
    private Handler handler;
    private String mac;
    /**
     * The code last passed to checkElementCode. The next code is compared with it to detect
     * repeats.
     */
    private long lastElementCode = 0;
    /**
     * Counts consecutive repeats of lastElementCode. It is 0 when a new code arrives, then 1, 2
     * and so on while the same code keeps coming.
     */
    private int times = 0;
    /**
     * Pen type taken from the NOTIFY_PEN_TYPE frame. It stays -1 until that frame arrives, so the
     * LED frames (NOTIFY_LED, NOTIFY_PENENABLE_LED) cannot send the all-status callback before the
     * type is known.
     */
    private int penType = -1;
    /**
     * Set after a pause succeeds (NOTIFY_OFFLINE_PAUSE_STATUS). The next
     * NOTIFY_OFFLINE_UPLOAD_STATUS reply then goes to the continue callback instead of the start
     * callback, and the flag is cleared.
     */
    private boolean bIsContinueOffline;

    /**
     * Gathers the value of each reading frame. It is created once in the constructor and only
     * updated field by field, so earlier values persist until overwritten. It is sent whole
     * through onReceivePenAllStatus.
     */
    private PenStatus status;

    /**
     * The handler serves two purposes: timeout runnables are removed from its queue, and the
     * delayed offline-finish calls are posted to it. The agent supplies those runnables and
     * receives the offline counters.
     */
    public PenCommandNotify(PenCommAgent penCommAgent, Handler handler) {
        this.penCommAgent = penCommAgent;
        this.handler = handler;
        status = new PenStatus();
    }

    /**
     * Until a listener is set, penNotifyCommand only logs each frame and changes no state, not
     * even the status or the pen type.
     */
    public void setPenSignal(TQLPenSignal penSignal) {
        this.penSignal = penSignal;
    }

    /**
     * Dispatches one frame. The cases assume byte 0 is the command key, byte 1 is a length for the
     * variable-size frames, and the payload starts at byte 2. Single-value replies read byte 2
     * alone.
     */
    public void penNotifyCommand(byte[] dataBuf) {

        // Byte 0 is read before the try, so a null or empty array throws to the caller instead of
        // reaching the catch below.
        byte keyCode = dataBuf[0];
        byte[] data;
        BLELogUtil.d(TAG, "penNotifyCommand ======= " + BLEByteUtil.bytesToHexString(dataBuf));
        // An exception inside, such as an index past the end of a short frame or a hex string that
        // parseLong cannot read, is printed and swallowed. The case stops where it failed, so the
        // listener call and timeout removal after that point do not happen.
        try {
            if (penSignal != null) {
                switch (keyCode) {
                    case Constants.NOTIFY_READ_MCU_UNIQUE_CODE:
                        boolean isSuccessMcuCode = false;
                        // Byte 2 equal to 0 counts as success, but the result is only logged. This
                        // reply produces no listener call and only removes its timeout runnable.
                        if (dataBuf[2] == 0) {
                            isSuccessMcuCode = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_READ_MCU_UNIQUE_CODE :" + isSuccessMcuCode);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReadPenMcuUniqueCodeTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_NAME:
                        // Byte 1 is the name length, masked to 0-255. If the length is larger than
                        // the bytes after offset 2, arraycopy throws and the catch drops the frame
                        // before the listener or the timeout are touched.
                        int nameLen = (0XFF & dataBuf[1]);
                        byte[] name = new byte[nameLen];
                        System.arraycopy(dataBuf, 2, name, 0, nameLen);
                        String penName = new String(name, "UTF-8");
                        BLELogUtil.d(TAG, "NOTIFY_NAME:" + penName);
                        status.mPenName = penName;
                        penSignal.onReceivePenName(penName);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenNameTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_NAME_STATUS:
                        // As in most status and write replies here, byte 2 equal to 0 means the
                        // write succeeded, and any other value is failure.
                        boolean isSuccessPenName = dataBuf[2] == 0;
                        BLELogUtil.d(TAG, "NOTIFY_NAME_STATUS:" + isSuccessPenName);
                        penSignal.onPenNameSetupResponse(isSuccessPenName);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenNameTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_READ_OIDFORMAT:
                        Log.i(TAG, "penNotifyCommand:NOTIFY_READ_OIDFORMAT " + BLEByteUtil.Bytes2HexString(dataBuf));
                        // The raw frame goes to saveLog before decoding, so frames that decode to
                        // 0 and return early are still handed over.
                        penCommAgent.saveLog(dataBuf, true);
                        // Unless byte 1 is 0x08, bit 7 of byte 2 chooses between the two decoding
                        // branches below.
                        int isDouble = (dataBuf[2] >> 7) & 1;
                        long elementCode = 0;
                        // With 0x08 in byte 1, every byte from offset 3 to the end is read as one
                        // hexadecimal number and its low 10 bits are dropped. If that number needs
                        // more than 63 bits, parseLong throws and the catch drops the frame.
                        if (dataBuf[1] == 0x08) {
                            elementCode = Long.parseLong(BLEByteUtil.bytesToHexString2(Arrays.copyOfRange(dataBuf, 3, dataBuf.length)), 16) >> 10;
                        } else if (isDouble ==1 ) {
                            // The high nibble of byte 2 picks the sub-format. For example, byte 2
                            // of 0x93 has bit 7 set and gives type 9.
                            int type = (dataBuf[2] & 0XF0) >> 4;
                            Log.i(TAG, "---noidf--- " + type);
                            if (type == 9) {
                                // Type 9 puts the low two bits of byte 2, a single digit from 0 to
                                // 3, in front of the hex of bytes 3 to 8. It then shifts right by
                                // 4, which drops the last hex digit. With byte 2 of 0x93, the
                                // leading digit is 3.
                                elementCode = Long.parseLong(((dataBuf[2] & 0X03) + BLEByteUtil.bytesToHexString2(Arrays.copyOfRange(dataBuf, 3, 9))), 16) >> 4;
                            } else {
                                // Other types read the bytes from offset 8 to the end as one
                                // hexadecimal number, with no shift.
                                elementCode = Long.parseLong(BLEByteUtil.bytesToHexString2(Arrays.copyOfRange(dataBuf, 8, dataBuf.length)), 16);
                            }
                        } else if (isDouble == 0) {
                            Log.e(TAG, "flag1 == 0");
                            // With bit 7 clear, the high nibble of byte 6 picks the width. 0x40
                            // reads bytes 10 to 13 as a big-endian 32-bit code, and 0x00 reads
                            // bytes 12 and 13 as a 16-bit code. Any other nibble leaves
                            // elementCode at 0.
                            if ((0XF0 & dataBuf[6]) == 0X40) {
                                Log.i(TAG, "---OID3---");
                                // Byte 10 is the top byte; its long mask keeps the code positive
                                // when its top bit is set.
                                elementCode = (0Xff & dataBuf[13])
                                        | (0Xff00 & (dataBuf[12] << 8))
                                        | (0Xff0000 & (dataBuf[11] << 16))
                                        | (0Xff000000L & (dataBuf[10] << 24));
                            } else if ((0XF0 & dataBuf[6]) == 0X00) {
                                Log.i(TAG, "---OID2---");
                                // Example: bytes 12 and 13 of 0x01 and 0x02 give 0x0102, which is
                                // 258.
                                elementCode = (0Xff00 & (dataBuf[12] << 8)) | (0Xff & dataBuf[13]);
                            }
                        } else {
                            Log.e(TAG, "mPen_penOIDSize===" + isDouble);
                        }
                        // A code of 0 means either that no branch produced a value or that the pen
                        // sent zero. The method returns at once, so checkElementCode never sees it
                        // and the repeat counter is unchanged.
                        if (elementCode == 0) {
                            return;
                        }
                        Log.i(TAG, "penNotifyCommand:index " + elementCode);
                        // checkElementCode updates the repeat counter and splits the code into
                        // index and the SA to SD bytes before the listener receives it.
                        ElementCode element = checkElementCode(elementCode);
                        if (element != null) {
                            penSignal.onReceiveElementCode(element, elementCode);
                            BLELogUtil.d(TAG, "penNotifyCommand NOTIFY_ElementCode:" + element);
                        }
                        break;
                    case Constants.NOTIFY_MAC:
                        // Same layout as the name frame: the length is in byte 1 and the bytes
                        // start at offset 2.
                        int macLen = (0XFF & dataBuf[1]);
                        byte[] macByte = new byte[macLen];
                        System.arraycopy(dataBuf, 2, macByte, 0, macLen);
                        // The MAC is stored in this.mac as well as in the status, because a later
                        // shutdown frame uses it to disconnect.
                        String currentMac = BLEByteUtil.MacBytesToHexString(macByte, macLen);
                        BLELogUtil.e(TAG, "NOTIFY_MAC:" + currentMac);
                        this.mac = currentMac;
                        status.mPenMac = currentMac;
                        penSignal.onReceivePenMac(currentMac);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenMacTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_FIRMWARE:
                        int firmwareLen = (0XFF & dataBuf[1]);
                        byte[] firmware = new byte[firmwareLen];
                        System.arraycopy(dataBuf, 2, firmware, 0, firmwareLen);
                        // Unlike the name, the firmware bytes are decoded with the platform
                        // default charset.
                        String firmwareStr = new String(firmware);
                        BLELogUtil.d(TAG, "NOTIFY_FIRMWARE:" + firmwareStr);
                        status.mBtFirmware = firmwareStr;
                        penSignal.onReceivePenBtFirmware(firmwareStr);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenFirmwareTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_BATTERY:
                        // The byte is read signed, so battery values of 128 or more are negative.
                        // For example, 0xC8 becomes -56.
                        int batteryValue = dataBuf[2];
                        // Only byte 3 equal to 1 means charging. Any other value reports not
                        // charging.
                        int charging = dataBuf[3];

                        boolean isCharging = false;
                        if (charging == 1) {
                            isCharging = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_BATTERY:" + batteryValue + ",PEN_CHARGING:" + isCharging);
                        status.mPenBattery = (byte) batteryValue;
                        penSignal.onReceivePenBattery((byte) batteryValue, isCharging);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenBatteryTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_AUTOOFFTIME:
                        data = new byte[2];
                        System.arraycopy(dataBuf, 2, data, 0, 2);
                        int autoOffTime = (byte) ((0XFF & data[0]) | 0XFF00 & (data[1] << 8));
                        BLELogUtil.d(TAG, "NOTIFY_AUTOOFFTIME:" + autoOffTime);
                        status.mPenAutoOffTime= (byte) autoOffTime;
                        penSignal.onReceivePenAutoOffTime((byte) autoOffTime);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenAutoOffTimeTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_USEDMEM:
                        // The used-memory byte is also read signed, so 0x80 and above arrive as
                        // negative numbers.
                        int usedMem = dataBuf[2];
                        BLELogUtil.d(TAG, "NOTIFY_USEDMEM:" + usedMem);
                        status.mPenMemory = (byte) usedMem;
                        penSignal.onReceivePenMemory((byte) usedMem);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenUsedMemTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_AUTOONMODE:
                        boolean isAutoOn = false;
                        // Only 0x01 counts as auto power-on. Every other value reports false.
                        if (dataBuf[2] == 0x01) {
                            isAutoOn = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_AUTOONMODE:" + isAutoOn);
                        status.mPenPowerOnMode = isAutoOn;
                        penSignal.onReceivePenAutoPowerOnModel(isAutoOn);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenAutoOnModeTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_AUTOONMODE_STATUS:
                        boolean isSuccessAutoOn = false;
                        if (dataBuf[2] == 0) {
                            isSuccessAutoOn = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_AUTOONMODE_STATUS:" + isSuccessAutoOn);
                        penSignal.onPenAutoPowerOnSetUpResponse(isSuccessAutoOn);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenAutoOnModeTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_BEEP:
                        boolean isBeepClose = false;
                        // Here byte 2 of 1 gives true, the reverse of the status replies, where 0
                        // is the success case.
                        if (dataBuf[2] == 1) {
                            isBeepClose = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_BEEP:" + isBeepClose);
                        status.mPenBeep=isBeepClose;
                        penSignal.onReceivePenBeepModel(isBeepClose);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenBeepTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_BEEP_STATUS:
                        boolean isSuccessBeep = false;
                        if (dataBuf[2] == 0) {
                            isSuccessBeep = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_BEEP_STATUS:" + isSuccessBeep);
                        penSignal.onPenBeepSetUpResponse(isSuccessBeep);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenBeepTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_TIME:
                        data = new byte[4];
                        System.arraycopy(dataBuf, 2, data, 0, 4);
                        // Bytes 2 to 5 form a little-endian 32-bit int. For example, 0x10 0x27
                        // 0x00 0x00 gives 0x2710, which is 10000. A top byte of 0x80 or more makes
                        // the result negative.
                        int time = (0X000000FF & data[0]) | (0X0000FF00 & (data[1] << 8))
                                | (0X00FF0000 & (data[2] << 16) | (0XFF000000 & (data[3] << 24)));
                        BLELogUtil.d(TAG, "NOTIFY_TIME:" + time);
                        status.mPenTime=time;
                        penSignal.onReceivePenTime(time);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenTimeTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_TIME_STATUS:
                        boolean isSuccessTime = false;
                        if (dataBuf[2] == 0) {
                            isSuccessTime = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_TIME_STATUS:" + isSuccessTime);
                        penSignal.onPenTimetickSetupResponse(isSuccessTime);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenTimeTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_PRESSURE_VALUE:
                        // Two 16-bit little-endian values sit at bytes 2-3 and bytes 4-5. For
                        // example, 0x10 0x00 gives 16 and 0x00 0x01 gives 256.
                        int twenty = (0XFF & dataBuf[2]) | (0XFF00 & (dataBuf[3] << 8));
                        int threeHundred = (0XFF & dataBuf[4]) | (0XFF00 & (dataBuf[5] << 8));
                        BLELogUtil.d(TAG, "NOTIFY_PRESSURE_VALUE twenty:" + twenty + ",threeHundred:" + threeHundred);
                        status.mPenTwentyPressure=twenty;
                        status.mPenThirdPressure=threeHundred;
                        penSignal.onReceivePresssureValue(twenty, threeHundred);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenPressureTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_SENSITIVITY:
                        int sensitivity = dataBuf[2];
                        BLELogUtil.d(TAG, "NOTIFY_SENSITIVITY:" + sensitivity);
                        // The value is also written to the static PenUtils.mPenSensitivity, so
                        // other code that reads PenUtils sees the latest reported sensitivity.
                        PenUtils.mPenSensitivity = (byte) sensitivity;
                        status.mPenSensitivity= (byte) sensitivity;
                        penSignal.onReceivePenSensitivity((byte) sensitivity);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenSensitivityTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_SENSITIVITY_STATUS:
                        boolean isSuccessSensitivity = false;
                        if (dataBuf[2] == 0) {
                            isSuccessSensitivity = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_SENSITIVITY_STATUS:" + isSuccessSensitivity);
                        penSignal.onPenSensitivitySetUpResponse(isSuccessSensitivity);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenSensitivityTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_LED:
                        Log.i(TAG, "onReceivePenAllStatus:Constants.NOTIFY_LED");
                        int ledConfig = dataBuf[2];
                        BLELogUtil.d(TAG, "NOTIFY_LED:" + ledConfig);
                        status.mPenLedConfig= (byte) ledConfig;
                        penSignal.onReceivePenLedConfig((byte) ledConfig);
                        // For the T101A (type 3), the LED frame is the last reading expected, so
                        // the collected status is sent here. Other types send it after the
                        // NOTIFY_PENENABLE_LED frame.
                        if (penType == Constants.PEN_T101A) {
                            penSignal.onReceivePenAllStatus(status);
                        }
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenLEDTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_LED_STATUS:
                        boolean isSuccessLED = false;
                        if (dataBuf[2] == 0) {
                            isSuccessLED = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_LED_STATUS:" + isSuccessLED);
                        penSignal.onPenLedConfigResponse(isSuccessLED);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenLEDTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_FACTORYRESET_STATUS:
                        boolean isSuccessFactoryReset = false;
                        if (dataBuf[2] == 0) {
                            isSuccessFactoryReset = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_FACTORYRESET_STATUS:" + isSuccessFactoryReset);
                        penSignal.onPenFactoryResetSetUpResponse(isSuccessFactoryReset);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenFactoryRstTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_AUTOOFFTIME_STATUS:
                        boolean isSuccessAutoOffTime = false;
                        if (dataBuf[2] == 0) {
                            isSuccessAutoOffTime = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_AUTOOFFTIME_STATUS:" + isSuccessAutoOffTime);
                        penSignal.onPenAutoShutdownSetUpResponse(isSuccessAutoOffTime);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenAutoOffTimeTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_CUSTOMER_ID:
                        // Two little-endian 16-bit ids at bytes 2-3 and 4-5 are joined with a
                        // space. Bytes 01 00 02 00 give "1 2".
                        int id1 = 0xff & dataBuf[2] | (0XFF00 & (dataBuf[3] << 8));
                        int id2 = 0xff & dataBuf[4] | (0XFF00 & (dataBuf[5] << 8));
                        String customerID = id1 + " " + id2;
                        BLELogUtil.d(TAG, "NOTIFY_CUSTOMER_ID:" + customerID);
                        status.mPenCustomer=customerID;
                        penSignal.onReceivePenCustomer(customerID);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqCustomerIDTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_WRITE_CUSTOMERID:
                        boolean isSuccessCustomerID = false;
                        if (dataBuf[2] == 0) {
                            isSuccessCustomerID = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_WRITE_CUSTOMERID:" + isSuccessCustomerID);
                        penSignal.onPenWriteCustomerIDResponse(isSuccessCustomerID);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenCustomerIDTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_MCUFIRMWARE:
                        // Bytes 4 and 5 are read unsigned. They are the high and low parts that
                        // getMcuString combines as high * 10 + low.
                        int modelHigh = dataBuf[4] & 0xff;
                        int modelLow = dataBuf[5] & 0xff;
                        String mcuFirmware = getMcuString(dataBuf, modelHigh, modelLow);
                        LogUtils.i(TAG + "NOTIFY_MCU: " + BLEByteUtil.bytesToHexString(dataBuf));
                        LogUtils.d(TAG + "NOTIFY_MCUFIRMWARE:" + mcuFirmware);
                        status.mPenMcuVersion=mcuFirmware;
                        penSignal.onReceivePenMcuVersion(mcuFirmware);
                        // The NOTIFY_PEN_TYPE frame clears is130GetPenAllStatus. So the flash type
                        // from byte 8 is reported, and getMcuString uses its V/B format, only for
                        // an MCU frame that arrives while the flag is still set, before the pen
                        // type frame.
                        if (PenUtils.is130GetPenAllStatus) {
                            int type = dataBuf[8] & 0xff;
                            penSignal.onReceivePenFlashType(type);
                        }
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqMCUPenFirmwareTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_PEN_TYPE:
                        Log.i(TAG, "onReceivePenAllStatus:Constants.NOTIFY_PEN_TYPE");
                        // The local penType shadows the field. The field copy is what the two LED
                        // frames later compare against. Byte 2 is read signed.
                        int penType = dataBuf[2];
                        this.penType = penType;
                        PenUtils.setPenDisTanceAndAngle(penType);
                        if (penType == Constants.PEN_T101A) {
                            BLELogUtil.d(TAG, "PEN_T101A" + " getPenOfflineDataList :" + penType);
                            // For the T101A (type 3), a request for the offline list is sent as
                            // soon as the type is known.
                            penCommAgent.getPenOfflineDataList();
                        }
                        String penTypeStr = PenUtils.getPenTypeString(penType);
                        status.mPenType= penTypeStr;
                        BLELogUtil.d(TAG, "NOTIFY_PEN_TYPE " + "penType:" + penType + "," + penTypeStr);
                        penSignal.onReceivePenTypeInt(penType);
                        penSignal.onReceivePenType(penTypeStr);
                        //回调全部属性
                        if (PenUtils.is130GetPenAllStatus) {
                            penSignal.onReceivePenAllStatus(status);
                            // Clearing the flag means the collected status goes out once. A later
                            // pen-type frame does not resend it unless the flag is set again, and
                            // later MCU frames use the MCUF_ format.
                            PenUtils.is130GetPenAllStatus=false;
                        }

                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenTypeTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_PEN_DOTTYPE:
                        int type = dataBuf[2];
                        BLELogUtil.d(TAG, "NOTIFY_PEN_DOTTYPE :" + type);
                        BLELogUtil.d(TAG, "NOTIFY_PEN_DOTTYPE ======= " + BLEByteUtil.bytesToHexString(dataBuf));
                        // Stored in the static PenUtils.penDotType as well as in the status.
                        PenUtils.penDotType = (byte) type;
                        status.mPenDotType= (byte) type;
                        penSignal.onReceivePenDotType((byte) type);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenDotTypeTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_WRITE_PEN_DATATYPE:
                        boolean isSuccessDotType = false;
                        if (dataBuf[2] == 0) {
                            isSuccessDotType = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_WRITE_PEN_DATATYPE :" + isSuccessDotType);
                        penSignal.onPenDotTypeResponse(isSuccessDotType);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenDotTypeTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_READ_PEN_DATATYPE:
                        int dataType = dataBuf[2];
                        BLELogUtil.d(TAG, "NOTIFY_READ_PEN_DATATYPE :" + dataType);
                        status.mPenDataType= (byte) dataType;
                        penSignal.onReceivePenDataType((byte) dataType);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenDataTypeTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_PEN_SHUT_DOWN_STATUS:
                        BLELogUtil.d(TAG, "NOTIFY_PEN_SHUT_DOWN_STATUS:");
                        // A disconnect happens only after a NOTIFY_MAC frame has set mac. Before
                        // that, the shutdown notice is ignored.
                        if (null != mac && !mac.isEmpty()) {
                            penCommAgent.disconnect(mac);
                        }
                        break;
                    case Constants.NOTIFY_WRITE_PENPOINT_PARA:
                        boolean isSuccessPenPointPara = false;
                        if (dataBuf[2] == 0) {
                            isSuccessPenPointPara = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_WRITE_PENPOINT_PARA :" + isSuccessPenPointPara);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenPointParaTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_WRITE_CHANGE_APPLED:
                        // Byte 2 is passed on as the colour. This reply removes no timeout
                        // runnable.
                        int color = dataBuf[2];
                        BLELogUtil.d(TAG, "NOTIFY_WRITE_CHANGE_APPLED :" + color);
                        penSignal.onReceivePenHandwritingColor((byte) color);
                        break;
                    case Constants.NOTIFY_PENENABLE_LED:
                        Log.i(TAG, "onReceivePenAllStatus:Constants.NOTIFY_PENENABLE_LED");
                        boolean isEnableLed;
                        // Only byte 2 equal to 1 enables. Zero or any other value reports false.
                        if(dataBuf[2]==1){
                            isEnableLed=true;
                        }else{
                            isEnableLed=false;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_PENENABLE_LED :" + isEnableLed);
                        status.mPenEnableLed =isEnableLed;
                        penSignal.onReceivePenEnableLed(isEnableLed);
                        // These pen types send the collected status after the LED-enable reading.
                        // The T101A (type 3) sends it at NOTIFY_LED instead.
                        if (this.penType == Constants.PEN_T111 || this.penType == Constants.PEN_T112
                                || this.penType == Constants.PEN_YX201 || this.penType == Constants.PEN_PE14_M01) {
                            penSignal.onReceivePenAllStatus(status);
                        }
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenEnableLEDTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_WRITE_PENENABLE_LED:
                        boolean isSetSuccess = false;
                        if (dataBuf[2] == 0) {
                            isSetSuccess = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_WRITE_PENENABLE_LED :" + isSetSuccess);
                        penSignal.onPenChangeLedColorResponse(isSetSuccess);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenEnableLEDTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_PEN_INVALID_CODE_REPORTING_RANG:
                        // This pair is read big-endian, unlike the other 16-bit values here. Byte
                        // 2 is the high byte, so 0x01 0x00 gives 256.
                        int max = 0xFF & dataBuf[3] | (0XFF00 & (dataBuf[2] << 8));
                        penSignal.onReceiveInvalidCodeReportingRange(max);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenNameTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_WRITE_OTA_PARA:
                        boolean isSuccessOTA = false;
                        if (dataBuf[2] == 0) {
                            isSuccessOTA = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_WRITE_OTA_PARA :" + isSuccessOTA);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenOtaTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_OFFLINE_INFO:
                        byte[] offlineStorageByte = new byte[4];
                        System.arraycopy(dataBuf, 2, offlineStorageByte, 0, 4);
                        int byte0 = 0X000000FF & offlineStorageByte[0];
                        int byte1 = 0X0000FF00 & (offlineStorageByte[1] << 8);
                        int byte2 = 0X00FF0000 & (offlineStorageByte[2] << 16);
                        int byte3 = 0XFF000000 & (offlineStorageByte[3] << 24);
                        // Bytes 2 to 5 form a little-endian 32-bit count.
                        int offlineStorage = byte0 | byte1 | byte2 | byte3;
                        // Integer division drops the remainder, so the agent stores the count in
                        // tens while the listener gets that value times 10. For example, 1234 is
                        // stored as 123 and reported as 1230.
                        offlineStorage = offlineStorage / 10;
                        BLELogUtil.d(TAG, "NOTIFY_OFFLINE_INFO " + "PEN_OFFLINE_LIST:" + offlineStorage);
                        penCommAgent.setOfflineNum(offlineStorage);
                        penSignal.onOfflineDataList(offlineStorage * 10);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenOffLineDataListTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_OFFLINE_UPLOAD_STATUS:
                        boolean isStatusSuccess = false;
                        if (dataBuf[2] == 0) {
                            isStatusSuccess = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_OFFLINE_UPLOAD_STATUS:" + isStatusSuccess);
                        if (isStatusSuccess) {//开始下载offline数据
                            BLELogUtil.d(TAG, "OFFLINE Start Success");
                            // A successful start resets the agent's progress count to 0 before
                            // either callback runs.
                            penCommAgent.setProgressNum(0);
                        } else {
                            BLELogUtil.d(TAG, "OFFLINE Start Failure");
                        }
                        if (bIsContinueOffline) {
                            penSignal.onPenContinueOfflineDataTransferResponse(isStatusSuccess);
                        } else {
                            penSignal.onStartOfflineDownload(isStatusSuccess);
                        }
                        // The flag is cleared on success and on failure alike, so after any upload
                        // reply the next one goes to the start callback unless a new pause
                        // succeeds.
                        bIsContinueOffline = false;
                        // Both the start and the continue timeout runnables are removed, because
                        // this one reply can answer either request.
                        handler.removeCallbacks(penCommAgent.getTimeOut().mStartPenOffLineTransferTimeOutRunnable);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mContinueOfflineDataTransferTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_OFFLINE_STOP_STATUS:
                        boolean isStopSuccess = false;
                        if (dataBuf[2] == 0) {
                            isStopSuccess = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_OFFLINE_STOP_STATUS:" + isStopSuccess);
                        penSignal.onStopOfflineDownload(isStopSuccess);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mStopPenOffLineTransferTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_OFFLINE_END_STATUS:
                        // When the length in byte 1 is 1, byte 2 holds the result. Any other
                        // length is treated as a checksum frame and goes to offLineEndCheckSum.
                        if ((dataBuf[1] & 0xff) == 1) {
                            boolean isTaskSuccess = false;
                            if (dataBuf[2] == 0) {
                                isTaskSuccess = true;
                            }
                            BLELogUtil.d(TAG, "NOTIFY_OFFLINE_END_STATUS:" + isTaskSuccess);
                            final boolean finalIsTaskSuccess = isTaskSuccess;
                            // After 2000 ms, the listener receives progress 100 and then the
                            // finish result, in that order. The runnable reads the penSignal field
                            // when it runs, not when it is posted.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    penSignal.onReceiveOfflineProgress(100);
                                    penSignal.onFinishedOfflineDownload(finalIsTaskSuccess);
                                }
                            }, 2000);
                            break;
                        }
                        offLineEndCheckSum(dataBuf);
                        break;
                    case Constants.NOTIFY_OFFLINE_CONFIRM_STATUS:
                        boolean isConfirmSuccess = false;
                        if (dataBuf[2] == 0) {
                            isConfirmSuccess = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_OFFLINE_CONFIRM_STATUS:" + isConfirmSuccess);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenOffLineConfirmTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_OFFLINE_DELET_STATUS:
                        boolean isDeleteSuccess = false;
                        if (dataBuf[2] == 0) {
                            isDeleteSuccess = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_OFFLINE_DELET_STATUS:" + isDeleteSuccess);
                        if (isDeleteSuccess) {
                            BLELogUtil.d(TAG, "OFFLINE DELET DATA Success");
                            // A successful delete sets the agent's offline count back to 0. A
                            // failed delete leaves the count as it was.
                            penCommAgent.setOfflineNum(0);
                        } else {
                            BLELogUtil.d(TAG, "OFFLINE DELET DATA Failure");
                        }
                        penSignal.onPenDeleteOfflineDataResponse(isDeleteSuccess);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mDeleteOfflineDataTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_OFFLINE_PAUSE_STATUS:
                        boolean isPauseSuccess = false;
                        if (dataBuf[2] == 0) {
                            isPauseSuccess = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_OFFLINE_PAUSE_STATUS:" + isPauseSuccess);
                        // Only a successful pause sets the flag. A failed pause leaves it as it
                        // was.
                        if (isPauseSuccess) {
                            bIsContinueOffline = true;
                        }
                        penSignal.onPenPauseOfflineDataTransferResponse(isPauseSuccess);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mPauseOfflineDataTransferTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_OFFLINE_CONTINUE_STATUS:
                        boolean isContinueSuccess = false;
                        if (dataBuf[2] == 0) {
                            isContinueSuccess = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_OFFLINE_CONTINUE_STATUS:" + isContinueSuccess);
                        // The flag is cleared whatever the result, so a following upload reply
                        // goes to the start callback.
                        bIsContinueOffline = false;
                        penSignal.onPenContinueOfflineDataTransferResponse(isContinueSuccess);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mContinueOfflineDataTransferTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_WRITE_PEN_SAVE_OFFLINE_DATA_STATUS:
                        boolean isSuccessSaveOfflineData = false;
                        if (dataBuf[2] == 0) {
                            isSuccessSaveOfflineData = true;
                        }
                        BLELogUtil.d(TAG, "NOTIFY_WRITE_PEN_SAVE_OFFLINE_DATA_STATUS :" + isSuccessSaveOfflineData);
                        handler.removeCallbacks(penCommAgent.getTimeOut().mWritePenSaveOfflineDataTimeOutRunnable);
                        break;
                    case Constants.NOTIFY_SET_PEN_BUZZER_BUZZES:
                        int subCommand = dataBuf[2];
                        // Sub-command 4 in byte 2 carries a result in the last byte of the frame,
                        // with 0 meaning success. For other sub-commands, only the raw frame below
                        // is passed on.
                        if (subCommand==4) {
                            boolean isSuccessBuzzer = false;
                            if (dataBuf[dataBuf.length - 1] == 0) {
                                isSuccessBuzzer = true;
                            }
                            Log.i(TAG,"----set 蜂鸣器鸣叫是否成功----" + isSuccessBuzzer);

                            penSignal.onReceivePenBuzzerBuzzes(isSuccessBuzzer);
                        }

                        // Every buzzer frame, whatever its sub-command, reaches
                        // onReceivePenBothCommandData unchanged.
                        penSignal.onReceivePenBothCommandData(dataBuf);
                        break;
                    case Constants.NOTIFY_READ_MCU_TEST_VERSION:
                        int minor = 0XFF & dataBuf[3];
                        // The minor number is appended to the cached MCU version string, so the
                        // result depends on a NOTIFY_MCUFIRMWARE frame having arrived earlier.
                        // Otherwise the string starts with null.
                        String mcuVersion = status.mPenMcuVersion + "." + minor;
                        String ptVersion = "";
                        boolean hasPtVersion = false;
                        // When the frame has more than 4 bytes, bytes 4 and 5 form a second
                        // version "pt0.pt1"; for example, 0x02 0x05 gives "2.5". Otherwise an
                        // empty string and false are passed.
                        if (dataBuf.length > 4) {
                            int pt0 = 0XFF & dataBuf[4];
                            int pt1 = 0XFF & dataBuf[5];
                            ptVersion = pt0 + "." + pt1;
                            hasPtVersion = true;
                        }
                        penSignal.onReceivePenMcuTestCode(mcuVersion, hasPtVersion, ptVersion);
                        break;
                    // Unknown keys are logged and ignored, and no timeout runnable is removed.
                    default:
                        BLELogUtil.d(TAG, "unKnow Command");
                        break;
                }
            } else {
                BLELogUtil.e(TAG, "penSignal Callback is null");
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Counts consecutive repeats and splits a positive code into parts, returning null for zero or
     * a negative code. index is the low 16 bits, and SD, SC, SB and SA are the next four bytes
     * upward. For example, 0x050403020001 gives index 1, SD 2, SC 3, SB 4 and SA 5. Bits above bit
     * 47 fall away in the % 256 for SA.
     */
    private ElementCode checkElementCode(long elementCode) {

        // lastElementCode starts at 0, and a code of 0 never reaches this method, so the first
        // code always sets times to 0.
        if (lastElementCode == elementCode) {
            times++;
        } else {
            times = 0;
        }
        lastElementCode = elementCode;
        ElementCode element = null;
        if (elementCode > 0) {
            element = new ElementCode();
            element.index = (int) (elementCode % 65536);
            element.SA = (int) (elementCode / 65536 / 256 / 256 / 256) % 256;
            element.SB = (int) (elementCode / 65536 / 256 / 256) % 256;
            element.SC = (int) (elementCode / 65536 / 256) % 256;
            element.SD = (int) (elementCode / 65536) % 256;
        }
        return element;
    }

    /**
     * Handles the NOTIFY_OFFLINE_END_STATUS frames whose length byte is not 1.
     */
    private void offLineEndCheckSum(byte[] result) {
        byte[] data = new byte[2];
        System.arraycopy(result, 2, data, 0, 2);
        // Bytes 2 and 3 form a little-endian 16-bit sum. The sum is logged and not compared with
        // anything.
        int sum = (0X000000FF & data[0]) | (0X0000FF00 & (data[1] << 8));
        BLELogUtil.d(TAG, "NOTIFY_OFFLINE_END_STATUS:" + sum);
        // After 1000 ms, the listener is told the download finished, with true. Unlike the
        // length-1 path, no progress of 100 is sent first.
        handler.postDelayed(new Runnable() {
            public void run() {
                penSignal.onFinishedOfflineDownload(true);
            }
        }, 1000);
    }

    /**
     * 获取mcu版本
     *
     * @param pData 返回数据
     * @param high  高版本
     * @param low   低版本
     * @return mcu版本字符串
     */
    private String getMcuString(byte[] pData, int high, int low) {
        String version;
        // With is130GetPenAllStatus set, the version starts with "V" when byte 2 is 1 and with "B"
        // otherwise, followed by high * 10 + low, a dot, and byte 7. For example, high 1, low 2,
        // byte 7 of 3 and byte 2 of 1 give "V12.3".
        if (PenUtils.is130GetPenAllStatus) {
            int typeMcu = pData[2] & 0xff; // 协议类型
            int patchVersion = pData[7] & 0xff;
            int number = (high) * 10 + low;
            if (typeMcu == 1) {
                version = "V" + number + "." + patchVersion;
            } else {
                version = "B" + number + "." + patchVersion;
            }
        } else {
            int type = pData[2] & 0xff; // 协议类型
            // Without the flag, byte 2 not equal to 1 builds the MCUF_B form, with byte 7 after an
            // underscore. Byte 2 equal to 1 builds MCUF_R, with no patch number.
            if (type != 1) {
                //B的mcu版本
                int patchVersion = (pData[7] & 0xff);
                int number = (high) * 10 + low;
                // A 0 is inserted only when high is 0. So high 0, low 5 and byte 7 of 7 give
                // "MCUF_B05_7", while high 1, low 3 and the same byte 7 give "MCUF_B13_7".
                if (high == 0) {
                    version = "MCUF_B0" + number + "_" + patchVersion;
                } else {
                    version = "MCUF_B" + number + "_" + patchVersion;
                }
            } else {
                //R mcu版本
                int number = (high) * 10 + low;
                // The R form follows the same padding rule: high 0 and low 4 give "MCUF_R04", and
                // high 2 and low 1 give "MCUF_R21".
                if (high == 0) {
                    version = "MCUF_R0" + number;
                } else {
                    version = "MCUF_R" + number;
                }
            }
            // The prefix test reads the static PenUtils.mPenType, not this class's penType field,
            // and it applies only to the MCUF_ forms.
            if (PenUtils.mPenType == Constants.PEN_YX201) {
                version = "YX-201-" + version;
            }
        }
        return version;
    }

}
