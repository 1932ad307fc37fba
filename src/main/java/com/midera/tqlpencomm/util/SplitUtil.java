/*
 * Turns a stream of raw pen packets into readable points. `split` reads bytes 0 to 9 of each
 * packet and writes a point record into one shared buffer, and `getText` parses that record back
 * into a text line and a float list. Packets starting with 0xFE set the absolute position, code
 * IDs and pen-down details, while packets starting with 0xFC carry relative moves and pen-up
 * points measured from that position. Position, IDs, the previous move point and the pen-up
 * counters all persist in fields between calls, so one instance must receive one stream's packets
 * in order.
 */
package com.midera.tqlpencomm.util;

import android.util.Log;

import java.util.ArrayList;

/**
 * Holds decoder state across calls, so it is not meant to be shared between streams.
 */
public class SplitUtil {

    //region 数据解压缩
    private final String TAG = "splitUtil";

    /**
     * Base absolute position from the last 0xFE position packet, with its 7-bit fractional parts
     * in the f fields.
     */
    private int gAbsX, gAbsY, gAbsfx, gAbsfy;
    /**
     * Last point that had nonzero force, used as the rollback target when a pen-up point is
     * rejected.
     */
    private int gPreCX, gPreCY, gPreCfx, gPreCfy;
    private int gAbsXT, gAbsYT;
    /**
     * gx1/gy1 and gx2/gy2 are the two latest move points, older first, and gx3/gy3 is the pen-up
     * candidate, each being the integer position plus fraction/100.
     */
    private float gx1, gx2, gx3;
    private float gy1, gy2, gy3;
    private int gxSID, gySID;
    /**
     * gSID combines one x bit and one y bit, giving 0..3, and it chooses the bit layout of the
     * other IDs.
     */
    private int gxOID, gyOID, gSID, gOID;
    private int gxBID, gyBID, gBID;
    private int gxPID, gyPID, gPID;
    private int gAbsXM, gAbsYM;
    /**
     * Whether a pen-up record has already been emitted since the last pen down, and how many
     * trailing zero-force points were counted.
     */
    private boolean gbPenUpGot = false;
    private int gPenUpPtNo = 0;

    /**
     * Reused output record: slots 0..20 are written and the rest stay zero. When a packet yields
     * no record, the previous record stays in place.
     */
    byte[] g_CompressData = new byte[62];

    private ArrayList<Float> list = new ArrayList<>();
    private Boolean bIsDownFirstPackge = false;
    /**
     * Takes the value false at construction. When true, getText folds X and Y into one 221 x 217
     * cell.
     */
    private Boolean bIsOID3 = bIsDownFirstPackge;
    boolean bHasRecord = false;

    public SplitUtil() {
    }

    /**
     * 解压缩数据
     */
    private byte[] split(byte[] b) {
        // Byte 0 selects the packet family. Any other first byte leaves hasRecord false and
        // returns the buffer untouched.
        String Status = "";
        // Masked so that 0xFE and 0xFC compare as unsigned values and not as negative bytes.
        int firstbyte = b[0] & 0xff;
        byte timeDelta = 0x0;
        short angle = 0x0;
        short force = 0x0;
        byte counter = 0x0;
        // whether this packet produces an output record
        boolean hasRecord = false;
        if (firstbyte == 0xFE) {
            // Subtype 1 loads position and IDs, and subtype 2 loads the pen-down details. Other
            // subtypes change nothing.
            switch (b[1] & 0x0F) {
                case 1:
                    int t = (b[2] & 0xF0);
                    if (t == (0x60)) {
                        // Both coordinates are 14-bit. For example, b[4]=0x01 and b[5]=0x2C give X
                        // = 256 + 44 = 300.
                        gAbsX = ((b[4] & 0x3F) << 8) + (b[5] & 0xFF);
                        gAbsfx = ((b[6] & 0xFE) >> 1);
                        gAbsY = ((b[8] & 0xFF) << 6) + ((b[9] & 0xFC) >> 2);
                        // Only the top two of seven bits of fy come from here, and a following
                        // subtype-2 packet adds the low five.
                        gAbsfy = (b[9] & 0x03) << 5;
                        // Copying the base into the output position means a record written before
                        // any move carries the base point itself.
                        gAbsXM = gAbsX;
                        gAbsYM = gAbsY;
                    } else if (t == (0x40) || t == (0x80)) {
                        hasRecord = true;
                    } else if (t == (0xa0)) {
                        gAbsXT = ((b[3] & 0x7F) << 16) + ((b[4] & 0xFF) << 8) + (b[5] & 0xFF);
                        gAbsYT = ((b[6] & 0x01) << 22) + ((b[7] & 0xFF) << 14)
                                + ((b[8] & 0xFF) << 6) + ((b[9] & 0xFC) >> 2);
                        gxSID = (b[3] & 0x40) >> 6;
                        gySID = (b[6] & 0x01);
                        gxOID = (b[3] & 0x3C) >> 2;
                        gyOID = (b[7] & 0xF0) >> 4;
                        gOID = gxOID + gyOID * 16;

                        // Example: gxSID=1 and gySID=1 give gSID=3, which selects the compact-ID
                        // layout with 12-bit coordinates.
                        gSID = gxSID + gySID * 2;
                        switch (gSID) {
                            case 0:
                            case 1:
                            case 2:
                                // Layouts 0..2 use 5-bit BID halves, so gBID is at most 31 + 31*32
                                // = 1023 and fits the 10 low bits of SB. Their coordinates are
                                // 9-bit.
                                gxBID = ((b[3] & 0x03) << 3) + ((b[4] & 0xE0) >> 5);
                                gyBID = ((b[7] & 0x0F) << 1) + ((b[8] & 0x80) >> 7);
                                gxPID = (b[4] & 0x1E) >> 1;
                                gyPID = ((b[8] & 0x78) >> 3);
                                gBID = gxBID + gyBID * 32;
                                gPID = gxPID + gyPID * 16;
                                gAbsX = ((b[4] & 0x1) << 8) + (b[5] & 0xFF);
                                gAbsY = ((b[8] & 0x07) << 6) + ((b[9] & 0xFC) >> 2);
                                break;
                            case 3:
                                // Layout 3 uses 2-bit BID halves (gBID at most 15) and 12-bit
                                // coordinates.
                                gxBID = (b[3] & 0x03);
                                gyBID = (b[7] & 0x0C) >> 2;
                                gxPID = (b[4] & 0xF0) >> 4;
                                gyPID = ((b[7] & 0x03) << 2) + ((b[8] & 0xC0) >> 6);
                                gBID = gxBID + gyBID * 4;
                                gPID = gxPID + gyPID * 16;
                                gAbsX = ((b[4] & 0x0F) << 8) + (b[5] & 0xFF);
                                gAbsY = ((b[8] & 0x3F) << 6) + ((b[9] & 0xFC) >> 2);
                                break;
                        }

                        gAbsfx = ((b[6] & 0xFE) >> 1);
                        gAbsfy = (b[9] & 0x03) << 5;
                        gAbsXM = gAbsX;
                        gAbsYM = gAbsY;
                    } else {
                        hasRecord = true;
                    }
                    break;
                case 2:
                    // Adds to the header's high bits, so a header must come first. Example: header
                    // bits 2 give 64, then b[2]=0xA8 adds 21, so fy = 85.
                    gAbsfy += ((b[2] & 0xF8) >> 3);
                    // Angle is 9 bits (0..511) and force is 10 bits (0..1023).
                    angle = (short) (((b[2] & 0x07) << 6) + ((b[3] & 0xFC) >> 2));
                    force = (short) (((b[3] & 0x03) << 8) + (b[4] & 0xFF));
                    counter = b[5];
                    // Little-endian 32-bit timestamp. It is masked to stop sign extension and is
                    // only logged.
                    long timelong = ((b[6] & 0xff) | ((b[7] << 8) & 0xff00) | ((b[8] << 16) & 0xff0000) | ((b[9] << 24) & 0xff000000L));
                    Status = "Pen Down";
                    // Resets pen-up tracking so that the next zero-force point can emit a pen-up
                    // record again.
                    gbPenUpGot = false;
                    gPenUpPtNo = 0;
                    hasRecord = true;
                    Log.e(TAG, "timelong is " + timelong);
                    break;
            }
        } else if (firstbyte == 0xFC) {
            // Copied into slot 13 of the record.
            timeDelta = b[1];
            int t = (b[2] & 0xF0);
            if (t == (0x60)) {
                // Bit 2 is the sign and the 8-bit magnitude is 0..255. Example: gAbsX=300, b[2]
                // low bits 101 and b[3]=0x28 give 300 + 64 + 10 = 374.
                if ((b[2] & 0x04) == (0x04)) {//判断左右移动
                    gAbsXM = gAbsX + ((b[2] & 0x03) << 6) + ((b[3] & 0xFC) >> 2);
                } else if ((b[2] & 0x04) == (0x00)) {
                    gAbsXM = gAbsX - (((b[2] & 0x03) << 6) + ((b[3] & 0xFC) >> 2));
                }
                // The fraction replaces the previous value and does not accumulate.
                gAbsfx = ((b[3] & 0x03) << 5) + ((b[4] & 0xF8) >> 3);
                if ((b[4] & 0x04) == (0x04)) {//判断上下移动
                    gAbsYM = gAbsY + ((b[4] & 0x03) << 6) + ((b[5] & 0xFC) >> 2);
                } else if ((b[4] & 0x04) == (0x00)) {
                    gAbsYM = gAbsY - (((b[4] & 0x03) << 6) + ((b[5] & 0xFC) >> 2));
                }
                gAbsfy = ((b[5] & 0x03) << 5) + ((b[6] & 0xF8) >> 3);//unit is 1/128 pixel
                angle = (short) (((b[6] & 0x07) << 6) + ((b[7] & 0xFC) >> 2));
                force = (short) (((b[7] & 0x03) << 8) + (b[8] & 0xFF));
                counter = b[9];
                // Zero force marks pen up. The first one after a move produces a record, and
                // gPenUpPtNo is set to 3.
                if (force == 0) {//is pen up?
                    if (!gbPenUpGot) {//last point was not pen up yet
                        gbPenUpGot = true;
                        gPenUpPtNo = 3;
                        Status = "Pen Up";
                        hasRecord = true;
                    }
                } else {
                    // Saved before any pen-up arrives, so that a jumpy pen-up point can fall back
                    // to it.
                    gPreCX = gAbsXM;
                    gPreCY = gAbsYM;
                    gPreCfx = gAbsfx;
                    gPreCfy = gAbsfy;
                    Status = "Pen Move";
                    hasRecord = true;
                }
            } else if (t == (0x40) || t == (0x80)) {
                hasRecord = true;
            } else if (t == (0xa0)) {
                // Decoded like the 0x60 moves, but every point here emits a record, and a pen-up
                // neither checks nor sets gbPenUpGot.
                if ((b[2] & 0x04) == (0x04)) {//判断左右移动
                    gAbsXM = gAbsX + ((b[2] & 0x03) << 6) + ((b[3] & 0xFC) >> 2);
                } else if ((b[2] & 0x04) == (0x00)) {
                    gAbsXM = gAbsX - (((b[2] & 0x03) << 6) + ((b[3] & 0xFC) >> 2));
                }
                gAbsfx = ((b[3] & 0x03) << 5) + ((b[4] & 0xF8) >> 3);

                if ((b[4] & 0x04) == (0x04)) {//判断上下移动
                    gAbsYM = gAbsY + ((b[4] & 0x03) << 6) + ((b[5] & 0xFC) >> 2);
                } else if ((b[4] & 0x04) == (0x00)) {
                    gAbsYM = gAbsY - (((b[4] & 0x03) << 6) + ((b[5] & 0xFC) >> 2));
                }

                gAbsfy = ((b[5] & 0x03) << 5) + ((b[6] & 0xF8) >> 3);//unit is 1/128 pixel

                angle = (short) (((b[6] & 0x07) << 6) + ((b[7] & 0xFC) >> 2));
                force = (short) (((b[7] & 0x03) << 8) + (b[8] & 0xFF));
                counter = b[9];
                if (force == 0) {//is pen up?
                    Log.e(TAG, "=============pen_up1===========" + gbPenUpGot + ", " + gPenUpPtNo);
                    Status = "Pen Up";
                } else {
                    gPreCX = gAbsXM;
                    gPreCY = gAbsYM;
                    gPreCfx = gAbsfx;
                    gPreCfy = gAbsfy;
                    Status = "Pen Move";
                }
                hasRecord = true;
            } else if (t == (0x70)) {//pen up points
                // Only counter, angle and force are decoded, so a record here repeats the last
                // output position.
                counter = b[9];
                angle = (short) (((b[6] & 0x07) << 6) + ((b[7] & 0xFC) >> 2));
                force = (short) (((b[7] & 0x03) << 8) + (b[8] & 0xFF));
                if (force == 0) {//is pen up?
                    if (gbPenUpGot) {//last point pen up
                        Status = "Pen Up 000";
                    } else {
                        // Example after a pen down: the first two zero-force points raise the
                        // count to 1 and 2, the third emits the record, and later ones are
                        // blocked.
                        int penUpPts = gPenUpPtNo;
                        // Zero-force points only emit a record once gPenUpPtNo reaches 2, and then
                        // only the first time. After that, gbPenUpGot blocks further records.
                        if (penUpPts < 2) {
                            gPenUpPtNo++;
                            Status = "Pen Up 000";
                        } else {
                            gbPenUpGot = true;
                            Status = "Pen Up 000";
                            hasRecord = true;
                        }
                    }
                }
            } else if (t == (0xb0)) {//pen up points
                // Unlike 0x70, each zero-force point emits a record while gbPenUpGot is false, and
                // this branch never sets it.
                counter = b[9];
                angle = (short) (((b[6] & 0x07) << 6) + ((b[7] & 0xFC) >> 2));
                force = (short) (((b[7] & 0x03) << 8) + (b[8] & 0xFF));
                if (force == 0) {//is pen up?
                    Log.e(TAG, "=============pen_up2=====" + gbPenUpGot + ", " + gPenUpPtNo);
                    Status = "Pen Up 000";
                    if (!gbPenUpGot) {
                        hasRecord = true;
                    }
                }
            } else {
                // An unknown layout still emits a record, with counter, force and angle left at
                // zero.
                hasRecord = true;
            }
        }


        bHasRecord = hasRecord;
        if (bHasRecord) {
            // "Pen Up 000" and the empty status match no case, so the smoothing points are left
            // unchanged.
            switch (Status) {
                case "Pen Down":
                    // Example: gAbsXM=374 and gAbsfx=50 give 374.5.
                    gx2 = (gAbsXM + gAbsfx / 100f);
                    gy2 = (gAbsYM + gAbsfy / 100f);
                    // Both points start equal, so the first move's direction is measured from the
                    // pen-down point.
                    gx1 = (gx2 );
                    gy1 = (gy2 );
                    break;
                case "Pen Up":
                    // 抬笔点方向突变或距离过大时，回退到上一个移动点
                    gx3 = (gAbsXM + gAbsfx / 100f);
                    gy3 = (gAbsYM + gAbsfy / 100f);
                    // Rolls back when the pen-up direction turns more than 30 degrees from the
                    // last move. If gx1 equals gx2, d1 is 0: any nonzero d2 gives Infinity and a
                    // rollback, while d2 = 0 gives NaN and no rollback.
                    int angle1=PointsAngle(gx1,gy1,gx2,gy2);
                    int angle2=PointsAngle(gx1,gy1,gx3,gy3);
                    if (AngleDifferent(angle1, angle2) > 30) {
                        gAbsXM = gPreCX;
                        gAbsYM = gPreCY;
                        gAbsfx = gPreCfx;
                        gAbsfy = gPreCfy;
                    } else {
                        double d1 = Math.sqrt((gx2 - gx1) * (gx2 - gx1) + (gy2 - gy1) * (gy2 - gy1));
                        double d2 = Math.sqrt((gx3 - gx2) * (gx3 - gx2) + (gy3 - gy2) * (gy3 - gy2));
                        if (d2/d1 > 3) {
                            gAbsXM = gPreCX;
                            gAbsYM = gPreCY;
                            gAbsfx = gPreCfx;
                            gAbsfy = gPreCfy;
                        }
                    }
                    break;
                case "Pen Move":
                    // Slides the two-point window forward by one move.
                    gx1 = (gx2);
                    gy1 = (gy2);
                    gx2 = (gAbsXM + gAbsfx / 100f);
                    gy2 = (gAbsYM + gAbsfy / 100f);
                    break;

            }

            Log.i(TAG, "---split---" + counter);
            // Packs SID above the 10-bit BID. Example: gSID=3 and gBID=5 give 3077, so byte 1 is
            // 12 and byte 3 is 5.
            int SB = gSID * 1024 + gBID;
            g_CompressData[0] = counter;
            g_CompressData[1] = (byte) (SB / 256);
            g_CompressData[2] = (byte) gOID;
            g_CompressData[3] = (byte) (SB % 256);
            g_CompressData[4] = (byte) gPID;
            Log.i(TAG, "pageID is " + gPID);
            // Coordinates are stored little-endian and read back unsigned, so they round-trip only
            // within 0..65535.
            g_CompressData[5] = (byte) (gAbsXM % 256); //X
            g_CompressData[6] = (byte) (gAbsXM / 256);
            g_CompressData[7] = (byte) gAbsfx; //fX
            g_CompressData[8] = (byte) (gAbsYM % 256); //Y
            g_CompressData[9] = (byte) (gAbsYM / 256);
            g_CompressData[10] = (byte) gAbsfy; //fY
            // Slots 11-12 carry the force, which getText reads back as Force. Slots 19-20 carry the
            // angle, which it reads as Angle.
            g_CompressData[11] = (byte) (force % 256);
            // A force of at most 1023 always fits in these two bytes.
            g_CompressData[12] = (byte) (force / 256);
            g_CompressData[13] = timeDelta;
            // Slots 14..18 are cleared each time because this record format does not use them.
            g_CompressData[14] = 0;
            g_CompressData[15] = 0;
            g_CompressData[16] = 0;
            g_CompressData[17] = 0;
            g_CompressData[18] = 0x00;
            g_CompressData[19] = (byte) (angle % 256);
            g_CompressData[20] = (byte) (angle / 256);
            Log.i("testUp", "----data replace----");
        }
        return g_CompressData;
    }

    /**
     * Shortest distance on a circle. Example: 170 and -170 differ by 340, which becomes 20.
     */
    private int AngleDifferent(int angle1, int angle2) {
        int difference = Math.abs(angle1 - angle2);
        if (difference > 180) difference = 360 - difference;
        return difference;
    }

    /**
     * Direction in degrees from -180 to 180, truncated toward zero. Equal points give 0.
     */
    private int PointsAngle(float x1, float y1, float x2, float y2) {
        return (int) (Math.atan2((y2 - y1), (x2 - x1)) / Math.PI * 180);
    }

    /**
     * Grid cell index for 221 x 217 cells, 74 cells per row. Example: (500, 300) gives col 2 and
     * row 1, so cell 76.
     */
    private int CheckXYLocation(float x, float y) {
        int width = 221;
        int height = 217;
        int col = (int) (x / width);//得到x坐标是多少列上
        int row = (int) (y / height);
        // 所在行数左边的点数 + 在行内的位置
        return row * 74 + col;
    }

    //endregion

    /**
     * 解析一包数据，返回坐标文本
     */
    public String getText(byte[] b) {
        // split runs first, so decoder state advances even when this method returns early.
        b = split(b);
        if (bIsDownFirstPackge) return "1";
        Log.i("test", "------" + (b[0] & 0xff));
        //trust counter
        int Counter = b[0] & 0xff;
        //sid
        int SID0 = (b[1] & 0xff) * 256 + (b[3] & 0xff);//sid计算方式
        // Reverses the SB packing: 3077 gives sid 3 and bid 5.
        int sid = SID0 / 1024;
        //oid数据
        int OID = b[2] & 0xff;
        //bid数据
        int bid = SID0 % 1024;
        //pid数据
        int pid = b[4] & 0xff;
        //xy坐标
        int X0 = (b[5] & 0xff) + (b[6] & 0xff) * 256;
        // Rescales the fraction from 1/128 to hundredths with integer division: 64 becomes 50 and
        // 127 becomes 99.
        int X1 = (b[7] & 0xff) * 100 / 128;
        int Y0 = (b[8] & 0xff) + (b[9] & 0xff) * 256;
        int Y1 = (b[10] & 0xff) * 100 / 128;
        //力值
        int Force = (b[11] & 0xff) + ((b[12] & 0xff) << 8);
        //旋转角度
        int Angle = (b[19] & 0xff) + (b[20] & 0xff) * 256;

        float X = X0 + X1 / 100f;
        float Y = Y0 + Y1 / 100f;

        // The cell index is computed but its result is discarded.
        CheckXYLocation(X, Y);

        Log.i(TAG, "ACTION_OFFLINE_AVAILABLE---2---" + X0 + ", " + X1 + ", " + Y0 + ", " + Y1
                + ", "
                + bid + ", " + pid);
        if (bIsOID3) {
            X %= 221;
            Y %= 217;
            // X与Y以round精确取值，保留两位小数
            X = (float) Math.round(X * 100) / 100;
            Y = (float) Math.round(Y * 100) / 100;
        }
        Log.i("test", "origin data->" + Counter + ", " + X0 + ", " + Y0 + ", " + Force);
        // Refilled on every call, even when no record was produced, so it then holds the previous
        // record's values.
        list.clear();
        list.add((float) Counter);
        list.add(X);
        list.add(Y);
        list.add((float) Force);

        String text = " Counter=" + Counter + ", X=" + X + ", " + "Y=" + Y + ", Force=" + Force
                + ", Angle=" + Angle;
        Log.i("testUp", "----showText----" + text);
        // Empty text means the packet produced no record.
        if (!bHasRecord) {
            Log.i("testUp", "----return----");
            return "";
        } else
            return text;
    }

    /**
     * Returns the same list instance each time, and the next getText call overwrites it.
     */
    public ArrayList<Float> getData() {
        return list;
    }

    public void splitUtil() {
    }
}
