/*
 * Drives the SDK's decoders directly, with no connection, and checks what reaches the pen
 * listener. A proxy listener records each callback as its name plus its arguments, and frame feeds
 * raw bytes to a PenCommandNotify. Timed results are released by advancing the main looper.
 * Stroke, force, angle and byte helpers are called on their own, and tearDown clears the static
 * state they share.
 */
package com.midera.tqlpencomm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.pen.AngleUtil;
import com.midera.tqlpencomm.pen.PenCommandNotify;
import com.midera.tqlpencomm.pen.PenData;
import com.midera.tqlpencomm.pen.PenUtils;
import com.midera.tqlpencomm.util.BLEByteUtil;
import com.midera.tqlpencomm.util.SplitUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;


/** The rules the SDK rests on: frame decoding, pen-up handling, force scaling, angle offsets, byte conversions. */
@RunWith(RobolectricTestRunner.class)
public class DecodingRulesTest {
    private final List<String> events = new ArrayList<>();
    private TQLPenSignal signal;
    private PenCommandNotify notify;

    @Before
    public void setUp() {
        // Each listener call becomes one string, such as onReceivePenBattery[50, true], so a whole
        // test can be checked with a single list comparison.
        signal = (TQLPenSignal) Proxy.newProxyInstance(TQLPenSignal.class.getClassLoader(),
                new Class<?>[]{TQLPenSignal.class}, (proxy, method, args) -> {
                    events.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
                    return null;
                });
        // The handler runs on the main looper, so anything the decoder posts with a delay fires
        // only when idleMillis advances that looper.
        notify = new PenCommandNotify(PenCommAgent.GetInstance(RuntimeEnvironment.getApplication()), new Handler(Looper.getMainLooper()));
        notify.setPenSignal(signal);
    }

    @After
    public void tearDown() {
        // Pen type and other PenUtils statics outlive a test, so they are reset here for the next
        // one.
        PenCommAgentTest.resetSdk();
    }

    private void frame(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The ints are cast to bytes so that frames can be written as 0xC8 rather than (byte)
            // 0xC8.
            frame[i] = (byte) bytes[i];
        }
        notify.penNotifyCommand(frame);
    }

    private static void idleMillis(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void batteryChargingIsOnlyOne() {
        // Only a third byte of 1 reports charging, and 2 reports false like 0. The signed byte
        // 0xC8 reaches the listener as -56.
        frame(0xA9, 2, 50, 1);
        frame(0xA9, 2, 50, 2);
        frame(0xA9, 2, 0xC8, 0);
        assertEquals(List.of("onReceivePenBattery[50, true]", "onReceivePenBattery[50, false]", "onReceivePenBattery[-56, false]"), events);
    }

    @Test
    public void elementCodeLayouts() {
        // type 9: two bits of byte 2 and bytes 3..8, shifted right by 4
        frame(0xE1, 0x07, 0x90, 0x10, 0x20, 0x30, 0x40, 0x0F, 0xF0);
        // OID3: byte 6 high nibble 4, bytes 10..13, all of byte 10 unsigned
        frame(0xE1, 0x0C, 0x00, 0, 0, 0, 0x40, 0, 0, 0, 0x85, 0x01, 0x02, 0x03);
        // OID2: byte 6 high nibble 0, bytes 12..13, unsigned
        frame(0xE1, 0x0C, 0x00, 0, 0, 0, 0x00, 0, 0, 0, 0, 0, 0x01, 0x7F);
        // The low byte 0x80 is read unsigned: 0x0180 gives 384, where a signed byte would give 256
        // - 128 = 128.
        frame(0xE1, 0x0C, 0x00, 0, 0, 0, 0x00, 0, 0, 0, 0, 0, 0x01, 0x80);
        // any other nibble reports nothing
        frame(0xE1, 0x0C, 0x00, 0, 0, 0, 0x20, 0, 0, 0, 0, 0, 0x01, 0x7F);
        // The fields split the value by bytes: 0x0102030400FF gives SA 1, SB 2, SC 3, SD 4 and
        // index 0x00FF = 255. Likewise 0x85010203 gives SC 133, SD 1 and index 0x0203 = 515.
        assertEquals(List.of("onReceiveElementCode[{index:255, SA:1, SB:2, SC:3, SD:4}, " + 0x102030400FFL + "]",
                "onReceiveElementCode[{index:515, SA:0, SB:0, SC:133, SD:1}, " + 0x85010203L + "]",
                "onReceiveElementCode[{index:383, SA:0, SB:0, SC:0, SD:0}, 383]",
                "onReceiveElementCode[{index:384, SA:0, SB:0, SC:0, SD:0}, 384]"), events);
    }

    @Test
    public void offlineListAndEndFrames() {
        // The count is little-endian: bytes 0xD2, 0x04 give 0x04D2 = 1230.
        frame(0xC1, 4, 0xD2, 0x04, 0, 0);
        assertEquals(List.of("onOfflineDataList[1230]"), events);
        events.clear();
        frame(0xC5, 1, 0);
        // The end of a download is reported only once 2000 ms have passed, not at 1999 ms. An end
        // byte of 0 reports success and an end byte of 3 reports failure.
        idleMillis(1999);
        assertTrue(events.isEmpty());
        idleMillis(1);
        assertEquals(List.of("onReceiveOfflineProgress[100]", "onFinishedOfflineDownload[true]"), events);
        events.clear();
        frame(0xC5, 1, 3);
        idleMillis(2000);
        assertEquals(List.of("onReceiveOfflineProgress[100]", "onFinishedOfflineDownload[false]"), events);
        events.clear();
        // a checksum end: finished after 1 s, with no progress
        frame(0xC5, 2, 0x34, 0x12);
        idleMillis(1000);
        assertEquals(List.of("onFinishedOfflineDownload[true]"), events);
    }

    private List<String> strokeDots(int penType) {
        // setPenDisTanceAndAngle changes static state, so the pen type chosen here also affects
        // the PenData built next.
        PenUtils.setPenDisTanceAndAngle(penType);
        PenData penData = new PenData(PenCommAgent.GetInstance(RuntimeEnvironment.getApplication()));
        penData.setPensignal(signal);
        events.clear();
        // base, down, two moves, three zero-force samples, then a forced sample with no new down
        for (String packet : new String[]{"FE01A000246400000320", "FE020078C80000000000", "FC0AA41004080078DC01",
                "FC0AA41008100078DC02", "FC0AA4100810007800 03", "FC0AA4100810007800 04", "FC0AA4100810007800 05",
                "FC0AA41008100078DC06"}) {
            // The spaces in some packets are only for reading and are removed before the hex is
            // parsed.
            penData.splitFiltration(BLEByteUtil.hexStringToByteArray(packet.replace(" ", "")), true);
        }
        // Each event is reduced to its counter and dot type, so the returned list shows every dot
        // that was reported.
        return events.stream().map(e -> e.replaceAll(".*Counter:(\\d+).*type:(\\w+).*", "$1 $2")).collect(Collectors.toList());
    }

    @Test
    public void penUpComesOnceAndLaterForTypesEightToEleven() {
        // With type 1 the pen-up arrives on the first zero-force sample, counter 3. In both cases
        // the later forced sample, which has no new pen-down, reports nothing.
        assertEquals(List.of("2 PEN_DOWN", "3 PEN_UP"), strokeDots(1));
        // their first two zero-force samples count as moves
        assertEquals(List.of("2 PEN_DOWN", "5 PEN_UP"), strokeDots(8));
    }

    @Test
    public void forceIsScaledPerSensitivity() {
        // These pairs show the scaling. Sensitivity 1 doubles the force and 0 quadruples it, both
        // capped at 1023, so 256 × 4 = 1024 becomes 1023. Sensitivity 4 quarters it, yet 3 still
        // gives 1 while 0 stays 0. Sensitivity 16 leaves it unchanged.
        assertEquals(600, PenUtils.outputForce(1, 300));
        assertEquals(1023, PenUtils.outputForce(1, 512));
        assertEquals(400, PenUtils.outputForce(0, 100));
        assertEquals(1023, PenUtils.outputForce(0, 256));
        assertEquals(25, PenUtils.outputForce(4, 100));
        assertEquals(1, PenUtils.outputForce(4, 3));
        assertEquals(0, PenUtils.outputForce(4, 0));
        assertEquals(1, PenUtils.outputForce(3, 1));
        assertEquals(300, PenUtils.outputForce(16, 300));
    }

    @Test
    public void angleOffsetsFollowPenType() {
        PenUtils.setPenDisTanceAndAngle(16);
        // For pen type 16, angle 0 gives only an X offset of -2.5 / 1.524, and angle 90 gives a Y
        // offset of the same size.
        assertEquals(-2.5 / 1.524, AngleUtil.AngleToOffsetX(0), 1e-9);
        assertEquals(0, AngleUtil.AngleToOffsetY(0), 1e-9);
        assertEquals(2.5 / 1.524, AngleUtil.AngleToOffsetY(90), 1e-9);
        PenUtils.setPenDisTanceAndAngle(3);
        // Pen type 3 uses 3.3641 · cos 17° / 1.524 instead. Angle 360 gives the same offset as 0.
        assertEquals(3.3641 * Math.cos(Math.toRadians(17)) / 1.524, AngleUtil.AngleToOffsetX(0), 1e-9);
        assertEquals(3.3641 * Math.cos(Math.toRadians(17)) / 1.524, AngleUtil.AngleToOffsetX(360), 1e-9);
        // The difference wraps around the circle: from 350 to 10 is 20, not 340.
        assertEquals(20, AngleUtil.AngleDifferent(350, 10));
        assertEquals(45, AngleUtil.PointsAngle(0, 0, 1, 1));
    }

    @Test
    public void byteConversions() {
        byte[] mac = {0x0A, (byte) 0xFF, 0, 1, 2, 3};
        // MAC bytes come out lower-case and colon-separated, while bytesToHexString is upper-case
        // with spaces and bytesToHexString2 has no separator.
        assertEquals("0a:ff:00:01:02:03", BLEByteUtil.MacBytesToHexString(mac, 6));
        assertEquals("0A FF", BLEByteUtil.bytesToHexString(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("0AFF", BLEByteUtil.bytesToHexString2(new byte[]{0x0A, (byte) 0xFF}));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, BLEByteUtil.hexStringToByteArray("0aFF"));
        // intToBytes2 is big-endian and bytesToInt reads little-endian, so the two tests use
        // reversed arrays.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, BLEByteUtil.intToBytes2(0x01020304));
        assertEquals(0x01020304, BLEByteUtil.bytesToInt(new byte[]{4, 3, 2, 1}));
        // The checksum adds the bytes unsigned: 255 + 1 = 256.
        assertEquals(256, BLEByteUtil.calCheckSum2(new byte[]{(byte) 0xFF, 1}));
        assertTrue(BLEByteUtil.isToneSmartPen(new byte[]{2, (byte) 0xFF, 0x31, 0x32, 0x33, 0x34}));
        assertFalse(BLEByteUtil.isToneSmartPen(new byte[]{2, (byte) 0xFF, 0x31, 0x32}));
    }

    @Test
    public void splitUtilReadsStrokePackets() {
        SplitUtil split = new SplitUtil();
        // The base packet yields no text; only the packets after it produce readings.
        assertEquals("", split.getText(BLEByteUtil.hexStringToByteArray("FE01A000246400000320")));
        assertEquals(" Counter=0, X=100.0, Y=200.0, Force=200, Angle=30",
                split.getText(BLEByteUtil.hexStringToByteArray("FE020078C80000000000")));
        assertEquals(" Counter=1, X=104.0, Y=202.0, Force=220, Angle=30",
                split.getText(BLEByteUtil.hexStringToByteArray("FC0AA41004080078DC01")));
        assertEquals(" Counter=2, X=96.0, Y=196.0, Force=220, Angle=30",
                split.getText(BLEByteUtil.hexStringToByteArray("FC0AA81008100078DC02")));
        // A zero-force sample keeps the last position, 96 and 196.
        assertEquals(" Counter=3, X=96.0, Y=196.0, Force=0, Angle=30",
                split.getText(BLEByteUtil.hexStringToByteArray("FC0AA8100810007800 03".replace(" ", ""))));
        // getData holds only the last sample: its counter, x, y and force.
        assertEquals(List.of(3f, 96f, 196f, 0f), split.getData());
    }
}
