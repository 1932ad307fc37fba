/*
 * Holds pen-wide settings as mutable static fields, and maps a pen-type code to its tip geometry,
 * its display name and a scaled pressure value. setPenDisTanceAndAngle is the one method here that
 * writes the shared fields. It stores the type in mPenType and overwrites PENLEN_DISTANCE and
 * ANGLEOFFSET, so any code reading those fields sees the pen type that was set last. The other two
 * methods are lookups and conversions that read no shared state.
 */
package com.midera.tqlpencomm.pen;

import com.midera.tqlpencomm.Constants;

public class PenUtils {

    public static boolean isMcuUpgrade = false;
    /**
     * The starting PENLEN_DISTANCE and ANGLEOFFSET below are literal values, set apart from this
     * type code; they only follow the type once setPenDisTanceAndAngle runs.
     */
    public static int mPenType = Constants.PEN_YX201;
    public static double PENLEN_DISTANCE = 2.9431; // 笔尖和笔中心的距离
    public static int mPenSensitivity = 2; //笔出水墨感应
    public static int ANGLEOFFSET = 180; //偏移角度
    public static boolean is8ClockAlgorithm = true; //8钟算法开关
    public static double XDIST_PERUNIT = Constants.XDIST_PERUNIT;
    public static double YDIST_PERUNIT = Constants.YDIST_PERUNIT;
    public static boolean isReqOfflineData = false;//自动同步开关
    public static boolean is130GetPenAllStatus = false;//重连后获取笔所有当前状态开关
    /**
     * Nothing in this class writes these two components; setPenDisTanceAndAngle changes only the
     * combined distance.
     */
    public static double PENLEN_DISTANCEX = 0;//检测算法用笔尖和笔中心的距离X分量
    public static double PENLEN_DISTANCEY = 0;//检测算法用笔尖和笔中心的距离Y分量
    public static int penDotType = -1;//点类型

    /**
     * mPenType is stored before the switch, so it takes even an unlisted code. Types that have a
     * display name below but no case here, such as PEN_WB_101, PEN_PE14_M01 and PEN_PT14_WF101,
     * fall to the default branch and get 2.9431 and 180. The values hold until the next call.
     */
    public static void setPenDisTanceAndAngle(int penType) {
        mPenType = penType;
        switch (penType) {
            case Constants.PEN_T111:
            case Constants.PEN_T112:
                PENLEN_DISTANCE = Constants.PENLEN_DISTANCE_111;
                ANGLEOFFSET = Constants.ANGLEOFFSET_111;
                break;
            // TQ01 uses the same literal pair as the default branch.
            case Constants.PEN_TQ01:
                PENLEN_DISTANCE = 2.9431;
                ANGLEOFFSET = 180;
                break;
            case Constants.PEN_T101A:
                PENLEN_DISTANCE = Constants.PENLEN_DISTANCE_101A;
                ANGLEOFFSET = Constants.ANGLEOFFSET_101A;
                break;
            case Constants.PEN_T101:
                PENLEN_DISTANCE = Constants.PENLEN_DISTANCE_101;
                ANGLEOFFSET = Constants.ANGLEOFFSET_101;
                break;
            // All four 130-series models share one geometry: a 2.8 tip distance with a 180 offset.
            case Constants.PEN_130_T41A:
            case Constants.PEN_130_T31A:
            case Constants.PEN_130_T41:
            case Constants.PEN_130_T31:
                PENLEN_DISTANCE = 2.8;
                ANGLEOFFSET = 180;
                break;
            case Constants.PEN_YX201:
                PENLEN_DISTANCE = Constants.PENLEN_DISTANCE_201;
                ANGLEOFFSET = Constants.ANGLEOFFSET_201;
                break;
            default:
                PENLEN_DISTANCE = 2.9431;
                ANGLEOFFSET = 180;
                break;
        }
    }

    /**
     * Scales raw pressure per sensitivity level onto a 0..1023 range, e.g. level 1 force 300 gives
     * 600, level 0 force 100 gives 400; other levels pass force through unchanged.
     */
    public static int outputForce(int sensitivity, int force) {
        int maxForce;
        int result = force;
        switch (sensitivity) {
            // Forces above 511 saturate at 1023; for example, 600 would double to 1200 but gives
            // 1023.
            case 1:
                maxForce = 511;
                if (force <= maxForce)
                    result = 2 * force;
                else
                    result = 1023;
                break;
            // Levels 4 and 3 divide instead of multiply. Integer division would turn a small
            // nonzero force into 0, so it is raised to 1: at level 4, force 3 gives 1 and force 8
            // gives 2. A force of 0 stays 0, so zero and nonzero input stay distinct.
            case 4:
                if (force != 0) {
                    result = force / 4;
                    if (result == 0)
                        result = 1;
                }
                break;
            case 3:
                if (force != 0) {
                    result = force / 2;
                    if (result == 0)
                        result = 1;
                }
                break;
            // The threshold is 255 because 256 times 4 would be 1024, one past the top of the
            // range, so 256 and above give 1023.
            case 0:
                maxForce = 255;
                if (force <= maxForce)
                    result = 4 * force;
                else
                    result = 1023;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Returns the Constants name for each listed type and "Unknown" for any other code. This list
     * covers more types than the geometry switch above.
     */
    public static String getPenTypeString(int penType) {
        String penTypeName = "Unknown";
        switch (penType) {
            case Constants.PEN_YX201:
                penTypeName = Constants.NAME_YX201;
                break;
            case Constants.PEN_T111:
                penTypeName = Constants.NAME_T111;
                break;
            case Constants.PEN_T112:
                penTypeName = Constants.NAME_T112;
                break;
            case Constants.PEN_T101A:
                penTypeName = Constants.NAME_T101A;
                break;
            case Constants.PEN_TQ01:
                penTypeName = Constants.NAME_TQ01;
                break;
            case Constants.PEN_T101:
                penTypeName = Constants.NAME_T101;
                break;
            case Constants.PEN_WB_101:
                penTypeName = Constants.NAME_WB_101;
                break;
            case Constants.PEN_PE14_M01:
                penTypeName = Constants.NAME_PE14_M01;
                break;
            case Constants.PEN_PT14_WF101:
                penTypeName = Constants.NAME_PT14_WF101;
                break;
            case Constants.PEN_130_T41A:
                penTypeName = Constants.NAME_130_T41A;
                break;
            case Constants.PEN_130_T31A:
                penTypeName = Constants.NAME_130_T31A;
                break;
            case Constants.PEN_130_T41:
                penTypeName = Constants.NAME_130_T41;
                break;
            case Constants.PEN_130_T31:
                penTypeName = Constants.NAME_130_T31;
                break;
            default:
                break;
        }
        return penTypeName;
    }

}
