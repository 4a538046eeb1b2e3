package com.galvilor.android.NTBLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Choosing a lamp, and renaming it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private LampStandIn lamp = new LampStandIn(Phone.MAC, Phone.NAME);

    @After
    public void tearDown() {
        Phone.finish();
        lamp.stopLamp();
    }

    private static DeviceListActivity openDeviceList(BluetoothControl app, int menuId) {
        if (menuId != 0) shadowOf(app).clickMenuItem(menuId);
        Intent asked = shadowOf(app).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DeviceListActivity.class, asked).setup().get();
    }

    private static String row(DeviceListActivity list, int id, int position) {
        return (String) ((ListView) list.findViewById(id)).getAdapter().getItem(position);
    }

    @Test
    public void pairedAndFoundLampsAreListedAndAPickConnects() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        LampStandIn.pair("AA:BB:CC:DD:EE:01", "Desk");
        Phone.prefs(BluetoothControl.NTBLERENAM).edit().putString(Phone.MAC, "客厅灯").commit();
        BluetoothControl app = Phone.launch().get();
        Phone.idle(1000);
        DeviceListActivity list = openDeviceList(app, 0);
        ListView rows = (ListView) list.findViewById(R.id.paired_devices);
        assertEquals(2, rows.getAdapter().getCount());
        Set<String> shown = new HashSet<String>();
        for (int i = 0; i < 2; i++) shown.add(row(list, R.id.paired_devices, i));
        assertTrue(shown.contains("客厅灯\n" + Phone.MAC));
        assertTrue(shown.contains("Desk\nAA:BB:CC:DD:EE:01"));

        list.findViewById(R.id.button_scan).performClick();
        assertTrue(adapter.isDiscovering());
        assertEquals(list.getString(R.string.scanning), list.getTitle().toString());
        BluetoothDevice found = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        shadowOf(found).setName("New lamp");
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Phone.idle(0);
        assertEquals("New lamp\nAA:BB:CC:DD:EE:02", row(list, R.id.new_devices, 0));
        assertEquals(list.getString(R.string.select_device), list.getTitle().toString());

        int lampRow = row(list, R.id.paired_devices, 0).endsWith(Phone.MAC) ? 0 : 1;
        rows.performItemClick(rows.getChildAt(lampRow), lampRow, lampRow);
        assertTrue(list.isFinishing());
        assertTrue(!adapter.isDiscovering());
        Intent picked = shadowOf(list).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(Phone.MAC, picked.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        assertEquals("客厅灯", picked.getStringExtra(DeviceListActivity.EXTRA_DEVICE_NAME));
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        Phone.until(() -> lamp.last(37) != null && "客厅灯".equals(Phone.text(app, R.id.title_right_text)));
    }

    private static AlertDialog rename(BluetoothControl app, String name) {
        shadowOf(app).clickMenuItem(BluetoothControl.CHANGE_MENU_ID);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) dialog.findViewById(R.id.inputnewname);
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        return dialog;
    }

    @Test
    public void renameSavesTheNameUnderTheMac() throws Exception {
        BluetoothControl app = Phone.connect(lamp);
        shadowOf(app).clickMenuItem(BluetoothControl.CHANGE_MENU_ID);
        assertEquals(Phone.NAME, Phone.text(ShadowAlertDialog.getLatestAlertDialog(), R.id.inputnewname));
        rename(app, "卧室灯");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("卧室灯", Phone.prefs(BluetoothControl.NTBLERENAM).getString(Phone.MAC, null));
        assertEquals("卧室灯\n" + Phone.MAC, row(openDeviceList(app, BluetoothControl.NOMAL_MENU_ID), R.id.paired_devices, 0));

        rename(app, "");
        assertEquals("未能完成更改", ShadowToast.getTextOfLatestToast());
        assertEquals("卧室灯", Phone.prefs(BluetoothControl.NTBLERENAM).getString(Phone.MAC, null));
    }
}
