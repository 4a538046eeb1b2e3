package com.galvilor.android.NTBLE;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the phone's part under Robolectric, the app's host here, through the tests'
 * Phone. It turns Bluetooth on, pairs the stand-in lamp, serves the stand-in update page and points
 * the app's update fields at it, builds the launcher activity BluetoothControl through its
 * lifecycle, runs its main looper for 2 s of app time and prints what the screen shows.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Start {
    @Test
    public void start() throws Exception {
        LampStandIn lamp = new LampStandIn(Phone.MAC, Phone.NAME);
        UpdateServer server = new UpdateServer(null);
        BluetoothControl app = Phone.launch(server, "UpdateMessage.html", "UpdateMessage.html").get();
        for (int tick = 0; tick < 40; tick++) {
            Phone.idle(50);
            Thread.sleep(20);
        }

        System.out.println("title: " + text(app.findViewById(R.id.title_right_text)));
        for (int id : new int[] {R.id.title_redclass, R.id.title_greenclass, R.id.title_blueclass})
            System.out.println("slider: " + text(app.findViewById(id)));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " " + text(shadowOf(dialog).getView()));
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("next activity: " + (next == null ? "none" : next.getComponent().getShortClassName()));
        Phone.finish();
        lamp.stopLamp();
        server.stop();
    }

    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(text(((ViewGroup) view).getChildAt(i))).append(' ');
        return all.toString().trim();
    }
}
