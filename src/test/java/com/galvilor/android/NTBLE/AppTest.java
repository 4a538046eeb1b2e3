package com.galvilor.android.NTBLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The app without a lamp: start, turning Bluetooth on, settings, background, about box and exit. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @After
    public void tearDown() {
        Phone.finish();
    }

    @Test
    public void startShowsTheMainScreen() {
        BluetoothControl app = Phone.launch().get();
        assertEquals("没有连接", Phone.text(app, R.id.title_right_text));
        assertEquals(R.drawable.disconnect, shadowOf(((android.widget.ImageView) app.findViewById(R.id.connetstate))
                .getDrawable()).getCreatedFromResId());
        for (int id : new int[] {R.id.redseekBar, R.id.greenseekBar, R.id.blueseekBar})
            assertEquals(255, ((SeekBar) app.findViewById(id)).getMax());
        for (int id : new int[] {R.id.menubuttom, R.id.button1, R.id.button_send, R.id.button2, R.id.button3,
                R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8})
            assertTrue(((Button) app.findViewById(id)).getText().length() > 0);

        Phone.finish();
        Phone.idle(2000);
        assertNull("the closed screen's timer still opens the picker", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void enableBleTurnsBluetoothOnOrTheAppLeaves() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothControl refused = Robolectric.buildActivity(BluetoothControl.class).setup().get();
        Intent asked = shadowOf(refused).getNextStartedActivityForResult().intent;
        assertEquals(EnableBle.class.getName(), asked.getComponent().getClassName());
        shadowOf(refused).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals(refused.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        BluetoothControl app = Robolectric.buildActivity(BluetoothControl.class).setup().get();
        asked = shadowOf(app).getNextStartedActivityForResult().intent;
        EnableBle enable = Robolectric.buildActivity(EnableBle.class, asked).setup().get();
        Phone.until(enable::isFinishing);
        assertTrue(adapter.isEnabled());
        assertEquals(Activity.RESULT_OK, shadowOf(enable).getResultCode());
        shadowOf(app).receiveResult(asked, Activity.RESULT_OK, shadowOf(enable).getResultIntent());
        ((SeekBar) app.findViewById(R.id.redseekBar)).setProgress(255);
        assertEquals("红光亮度：100%", Phone.text(app, R.id.title_redclass));
    }

    @Test
    public void settingsAreSavedAndReadAtTheNextStart() {
        Phone.prefs(BluetoothControl.PREFS_NAME).edit().putBoolean("ExitWithBLEOff", true).commit();
        BluetoothControl app = Phone.launch().get();
        Phone.settings(app, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox auto = (CheckBox) dialog.findViewById(R.id.CBox1);
        CheckBox exit = (CheckBox) dialog.findViewById(R.id.CBox2);
        CheckBox update = (CheckBox) dialog.findViewById(R.id.CBox4);
        assertFalse(auto.isChecked());
        assertTrue(exit.isChecked());
        assertTrue(update.isChecked());
        auto.setChecked(true);
        exit.setChecked(false);
        update.setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        assertTrue(Phone.prefs(BluetoothControl.PREFS_NAME).getBoolean("AutoConnect", false));

        Phone.finish();
        BluetoothControl.AutoConnectEN = false;
        BluetoothControl.ExitCloseBLE = true;
        BluetoothControl.IsUpdateCheck = true;
        Phone.launch();
        assertTrue(BluetoothControl.AutoConnectEN);
        assertFalse(BluetoothControl.ExitCloseBLE);
        assertFalse(BluetoothControl.IsUpdateCheck);
    }

    @Test
    public void pickedBackgroundIsShownAndKept() throws Exception {
        File picture = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "bg.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BluetoothControl app = Phone.launch().get();
        Phone.settings(app, 1);
        Intent asked = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, asked.getData());
        Uri picked = Uri.parse("content://picker/images/7");
        shadowOf(app.getContentResolver()).setCursor(picked, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1; }
            public String getString(int column) { return picture.getPath(); }
            public void close() { }
        });
        shadowOf(app).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picture.getPath(), Phone.prefs(BluetoothControl.PREFS_NAME).getString("BackGroundPathSet", null));
        assertTrue(app.findViewById(R.id.linearLayout1).getBackground() instanceof BitmapDrawable);

        Phone.finish();
        app = Phone.launch().get();
        assertTrue(app.findViewById(R.id.linearLayout1).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void aboutBoxShowsTheVersion() {
        Phone.settings(Phone.launch().get(), 3);
        assertTrue(Phone.text(ShadowAlertDialog.getLatestAlertDialog(), R.id.textView2).contains("版本:v4.0.4"));
    }

    @Test
    public void exitEndsTheProcessAndTurnsBluetoothOffWhenSet() {
        Phone.prefs(BluetoothControl.PREFS_NAME).edit().putBoolean("ExitWithBLEOff", true).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ActivityController<BluetoothControl> app = Phone.launch();
        app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出控制", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(adapter.isEnabled());

        ShadowProcess.clearKilledProcesses();
        Phone.finish();
        Phone.settings(Phone.launch().get(), 4);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(adapter.isEnabled());
    }
}
