/*
 * Builds byte commands for a smart pen and sends them over Bluetooth LE or USB, whichever
 * transport the PenCommAgent reports as connected. Most commands have the form opcode, payload
 * length, payload. The public Req and Write methods fill these bytes and pass them to sendCommand,
 * or to sendCommandOffline for the offline-data characteristic. Over Bluetooth the bytes are
 * written to a service characteristic of the current MAC. Over USB, writeDataToLinePen wraps them
 * into a fixed 64-byte packet. Many methods also post a timeout runnable from
 * penCommAgent.getTimeOut() on the shared Handler, which runs after TIME_OUT ms unless something
 * removes it first.
 */
package com.midera.tqlpencomm.pen;

import android.os.Handler;
import android.text.TextUtils;

import com.midera.tqlpencomm.Constants;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.listener.BLEPenCmdInterface;
import com.midera.tqlpencomm.listener.USBPenCmdInterface;
import com.midera.tqlpencomm.util.BLEByteUtil;
import com.midera.tqlpencomm.util.BLELogUtil;
import com.midera.tqlpencomm.util.UsbController;

import java.io.UnsupportedEncodingException;

public class PenCommand implements BLEPenCmdInterface,USBPenCmdInterface {

    /**
     * These values are compared with penCommAgent.getConnectedDeviceType() to pick the transport
     * in sendCommand and sendCommandOffline. Any other value makes both methods log nothing
     * further and drop the command.
     */
    private static final int CONNECTED_BLUETOOTH = 0;
    private static final int CONNECTED_USB = 1;

    private static final String TAG = "PenCommand";

    /**
     * The delay in milliseconds passed to Handler.postDelayed for every timeout runnable, so each
     * request waits 10 seconds before its runnable fires.
     */
    private static final int TIME_OUT = 10000;

    // The pen clock counts seconds from 2010-01-01, the offset Dot.toString adds back.
    private static final long PEN_TIME_EPOCH = 1262275200000L;

    /**
     * Supplies the connection type, the current MAC, the Bluetooth write path and the timeout
     * runnables that the request methods schedule.
     */
    private PenCommAgent penCommAgent;

    /**
     * May be null. writeDataToLinePen and startHeartBeat check it and then skip sending, so the
     * USB path fails quietly without a controller.
     */
    private UsbController usbController;

    /**
     * Runs the timeout runnables. Both this and penCommAgent are dereferenced without null checks,
     * so the constructor must receive non-null values for them.
     */
    private Handler handler;

    public PenCommand(PenCommAgent penCommAgent,UsbController usbController,Handler handler) {
        this.penCommAgent = penCommAgent;
        this.usbController=usbController;
        this.handler = handler;
    }

    /**
     * Writes to the command service and characteristic. Bluetooth needs a non-empty current MAC;
     * an empty or null MAC only logs an error and nothing is written. USB ignores the MAC and
     * hands the raw bytes to writeDataToLinePen for framing.
     */
    private void sendCommand(byte[] command) {
        BLELogUtil.d(TAG, "command  : " + BLEByteUtil.bytesToHexString(command));
        if (penCommAgent.getConnectedDeviceType() == CONNECTED_BLUETOOTH) {
            String curMac = penCommAgent.getCurMac();
            if(!TextUtils.isEmpty(curMac)){
                penCommAgent.writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID,
                        Constants.STR_COMMAND_WRITE_CHAR_UUID, command);
                BLELogUtil.i(TAG, "sendCommand: bluetooth//");
            }else{
                BLELogUtil.e(TAG, "sendCommand curMac is null");
            }

        } else if (penCommAgent.getConnectedDeviceType() == CONNECTED_USB) {
            BLELogUtil.i(TAG, "sendCommand: usb//");
            writeDataToLinePen(command);
        }

    }

    /**
     * Uses the same routing as sendCommand, but the Bluetooth write goes to the offline service
     * and characteristic. Over USB the bytes take exactly the same path as in sendCommand.
     */
    private void sendCommandOffline(byte[] command) {
        BLELogUtil.d(TAG, "TTT 离线通道发送数据command  : " + BLEByteUtil.bytesToHexString(command));
        if (penCommAgent.getConnectedDeviceType() == CONNECTED_BLUETOOTH) {
            String curMac = penCommAgent.getCurMac();
            if(!TextUtils.isEmpty(curMac)){
                penCommAgent.writeData(curMac, Constants.STR_OFFLINE_SERVICE_UUID,
                        Constants.STR_OFFLINE_WRITE_CHAR_UUID, command);
                BLELogUtil.i(TAG, "sendCommand: bluetooth//");
            }else{
                BLELogUtil.e(TAG, "sendCommand curMac is null");
            }

        } else if (penCommAgent.getConnectedDeviceType() == CONNECTED_USB) {
            BLELogUtil.i(TAG, "sendCommand: usb//");
            writeDataToLinePen(command);
        }

    }

    /**
     * The public entry to the offline channel for raw MCU data. The bytes go out as given, with no
     * length byte and no timeout added.
     */
    public void sendMcuData(byte[] command) {
        sendCommandOffline(command);
    }

    /**
     * Packs a command into a 64-byte USB packet: two fixed header bytes, then data from index 2,
     * with the remainder left zero. data may hold at most 62 bytes; a longer array makes the copy
     * loop throw ArrayIndexOutOfBoundsException. Example: {opcode, 0x00} yields the header, the
     * opcode and 0x00, followed by 60 zero bytes.
     */
    public void writeDataToLinePen(byte[] data) {
        byte[] command = new byte[64];

        //头
        command[0] = ((byte) 0xCF);
        command[1] = 0x03;

        //写入有效数据
        for (int j = 0; j < data.length; j++) {
            command[j + 2] = data[j];
        }

        // Without a USB controller the packet is built and then discarded with no log.
        if (usbController != null) {
            usbController.sendCommand(command);
        }
    }

    @Override
    public void ReqPenName() {
        BLELogUtil.d(TAG, "ReqPenName ...");
        // Read requests carry an opcode and a zero payload length. The reply arrives
        // asynchronously, so the method returns right after sending and scheduling the timeout.
        byte[] command = {Constants.CMD_READ_NAME, 0x00};
        sendCommand(command);
        // The command is sent before the timeout is posted. This ordering is shared by nearly
        // every request below.
        handler.postDelayed(penCommAgent.getTimeOut().mReqPenNameTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void ReqPenFirmware(){
        BLELogUtil.d(TAG, "ReqPenFirmware ...");
        byte[] command = {Constants.CMD_READ_FIRMWARE, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mReqPenFirmwareTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void ReqMCUPenFirmware(){
        BLELogUtil.d(TAG, "ReqMCUPenFirmware ...");
        byte[] command = {Constants.CMD_MCUFIRMWARE, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mReqMCUPenFirmwareTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void ReqPenMac(){
        BLELogUtil.e(TAG, "ReqPenMac ...");
        byte[] command = {Constants.CMD_READ_MAC, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mReqPenMacTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void ReqPenMcuUpgrade(){
        BLELogUtil.e(TAG,"ReqPenMcuUpgrade ...");
        // The payload length is 1 with the value 0x01. Unlike the read requests, no timeout is
        // posted, so a missing reply is not detected here.
        byte[] command = {Constants.SET_PEN_MCU_SETTING, 0x01, 0x01};
        sendCommand(command);
    }

    @Override
    public void reqPenMcuReply(String index){
        // index must be a decimal string. parseInt throws NumberFormatException for null or
        // non-numeric input. Only the low 8 bits are sent, so "300" becomes 0x2C.
        int i=Integer.parseInt(index);
        BLELogUtil.e(TAG,"reqPenMcuReply index ..."+i);
        // This single byte has no opcode or length prefix, and it goes out on the offline channel
        // rather than the command channel.
        byte[] command = {(byte) i};
        sendCommandOffline(command);
    }

    @Override
    public void ReqPenYModem(boolean isYModem){
        BLELogUtil.e(TAG, "ReqPenYModem ...");
        byte[] command;
        // Sends payload 0x01 for true and 0x00 for false, on the offline channel and with no
        // timeout.
        if(isYModem){
            command = new byte[]{Constants.READ_PEN_YMODEM, 0x01, 0x01};
        }else{
            command = new byte[]{Constants.READ_PEN_YMODEM, 0x01, 0x00};
        }
        sendCommandOffline(command);
    }

    @Override
    public void ReqPenBattery(){
        BLELogUtil.d(TAG, "ReqPenBattery ...");
        // Like the other reads, this sends a two-byte command and depends on the matching runnable
        // in getTimeOut() to report a missing answer.
        byte[] command = {Constants.CMD_READ_BATTERY, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mReqPenBatteryTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void ReqPenTime(){
        BLELogUtil.d(TAG, "ReqPenTime ...");
        byte[] command = {Constants.CMD_READ_TIME, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mReqPenTimeTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void ReqPenAutoOffTime(){
        BLELogUtil.d(TAG, "ReqPenAutoOffTime ...");
        byte[] command = {Constants.CMD_READ_AUTOOFFTIME, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mReqPenAutoOffTimeTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void ReqPenUsedMem(){
        BLELogUtil.d(TAG, "");
        byte[] command = {Constants.CMD_READ_USEDMEM, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mReqPenUsedMemTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void ReqPenAutoOnMode(){
        BLELogUtil.d(TAG, "ReqPenAutoOnMode ...");
        byte[] command = {Constants.CMD_READ_AUTOONMODE, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mReqPenAutoOnModeTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void ReqPenBeep(){
        BLELogUtil.d(TAG, "ReqPenBeep ...");
        byte[] command = {Constants.CMD_READ_BEEP, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mReqPenBeepTimeOutRunnable, TIME_OUT);
    }


    @Override
    public void ReqPenSensitivity(){
        BLELogUtil.d(TAG, "ReqPenSensitivity ...");
        byte[] command = {Constants.CMD_READ_SENSITIVITY, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mReqPenSensitivityTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void ReqPenLED(){
        BLELogUtil.d(TAG, "");
        byte[] command = {Constants.CMD_READ_LED, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mReqPenLEDTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void ReqCustomerID(){
        BLELogUtil.d(TAG, "ReqCustomerID ...");
        byte[] command = {Constants.CMD_CUSTOMER_ID, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mReqCustomerIDTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void ReqPenType(){
        BLELogUtil.d(TAG, "ReqPenType ...");
        byte[] command = {Constants.READ_PEN_TYPE, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mReqPenTypeTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void ReqPenDotType(){
        BLELogUtil.d(TAG, "ReqPenDotType ...");
        byte[] command = {Constants.READ_PEN_DOTTYPE, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mReqPenDotTypeTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void ReqPenDataType(){
        BLELogUtil.d(TAG, "ReqPenDataType ...");
        byte[] command = {Constants.READ_PEN_DATATYPE, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mReqPenDataTypeTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void ReqPenEnableLED(){
        BLELogUtil.d(TAG, "ReqPenEnableLED ...");
        byte[] command = {Constants.READ_PENENABLE_LED, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mReqPenEnableLEDTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void ReqPenOffLineDataList(){
        BLELogUtil.d(TAG, "ReqPenOffLineDataList ...");
        byte[] command = {Constants.CMD_OFFLINE_INFO, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mReqPenOffLineDataListTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void ReqPenPressure(){
        BLELogUtil.d(TAG, "getPenPressure ...");
        byte[] command = {Constants.CMD_READ_PRESSURE, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mReqPenPressureTimeOutRunnable, TIME_OUT);
    }


    /**
     * SET Commands
     */
    @Override
    public void WritePenName(String name){
        BLELogUtil.d(TAG, "WritePenName ..."+name);
        try {
            // The payload is the UTF-8 encoding, so characters outside ASCII take several bytes
            // each. The length byte keeps only the low 8 bits of the byte count.
            byte[] nameByte = name.getBytes("UTF-8");
            int length = nameByte.length;
            byte[] command = new byte[length + 2];
            command[0] = Constants.CMD_WRITE_NAME;
            command[1] = (byte) length;
            System.arraycopy(nameByte, 0, command, 2, length);
            sendCommand(command);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // This is posted outside the try, so the timeout is scheduled even when encoding fails and
        // nothing was sent.
        handler.postDelayed(penCommAgent.getTimeOut().mSetPenNameTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void WritePenMac(byte[] mac){
        BLELogUtil.d(TAG, "WritepenMac ..."+mac);
        // Copies all of mac after the opcode and a fixed length byte of 6. No timeout is posted
        // for this write.
        int length = mac.length ;
        byte[] command = new byte[length + 2];
        command[0] = Constants.CMD_WRITE_MAC;
        command[1] = 0x06;
        System.arraycopy(mac, 0, command, 2, length);
        sendCommand(command);
    }

    @Override
    public void WritePenTime(long milliseconds){
        BLELogUtil.d(TAG, "WritePenTime ..."+milliseconds);
        // Converts to whole seconds since PEN_TIME_EPOCH; integer division drops leftover
        // milliseconds. The low four bytes are then sent little-endian. Example: PEN_TIME_EPOCH +
        // 300500 ms gives 300 s, sent as 0x2C, 0x01, 0x00, 0x00.
        long seconds = (milliseconds - PEN_TIME_EPOCH) / 1000;
        byte[] command = new byte[]{Constants.CMD_WRITE_TIME, 0x04, (byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24)};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mSetPenTimeTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void WritePenAutoOnMode(boolean isAutoOn){
        BLELogUtil.d(TAG, "WritePenAutoOnMode ..."+isAutoOn);
        byte[] command = new byte[3];
        command[0] = Constants.CMD_WRITE_AUTOONMODE;
        command[1] = 0x01;
        // Boolean switches like this one map true to 0x01 and false to 0x00 in a one-byte payload.
        if(isAutoOn){
            command[2] = 0x01;
        }else{
            command[2] = 0x00;
        }
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mSetPenAutoOnModeTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void WritePenBeep(boolean onOff){
        BLELogUtil.d(TAG, "WritePenBeep ..."+onOff);
        byte[] command = new byte[3];
        command[0] = Constants.CMD_WRITE_BEEP;
        command[1] = 0x01;
        if(onOff){
            command[2] = 0x01;
        }else{
            command[2] = 0x00;
        }
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mSetPenBeepTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void WritePenBuzzerBuzzes(String timeGap, String penBuzzesTime){
        BLELogUtil.d(TAG, "WritePenBuzzerBuzzes ..penBuzzesTime:"+penBuzzesTime+",,timeGap"+timeGap);
        // The first five bytes are fixed literals rather than Constants values, and no timeout is
        // posted for this command.
        byte[] command = new byte[8];
        command[0] = 0x00;
        command[1] = 0x08;
        command[2] = 0x04;
        command[3] = 0x00;
        command[4] = 0x03;
        // Both strings go through parseInt, so non-numeric input throws NumberFormatException
        // before anything is sent.
        int buzzesTimeValue=Integer.parseInt(penBuzzesTime);
        int timeGapValue=Integer.parseInt(timeGap);
        // Byte 5 is the low 8 bits of penBuzzesTime. Bytes 6 and 7 hold timeGap big-endian, the
        // reverse of the little-endian fields elsewhere. Example: timeGap "500" gives 0x01, 0xF4.
        command[5] = (byte) buzzesTimeValue;
        command[6] = (byte) ((timeGapValue >> 8) & 0xFF);
        command[7] = (byte) (timeGapValue & 0xFF);
        sendCommand(command);
    }

    @Override
    public void WritePenAutoOffTime(short time){
        BLELogUtil.d(TAG, "WritePenAutoOffTime ..."+time);
        // time is sent little-endian in two bytes, so 300 becomes 0x2C, 0x01.
        byte[] command = new byte[]{Constants.CMD_WRITE_AUTOOFFTIME, 0x02, (byte) time, (byte) (time >> 8)};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mSetPenAutoOffTimeTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void WritePenFactoryRst(){
        BLELogUtil.d(TAG, "WritePenFactoryRst ...");
        byte[] command = {Constants.CMD_WRITE_FACTORYRESET, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mSetPenFactoryRstTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void WritePenSensitivity(short sensitivity){
        BLELogUtil.d(TAG, "WritePenSensitivity ..."+sensitivity);
        // Only the low byte of sensitivity is sent; the upper byte of the short is dropped.
        byte[] command = new byte[]{Constants.CMD_WRITE_SENSITIVITY, 0x01, (byte) sensitivity};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mSetPenSensitivityTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void WritePenLED(int sw){
        BLELogUtil.d(TAG, ""+sw);
        // sw is cast to one byte, so values outside 0 to 255 wrap.
        byte[] command = new byte[]{Constants.CMD_WRITE_LED, 0x01, (byte) sw};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mSetPenLEDTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void WriteCustomerID(int customerID, int subCustomerID){
        BLELogUtil.d(TAG, "WriteCustomerID ..."+customerID+","+subCustomerID);
        // Each ID contributes its low two bytes, little-endian; customerID 0x1234 gives 0x34,
        // 0x12, and any higher bits are discarded.
        byte[] command = new byte[]{Constants.CMD_WRITE_CUSTOMERID, 0x04, (byte) customerID, (byte) (customerID >> 8), (byte) subCustomerID, (byte) (subCustomerID >> 8)};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mSetPenCustomerIDTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void WritePenDotType(byte dotType){
        BLELogUtil.d(TAG, "WritePenDotType ..."+dotType);
        byte[] command = new byte[]{Constants.WRITE_PEN_DATATYPE, 0x01, dotType};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mSetPenDotTypeTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void WritePenEnableLED(boolean onOff){
        BLELogUtil.d(TAG, "WritePenEnableLED ..."+onOff);
        byte[] command = new byte[3];
        command[0] = Constants.WRITE_PENENABLE_LED;
        command[1] = 0x01;
        if(onOff){
            command[2] = 0x01;
        }else{
            command[2] = 0x00;
        }
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mSetPenEnableLEDTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void WritePenPointPara(){
        BLELogUtil.d(TAG, "WritePenPointPara ...");
        byte[] command = new byte[]{Constants.WRITE_PENPOINT_PARA, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mSetPenPointParaTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void WritePenOTA(){
        BLELogUtil.d(TAG, "");
        byte [] command = new byte[]{Constants.WRITE_OTA_PARA, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mSetPenOtaTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void WritePenOffLineConfirm(boolean onOff){
        BLELogUtil.d(TAG, "WritePenOffLineConfirm ..."+onOff);
        byte[] command = new byte[3];
        command[0] = Constants.CMD_OFFLINE_COMFIRM;
        command[1] = 0x01;
        // The polarity here is the reverse of the other switches: true sends 0x00 and false sends
        // 0x01.
        if(onOff){
            command[2] = 0x00;
        }else{
            command[2] = 0x01;
        }
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mSetPenOffLineConfirmTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void WritePenOffLineTransfer(boolean isStart){
        BLELogUtil.d(TAG, "WritePenOffLineTransfer ..."+isStart);
        byte[] command = new byte[3];
        command[0] = Constants.CMD_WRITE_OFFLINE_UPLOAD;
        command[1] = 0x01;
        // Start sends 0x00 and stop sends 0x01, and each has its own timeout runnable. Unlike most
        // methods, the timeout is posted before the command is sent.
        if(isStart){
            command[2] = 0x00;
            handler.postDelayed(penCommAgent.getTimeOut().mStartPenOffLineTransferTimeOutRunnable, TIME_OUT);
        }else{
            command[2] = 0x01;
            handler.postDelayed(penCommAgent.getTimeOut().mStopPenOffLineTransferTimeOutRunnable, TIME_OUT);
        }
        sendCommand(command);
    }

    @Override
    public void WriteDeleteOfflineData(){
        BLELogUtil.d(TAG, "WriteDeleteOfflineData ...");
        byte[] command = new byte[]{Constants.CMD_OFFLINE_DELET, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mDeleteOfflineDataTimeOutRunnable, TIME_OUT);
    }

    @Override
    public void WriteOfflineDataPauseOrContinue(boolean isContinue){
        BLELogUtil.d(TAG, "WriteOfflineDataPauseOrContinue ...");
        byte[] command = new byte[3];
        command[0] = Constants.CMD_WRITE_OFFLINE_PAUSE_OR_CONTINUE;
        command[1] = 0x01;
        // Continue sends 0x01 and pause sends 0x00, the opposite polarity to
        // WritePenOffLineTransfer. Again the timeout is posted before sending.
        if(isContinue){
            command[2] = 0x01;
            handler.postDelayed(penCommAgent.getTimeOut().mContinueOfflineDataTransferTimeOutRunnable, TIME_OUT);
        }else{
            command[2] = 0x00;
            handler.postDelayed(penCommAgent.getTimeOut().mPauseOfflineDataTransferTimeOutRunnable, TIME_OUT);
        }
        sendCommand(command);
    }


    @Override
    public void WritePenSaveOfflineData(boolean isSave){
        BLELogUtil.d(TAG, "WritePenSaveOfflineData ..."+isSave);
        byte[] command = new byte[3];
        command[0] = Constants.CMD_WRITE_PEN_SAVE_OFFLINE_DATA;
        command[1] = 0x01;
        // true sends 0x01 and false sends 0x00, followed by the save timeout.
        if(isSave){
            command[2] = 0x01;
        }else{
            command[2] = 0x00;
        }
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mWritePenSaveOfflineDataTimeOutRunnable, TIME_OUT);
    }


    /**
     * Requests every status value from the pen; LED settings are skipped for pen types 8 to 11.
     */
    @Override
    public void getPenAllStatus(){
        BLELogUtil.d(TAG, "Start Get Pen Status...");
        // All requests go out back to back without waiting for any reply. Sixteen timeout
        // runnables are posted, or eighteen when the LED reads run, so replies and timeouts may
        // interleave in any order.
        ReqPenName();
        ReqPenMac();
        ReqPenFirmware();
        ReqMCUPenFirmware();
        ReqCustomerID();
        ReqPenTime();
        ReqPenBattery();
        ReqPenUsedMem();
        ReqPenBeep();
        ReqPenAutoOnMode();
        ReqPenAutoOffTime();
        ReqPenSensitivity();
        ReqPenPressure();
        ReqPenDotType();
        ReqPenDataType();
        ReqPenType();
        // The check reads PenUtils.mPenType as it stands when this method runs.
        if(PenUtils.mPenType != Constants.PEN_130_T41A && PenUtils.mPenType != Constants.PEN_130_T31A
                && PenUtils.mPenType != Constants.PEN_130_T41 && PenUtils.mPenType != Constants.PEN_130_T31){
            ReqPenLED();
            ReqPenEnableLED();
        }
        // This request is sent last and posts no timeout, so a missing test-version reply is not
        // reported by this class.
        readPenTestMcuVersion();
    }

    /**
     * USB USE
     */
    @Override
    public void startHeartBeat() {
        BLELogUtil.d(TAG, "usb startHeartBeat...");
        // The heartbeat always takes the USB path regardless of getConnectedDeviceType. It goes to
        // usbController.startHeartbeat instead of sendCommand.
        byte[] command = {Constants.CMD_WRITE_PEN_HEARTBEAT, 0x01, 0x00};
        byte[] command64 = new byte[64];

        //头
        command64[0] = ((byte) 0xCF);
        command64[1] = 0x03;

        //写入有效数据
        for (int j = 0; j < 3; j++) {
            command64[j + 2] = command[j];
        }

        if (usbController != null) {
            usbController.startHeartbeat(command64);
        }

    }


    //read penMCU U ID
    @Override
    public void readPenMcuUniqueCode( ) {
        BLELogUtil.d(TAG, "readPenMcuUniqueCode ...");
        // This is a standard read: opcode, zero length, then a timeout posted after sending.
        byte[] command = {Constants.CMD_READ_MCU_UINQUE_CODE, 0x00};
        sendCommand(command);
        handler.postDelayed(penCommAgent.getTimeOut().mReadPenMcuUniqueCodeTimeOutRunnable, TIME_OUT);
    }

    //read penTest McuVersion
    public void readPenTestMcuVersion() {
        BLELogUtil.d(TAG, "readPenTestMcuVersion ...");
        // This read posts no timeout runnable, unlike readPenMcuUniqueCode.
        byte[] command = {Constants.CMD_READ_MCU_TEST_VERSION, 0x00};
        sendCommand(command);
    }

    //自定义指令
    public void readPenCommandData(byte[] data) {
        // The bytes are sent unchanged on the command channel, so the caller must supply the
        // opcode and length bytes. Over USB the data must fit in 62 bytes.
        sendCommand(data);
    }


}
