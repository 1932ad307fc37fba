/*
 * Scans for Bluetooth LE devices once fine location is granted and lists each one once, by name
 * and address, in the order found. devices and the adapter rows are filled together, so a tapped
 * row's position picks the matching device. The tap stops the scan, hands the name and address to
 * deviceConnect and closes the screen, and the scan is also stopped on destroy.
 */
package com.quatetec.oidbluetooth;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import com.quatetec.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Bluetooth pens in range; a tap connects to one.
 */
public class SearchActivity extends BaseActivity {

    /**
     * Matched in onRequestPermissionsResult to recognise this request's answer.
     */
    private static final int REQUEST_LOCATION = 20;

    /**
     * Kept in step with the adapter rows, so index i in one is row i in the other.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private BluetoothLeScanner scanner;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    public void initView() {
        ListView listView = findViewById(R.id.lv_devices);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                stopScan();
                BluetoothDevice device = devices.get(position);
                deviceConnect(device.getName(), device.getAddress());
                // Closing the screen does not end the connection, which lives on in the agent
                // singleton.
                finish();
            }
        });
    }

    @Override
    public void initData() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        } else {
            startScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If the permission is denied, no scan starts and the list stays empty.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
    }

    private void startScan() {
        scanner = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        scanner.startScan(scanCallback);
    }

    private void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            // Cleared so that the second call, from onDestroy after a tap, does nothing.
            scanner = null;
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // BluetoothDevice equality is by address, so repeated advertisements from one device
            // add no new row.
            if (!devices.contains(device)) {
                devices.add(device);
                // A device without a name shows "null" on its first line.
                adapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
    };

    @Override
    protected void onDestroy() {
        stopScan();
        super.onDestroy();
    }
}
