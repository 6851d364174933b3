package com.velvalia.main;

import static com.velvalia.main.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.lorsatec.sdk.activity.helper.SettingHelper;
import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.luda.farmcam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import p2plink.SimCamera;
import p2plink.SimNetwork;

/**
 * The advanced settings of the Ov-series camera OVSC-000102-FARMB, opened as ActivitySetting opens
 * it after the admin login; the simulated camera answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityScSettingAdvancedTest {
    private static final String DID = "OVSC-000102-FARMB";

    private SimCamera cam;
    private byte[] ovSettings;
    private byte[] extend;
    private P2PDev device;
    private ActivityController<ActivityScSettingAdvanced> controller;

    @Before
    public void setUp() {
        // Spinners report a selection once, from their layout, as on a phone.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        cam = SimNetwork.get().find(DID);
        synchronized (cam) {
            ovSettings = cam.ovSettings.clone();
            extend = cam.extend.clone();
        }
        device = AppTestSupport.saveCamera("Gate", DID, "ov2024");
        ActivityMain.deviceList.clear();
        ActivityMain.deviceList.add(device);
    }

    @After
    public void tearDown() {
        device.stopConn(true);
        synchronized (cam) {
            System.arraycopy(ovSettings, 0, cam.ovSettings, 0, ovSettings.length);
            System.arraycopy(extend, 0, cam.extend, 0, extend.length);
        }
        ActivityMain.deviceList.clear();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Connects, logs in as admin (as ActivitySetting does) and opens the screen with its extra. */
    private ActivityScSettingAdvanced open() {
        if (!device.isConnected()) {
            device.startConn(0);
            waitUntil("the connection", () -> device.isConnected() && !device.getDeviceInfo().getModel().isEmpty());
        }
        AtomicBoolean login = new AtomicBoolean();
        IRecvIOCtrlListener l = (type, sender, data) -> login.compareAndSet(false, type == 48 && data[0] == 0);
        device.regRecvIOCtrlListener(l);
        new SettingHelper(device).sendAdminPassword(cam.adminPassword);
        waitUntil("the admin login", login::get);
        device.unregRecvIOCtrlListener(l);
        Intent intent = new Intent(AppTestSupport.phone(), ActivityScSettingAdvanced.class).putExtra("P2PDev_index", 0);
        controller = Robolectric.buildActivity(ActivityScSettingAdvanced.class, intent).setup();
        settle();
        return controller.get();
    }

    /** Waits until the screen's wait dialog for the current round has closed. */
    private static void settle() {
        waitUntil("the camera's reply", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return !(d instanceof LoadingDialog && d.isShowing()
                    && ((LoadingDialog) d).tipText.getText().toString().equals(
                            AppTestSupport.phone().getString(R.string.tips_waiting)));
        });
    }

    /** Closes the screen without the back path and opens it again. */
    private ActivityScSettingAdvanced reopen() {
        controller.pause().stop().destroy();
        return open();
    }

    /** A user's choice in a spinner: the touch, then the new position. */
    private static void choose(ActivityScSettingAdvanced a, int spinnerId, int position) {
        Spinner spinner = a.findViewById(spinnerId);
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        spinner.setSelection(position);
        settle();
    }

    private static int position(ActivityScSettingAdvanced a, int spinnerId) {
        return ((Spinner) a.findViewById(spinnerId)).getSelectedItemPosition();
    }

    private static View latestDialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void type(int id, String value) {
        ((EditText) latestDialogView(id)).setText(value);
    }

    private static void save() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private int ov(int offset) {
        synchronized (cam) {
            return cam.ovSettings[offset] & 0xFF;
        }
    }

    private static String text(ActivityScSettingAdvanced a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDeviceAndExtendedInformation() {
        ActivityScSettingAdvanced a = open();

        assertEquals("SC", text(a, R.id.txtDeviceType));
        assertEquals("CAM(1.2.3.4)", text(a, R.id.txtDeviceModel));
        assertEquals("MCU(1.0.0.2)", text(a, R.id.txtDeviceVersion));
        assertEquals("29800 MB", text(a, R.id.txtStorageTotalSize));
        assertEquals("18420 MB", text(a, R.id.txtStorageFreeSize));
        assertEquals("FarmNet", text(a, R.id.txtWiFiSSID));
        assertEquals("-52", text(a, R.id.txtRssi));
        assertEquals("2.0.1.0", text(a, R.id.txtHwVer));
        assertEquals("76", text(a, R.id.txtBatteryLevel));
        assertEquals(a.getString(R.string.txtModuleStatusJoin), text(a, R.id.txtModuleStatus));
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayout_pir_setting).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.linearLayout_relay_trigger).getVisibility());
    }

    @Test
    public void videoSettingsReachTheCameraAndShowAgain() {
        ActivityScSettingAdvanced a = open();
        assertEquals(3, position(a, R.id.spinBrightness));
        assertEquals(1, position(a, R.id.spinFramerate));

        choose(a, R.id.spinBrightness, 5);
        choose(a, R.id.spinResolution, 3);
        choose(a, R.id.spinFramerate, 2);
        choose(a, R.id.spinEnvironmentMode, 1);
        a.findViewById(R.id.btnSensorSetting).performClick();
        assertEquals("4", ((EditText) latestDialogView(R.id.editContrast)).getText().toString());
        type(R.id.editContrast, "6");
        type(R.id.editBrightnessNight, "200");
        save();

        assertEquals(215, ov(0));
        assertEquals(3, ov(6));
        assertEquals(30, ov(3));
        assertEquals(2, ov(5));
        synchronized (cam) {
            assertEquals(6, cam.extend[0]);
            assertEquals(200, cam.extend[4] & 0xFF);
        }
        a = reopen();
        assertEquals(5, position(a, R.id.spinBrightness));
        assertEquals(3, position(a, R.id.spinResolution));
        assertEquals(2, position(a, R.id.spinFramerate));
        assertEquals(1, position(a, R.id.spinEnvironmentMode));
        a.findViewById(R.id.btnSensorSetting).performClick();
        assertEquals("6", ((EditText) latestDialogView(R.id.editContrast)).getText().toString());
        assertEquals("200", ((EditText) latestDialogView(R.id.editBrightnessNight)).getText().toString());
    }

    @Test
    public void switchesAndTimeSyncReachTheCameraAndShowAgain() {
        synchronized (cam) {
            cam.clockOffsetMs = 3_600_000L;
        }
        ActivityScSettingAdvanced a = open();
        int[] switches = { R.id.switch_Notify_Enable, R.id.switch_PIR_Enable, R.id.switchNightMode,
                R.id.switchStatusLed, R.id.switch_device_remote_access, R.id.switch_sdcard_overwrite_Enable };
        int[] offsets = { 16, 17, 18, 19, 15, 13 };
        for (int i = 0; i < switches.length; i++) {
            boolean was = ((Switch) a.findViewById(switches[i])).isChecked();
            a.findViewById(switches[i]).performClick();
            settle();
            assertEquals(was ? 0 : 1, ov(offsets[i]));
        }
        a.findViewById(R.id.btnTimeSetup).performClick();
        settle();
        synchronized (cam) {
            assertTrue(Math.abs(cam.clockOffsetMs) < 60_000L);
        }

        a = reopen();
        for (int i = 0; i < switches.length; i++) {
            assertEquals(ov(offsets[i]) == 1, ((Switch) a.findViewById(switches[i])).isChecked());
        }
    }

    @Test
    public void longRecordingCycleNeedsConfirmation() {
        ActivityScSettingAdvanced a = open();
        assertEquals(1, position(a, R.id.spinRecCycle));
        choose(a, R.id.spinRecCycle, 0);
        assertEquals(5, ov(4));

        choose(a, R.id.spinRecCycle, 4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(0, position(a, R.id.spinRecCycle));
        assertEquals(5, ov(4));
        // Cancel reopens the list: the next pick counts as the user's.
        ((Spinner) a.findViewById(R.id.spinRecCycle)).setSelection(3);
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(30, ov(4));

        assertEquals(3, position(reopen(), R.id.spinRecCycle));
    }

    @Test
    public void triggerAndSystemDialogsSaveToTheCamera() {
        ActivityScSettingAdvanced a = open();
        a.findViewById(R.id.btnPirSetting).performClick();
        assertEquals(1, ((Spinner) latestDialogView(R.id.spinSensitivity)).getSelectedItemPosition());
        ((Spinner) latestDialogView(R.id.spinSensitivity)).setSelection(2);
        type(R.id.editDelayCaptureTime, "12");
        latestDialogView(R.id.switchPirPush).performClick();
        save();
        a.findViewById(R.id.btnWakeButtonSetting).performClick();
        type(R.id.editResetTime, "90");
        save();
        a.findViewById(R.id.btnSystemSetting).performClick();
        ((Spinner) latestDialogView(R.id.spinTimeFormat)).setSelection(0);
        latestDialogView(R.id.switchLowBatteryPush).performClick();
        save();

        synchronized (cam) {
            assertEquals(12, cam.extend[6 + 2]);
            assertEquals(3, cam.extend[6 + 5]);
            assertEquals(0x09, cam.extend[6 + 8]);
            assertEquals(90, cam.extend[26 + 3]);
            assertEquals(0x05, cam.extend[36]);
            assertEquals(0, cam.extend[37]);
        }
        a = reopen();
        a.findViewById(R.id.btnPirSetting).performClick();
        assertEquals(2, ((Spinner) latestDialogView(R.id.spinSensitivity)).getSelectedItemPosition());
        assertEquals("12", ((EditText) latestDialogView(R.id.editDelayCaptureTime)).getText().toString());
    }
}
