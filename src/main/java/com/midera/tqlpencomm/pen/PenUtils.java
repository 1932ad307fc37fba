package com.midera.tqlpencomm.pen;

/**
 * Process-wide mutable settings shared by every caller; nothing here synchronizes them, so updates
 * from different threads can race.
 */
public class PenUtils {

    public static boolean isMcuUpgrade = false;
    public static int mPenType = 0x10;
    public static double PENLEN_DISTANCE = 2.9431; // 笔尖和笔中心的距离
    public static int mPenSensitivity = 2; //笔出水墨感应
    public static int ANGLEOFFSET = 180; //偏移角度
    public static boolean is8ClockAlgorithm = true; //8钟算法开关
    public static double XDIST_PERUNIT = 1.524;
    public static double YDIST_PERUNIT = 1.524;
    public static boolean isReqOfflineData = false;//自动同步开关
    public static boolean is130GetPenAllStatus = false;//重连后获取笔所有当前状态开关
    public static double PENLEN_DISTANCEX = 0;//检测算法用笔尖和笔中心的距离X分量
    public static double PENLEN_DISTANCEY = 0;//检测算法用笔尖和笔中心的距离Y分量
    public static int penDotType = -1;//点类型

    /**
     * Stores penType and sets tip distance and angle offset together; unlisted types fall back to
     * 2.9431 and 180, and 1, 2 and 4 get those same values.
     */
    public static void setPenDisTanceAndAngle(int penType) {
        mPenType = penType;
        switch (penType) {
            case 1:
            case 2:
                PENLEN_DISTANCE = 2.9431;
                ANGLEOFFSET = 180;
                break;
            case 4:
                PENLEN_DISTANCE = 2.9431;
                ANGLEOFFSET = 180;
                break;
            case 3:
                PENLEN_DISTANCE = 3.3641;
                ANGLEOFFSET = 17;
                break;
            case 0:
                PENLEN_DISTANCE = 3.3641;
                ANGLEOFFSET = 17;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                PENLEN_DISTANCE = 2.8;
                ANGLEOFFSET = 180;
                break;
            case 16:
                PENLEN_DISTANCE = 2.5;
                ANGLEOFFSET = 180;
                break;
            default:
                PENLEN_DISTANCE = 2.9431;
                ANGLEOFFSET = 180;
                break;
        }
    }

    /**
     * Scales raw pressure per pen type onto a 0..1023 range, e.g. type 1 force 300 gives 600, type
     * 0 force 100 gives 400; other types pass force through unchanged.
     */
    public static int outputForce(int penType, int force) {
        int maxForce;
        int result = force;
        switch (penType) {
            case 1:
                maxForce = 511;
                // Values above 511 are clamped, since 2 * 512 would exceed 1023.
                if (force <= maxForce)
                    result = 2 * force;
                else
                    result = 1023;
                break;
            case 4:
                // Zero stays zero so a lifted pen is still reported as no pressure.
                if (force != 0) {
                    result = force / 4;
                    // A small nonzero force such as 3 would divide to 0; forcing 1 keeps a
                    // touching pen from reading as lifted.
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
     * Returns "Unknown" for any code not listed, including 16's neighbours and negatives.
     */
    public static String getPenTypeString(int foubPenType) {
        String penTypeName = "Unknown";
        switch (foubPenType) {
            case 16:
                penTypeName = "YX-201";
                break;
            case 1:
                penTypeName = "TQL-111";
                break;
            case 2:
                penTypeName = "TQL-112";
                break;
            case 3:
                penTypeName = "TQL-101A";
                break;
            case 4:
                penTypeName = "TQL-Q01";
                break;
            case 0:
                penTypeName = "TQL-101";
                break;
            case 6:
                penTypeName = "WB-101";
                break;
            case 5:
                penTypeName = "PE14-M01";
                break;
            case 7:
                penTypeName = "PT14-WF101";
                break;
            case 8:
                penTypeName = "130-T41A";
                break;
            case 9:
                penTypeName = "130-T31A";
                break;
            case 10:
                penTypeName = "130-T41";
                break;
            case 11:
                penTypeName = "130-T31";
                break;
            default:
                break;
        }
        return penTypeName;
    }

}
