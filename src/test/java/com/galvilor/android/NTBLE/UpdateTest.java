package com.galvilor.android.NTBLE;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check at start and from 检查更新, against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateTest {
    private UpdateServer newer;

    @After
    public void tearDown() {
        Phone.finish();
        newer.stop();
    }

    private static BluetoothControl launch(UpdateServer server, String main, String backup, boolean atStart) {
        Phone.prefs(BluetoothControl.PREFS_NAME).edit().putBoolean("IsAutoUpdate", atStart).commit();
        return Phone.launch(server, main, backup).get();
    }

    private static AlertDialog awaitDialog(AlertDialog before) throws InterruptedException {
        Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void awaitToast(String text) throws InterruptedException {
        Phone.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void updateCheckShowsNewVersionsAndSaysWhenThereIsNone() throws Exception {
        newer = new UpdateServer(null);
        BluetoothControl app = launch(newer, "UpdateMessage.html", "missing", true);
        AlertDialog update = awaitDialog(null);
        assertEquals("NTBLE", Phone.text(update, R.id.textView1));
        assertEquals("4.1.0", Phone.text(update, R.id.textView2));
        assertEquals("20261201", Phone.text(update, R.id.textView3));
        assertEquals("1.2MB", Phone.text(update, R.id.textView4));
        assertEquals("修复连接问题，新增定时功能", Phone.text(update, R.id.textView5));
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("https://127.0.0.1/NTBLE-4.1.0.apk"), download.getData());

        Phone.finish();
        launch(newer, "missing", "UpdateMessage.html", true);
        assertEquals("4.1.0", Phone.text(awaitDialog(update), R.id.textView2));

        Phone.finish();
        UpdateServer same = new UpdateServer("[App001][AppName]NTBLE[EndAppName][Version]4.0.4[EndVersion][Build]1[EndBuild]"
                + "[Size]1MB[EndSize][Tips]-[EndTips][DownloadURL]-[EndDownloadURL][EndApp001]");
        Phone.settings(launch(same, "UpdateMessage.html", "missing", false), 2);
        awaitToast("当前程序版本为最新");
        same.stop();

        Phone.finish();
        Phone.settings(launch(newer, "missing", "gone", false), 2);
        awaitToast("获取更新信息失败");
    }
}
