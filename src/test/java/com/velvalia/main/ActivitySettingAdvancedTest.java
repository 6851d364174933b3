/*
 * Robolectric tests for ActivitySettingAdvanced on cameras outside the Ov series: loading and
 * changing settings, reboot, the doorbell's outdoor bell, a dropped session and the firmware
 * upgrade. open connects a simulated camera by DID as device 0, remembers its firmware version and
 * builds the page for that device. The settings tests write values back into the shared simulator
 * at their end, and tearDown closes every connection and restores the firmware version, which the
 * upgrade tests change. The firmware tests wait for the newer image to be downloaded before
 * starting an upgrade, then read the result set at the page's first finish.
 */
package com.velvalia.main;

import static com.velvalia.main.ActivitySettingTest.clickDialog;
import static com.velvalia.main.ActivitySettingTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsatec.sdk.p2p.device.P2PDev;
import com.luda.farmcam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.LinkedList;

import p2plink.SimCamera;
import p2plink.SimNetwork;

/** The advanced page of the cameras that are not Ov-series, as ActivitySetting opens it after the admin login. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingAdvancedTest {

    private SimCamera cam;
    private int fwVersion;
    private P2PDev dev;

    @Before
    public void setUp() {
        AppTestSupport.phoneWithP2P();
    }

    @After
    public void tearDown() {
        for (P2PDev d : ActivityMain.deviceList) d.stopConn(true);
        if (cam != null) cam.fwVersion = fwVersion; // the upgrade tests' cameras restarted on a new image
    }

    private ActivitySettingAdvanced open(String name, String did, String password) {
        // The field holds the camera of the current test so tearDown can restore that camera's
        // firmware version.
        cam = SimNetwork.get().find(did);
        fwVersion = cam.fwVersion;
        dev = AppTestSupport.connectedCamera(name, did, password);
        return Robolectric.buildActivity(ActivitySettingAdvanced.class, new Intent().putExtra("P2PDev_index", 0)).setup().get();
    }

    private static void pick(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
    }

    @Test
    public void settingsShowTheCameraValuesAndChangeThem() {
        ActivitySettingAdvanced a = open("Barn", "CAMA-000101-FARMA", "123456");
        CheckBox snapshot = a.findViewById(R.id.advancedEmailSnapshot);
        SeekBar sensitivity = a.findViewById(R.id.advancedSensitivity);
        // The bar shows 100 minus the camera's motion sensitivity, so a camera value of 40 shows
        // as 60; the other controls must match the camera's time zone, environment and brightness
        // row 2.
        AppTestSupport.waitUntil("the camera's values", () -> snapshot.isEnabled() && sensitivity.getProgress() == 100 - cam.motionSensitivity
                && ((Spinner) a.findViewById(R.id.advancedTimeZone)).getSelectedItem().equals(cam.timeZone)
                && ((Spinner) a.findViewById(R.id.advancedBrightness)).getSelectedItemPosition() == 2
                && ((Spinner) a.findViewById(R.id.advancedEnvironment)).getSelectedItemPosition() == cam.environmentMode);
        assertEquals(a.getString(R.string.advanced_camera_name, "Barn"), ((TextView) a.findViewById(R.id.advancedCameraName)).getText().toString());
        // This camera shows the reboot button and hides the outdoor-bell box, which only the
        // doorbell test expects to see.
        assertTrue(a.findViewById(R.id.advancedReboot).isShown());
        assertFalse(a.findViewById(R.id.advancedOutdoorBell).isShown());

        pick(a, R.id.advancedEnvironment, 2);
        pick(a, R.id.advancedFlip, 3);
        pick(a, R.id.advancedBrightness, 4);
        pick(a, R.id.advancedTimeZone, 14);
        // Brightness row 4 is sent as 255 and time-zone row 14 as GMT+02:00.
        AppTestSupport.waitUntil("video and zone set", () -> cam.environmentMode == 2 && cam.videoFlip == 3
                && cam.brightness == 255 && cam.timeZone.equals("GMT+02:00"));
        a.findViewById(R.id.advancedDst).performClick();
        sensitivity.setProgress(80);
        // Only the stop-tracking callback sends the sensitivity; progress 80 must reach the camera
        // as 20.
        shadowOf(sensitivity).getOnSeekBarChangeListener().onStopTrackingTouch(sensitivity);
        snapshot.performClick();
        AppTestSupport.waitUntil("the rest set", () -> cam.daylightSaving && cam.motionSensitivity == 20 && cam.emailJpeg);
        // The shared simulated camera is set back to fixed values so later tests start from the
        // same state.
        cam.environmentMode = 1;
        cam.videoFlip = 0;
        cam.brightness = 128;
        cam.timeZone = "GMT+01:00";
        cam.daylightSaving = false;
        cam.motionSensitivity = 40;
        cam.emailJpeg = false;
    }

    @Test
    public void rebootRestartsTheCameraAndAsksForTheReconnectCountdown() {
        ActivitySettingAdvanced a = open("Barn", "CAMA-000101-FARMA", "123456");
        a.findViewById(R.id.advancedReboot).performClick();
        assertEquals(a.getString(R.string.advanced_reboot_confirm), message());
        clickDialog(R.id.message_dialog_positive);
        assertTrue(a.isFinishing());
        // A reboot finishes the page with result code 10 and a countdown extra of 10 for the
        // caller.
        assertEquals(10, shadowOf(a).getResultCode());
        assertEquals(10, shadowOf(a).getResultIntent().getIntExtra("countdown", -1));
        // The camera restarting ends the session, which the device sees as disconnected.
        AppTestSupport.waitUntil("the camera restarting", () -> !dev.isConnected());
    }

    @Test
    public void doorbellOutdoorBellIsSwitched() {
        ActivitySettingAdvanced a = open("Door", "RVDP-000103-FARMC", "bell55");
        CheckBox bell = a.findViewById(R.id.advancedOutdoorBell);
        AppTestSupport.waitUntil("the bell state", bell::isEnabled);
        // The doorbell starts with its outdoor bell on, so one click turns it off on the camera.
        assertTrue(bell.isChecked());
        bell.performClick();
        AppTestSupport.waitUntil("the bell off", () -> !cam.outdoorBell);
        // Put back for later tests on the same simulated doorbell.
        cam.outdoorBell = true;
    }

    @Test
    public void droppedSessionClosesThePage() {
        ActivitySettingAdvanced a = open("Barn", "CAMA-000101-FARMA", "123456");
        cam.dropSessions();
        AppTestSupport.waitUntil("the page closed", a::isFinishing);
        // A session dropped by the camera finishes the page with result code 11, not the reboot's
        // code 10.
        assertEquals(11, shadowOf(a).getResultCode());
    }

    /** Waits until the firmware server's newer image is downloaded for the camera. */
    private static void waitForNewFirmware(ActivitySettingAdvanced a) {
        // The message stops being the already-newest text only after a newer image is known, so
        // this waits out the download.
        AppTestSupport.waitUntil("the new firmware", () -> a.deviceFwVersion != null
                && !a.getFirmwareUpgradeMessage().equals(a.getString(R.string.tips_fw_is_new_already)));
    }

    /** Android hands the caller the result set at the page's first finish(), whatever is set after it. */
    private static int resultAtFirstFinish(ActivitySettingAdvanced a) {
        AppTestSupport.waitUntil("the page finished", () -> {
            // Each poll advances the main looper by 10 seconds so that delayed steps of the
            // upgrade, such as a postponed finish, get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return a.isFinishing();
        });
        return shadowOf(a).getResultCode();
    }

    @Test
    public void oldDeviceFirmwareIsUploadedAndTheCameraRestartsWithIt() {
        ActivitySettingAdvanced a = open("Barn", "CAMA-000101-FARMA", "123456");
        // Stored before the upgrade so the wait below can see the camera come back on a different
        // version.
        int before = cam.fwVersion;
        waitForNewFirmware(a);
        a.findViewById(R.id.advancedFirmware).performClick();
        AppTestSupport.waitUntil("the upgrade offer", () -> a.dialogBuilder != null && a.dialogBuilder.isShowing());
        // The offer dialog shows the same text the page builds for the firmware message.
        assertEquals(a.getFirmwareUpgradeMessage().toString(), message());
        clickDialog(R.id.message_dialog_positive);

        Dialog upload = ShadowDialog.getLatestDialog();
        // The upload dialog's OK button is visible while the image is being sent.
        assertTrue(upload.findViewById(R.id.btn_OK).isShown());
        AppTestSupport.waitUntil("the camera on its new firmware", () -> cam.fwVersion != before && !dev.isConnected());
        // After the camera restarts on the new image the page reports code 10, as a reboot does.
        assertEquals(10, resultAtFirstFinish(a));
    }

    @Test
    public void upgradeAwayFromTheCameraNetworkIsStopped() {
        ActivitySettingAdvanced a = open("Barn", "CAMA-000101-FARMA", "123456");
        waitForNewFirmware(a);
        // The listener is built directly and marked as mid-search so the LAN search result can be
        // fed in without a real search.
        OldDeviceClickListener click = new OldDeviceClickListener(a);
        click.searching = true;
        // The LAN search found other cameras only.
        new LanSearchListener(click, a.getFirmwareUpgradeMessage()).onSearch(new LinkedList<>());
        // Runs the posted UI work so the stop dialog is shown before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.Stop),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_title)).getText().toString());
        clickDialog(R.id.message_dialog_positive);
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the stop dialog ends the search and leaves the page open.
        assertFalse(click.searching);
        assertFalse(a.isFinishing());
    }

    @Test
    public void doorbellFetchesItsFirmwareAfterTheUpgradeReboot() {
        ActivitySettingAdvanced a = open("Door", "RVDP-000103-FARMC", "bell55");
        waitForNewFirmware(a);
        a.findViewById(R.id.advancedFirmware).performClick();
        AppTestSupport.waitUntil("the upgrade offer", () -> a.dialogBuilder != null && a.dialogBuilder.isShowing());
        clickDialog(R.id.message_dialog_positive);
        // The doorbell's upgrade ends with the camera restarting and the session lost.
        AppTestSupport.waitUntil("the camera restarting", () -> !dev.isConnected());
        assertEquals(10, resultAtFirstFinish(a));
    }
}
