/*
 * Runs the SDK end to end through PenCommAgent against a StandInPen that answers over Bluetooth or
 * USB. A proxy listener records each callback as a string and keeps every PenStatus it receives.
 * Time-outs and delayed replies move forward only as the test idles the main looper, while USB
 * replies come from worker threads, so some tests also sleep. A default uncaught-exception handler
 * gathers what those threads throw, and resetSdk clears the singletons and PenUtils statics so
 * each test starts from a fresh SDK.
 */
package com.midera.tqlpencomm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.midera.tqlpencomm.bean.PenStatus;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.pen.PenCommand;
import com.midera.tqlpencomm.pen.PenUtils;
import com.midera.tqlpencomm.util.UsbController;
import com.quatetec.util.CRC16;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import standin.StandInPen;
import standin.StandInPen.Point;

/** The SDK through PenCommAgent, against the StandInPen. */
@RunWith(RobolectricTestRunner.class)
public class PenCommAgentTest {
    public static final String MAC = "12:34:56:78:9A:BC";
    /**
     * The list is synchronized because USB replies are added from the SDK's worker threads while
     * the test thread reads it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<PenStatus> statuses = new ArrayList<>();
    // what the SDK's worker threads throw: each would crash the app
    private final List<Throwable> threadErrors = Collections.synchronizedList(new ArrayList<>());
    private Thread.UncaughtExceptionHandler defaultHandler;
    private PenCommAgent agent;
    private PenCommand command;
    private StandInPen pen;

    /** Forgets the SDK's process-wide state, as a new process would: the next test's App makes its own. */
    public static void resetSdk() {
        // Clearing both singletons makes the next GetInstance and getInstance build new objects.
        // DecodingRulesTest calls this too.
        ReflectionHelpers.setStaticField(PenCommAgent.class, "instance", null);
        ReflectionHelpers.setStaticField(UsbController.class, "instance", null);
        PenUtils.isMcuUpgrade = false;
        PenUtils.isReqOfflineData = false;
        PenUtils.is130GetPenAllStatus = false;
        PenUtils.penDotType = -1;
        PenUtils.setPenDisTanceAndAngle(0x10);
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        agent = PenCommAgent.GetInstance(app);
        command = agent.getPenCommand();
        agent.setTQLPenSignalListener((TQLPenSignal) Proxy.newProxyInstance(TQLPenSignal.class.getClassLoader(),
                new Class<?>[]{TQLPenSignal.class}, (proxy, method, args) -> {
                    // A PenStatus argument is also kept as an object, so allStatusArrivesTogether
                    // can check its fields instead of its string form.
                    if (args != null && args[0] instanceof PenStatus) {
                        statuses.add((PenStatus) args[0]);
                    }
                    events.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
                    return null;
                }));
        pen = new StandInPen(app, MAC, "TQL-111");
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // This is installed after the agent is built, and tearDown restores the previous handler,
        // so later tests see none of these errors.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> threadErrors.add(e));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        resetSdk();
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void connect() {
        agent.connect(MAC);
        idle(1);
        // Clearing the events here leaves only what the test itself causes, without the
        // onConnected.
        events.clear();
    }

    private List<String> eventsStarting(String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void connectsAndDisconnects() {
        agent.connect(MAC);
        idle(1);
        assertEquals(List.of("onConnected"), events);
        assertEquals(MAC, agent.getCurMac());
        agent.disconnect(MAC);
        idle(1);
        assertEquals(List.of("onConnected", "onDisconnected"), events);
        assertEquals(null, agent.getCurMac());
        // Ten more seconds bring no further event after disconnecting.
        idle(10);
        assertEquals(2, events.size());
    }

    @Test
    public void connectToAbsentPenTimesOut() {
        agent.connect("00:11:22:33:44:55");
        // Nothing is reported for 9 s, then within the next 2 s code 96 and onConnectFailed
        // arrive, so the connect time-out falls between 9 and 11 s.
        idle(9);
        assertTrue(events.isEmpty());
        idle(2);
        assertEquals(List.of("onWriteCmdResult[96]", "onConnectFailed"), events);
    }

    @Test
    public void shutDownFrameDisconnects() {
        connect();
        command.ReqPenMac();
        idle(1);
        // The pen's shutdown frame alone produces onDisconnected, without any call to
        // agent.disconnect.
        pen.shutDown();
        idle(1);
        assertEquals(List.of("onReceivePenMac[12:34:56:78:9a:bc]", "onDisconnected"), events);
    }

    @Test
    public void readsAndWritesSettings() {
        connect();
        pen.battery = 57;
        pen.charging = true;
        command.ReqPenName();
        command.ReqPenBattery();
        command.WritePenName("Pen-2");
        command.WritePenBeep(false);
        idle(1);
        command.ReqPenName();
        command.ReqPenBeep();
        command.WritePenName("");
        // The empty name is answered with false within these 11 s, after the earlier replies and
        // in request order.
        idle(11);
        assertEquals(List.of("onReceivePenName[TQL-111]", "onReceivePenBattery[57, true]", "onPenNameSetupResponse[true]",
                "onPenBeepSetUpResponse[true]", "onReceivePenName[Pen-2]", "onReceivePenBeepModel[false]",
                "onPenNameSetupResponse[false]"), events);
    }

    @Test
    public void writesCarryTheirValues() {
        connect();
        command.WritePenAutoOffTime((short) 300);
        command.WriteCustomerID(513, 7);
        // 1,000,000 ms past 1262275200000 reaches the pen clock as 1000, a count in seconds, and
        // ReqPenTime reports the same 1000.
        command.WritePenTime(1262275200000L + 1000_000L);
        command.WritePenSensitivity((short) 4);
        idle(1);
        assertEquals(300, pen.autoOffTime);
        assertEquals(513, pen.customerId);
        assertEquals(7, pen.subCustomerId);
        assertEquals(1000, pen.clock);
        assertEquals(4, pen.sensitivity);
        command.ReqCustomerID();
        command.ReqPenTime();
        idle(1);
        assertEquals(List.of("onReceivePenCustomer[513 7]", "onReceivePenTime[1000]"),
                events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void unansweredRequestReportsItsTimeOutCode() {
        command.ReqPenName();
        command.ReqPenBattery();
        // Without a connection, each request reports its own code once it times out: 97 for the
        // name and 101 for the battery, in the order they were sent.
        idle(11);
        assertEquals(List.of("onWriteCmdResult[97]", "onWriteCmdResult[101]"), events);
    }

    @Test
    public void writeToMissingCharacteristicIsAnException() {
        connect();
        // Both writes fail, one for a characteristic the command service lacks and one for an
        // unknown MAC, and each reports one onException.
        agent.writeData(MAC, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_STROKE_WRITE_CHAR_UUID, new byte[]{1});
        agent.writeData("00:11:22:33:44:55", Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, new byte[]{1});
        assertEquals(2, eventsStarting("onException").size());
    }

    @Test
    public void allStatusArrivesTogether() {
        connect();
        pen.battery = 33;
        command.getPenAllStatus();
        idle(1);
        // getPenAllStatus yields a single PenStatus with every field filled, and it causes no
        // time-out codes.
        assertEquals(1, statuses.size());
        PenStatus status = statuses.get(0);
        assertEquals("TQL-111", status.mPenName);
        assertEquals("12:34:56:78:9a:bc", status.mPenMac);
        assertEquals(33, status.mPenBattery);
        assertEquals("TQL-111", status.mPenType);
        assertEquals(600, status.mPenThirdPressure);
        assertTrue(eventsStarting("onWriteCmdResult").isEmpty());
    }

    @Test
    public void liveStrokeGivesDotsInOrder() {
        connect();
        command.ReqPenDotType();
        pen.writeStroke(3, 21, new Point(100, 200, 300, 45), new Point(110, 205, 320, 45), new Point(120, 210, 340, 45));
        idle(1);
        List<String> dots = eventsStarting("onReceiveDot");
        // Three points give four dots: a pen-down, two moves, and a closing pen-up with force 0.
        assertEquals(4, dots.size());
        for (String dot : dots) {
            assertTrue(dot, dot.contains("BookID:3, PageID:21"));
        }
        assertTrue(dots.get(0).contains("type:PEN_DOWN"));
        assertTrue(dots.get(1).contains("type:PEN_MOVE"));
        assertTrue(dots.get(2).contains("type:PEN_MOVE"));
        assertTrue(dots.get(3).contains("force:0, type:PEN_UP"));
        // The second point, written as 110 and 205, is reported as x 111 and y 203.
        assertTrue(dots.get(1).contains("x:111, y:203"));
    }

    @Test
    public void dotType18StrokeIsMovingAverageOfFive() {
        connect();
        pen.dotType = 18;
        command.ReqPenDotType();
        idle(1);
        Point[] points = new Point[8];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point(100 + 3 * i, 200, 300, 45);
        }
        events.clear();
        pen.writeStroke(3, 21, points);
        idle(1);
        List<String> dots = eventsStarting("onReceiveDot");
        assertTrue(dots.size() >= 6);
        // the pen's counter numbers the points; the average starts again at each pen down
        int down = Integer.parseInt(dots.get(0).replaceAll(".*Counter:(\\d+).*", "$1"));
        for (String dot : dots.subList(1, dots.size() - 1)) {
            int counter = Integer.parseInt(dot.replaceAll(".*Counter:(\\d+).*", "$1"));
            // The window spans at most five counters and never reaches before the pen-down. With
            // pen-down at counter 0, counter 6 averages points 2 to 6: (106 + 109 + 112 + 115 +
            // 118) / 5 = 112.
            int first = Math.max(down, counter - 4);
            float mean = 0;
            for (int i = first; i <= counter; i++) {
                mean += points[i].x / (float) (counter - first + 1);
            }
            assertEquals(dot, mean, Float.parseFloat(dot.replaceAll(".*ab_x:([0-9.]+).*", "$1")), 0.01);
        }
    }

    @Test
    public void elementCodeIsSplit() {
        connect();
        // This is the same value decoded in DecodingRulesTest.elementCodeLayouts, so both paths
        // must split it alike.
        pen.touchCode(0x0102030400FFL);
        idle(1);
        assertEquals(List.of("onReceiveElementCode[{index:255, SA:1, SB:2, SC:3, SD:4}, " + 0x0102030400FFL + "]"), events);
    }

    @Test
    public void offlineNotesDownload() {
        connect();
        command.ReqPenDotType();
        command.WritePenSaveOfflineData(true);
        idle(1);
        pen.writeStroke(1, 3, new Point(50, 60, 200, 30), new Point(55, 62, 220, 30), new Point(60, 64, 240, 30));
        // With offline saving on, the stroke produces no live dots.
        assertTrue(eventsStarting("onReceiveDot").isEmpty());
        command.ReqPenOffLineDataList();
        idle(1);
        command.WritePenOffLineTransfer(true);
        // Four seconds is long enough for all packets to arrive and for the delayed end of the
        // download.
        idle(4);
        command.WriteDeleteOfflineData();
        idle(1);
        assertEquals(List.of("onReceivePenDotType[0]", "onOfflineDataList[50]", "onStartOfflineDownload[true]"), events.subList(0, 3));
        // Progress climbs 40, 80, 100 and then reports 100 a second time at the end of the
        // download.
        assertEquals(List.of("onReceiveOfflineProgress[40]", "onReceiveOfflineProgress[80]", "onReceiveOfflineProgress[100]",
                "onReceiveOfflineProgress[100]"), eventsStarting("onReceiveOfflineProgress"));
        List<String> strokes = eventsStarting("onReceiveOfflineStrokes");
        assertEquals(4, strokes.size());
        for (String stroke : strokes) {
            assertTrue(stroke, stroke.contains("BookID:1, PageID:3"));
        }
        assertTrue(strokes.get(0).contains("PEN_DOWN"));
        assertTrue(strokes.get(strokes.size() - 1).contains("force:0, type:PEN_UP"));
        assertEquals(List.of("onFinishedOfflineDownload[true]", "onPenDeleteOfflineDataResponse[true]"),
                events.subList(events.size() - 2, events.size()));
        // Deleting offline data empties the pen's store.
        assertEquals(0, pen.getOfflinePacketCount());
    }

    @Test
    public void offlineDownloadPausesAndContinues() {
        connect();
        command.WritePenSaveOfflineData(true);
        idle(1);
        pen.writeStroke(1, 3, new Point(50, 60, 200, 30), new Point(55, 62, 220, 30), new Point(60, 64, 240, 30));
        command.ReqPenOffLineDataList();
        command.WritePenOffLineTransfer(true);
        // The pause is sent right after the transfer starts, so at most part of the stroke arrives
        // before the continue, and no pen-up among it.
        command.WriteOfflineDataPauseOrContinue(false);
        idle(1);
        List<String> beforeContinue = eventsStarting("onReceiveOfflineStrokes");
        assertTrue(beforeContinue.isEmpty() || !beforeContinue.get(beforeContinue.size() - 1).contains("PEN_UP"));
        command.WriteOfflineDataPauseOrContinue(true);
        idle(4);
        assertEquals(List.of("onPenPauseOfflineDataTransferResponse[true]", "onPenContinueOfflineDataTransferResponse[true]"),
                eventsStarting("onPen"));
        List<String> strokes = eventsStarting("onReceiveOfflineStrokes");
        assertTrue(strokes.get(strokes.size() - 1).contains("PEN_UP"));
        assertEquals(List.of("onFinishedOfflineDownload[true]"), eventsStarting("onFinished"));
    }

    @Test
    public void usbPenAnswersInReports() throws InterruptedException {
        pen.attachUsb();
        idle(1);
        assertEquals(List.of("onConnected"), events);
        command.ReqPenName();
        // USB replies come from worker threads rather than the main looper, so the test sleeps for
        // up to 100 × 50 ms = 5 s, waiting for the reply.
        for (int i = 0; i < 100 && events.size() < 2; i++) {
            Thread.sleep(50);
        }
        pen.detachUsb();
        idle(1);
        assertEquals(List.of("onConnected", "onReceivePenName[TQL-111]", "onDisconnected"), events);
    }

    @Test
    public void usbWithoutAUsableDeviceCrashesNoThread() throws InterruptedException {
        command.writeDataToLinePen(new byte[]{Constants.CMD_READ_NAME, 0x00});
        command.startHeartBeat();
        // The write and the heartbeat run with no USB device attached, and the 2.5 s sleep gives
        // the heartbeat thread time to run.
        Thread.sleep(2500);
        // The only endpoint is an interrupt OUT endpoint, so the connection is reported and then
        // fails. The check that follows requires that no worker thread threw while this happened.
        pen.attachUsb(new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1));
        idle(1);
        Thread.sleep(200);
        assertEquals(List.of("onConnected", "onConnectFailed"), events);
        assertEquals(List.of(), threadErrors);
        pen.detachUsb();
    }

    @Test
    public void usbConnectedTwiceStopsAllItsThreadsAtDetach() throws InterruptedException {
        UsbController usb = UsbController.getInstance(RuntimeEnvironment.getApplication());
        pen.attachUsb();
        idle(1);
        // Connecting a second time while already connected must not leave threads running. The
        // poll waits up to 80 × 50 ms = 4 s for the pool to drain.
        usb.connectUsbDevice();
        pen.detachUsb();
        idle(1);
        ThreadPoolExecutor pool = ReflectionHelpers.getField(usb, "mThreadPool");
        for (int i = 0; i < 80 && pool.getActiveCount() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, pool.getActiveCount());
    }

    @Test
    public void usbConnectAfterCloseHearsThePermission() {
        Application app = RuntimeEnvironment.getApplication();
        UsbController usb = UsbController.getInstance(app);
        usb.close();
        pen.attachUsb();
        idle(1);
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice device = usbManager.getDeviceList().values().iterator().next();
        // With its permission revoked, the device must be granted permission again, so
        // connectUsbDevice reports nothing yet.
        shadowOf(usbManager).revokePermission(device, app.getPackageName());
        usb.connectUsbDevice();
        assertTrue(events.isEmpty());
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        // The controller must still receive this permission broadcast after close, because it is
        // what leads to onConnected.
        app.sendBroadcast(new Intent(UsbController.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle(1);
        assertEquals(List.of("onConnected"), events);
        usb.close();
    }

    private static byte[] mcuPacket(int header, int sequence, byte[] body, boolean goodCrc) {
        byte[] crc = new CRC16().calcCRC(body);
        ByteBuffer packet = ByteBuffer.allocate(body.length + 4).put((byte) header).put((byte) sequence).put(body);
        // The CRC covers only the body and comes high byte first. A bad packet inverts the high
        // CRC byte, and a packet is always the body length + 4.
        return packet.put((byte) (goodCrc ? crc[0] : ~crc[0])).put(crc[1]).array();
    }

    @Test
    public void mcuPacketsAreAcknowledged() {
        connect();
        PenUtils.isMcuUpgrade = true;
        List<Integer> replies = new ArrayList<>();
        agent.setStartMcuUpgrade(status -> replies.add(status));
        agent.setMCUUpgrade(order -> replies.add((int) order));
        agent.setReqEndOrderCmd(type -> replies.add(type));
        agent.reqPenMcuUpgrade();
        idle(1);
        byte[] image = {10, 20, 30, 40, 50};
        // The first packet carries the image sum and length: 10 + 20 + 30 + 40 + 50 = 150, and 5.
        agent.ReqOfflineDataMcu(mcuPacket(0xA1, 0, ByteBuffer.allocate(8).putInt(150).putInt(5).array(), true));
        idle(1);
        agent.ReqOfflineDataMcu(mcuPacket(0xA1, 1, image, false));
        idle(1);
        agent.ReqOfflineDataMcu(mcuPacket(0xA1, 2, image, true));
        idle(1);
        agent.ReqOfflineDataMcu(mcuPacket(0xA1, 1, image, true));
        idle(1);
        agent.ReqOfflineDataMcu(new byte[]{0x04});
        idle(1);
        // After the start status 0, the replies follow the packets in order: the header is
        // accepted (6), the bad CRC and the out-of-order sequence 2 each get 0x15, the good packet
        // 1 gets 6, and the end byte 0x04 gets 0x0A. The pen then disconnects.
        assertEquals(List.of(0, 6, 0x15, 0x15, 6, 0x0A), replies);
        assertArrayEquals(image, pen.getMcuImage());
        idle(1);
        assertEquals(List.of("onDisconnected"), events);
    }

    @Test
    public void mcuEndWithWrongChecksumFails() {
        connect();
        PenUtils.isMcuUpgrade = true;
        List<Integer> replies = new ArrayList<>();
        agent.setMCUUpgrade(order -> replies.add((int) order));
        agent.setReqEndOrderCmd(type -> replies.add(type));
        agent.reqPenMcuUpgrade();
        idle(1);
        // The header claims a sum of 151 while the bytes add up to 150, so the end byte is
        // answered with 0x18 after two replies of 6.
        agent.ReqOfflineDataMcu(mcuPacket(0xA1, 0, ByteBuffer.allocate(8).putInt(151).putInt(5).array(), true));
        agent.ReqOfflineDataMcu(mcuPacket(0xA1, 1, new byte[]{10, 20, 30, 40, 50}, true));
        agent.ReqOfflineDataMcu(new byte[]{0x04});
        idle(1);
        assertEquals(List.of(6, 6, 0x18), replies);
    }
}
