/*
 * Decodes the pen's packed byte packets into page-addressed Dot objects and delivers each one to
 * the penSignal listener, either as an online dot or as an offline stroke point. split decodes
 * every packet and forwards it. splitFiltration decodes the same layouts but buffers each stroke's
 * first dots, drops or moves points whose spacing or turn looks like a jump, and can hold one
 * point back until the next arrives. Both write a record into the shared g_CompressData buffer for
 * penStrokeDot, which subtracts a tilt offset and calls sendDot to type the dot before
 * sendPointDot delivers it.
 */
package com.midera.tqlpencomm.pen;

import android.util.Log;

import com.midera.tqlpencomm.Constants;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.BLEByteUtil;
import com.midera.tqlpencomm.util.BLELogUtil;
import com.midera.tqlpencomm.util.DotFilter;

import java.text.SimpleDateFormat;

/**
 * Keeps decoding and filtering state across calls: the position base, the stroke clock, the
 * coordinate history and the buffered first dots. A pen's packets must therefore reach one
 * instance in arrival order. split and splitFiltration lock the instance, but firstDot is static
 * and so is shared by every instance.
 */
public class PenData {

    private static final String TAG = "PenData";
    /**
     * Static, so every PenData shares it. sendDot sets it on the first positive-force dot of a
     * stroke and clears it at the pen-up. penStrokeDot reads it to choose between computing a
     * fresh tilt offset and only following angle changes.
     */
    public static boolean firstDot;     //a stroke has been started
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private TQLPenSignal penSignal;
    /**
     * The angle the current tilt offset was computed from. penStrokeDot sets it together with
     * gPAngle at the start of each stroke.
     */
    private int gCurAngle = 0;        //current Angle
    /**
     * Trails the raw angle and moves only when the new angle differs from it by under 10. An angle
     * jump must therefore hold steady before it can replace gCurAngle.
     */
    private int gPAngle = 0;          //previous Angle

    /*pen up detection*/
    private boolean gbPenUpGot = false; //current pen Up checking
    /**
     * Reset to 0 at each pen-down. In split, every zero-force 0xa0 or 0xb0 move adds one, and the
     * 0xb0 pen-up fires only once it has reached 2. splitFiltration sets it to 3 when a 0x60 or
     * 0x70 move yields the pen-up.
     */
    private int gPenUpPtNo = 0;       //number of continuous pen-up data
    /**
     * Only bytes 0 to 20 are written and read: counter, owner, page, and section*1024+book split
     * over bytes 1 and 3. Then x and y low byte first, each with a fraction in 128ths, then force,
     * seconds, milliseconds and angle. The last record stays here between calls, and a pen-down in
     * splitFiltration can replay it as a pen-up.
     */
    private byte[] g_CompressData = new byte[62];   //data of one dot
    /**
     * Whole-unit base from the last position packet. Move packets add or subtract an offset to
     * this base, so each move is placed relative to it rather than to the previous dot.
     */
    private int gAbsX;                //absolute X
    private int gAbsY;                //absolute Y
    private int gAbsXT;
    private int gAbsYT;
    /**
     * Fraction in 128ths (7 bits, 0 to 127) that belongs with the whole value in gAbsXM. The float
     * position is whole + fraction / 128, so 64 means half a unit.
     */
    private int gAbsfx;               //absolute fx
    private int gAbsfy;               //absolute fy
    /**
     * Set at pen-down to a seconds count times 1000 plus firstTRCdiffTime, then advanced by each
     * move packet's delta. Every record splits it into seconds and milliseconds.
     */
    private long systemTime;            //absolute time (ms)
    private long lastDownTime;          //last Down time
    /**
     * Updated by every move packet, not only by pen-ups, so it holds the time of the latest stroke
     * packet. A pen-down compares with it to keep timestamps increasing.
     */
    private long lastUpTime;            //last Up time
    private int color;
    /**
     * Section, owner, book and page are each assembled from two parts spread over a 0xa0 position
     * packet, for example gOID = gxOID + 16 * gyOID. They keep their values until the next such
     * packet.
     */
    private int gSID;                 //Section ID
    private int gxSID;                 //Section ID
    private int gySID;                 //Section ID
    private int gOID;                 //Owner ID
    private int gxOID;                 //Owner ID
    private int gyOID;                 //Owner ID
    private int gxBID;                 //Book ID
    private int gyBID;                 //Book ID
    private int gBID;                 //Book ID
    private int gxPID;                 //pid
    private int gyPID;                 //pid
    private int gPID;                 //pid
    /**
     * Positions in float units (whole + fraction / 128). gx1 and gx2 are the two most recent kept
     * points, used to extrapolate or snap a pen-up. gx3 receives the pen-up point.
     */
    private float gx1, gy1;             //previous previous coordinates
    private float gx2, gy2;             //previous coordinates
    private float gx3, gy3;             //current coordinates
    /**
     * Whole-unit position written into the next record. The filtering code overwrites it, together
     * with gAbsfx and gAbsfy, whenever it moves a point.
     */
    private int gAbsXM;
    private int gAbsYM;
    /**
     * gSPtX and gSPtY are a window of up to four recent float positions used to judge the newest
     * one. After each decision the window is cut back to two or three entries, so the next move is
     * appended at index gSPtCnt - 1.
     */
    private int gSPtCnt;              //number of points in gSPtX/gSPtY
    private float[] gSPtX = new float[4];//point absolute x coordinates
    private float[] gSPtY = new float[4];//point absolute y coordinates
    /**
     * Rewritten on every move from that move's step length: 30 for steps up to 1.6, 45 up to 3.2,
     * and 60 beyond.
     */
    private int gThresholdAngle = 30; //angle threshold
    /**
     * A step ratio of at least gThresholdTimes, together with a step of at least gThresholdDist,
     * counts as a jump in the window tests.
     */
    private int gThresholdTimes = 6;  //times threshold
    private int gThresholdDist = 10;  //distance threshold
    /*Dot coords correction */
    private float gMUpX;        //corrected up x
    private float gMUpY;        //corrected up y
    private int gMCounter;      //Counter
    private int gUCounter;      //pen up counter
    private int gMCurCounter;   //current Counter
    private int gMPrevCounter;  //previous counter
    /**
     * Divides step lengths in the jump tests. Move handling sets it to 1 before those tests run,
     * so a per-step distance equals the step itself.
     */
    private int gMCounterDiff;  //Counter difference
    /**
     * Index 0 holds the turn at the middle of the first three window points. Index 1 holds the
     * turn at the third of four points, or at the held point when a pen-up arrives.
     */
    private int[] gAngleDiff = new int[2];  //Angle difference
    /**
     * A move that cannot be judged yet is stored in the gPt3 fields instead of being sent. If the
     * next packet confirms it, gbPt3Remain is set and this record goes out just before that
     * packet's dot.
     */
    private byte gPt3Counter;          //3rd point data counter
    private int gPt3X;                 //3rd point data x
    private int gPt3Y;                 //3rd point data y
    private int gPt3fx;                //3rd point data fx
    private int gPt3fy;                //3rd point data fy
    private int gPt3Force;             //3rd point data force
    private int gPt3Angle;             //3rd point data angle
    private long gPt3TimeLong;            //3rd point data timelong
    private boolean gbPt3Remain = false;//whether 3rd point remained
    /**
     * Position of the current dot within the stroke: 0 at the down, plus one for each move or
     * pen-up. Values 1 to 3 index the buffered first dots.
     */
    private int gPtPos = 0;            //point position
    private boolean gbUpGot = false;
    /**
     * True from a pen-down until its pen-up. Together with gbUpGot it lets the next pen-down see
     * that the previous stroke never got a pen-up. It also gates 0xa0 moves, which pass only
     * inside a stroke.
     */
    private boolean gbDownGot = false;
    /* first points validity */
    boolean bIsInvalid;                 //current point is invalid
    /**
     * 0 while the first dots are being buffered and nothing is sent. 1 once a check has run and
     * the kept first dots are due to be sent. 2 after they have been flushed.
     */
    private int gFirstDotsCheckState = 0;  //first dot check state
    /**
     * Number of dots buffered in gFirstDots for the current stroke: at most 4, with the pen-down
     * in slot 0.
     */
    private int gFirstDotsCnt = 0;          //first dot counts
    /* correction of long-time fly */
    private int gLongFlyState = 0;         //long-time fly status
    /**
     * Turn at the second first dot, between the step 0 to 1 and the step 1 to 2, as given by
     * AngleUtil.
     */
    private int g2ndAngle;            //2nd angle
    /**
     * Book and page where the current stroke began. Later positive-force dots from another book or
     * page are dropped.
     */
    private int gCurPageID = -1;           //page
    private int gCurBookID = -1;           //book
    /**
     * Raw first dots of the stroke, with fractions in 128ths. The five Dot objects are created
     * once and reused for every stroke.
     */
    private Dot[] gFirstDots = new Dot[5];//the first dot storage
    /**
     * One flag per buffered dot. A flagged dot is skipped when the first dots are flushed.
     */
    private boolean[] gbFirstDotsFly = new boolean[5];//the first dots are flying points
    private PenCommAgent penCommAgent;//penCommAgent object
    /**
     * Tilt correction, in units, subtracted from every dot. It is chosen by AngleUtil from the pen
     * angle.
     */
    private double gAngleOffsetX;      //angle conversion X
    private double gAngleOffsetY;      //angle conversion Y
    /**
     * goxa and goya are the whole parts of the offsets. goxb and goyb are their hundredths,
     * matching Dot fractions.
     */
    private int goxa;                  //nAngleOffsetX
    private int goxb;                  //nAngleOffsetX
    private int goya;                  //nAngleOffsetY
    private int goyb;                  //nAngleOffsetY
    /**
     * Set when a pen-up arrives as the third or fourth dot of a stroke. The first-dot checks then
     * fill gx3 and may correct the pen-up position.
     */
    private boolean gbFirstDotsUp = false;//the first dots end with a pen up
    /**
     * A pen-up turning this much or more from the last step, and lying over 1.5 away, is snapped
     * back to the last kept point.
     */
    private int gThresholdUpAngle = 65;//up angle threshold
    /**
     * The gap between the second and third first dots must exceed both end steps by this factor
     * before the four-point check defers to a fifth point.
     */
    private double gFlyDist = 8.0;       //flying coefficient
    private float lastDownX = 0.0F;       //former down x
    private float lastDownY = 0.0F;       //former down y
    /**
     * Set by the four-point check when it cannot tell which side of a long gap jumped. The next
     * move or pen-up then decides.
     */
    private boolean isNeedFiveCheck = false;//first five dots is checked
    private int pointZ;
    /**
     * Float positions of the buffered first dots, recomputed by each first-dot check.
     */
    private float[] pointX123 = new float[5];//coordinates of the first dots
    private float[] pointY123 = new float[5];//coordinates of the first dots
    /**
     * Cleared by each 0xa0 position packet. The first 0xa0 move after it copies the base into
     * gPreAbsX and gPreAbsY.
     */
    private boolean gbAbsXYSet = false;
    private int gXYDataFormat = 1;           //x/y data format
    /**
     * Base of the current stroke. The next pen-down compares its own base with it, within 127
     * units, before replaying a missing pen-up.
     */
    private int gPreAbsX;              //former absolute x
    private int gPreAbsY;              //former absolute y
    /**
     * Status of the last dot sent. While it is "Pen Up", positive-force 0xa0 moves are dropped
     * until a pen-down.
     */
    private String gPreStatus;         //previous pen status
    /**
     * Last move position that was not negative. A move whose offset gives a negative coordinate is
     * replaced by it.
     */
    private int gPreCX;                   //the former x coordinate
    private int gPreCY;                   //the former y coordinate
    private int gPreCfx;                  //the former offset x
    private int gPreCfy;                  //the former offset y
    /**
     * Larger axis step of the last move plus 1. sendDot compares a pen-up's step with it to decide
     * whether to pull the pen-up back.
     */
    private double lastDistence = 1.0;//last distance
    private double distence = 1.0;    //distance
    /**
     * Last dot delivered in the current stroke, the reference for the next step length.
     */
    private Dot lastDot = null; //last dot
    /**
     * Counts dots that reach the page-addressed part of penStrokeDot. For pen dot types 18, 2 and
     * -1, a count of 1 at a stroke start drops that dot.
     */
    private int CountDot = 0;   //number of dot
    /**
     * Millisecond offset added to every pen-down time.
     */
    private long firstTRCdiffTime = 0L;  //offset added to the pen down time
    /**
     * Set from the layout nibble of each packet: true for 0x80, 0xa0, 0xb0 and 0xe0, false for
     * 0x40, 0x60 and 0x70.
     */
    private boolean bOID4 = false;

    /**
     * Moving-average queues for x and y, used only on the smoothing path and restarted at each
     * pen-down there.
     */
    public DotFilter dot_filterx = new DotFilter();
    public DotFilter dot_filtery = new DotFilter();

    /**
     * Creates the five reusable first-dot objects. Only slots 0 to 3 are filled by the shown code.
     */
    public PenData(PenCommAgent agent) {
        penCommAgent = agent;

        //create objects of the first five points
        for (int i = 0; i < 5; i++) {
            gFirstDots[i] = new Dot();
        }
    }

    /**
     * sendPointDot calls this listener directly, so it must be set before the first packet yields
     * a dot.
     */
    public void setPensignal(TQLPenSignal penSignal) {
        this.penSignal = penSignal;
    }

    /**
     * Joins a whole part and hundredths into one float. The second number is divided by 100 first,
     * so (12, 34) gives 12.34 and (12, 5) gives 12.05.
     */
    public static float joiningTogether(int firstNum, int secondNum) {
        float result = secondNum;
        result = result / 100;
        result += firstNum;
        return result;
    }

    /**
     * Pads a one-digit fraction string so it reads as tenths: "3" becomes "30" and parses to 30
     * hundredths. Longer strings pass unchanged.
     */
    public static String addZero2(String str) {
        if (str.length() == 1) {
            str = str + "0";
        }
        return str;
    }

    /**
     * 解析数据
     *
     * @param res
     * @param bIsOnline
     */
    public synchronized void split(byte[] res, boolean bIsOnline) {
        // Decodes one packet, updates the base position, clock and pen-up tracking, and for every
        // valid packet sends one record straight to penStrokeDot, without any jump filtering.
        BLELogUtil.d(TAG, "split: " + BLEByteUtil.bytesToHexString(res));
        String penStatus = "";
        // The first byte, read unsigned, selects the packet kind: 254 for position, color and
        // pen-down packets, 252 for moves and pen-ups. Any other value leaves bValidate false, so
        // nothing is emitted.
        int bts = res[0] & 0xff;
        short nForce = 0;//压力值
        short nAngle = 0;//旋转角度
        byte nTimeDelta = 0;
        boolean bValidate = false;
        switch (bts) { // first byte
            case 254:
                // The low nibble of the second byte picks the sub-kind: 1 carries the color in the
                // high nibble plus a position, and 2 is the pen-down.
                switch (res[1] & 0x0f) {
                    case 1: // color
                        color = (res[1] & 0xf0) >> 4;
                        BLELogUtil.d(TAG, "lpDcata[1]=" + res[1] + ",color=" + color);
                        // The high nibble of the third byte selects the layout. For 0x60, x is 14
                        // bits (6 from byte 4, 8 from byte 5) and y is 14 bits (8 from byte 8, 6
                        // from the top of byte 9). This packet only stores the base and emits
                        // nothing.
                        if ((res[2] & 0xf0) == 0x60) {
                            bOID4 = false;
                            int gXM = (((res[4] & 0x3f) << 8) + (res[5] & 0xff));
                            int gYM = ((((res[8] & 0x00FF) << 6) + ((res[9] & 0x00FC) >> 2)));
                            gAbsX = gXM;
                            gAbsY = gYM;
                            // fx takes the top 7 bits of byte 6. fy gets only its top 2 bits here,
                            // from the low bits of byte 9, and the pen-down adds the lower 5. For
                            // example, low bits 2 give 64, and a down third byte of 0x58 adds 11,
                            // so fy is 75, or 75/128 of a unit.
                            gAbsfx = (res[6] & 0xfe) >> 1;
                            gAbsfy = (res[9] & 0x03) << 5;
                            gAbsXM = gXM;
                            gAbsYM = gYM;
                        } else if ((res[2] & 0xf0) == 0x40) {
                            // Layouts 0x40 and 0x80 carry no position here. With bValidate true
                            // and no status, a record goes out with the last stored position and
                            // zero force, angle and counter.
                            bOID4 = false;
                            bValidate = true;
                        } else if ((res[2] & 0xf0) == 0x80) {
                            bOID4 = true;
                            bValidate = true;
                        } else if ((res[2] & 0xf0) == 0xa0) {
                            bOID4 = true;
                            // Bit 3 of the third byte sets bIsInvalid.
                            if ((res[2] & 0x08) == 0x08) {
                                bIsInvalid = true;
                            } else {
                                bIsInvalid = false;
                            }
                            // gSID is bit 6 of byte 3 plus twice bit 0 of byte 6, giving 0 to 3.
                            // gOID is bits 2 to 5 of byte 3 plus 16 times the top nibble of byte
                            // 7, giving 0 to 255.
                            gxSID = ((res[3] & 0x40) >> 6);
                            gySID = (res[6] & 0x01);
                            gxOID = ((res[3] & 0x3c) >> 2);
                            gyOID = ((res[7] & 0xf0) >> 4);
                            gOID = gxOID + gyOID * 16;
                            gSID = gxSID + gySID * 2;

                            // The remaining bits are split by section and owner. Section 1 with
                            // owner 200 or more gives a 6-bit book (gxBID + 8 * gyBID), an 8-bit
                            // page, and 11-bit x and y.
                            if (gSID == 0 || gSID == 1 || gSID == 2) {
                                if (gSID == 1 && gOID >= 200) {
                                    gxBID = ((res[3] & 0x03) << 1) + ((res[4] & 0x80) >> 7);
                                    gyBID = ((res[7] & 0x0e) >> 1);
                                    gxPID = ((res[4] & 0x78) >> 3);
                                    gyPID = ((res[7] & 0x01) << 3) + ((res[8] & 0xe0) >> 5);
                                    gBID = gxBID + gyBID * 8;
                                    gPID = gxPID + gyPID * 16;
                                    gAbsX = ((res[4] & 0x07) << 8) + (res[5] & 0xff);
                                    gAbsY = ((res[8] & 0x1f) << 6) + ((res[9] & 0xfc) >> 2);
                                } else if (gSID == 2 && gOID >= 200) {
                                    // Section 2 with owner 200 or more, and section 3 below, give
                                    // a 4-bit book (gxBID + 4 * gyBID), an 8-bit page, and 12-bit
                                    // x and y, with x = (low nibble of byte 4 << 8) + byte 5.
                                    gxBID = (res[3] & 0x03);
                                    gyBID = ((res[7] & 0x0c) >> 2);
                                    gxPID = ((res[4] & 0xf0) >> 4);
                                    gyPID = ((res[7] & 0x03) << 2) + ((res[8] & 0xc0) >> 6);
                                    gBID = gxBID + gyBID * 4;
                                    gPID = gxPID + gyPID * 16;
                                    gAbsX = ((res[4] & 0x0f) << 8) + (res[5] & 0xff);
                                    gAbsY = ((res[8] & 0x3f) << 6) + ((res[9] & 0xfc) >> 2);
                                } else {
                                    // Every other case, including sections 1 and 2 with owner
                                    // under 200, gives a 10-bit book (gxBID + 32 * gyBID, up to
                                    // 1023), an 8-bit page, and 9-bit x and y.
                                    gxBID = ((res[3] & 0x03) << 3) + ((res[4] & 0xe0) >> 5);
                                    gyBID = ((res[7] & 0x0f) << 1) + ((res[8] & 0x80) >> 7);
                                    gxPID = ((res[4] & 0x1e) >> 1);
                                    gyPID = ((res[8] & 0x78) >> 3);
                                    gBID = gxBID + gyBID * 32;
                                    gPID = gxPID + gyPID * 16;
                                    gAbsX = ((res[4] & 0x01) << 8) + (res[5] & 0xff);
                                    gAbsY = ((res[8] & 0x07) << 6) + ((res[9] & 0xfc) >> 2);
                                }
                                Log.i(TAG, "split: gBID=" + gBID + ",gPID=" + gPID);
                            } else if (gSID == 3) {
                                gxBID = res[3] & 0x03;
                                gyBID = ((res[7] & 0x0c) >> 2);
                                gxPID = ((res[4] & 0xf0) >> 4);
                                gyPID = ((res[7] & 0x03) << 2) + ((res[8] & 0xc0) >> 6);
                                gBID = gxBID + gyBID * 4;
                                gPID = gxPID + gyPID * 16;
                                gAbsX = ((res[4] & 0x0f) << 8) + (res[5] & 0xff);
                                gAbsY = ((res[8] & 0x3f) << 6) + ((res[9] & 0xfc) >> 2);
                            }

                            // Fraction bits are placed as in the 0x60 layout. The decoded base
                            // also becomes the record position gAbsXM and gAbsYM.
                            gAbsfx = (res[6] & 0xfe) >> 1;
                            gAbsfy = (res[9] & 0x03) << 5;
                            gAbsXM = gAbsX;
                            gAbsYM = gAbsY;
                        } else {
                            // Any other layout emits a record from the stored values without
                            // decoding a position.
                            bValidate = true;
                        }
                        break;
                    case 2://down 触碰纸张
                        // Completes fy with the 5 bits the position packet left out. Then it reads
                        // a 9-bit angle, a 10-bit force and the counter byte.
                        gAbsfy += (res[2] & 0xf8) >> 3;
                        nAngle = (short) (((res[2] & 0x07) << 6) + ((res[3] & 0xfc) >> 2));
                        nForce = (short) (((res[3] & 0x03) << 8) + (res[4] & 0xff));
                        nTimeDelta = res[5];
                        // A pen-down opens a stroke, so pen-up detection starts over.
                        gbPenUpGot = false;
                        gPenUpPtNo = 0;
                        //System Time
                        systemTime = ((res[6] & 0xff) + ((res[7] << 8) & 0xff00) + ((res[8] << 16) & 0xff0000) + ((res[9] << 24) & 0xff000000));
                        systemTime = systemTime * 1000 + firstTRCdiffTime;
                        // Keeps time increasing across strokes. If the new down is at or before
                        // the last move's time, it is placed 8 ms after it: lastUpTime 5000 and a
                        // computed 4990 give 5008.
                        if ((systemTime <= lastUpTime)) {
                            systemTime = lastUpTime + 8;
                        }
                        penStatus = "Pen Down";
                        bValidate = true;
                        break;
                }
                break;
            case 252:// move / pen up
            {
                // Each move advances the clock by the delta in the second byte. lastUpTime follows
                // it, so the next pen-down can compare against it.
                systemTime = systemTime + (byte) (res[1] & 0xff);
                lastUpTime = systemTime;

                // Move layout 0x60: x is the base gAbsX plus or minus an 8-bit offset, and bit 2
                // of byte 2 chooses the sign.
                if ((res[2] & 0xf0) == 0x60) {
                    bOID4 = false;
                    // Bit 2 set means add. For byte 2 of 0x66 and byte 3 of 0x14, the magnitude is
                    // (2 << 6) + (0x14 >> 2) = 133, giving gAbsX + 133. With bit 2 clear, the same
                    // bits subtract.
                    if ((res[2] & 0x04) == 0x04) {
                        gAbsXM = (gAbsX + ((res[2] & 0x03) << 6) + ((res[3] & 0xfc) >> 2));
                    } else if ((res[2] & 0x04) == 0x00) {
                        gAbsXM = (gAbsX - (((res[2] & 0x03) << 6) + ((res[3] & 0xfc) >> 2)));
                    }
                    // fx is the 2 low bits of byte 3 plus the top 5 of byte 4, 7 bits in all. y
                    // follows the same pattern over bytes 4 to 6.
                    gAbsfx = (((res[3] & 0x03) << 5) + ((res[4] & 0xf8) >> 3));
                    if ((res[4] & 0x04) == 0x04) {
                        gAbsYM = (gAbsY + ((res[4] & 0x03) << 6) + ((res[5] & 0xfc) >> 2));
                    } else if ((res[4] & 0x04) == 0x00) {
                        gAbsYM = (gAbsY - (((res[4] & 0x03) << 6) + ((res[5] & 0xfc) >> 2)));
                    }
                    gAbsfy = (((res[5] & 0x03) << 5) + ((res[6] & 0xf8) >> 3));
                    // Angle is 9 bits (0 to 511), force 10 bits (0 to 1023), and byte 9 carries
                    // the counter.
                    nAngle = (short) (((res[6] & 0x07) << 6) + ((res[7] & 0xfc) >> 2));
                    nForce = (short) (((res[7] & 0x03) << 8) + (res[8] & 0xff));
                    nTimeDelta = res[9];
                    // Zero force marks a pen-up. Only the first zero-force packet after a down
                    // gets the status; later ones are still emitted, but with no status.
                    if (nForce != 0) {
                        penStatus = "Pen Move";
                    } else {
                        if (!gbPenUpGot) {
                            gbPenUpGot = true;
                            penStatus = "Pen Up";
                        }
                    }
                    bValidate = true;
                } else if ((res[2] & 0xf0) == 0x70) {
                    // Layout 0x70 carries angle, force and counter but no position, so the record
                    // reuses the last gAbsXM and gAbsYM.
                    bOID4 = false;
                    nTimeDelta = res[9];
                    nAngle = (short) (((res[6] & 0x07) << 6) + ((res[7] & 0xfc) >> 2));
                    nForce = (short) (((res[7] & 0x03) << 8) + (res[8] & 0xff));
                    bValidate = true;
                } else if ((res[2] & 0xf0) == 0x40) {
                    bOID4 = false;
                    bValidate = true;
                } else if ((res[2] & 0xf0) == 0x80) {
                    bOID4 = true;
                    bValidate = true;
                } else if ((res[2] & 0xf0) == 0xa0) {
                    //判断此数据是否是有效数据（invalid）
                    bOID4 = true;
                    // Layout 0xa0 decodes offsets exactly like 0x60 and also records the invalid
                    // flag. Here every zero-force packet is labelled a pen-up and counted in
                    // gPenUpPtNo.
                    if ((res[2] & 0x08) == 0x08) {
                        bIsInvalid = true;
                    } else {
                        bIsInvalid = false;
                    }

                    if ((res[2] & 0x04) == 0x04) {
                        gAbsXM = gAbsX + ((res[2] & 0x03) << 6) + ((res[3] & 0xfc) >> 2);
                    } else if ((res[2] & 0x04) == 0x00) {
                        gAbsXM = gAbsX - (((res[2] & 0x03) << 6) + ((res[3] & 0xfc) >> 2));
                    }
                    gAbsfx = ((res[3] & 0x03) << 5) + ((res[4] & 0xf8) >> 3);
                    if ((res[4] & 0x04) == 0x04) {
                        gAbsYM = (gAbsY + ((res[4] & 0x03) << 6) + ((res[5] & 0xfc) >> 2));
                    } else if ((res[4] & 0x04) == 0x00) {
                        gAbsYM = gAbsY - (((res[4] & 0x03) << 6) + ((res[5] & 0xfc) >> 2));
                    }
                    gAbsfy = (((res[5] & 0x03) << 5) + ((res[6] & 0xf8) >> 3));
                    nAngle = (short) (((res[6] & 0x07) << 6) + ((res[7] & 0xfc) >> 2));
                    nForce = (short) (((res[7] & 0x03) << 8) + (res[8] & 0xff));
                    nTimeDelta = res[9];
                    BLELogUtil.d(TAG, "-------1111 bValidate-------true=====Force=====" + nForce + ",gbPenUpGot=========" + gbPenUpGot);
                    if (nForce != 0) {
                        penStatus = "Pen Move";
                    } else {
                        gbPenUpGot = true;
                        gPenUpPtNo++;
                        penStatus = "Pen Up";
                    }
                    bValidate = true;
                } else if ((res[2] & 0xf0) == 0xb0) {
                    // Layout 0xb0 carries no position. A positive force is dropped. A zero force
                    // is counted until gPenUpPtNo reaches 2, so with no earlier pen-up, the third
                    // such packet becomes an extrapolated pen-up.
                    bOID4 = true;
                    nTimeDelta = res[9];
                    nAngle = (short) (((res[6] & 0x07) << 6) + ((res[7] & 0xfc) >> 2));
                    nForce = (short) (((res[7] & 0x03) << 8) + (res[8] & 0xff));
                    BLELogUtil.d(TAG, "-------2222 bValidate-------false=====Force=====" + nForce + ",gbPenUpGot=========" + gbPenUpGot);
                    if (nForce > 0) {
                        bValidate = false;
                    } else {
                        if (nForce == 0) {
                            if (!gbPenUpGot && gPenUpPtNo == 2) {
                                gbPenUpGot = true;
                                penStatus = "Pen Up";
                                // The pen-up continues the last step to 2 * gx2 - gx1, so gx1 10.5
                                // and gx2 12 give 13.5. Stored as whole units and 128ths, that is
                                // (int) 1350 / 100 = 13 and 50 * 128 / 100 = 64.
                                gMUpX = gx2 * 2 - gx1;
                                gMUpY = gy2 * 2 - gy1;
                                gAbsXM = ((int) (gMUpX * 100)) / 100;
                                gAbsfx = (((int) (gMUpX * 100)) % 100) * 128 / 100;
                                gAbsYM = ((int) (gMUpY * 100)) / 100;
                                gAbsfy = (((int) (gMUpY * 100)) % 100) * 128 / 100;
                                bValidate = true;
                            } else {
                                gPenUpPtNo++;
                                bValidate = false;
                            }
                        } else {
                            bValidate = false;
                        }
                    }
                } else {
                    // Any other move layout is emitted from the stored values.
                    bValidate = true;
                }
            }
            break;
        }

        BLELogUtil.d(TAG, "-------bValidate-------" + bValidate + "=====Force=====" + nForce + ",bOID4=========" + bOID4);
        //If the data is valid
        if (bValidate) {
            switch (penStatus) {
                case "Pen Down":
                    //previous coordinates and current coordinates
                    gx1 = gx2 = (gAbsXM + ((float) gAbsfx / 128));
                    gy1 = gy2 = (gAbsYM + ((float) gAbsfy / 128));
                    break;
                case "Pen Move":
                    gx1 = gx2;
                    gy1 = gy2;
                    gx2 = (gAbsXM + ((float) gAbsfx / 128));
                    gy2 = (gAbsYM + ((float) gAbsfy / 128));//current coordinates
                    break;
                case "Pen Up":
                    BLELogUtil.d(TAG, "pen up is " + gAbsXM + ", " + gAbsfx + ", " + gAbsYM + ", " + gAbsfy);
                    if (gAbsXM != 0 || gAbsYM != 0) {
                        gx3 = (gAbsXM + ((float) gAbsfx / 128));
                        gy3 = (gAbsYM + ((float) gAbsfy / 128));//current coordinates
                    }
                    break;
            }

            //data timestamp
            int m_time = (int) (systemTime % 1000);
            long s_time = systemTime / 1000;
            // Section and book share one number, split over bytes 1 and 3 with the owner between.
            // Section 2 and book 5 give 2053, written as 8 and 5. penStrokeDot divides by 1024 to
            // get section 2 back and keeps the remainder, book 5.
            int BytesBpID = (gSID * 1024) + gBID;

            //Data composition
            g_CompressData[0] = nTimeDelta;
            g_CompressData[1] = (byte) (BytesBpID / 256);
            g_CompressData[2] = (byte) gOID;
            g_CompressData[3] = (byte) (BytesBpID % 256);
            g_CompressData[4] = (byte) gPID;
            // Multi-byte values are written low byte first. The seconds take four bytes and the
            // milliseconds two.
            g_CompressData[5] = (byte) (gAbsXM % 256);
            g_CompressData[6] = (byte) (gAbsXM / 256);
            g_CompressData[7] = (byte) gAbsfx;
            g_CompressData[8] = (byte) (gAbsYM % 256);
            g_CompressData[9] = (byte) (gAbsYM / 256);
            g_CompressData[10] = (byte) gAbsfy;
            g_CompressData[11] = (byte) ((nForce) % 256);
            g_CompressData[12] = (byte) ((nForce) / 256);
            g_CompressData[13] = (byte) ((s_time % 256));
            g_CompressData[14] = (byte) (((s_time / 256) % 256));
            g_CompressData[15] = (byte) ((((s_time / 256) / 256) % 256));
            g_CompressData[16] = (byte) ((((s_time / 256) / 256) / 256));
            g_CompressData[17] = (byte) (m_time % 256);
            g_CompressData[18] = (byte) (m_time / 256);
            g_CompressData[19] = (byte) (nAngle % 256);
            g_CompressData[20] = (byte) (nAngle / 256);

            BLELogUtil.d(TAG, "pen up is " + gAbsXM + ", " + gAbsfx + ", " + gAbsYM + ", " + gAbsfy);
            // penStrokeDot decodes the record at once, and this buffer is reused for the next
            // packet.
            penStrokeDot(g_CompressData, bIsOnline, bOID4);
        }
    }

    /**
     * Decodes the same packets as split but filters each stroke. A pen-down and the next moves are
     * buffered in gFirstDots until four are held or a pen-up comes early. A first-dot check then
     * flags jumps, and the remaining dots are flushed in order. Later moves are judged in the
     * gSPtX/gSPtY window: they may be dropped, replaced by a straight continuation, or held in the
     * gPt3 fields until the next move. Pen-ups whose last step jumps are moved.
     */
    public void splitFiltration(byte[] res, Boolean bIsOnline) {
        synchronized (this) {
            BLELogUtil.d(TAG, "splitFiltration: " + BLEByteUtil.bytesToHexString(res));
            String penStatus = "";
            Dot dot = new Dot();
            int bts = res[0] & 0xff;
            short nForce = 0;//压力值
            short nAngle = 0;//旋转角度
            byte nTimeDelta = 0;
            boolean bValidate = false;
            switch (bts) {
                case 0xfe:
                    switch (res[1] & 0x0f) { // second byte
                        case 1: // color
                            color = (res[1] & 0xf0) >> 4;
                            if ((res[2] & 0xf0) == 0x60) {
                                bOID4 = false;
                                int gXM = (((res[4] & 0x3f) << 8) + (res[5] & 0xff));
                                int gYM = ((((res[8] & 0x00FF) << 6) + ((res[9] & 0x00FC) >> 2)));
                                gAbsX = gXM;
                                gAbsY = gYM;
                                gAbsfx = (res[6] & 0xfe) >> 1;
                                gAbsfy = (res[9] & 0x03) << 5;
                                gAbsXM = gXM;
                                gAbsYM = gYM;
                            } else if ((res[2] & 0xf0) == 0x40) {
                                bOID4 = false;
                                bValidate = true;
                            } else if ((res[2] & 0xf0) == 0x80) {
                                bOID4 = true;
                                bValidate = true;
                            } else if ((res[2] & 0xf0) == 0xa0) {
                                bOID4 = true;
                                gxSID = ((res[3] & 0x40) >> 6);
                                gySID = (res[6] & 0x01);
                                gxOID = ((res[3] & 0x3c) >> 2);
                                gyOID = ((res[7] & 0xf0) >> 4);
                                gOID = gxOID + gyOID * 16;
                                gSID = gxSID + gySID * 2;
                                BLELogUtil.d(TAG, "split: gxSID=" + gxSID + ",gySID=" + gySID);
                                BLELogUtil.d(TAG, "split: gxOID=" + gxOID + ",gyOID=" + gyOID);
                                BLELogUtil.d(TAG, "split: gSID=" + gSID + ",gOID=" + gOID);
                                if (gSID == 0 || gSID == 1 || gSID == 2) {
                                    if (gSID == 1 && gOID >= 200) {
                                        gxBID = ((res[3] & 0x03) << 1) + ((res[4] & 0x80) >> 7);
                                        gyBID = ((res[7] & 0x0e) >> 1);
                                        gxPID = ((res[4] & 0x78) >> 3);
                                        gyPID = ((res[7] & 0x01) << 3) + ((res[8] & 0xe0) >> 5);
                                        gBID = gxBID + gyBID * 8;
                                        gPID = gxPID + gyPID * 16;
                                        gAbsX = ((res[4] & 0x07) << 8) + (res[5] & 0xff);
                                        gAbsY = ((res[8] & 0x1f) << 6) + ((res[9] & 0xfc) >> 2);
                                    } else if (gSID == 2 && gOID >= 200) {
                                        gxBID = (res[3] & 0x03);
                                        gyBID = ((res[7] & 0x0c) >> 2);
                                        gxPID = ((res[4] & 0xf0) >> 4);
                                        gyPID = ((res[7] & 0x03) << 2) + ((res[8] & 0xc0) >> 6);
                                        gBID = gxBID + gyBID * 4;
                                        gPID = gxPID + gyPID * 16;
                                        gAbsX = ((res[4] & 0x0f) << 8) + (res[5] & 0xff);
                                        gAbsY = ((res[8] & 0x3f) << 6) + ((res[9] & 0xfc) >> 2);
                                    } else {
                                        gxBID = ((res[3] & 0x03) << 3) + ((res[4] & 0xe0) >> 5);
                                        gyBID = ((res[7] & 0x0f) << 1) + ((res[8] & 0x80) >> 7);
                                        gxPID = ((res[4] & 0x1e) >> 1);
                                        gyPID = ((res[8] & 0x78) >> 3);
                                        gBID = gxBID + gyBID * 32;
                                        gPID = gxPID + gyPID * 16;
                                        gAbsX = ((res[4] & 0x01) << 8) + (res[5] & 0xff);
                                        gAbsY = ((res[8] & 0x07) << 6) + ((res[9] & 0xfc) >> 2);
                                    }
                                } else if (gSID == 3) {
                                    gxBID = res[3] & 0x03;
                                    gyBID = ((res[7] & 0x0c) >> 2);
                                    gxPID = ((res[4] & 0xf0) >> 4);
                                    gyPID = ((res[7] & 0x03) << 2) + ((res[8] & 0xc0) >> 6);
                                    gBID = gxBID + gyBID * 4;
                                    gPID = gxPID + gyPID * 16;
                                    gAbsX = ((res[4] & 0x0f) << 8) + (res[5] & 0xff);
                                    gAbsY = ((res[8] & 0x3f) << 6) + ((res[9] & 0xfc) >> 2);
                                }
                                gAbsfx = (res[6] & 0xfe) >> 1;
                                gAbsfy = (res[9] & 0x03) << 5;
                                gAbsXM = gAbsX;
                                gAbsYM = gAbsY;
                                // Lets the first 0xa0 move after this packet record the new base
                                // as the stroke's base.
                                gbAbsXYSet = false;
                            } else {
                                bValidate = true;
                            }
                            break;
                        case 2://down 触碰纸张
                            gAbsfy += (res[2] & 0xf8) >> 3;
                            nAngle = (short) (((res[2] & 0x07) << 6) + ((res[3] & 0xfc) >> 2));
                            nForce = (short) (((res[3] & 0x03) << 8) + (res[4] & 0xff));
                            nTimeDelta = res[5];
                            penStatus = "Pen Down";
                            // Setting gPreStatus here lifts the block on positive-force 0xa0 moves
                            // that a sent pen-up put in place.
                            gPreStatus = "Pen Down";
                            gbPenUpGot = false;
                            gPenUpPtNo = 0;
                            //System Time
                            systemTime = ((res[6] & 0xff) + ((res[7] << 8) & 0xff00) + ((res[8] << 16) & 0xff0000) + ((res[9] << 24) & 0xff000000));
                            systemTime = systemTime * 1000 + firstTRCdiffTime;
                            // As in split, but only a down less than 1000 ms behind lastUpTime is
                            // moved to 8 ms after it. An older time, such as 3000 against 5000, is
                            // kept as decoded.
                            if ((systemTime <= lastUpTime)) {
                                if (lastUpTime - systemTime < 1000)
                                    systemTime = lastUpTime + 8;
                            }
                            bValidate = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case 0xfc:// move / pen up
                {
                    systemTime = systemTime + (byte) (res[1] & 0xff);
                    lastUpTime = systemTime;
                    if ((res[2] & 0xf0) == 0x60) {
                        bOID4 = false;
                        if ((res[2] & 0x04) == 0x04) {
                            gAbsXM = gAbsX + ((res[2] & 0x03) << 6) + ((res[3] & 0xfc) >> 2);
                        } else if ((res[2] & 0x04) == 0x00) {
                            gAbsXM = gAbsX - (((res[2] & 0x03) << 6) + ((res[3] & 0xfc) >> 2));
                        }

                        gAbsfx = ((res[3] & 0x03) << 5) + ((res[4] & 0xf8) >> 3);
                        if ((res[4] & 0x04) == 0x04) {
                            gAbsYM = gAbsY + ((res[4] & 0x03) << 6) + ((res[5] & 0xfc) >> 2);
                        } else if ((res[4] & 0x04) == 0x00) {
                            gAbsYM = gAbsY - (((res[4] & 0x03) << 6) + ((res[5] & 0xfc) >> 2));
                        }

                        gAbsfy = ((res[5] & 0x03) << 5) + ((res[6] & 0xf8) >> 3);

                        nAngle = (short) (((res[6] & 0x07) << 6) + ((res[7] & 0xfc) >> 2));
                        nForce = (short) (((res[7] & 0x03) << 8) + (res[8] & 0xff));
                        nTimeDelta = res[9];
                        // A positive-force move records its position as the last good one, to
                        // stand in for a later negative position.
                        if (nForce != 0) {
                            gPreCX = gAbsXM;
                            gPreCY = gAbsYM;
                            gPreCfx = gAbsfx;
                            gPreCfy = gAbsfy;
                            penStatus = "Pen Move";
                            bValidate = true;
                        } else {
                            // Only the first zero-force packet after a down becomes a pen-up.
                            // Later ones leave bValidate false and are dropped.
                            if (!gbPenUpGot) {
                                gPenUpPtNo = 3;
                                gbPenUpGot = true;
                                penStatus = "Pen Up";
                                bValidate = true;
                            }
                        }
                    } else if ((res[2] & 0xf0) == 0x70) {
                        // Layout 0x70 has no position. A positive force is dropped, and the first
                        // zero force becomes a pen-up extrapolated one step past gx2, converted as
                        // in split's 0xb0 case.
                        bOID4 = false;
                        nTimeDelta = res[9];
                        nAngle = (short) (((res[6] & 0x07) << 6) + ((res[7] & 0xfc) >> 2));
                        nForce = (short) (((res[7] & 0x03) << 8) + (res[8] & 0xff));
                        if (nForce > 0) {
                            bValidate = false;
                        } else {
                            if (nForce == 0) {
                                if (!gbPenUpGot) {
                                    gbPenUpGot = true;
                                    gPenUpPtNo = 3;
                                    penStatus = "Pen Up";
                                    bValidate = true;
                                    gMUpX = gx2 * 2 - gx1;
                                    gMUpY = gy2 * 2 - gy1;
                                    gAbsXM = ((int) (gMUpX * 100)) / 100;
                                    gAbsfx = (((int) (gMUpX * 100)) % 100) * 128 / 100;
                                    gAbsYM = ((int) (gMUpY * 100)) / 100;
                                    gAbsfy = (((int) (gMUpY * 100)) % 100) * 128 / 100;
                                }
                            } else {
                                bValidate = true;
                            }
                        }
                    } else if ((res[2] & 0xf0) == 0x40) {
                        // Layouts 0x40 and 0x80 pass with the stored values and no status. They
                        // are sent with zero force once the stroke's first dots are no longer
                        // being buffered.
                        bOID4 = false;
                        bValidate = true;
                    } else if ((res[2] & 0xf0) == 0x80) {
                        bOID4 = true;
                        bValidate = true;
                    } else if ((res[2] & 0xf0) == 0xa0) {
                        // Layout 0xa0 decodes offsets as 0x60 does, then applies extra stroke
                        // checks before any status is chosen.
                        bOID4 = true;

                        if ((res[2] & 0x04) == 0x04) {
                            gAbsXM = gAbsX + ((res[2] & 0x03) << 6) + ((res[3] & 0xfc) >> 2);
                        } else if ((res[2] & 0x04) == 0x00) {
                            gAbsXM = gAbsX - (((res[2] & 0x03) << 6) + ((res[3] & 0xfc) >> 2));
                        }
                        gAbsfx = ((res[3] & 0x03) << 5) + ((res[4] & 0xf8) >> 3);
                        if ((res[4] & 0x04) == 0x04) {
                            gAbsYM = (gAbsY + ((res[4] & 0x03) << 6) + ((res[5] & 0xfc) >> 2));
                        } else if ((res[4] & 0x04) == 0x00) {
                            gAbsYM = gAbsY - (((res[4] & 0x03) << 6) + ((res[5] & 0xfc) >> 2));
                        }
                        gAbsfy = (((res[5] & 0x03) << 5) + ((res[6] & 0xf8) >> 3));
                        nAngle = (short) (((res[6] & 0x07) << 6) + ((res[7] & 0xfc) >> 2));
                        nForce = (short) (((res[7] & 0x03) << 8) + (res[8] & 0xff));
                        nTimeDelta = res[9];
                        // Remembered so the next pen-down can tell whether it landed within 127
                        // units of this stroke's base.
                        if (!gbAbsXYSet) {
                            gPreAbsX = gAbsX;//这个是本次压下的坐标
                            gPreAbsY = gAbsY;
                            gbAbsXYSet = true;
                        }
                        // After a pen-up has been sent, positive-force 0xa0 moves are dropped
                        // until a pen-down arrives.
                        if (gPreStatus == "Pen Up" && nForce > 0) { //过滤
                            return;
                        }

                        // These moves are only sent inside a stroke. Between a pen-up and the next
                        // pen-down, gbDownGot is false.
                        bValidate = gbDownGot;
                        if (nForce != 0) {
                            // A negative coordinate, which a subtracted offset can produce, is
                            // replaced by the last good move position and its fractions.
                            if (gAbsXM < 0 || gAbsYM < 0) {
                                gAbsXM = gPreCX;
                                gAbsYM = gPreCY;
                                gAbsfx = gPreCfx;
                                gAbsfy = gPreCfy;
                            }

                            gPreCX = gAbsXM;
                            gPreCY = gAbsYM;
                            gPreCfx = gAbsfx;
                            gPreCfy = gAbsfy;
                            penStatus = "Pen Move";
                        } else {
                            if (gAbsXM < 0 || gAbsYM < 0) {
                                gAbsXM = gPreCX;
                                gAbsYM = gPreCY;
                                gAbsfx = gPreCfx;
                                gAbsfy = gPreCfy;
                            }

                            // Zero force counts towards a pen-up. For the four pen types named in
                            // Constants, the first two such packets go out as moves with force 1,
                            // and later ones carry no status. Other types label every such packet
                            // a pen-up.
                            gbPenUpGot = true;
                            gPenUpPtNo++;
                            if (PenUtils.mPenType != Constants.PEN_130_T41A && PenUtils.mPenType != Constants.PEN_130_T31A
                                    && PenUtils.mPenType != Constants.PEN_130_T41 && PenUtils.mPenType != Constants.PEN_130_T31) {
                                penStatus = "Pen Up";
                            } else if (gPenUpPtNo == 1 || gPenUpPtNo == 2) {
                                penStatus = "Pen Move";
                                nForce = 1;
                            }
                        }
                    } else if ((res[2] & 0xf0) == 0xb0 || (res[2] & 0xf0) == 0xe0) {
                        // Layouts 0xb0 and 0xe0: a positive force is dropped. Zero force becomes a
                        // pen-up placed at the last kept point gx2, converted to whole units and
                        // 128ths.
                        bOID4 = true;
                        nTimeDelta = res[9];
                        nAngle = (short) (((res[6] & 0x07) << 6) + ((res[7] & 0xfc) >> 2));
                        nForce = (short) (((res[7] & 0x03) << 8) + (res[8] & 0xff));
                        if (nForce > 0) {
                            bValidate = false;
                        } else {
                            if (nForce == 0) {
                                gbPenUpGot = true;
                                gPenUpPtNo++;
                                penStatus = "Pen Up";
                                gMUpX = gx2;
                                gMUpY = gy2;

                                gAbsXM = ((int) (gMUpX * 100)) / 100;
                                gAbsfx = (((int) (gMUpX * 100)) % 100) * 128 / 100;
                                gAbsYM = ((int) (gMUpY * 100)) / 100;
                                gAbsfy = (((int) (gMUpY * 100)) % 100) * 128 / 100;
                            }
                            bValidate = true;
                        }
                    } else {
                        // Other move layouts pass with the stored values and no status.
                        bValidate = true;
                    }
                }
                break;
            }
            BLELogUtil.d(TAG, "-------bValidate-------" + bValidate + "=====Force=====" + nForce + ",bOID4=========" + bOID4);
            //If the data is valid
            if (bValidate) {
                // The counter is the byte carried as nTimeDelta, read unsigned.
                int nCounter = nTimeDelta & 0xff;
                dot.Counter = nCounter;
                dot.SectionID = gSID;
                dot.OwnerID = gOID;
                dot.BookID = gBID;
                dot.PageID = gPID;
                dot.x = gAbsXM;
                dot.fx = gAbsfx * 100 / 128;
                dot.y = gAbsYM;
                dot.fy = gAbsfy * 100 / 128;
                dot.force = nForce;
                dot.angle = nAngle;

                switch (penStatus) {
                    // A pen-down restarts the per-stroke state and buffers itself as
                    // gFirstDots[0]. Its own record is not sent until a first-dot check has run.
                    case "Pen Down": {
                        gPtPos = 0;
                        gMPrevCounter = -1;
                        gMCurCounter = nCounter;
                        gMCounter = nCounter;
                        //resend the last dot as a pen up when the previous stroke was not closed
                        if (gbDownGot && !gbUpGot && Math.abs(gAbsX - gPreAbsX) < 127 && Math.abs(gAbsY - gPreAbsY) < 127) {
                            // If the previous stroke got a down but no pen-up, and this down's
                            // base is within 127 units of that stroke's base on both axes, the
                            // last record is re-sent with zero force as its pen-up. Its counter
                            // goes up by one and wraps past 246, so 246 becomes 0.
                            g_CompressData[11] = 0;
                            g_CompressData[12] = 0;
                            g_CompressData[0]++;
                            if ((g_CompressData[0] & 0xff) > 246) g_CompressData[0] = 0;
                            penStrokeDot(g_CompressData, bIsOnline, bOID4);
                        }
                        //Restore the pen down information each time
                        gFirstDotsCnt = 0;
                        // Clears the previous stroke's first-dot state, including every fly flag,
                        // before this stroke's dots are buffered.
                        gFirstDotsCheckState = 0;
                        gbFirstDotsUp = false;
                        for (int m = 0; m < 5; m++) gbFirstDotsFly[m] = false;
                        gFirstDots[0].Counter = nCounter;
                        gFirstDots[0].x = gAbsXM;
                        gFirstDots[0].fx = gAbsfx;
                        gFirstDots[0].y = gAbsYM;
                        gFirstDots[0].fy = gAbsfy;
                        gFirstDots[0].force = nForce;
                        gFirstDots[0].angle = nAngle;
                        gFirstDots[0].timelong = systemTime;

                        gFirstDotsCnt++;

                        gbDownGot = true;
                        gbUpGot = false;

                        // History starts with both points at the down, so the first move measures
                        // its step from there.
                        gx2 = (gAbsXM + ((float) gAbsfx / 128));
                        gy2 = (gAbsYM + ((float) gAbsfy / 128));
                        gx1 = gx2;
                        gy1 = gy2;
                        lastDownX = gx1;
                        lastDownY = gy1;

                        // The judging window restarts with the down point alone, and no third
                        // point is held.
                        gSPtCnt = 1;
                        gbPt3Remain = false;
                        gSPtX[gSPtCnt - 1] = gx2;
                        gSPtY[gSPtCnt - 1] = gy2;
                        gPreStatus = "Pen Down";
                        isNeedFiveCheck = false;
                        break;
                    }
                    // A move shifts the float history and measures its step. The window and
                    // first-dot logic then decide whether it is sent, moved, held or dropped. Each
                    // return below leaves the current record unsent.
                    case "Pen Move": {
                        gx1 = gx2;
                        gy1 = gy2;
                        gx2 = (gAbsXM + ((float) gAbsfx / 128));
                        gy2 = (gAbsYM + ((float) gAbsfy / 128));//current coordinates
                        double distence = Math.sqrt((gx2 - gx1) * (gx2 - gx1) + (gy2 - gy1) * (gy2 - gy1));
                        gPtPos++;

                        gMCounter = nCounter;
                        gMPrevCounter = gMCurCounter;
                        if (nCounter > gMPrevCounter) {
                            gMCounterDiff = nCounter - gMPrevCounter;
                        } else {
                            gMCounterDiff = nCounter + 247 - gMPrevCounter;
                        }
                        gMCurCounter = nCounter;
                        gMCounterDiff = 1;
                        if (0 == distence)
                            distence = 0.000001;

                        // The allowed turn widens with the step: a step of 2.0 allows 45, over 3.2
                        // allows 60, and 1.6 or less allows 30.
                        if (distence > 3.2) {
                            gThresholdAngle = 60;
                        } else if (distence > 1.6) {
                            gThresholdAngle = 45;
                        } else {
                            gThresholdAngle = 30;
                        }
                        // The four-point check asked for a fifth point, and this move decides
                        // which side of the long gap jumped. If the new point lies nearer the
                        // second window point than the previous point, dots 2 and 3 are flagged.
                        // Otherwise dots 0 and 1 are flagged and the window is rebuilt from the
                        // later points.
                        if (isNeedFiveCheck) {
                            isNeedFiveCheck = false;
                            double tmp2 = Math.sqrt((gx2 - gSPtX[1]) * (gx2 - gSPtX[1]) + (gy2 - gSPtY[1]) * (gy2 - gSPtY[1]));
                            if (distence > tmp2) {//Second point correction
                                gbFirstDotsFly[2] = true;
                                gbFirstDotsFly[3] = true;
                                gSPtCnt = 3;
                                gx1 = gSPtX[0];
                                gy1 = gSPtY[0];
                                gx2 = gSPtX[1];
                                gy2 = gSPtY[1];
                            } else {//After the third point
                                gbFirstDotsFly[0] = true;
                                gbFirstDotsFly[1] = true;
                                gSPtX[0] = gSPtX[2];
                                gSPtY[0] = gSPtY[2];
                                gSPtX[1] = gSPtX[3];
                                gSPtY[1] = gSPtY[3];
                                gSPtCnt = 3;
                                gx1 = gSPtX[0];
                                gy1 = gSPtY[0];
                                gx2 = gSPtX[1];
                                gy2 = gSPtY[1];
                            }
                        }
                        // The new position is appended to the window at its next free slot.
                        gSPtCnt++;
                        gSPtX[gSPtCnt - 1] = gx2;
                        gSPtY[gSPtCnt - 1] = gy2;
                        //Raw data store the first points
                        if (gPtPos <= 3) {
                            // Moves at positions 1 to 3 are buffered raw in gFirstDots. Until the
                            // stroke's fourth dot arrives, the method returns here without sending
                            // anything.
                            gFirstDots[gPtPos].Counter = nCounter;
                            gFirstDots[gPtPos].x = gAbsXM;
                            gFirstDots[gPtPos].fx = gAbsfx;
                            gFirstDots[gPtPos].y = gAbsYM;
                            gFirstDots[gPtPos].fy = gAbsfy;
                            gFirstDots[gPtPos].force = nForce;
                            gFirstDots[gPtPos].angle = nAngle;
                            gFirstDots[gPtPos].timelong = systemTime;

                            gFirstDotsCnt++;
                            if (gFirstDotsCnt != 4) return;
                            gbFirstDotsUp = false;
                            gFirstDotsCheckState = 1;
                            // With four dots held, the four-point check flags jumps and rearranges
                            // the window and history. Index 3 is the current move, which goes out
                            // through the normal send below, so the flush skips it.
                            CheckFirstPtValidate_SplitData_4P();
                            gbFirstDotsFly[3] = true;

                            // If the check asked for a fifth point, this move is also held back.
                            if (isNeedFiveCheck) return;
                        }

                        // The tests compare the turn at the middle of the first three window
                        // points with the two step lengths. Since gMCounterDiff is 1, fT is the
                        // second step and fD is the ratio of the second step to the first.
                        gAngleDiff[0] = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(gSPtX[0], gSPtY[0], gSPtX[1], gSPtY[1]),
                                AngleUtil.PointsAngle(gSPtX[1], gSPtY[1], gSPtX[2], gSPtY[2]));
                        double dist1 = Math.sqrt((gSPtX[1] - gSPtX[0]) * (gSPtX[1] - gSPtX[0])
                                + (gSPtY[1] - gSPtY[0]) * (gSPtY[1] - gSPtY[0]));
                        if (dist1 == 0)
                            dist1 = 0.000001;
                        double dist2 = Math.sqrt((gSPtX[2] - gSPtX[1]) * (gSPtX[2] - gSPtX[1])
                                + (gSPtY[2] - gSPtY[1]) * (gSPtY[2] - gSPtY[1]));
                        double dist3 = Math.sqrt((gSPtX[2] - gSPtX[0]) * (gSPtX[2] - gSPtX[0])
                                + (gSPtY[2] - gSPtY[0]) * (gSPtY[2] - gSPtY[0]));
                        double fT = dist2 / gMCounterDiff;  //distance per counter step
                        if (fT == 0)
                            fT = 0.000001;
                        double fD = fT / dist1;  //distance ratio

                        //Detection data丢弃点
                        if (gSPtCnt > 2 && gPtPos >= 3 && dist3 > 1.4
                                || gSPtCnt > 2 && gPtPos >= 3 && fD > 1.4 && dist3 > 0.4 || gSPtCnt == 4) {
                            // Judging needs the third move or later, and the last point more than
                            // 1.4 from the first, or more than 0.4 with a step ratio over 1.4.
                            // Four held points are always judged. With three points, the newest is
                            // tested against the two before it.
                            if (gSPtCnt == 3) {
                                // A step over 60 times the previous one with a turn of 20 or more,
                                // or an extreme ratio, is dropped. The history goes back to the
                                // two points before it, and the window drops its oldest entry.
                                if (fD > 60 && dist1 > 0.000001 && gAngleDiff[0] >= 20 ||
                                        fD > 2000000 && dist1 >= 0.000001) {//continuous single inflection points
                                    gx1 = gSPtX[0];
                                    gy1 = gSPtY[0];
                                    gx2 = gSPtX[1];
                                    gy2 = gSPtY[1];
                                    gSPtX[0] = gSPtX[1];
                                    gSPtY[0] = gSPtY[1];
                                    gSPtX[1] = gSPtX[2];
                                    gSPtY[1] = gSPtY[2];
                                    gSPtCnt = 2;
                                    return;
                                }
                                // Ratios over 15 or 30 combined with a near reversal (turn of 150
                                // or more) drop the point in the same way.
                                if (fD > 15 && dist1 > 0.1 && gAngleDiff[0] >= 150 ||
                                        fD > 30 && dist1 > 0.05 && gAngleDiff[0] >= 150) {
                                    gx1 = gSPtX[0];
                                    gy1 = gSPtY[0];
                                    gx2 = gSPtX[1];
                                    gy2 = gSPtY[1];
                                    gSPtX[0] = gSPtX[1];
                                    gSPtY[0] = gSPtY[1];
                                    gSPtX[1] = gSPtX[2];
                                    gSPtY[1] = gSPtY[2];
                                    gSPtCnt = 2;
                                    return;
                                }
                                // Large ratios drop it with any turn: steps of 0.2 then 5 give fD
                                // 25, which is over 20 with a first step above 0.1.
                                if (fD > 20 && dist1 > 0.1 ||
                                        fD > 40 && dist1 > 0.05) {
                                    gx1 = gSPtX[0];
                                    gy1 = gSPtY[0];
                                    gx2 = gSPtX[1];
                                    gy2 = gSPtY[1];
                                    gSPtX[0] = gSPtX[1];
                                    gSPtY[0] = gSPtY[1];
                                    gSPtX[1] = gSPtX[2];
                                    gSPtY[1] = gSPtY[2];
                                    gSPtCnt = 2;
                                    return;
                                }
                                // A turn at or above gThresholdAngle with a long, fast step drops
                                // the move. Otherwise the move is stored in the gPt3 fields and
                                // held, and the next move settles it with four window points.
                                if (gAngleDiff[0] >= gThresholdAngle) {
                                    double iFT = fD * gMCounterDiff;
                                    if (!(iFT < gThresholdTimes) && !(fT < gThresholdDist) || fT == 0.000001) {
                                        gSPtCnt = 2;
                                        return;
                                    }
                                    gPt3Counter = nTimeDelta;
                                    gPt3X = gAbsXM;
                                    gPt3fx = gAbsfx;
                                    gPt3Y = gAbsYM;
                                    gPt3fy = gAbsfy;
                                    gPt3Force = nForce;
                                    gPt3Angle = nAngle;
                                    gPt3TimeLong = systemTime;
                                    return;
                                }
                                // A long, fast step without a sharp turn is replaced by the
                                // straight continuation 2 * [1] - [0], or by [1] if that goes
                                // negative. The history moves to it and the current record is
                                // dropped.
                                if (!(fD < gThresholdTimes) && !(fT < gThresholdDist)) {
                                    gSPtCnt = 2;
                                    gSPtX[2] = 2 * gSPtX[1] - gSPtX[0];
                                    gSPtY[2] = 2 * gSPtY[1] - gSPtY[0];
                                    if (gSPtX[2] < 0 || gSPtY[2] < 0) {
                                        gSPtX[2] = gSPtX[1];
                                        gSPtY[2] = gSPtY[1];
                                    }
                                    gSPtX[0] = gSPtX[1];
                                    gSPtY[0] = gSPtY[1];
                                    gSPtX[1] = gSPtX[2];
                                    gSPtY[1] = gSPtY[2];
                                    gx2 = gSPtX[1];
                                    gy2 = gSPtY[1];
                                    return;
                                }
                                // A step more than twice gThresholdTimes the previous one, after a
                                // previous step over 0.3, is replaced in the same way.
                                if (fD > gThresholdTimes * 2 && dist1 > 0.3) {
                                    gSPtCnt = 2;
                                    gSPtX[2] = 2 * gSPtX[1] - gSPtX[0];
                                    gSPtY[2] = 2 * gSPtY[1] - gSPtY[0];
                                    if (gSPtX[2] < 0 || gSPtY[2] < 0) {
                                        gSPtX[2] = gSPtX[1];
                                        gSPtY[2] = gSPtY[1];
                                    }
                                    gSPtX[0] = gSPtX[1];
                                    gSPtY[0] = gSPtY[1];
                                    gSPtX[1] = gSPtX[2];
                                    gSPtY[1] = gSPtY[2];
                                    gx2 = gSPtX[1];
                                    gy2 = gSPtY[1];
                                    return;
                                }
                                // A moderately larger step, at least 3 times the previous one
                                // after a step over 0.5, is held in the gPt3 fields for the next
                                // move to decide.
                                if ((fD <= gThresholdTimes && fD >= 3 && dist1 > 0.5) || fD > gThresholdTimes) {
                                    gPt3Counter = nTimeDelta;
                                    gPt3X = gAbsXM;
                                    gPt3fx = gAbsfx;
                                    gPt3Y = gAbsYM;
                                    gPt3fy = gAbsfy;
                                    gPt3Force = nForce;
                                    gPt3Angle = nAngle;
                                    gPt3TimeLong = systemTime;
                                    return;
                                }
                                // An ordinary step: the window drops its oldest point, and the
                                // move is sent below.
                                gSPtX[0] = gSPtX[1];
                                gSPtY[0] = gSPtY[1];
                                gSPtX[1] = gSPtX[2];
                                gSPtY[1] = gSPtY[2];
                                gSPtCnt = 2;
                            } else if (gSPtCnt == 4) {//Finally correction
                                // Four-point case: the held third point is judged together with
                                // this move, using the step before it, the step after it, and the
                                // turn at the held point.
                                double dist1_4 = Math.sqrt((gSPtX[1] - gSPtX[0]) * (gSPtX[1] - gSPtX[0])
                                        + (gSPtY[1] - gSPtY[0]) * (gSPtY[1] - gSPtY[0]));
                                if (dist1_4 == 0) dist1_4 = 0.000001;

                                gAngleDiff[1] = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(gSPtX[1], gSPtY[1], gSPtX[2], gSPtY[2]),
                                        AngleUtil.PointsAngle(gSPtX[2], gSPtY[2], gSPtX[3], gSPtY[3]));
                                double dist2_4 = Math.sqrt((gSPtX[2] - gSPtX[1]) * (gSPtX[2] - gSPtX[1])
                                        + (gSPtY[2] - gSPtY[1]) * (gSPtY[2] - gSPtY[1]));
                                if (dist2_4 == 0) dist2_4 = 0.000001;
                                double dist3_4 = Math.sqrt((gSPtX[3] - gSPtX[2]) * (gSPtX[3] - gSPtX[2])
                                        + (gSPtY[3] - gSPtY[2]) * (gSPtY[3] - gSPtY[2]));
                                double fT4 = dist3_4 / gMCounterDiff;
                                if (fT4 == 0) fT4 = 0.000001;
                                double fD4 = fT4 / dist2_4;

                                // A held point whose step was over four times the one before it,
                                // followed by no movement, drops this move. The window keeps three
                                // points, so the next move tests the same held point again.
                                if (dist2_4 / dist1_4 > 4 && dist2_4 > 0.5 && fT4 == 0.000001) {
                                    gSPtCnt = 3;
                                    return;
                                }
                                // Large step ratios after a turn mark a long fly. gLongFlyState
                                // becomes 1 and this move is dropped in the same way.
                                if (fD4 > 60 && dist2_4 > 0.000001 && gAngleDiff[1] >= 20 ||
                                        fD4 > 2000000 && dist2_4 >= 0.000001 ||
                                        fD4 > 12 && dist2_4 >= 0.1 && gAngleDiff[1] >= 56) {
                                    gSPtCnt = 3;
                                    gLongFlyState = 1;
                                    return;
                                }
                                gLongFlyState = 0;

                                // A near reversal with a large ratio, or a large ratio alone, also
                                // drops this move.
                                if (fD4 > 15 && dist2_4 > 0.1 && gAngleDiff[1] >= 150 ||
                                        fD4 > 30 && dist2_4 > 0.05 && gAngleDiff[1] >= 150) {
                                    gSPtCnt = 3;
                                    return;
                                }
                                if (fD4 > 20 && dist2_4 > 0.1 ||
                                        fD4 > 40 && dist2_4 > 0.05) {
                                    gSPtCnt = 3;
                                    return;
                                }
                                // A sharp turn at the held point drops a move that is long or
                                // fast. Otherwise the held point is discarded, its slot is rebuilt
                                // as a straight continuation, and the window keeps that point and
                                // this move.
                                if (gAngleDiff[1] >= gThresholdAngle) {
                                    double iFT4 = fD4 * gMCounterDiff;
                                    if (!(iFT4 < gThresholdTimes) && !(fT4 < gThresholdDist)) {
                                        gSPtCnt = 3;
                                        return;
                                    }
                                    if (iFT4 > 3 && fT4 > 1.5) {
                                        gSPtCnt = 3;
                                        return;
                                    }
                                    if (iFT4 > gThresholdTimes * 2 && dist2_4 > 0.1) {
                                        gSPtCnt = 3;
                                        return;
                                    }
                                    gbPt3Remain = false;
                                    gSPtX[2] = 2 * gSPtX[1] - gSPtX[0];
                                    gSPtY[2] = 2 * gSPtY[1] - gSPtY[0];
                                    if (gSPtX[2] < 0 || gSPtY[2] < 0) {
                                        gSPtX[2] = gSPtX[1];
                                        gSPtY[2] = gSPtY[1];
                                    }

                                    gSPtX[0] = gSPtX[2];
                                    gSPtY[0] = gSPtY[2];
                                    gSPtX[1] = gSPtX[3];
                                    gSPtY[1] = gSPtY[3];
                                    gSPtCnt = 2;
                                } else {
                                    // Without a sharp turn, a long, fast step drops this move.
                                    // Otherwise the held point is confirmed: gbPt3Remain sends it
                                    // just before this move, and the window keeps both.
                                    if (!(fD4 < gThresholdTimes) && !(fT4 < gThresholdDist)) {
                                        gSPtCnt = 3;
                                        return;
                                    }
                                    gSPtX[0] = gSPtX[2];
                                    gSPtY[0] = gSPtY[2];
                                    gSPtX[1] = gSPtX[3];
                                    gSPtY[1] = gSPtY[3];
                                    gbPt3Remain = true;
                                    gSPtCnt = 2;
                                }
                            }
                        } else if (gSPtCnt == 3) {
                            // Below the judging thresholds, the window just drops its oldest
                            // point.
                            gSPtX[0] = gSPtX[1];
                            gSPtY[0] = gSPtY[1];
                            gSPtX[1] = gSPtX[2];
                            gSPtY[1] = gSPtY[2];
                            gSPtCnt = 2;
                        }
                        break;
                    }
                    // A pen-up closes the stroke and is handled by its position within it.
                    case "Pen Up": {
                        gbDownGot = false;
                        gPtPos++;
                        if (gPtPos == 1)//手册第一个点抬笔
                        {
                            // A pen-up straight after the down: only the down is flushed from
                            // gFirstDots, followed by the pen-up itself.
                            gbUpGot = true;
                            gFirstDotsCheckState = 1;
                            gbFirstDotsFly[2] = true;
                            gbFirstDotsFly[3] = true;
                        } else if (gPtPos <= 3)//手册前三个点抬笔
                        {
                            // A pen-up as the third or fourth dot is buffered and triggers the
                            // three- or four-point check, which can also move the pen-up.
                            gbUpGot = true;
                            gFirstDots[gPtPos].Counter = nCounter;
                            gFirstDots[gPtPos].x = gAbsXM;
                            gFirstDots[gPtPos].fx = gAbsfx;
                            gFirstDots[gPtPos].y = gAbsYM;
                            gFirstDots[gPtPos].fy = gAbsfy;
                            gFirstDots[gPtPos].force = nForce;
                            gFirstDots[gPtPos].angle = nAngle;
                            gFirstDots[gPtPos].timelong = systemTime;

                            gFirstDotsCheckState = 1;
                            gbFirstDotsUp = true;
                            gFirstDotsCnt++;
                            if (gFirstDotsCnt == 3) CheckFirstPtValidate_SplitData();
                            else if (gFirstDotsCnt == 4) CheckFirstPtValidate_SplitData_4P();
                            gbFirstDotsFly[3] = true;
                        } else {//后续点抬笔
                            // A later pen-up: its raw point goes to gx3 and is compared with the
                            // last two kept points.
                            gbUpGot = true;
                            gUCounter = nCounter;
                            gx3 = gAbsXM + (float) gAbsfx / 128;
                            gy3 = gAbsYM + (float) gAbsfy / 128;//Gets the end of the last point

                            double distence = Math.sqrt((gx3 - gx2) * (gx3 - gx2) + (gy3 - gy2) * (gy3 - gy2));
                            // A decision still waiting for a fifth point is made here with the
                            // pen-up point, in the same way as for a move.
                            if (isNeedFiveCheck) {
                                isNeedFiveCheck = false;
                                double tmp2 = Math.sqrt((gx2 - gSPtX[1]) * (gx2 - gSPtX[1]) + (gy2 - gSPtY[1]) * (gy2 - gSPtY[1]));
                                if (distence > tmp2) {//Second point correction
                                    gbFirstDotsFly[2] = true;
                                    gbFirstDotsFly[3] = true;
                                    gSPtCnt = 3;
                                    gx1 = gSPtX[0];
                                    gy1 = gSPtY[0];
                                    gx2 = gSPtX[1];
                                    gy2 = gSPtY[1];
                                } else {//After the third point
                                    gbFirstDotsFly[0] = true;
                                    gbFirstDotsFly[1] = true;
                                    gSPtX[0] = gSPtX[2];
                                    gSPtY[0] = gSPtY[2];
                                    gSPtX[1] = gSPtX[3];
                                    gSPtY[1] = gSPtY[3];
                                    gSPtCnt = 3;
                                    gx1 = gSPtX[0];
                                    gy1 = gSPtY[0];
                                    gx2 = gSPtX[1];
                                    gy2 = gSPtY[1];
                                }
                            }
                            // When a point is held and the pen-up lies more than 1.5 away, the
                            // turn at the held point decides. A sharp turn discards it and the
                            // history returns to the two points before it. Otherwise gbPt3Remain
                            // sends it before the pen-up.
                            if (gSPtCnt == 3 && distence > 1.5) {
                                gSPtX[3] = gx3;
                                gSPtY[3] = gy3;
                                gAngleDiff[1] = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(gSPtX[1], gSPtY[1], gSPtX[2], gSPtY[2]),
                                        AngleUtil.PointsAngle(gSPtX[2], gSPtY[2], gSPtX[3], gSPtY[3]));
                                if (gAngleDiff[1] >= gThresholdAngle) {
                                    gx1 = gSPtX[0];
                                    gy1 = gSPtY[0];
                                    gx2 = gSPtX[1];
                                    gy2 = gSPtY[1];
                                    gbPt3Remain = false;
                                    gSPtX[0] = gSPtX[1];
                                    gSPtY[0] = gSPtY[1];
                                    gSPtX[1] = gSPtX[3];
                                    gSPtY[1] = gSPtY[3];
                                } else {
                                    gSPtX[0] = gSPtX[2];
                                    gSPtY[0] = gSPtY[2];
                                    gSPtX[1] = gSPtX[3];
                                    gSPtY[1] = gSPtY[3];
                                    gbPt3Remain = true;
                                }
                            }
                            if (gSPtCnt == 3 && !gbPt3Remain || gLongFlyState == 1) {
                                gLongFlyState = 0;
                            }
                            // upAngle is the angle at gx1 between the last step and the line to
                            // the pen-up. gVal2 is the pen-up step divided by the last move step.
                            int upAngle = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(gx1, gy1, gx2, gy2),
                                    AngleUtil.PointsAngle(gx1, gy1, gx3, gy3));
                            double distence3 = Math.sqrt((gx2 - gx1) * (gx2 - gx1) + (gy2 - gy1) * (gy2 - gy1));
                            if (distence3 == 0) distence3 = 0.000001;
                            double distence2 = Math.sqrt((gx3 - gx2) * (gx3 - gx2) + (gy3 - gy2) * (gy3 - gy2));
                            if (distence2 == 0) distence2 = 0.000001;
                            double gVal2 = distence2 / distence3;
                            // If the last three points coincide, the pen-up is placed at window
                            // point 1.
                            if (distence3 == 0.000001 && distence2 == 0.000001) {
                                gMUpX = gSPtX[1];
                                gMUpY = gSPtY[1];
                                gAbsXM = ((int) (gMUpX * 100)) / 100;
                                gAbsfx = (((int) (gMUpX * 100)) % 100) * 128 / 100;
                                gAbsYM = ((int) (gMUpY * 100)) / 100;
                                gAbsfy = (((int) (gMUpY * 100)) % 100) * 128 / 100;
                            }
                            // A pen-up step far longer than the last step, turning less than 30,
                            // is replaced by 2 * gx2 - gx1, or by gx2 if that is negative. For
                            // example, gx1 10, gx2 10.25 and gx3 14.5 on one line give a ratio of
                            // 17 and a pen-up at 10.5, stored as 10 and 64/128.
                            if (gVal2 > 15 && upAngle < 30 && distence3 > 0.1 && distence2 > 1.5
                                    || gVal2 > 6 && upAngle < gThresholdAngle && distence2 > 3
                                    || gVal2 > 15 && distence3 > 0.1 && distence2 > 3
                                    || gVal2 > 100 && distence3 > 0.01 && distence3 < 0.1 && distence2 > 3) {
                                gMUpX = gx2 * 2 - gx1;
                                gMUpY = gy2 * 2 - gy1;
                                if (gMUpX < 0 || gMUpY < 0) {
                                    gMUpX = gx2;
                                    gMUpY = gy2;
                                }
                                gAbsXM = ((int) (gMUpX * 100)) / 100;
                                gAbsfx = (((int) (gMUpX * 100)) % 100) * 128 / 100;
                                gAbsYM = ((int) (gMUpY * 100)) / 100;
                                gAbsfy = (((int) (gMUpY * 100)) % 100) * 128 / 100;
                            }
                            // A pen-up turning by gThresholdUpAngle or more and lying over 1.5
                            // away is snapped back to gx2. This test runs after the continuation,
                            // so it wins.
                            if (upAngle >= gThresholdUpAngle && distence2 > 1.5) {
                                gMUpX = gx2;
                                gMUpY = gy2;
                                gAbsXM = ((int) (gMUpX * 100)) / 100;
                                gAbsfx = (((int) (gMUpX * 100)) % 100) * 128 / 100;
                                gAbsYM = ((int) (gMUpY * 100)) / 100;
                                gAbsfy = (((int) (gMUpY * 100)) % 100) * 128 / 100;
                            }
                            if (isNeedFiveCheck) {
                                isNeedFiveCheck = false;
                                double tmp2 = Math.sqrt((gx2 - gSPtX[1]) * (gx2 - gSPtX[1]) + (gy2 - gSPtY[1]) * (gy2 - gSPtY[1]));
                                if (distence > tmp2) {//Second point correction
                                    gbFirstDotsFly[2] = true;
                                    gbFirstDotsFly[3] = true;
                                    gSPtCnt = 3;
                                    gx1 = gSPtX[0];
                                    gy1 = gSPtY[0];
                                    gx2 = gSPtX[1];
                                    gy2 = gSPtY[1];
                                } else {//After the third point
                                    gbFirstDotsFly[0] = true;
                                    gbFirstDotsFly[1] = true;
                                    gSPtX[0] = gSPtX[2];
                                    gSPtY[0] = gSPtY[2];
                                    gSPtX[1] = gSPtX[3];
                                    gSPtY[1] = gSPtY[3];
                                    gSPtCnt = 3;
                                    gx1 = gSPtX[0];
                                    gy1 = gSPtY[0];
                                    gx2 = gSPtX[1];
                                    gy2 = gSPtY[1];
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

                int m_time;
                long s_time;
                int BytesBpID;
                // While the first dots are still being buffered, nothing is sent for this packet.
                if (gFirstDotsCheckState == 0)//First point does not have the conditions
                {
                    return;
                }
                // Once a check has run, the buffered first dots that are not flagged are sent in
                // order. The state then moves to 2, so they go out only once per stroke.
                if (gFirstDotsCheckState == 1) //send the first points after decision processing
                {
                    for (int m = 0; m < gFirstDotsCnt; m++) {
                        if (gbFirstDotsFly[m]) continue;
                        // Buffered dots keep their own times and their fractions in 128ths, as the
                        // record expects.
                        m_time = (int) (gFirstDots[m].timelong % 1000);
                        s_time = gFirstDots[m].timelong / 1000;
                        // Section, book, owner and page are taken from the current values, not
                        // from the buffered dot.
                        BytesBpID = (gSID * 1024) + gBID;
                        g_CompressData[0] = (byte) gFirstDots[m].Counter;
                        g_CompressData[1] = (byte) (BytesBpID / 256);
                        g_CompressData[2] = (byte) gOID;
                        g_CompressData[3] = (byte) (BytesBpID % 256);
                        g_CompressData[4] = (byte) gPID;
                        g_CompressData[5] = (byte) (gFirstDots[m].x % 256);
                        g_CompressData[6] = (byte) (gFirstDots[m].x / 256);
                        g_CompressData[7] = (byte) gFirstDots[m].fx;
                        g_CompressData[8] = (byte) (gFirstDots[m].y % 256);
                        g_CompressData[9] = (byte) (gFirstDots[m].y / 256);
                        g_CompressData[10] = (byte) gFirstDots[m].fy;
                        g_CompressData[11] = (byte) ((gFirstDots[m].force) % 256);
                        g_CompressData[12] = (byte) ((gFirstDots[m].force) / 256);
                        g_CompressData[13] = (byte) ((s_time % 256));
                        g_CompressData[14] = (byte) (((s_time / 256) % 256));
                        g_CompressData[15] = (byte) ((((s_time / 256) / 256) % 256));
                        g_CompressData[16] = (byte) ((((s_time / 256) / 256) / 256));
                        g_CompressData[17] = (byte) (m_time % 256);
                        g_CompressData[18] = (byte) (m_time / 256);
                        g_CompressData[19] = (byte) (gFirstDots[m].angle % 256);
                        g_CompressData[20] = (byte) (gFirstDots[m].angle / 256);
                        gPreStatus = penStatus;
                        penStrokeDot(g_CompressData, bIsOnline, bOID4);
                    }
                    gFirstDotsCheckState = 2;
                }
                //send the held back third point first
                if (gbPt3Remain) {
                    // A held third point confirmed by this packet is sent before the current dot,
                    // with its own counter, angle and time.
                    m_time = (int) (gPt3TimeLong % 1000);
                    s_time = gPt3TimeLong / 1000;
                    BytesBpID = (gSID * 1024) + gBID;
                    g_CompressData[0] = gPt3Counter;
                    g_CompressData[1] = (byte) (BytesBpID / 256);
                    g_CompressData[2] = (byte) gOID;
                    g_CompressData[3] = (byte) (BytesBpID % 256);
                    g_CompressData[4] = (byte) gPID;
                    g_CompressData[5] = (byte) (gPt3X % 256);
                    g_CompressData[6] = (byte) (gPt3X / 256);
                    g_CompressData[7] = (byte) gPt3fx;
                    g_CompressData[8] = (byte) (gPt3Y % 256);
                    g_CompressData[9] = (byte) (gPt3Y / 256);
                    g_CompressData[10] = (byte) gPt3fy;
                    g_CompressData[11] = (byte) ((gPt3Force) % 256);
                    g_CompressData[12] = (byte) ((gPt3Force) / 256);
                    g_CompressData[13] = (byte) ((s_time % 256));
                    g_CompressData[14] = (byte) (((s_time / 256) % 256));
                    g_CompressData[15] = (byte) ((((s_time / 256) / 256) % 256));
                    g_CompressData[16] = (byte) ((((s_time / 256) / 256) / 256));
                    g_CompressData[17] = (byte) (m_time % 256);
                    g_CompressData[18] = (byte) (m_time / 256);
                    g_CompressData[19] = (byte) (gPt3Angle % 256);
                    g_CompressData[20] = (byte) (gPt3Angle / 256);
                    gPreStatus = "Pen Move"; //pre option is move
                    penStrokeDot(g_CompressData, bIsOnline, bOID4);
                    // Cleared so the held point is sent only once.
                    gbPt3Remain = false;
                }
                //send the current dot
                m_time = (int) (systemTime % 1000);
                // Finally the current dot goes out, with its position as corrected above.
                s_time = systemTime / 1000;
                BytesBpID = (gSID * 1024) + gBID;
                g_CompressData[0] = nTimeDelta;
                g_CompressData[1] = (byte) (BytesBpID / 256);
                g_CompressData[2] = (byte) gOID;
                g_CompressData[3] = (byte) (BytesBpID % 256);
                g_CompressData[4] = (byte) gPID;
                g_CompressData[5] = (byte) (gAbsXM % 256);
                g_CompressData[6] = (byte) (gAbsXM / 256);
                g_CompressData[7] = (byte) gAbsfx;
                g_CompressData[8] = (byte) (gAbsYM % 256);
                g_CompressData[9] = (byte) (gAbsYM / 256);
                g_CompressData[10] = (byte) gAbsfy;
                g_CompressData[11] = (byte) ((nForce) % 256);
                g_CompressData[12] = (byte) ((nForce) / 256);
                g_CompressData[13] = (byte) ((s_time % 256));
                g_CompressData[14] = (byte) (((s_time / 256) % 256));
                g_CompressData[15] = (byte) ((((s_time / 256) / 256) % 256));
                g_CompressData[16] = (byte) ((((s_time / 256) / 256) / 256));
                g_CompressData[17] = (byte) (m_time % 256);
                g_CompressData[18] = (byte) (m_time / 256);
                g_CompressData[19] = (byte) (nAngle % 256);
                g_CompressData[20] = (byte) (nAngle / 256);
                // Remembering the status sent lets a pen-up block later positive-force 0xa0 moves.
                gPreStatus = penStatus;
                penStrokeDot(g_CompressData, bIsOnline, bOID4);
            }
        }
    }

    /**
     * Judges the stroke's first four dots from gFirstDots and flags jumps in gbFirstDotsFly. It
     * sometimes moves dot 0 onto the line through dots 1 and 2, and rebuilds the window and
     * history to continue after the kept points. When the four dots end in a pen-up, it may also
     * correct the pen-up position in gAbsXM and gAbsYM. It can instead set isNeedFiveCheck and
     * leave the choice to the next point.
     */
    private void CheckFirstPtValidate_SplitData_4P() {
        int[] angles = new int[4];

        //original四点坐标
        for (int i = 0; i < 4; i++) {
            // Float positions of the four dots, with fractions in 128ths. Every fly flag is
            // cleared first.
            pointX123[i] = gFirstDots[i].x + ((float) gFirstDots[i].fx / 128);
            pointY123[i] = gFirstDots[i].y + ((float) gFirstDots[i].fy / 128);
            angles[i] = gFirstDots[i].angle;
            this.gbFirstDotsFly[i] = false;
        }
        //求夹角
        int angle012 = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1]),
                AngleUtil.PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]));
        int angle013 = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1]),
                AngleUtil.PointsAngle(pointX123[1], pointY123[1], pointX123[3], pointY123[3]));
        int angle023 = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(pointX123[0], pointY123[0], pointX123[2], pointY123[2]),
                AngleUtil.PointsAngle(pointX123[2], pointY123[2], pointX123[3], pointY123[3]));
        int angle123 = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]),
                AngleUtil.PointsAngle(pointX123[2], pointY123[2], pointX123[3], pointY123[3]));

        //计算第一第二点间距离
        double dCBPt01 = Math.sqrt((pointX123[1] - pointX123[0]) * (pointX123[1] - pointX123[0]) + (pointY123[1] - pointY123[0]) * (pointY123[1] - pointY123[0]));
        if (0 == dCBPt01) {
            dCBPt01 = 0.000001;
        }
        //计算第一第三点间距离
        double dCBPt02 = Math.sqrt((pointX123[2] - pointX123[0]) * (pointX123[2] - pointX123[0]) + (pointY123[2] - pointY123[0]) * (pointY123[2] - pointY123[0]));
        if (0 == dCBPt02) {
            dCBPt02 = 0.000001;
        }
        //计算第一第四点间距离
        double dCBPt03 = Math.sqrt((pointX123[3] - pointX123[0]) * (pointX123[3] - pointX123[0]) + (pointY123[3] - pointY123[0]) * (pointY123[3] - pointY123[0]));
        if (0 == dCBPt03) {
            dCBPt03 = 0.000001;
        }
        //计算第二第三点间距离
        double dCBPt12 = Math.sqrt((pointX123[2] - pointX123[1]) * (pointX123[2] - pointX123[1]) + (pointY123[2] - pointY123[1]) * (pointY123[2] - pointY123[1]));
        if (0 == dCBPt12) {
            dCBPt12 = 0.000001;
        }
        //计算第二第四点间距离
        double dCBPt13 = Math.sqrt((pointX123[3] - pointX123[1]) * (pointX123[3] - pointX123[1]) + (pointY123[3] - pointY123[1]) * (pointY123[3] - pointY123[1]));
        if (0 == dCBPt13) {
            dCBPt13 = 0.000001;
        }
        //计算第三第四点间距离
        double dCBPt23 = Math.sqrt((pointX123[3] - pointX123[2]) * (pointX123[3] - pointX123[2]) + (pointY123[3] - pointY123[2]) * (pointY123[3] - pointY123[2]));
        if (0 == dCBPt23) {
            dCBPt23 = 0.000001;
        }

        //the 2nd and 3rd points bounce back: drop both
        if (angle013 > 135 && angle023 > 135 && dCBPt03 < dCBPt01 && dCBPt03 < dCBPt02
                && dCBPt23 / dCBPt12 >= 3.0 && dCBPt13 / dCBPt12 >= 3.0
                && dCBPt12 > 0.1 && dCBPt13 > 0.1 && dCBPt23 > 0.1) {
            // Dots 1 and 2 bounce back: the turns at both exceed 135, dot 3 lands nearer dot 0
            // than either does, and the steps into dot 3 are at least three times the 1-2 step.
            // Both are flagged, and the window keeps dots 0 and 3.
            gbFirstDotsFly[1] = true;
            gbFirstDotsFly[2] = true;
            gSPtX[1] = gSPtX[3];
            gSPtY[1] = gSPtY[3];
            gSPtCnt = 2;
            gx1 = gSPtX[0];
            gy1 = gSPtY[0];
            gx2 = gSPtX[3];
            gy2 = gSPtY[3];
            return;
        }

        // fD1 and fD2 compare the 0-2 and 1-2 distances with the first step. fD3 compares the 1-2
        // distance with the last step.
        double fD1 = dCBPt02 / dCBPt01;
        double fD2 = dCBPt12 / dCBPt01;
        double fD3 = dCBPt12 / dCBPt23;
        // If the 1-2 gap exceeds gFlyDist times both the first and last steps in every pairing,
        // and is over 3 units, it is unclear which side jumped, so the decision waits for a fifth
        // point.
        if (fD1 > gFlyDist && dCBPt03 / dCBPt01 > gFlyDist && fD2 > gFlyDist && dCBPt13 / dCBPt01 > gFlyDist
                && dCBPt02 / dCBPt23 > gFlyDist && dCBPt03 / dCBPt23 > gFlyDist && fD3 > gFlyDist && dCBPt13 / dCBPt23 > gFlyDist
                && dCBPt01 > 0.001 && dCBPt23 > 0.001 && dCBPt12 > 3.0) {
            isNeedFiveCheck = true;
            return;
        }

        // Dot 3 folding back towards dot 0 with moderate ratios, after a first step over 1.5,
        // marks dot 0 as the jump.
        if (angle013 > 135 && angle023 > 135 && dCBPt03 < dCBPt01 && dCBPt03 < dCBPt02
                && dCBPt23 / dCBPt12 < 3.0 && dCBPt13 / dCBPt12 < 3.0 && dCBPt12 / dCBPt02 < 3.0 && dCBPt01 > 1.5) {
            // When dots 0 to 2 do not share one x or one y, dots 1 and 2 differ, and the turn at
            // dot 1 is between 20 and 160, dot 0 is moved onto the line through dots 1 and 2
            // instead of being dropped.
            if ((pointX123[0] != pointX123[1] || pointX123[1] != pointX123[2])
                    && (pointY123[0] != pointY123[1] || pointY123[1] != pointY123[2])
                    && (pointX123[1] != pointX123[2] || pointY123[1] != pointY123[2])
                    && angle012 >= 20 && angle012 <= 160) {
                //move the first point onto the line through the 2nd and 3rd points
                double a;
                // A vertical 1-2 line uses 0.000001 as the x difference, which gives a very steep
                // slope.
                if (pointX123[1] == pointX123[2]) {
                    a = (pointY123[2] - pointY123[1]) / 0.000001; //y=ax+b
                } else {
                    a = (pointY123[2] - pointY123[1]) / (pointX123[2] - pointX123[1]); //y=ax+b
                }
                double b = pointY123[1] - pointX123[1] * a;
                double y = pointX123[0] * a + b;
                double x = (pointY123[0] - b) / a;
                // Only one axis changes: the one needing the smaller shift. With dot 1 at (10,
                // 10), dot 2 at (12, 14) and dot 0 at (9, 5), the line y = 2x - 10 meets y 5 at x
                // 7.5 and x 9 at y 8. So x moves by 1.5 rather than y by 3, giving x 7 and fx 64.
                if (Math.abs(pointX123[0] - x) > Math.abs(pointY123[0] - y)) {
                    int iy = (int) y;
                    gFirstDots[0].y = iy;
                    gFirstDots[0].fy = (int) ((y - (float) iy) * 128.0);
                } else {
                    int ix = (int) x;
                    gFirstDots[0].x = ix;
                    gFirstDots[0].fx = (int) ((x - (float) ix) * 128.0);
                }
                float fixedX = gFirstDots[0].x + gFirstDots[0].fx / 128.0F;
                float fixedY = gFirstDots[0].y + gFirstDots[0].fy / 128.0F;
                // If the moved dot 0 ends more than three 1-2 steps from dot 1, it is dropped
                // after all. In the example it lies about 5.6 from dot 1 against a 1-2 step of
                // about 4.5, so it stays.
                if (Math.sqrt((pointX123[1] - fixedX) * (pointX123[1] - fixedX) + (pointY123[1] - fixedY) * (pointY123[1] - fixedY)) / dCBPt12 > 3.0) {
                    gbFirstDotsFly[0] = true;
                }
            } else {
                // Otherwise dot 0 is dropped, and the window and history move one point forward.
                gbFirstDotsFly[0] = true;
                gSPtX[0] = gSPtX[1];
                gSPtY[0] = gSPtY[1];
                gSPtX[1] = gSPtX[2];
                gSPtY[1] = gSPtY[2];
                gSPtX[2] = gSPtX[3];
                gSPtY[2] = gSPtY[3];
                gSPtCnt = 3;
                if (gbFirstDotsUp) {
                    gx1 = gSPtX[0];
                    gy1 = gSPtY[0];
                    gx2 = gSPtX[1];
                    gy2 = gSPtY[1];
                    gx3 = gSPtX[2];
                    gy3 = gSPtY[2];
                } else {
                    gx1 = gSPtX[1];
                    gy1 = gSPtY[1];
                    gx2 = gSPtX[2];
                    gy2 = gSPtY[2];
                }
            }
            gSPtCnt = 3;
            if (gbFirstDotsUp) {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[2];
                gy2 = gSPtY[2];
                gx3 = gSPtX[3];
                gy3 = gSPtY[3];
            } else {
                gx1 = gSPtX[2];
                gy1 = gSPtY[2];
                gx2 = gSPtX[3];
                gy2 = gSPtY[3];
            }
            gSPtX[0] = gSPtX[1];
            gSPtY[0] = gSPtY[1];
            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];
            return;
        }

        AngleUtil.AngleDifferent(angles[0], angles[1]);
        AngleUtil.AngleDifferent(angles[1], angles[2]);
        AngleUtil.AngleDifferent(angles[2], angles[0]);
        // The turn at dot 1, and the first step compared with the 1-2 step and the 0-2 distance,
        // judge dot 0 as in the three-point check.
        g2ndAngle = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1]),
                AngleUtil.PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]));
        double fD = Math.sqrt((pointX123[1] - pointX123[0]) * (pointX123[1] - pointX123[0]) + (pointY123[1] - pointY123[0]) * (pointY123[1] - pointY123[0]));
        double fD12 = Math.sqrt((pointX123[2] - pointX123[1]) * (pointX123[2] - pointX123[1]) + (pointY123[2] - pointY123[1]) * (pointY123[2] - pointY123[1]));
        double fD02 = Math.sqrt((pointX123[2] - pointX123[0]) * (pointX123[2] - pointX123[0]) + (pointY123[2] - pointY123[0]) * (pointY123[2] - pointY123[0]));
        if (fD == 0.0) fD = 0.000001;
        if (fD12 == 0.0) fD12 = 0.000001;
        if (fD02 == 0.0) fD02 = 0.000001;
        double counterDiff = 1;
        double fG = fD / counterDiff;
        double ratio01_12 = fG / fD12;
        double ratio02_12 = fD02 / fD12;
        double ratio01_02 = fG / fD02;
        double ratio12_02 = fD12 / fD02;
        // Dot 0 counts as a jump when the first step is several times both the 1-2 step and the
        // 0-2 distance. Smaller turns need larger ratios: ratios over 3 need a turn above 45 and a
        // 1-2 step over 0.08.
        if (ratio01_12 > 3.0 && ratio02_12 > 3.0 && g2ndAngle > 45 && fD12 > 0.08
                || ratio01_12 > 5.0 && ratio02_12 > 5.0 && g2ndAngle > 30 && fD12 > 0.1
                || ratio01_12 > 15.0 && ratio02_12 > 15.0 && fD12 > 0.08
                || ratio01_12 > 10.0 && ratio02_12 > 10.0 && fD12 > 0.6
                || ratio01_12 > 3.0 && ratio02_12 > 3.0 && dCBPt01 / dCBPt23 > 3.0 && fG > 1.5 && fD12 < 0.6) {
            // A usable turn moves dot 0 onto the 1-2 line and ends the check. Otherwise dot 0 is
            // flagged, and the tests for dots 1 and 2 still follow.
            if ((pointX123[0] != pointX123[1] || pointX123[1] != pointX123[2])
                    && (pointY123[0] != pointY123[1] || pointY123[1] != pointY123[2])
                    && (pointX123[1] != pointX123[2] || pointY123[1] != pointY123[2])
                    && g2ndAngle >= 20 && g2ndAngle <= 160) {
                //move the first point onto the line through the 2nd and 3rd points
                double a;
                if (pointX123[1] == pointX123[2]) {
                    a = (pointY123[2] - pointY123[1]) / 0.000001; //y=ax+b
                } else {
                    a = (pointY123[2] - pointY123[1]) / (pointX123[2] - pointX123[1]); //y=ax+b
                }
                double b = pointY123[1] - pointX123[1] * a;
                double y = pointX123[0] * a + b;
                double x = (pointY123[0] - b) / a;
                if (Math.abs(pointX123[0] - x) > Math.abs(pointY123[0] - y)) {
                    int iy = (int) y;
                    gFirstDots[0].y = iy;
                    gFirstDots[0].fy = (int) ((y - (float) iy) * 128.0);
                } else {
                    int ix = (int) x;
                    gFirstDots[0].x = ix;
                    gFirstDots[0].fx = (int) ((x - (float) ix) * 128.0);
                }
                float fixedX = gFirstDots[0].x + gFirstDots[0].fx / 128.0F;
                float fixedY = gFirstDots[0].y + gFirstDots[0].fy / 128.0F;
                if (Math.sqrt((pointX123[1] - fixedX) * (pointX123[1] - fixedX) + (pointY123[1] - fixedY) * (pointY123[1] - fixedY)) / dCBPt12 > 3.0) {
                    gbFirstDotsFly[0] = true;
                }
                gSPtCnt = 3;
                if (gbFirstDotsUp) {
                    gx1 = gSPtX[1];
                    gy1 = gSPtY[1];
                    gx2 = gSPtX[2];
                    gy2 = gSPtY[2];
                    gx3 = gSPtX[3];
                    gy3 = gSPtY[3];
                } else {
                    gx1 = gSPtX[2];
                    gy1 = gSPtY[2];
                    gx2 = gSPtX[3];
                    gy2 = gSPtY[3];
                }
                gSPtX[0] = gSPtX[1];
                gSPtY[0] = gSPtY[1];
                gSPtX[1] = gSPtX[2];
                gSPtY[1] = gSPtY[2];
                gSPtX[2] = gSPtX[3];
                gSPtY[2] = gSPtY[3];
                return;
            }
            gbFirstDotsFly[0] = true;
            if (gbFirstDotsUp) {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[2];
                gy2 = gSPtY[2];
                gx3 = gSPtX[3];
                gy3 = gSPtY[3];
            } else {
                gx1 = gSPtX[2];
                gy1 = gSPtY[2];
                gx2 = gSPtX[3];
                gy2 = gSPtY[3];
            }
            gSPtX[0] = gSPtX[1];
            gSPtY[0] = gSPtY[1];
            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];
            gSPtCnt = 3;
        }

        // Dot 1 is flagged when the 1-2 step and the first step are both large against the 0-2
        // distance, so dot 1 sticks out between dots 0 and 2. It is also flagged when the path
        // folds back by more than 150 after a first step over 1.
        if (ratio12_02 > 3.0 && ratio01_02 > 3.0 && g2ndAngle > 45 && fD02 > 0.08
                || ratio12_02 > 15.0 && ratio01_02 > 15.0 && fD02 > 0.06
                || ratio12_02 > 100.0 && ratio01_02 > 100.0 && fD02 > 0.03
                || fG > 1.0 && fD02 < fD12 && g2ndAngle > 150
                || Math.max(ratio12_02, ratio01_02) * fD02 > 3.5 && fD02 > 2.0 && g2ndAngle > 45
                || Math.max(ratio12_02, ratio01_02) * fD02 > 6.0 && fD02 <= 0.03 && fG > 3.0 && fD12 > 3.0) {
            //扣除第二点
            gbFirstDotsFly[1] = true;
        }

        // If neither dot was flagged but the path turns back by more than 135 at dot 1, the ratios
        // choose which of dots 0 and 1 to flag.
        if (!gbFirstDotsFly[0] && !gbFirstDotsFly[1]) {
            g2ndAngle = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1]),
                    AngleUtil.PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]));
            if (g2ndAngle > 135) {
                if (ratio01_12 > 3.0 && ratio12_02 > 3.0 && fD12 > 0.08) {
                    gbFirstDotsFly[0] = true;
                } else if (ratio12_02 > 3.0 && ratio01_02 > 3.0 && fD02 > 0.08) {
                    gbFirstDotsFly[1] = true;
                }
            }
        }

        // Dot 2 is flagged when the 0-2 and 1-2 distances exceed the first step 3 times (turn
        // above 45) or 15 times, with dot 2 more than 1.5 from dot 1. This does not apply when the
        // 1-2 and 2-3 steps are within about a factor of 1.5 and the turn at dot 2 is under 20.
        if ((fD2 > 3.0 && fD1 > 3.0 && angle012 > 45 && dCBPt12 > 1.5 || fD2 > 15.0 && fD1 > 15.0 && dCBPt12 > 1.5)
                && (!(fD3 > 0.66) || !(fD3 < 1.5) || angle123 >= 20)) {
            //扣除第三点
            gbFirstDotsFly[2] = true;
            gSPtCnt = 3;
            if (gbFirstDotsUp) {
                gx1 = gSPtX[0];
                gy1 = gSPtY[0];
                gx2 = gSPtX[1];
                gy2 = gSPtY[1];
                gx3 = gSPtX[3];
                gy3 = gSPtY[3];
            } else {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[3];
                gy2 = gSPtY[3];
            }
            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];
        }

        // Each flag removes its dot from the window, which is left with three points. After a
        // pen-up, gx1 to gx3 take the three window points; otherwise gx1 and gx2 take the last
        // two.
        if (gbFirstDotsFly[0])
        {//右移一点
            gSPtX[0] = gSPtX[1];
            gSPtY[0] = gSPtY[1];
            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];
            gSPtCnt = 3;
            if (gbFirstDotsUp)
            {//抬笔，左移一点
                gx1 = gSPtX[0];
                gy1 = gSPtY[0];
                gx2 = gSPtX[1];
                gy2 = gSPtY[1];
                gx3 = gSPtX[2];
                gy3 = gSPtY[2];
            }
            else
            {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[2];
                gy2 = gSPtY[2];
            }
        }
        if (gbFirstDotsFly[1])
        {//左移第三点
            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];
            if (gbFirstDotsUp)
            {//抬笔，左移一点
                gx1 = gSPtX[0];
                gy1 = gSPtY[0];
                gx2 = gSPtX[1];
                gy2 = gSPtY[1];
                gx3 = gSPtX[2];
                gy3 = gSPtY[2];
            }
            else
            {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[2];
                gy2 = gSPtY[2];
            }
            gSPtCnt = 3;
        }
        if (gbFirstDotsFly[2])
        {
            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];
            gSPtCnt = 3;
            if (gbFirstDotsUp)
            {
                gx1 = gSPtX[0];
                gy1 = gSPtY[0];
                gx2 = gSPtX[1];
                gy2 = gSPtY[1];
                gx3 = gSPtX[2];
                gy3 = gSPtY[2];
            }
            else
            {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[2];
                gy2 = gSPtY[2];
            }
        }
        // With no dot flagged, the window still drops its oldest point so the next move is judged
        // against the latest three.
        if (gbFirstDotsFly[0] == false && gbFirstDotsFly[1] == false &&
            gbFirstDotsFly[2] == false)
        {
            gSPtCnt = 3;
            //回传三点，不再有飞点情形1(只刷下一个点)
            gSPtX[0] = gSPtX[1];
            gSPtY[0] = gSPtY[1];
            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];
            if (gbFirstDotsUp)
            {
                gx1 = gSPtX[0];
                gy1 = gSPtY[0];
                gx2 = gSPtX[1];
                gy2 = gSPtY[1];
                gx3 = gSPtX[2];
                gy3 = gSPtY[2];
            }
            else
            {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[2];
                gy2 = gSPtY[2];
            }
        }
        //pen up within the first points: correct the pen up position
        if (gbFirstDotsUp) {
            // Pen-up correction uses the last three kept raw points, skipping a flagged dot 1 or
            // 2. A long step in about the same direction is continued from the two points before
            // it. A turn of gThresholdUpAngle or more snaps it to the middle point.
            float upX1 = pointX123[1];
            float upY1 = pointY123[1];
            float upX2 = pointX123[2];
            float upY2 = pointY123[2];
            float upX3 = pointX123[3];
            float upY3 = pointY123[3];
            if (gbFirstDotsFly[2]) {
                upX1 = pointX123[0];
                upY1 = pointY123[0];
                upX2 = pointX123[1];
                upY2 = pointY123[1];
                upX3 = pointX123[3];
                upY3 = pointY123[3];
            } else if (gbFirstDotsFly[1]) {
                upX1 = pointX123[0];
                upY1 = pointY123[0];
                upX2 = pointX123[2];
                upY2 = pointY123[2];
                upX3 = pointX123[3];
                upY3 = pointY123[3];
            }
            int upAngle = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(upX1, upY1, upX2, upY2),
                    AngleUtil.PointsAngle(upX1, upY1, upX3, upY3));
            float dx12 = upX2 - upX1;
            float dy12 = upY2 - upY1;
            double upDist1 = Math.sqrt(dx12 * dx12 + dy12 * dy12);
            if (upDist1 == 0.0) {
                upDist1 = 0.000001;
            }
            float dx23 = upX3 - upX2;
            float dy23 = upY3 - upY2;
            double upDist2 = 0.000001;
            double dist23 = Math.sqrt(dx23 * dx23 + dy23 * dy23);
            if (dist23 != 0.0) {
                upDist2 = dist23;
            }
            // With counterDiff 1, upRatio is just the last step divided by the one before it.
            double upRatio = upDist2 / counterDiff / upDist1;
            if (upRatio > 15.0 && upAngle < 30 && upDist1 > 0.1 || upRatio > 6.0 && upAngle < 30 && upDist2 > 3.0) {
                float upX = 2 * upX2 - upX1;
                float upY = 2 * upY2 - upY1;
                if (upX < 0.0F || upY < 0.0F) {
                    upX = upX2;
                    upY = upY2;
                }
                // Converted to whole units and 128ths as in the other corrections: 3.25 gives 3
                // and 32.
                gAbsXM = ((int) (upX * 100)) / 100;
                gAbsfx = (((int) (upX * 100)) % 100) * 128 / 100;
                gAbsYM = ((int) (upY * 100)) / 100;
                gAbsfy = (((int) (upY * 100)) % 100) * 128 / 100;
            }
            if (upAngle >= gThresholdUpAngle) {
                gAbsXM = ((int) (upX2 * 100)) / 100;
                gAbsfx = (((int) (upX2 * 100)) % 100) * 128 / 100;
                gAbsYM = ((int) (upY2 * 100)) / 100;
                gAbsfy = (((int) (upY2 * 100)) % 100) * 128 / 100;
            }
        }
    }

    /**
     * Three-dot version, run when a pen-up arrives as the stroke's third dot. It flags dot 0, dot
     * 1 or the pen-up, may move dot 0 onto the line through dots 1 and 2, and trims the window.
     * Index 3 is always kept out of the flush.
     */
    private void CheckFirstPtValidate_SplitData() {
        gbFirstDotsFly[3] = true;

        //点资料
        for (int i = 0; i < 3; i++) {
            pointX123[i] = gFirstDots[i].x + ((float) gFirstDots[i].fx / 128);
            pointY123[i] = gFirstDots[i].y + ((float) gFirstDots[i].fy / 128);
            this.gbFirstDotsFly[i] = false;
        }
        //求第一个夹角
        g2ndAngle = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1]),
                AngleUtil.PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]));

        //计算第一第二点间距离
        double fD = Math.sqrt((pointX123[1] - pointX123[0]) * (pointX123[1] - pointX123[0]) + (pointY123[1] - pointY123[0]) * (pointY123[1] - pointY123[0]));
        //计算第二第三点间距离
        double fD1 = Math.sqrt((pointX123[2] - pointX123[1]) * (pointX123[2] - pointX123[1]) + (pointY123[2] - pointY123[1]) * (pointY123[2] - pointY123[1]));
        //计算第一第三点间距离
        double fD2 = Math.sqrt((pointX123[2] - pointX123[0]) * (pointX123[2] - pointX123[0]) + (pointY123[2] - pointY123[0]) * (pointY123[2] - pointY123[0]));
        // Holds 0.000001 unless the final test finds a non-zero step.
        double fT = 0.000001;

        if (fD == 0.0) fD = 0.000001;
        if (fD1 == 0.0) fD1 = 0.000001;
        if (fD2 == 0.0) fD2 = 0.000001;
        double counterDiff = 1;
        double fG = fD / counterDiff;
        double ratio01_12 = fG / fD1;
        double ratio02_12 = fD2 / fD1;
        double ratio01_02 = fG / fD2;
        double ratio12_02 = fD1 / fD2;

        // Dot 0 is a jump when the first step is over 3 times both the 1-2 step and the 0-2
        // distance with a turn above 45, or over 15 times with any turn. Both cases need a 1-2
        // step over 0.08.
        if (ratio01_12 > 3.0 && ratio02_12 > 3.0 && g2ndAngle > 45 && fD1 > 0.08
                || ratio01_12 > 15.0 && ratio02_12 > 15.0 && fD1 > 0.08) {
            if ((pointX123[0] != pointX123[1] || pointX123[1] != pointX123[2])
                    && (pointY123[0] != pointY123[1] || pointY123[1] != pointY123[2])
                    && (pointX123[1] != pointX123[2] || pointY123[1] != pointY123[2])
                    && g2ndAngle >= 20 && g2ndAngle <= 160) {
                //move the first point onto the line through the 2nd and 3rd points
                double a;
                if (pointX123[1] == pointX123[2]) {
                    a = (pointY123[2] - pointY123[1]) / 0.000001; //y=ax+b
                } else {
                    a = (pointY123[2] - pointY123[1]) / (pointX123[2] - pointX123[1]); //y=ax+b
                }
                double b = pointY123[1] - pointX123[1] * a;
                double y = pointX123[0] * a + b;
                double x = (pointY123[0] - b) / a;
                if (Math.abs(pointX123[0] - x) > Math.abs(pointY123[0] - y)) {
                    int iy = (int) y;
                    gFirstDots[0].y = iy;
                    gFirstDots[0].fy = (int) ((y - (float) iy) * 128.0);
                } else {
                    int ix = (int) x;
                    gFirstDots[0].x = ix;
                    gFirstDots[0].fx = (int) ((x - (float) ix) * 128.0);
                }
                float fixedX = gFirstDots[0].x + gFirstDots[0].fx / 128.0F;
                float fixedY = gFirstDots[0].y + gFirstDots[0].fy / 128.0F;
                if (Math.sqrt((pointX123[1] - fixedX) * (pointX123[1] - fixedX) + (pointY123[1] - fixedY) * (pointY123[1] - fixedY)) / fD1 > 3.0) {
                    gbFirstDotsFly[0] = true;
                }
                // A moved dot 0 ends the check, so dots 1 and 2 are not judged and the window is
                // left as it was.
                return;
            }
            // Without a usable turn, dot 0 is dropped and the later tests still run.
            gbFirstDotsFly[0] = true;
        }
        double ratio12_01 = fD1 / fG;
        double ratio02_01 = fD2 / fG;
        // Dot 1 sticks out when both steps around it exceed the 0-2 distance 3 times with a turn
        // above 45, or 15 times.
        if (ratio12_02 > 3.0 && ratio01_02 > 3.0 && g2ndAngle > 45 || ratio12_02 > 15.0 && ratio01_02 > 15.0) {
            this.gbFirstDotsFly[1] = true;
        }
        // With neither flagged, a turn back above 135 chooses one of them by the ratios.
        if (!gbFirstDotsFly[0] && !gbFirstDotsFly[1]) {
            g2ndAngle = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1]),
                    AngleUtil.PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]));
            if (g2ndAngle > 135) {
                if (ratio01_12 > 3.0 && ratio12_02 > 3.0) {
                    gbFirstDotsFly[0] = true;
                } else if (ratio12_02 > 3.0 && ratio01_02 > 3.0 && fD2 > 0.08) {
                    gbFirstDotsFly[1] = true;
                }
            }
        }
        // The pen-up is flagged when it lies far beyond the first step, but only if the stroke
        // really ended in a pen-up.
        if ((ratio12_01 > 3.0 && ratio02_01 > 3.0 && g2ndAngle > 45 || ratio12_01 > 15.0 && ratio02_01 > 15.0) && gbFirstDotsUp) {
            gbFirstDotsFly[2] = true;
        }

        // Each flag trims the window to two points.
        if (gbFirstDotsFly[0])
        {//right one
            gSPtX[0] = gSPtX[1];
            gSPtY[0] = gSPtY[1];
            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtCnt = 2;
        }
        if (gbFirstDotsFly[1])
        {
            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtCnt = 2;
        }
        if (gbFirstDotsFly[2] && gbFirstDotsUp)
        {
            gSPtCnt = 2;
        }
        // With nothing flagged, the three points are judged as a normal move. A turn at or above
        // gThresholdAngle flags the pen-up. A smaller turn flags it only when its step is long and
        // fast or over twice gThresholdTimes; otherwise all three are kept.
        if (gbFirstDotsFly[0] == false && gbFirstDotsFly[1] == false &&
                gbFirstDotsFly[2] == false && gbFirstDotsUp)
        {
            gSPtCnt = 3;
            gAngleDiff[0] = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(gSPtX[0], gSPtY[0], gSPtX[1], gSPtY[1]),
                    AngleUtil.PointsAngle(gSPtX[1], gSPtY[1], gSPtX[2], gSPtY[2]));
            double dist1 = Math.sqrt((gSPtX[1] - gSPtX[0]) * (gSPtX[1] - gSPtX[0]) + (gSPtY[1] - gSPtY[0]) * (gSPtY[1] - gSPtY[0]));
            if (dist1 == 0.0) dist1 = 0.000001;
            double dist2 = Math.sqrt((gSPtX[2] - gSPtX[1]) * (gSPtX[2] - gSPtX[1]) + (gSPtY[2] - gSPtY[1]) * (gSPtY[2] - gSPtY[1]));
            double stepDist = dist2 / gMCounterDiff;
            if (stepDist != 0.0) fT = stepDist;
            double fDRatio = fT / dist1;
            if (gAngleDiff[0] < gThresholdAngle) {
                if (!(fDRatio < gThresholdTimes) && !(fT < gThresholdDist)) {
                    gbFirstDotsFly[2] = true;
                    gSPtCnt = 2;
                    return;
                }
                if (fDRatio > gThresholdTimes * 2 && dist1 > 0.1) {
                    gbFirstDotsFly[2] = true;
                    gSPtCnt = 2;
                    return;
                }
                gbFirstDotsFly[2] = false;
                gSPtCnt = 3;
            } else {
                gbFirstDotsFly[2] = true;
                gSPtCnt = 2;
            }
        }
    }

    /**
     * Decodes a record into a new Dot and converts fractions to hundredths and force through the
     * pen's sensitivity. It then subtracts the tilt offset chosen from the angle and passes the
     * dot to sendDot, unless either whole coordinate ends up 0.
     */
    private void penStrokeDot(byte[] res, Boolean bIsOnline, Boolean bOID4) {
        Dot dot = new Dot();
        // Bytes 1 and 3 rebuild the section-book number. Division by 1024 gives the section, and
        // the remainder gives the book.
        int SecID = (res[1] & 0xFF) * 256;  //Section ID    [1]
        SecID = SecID + (res[3] & 0xFF);  //[3]
        dot.SectionID = SecID / 1024;
        dot.OwnerID = (res[2] & 0xFF);  //Owner ID      [2]
        dot.BookID = SecID % 1024;
        dot.Counter = (res[0] & 0xFF);  //Counter       [0]

        dot.PageID = (res[4] & 0xFF);  //Page ID    [4]
        dot.x = ((res[5] & 0xFF) + (res[6] & 0xFF) * 256); //[5][6]
        // Fractions arrive in 128ths and become hundredths: 64 gives 50.
        dot.fx = ((res[7] & 0xFF) * 100 / 128);          //[7]
        dot.y = ((res[8] & 0xFF) + (res[9] & 0xFF) * 256); //[8][9]
        dot.fy = ((res[10] & 0xFF) * 100 / 128);         //[10]
        // Force is rebuilt low byte first from bytes 11 and 12.
        dot.force = (res[12] & 0xFF);     //force    [12]
        dot.force = (dot.force << 8) + (res[11] & 0xFF);

        int angle = (res[19] & 0xFF) | ((res[20] << 8) & 0xFF00);
        dot.angle = angle;

        if (dot.PageID >= 0 && dot.BookID >= 0) {
            if (gXYDataFormat == 0 || gXYDataFormat == 2) {
                //combine book and page into one x/y plane
                int pageIndex = dot.BookID * 256 + dot.PageID;
                int row = pageIndex / 74;
                int col = pageIndex % 74;
                dot.x += col * 221;
                dot.y += row * 217;
                dot.BookID = 0;
                dot.PageID = 0;
                if (gXYDataFormat == 2) {
                    int newIndex = dot.y / 309 * 52 + dot.x / 315;
                    dot.BookID = newIndex / 256;
                    dot.PageID = newIndex % 256;
                    dot.x = dot.x % 315;
                    dot.y = dot.y % 309;
                }
            }
            // Seconds from bytes 13 to 16 times 1000, plus milliseconds from bytes 17 and 18, give
            // timelong in ms.
            dot.timelong = ((long) (res[13] & 0xFF) + ((res[14] & 0xFF) << 8) + ((res[15] & 0xFF) << 16) + ((res[16] & 0xFF) << 24)) * 1000L
                    + (res[17] & 0xFF) + ((res[18] & 0xFF) << 8);
            // The raw force passes through PenUtils.outputForce with the current sensitivity
            // before any force test below.
            dot.force = PenUtils.outputForce(PenUtils.mPenSensitivity, dot.force);
            CountDot++;  //点数

            //choose the angle offset by the pen dot type
            if (!firstDot && dot.force > 0) {
                // At a stroke start (no stroke open and positive force), the offset comes fresh
                // from this angle. Pen dot types other than 18, 2 and -1 use AngleToOffsetX/Y,
                // type 18 uses the New variants, and types 2 and -1 the plain ones. For 18, 2 and
                // -1, the dot is dropped when CountDot is 1.
                if (PenUtils.penDotType != 18 && PenUtils.penDotType != 2 && PenUtils.penDotType != -1) {
                    gAngleOffsetX = AngleUtil.AngleToOffsetX(angle);
                    gAngleOffsetY = AngleUtil.AngleToOffsetY(angle);
                } else {
                    if (CountDot == 1) {
                        return;
                    }
                    if (PenUtils.penDotType != 2 && PenUtils.penDotType != -1) {
                        gAngleOffsetX = AngleUtil.AngleToOffsetNewX(angle);
                        gAngleOffsetY = AngleUtil.AngleToOffsetNewY(angle);
                    } else {
                        gAngleOffsetX = AngleUtil.AngleToOffsetX(angle);
                        gAngleOffsetY = AngleUtil.AngleToOffsetY(angle);
                    }
                }
                gCurAngle = gPAngle = angle;      //Record this time Angle and the previous Angle
            } else {
                // Inside a stroke, the offset changes only when the angle moves more than 45 from
                // gCurAngle while staying within 5 of gPAngle, so a single stray angle is ignored.
                // With gCurAngle 90 and gPAngle 180, an angle of 182 switches over if
                // AngleDifferent reports 92 and 2.
                int fAgle = AngleUtil.AngleDifferent(angle, gCurAngle);
                int pAngle = AngleUtil.AngleDifferent(angle, gPAngle);
                //angle differences > 45, before and after the difference < 5, update effective angle (gCurAngle)
                if (fAgle > 45 && pAngle < 5) {
                    if (PenUtils.penDotType != 18 && PenUtils.penDotType != -1 && PenUtils.penDotType != 2) {
                        gAngleOffsetX = AngleUtil.AngleToOffsetX(angle);
                        gAngleOffsetY = AngleUtil.AngleToOffsetY(angle);
                    } else {
                        if (CountDot == 1) {
                            return;
                        }
                        if (PenUtils.penDotType != 2 && PenUtils.penDotType != -1) {
                            gAngleOffsetX = AngleUtil.AngleToOffsetNewX(angle);
                            gAngleOffsetY = AngleUtil.AngleToOffsetNewY(angle);
                        } else {
                            gAngleOffsetX = AngleUtil.AngleToOffsetX(angle);
                            gAngleOffsetY = AngleUtil.AngleToOffsetY(angle);
                        }
                    }
                    gCurAngle = angle;
                }
                if (pAngle < 10)
                    gPAngle = angle;
            }

            // The offset is split into whole units and hundredths and subtracted with a borrow. x
            // 100, fx 20 and an offset of 1.5 give x 99 and fx -30, which becomes fx 70 and x 98.
            goxa = (int) gAngleOffsetX;
            goxb = (int) ((gAngleOffsetX - (float) goxa) * 100);
            goya = (int) gAngleOffsetY;
            goyb = (int) ((gAngleOffsetY - (float) goya) * 100);
            dot.x = dot.x - goxa;
            dot.fx = dot.fx - goxb;

            // x is kept at 0 or above after a borrow. A carry happens when a negative offset
            // pushes fx to 100 or more.
            if (dot.fx < 0) {
                dot.fx = 100 + dot.fx;
                dot.x--;
                if (dot.x < 0) dot.x = 0;
            } else if (dot.fx >= 100) {
                dot.fx = dot.fx - 100;
                dot.x++;
            }

            // y is corrected the same way as x.
            dot.y = dot.y - goya;
            dot.fy = dot.fy - goyb;
            if (dot.fy < 0) {
                dot.fy = 100 + dot.fy;
                dot.y--;
                if (dot.y < 0) dot.y = 0;
            } else if (dot.fy >= 100) {
                dot.fy = dot.fy - 100;
                dot.y++;
            }
            BLELogUtil.i(TAG, "penDotType://// " + PenUtils.penDotType);
            BLELogUtil.i(TAG, "PenData://// " + dot.toString());
            // A dot whose whole x or y is 0 after correction is not sent.
            if (dot.x != 0 && dot.y != 0) {
                sendDot(dot, bIsOnline);
            }
        }
    }

    /**
     * 笔点数据处理
     *
     * @param lastdot
     * @param bIsOnline
     */
    private void sendDot(Dot lastdot, boolean bIsOnline) {
        // Clamps negative coordinates to 0, then types the dot by the static firstDot. The first
        // positive-force dot becomes PEN_DOWN and fixes the stroke's book and page. Later
        // positive-force dots become PEN_MOVE, and a zero-force dot while a stroke is open becomes
        // PEN_UP.
        if (lastdot.x < 0) lastdot.x = 0;
        if (lastdot.y < 0) lastdot.y = 0;
        if (lastdot.force > 0) //Pen down the map
        {
            if (!firstDot)//First time
            {
                firstDot = true;
                gCurBookID = lastdot.BookID;
                gCurPageID = lastdot.PageID;
                lastdot.type = Dot.DotType.PEN_DOWN;
                this.lastDot = lastdot;
                lastDistence = 1;
            } else {

                // Moves on a different book or page from the one the stroke started on are
                // dropped.
                if (gCurPageID != lastdot.PageID || gCurBookID != lastdot.BookID) return;

                gCurBookID = lastdot.BookID;
                gCurPageID = lastdot.PageID;
                lastdot.type = Dot.DotType.PEN_MOVE;

                // The larger axis step plus 1. fx is under 100, so fx / 100 adds nothing in
                // integer arithmetic: a step from x 10 to 12 gives 3.
                lastDistence = Math.max(Math.abs((lastdot.x + lastdot.fx / 100) - (this.lastDot.x + this.lastDot.fx / 100)),
                        Math.abs((lastdot.y + lastdot.fy / 100) - (this.lastDot.y + this.lastDot.fy / 100))) + 1;
                this.lastDot = lastdot;
            }
        } else {//up last point
            if (firstDot) {
                distence = Math.max(Math.abs((lastdot.x + lastdot.fx / 100) - (this.lastDot.x + this.lastDot.fx / 100)),
                        Math.abs((lastdot.y + lastdot.fy / 100) - (this.lastDot.y + this.lastDot.fy / 100))) + 1;
                // A pen-up that jumps more than 5 times the last move step, when that step value
                // is under 40, is put back on the last dot. For example, last step 2 gives 3, an
                // up 20 away gives 21, and 21 / 3 = 7.
                if (distence / lastDistence > 5 && lastDistence < 40) {
                    lastdot.x = this.lastDot.x;
                    lastdot.fx = this.lastDot.fx;
                    lastdot.y = this.lastDot.y;
                    lastdot.fy = this.lastDot.fy;
                }
                firstDot = false;
                lastdot.type = Dot.DotType.PEN_UP;
                this.lastDot = lastdot;
            }
        }
        // A zero-force dot with no stroke open gets no type and is not sent.
        if (lastdot.type == null && lastdot.force == 0) {
            return;
        }
        // Pen dot type 18 with is8ClockAlgorithm set goes through the moving-average filter. Every
        // other dot gets ab_x and ab_y as whole plus hundredths, so 12 and 34 give 12.34.
        if (PenUtils.penDotType == 18 && PenUtils.is8ClockAlgorithm) {
            smoothWithMovingAverage(lastdot, bIsOnline);

        } else {
            float ab_x = joiningTogether(lastdot.x, lastdot.fx);
            float ab_y = joiningTogether(lastdot.y, lastdot.fy);
            lastdot.ab_x = ab_x;
            lastdot.ab_y = ab_y;
            sendPointDot(lastdot, bIsOnline);
        }
    }

    /**
     * 动态平均移动处理
     *
     * @param lastdot
     * @param bIsOnline
     */
    private void smoothWithMovingAverage(Dot lastdot, boolean bIsOnline) {
        // Smooths positions with the two DotFilter queues. A pen-down restarts them and seeds them
        // with its point. A move with force other than 1 or 2 is added and replaced by the
        // filter's mean, both as ab_x/ab_y and as x/fx. A pen-up, or a force of 0, 1 or 2, is sent
        // unsmoothed and restarts CountDot.
        float ab_x = joiningTogether(lastdot.x, lastdot.fx);
        float ab_y = joiningTogether(lastdot.y, lastdot.fy);
        if (lastdot.type == Dot.DotType.PEN_DOWN) {//落笔
            dot_filterx.Init_Queue();
            dot_filtery.Init_Queue();
            dot_filterx.Add_Queue(ab_x);
            dot_filtery.Add_Queue(ab_y);
            lastdot.ab_x = dot_filterx.Smoothing_arithmetic_mean_FILTER();
            lastdot.ab_y = dot_filtery.Smoothing_arithmetic_mean_FILTER();
            sendPointDot(lastdot, bIsOnline);

        } else if (lastdot.type == Dot.DotType.PEN_MOVE && lastdot.force != 1 && lastdot.force != 2) {
            dot_filterx.Add_Queue(ab_x);
            dot_filtery.Add_Queue(ab_y);
            lastdot.ab_x = dot_filterx.Smoothing_arithmetic_mean_FILTER();
            lastdot.ab_y = dot_filtery.Smoothing_arithmetic_mean_FILTER();
            String x_String = String.valueOf(dot_filterx.Smoothing_arithmetic_mean_FILTER());
            String y_String = String.valueOf(dot_filtery.Smoothing_arithmetic_mean_FILTER());
            // The smoothed float's text is split at the point. fx takes at most the first two
            // digits after it: 12.345 gives x 12 and fx 34, 12.3 gives fx 30.
            String[] x_parts = x_String.split("\\.");
            String x = x_parts[0];
            String x_part_2 = x_parts[1];
            if (x_part_2.length() > 2) {
                x_part_2 = x_part_2.substring(0, 2);
            }
            // The whole part and the two digits become x and fx in hundredths, so the delivered
            // dot carries the smoothed point in both forms.
            lastdot.x = Integer.parseInt(x);
            lastdot.fx = Integer.parseInt(addZero2(x_part_2));

            String[] y_parts = y_String.split("\\.");
            String y = y_parts[0];
            String y_part_2 = y_parts[1];
            if (y_part_2.length() > 2) {
                y_part_2 = y_part_2.substring(0, 2);
            }

            lastdot.y = Integer.parseInt(y);
            lastdot.fy = Integer.parseInt(addZero2(y_part_2));
            sendPointDot(lastdot, bIsOnline);
        } else if (lastdot.type == Dot.DotType.PEN_UP || lastdot.force == 2 || lastdot.force == 1 || lastdot.force == 0) {
            lastdot.ab_x = ab_x;
            lastdot.ab_y = ab_y;
            CountDot = 0;
            sendPointDot(lastdot, bIsOnline);
        }
    }


    /**
     * 点数据处理
     *
     * @param lastdot
     * @param bIsOnline
     */
    private void sendPointDot(Dot lastdot, boolean bIsOnline) {
        // Online dots go to onReceiveDot and offline ones to onReceiveOfflineStrokes. No other
        // delivery path exists in this class.
        BLELogUtil.i(TAG, "最终发送的数据 :" + lastdot.toString() + ",bIsOnline:" + bIsOnline);
        if (bIsOnline) {//线上
            penSignal.onReceiveDot(lastdot);
        } else {//离线
            penSignal.onReceiveOfflineStrokes(lastdot);
        }
    }
}
