/*
 * Gathers the fixed values a Bluetooth Low Energy pen link needs: USB vendor and product IDs, the
 * micrometre size of a position unit, the GATT service, characteristic and descriptor UUIDs, and
 * the one-byte opcodes for commands and their replies. It also holds pen model names and numeric
 * model codes, plus per-model distance and angle-offset values. Most commands and their replies
 * sit one apart, with the reply at command plus one, so a request's answer can be found in the
 * opcode table. Some constants share a byte value with another, so they cannot both be case labels
 * in one Java switch.
 */
package com.midera.tqlpencomm;

import java.util.UUID;

/**
 * Class <code>Constants</code> defines all constants used by TQLPenComm.
 */
public class Constants {

    // VENDOR_ID/PRODUCT_ID
    public static final int VENDOR_ID = 0xC45;
    /**
     * 0x7099 is 28825 in decimal and the vendor ID 0xC45 above is 3141; both fit in 16 bits and
     * are plain ints, so compare them with IDs reported as ints rather than bytes.
     */
    public static final int PRODUCT_ID = 0x7099;

    /**
     * Pen
     */
    //X axis distance unit 1 LPI=1.524um
    public final static double XDIST_PERUNIT = 1.524;
    //Y axis distance unit 1 LPI=1.524um
    public final static double YDIST_PERUNIT = 1.524;

    // Pen alive notifications
    public static final byte NOTIFY_WRITE_CHANGE_APPLED = (byte) 0xF0;
    /**
     * The (byte) cast makes 0xEF the signed value -17, so a received byte must be compared as a
     * byte; widening it to int without masking also gives -17, never 239. This reply answers
     * WRITE_PENENABLE_LED (0xEE), while NOTIFY_WRITE_CHANGE_APPLED (0xF0) answers
     * WRITE_CHANGE_APPLED (0xF1), one below its command instead of one above.
     */
    public static final byte NOTIFY_WRITE_PENENABLE_LED = (byte) 0xEF;
    public static final byte NOTIFY_PENENABLE_LED = (byte) 0xED;
    /**
     * Protected, so only this package and subclasses see it; it answers WRITE_PENENABLE_BLE_DEBUG
     * (0xFA), which is also protected.
     */
    protected static final byte NOTIFY_WRITE_PENENABLE_BLE_DEBUG = (byte) 0xFB;
    /**
     * Same byte as CMD_WRITE_MAC (0xF6); the two names expect different replies, 0xF7 here and
     * 0x06 for NOTIFY_WRITE_MAC.
     */
    public static final byte WRITE_PEN_MAC = (byte) 0xF6;
    public static final byte NOTIFY_WRITE_PEN_MAC = (byte) 0xF7;
    public static final byte NOTIFY_WRITE_PEN_DATATYPE = (byte) 0xE9;
    public static final byte READ_PEN_DATATYPE = (byte) 0xEA;
    public static final byte NOTIFY_READ_PEN_DATATYPE = (byte) 0xEB;
    /**
     * Reply to READ_PEN_DOTTYPE (0xE6) on the next line, declared before its command.
     */
    public static final byte NOTIFY_PEN_DOTTYPE = (byte) 0xE7;
    public static final byte READ_PEN_DOTTYPE = (byte) 0xE6;
    public static final byte NOTIFY_READ_OIDFORMAT = (byte) 0xE1;
    public static final byte NOTIFY_WRITE_OIDFORMAT = (byte) 0xE3;
    public static final byte NOTIFY_PEN_TYPE = (byte) 0xE5;
    public static final byte READ_PEN_OID = (byte) 0xF8;
    /**
     * 0xF9 is also READ_PEN_YMODEM, so a dispatcher cannot tell this reply from that command by
     * value alone.
     */
    public static final byte NOTIFY_READ_PEN_OID = (byte) 0xF9;
    public static final byte WRITE_OTA_PARA = (byte) 0xF4;
    public static final byte NOTIFY_WRITE_OTA_PARA = (byte) 0xF5;
    public static final byte WRITE_PENPOINT_PARA = (byte) 0xF2;
    public static final byte NOTIFY_WRITE_PENPOINT_PARA = (byte) 0xF3;

    /**
     * These commands pair with the replies above, e.g. CMD_READ_OIDFORMAT 0xE0 gets 0xE1 and
     * READ_PEN_TYPE 0xE4 gets NOTIFY_PEN_TYPE 0xE5.
     */
    public final static byte WRITE_CHANGE_APPLED = (byte) 0xF1;
    public final static byte WRITE_PENENABLE_LED = (byte) 0xEE;
    public final static byte READ_PENENABLE_LED = (byte) 0xEC;
    public final static byte WRITE_PEN_DATATYPE = (byte) 0xE8;
    public final static byte CMD_READ_OIDFORMAT = (byte) 0xE0;
    public final static byte CMD_WRITE_OIDFORMAT = (byte) 0xE2;
    public final static byte READ_PEN_TYPE = (byte) 0xE4;
    public final static byte READ_PEN_YMODEM = (byte) 0xF9;
    public final static byte NOTIFY_READ_PEN_YMODEM = (byte) 0x43;
    public final static byte NOTIFY_READ_PEN_YMODEM_FAIL = (byte) 0x18;
    public final static byte NOTIFY_WRITE_PEN_SAVE_OFFLINE_DATA_STATUS = (byte) 0x48;
    public final static byte NOTIFY_PEN_SHUT_DOWN_STATUS = (byte) 0x45;
    /**
     * Erase mode is 0x93 with reply 0x94, and MCU setting is 0x95 with reply 0x96, following the
     * plus-one rule.
     */
    public final static byte PEN_SET_APP_ERASE_MODE = (byte) 0x93;
    public final static byte NOTIFY_SET_PEN_ERASE_MODE = (byte) 0x94;
    public final static byte SET_PEN_MCU_SETTING = (byte) 0x95;
    public final static byte NOTIFY_SET_PEN_MCU_SETTING = (byte) 0x96;
    public final static byte CMD_MCUFIRMWARE = (byte) 0xDA;
    public final static byte NOTIFY_MCUFIRMWARE = (byte) 0xDB;
    /**
     * 0x2902 is the standard Bluetooth Client Characteristic Configuration Descriptor; a client
     * writes it on a notify characteristic to turn notifications on. STR_DESCRIPTOR_CCCD holds the
     * same value as text.
     */
    public static final UUID DESCRIPTOR_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    protected static final byte WRITE_PENENABLE_BLE_DEBUG = (byte) 0xFA;
    /**
     * Zero, so any zero byte, including one from a freshly allocated array, equals this code.
     */
    public final static byte NOTIFY_SET_PEN_BUZZER_BUZZES = (byte) 0x00;

    /**
     * All UUIDs here use the Bluetooth base UUID with a 16-bit short ID in the first group; in
     * this service notify is fff1 and write is fff2.
     */
    public static final String STR_STROKE_SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String STR_STROKE_WRITE_CHAR_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String STR_STROKE_NOTIFY_CHAR_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";

    /**
     * Same layout as the stroke service: notify is f101, one below write at f102.
     */
    public static final String STR_COMMAND_SERVICE_UUID = "0000f100-0000-1000-8000-00805f9b34fb";
    public static final String STR_COMMAND_WRITE_CHAR_UUID = "0000f102-0000-1000-8000-00805f9b34fb";
    public static final String STR_COMMAND_NOTIFY_CHAR_UUID = "0000f101-0000-1000-8000-00805f9b34fb";

    // BLE communication
    public static final UUID STROKE_SERVICE_UUID = UUID.fromString(STR_STROKE_SERVICE_UUID);
    /**
     * Parsed once at class initialisation; a malformed string would throw there and make the whole
     * class unusable.
     */
    public static final UUID STROKE_WRITE_CHAR_UUID = UUID.fromString(STR_STROKE_WRITE_CHAR_UUID);
    public static final UUID STROKE_NOTIFY_CHAR_UUID = UUID.fromString(STR_STROKE_NOTIFY_CHAR_UUID);

    public static final UUID COMMAND_SERVICE_UUID = UUID.fromString(STR_COMMAND_SERVICE_UUID);
    public static final UUID COMMAND_WRITE_CHAR_UUID = UUID.fromString(STR_COMMAND_WRITE_CHAR_UUID);
    public static final UUID COMMAND_NOTIFY_CHAR_UUID = UUID.fromString(STR_COMMAND_NOTIFY_CHAR_UUID);

    /**
     * The order is reversed from the other two services: write is f201 and notify is f202, so the
     * numbering does not show the role.
     */
    public static final String STR_OFFLINE_SERVICE_UUID = "0000f200-0000-1000-8000-00805f9b34fb";
    public static final String STR_OFFLINE_WRITE_CHAR_UUID = "0000f201-0000-1000-8000-00805f9b34fb";
    public static final String STR_OFFLINE_NOTIFY_CHAR_UUID = "0000f202-0000-1000-8000-00805f9b34fb";

    /**
     * Text twin of DESCRIPTOR_CCCD, for APIs that take the UUID as a string.
     */
    public static final String STR_DESCRIPTOR_CCCD = "00002902-0000-1000-8000-00805f9b34fb";  //通知

    public static final UUID OFFLINE_SERVICE_UUID = UUID.fromString(STR_OFFLINE_SERVICE_UUID);
    public static final UUID OFFLINE_WRITE_CHAR_UUID = UUID.fromString(STR_OFFLINE_WRITE_CHAR_UUID);
    public static final UUID OFFLINE_NOTIFY_CHAR_UUID = UUID.fromString(STR_OFFLINE_NOTIFY_CHAR_UUID);

    // Pen offline notifications
    public static final byte NOTIFY_OFFLINE_INFO = (byte) 0xC1;
    /**
     * These answer the offline commands further down: info 0xC0→0xC1, upload 0xC2→0xC3, confirm
     * 0xC6→0xC7, delete 0xC8→0xC9, while pause-or-continue 0xCB is answered by 0xCC or 0xCD.
     */
    public static final byte NOTIFY_OFFLINE_CONTINUE_STATUS = (byte) 0xCD;
    public static final byte NOTIFY_OFFLINE_PAUSE_STATUS = (byte) 0xCC;
    public static final byte NOTIFY_OFFLINE_CONFIRM_STATUS = (byte) 0xC7;
    public static final byte NOTIFY_OFFLINE_DELET_STATUS = (byte) 0xC9;
    public static final byte NOTIFY_OFFLINE_END_STATUS = (byte) 0xC5;
    public static final byte NOTIFY_OFFLINE_STOP_STATUS = (byte) 0xC4;
    public static final byte NOTIFY_OFFLINE_UPLOAD_STATUS = (byte) 0xC3;

    //支持的笔厂商标识
    public static final String NAME_T101 = "TQL-101";
    /**
     * "130-T41" is a prefix of "130-T41A" and "130-T31" of "130-T31A", so any startsWith match
     * must test the longer names first.
     */
    public static final String NAME_T101A = "TQL-101A";
    public static final String NAME_PE14_M01 = "PE14-M01";
    public static final String NAME_T111 = "TQL-111";
    public static final String NAME_T112 = "TQL-112";
    public static final String NAME_TQ01 = "TQL-Q01";
    public static final String NAME_WB_101 = "WB-101";
    public static final String NAME_PT14_WF101 = "PT14-WF101";
    public static final String NAME_130_T31A = "130-T31A";
    public static final String NAME_130_T41A = "130-T41A";
    public static final String NAME_130_T41 = "130-T41";
    public static final String NAME_130_T31 = "130-T31";
    public static final String NAME_YX201 = "YX-201";
    //笔代码定义
    public static final int PEN_T101 = 0;
    /**
     * Codes follow no declaration order: T101 is 0, T111 1, T112 2, T101A 3.
     */
    public static final int PEN_T101A = 3;
    public static final int PEN_T111 = 1;
    public static final int PEN_T112 = 2;
    public static final int PEN_TQ01 = 4;
    public static final int PEN_PE14_M01 = 5;
    public static final int PEN_WB_101 = 6;
    public static final int PEN_PT14_WF101 = 7;
    public static final int PEN_130_T41A = 8;
    public static final int PEN_130_T31A = 9;
    public static final int PEN_130_T41 = 10;
    public static final int PEN_130_T31 = 11;
    /**
     * No code here takes 12 to 15, so an array indexed by model code needs 17 slots, indices 0 to
     * 16.
     */
    public static final int PEN_YX201 = 16;

    //发送的数据包参数
    public static final double PENLEN_DISTANCE_101 = 3.3641;
    /**
     * The 101 and 101A models share every parameter, 3.3641 here and an angle offset of 17, so
     * both resolve to the same geometry.
     */
    public static final double PENLEN_DISTANCE_101A = 3.3641;
    public static final double PENLEN_DISTANCE_111 = 2.9431;
    public static final double PENLEN_DISTANCE_112 = 2.9431;
    public static final double PENLEN_DISTANCE_PT14_T101 = 2.8;
    public static final double PENLEN_DISTANCE_M4 = 2.5;
    public static final double PENLEN_DISTANCE_201 = 2.5;
    /**
     * Every other model family here uses an offset of 180; only the 101 and 101A use 17.
     */
    public static final int ANGLEOFFSET_101 = 17;                    //角度偏移
    public static final int ANGLEOFFSET_101A = 17;                    //角度偏移
    public static final int ANGLEOFFSET_111 = 180;                    //角度偏移
    public static final int ANGLEOFFSET_112 = 180;                    //角度偏移
    public static final int ANGLEOFFSET_PT14_T101 = 180;                    //角度偏移
    public static final int ANGLEOFFSET_M4 = 180;                    //角度偏移
    public static final int ANGLEOFFSET_201 = 180;                    //角度偏移
    //指令定义
    public final static byte CMD_WRITE_USB = (byte) 0x49;                    //USB写命令
    public final static byte NOTIFY_CMD_WRITE_USB = (byte) 0x4a;                    //USB写返回命令

    /**
     * Readable settings use four consecutive codes: read n, its reply n+1, write n+2, write reply
     * n+3, e.g. 0xB0–0xB3 here and 0xB8–0xBB for auto-on mode.
     */
    public final static byte CMD_READ_AUTOOFFTIME = (byte) 0xB0;                    //读取自动休眠时间
    public final static byte NOTIFY_AUTOOFFTIME = (byte) 0xB1;                    //自动休眠时间返回命令

    public final static byte CMD_WRITE_AUTOOFFTIME = (byte) 0xB2;                    //写自动休眠时间
    public final static byte NOTIFY_AUTOOFFTIME_STATUS = (byte) 0xB3;                    //写自动休眠时间返回

    public final static byte CMD_READ_AUTOONMODE = (byte) 0xB8;                    //读自动开机模式
    public final static byte NOTIFY_AUTOONMODE = (byte) 0xB9;                    //自动开机模式返回值

    public final static byte CMD_WRITE_AUTOONMODE = (byte) 0xBA;                    //写自动开机模式
    public final static byte NOTIFY_AUTOONMODE_STATUS = (byte) 0xBB;                    //写自动开机模式返回

    /**
     * Read-only values use just two codes, command and reply at plus one: battery 0xA8/0xA9,
     * firmware 0xA6/0xA7.
     */
    public final static byte CMD_READ_BATTERY = (byte) 0xA8;                    //电池读取
    public final static byte NOTIFY_BATTERY = (byte) 0xA9;                    //电池返回

    public final static byte CMD_READ_FIRMWARE = (byte) 0xA6;                    //固件读取
    public final static byte NOTIFY_FIRMWARE = (byte) 0xA7;                    //固件返回

    public final static byte CMD_READ_MAC = (byte) 0xA4;                    //MAC读取
    public final static byte CMD_WRITE_MAC = (byte) 0xF6;                    //MAC写入
    public final static byte NOTIFY_MAC = (byte) 0xA5;                    //MAC地址返回
    /**
     * Breaks the pattern: the write is 0xF6 but its reply is 0x06.
     */
    public final static byte NOTIFY_WRITE_MAC = (byte) 0x06;                    //MAC写返回

    /**
     * Name follows the four-code layout: read 0xA0, reply 0xA1, write 0xA2, write reply 0xA3.
     */
    public final static byte CMD_READ_NAME = (byte) 0xA0;                    //蓝牙名字读取
    public final static byte CMD_WRITE_NAME = (byte) 0xA2;                    //蓝牙名字写入
    public final static byte NOTIFY_NAME = (byte) 0xA1;                    //蓝牙名字返回
    public final static byte NOTIFY_NAME_STATUS = (byte) 0xA3;                    //蓝牙名字写入返回

    /**
     * The raw-data upload 0xCA has no reply code of its own among these constants.
     */
    public final static byte CMD_WRITE_OFFLINE_UPLOAD = (byte) 0xC2;                    //离线数据上传
    public final static byte CMD_WRITE_OFFLINE_PAUSE_OR_CONTINUE = (byte) 0xCB;                    //离线数据上传暂停 继续任意键
    public final static byte CMD_WRITE_OFFLINE_RAW_DATA_UPLOAD = (byte) 0xCA;                    //离线原始数据上传
    public final static byte CMD_OFFLINE_COMFIRM = (byte) 0xC6;                    //离线数据确认
    public final static byte CMD_OFFLINE_DELET = (byte) 0xC8;                    //离线数据删除
    public final static byte CMD_OFFLINE_INFO = (byte) 0xC0;                    //离线数据信息读取

    /**
     * Time also spans four codes, read 0xAA, reply 0xAB, write 0xAC, status 0xAD, but declares the
     * write first.
     */
    public final static byte CMD_WRITE_TIME = (byte) 0xAC;                    //时间写入
    public final static byte CMD_READ_TIME = (byte) 0xAA;                    //时间读取
    public final static byte NOTIFY_TIME = (byte) 0xAB;                    //读取的时间返回
    public final static byte NOTIFY_TIME_STATUS = (byte) 0xAD;                    //写入时间返回

    public final static byte CMD_WRITE_SENSITIVITY = (byte) 0xD2;                    //笔压级别写入
    public final static byte CMD_READ_SENSITIVITY = (byte) 0xD0;                    //笔压级别读取
    public final static byte NOTIFY_SENSITIVITY = (byte) 0xD1;                    //读取的笔压级别返回
    public final static byte NOTIFY_SENSITIVITY_STATUS = (byte) 0xD3;                    //写入笔压级别返回

    public final static byte CMD_WRITE_LED = (byte) 0xD6;                    //LED写入
    public final static byte CMD_READ_LED = (byte) 0xD4;                    //LED读取
    public final static byte NOTIFY_LED = (byte) 0xD5;                    //LED返回
    public final static byte NOTIFY_LED_STATUS = (byte) 0xD7;                    //LED写入返回

    public final static byte CMD_WRITE_CUSTOMERID = (byte) 0xDE;                    //写客户ID
    public final static byte CMD_CUSTOMER_ID = (byte) 0xDC;                    //读客户ID
    public final static byte NOTIFY_CUSTOMER_ID = (byte) 0xDD;                    //客户ID返回值
    public final static byte NOTIFY_WRITE_CUSTOMERID = (byte) 0xDF;                    //客户ID写返回值

    /**
     * Used memory 0xB6→0xB7 and factory reset 0xB4→0xB5 each pair one command with one reply.
     */
    public final static byte CMD_READ_USEDMEM = (byte) 0xB6;                    //读取已用内存
    public final static byte NOTIFY_USEDMEM = (byte) 0xB7;                    //已用内存返回值

    public final static byte CMD_WRITE_FACTORYRESET = (byte) 0xB4;                    //恢复出厂设置
    public final static byte NOTIFY_FACTORYRESET_STATUS = (byte) 0xB5;                    //写入恢复出厂设置返回

    public final static byte CMD_WRITE_BEEP = (byte) 0xBE;                    //写入BEEP
    public final static byte CMD_READ_BEEP = (byte) 0xBC;                    //读取BEEP
    public final static byte NOTIFY_BEEP = (byte) 0xBD;                    //读取的BEEP返回
    public final static byte NOTIFY_BEEP_STATUS = (byte) 0xBF;                    //写beep返回

    /**
     * Pressure value read is 0xD8, reply 0xD9.
     */
    public final static byte CMD_READ_PRESSURE = (byte) 0xD8;                    //笔压值读取
    public final static byte NOTIFY_PRESSURE_VALUE = (byte) 0xD9;                    //笔压值

    public final static byte CMD_READ_MCU_TEST_VERSION = (byte) 0x49;//读取MCU测试版本
    public final static byte NOTIFY_READ_MCU_TEST_VERSION = (byte) 0x4A;
    public final static byte NOTIFY_PEN_INVALID_CODE_REPORTING_RANG = (byte) 0x29;
    /**
     * Its status reply is NOTIFY_WRITE_PEN_SAVE_OFFLINE_DATA_STATUS (0x48), declared near the top.
     */
    public final static byte CMD_WRITE_PEN_SAVE_OFFLINE_DATA = (byte) 0x47;//Pen离线模式
    public final static byte CMD_WRITE_PEN_HEARTBEAT = (byte) 0x92;
    /**
     * Unique code read is 0x90 with reply 0x91; the heartbeat 0x92 above has no reply code among
     * these constants.
     */
    public final static byte CMD_READ_MCU_UINQUE_CODE = (byte) 0x90;
    public final static byte NOTIFY_READ_MCU_UNIQUE_CODE = (byte) 0x91;
}
