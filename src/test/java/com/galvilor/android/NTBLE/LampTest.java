package com.galvilor.android.NTBLE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.format.Time;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TimePicker;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** The controls, timers and lamp info, with the stand-in lamp at the other end; and the receiver's rules. */
@RunWith(RobolectricTestRunner.class)
public class LampTest {
    private LampStandIn lamp = new LampStandIn(Phone.MAC, Phone.NAME);
    private BluetoothControl app;

    @After
    public void tearDown() {
        Phone.finish();
        lamp.stopLamp();
    }

    private int[] sliders() {
        int[] rgb = new int[3];
        int[] ids = {R.id.redseekBar, R.id.greenseekBar, R.id.blueseekBar};
        for (int i = 0; i < 3; i++) rgb[i] = ((SeekBar) app.findViewById(ids[i])).getProgress();
        return rgb;
    }

    private int drawableOf(int id) {
        return shadowOf(((ImageView) app.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        app.findViewById(id).performClick();
    }

    private static int seconds(int h, int m, int s) {
        return h * 3600 + m * 60 + s;
    }

    private static int secondsNow() {
        Time now = new Time();
        now.setToNow();
        return seconds(now.hour, now.minute, now.second);
    }

    @Test
    public void connectShowsTheLampAndTakesItsState() throws Exception {
        lamp.colour[0] = 10; lamp.colour[1] = 20; lamp.colour[2] = 30;
        lamp.offTimer[0] = 1; lamp.offTimer[1] = 22; lamp.offTimer[2] = 30;
        lamp.alarm = true;
        shadowOf(lamp.socket).blockConnect();
        app = Phone.launch().get();
        Phone.idle(1000);
        Phone.pick(app, Phone.MAC, Phone.NAME);
        Phone.idle(0);
        assertEquals(app.getString(R.string.title_connecting), Phone.text(app, R.id.title_right_text));
        assertEquals(R.drawable.connecting, drawableOf(R.id.connetstate));
        shadowOf(lamp.socket).unblockConnect();
        Phone.until(() -> Arrays.equals(sliders(), new int[] {10, 20, 30}));
        assertEquals(Phone.NAME, Phone.text(app, R.id.title_right_text));
        assertEquals(R.drawable.connected, drawableOf(R.id.connetstate));
        assertEquals(Phone.MAC, Phone.prefs(BluetoothControl.PREFS_NAME).getString("LaseDeviceMac", null));
        int[] hello = lamp.last(37);
        assertTrue(Math.abs(secondsNow() - seconds(hello[1], hello[2], hello[3])) <= 2);
        assertEquals("温度过高", Phone.text(app, R.id.alarmmessage));
        Phone.idle(50);
        assertEquals(0xFF0A141E, ((ColorDrawable) app.findViewById(R.id.colorcmbs).getBackground()).getColor());
        shadowOf(app).clickMenuItem(BluetoothControl.TIMEOFFSET_ID);
        assertEquals("已经设置过定时关灯，可以重新设置时间", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void autoConnectGoesToTheSavedLampWithoutThePicker() throws Exception {
        Phone.prefs(BluetoothControl.PREFS_NAME).edit().putBoolean("AutoConnect", true)
                .putString("LaseDeviceMac", Phone.MAC).commit();
        app = Phone.launch().get();
        Phone.idle(1000);
        Phone.until(() -> lamp.last(37) != null);
        assertEquals(null, shadowOf(app).getNextStartedActivityForResult());
    }

    @Test
    public void slidersSetTheLampColour() throws Exception {
        app = Phone.connect(lamp);
        ((SeekBar) app.findViewById(R.id.redseekBar)).setProgress(128);
        ((SeekBar) app.findViewById(R.id.greenseekBar)).setProgress(64);
        ((SeekBar) app.findViewById(R.id.blueseekBar)).setProgress(0);
        assertEquals("红光亮度：50%", Phone.text(app, R.id.title_redclass));
        assertEquals("绿光亮度：25%", Phone.text(app, R.id.title_greenclass));
        assertEquals("蓝光亮度：0%", Phone.text(app, R.id.title_blueclass));
        Phone.until(() -> Arrays.equals(lamp.colour, new int[] {128, 64, 0}));
        assertEquals(0xFF804000, ((ColorDrawable) app.findViewById(R.id.colorcmbs).getBackground()).getColor());

        int before = lamp.received.size();
        ((SeekBar) app.findViewById(R.id.redseekBar)).setProgress(0);
        ((SeekBar) app.findViewById(R.id.greenseekBar)).setProgress(0);
        Phone.until(() -> lamp.received.size() - before == 3);
        assertTrue(lamp.received.subList(before, before + 3).stream().allMatch(f -> f[0] == 2 && f[1] + f[2] + f[3] == 0));
    }

    @Test
    public void withoutALampTheControlsSayNotConnected() {
        app = Phone.launch().get();
        Phone.idle(100);
        ((SeekBar) app.findViewById(R.id.redseekBar)).setProgress(100);
        Phone.idle(50);
        assertEquals("你还没有连接你的灯", ShadowToast.getTextOfLatestToast());
        click(R.id.button1);
        Phone.idle(100);
        assertEquals("灯具未连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void powerAndBrightnessButtonsReachTheLamp() throws Exception {
        app = Phone.connect(lamp);
        click(R.id.button6);
        Phone.until(() -> !lamp.power);
        click(R.id.button8);
        Phone.until(() -> lamp.brightness == 6);
        click(R.id.button7);
        click(R.id.button7);
        Phone.until(() -> lamp.brightness == 4);
    }

    @Test
    public void presetsAndMemoryAreSentUntilTheLampAnswers() throws Exception {
        app = Phone.connect(lamp);
        click(R.id.button1);
        Phone.until(() -> Arrays.equals(sliders(), new int[] {223, 189, 216}));
        assertArrayEquals(new int[] {223, 189, 216}, lamp.colour);
        click(R.id.button_send);
        Phone.until(() -> Arrays.equals(sliders(), new int[] {255, 189, 0}));
        click(R.id.button5);
        Phone.until(() -> "颜色保存成功".equals(ShadowToast.getTextOfLatestToast()));
        click(R.id.button2);
        Phone.until(() -> Arrays.equals(sliders(), new int[] {255, 255, 255}));
        click(R.id.button4);
        Phone.until(() -> Arrays.equals(sliders(), new int[] {255, 189, 0}));
        assertArrayEquals(new int[] {255, 189, 0}, lamp.colour);
        click(R.id.button3);
        Phone.until(() -> "开启魔幻模式".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(lamp.magic);

        lamp.answers = false;
        int before = lamp.received.size();
        click(R.id.button1);
        Phone.idle(600);
        assertEquals("灯具没响应，设置无效", ShadowToast.getTextOfLatestToast());
        Phone.until(() -> lamp.received.size() - before == 5);
        Phone.idle(500);
        assertEquals(5, lamp.received.size() - before);
    }

    private AlertDialog timerDialog(int menuId) {
        shadowOf(app).clickMenuItem(menuId);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Phone.idle(0);
    }

    @Test
    public void timersAreSetKeptAndCancelled() throws Exception {
        app = Phone.connect(lamp);
        AlertDialog off = timerDialog(BluetoothControl.TIMEOFFSET_ID);
        assertEquals("尚未进行定时关灯设置", shadowOf(off).getMessage());
        TimePicker picker = (TimePicker) off.findViewById(R.id.timePicker1);
        picker.setCurrentHour(22);
        picker.setCurrentMinute(30);
        press(off, DialogInterface.BUTTON_POSITIVE);
        Phone.until(() -> "定时关灯已启动".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(new int[] {1, 22, 30}, lamp.offTimer);

        AlertDialog on = timerDialog(BluetoothControl.TIMEONSET_ID);
        picker = (TimePicker) on.findViewById(R.id.timePicker1);
        picker.setCurrentHour(7);
        picker.setCurrentMinute(5);
        press(on, DialogInterface.BUTTON_POSITIVE);
        Phone.until(() -> "定时开灯已启动".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(new int[] {1, 7, 5}, lamp.onTimer);

        off = timerDialog(BluetoothControl.TIMEOFFSET_ID);
        assertEquals("已经设置过定时关灯，可以重新设置时间", shadowOf(off).getMessage());
        picker = (TimePicker) off.findViewById(R.id.timePicker1);
        assertEquals(22, (int) picker.getCurrentHour());
        assertEquals(30, (int) picker.getCurrentMinute());
        int before = lamp.received.size();
        press(off, DialogInterface.BUTTON_NEUTRAL);
        Phone.idle(500);
        assertEquals(before, lamp.received.size());

        press(timerDialog(BluetoothControl.TIMEOFFSET_ID), DialogInterface.BUTTON_NEGATIVE);
        Phone.until(() -> "定时关灯已取消".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, lamp.offTimer[0]);
        press(timerDialog(BluetoothControl.TIMEONSET_ID), DialogInterface.BUTTON_NEGATIVE);
        Phone.until(() -> "定时开灯已取消".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, lamp.onTimer[0]);
        assertEquals("尚未进行定时开灯设置", shadowOf(timerDialog(BluetoothControl.TIMEONSET_ID)).getMessage());
    }

    @Test
    public void lampInfoShowsNameClockTimersAndTemperature() throws Exception {
        lamp.temp = 150;
        lamp.onTimer[0] = 1; lamp.onTimer[1] = 6; lamp.onTimer[2] = 45;
        app = Phone.connect(lamp);
        shadowOf(app).clickMenuItem(BluetoothControl.LIGHT_MESSAGE);
        Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("灯具信息", shadowOf(info).getTitle());
        assertEquals(Phone.NAME, Phone.text(info, R.id.textView6));
        assertEquals(lamp.clock[0] + ":" + lamp.clock[1], Phone.text(info, R.id.textView7));
        assertEquals("6:45", Phone.text(info, R.id.textView8));
        assertEquals("未开启", Phone.text(info, R.id.textView9));
        assertEquals("33℃/90℃", Phone.text(info, R.id.textView10));
    }

    @Test
    public void framesTheLampSendsByItselfAreShownAndAnswered() throws Exception {
        app = Phone.connect(lamp);
        lamp.heat(240);
        Phone.until(() -> "温度过高".equals(Phone.text(app, R.id.alarmmessage)));
        lamp.heat(100);
        Phone.until(() -> "".equals(Phone.text(app, R.id.alarmmessage)));
        lamp.changeColourAtLamp(1, 2, 3);
        Phone.until(() -> Arrays.equals(sliders(), new int[] {1, 2, 3}) && lamp.last(49) != null);
    }

    @Test
    public void failedOrLostConnectionOffersToReconnect() throws Exception {
        shadowOf(lamp.socket).setConnectException(new IOException("no lamp"));
        lamp.socket.close();
        app = Phone.launch().get();
        Phone.idle(1000);
        Phone.pick(app, Phone.MAC, Phone.NAME);
        Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("连接超时", shadowOf(timeout).getTitle());
        assertEquals("没有连接", Phone.text(app, R.id.title_right_text));
        press(timeout, DialogInterface.BUTTON_NEUTRAL);
        Phone.pick(app, Phone.MAC, Phone.NAME);
        Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != timeout);

        lamp.stopLamp();
        ShadowBluetoothDevice.reset();
        lamp = new LampStandIn(Phone.MAC, Phone.NAME);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        press(again, DialogInterface.BUTTON_POSITIVE);
        Phone.until(() -> lamp.last(37) != null && Phone.NAME.equals(Phone.text(app, R.id.title_right_text)));

        lamp.stopLamp();
        Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != again);
        AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("连接超时", shadowOf(lost).getTitle());
        assertEquals("没有连接", Phone.text(app, R.id.title_right_text));
        press(lost, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(lost.isShowing());
        assertEquals(null, shadowOf(app).getNextStartedActivityForResult());
    }

    private boolean lampItemsShown() {
        Menu menu = new PopupMenu(app, app.findViewById(R.id.menubuttom)).getMenu();
        app.onCreateOptionsMenu(menu);
        app.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(BluetoothControl.NOMAL_MENU_ID).isVisible());
        assertTrue(menu.findItem(BluetoothControl.SOFTWARE_SETTING).isVisible());
        boolean shown = menu.findItem(BluetoothControl.CHANGE_MENU_ID).isVisible();
        for (int id : new int[] {BluetoothControl.TIMEOFFSET_ID, BluetoothControl.TIMEONSET_ID, BluetoothControl.LIGHT_MESSAGE})
            assertEquals(shown, menu.findItem(id).isVisible());
        return shown;
    }

    @Test
    public void lampMenuItemsShowOnlyWhileConnected() throws Exception {
        app = Phone.launch().get();
        assertFalse(lampItemsShown());
        Phone.finish();
        app = Phone.connect(lamp);
        assertTrue(lampItemsShown());
    }

    @Test
    public void clockIsSyncedEveryMinuteWhileIdle() throws Exception {
        app = Phone.connect(lamp);
        Phone.idle(60000);
        Phone.until(() -> lamp.last(11) != null);
        int[] sync = lamp.last(11);
        assertTrue(Math.abs(secondsNow() - seconds(sync[1], sync[2], sync[3])) <= 2);
    }

    @Test
    public void receiverFindsFramesByLeaderAndLength() throws Exception {
        app = Phone.connect(lamp);
        byte[] split = LampStandIn.frame(49, 11, 12, 13);
        lamp.sendRaw(Arrays.copyOf(split, 5));
        Phone.until(() -> BluetoothControlService.Leader_Pointer == 5);
        lamp.sendRaw(Arrays.copyOfRange(split, 5, split.length));
        Phone.until(() -> Arrays.equals(sliders(), new int[] {11, 12, 13}));

        lamp.sendRaw(LampStandIn.frame(49, 'E', 'N', 'T'));
        Phone.until(() -> Arrays.equals(sliders(), new int[] {'E', 'N', 'T'}));

        byte[] noisy = LampStandIn.frame(49, 21, 22, 23);
        byte[] noise = {'x', 'N', 'x', 'E', 'N'};
        byte[] both = Arrays.copyOf(noise, noise.length + noisy.length);
        System.arraycopy(noisy, 0, both, noise.length, noisy.length);
        lamp.sendRaw(both);
        Phone.until(() -> Arrays.equals(sliders(), new int[] {21, 22, 23}));

        lamp.sendRaw(Arrays.copyOf(LampStandIn.frame(49, 31, 32, 33), 5));
        Phone.until(() -> BluetoothControlService.Leader_Pointer == 5);
        Phone.idle(500);
        assertTrue(BluetoothControlService.Sync);
        lamp.sendRaw(LampStandIn.frame(49, 41, 42, 43));
        Phone.until(() -> Arrays.equals(sliders(), new int[] {41, 42, 43}));
    }
}
