/*
 * Robolectric tests that drive BtMcuActivity and SearchActivity against a StandInPen, which hooks
 * itself into the shadowed Bluetooth adapter and LE scanner. Every activity is started through
 * launch, so tearDown can take each one down before PenCommAgentTest.resetSdk runs. firmwareFile
 * writes a file in the header-plus-images layout that the screen parses, and chooseFile hands it
 * back as the result of the content chooser. idle moves the main looper's clock forward so that
 * replies the pen posts, and its delayed restart, actually run. upgrade runs the whole flow:
 * choose a file, connect, tap upgrade, check the image the pen kept and the dropped link, then
 * wait for the link to return.
 */
package com.quatetec.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.midera.tqlpencomm.PenCommAgentTest;
import com.midera.tqlpencomm.util.BLEByteUtil;
import com.quatetec.app.App;
import com.quatetec.oidbluetooth.Constants;
import com.quatetec.oidbluetooth.R;
import com.quatetec.oidbluetooth.SearchActivity;
import com.quatetec.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInPen;

/** The upgrade screen, with the StandInPen as the pen. */
@RunWith(RobolectricTestRunner.class)
public class BtMcuActivityTest {
    /**
     * Uses the same address as PenCommAgentTest, so the pen built in setUp is the device the
     * search list shows and the upgrade connects to.
     */
    private static final String MAC = PenCommAgentTest.MAC;
    /**
     * launch fills this list, and tearDown walks it so that each activity started in a test is
     * paused, stopped and destroyed.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private Application app;
    private StandInPen pen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only the Bluetooth permissions are granted here. Storage and location are left
        // ungranted, so the tests can watch the screens ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The StandInPen constructor turns the shadow adapter on, names the remote device,
        // intercepts its GATT connections and adds a scan result with RSSI -50.
        pen = new StandInPen(app, MAC, "TQL-111");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            // Takes the activity through pause, stop and destroy in lifecycle order, because
            // setup() left it resumed.
            controller.pause().stop().destroy();
        }
        PenCommAgentTest.resetSdk();
    }

    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() runs create, start, resume and makes the activity visible, so findViewById and
        // clicks work as soon as this returns.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private BtMcuActivity launchWithStorage() {
        // Presets the state that launchShowsScreenAndAsksForStorage reaches by hand: the
        // FIRST_SAVE flag written when the tip is agreed, plus granted storage.
        SPUtils.put(app, Constants.FIRST_SAVE, true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return launch(BtMcuActivity.class, new Intent(app, BtMcuActivity.class));
    }

    private static void idle(int seconds) {
        // idleFor runs every main-looper task that falls due within the given span. The pen posts
        // its replies to the main looper and posts its restart with a 500 ms delay, so these only
        // happen once the test idles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static byte[] md5(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    /**
     * Gives a repeatable pattern that differs by seed. With seed 1 the bytes are 1, 8, 15, and so
     * on. The cast wraps, so i = 37 gives 260, which becomes 4.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (seed + i * 7);
        }
        return bytes;
    }

    /** A firmware file: a 64-byte header with the BT and MCU versions, sizes and MD5s, then both images. */
    private File firmwareFile(byte[] bt, byte[] mcu) throws Exception {
        // Header layout: bytes 0-3 stay zero; then a 10-byte BT version, a 4-byte little-endian
        // size and a 16-byte MD5 end at 34; the MCU block does the same from 34 to 64. The images
        // follow, so bt 100 and mcu 44 give a 208-byte file.
        ByteBuffer file = ByteBuffer.allocate(64 + bt.length + mcu.length).order(ByteOrder.LITTLE_ENDIAN);
        file.position(4);
        file.put("BT_V1.09\0\0".getBytes()).putInt(bt.length).put(md5(bt));
        file.put("MCU_V1.3\0\0".getBytes()).putInt(mcu.length).put(md5(mcu));
        // Both header blocks already end at 64. Setting the position here keeps the images at
        // offset 64 even if the header contents change.
        file.position(64);
        file.put(bt).put(mcu);
        File path = new File(app.getFilesDir(), "firmware.bin");
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(file.array());
        }
        return path;
    }

    private void chooseFile(Activity activity, File file) {
        activity.findViewById(R.id.choseFile).performClick();
        // The click starts a chooser that wraps the real GET_CONTENT request in EXTRA_INTENT.
        // receiveResult then sends RESULT_OK with a file Uri back to the activity, as a picker
        // would.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void launchShowsScreenAndAsksForStorage() {
        // Uses plain launch, not launchWithStorage, so the first-run tip dialog and the storage
        // request both appear.
        BtMcuActivity activity = launch(BtMcuActivity.class, new Intent(app, BtMcuActivity.class));
        assertEquals("MCU和蓝牙升级", text(activity, R.id.tv_title));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals(app.getString(R.string.permissions_tips1), ((TextView) tip.findViewById(R.id.tv_title)).getText().toString());
        tip.findViewById(R.id.tv_confirm_agree).performClick();
        assertFalse(tip.isShowing());
        // Agreeing to the tip is what stores FIRST_SAVE; launchWithStorage presets the same value.
        assertEquals(true, SPUtils.get(app, Constants.FIRST_SAVE, false));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Pops whatever the agreement step started, so the later getNextStartedActivity sees only
        // the settings intent.
        shadowOf(activity).getNextStartedActivity();

        // an interrupted request answers nothing
        activity.onRequestPermissionsResult(10, new String[0], new int[0]);
        // With request code 10, a denied storage permission shows an alert whose positive button
        // opens this app's details page in Settings.
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(denied.isShowing());
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismissal and the start of the settings activity run on the main looper before
        // they are checked.
        idle(1);
        assertFalse(denied.isShowing());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.quatetec.oidbluetooth", settings.getDataString());
    }

    @Test
    public void chosenFileShowsSizesAndDigests() throws Exception {
        // Images of 100 and 44 bytes, so the screen must show those sizes and the MD5 of each
        // image in hex, formatted by BLEByteUtil.
        byte[] bt = bytes(100, 1), mcu = bytes(44, 3);
        File file = firmwareFile(bt, mcu);
        BtMcuActivity activity = launchWithStorage();
        chooseFile(activity, file);
        assertEquals(file.getPath(), text(activity, R.id.mctOtaText));
        assertEquals("100", text(activity, R.id.tv_bt_size));
        assertEquals(BLEByteUtil.bytesToHexString(md5(bt)), text(activity, R.id.tv_bt_md5));
        assertEquals("44", text(activity, R.id.tv_mcu_size));
        assertEquals(BLEByteUtil.bytesToHexString(md5(mcu)), text(activity, R.id.tv_mcu_md5));

        // Pausing stores the chosen path under pathMcuOta in the ota preferences. The activity is
        // resumed again before the back arrow is pressed.
        controllers.get(0).pause();
        assertEquals(file.getPath(), app.getSharedPreferences("ota", 0).getString("pathMcuOta", ""));
        controllers.get(0).resume();
        activity.findViewById(R.id.iv_left).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unusableFileIsRefused() throws Exception {
        File file = firmwareFile(bytes(100, 1), bytes(44, 3));
        byte[] whole = Files.readAllBytes(file.toPath());
        BtMcuActivity activity = launchWithStorage();
        // The whole file is 208 bytes. At 40 the header is cut off. At 120 the BT image is short
        // (it needs 164). At 200 the MCU image is 8 bytes short. Each must give the format-error
        // toast and leave the path empty.
        for (int length : new int[]{40, 120, 200}) {
            Files.write(file.toPath(), Arrays.copyOf(whole, length));
            chooseFile(activity, file);
            assertEquals("文件格式错误", ShadowToast.getTextOfLatestToast());
            assertEquals("", text(activity, R.id.mctOtaText));
        }
        // no MCU image to upgrade with
        chooseFile(activity, firmwareFile(bytes(100, 1), new byte[0]));
        // A header that gives the MCU size as 0 is refused the same way, so the path stays empty.
        // This case checks no toast.
        assertEquals("", text(activity, R.id.mctOtaText));
        // The Uri points at a file that was never written, so reading fails and a different toast
        // shows.
        chooseFile(activity, new File(app.getFilesDir(), "missing.bin"));
        assertEquals("文件读取失败", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.mctOtaText));
    }

    @Test
    public void upgradeRefusesMissingFile() throws Exception {
        File file = firmwareFile(bytes(100, 1), bytes(44, 3));
        BtMcuActivity activity = launchWithStorage();
        chooseFile(activity, file);
        // The file is removed after it was chosen and before the upgrade, so the check must happen
        // when the button is pressed.
        assertTrue(file.delete());
        // Connects with the pen's name and address without going through the search screen.
        // idle(1) lets the pen's posted connection go through.
        activity.deviceConnect("TQL-111", MAC);
        idle(1);
        activity.findViewById(R.id.mcuOtaUpgrade).performClick();
        idle(1);
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        // The pen sets its MCU image only when a transfer ends with a matching length and byte
        // sum, so null means no upgrade reached it.
        assertEquals(null, pen.getMcuImage());
    }

    @Test
    public void upgradeWithoutPenGoesToSearchAndConnects() {
        BtMcuActivity activity = launchWithStorage();
        // No pen is connected yet, so pressing upgrade shows a dialog whose connect button opens
        // SearchActivity.
        activity.findViewById(R.id.mcuOtaUpgrade).performClick();
        Dialog goConnect = ShadowDialog.getLatestDialog();
        assertTrue(goConnect.isShowing());
        goConnect.findViewById(R.id.connect).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());

        // SearchActivity asks for fine location before scanning (see the next test). Granting it
        // first lets the list fill as soon as the screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SearchActivity searchActivity = launch(SearchActivity.class, search);
        ListView list = searchActivity.findViewById(R.id.lv_devices);
        assertEquals(1, list.getAdapter().getCount());
        // Each list entry is the device name and address joined by a newline.
        assertEquals("TQL-111\n" + MAC, list.getAdapter().getItem(0));
        // Choosing the pen connects to it, closes the search screen and records the name in
        // App.mDeviceName.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(1);
        assertTrue(searchActivity.isFinishing());
        assertTrue(App.getInstance().isDeviceConnected());
        assertEquals("TQL-111", App.mDeviceName);
    }

    @Test
    public void searchAsksForLocationFirstAndListsEachPenOnce() {
        // the pen advertises again
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Adds a second scan result for the same device with RSSI -60, next to the -50 one the pen
        // added. The list must still hold one entry.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(MAC), null, -60, 1));
        SearchActivity searchActivity = launch(SearchActivity.class, new Intent(app, SearchActivity.class));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(searchActivity).getLastRequestedPermission().requestedPermissions[0]);
        ListView list = searchActivity.findViewById(R.id.lv_devices);
        // With location not yet granted, nothing is listed. Granting it through request code 20
        // starts the scan, and the list shows one entry.
        assertEquals(0, list.getAdapter().getCount());
        searchActivity.onRequestPermissionsResult(20, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, list.getAdapter().getCount());
    }

    private void upgrade(byte[] bt, byte[] mcu) throws Exception {
        File file = firmwareFile(bt, mcu);
        BtMcuActivity activity = launchWithStorage();
        chooseFile(activity, file);
        activity.deviceConnect("TQL-111", MAC);
        idle(1);
        activity.findViewById(R.id.mcuOtaUpgrade).performClick();
        // Two seconds covers the packet exchange with the pen. The pen keeps the image only if its
        // length and byte sum match the values from packet 0.
        idle(2);
        assertArrayEquals(mcu, pen.getMcuImage());
        // After a good image the pen drops every connection 500 ms later, so the link is already
        // down here.
        assertFalse(App.getInstance().isDeviceConnected());
        // Gives the screen 30 seconds of looper time to connect to the pen again.
        idle(30);
        assertTrue(App.getInstance().isDeviceConnected());
    }

    @Test
    public void mcuUpgradeThenBluetoothOta() throws Exception {
        byte[] bt = bytes(100, 1);
        upgrade(bt, bytes(44, 3));
        // After the reconnect, the BT image reaches the pen over the OTA characteristic. The pen
        // keeps only packets whose 2-byte little-endian index matches the count received so far.
        assertArrayEquals(bt, pen.getOtaImage());
        assertEquals("ota success\n", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog
                && ((ProgressDialog) dialog).getMax() == 100 && ((ProgressDialog) dialog).getProgress() == 100));
    }

    @Test
    public void penType2TakesItsOtaAtTheNextAddress() throws Exception {
        // With pen type 2, the OTA connect request must go to 12:34:56:78:9A:BD and never to MAC,
        // as the two toast checks require.
        pen.penType = 2;
        upgrade(bytes(100, 1), bytes(44, 3));
        assertTrue(ShadowToast.showedToast("send connect request to 12:34:56:78:9A:BD\n"));
        assertFalse(ShadowToast.showedToast("send connect request to " + MAC + "\n"));
    }
}
