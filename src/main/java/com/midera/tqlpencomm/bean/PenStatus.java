/*
 * A plain mutable record: every field is public and has no logic around it, so filler and reader
 * share one object. Numeric settings are held as raw bytes and switches as booleans.
 */
package com.midera.tqlpencomm.bean;

/**
 * The pen's readings collected by PenCommandNotify and reported together by onReceivePenAllStatus.
 */
public class PenStatus {
    public String mPenName;
    public String mPenMac;
    public String mBtFirmware;
    public String mPenMcuVersion;
    public String mPenCustomer;
    public String mPenType;
    public byte mPenBattery;
    public byte mPenAutoOffTime;
    public byte mPenMemory;
    public byte mPenSensitivity;
    public byte mPenLedConfig;
    public byte mPenDotType;
    public byte mPenDataType;
    public boolean mPenPowerOnMode;
    public boolean mPenBeep;
    public boolean mPenEnableLed;
    public int mPenTime;
    public int mPenTwentyPressure;
    public int mPenThirdPressure;
}
