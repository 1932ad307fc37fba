/*
 * Callback interface whose implementers receive everything coming back from a pen: device
 * information, results of setting changes, live and offline dots, offline-transfer progress,
 * upgrade results and connection events. Each setting change is answered by an on...Response
 * method that carries only a success flag. The value itself comes back through a separate
 * onReceive... method.
 */
package com.midera.tqlpencomm.listener;

import com.midera.tqlpencomm.BLEException;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.bean.ElementCode;
import com.midera.tqlpencomm.bean.PenStatus;

public interface TQLPenSignal {

	//device info
	void onReceivePenName(String name);
	void onReceivePenBtFirmware(String version);
	/**
	 * Battery level and charging state arrive together in one call, so an implementer gets both at
	 * once.
	 */
	void onReceivePenBattery(int battery,boolean isCharging);
	void onReceivePenMac(String mac);
	void onReceivePenType(String type);
    void onReceivePenTypeInt(int penModelType);

	//set device param
	void onPenFactoryResetSetUpResponse(boolean success);
	void onPenNameSetupResponse(boolean success);
	void onPenTimetickSetupResponse(boolean success);
	/**
	 * Unlike the other setup callbacks here, this one reports a long value rather than a success
	 * flag.
	 */
	void onReceiveInvalidCodeReportingRange(long value);
	void onPenBeepSetUpResponse(boolean success);
	void onPenChangeLedColorResponse(boolean success);
	void onPenAutoShutdownSetUpResponse(boolean success);
    void onPenLedConfigResponse(boolean success);
    void onPenDotTypeResponse(boolean success);
	void onReceivePenDotType(int dotConfig);
    void onPenAutoPowerOnSetUpResponse(boolean success);
	void onPenSensitivitySetUpResponse(boolean success);
	void onPenWriteCustomerIDResponse(boolean success);

	void onReceivePenDataType(byte penDataType);

	void onReceivePenCustomer(String customer);
	void onReceivePenLedConfig(int ledConfig);
	void onReceivePenHandwritingColor(int color);

	void onReceivePenFlashType(int type);
	void onReceivePenSensitivity(int sensitivity);
	void onReceivePenAutoOffTime(int minute);
    void onReceivePenAutoPowerOnModel(boolean enable);
	void onReceivePenBeepModel(boolean enable);
	void onReceivePenEnableLed(boolean enable);
    void onReceivePenTime(long ntpTime);
    void onReceivePenMemory(int memory);
    /**
     * Offline strokes arrive as single Dot objects, one call per dot, separate from the live dots
     * in onReceiveDot.
     */
    void onReceiveOfflineStrokes(Dot dot);
	/**
	 * Progress of the offline transfer arrives as a bare int. The interface fixes no scale for it.
	 */
	void onReceiveOfflineProgress(int progress);
    void onReceivePresssureValue(int maxPressure,int pointNo);
	void onReceivePenBothCommandData(byte[] readData);
    void onReceiveElementCode(ElementCode elementCode,long time);
	void onReceiveDot(final Dot dot);
	//upgrade
	void onReceivePenMcuVersion(String version);
	/**
	 * The result of writing a command arrives as an int code. The interface gives no meaning to
	 * the codes.
	 */
	void onWriteCmdResult(int cmdresult);
	void onReceivePenMcuTestCode(String code,boolean ostaResult,String ostaMessage);

//Offline information
	void onOfflineDataList(int size);

	void onStartOfflineDownload(boolean success);
	void onPenDeleteOfflineDataResponse(boolean success);

    void onFinishedOfflineDownload(boolean isFinish);
	void onStopOfflineDownload(boolean success);
	void onReceivePenBuzzerBuzzes(boolean success);
	void onPenPauseOfflineDataTransferResponse(boolean success);
	void onPenContinueOfflineDataTransferResponse(boolean success);

//call setting
	void onConnected();
	void onConnectFailed();
	void onDisconnected();
	/**
	 * Errors are delivered as a BLEException object instead of being thrown to the caller.
	 */
	void onException(BLEException exception);

	//PEN all status
	void onReceivePenAllStatus(PenStatus penStatus);
}
