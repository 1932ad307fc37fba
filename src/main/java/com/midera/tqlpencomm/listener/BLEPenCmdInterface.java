package com.midera.tqlpencomm.listener;

/**
 * Commands sent to the pen; replies arrive through TQLPenSignal rather than return values.
 */
public interface BLEPenCmdInterface {

	 //get pen information
	void ReqPenName();
	void ReqPenFirmware();

	void ReqPenBattery();

	void ReqPenMac();

	void ReqPenType();

	void ReqMCUPenFirmware();
	void ReqPenMcuUpgrade();
	void reqPenMcuReply(String index);
    void getPenAllStatus();

	 //set pen information
	void WritePenFactoryRst();
	void WritePenName(String name);
	/**
	 * The pen time comes back as a long in onReceivePenTime.
	 */
	void WritePenTime(long milliseconds);
	void WritePenMac(byte[] mac);
	void WritePenBeep(boolean on);
	void WritePenLED(int color);
	void WritePenAutoOffTime(short delay);
	void WritePenAutoOnMode(boolean bEnable);
	void WritePenSensitivity(short sensitivity);

	void WritePenOTA();

	//ask offline file list
	void ReqPenOffLineDataList();

	//start to transmission offline data
	void WritePenOffLineTransfer(boolean start);

	//confirm to transmission offline data
	void WritePenOffLineConfirm(boolean onOff);
    void WriteDeleteOfflineData();
	void WritePenSaveOfflineData(boolean isSave);
	void WriteOfflineDataPauseOrContinue(boolean isContinue);

	void ReqPenAutoOffTime();
	void ReqPenTime();
	void ReqPenUsedMem();
	void ReqPenPressure();
	void ReqPenLED();
	void ReqPenBeep();
	void ReqPenSensitivity();
	void ReqPenEnableLED();
	void WritePenEnableLED(boolean bEnable);

	/**
	 * Both buzzer arguments are passed as strings and the result arrives in
	 * onReceivePenBuzzerBuzzes.
	 */
	void WritePenBuzzerBuzzes(String timeGap, String penBuzzesTime);

	void WritePenDotType(byte type);
	void ReqPenDotType();

	void ReqPenDataType();

	// get customer ID
	void ReqCustomerID();
	/**
	 * The customer ID is written as a class number plus an id; the result is reported by
	 * onPenWriteCustomerIDResponse.
	 */
	void WriteCustomerID(int className, int id);
	void WritePenPointPara();
	void ReqPenAutoOnMode();
	void ReqPenYModem(boolean bEnable); // 升级
}
