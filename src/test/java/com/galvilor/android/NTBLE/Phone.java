package com.galvilor.android.NTBLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: the phone's side that Android plays, launching the app and handing it results. */
class Phone {
    static final String MAC = "00:11:22:33:44:55";
    static final String NAME = "NTBLE-Lamp";

    static ActivityController<BluetoothControl> running;

    /** Bluetooth on and no network (so no update check); then the launcher activity. */
    static ActivityController<BluetoothControl> launch() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        return launch(null, null, null);
    }

    /** Bluetooth on; the launcher activity, its update pages pointed at main and backup on server when given. */
    static ActivityController<BluetoothControl> launch(UpdateServer server, String main, String backup) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        running = Robolectric.buildActivity(BluetoothControl.class).create();
        if (server != null) {
            running.get().URL_ADDRES = server.url(running.get().URL_ADDRES, main);
            running.get().URL_ADDRESBackup = server.url(running.get().URL_ADDRESBackup, backup);
        }
        running.start().resume().visible();
        idle(0);
        return running;
    }

    /** Closes the app as Android would, so that its service lets go of the lamp. */
    static void finish() {
        if (running != null && !running.get().isDestroyed()) running.pause().stop().destroy();
        running = null;
    }

    /** Runs the app's main looper for ms of app time. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits, bounded, for what other threads (the lamp, the reader, the update check) bring. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int tick = 0; tick < 100 && !done.getAsBoolean(); tick++) {
            for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
                Thread.sleep(5);
                idle(0);
            }
            if (!done.getAsBoolean()) idle(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The app asks for DeviceListActivity; hands it the pick of mac and name. */
    static void pick(BluetoothControl app, String mac, String name) {
        Intent asked = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), asked.getComponent().getClassName());
        shadowOf(app).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, mac).putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, name));
    }

    /** Launches offline, waits for the 1 s picker and connects to the lamp, up to its handshake answer. */
    static BluetoothControl connect(LampStandIn lamp) throws InterruptedException {
        BluetoothControl app = launch().get();
        idle(1000);
        pick(app, lamp.device.getAddress(), lamp.device.getName());
        SeekBar red = (SeekBar) app.findViewById(R.id.redseekBar);
        until(() -> lamp.last(37) != null && red.getProgress() == lamp.colour[0]);
        return app;
    }

    /** Opens 软件设置 and taps a row of Setuplist; a row that closes it hands its result back. */
    static Setuplist settings(BluetoothControl app, int row) {
        shadowOf(app).clickMenuItem(BluetoothControl.SOFTWARE_SETTING);
        Intent asked = shadowOf(app).getNextStartedActivityForResult().intent;
        Setuplist list = Robolectric.buildActivity(Setuplist.class, asked).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.setuplista);
        rows.performItemClick(rows.getChildAt(row), row, row);
        if (list.isFinishing()) shadowOf(app).receiveResult(asked, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle(0);
        return list;
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static String text(Object view, int id) {
        View v = view instanceof Activity ? ((Activity) view).findViewById(id) : view instanceof Dialog
                ? ((Dialog) view).findViewById(id) : ((View) view).findViewById(id);
        return ((TextView) v).getText().toString();
    }
}
