/*
 * Registers itself in onCreate as the agent's signal listener and keeps the few pen facts its
 * screens read: whether a pen is connected, its upper-cased address and its model number. A
 * disconnect clears the flag and posts Events.DeviceDisconnected on the default EventBus for
 * screens to react to, while a failed connect only clears the flag. The static instance is
 * assigned in onCreate, so getInstance returns null before the application is created.
 */
package com.quatetec.app;

import android.app.Application;

import com.midera.tqlpencomm.BLEException;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.bean.ElementCode;
import com.midera.tqlpencomm.bean.PenStatus;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.quatetec.util.Events;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;

/**
 * The pen app: keeps the state of the connected pen that its screens read.
 */
public class App extends Application implements TQLPenSignal {

    /**
     * Written by BaseActivity.deviceConnect with the scanned name before connecting, and not
     * cleared on disconnect.
     */
    public static String mDeviceName;
    private static App instance;

    private boolean deviceConnected;
    private String deviceAddress;
    /**
     * Stays -1 until onReceivePenTypeInt delivers a model number.
     */
    private int deviceType = -1;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // setTQLPenSignalListener replaces any earlier listener in the agent and in every part it
        // hands the listener to.
        PenCommAgent.GetInstance(this).setTQLPenSignalListener(this);
    }

    public boolean isDeviceConnected() {
        return deviceConnected;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public int getDeviceType() {
        return deviceType;
    }

    @Override
    public void onConnected() {
        // The agent calls this after Bluetooth notifications are enabled or after a USB connection
        // succeeds.
        deviceConnected = true;
    }

    @Override
    public void onConnectFailed() {
        deviceConnected = false;
    }

    @Override
    public void onDisconnected() {
        // Only a real disconnect posts the event; a failed connect just clears the flag.
        deviceConnected = false;
        // Subscribers on activities marked with @BindEventBus receive this while they are
        // registered.
        EventBus.getDefault().post(new Events.DeviceDisconnected());
    }

    @Override
    public void onReceivePenMac(String mac) {
        // Locale.US keeps upper-casing independent of the device language, so "aa:bb" always
        // becomes "AA:BB".
        deviceAddress = mac.toUpperCase(Locale.US);
    }

    @Override
    public void onReceivePenTypeInt(int penModelType) {
        // The model number is stored as given; -1 means none has arrived yet.
        deviceType = penModelType;
    }

    /**
     * This and the callbacks below are left empty, so the app ignores names, settings, strokes,
     * offline transfers and errors.
     */
    @Override
    public void onReceivePenName(String name) {
    }

    @Override
    public void onReceivePenBtFirmware(String version) {
    }

    @Override
    public void onReceivePenBattery(int battery, boolean isCharging) {
    }

    @Override
    public void onReceivePenType(String type) {
    }

    @Override
    public void onPenFactoryResetSetUpResponse(boolean success) {
    }

    @Override
    public void onPenNameSetupResponse(boolean success) {
    }

    @Override
    public void onPenTimetickSetupResponse(boolean success) {
    }

    @Override
    public void onReceiveInvalidCodeReportingRange(long value) {
    }

    @Override
    public void onPenBeepSetUpResponse(boolean success) {
    }

    @Override
    public void onPenChangeLedColorResponse(boolean success) {
    }

    @Override
    public void onPenAutoShutdownSetUpResponse(boolean success) {
    }

    @Override
    public void onPenLedConfigResponse(boolean success) {
    }

    @Override
    public void onPenDotTypeResponse(boolean success) {
    }

    @Override
    public void onReceivePenDotType(int dotConfig) {
    }

    @Override
    public void onPenAutoPowerOnSetUpResponse(boolean success) {
    }

    @Override
    public void onPenSensitivitySetUpResponse(boolean success) {
    }

    @Override
    public void onPenWriteCustomerIDResponse(boolean success) {
    }

    @Override
    public void onReceivePenDataType(byte penDataType) {
    }

    @Override
    public void onReceivePenCustomer(String customer) {
    }

    @Override
    public void onReceivePenLedConfig(int ledConfig) {
    }

    @Override
    public void onReceivePenHandwritingColor(int color) {
    }

    @Override
    public void onReceivePenFlashType(int type) {
    }

    @Override
    public void onReceivePenSensitivity(int sensitivity) {
    }

    @Override
    public void onReceivePenAutoOffTime(int minute) {
    }

    @Override
    public void onReceivePenAutoPowerOnModel(boolean enable) {
    }

    @Override
    public void onReceivePenBeepModel(boolean enable) {
    }

    @Override
    public void onReceivePenEnableLed(boolean enable) {
    }

    @Override
    public void onReceivePenTime(long ntpTime) {
    }

    @Override
    public void onReceivePenMemory(int memory) {
    }

    @Override
    public void onReceiveOfflineStrokes(Dot dot) {
    }

    @Override
    public void onReceiveOfflineProgress(int progress) {
    }

    @Override
    public void onReceivePresssureValue(int maxPressure, int pointNo) {
    }

    @Override
    public void onReceivePenBothCommandData(byte[] readData) {
    }

    @Override
    public void onReceiveElementCode(ElementCode elementCode, long time) {
    }

    @Override
    public void onReceiveDot(Dot dot) {
    }

    @Override
    public void onReceivePenMcuVersion(String version) {
    }

    @Override
    public void onWriteCmdResult(int cmdresult) {
    }

    @Override
    public void onReceivePenMcuTestCode(String code, boolean ostaResult, String ostaMessage) {
    }

    @Override
    public void onOfflineDataList(int size) {
    }

    @Override
    public void onStartOfflineDownload(boolean success) {
    }

    @Override
    public void onPenDeleteOfflineDataResponse(boolean success) {
    }

    @Override
    public void onFinishedOfflineDownload(boolean isFinish) {
    }

    @Override
    public void onStopOfflineDownload(boolean success) {
    }

    @Override
    public void onReceivePenBuzzerBuzzes(boolean success) {
    }

    @Override
    public void onPenPauseOfflineDataTransferResponse(boolean success) {
    }

    @Override
    public void onPenContinueOfflineDataTransferResponse(boolean success) {
    }

    @Override
    public void onException(BLEException exception) {
    }

    @Override
    public void onReceivePenAllStatus(PenStatus penStatus) {
    }
}
