/*
 * Drives the advanced settings screen against simulated cameras from SimNetwork, checking that
 * each change reaches the camera's settings bytes and comes back when the screen is reopened.
 * setUp picks the default camera and snapshots its state; tearDown stops the connection and writes
 * the snapshot back. Each test goes through open(), which connects, logs in as admin and builds
 * the screen, and most use settle(), which advances the main looper until the wait notice is gone.
 * Helpers find the newest working dialog, or an AlertDialog by its message, among the dialogs
 * Robolectric has recorded as shown.
 */
package com.velvalia.main;

import static com.velvalia.main.ActivitySettingTest.text;
import static com.velvalia.main.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.lorsatec.sdk.activity.helper.SettingHelper;
import com.lorsatec.sdk.cloud.web.JswOmgWebController;
import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.luda.farmcam.R;
import com.sensorcam.wizard.AdvGuideStorageActivity;
import com.sensorcam.wizard.CloudSettingWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import p2plink.SimCamera;
import p2plink.SimNetwork;

/**
 * The advanced settings of the Ov-series camera OVSC-000102-FARMB and the Ov-series doorbells,
 * opened as ActivitySetting opens them after the admin login; the simulated camera answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityScSettingAdvancedTest {
    private static final String DID = "OVSC-000102-FARMB";

    /**
     * The simulated camera for the DID in use; tests set and inspect its fields directly.
     */
    private SimCamera cam;
    /** The camera's state before the test: passwords and Wi-Fi, firmware and free space, settings. */
    private String[] texts;
    /**
     * Firmware version at index 0 and free space at index 1.
     */
    private int[] numbers;
    /**
     * Copies of the two settings arrays; tearDown copies them back into the live arrays rather
     * than replacing them.
     */
    private byte[] ovSettings;
    private byte[] extend;
    /**
     * The saved device the screen reaches through index 0 of ActivityMain.deviceList.
     */
    private P2PDev device;
    /**
     * Kept so reopen() and the silent-camera test can take the latest screen through pause, stop
     * and destroy.
     */
    private ActivityController<ActivityScSettingAdvanced> controller;

    @Before
    public void setUp() {
        // Spinners report a selection once, from their layout, as on a phone.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        use(DID);
    }

    /** The camera of the test, saved in the app as the first of its list. */
    private void use(String did) {
        // The snapshot is taken under the camera's lock so the values are read together; the
        // arrays are cloned because tests write into the live ones.
        cam = SimNetwork.get().find(did);
        synchronized (cam) {
            texts = new String[] { cam.password, cam.adminPassword, cam.wifiSsid, cam.wifiPassword };
            numbers = new int[] { cam.fwVersion, cam.sdFreeMb };
            ovSettings = cam.ovSettings.clone();
            extend = cam.extend.clone();
        }
        // The device is saved with the camera's current view password, and the list is cleared
        // first so it is the only entry, at index 0.
        device = AppTestSupport.saveCamera(cam.name, did, cam.password);
        ActivityMain.deviceList.clear();
        ActivityMain.deviceList.add(device);
    }

    @After
    public void tearDown() {
        // The connection is stopped before the snapshot is written back; doorChimeBusy goes to
        // false whatever the test set.
        device.stopConn(true);
        synchronized (cam) {
            cam.password = texts[0];
            cam.adminPassword = texts[1];
            cam.wifiSsid = texts[2];
            cam.wifiPassword = texts[3];
            cam.fwVersion = numbers[0];
            cam.sdFreeMb = numbers[1];
            System.arraycopy(ovSettings, 0, cam.ovSettings, 0, ovSettings.length);
            System.arraycopy(extend, 0, cam.extend, 0, extend.length);
            cam.doorChimeBusy = false;
        }
        ActivityMain.deviceList.clear();
        // Cleared so the spinner setting does not carry over to other test classes in the same
        // JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Connects, logs in as admin (as ActivitySetting does) and opens the screen with its extra. */
    private ActivityScSettingAdvanced open() {
        // A connection left up by an earlier open() is reused; a new one counts as ready only once
        // the device info has a nonempty model.
        if (!device.isConnected()) {
            device.startConn(0);
            waitUntil("the connection", () -> device.isConnected() && !device.getDeviceInfo().getModel().isEmpty());
        }
        AtomicBoolean login = new AtomicBoolean();
        // compareAndSet from false lets the first matching reply turn the flag on, and nothing
        // later turns it off; a reply that does not match leaves it false.
        IRecvIOCtrlListener l = (type, sender, data) -> login.compareAndSet(false, type == 48 && data[0] == 0);
        // Registered before the password is sent so the reply cannot arrive unheard, and removed
        // afterwards so later replies do not reach it.
        device.regRecvIOCtrlListener(l);
        new SettingHelper(device).sendAdminPassword(cam.adminPassword);
        waitUntil("the admin login", login::get);
        device.unregRecvIOCtrlListener(l);
        // Index 0 is where use() put the device.
        Intent intent = new Intent(AppTestSupport.phone(), ActivityScSettingAdvanced.class).putExtra("P2PDev_index", 0);
        controller = Robolectric.buildActivity(ActivityScSettingAdvanced.class, intent).setup();
        // setup() runs create, start and resume; settle() then lets the first round of replies
        // fill the screen.
        settle();
        return controller.get();
    }

    /** The screen's notices with this text so far (showing ones only if asked). */
    private static int notices(int resId, boolean showing) {
        // With showing false, dismissed notices count too, so a caller can compare totals before
        // and after an action, as the password test does with tips_save7.
        String text = RuntimeEnvironment.getApplication().getString(resId);
        int count = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof LoadingDialog && (d.isShowing() || !showing) && ((LoadingDialog) d).tipText != null
                    && ((LoadingDialog) d).tipText.getText().toString().equals(text)) {
                count++;
            }
        }
        return count;
    }

    /** Waits until the screen's wait dialog for the current round has closed; its short delays pass. */
    private static void settle() {
        waitUntil("the camera's reply", () -> {
            // Each poll advances the main looper's clock by 10 ms and runs what is due, so delays
            // the screen posted elapse while the reply is awaited.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return notices(R.string.tips_waiting, true) == 0;
        });
    }

    /** The dialog the user works in: the newest showing one that is not a notice. */
    private static Dialog dialog() {
        // Later entries replace earlier ones, so the last showing dialog that is not a notice
        // wins; the result is null when none is showing.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            found = d.isShowing() && !(d instanceof LoadingDialog) ? d : found;
        }
        return found;
    }

    /** Closes the screen without the back path and opens it again. */
    private ActivityScSettingAdvanced reopen() {
        // Destroying without the back button skips what leaving sends to the camera; open() then
        // reconnects only if the connection dropped, and logs in again.
        controller.pause().stop().destroy();
        return open();
    }

    /** A user's choice in a spinner: the touch, then the new position. */
    private static void choose(ActivityScSettingAdvanced a, int spinnerId, int position) {
        Spinner spinner = a.findViewById(spinnerId);
        // An ACTION_UP at (0, 0) with zero times comes before setSelection, so the screen sees a
        // touch ahead of the change; settle() then waits for the camera's answer.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        spinner.setSelection(position);
        settle();
    }

    private static int position(ActivityScSettingAdvanced a, int spinnerId) {
        return ((Spinner) a.findViewById(spinnerId)).getSelectedItemPosition();
    }

    private static View dialogView(int id) {
        return dialog().findViewById(id);
    }

    private static void type(int id, String value) {
        ((EditText) dialogView(id)).setText(value);
    }

    /** Fills the password dialog the button opens and confirms it. */
    private static void changePassword(ActivityScSettingAdvanced a, int buttonId, String oldPassword, String newPassword,
            String confirmation) {
        // No settle here: callers wait for the outcome themselves, since some entries are refused
        // on the phone and others by the camera.
        a.findViewById(buttonId).performClick();
        type(R.id.edtOldPassword, oldPassword);
        type(R.id.edtNewPassword, newPassword);
        type(R.id.edtConfirmPassword, confirmation);
        dialogView(R.id.message_dialog_positive).performClick();
    }

    private static void save() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private int ov(int offset) {
        synchronized (cam) {
            // Java bytes are signed, and masking gives 0 to 255, so a stored byte of -41 reads as
            // 215.
            return cam.ovSettings[offset] & 0xFF;
        }
    }

    @Test
    public void showsDeviceAndExtendedInformation() {
        ActivityScSettingAdvanced a = open();

        // The expected strings are the simulated camera's values as the screen formats them; a
        // tips_save7 count of 0 shows that opening alone saved nothing.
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
        assertEquals(0, notices(R.string.tips_save7, false));
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayout_pir_setting).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.linearLayout_relay_trigger).getVisibility());
    }

    @Test
    public void videoSettingsReachTheCameraAndShowAgain() {
        ActivityScSettingAdvanced a = open();
        // The starting positions come from the camera's stored bytes, so these checks also cover
        // the load.
        assertEquals(3, position(a, R.id.spinBrightness));
        assertEquals(1, position(a, R.id.spinFramerate));

        choose(a, R.id.spinBrightness, 5);
        choose(a, R.id.spinResolution, 3);
        choose(a, R.id.spinFramerate, 2);
        choose(a, R.id.spinEnvironmentMode, 1);
        a.findViewById(R.id.btnSensorSetting).performClick();
        // The contrast field shows the camera's 4 before 6 is typed over it.
        assertEquals("4", ((EditText) dialogView(R.id.editContrast)).getText().toString());
        type(R.id.editContrast, "6");
        type(R.id.editBrightnessNight, "200");
        save();

        // Reading the camera's bytes directly checks what was sent, independently of the screen.
        assertEquals(215, ov(0));
        assertEquals(3, ov(6));
        assertEquals(30, ov(3));
        assertEquals(2, ov(5));
        synchronized (cam) {
            assertEquals(6, cam.extend[0]);
            assertEquals(200, cam.extend[4] & 0xFF);
        }
        // A fresh screen loads from the camera, so matching positions prove the round trip rather
        // than state kept in the old activity.
        a = reopen();
        assertEquals(5, position(a, R.id.spinBrightness));
        assertEquals(3, position(a, R.id.spinResolution));
        assertEquals(2, position(a, R.id.spinFramerate));
        assertEquals(1, position(a, R.id.spinEnvironmentMode));
        a.findViewById(R.id.btnSensorSetting).performClick();
        assertEquals("6", ((EditText) dialogView(R.id.editContrast)).getText().toString());
        assertEquals("200", ((EditText) dialogView(R.id.editBrightnessNight)).getText().toString());
    }

    @Test
    public void switchesAndTimeSyncReachTheCameraAndShowAgain() {
        synchronized (cam) {
            // An offset of 3,600,000 ms, one hour, on the camera clock, so the later check for
            // under 60,000 ms shows the time sync was applied.
            cam.clockOffsetMs = 3_600_000L;
        }
        ActivityScSettingAdvanced a = open();
        int[] switches = { R.id.switch_Notify_Enable, R.id.switch_PIR_Enable, R.id.switchNightMode,
                R.id.switchStatusLed, R.id.switch_device_remote_access, R.id.switch_sdcard_overwrite_Enable };
        // offsets[i] is the settings byte for switches[i]; the two arrays must stay in the same
        // order.
        int[] offsets = { 16, 17, 18, 19, 15, 13 };
        for (int i = 0; i < switches.length; i++) {
            boolean was = ((Switch) a.findViewById(switches[i])).isChecked();
            a.findViewById(switches[i]).performClick();
            settle();
            // A switch that was on leaves 0 in its byte, and one that was off leaves 1.
            assertEquals(was ? 0 : 1, ov(offsets[i]));
        }
        a.findViewById(R.id.btnTimeSetup).performClick();
        settle();
        synchronized (cam) {
            assertTrue(Math.abs(cam.clockOffsetMs) < 60_000L);
        }

        a = reopen();
        for (int i = 0; i < switches.length; i++) {
            // Each switch must again match its byte as read from the camera.
            assertEquals(ov(offsets[i]) == 1, ((Switch) a.findViewById(switches[i])).isChecked());
        }
    }

    @Test
    public void longRecordingCycleNeedsConfirmation() {
        ActivityScSettingAdvanced a = open();
        // Position 0 is stored at once as 5, with no reminder.
        assertEquals(1, position(a, R.id.spinRecCycle));
        choose(a, R.id.spinRecCycle, 0);
        assertEquals(5, ov(4));

        // Position 4 brings the reminder; Cancel puts the spinner back to 0 and the byte stays 5.
        choose(a, R.id.spinRecCycle, 4);
        click(shown(R.string.dialog_rec_cycle_remind), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, position(a, R.id.spinRecCycle));
        assertEquals(5, ov(4));
        // Cancel reopens the list: the next pick counts as the user's.
        ((Spinner) a.findViewById(R.id.spinRecCycle)).setSelection(3);
        click(shown(R.string.dialog_rec_cycle_remind), DialogInterface.BUTTON_POSITIVE);
        settle();
        // After the confirmation, position 3 is stored as 30, and a reopened screen shows position
        // 3.
        assertEquals(30, ov(4));

        assertEquals(3, position(reopen(), R.id.spinRecCycle));
    }

    @Test
    public void triggerAndSystemDialogsSaveToTheCamera() {
        ActivityScSettingAdvanced a = open();
        a.findViewById(R.id.btnPirSetting).performClick();
        // Sensitivity starts at position 1, from the camera.
        assertEquals(1, ((Spinner) dialogView(R.id.spinSensitivity)).getSelectedItemPosition());
        ((Spinner) dialogView(R.id.spinSensitivity)).setSelection(2);
        type(R.id.editDelayCaptureTime, "12");
        dialogView(R.id.switchPirPush).performClick();
        save();
        a.findViewById(R.id.btnWakeButtonSetting).performClick();
        type(R.id.editResetTime, "90");
        save();
        a.findViewById(R.id.btnSystemSetting).performClick();
        ((Spinner) dialogView(R.id.spinTimeFormat)).setSelection(0);
        dialogView(R.id.switchLowBatteryPush).performClick();
        save();

        synchronized (cam) {
            // Indices are block start plus field: 6 + 2 = 8 holds the typed delay 12, and 26 + 3 =
            // 29 below holds the reset time 90.
            assertEquals(12, cam.extend[6 + 2]);
            assertEquals(3, cam.extend[6 + 5]);
            assertEquals(0x09, cam.extend[6 + 8]);
            assertEquals(90, cam.extend[26 + 3]);
            assertEquals(0x05, cam.extend[36]);
            assertEquals(0, cam.extend[37]);
        }
        a = reopen();
        a.findViewById(R.id.btnPirSetting).performClick();
        assertEquals(2, ((Spinner) dialogView(R.id.spinSensitivity)).getSelectedItemPosition());
        assertEquals("12", ((EditText) dialogView(R.id.editDelayCaptureTime)).getText().toString());
        // Each dialog is dismissed unsaved before the next button opens its own.
        dialog().dismiss();
        a.findViewById(R.id.btnWakeButtonSetting).performClick();
        assertEquals("90", ((EditText) dialogView(R.id.editResetTime)).getText().toString());
        dialog().dismiss();
        a.findViewById(R.id.btnSystemSetting).performClick();
        assertEquals(0, ((Spinner) dialogView(R.id.spinTimeFormat)).getSelectedItemPosition());
        assertFalse(((Switch) dialogView(R.id.switchLowBatteryPush)).isChecked());
    }

    @Test
    public void passwordsChangeOnTheCameraAndInTheDatabase() {
        ActivityScSettingAdvanced a = open();
        changePassword(a, R.id.btnModifyPasswd, "ov2024", "gate99", "gate99");
        // The device's view password changes only after the camera accepts, hence the wait; the
        // database row then holds it, encoded, in column 5.
        waitUntil("the new view password", () -> "gate99".equals(device.getView_pwd()));
        assertEquals("gate99", cam.password);
        DatabaseHelper db = new DatabaseHelper(a);
        try (Cursor cursor = db.loadSpecificDivice(DID)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("gate99", DatabaseHelper.decodeString(cursor.getString(5)));
        }
        db.close();

        // Counting shown and dismissed saved notices before the admin change lets the wait below
        // see one more appear.
        int saved = notices(R.string.tips_save7, false);
        changePassword(a, R.id.btnAdminPasswd, "admin2", "boss22", "boss22");
        waitUntil("the new admin password", () -> "boss22".equals(cam.adminPassword));
        waitUntil("the saved notice", () -> notices(R.string.tips_save7, false) > saved);
    }

    @Test
    public void cloudButtonOpensTheLoginPageOrTheStorageGuide() {
        ActivityScSettingAdvanced a = open();
        JswOmgWebController web = JswOmgWebController.getWebController(a, a.getString(R.string.config_cloud_server_domain));
        // The branch follows the shared cloud login state: without a login, the button opens the
        // web login page for this DID and the test then logs in; either way, the next click opens
        // the storage guide.
        if (!web.isLogined()) {
            a.findViewById(R.id.btnCloudSetting).performClick();
            // getNextStartedActivity removes the intent it returns, so the later check sees only
            // the second click's start.
            Intent page = shadowOf(a).getNextStartedActivity();
            assertEquals(CloudSettingWeb.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getStringExtra("loadUrl").endsWith("did=" + DID));
            web.login();
            waitUntil("the cloud login", web::isLogined);
        }
        a.findViewById(R.id.btnCloudSetting).performClick();
        assertEquals(AdvGuideStorageActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static String message(Dialog dialog) {
        // Reads an AlertDialog's message view; callers check first that the view exists.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The showing dialog with this message (a device-info reply may put a notice above it). */
    private static AlertDialog shown(int resId) {
        String text = RuntimeEnvironment.getApplication().getString(resId);
        // An array so the lambda can set it; if several showing dialogs match, the last one listed
        // is kept.
        AlertDialog[] found = new AlertDialog[1];
        waitUntil(text, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(android.R.id.message) != null && message(d).equals(text)) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs the work the button posted, such as opening the next dialog, before the
        // caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firmwareIsCheckedDownloadedAndUpgradedWithTenMegabytesFree() {
        synchronized (cam) {
            // With only 5 MB free, the install attempt below ends in the no-SD-card notice;
            // raising free space to 18420 MB later lets the upgrade through.
            cam.sdFreeMb = 5;
        }
        ActivityScSettingAdvanced a = open();
        Button update = a.findViewById(R.id.btnFirmwareUpdate);
        assertEquals(a.getString(R.string.sc_check), update.getText().toString());

        update.performClick();
        AlertDialog offer = shown(R.string.sc_download_image);
        ProgressDialog progress;
        // Holding the main looper's queue holds the download at its first progress report, so
        // Cancel comes while it runs.
        synchronized (Looper.getMainLooper().getQueue()) {
            click(offer, DialogInterface.BUTTON_POSITIVE);
            progress = (ProgressDialog) dialog();
            // The progress dialog's positive button cancels the running download before the queue
            // is released.
            click(progress, DialogInterface.BUTTON_POSITIVE);
        }
        assertFalse(progress.isShowing());
        // The 300 ms sleep lets the download thread run on after the cancel; idling then handles
        // what it posted, and the button reads sc_check again.
        SystemClock.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.sc_check), update.getText().toString());
        update.performClick();
        click(shown(R.string.sc_download_image), DialogInterface.BUTTON_POSITIVE);
        AlertDialog install = shown(R.string.sc_update_firmware);
        assertEquals(a.getString(R.string.sc_update), update.getText().toString());
        // The last ProgressDialog shown belongs to the second download, which must have reached
        // 100.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            progress = d instanceof ProgressDialog ? (ProgressDialog) d : progress;
        }
        assertEquals(100, progress.getProgress());
        click(install, DialogInterface.BUTTON_POSITIVE);
        click(shown(R.string.no_sd_card_for_firmware_update), DialogInterface.BUTTON_POSITIVE);

        synchronized (cam) {
            cam.sdFreeMb = 18420;
        }
        a.findViewById(R.id.btnTimeSetup).performClick();
        settle();
        update.performClick();
        // A successful upgrade finishes the screen with a toast, and the reopened screen reports
        // the new version.
        waitUntil("the upgrade", a::isFinishing);
        assertEquals(a.getString(R.string.tips_update_firmware_success), ShadowToast.getTextOfLatestToast());
        assertEquals("CAM(1.3.0.0)", text(reopen(), R.id.txtDeviceModel));
    }

    private static ScanResult accessPoint(String ssid, int frequency) {
        // Only SSID and frequency are set; 2412 and 2437 MHz are 2.4 GHz channels, and 5180 MHz is
        // a 5 GHz one.
        ScanResult ap = new ScanResult();
        ap.SSID = ssid;
        ap.frequency = frequency;
        return ap;
    }

    @Test
    public void leavingSendsTheHeldWifiAndRecordModeThenRebootsTheCamera() {
        ActivityScSettingAdvanced a = open();
        WifiManager wifi = (WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(accessPoint("HD-000777", 2412), accessPoint("Office", 5180),
                accessPoint("Barn-Guest", 2437)));
        a.findViewById(R.id.btnWiFiSetup).performClick();
        Dialog wifiDialog = dialog();
        wifiDialog.findViewById(R.id.btnSearchWifi).performClick();
        // Advances the main looper clock eight seconds, so delayed work started by the search
        // button runs and the list dialog appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        AlertDialog listDialog = (AlertDialog) dialog();
        // The list sits two levels inside the dialog's custom frame; only one of the three access
        // points is listed.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) listDialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        // Picking a network leaves the password field empty before the test types one.
        assertEquals("", ((EditText) wifiDialog.findViewById(R.id.editPassword)).getText().toString());
        ((EditText) wifiDialog.findViewById(R.id.editPassword)).setText("guest-pass-1");
        wifiDialog.findViewById(R.id.message_dialog_positive).performClick();
        // The screen shows the new SSID at once; the camera's own Wi-Fi is checked only after
        // leaving.
        assertEquals("Barn-Guest", text(a, R.id.txtWiFiSSID));
        assertEquals(3, position(a, R.id.spinRecordMode));
        choose(a, R.id.spinRecordMode, 1);
        assertEquals(1, ov(14));

        // After back, a waiting notice shows, the connection drops and the screen finishes; the
        // camera then holds the new Wi-Fi, and byte 14 reads 3.
        a.findViewById(R.id.btn_back).performClick();
        waitUntil("the rebooting notice", () -> notices(R.string.tips_waiting, true) == 1);
        waitUntil("the reboot", () -> !device.isConnected());
        waitUntil("the wait after it", a::isFinishing);
        synchronized (cam) {
            assertEquals("Barn-Guest", cam.wifiSsid);
            assertEquals("guest-pass-1", cam.wifiPassword);
        }
        assertEquals(3, ov(14));

        // The reboot dropped the connection, so reopen() connects again.
        a = reopen();
        assertEquals("Barn-Guest", text(a, R.id.txtWiFiSSID));
        assertEquals(1, position(a, R.id.spinRecordMode));
    }

    @Test
    public void aSilentCameraClosesTheScreen() {
        open();
        // The first screen is destroyed and the camera drops its sessions, so the next screens
        // start with no connection.
        controller.pause().stop().destroy();
        cam.dropSessions();
        waitUntil("the dropped session", () -> !device.isConnected());
        Intent intent = new Intent(AppTestSupport.phone(), ActivityScSettingAdvanced.class).putExtra("P2PDev_index", 0);

        // Back before the first reply leaves at once: nothing is held yet.
        ActivityScSettingAdvanced a = Robolectric.buildActivity(ActivityScSettingAdvanced.class, intent).setup().get();
        a.findViewById(R.id.btn_back).performClick();
        waitUntil("leaving", a::isFinishing);

        // No reply within 15 s closes the screen.
        a = Robolectric.buildActivity(ActivityScSettingAdvanced.class, intent).setup().get();
        // 14 s of looper time stays under the 15 s limit and leaves the screen open; 2 s more, 16
        // s in all, passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.advance_setting_timeout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedEntriesAndRepliesShowTheirNotices() {
        ActivityScSettingAdvanced a = open();
        changePassword(a, R.id.btnModifyPasswd, "ov2024", "gate99", "gate98");
        // Mismatched new passwords are refused on the phone, so the toast is already there; a
        // wrong old password is refused by the camera, hence the wait.
        assertEquals(a.getString(R.string.tips_new_passwords_do_not_match), ShadowToast.getTextOfLatestToast());
        changePassword(a, R.id.btnModifyPasswd, "wrong1", "gate99", "gate99");
        waitUntil("the refusal", () -> a.getString(R.string.tips_fail_set_password).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ov2024", cam.password);

        // An empty number field gets the field's range notice and keeps the dialog.
        a.findViewById(R.id.btnPirSetting).performClick();
        type(R.id.editDelayCaptureTime, "");
        save();
        assertEquals(a.getString(R.string.tips_delay_capture_time_not_in_range), ShadowToast.getTextOfLatestToast());
        Dialog pir = dialog();
        assertTrue(pir.findViewById(R.id.editDelayCaptureTime) != null);
        synchronized (cam) {
            // Index 6 + 2 = 8 still holds the capture delay 5 after the refused save.
            assertEquals(5, cam.extend[6 + 2]);
        }
        pir.dismiss();

        a.findViewById(R.id.btnWiFiSetup).performClick();
        type(R.id.editNetwork, "");
        dialogView(R.id.message_dialog_positive).performClick();
        // shown() polls until the sc_null_wifi dialog appears for the empty network name.
        shown(R.string.sc_null_wifi);
    }

    @Test
    public void doorbellRowsReachTheCameraAndShowAgain() {
        // use() switches the camera, snapshot and device list to this doorbell before the screen
        // opens.
        use("OVSD-000111-FARMK");
        ActivityScSettingAdvanced a = open();
        assertEquals(View.GONE, a.findViewById(R.id.linearLayout_sound).getVisibility());
        choose(a, R.id.spinRing, 2);
        choose(a, R.id.spinLock1, 2);
        choose(a, R.id.spinDoorChimeRingtone, 3);
        a.findViewById(R.id.btnDoorbellSetting).performClick();
        assertEquals("5", ((EditText) dialogView(R.id.editRingToneTrack)).getText().toString());
        ((Spinner) dialogView(R.id.spinVolume)).setSelection(4);
        type(R.id.editRingToneTrack, "12");
        save();
        // The echo-cancelling switch is toggled from whatever the camera reported, so after the
        // reopen it must show the opposite.
        boolean echoCancelling = ((Switch) a.findViewById(R.id.switch_audio_aec)).isChecked();
        a.findViewById(R.id.switch_audio_aec).performClick();

        assertEquals(3, ov(2));
        assertEquals(5, ov(9));
        assertEquals(3, ov(12));
        synchronized (cam) {
            // Indices 16 + 6 = 22 and 16 + 7 = 23 hold the typed track 12 and volume position 4.
            assertEquals(12, cam.extend[16 + 6]);
            assertEquals(4, cam.extend[16 + 7]);
        }
        a = reopen();
        assertEquals(2, position(a, R.id.spinRing));
        assertEquals(2, position(a, R.id.spinLock1));
        assertEquals(3, position(a, R.id.spinDoorChimeRingtone));
        assertEquals(!echoCancelling, ((Switch) a.findViewById(R.id.switch_audio_aec)).isChecked());
        a.findViewById(R.id.btnDoorbellSetting).performClick();
        assertEquals("12", ((EditText) dialogView(R.id.editRingToneTrack)).getText().toString());
        assertEquals(4, ((Spinner) dialogView(R.id.spinVolume)).getSelectedItemPosition());
    }

    @Test
    public void busyDoorChimeKeepsItsTrackShown() {
        use("OVSD-000111-FARMK");
        ActivityScSettingAdvanced a = open();
        // The current track is read from the camera, so the test works with whatever value it
        // holds.
        int track = ov(12);
        assertEquals(track, position(a, R.id.spinDoorChimeRingtone));
        synchronized (cam) {
            // With the chime marked busy, the camera refuses the change, so the byte and the
            // spinner keep the old track; tearDown clears the flag.
            cam.doorChimeBusy = true;
        }
        choose(a, R.id.spinDoorChimeRingtone, track + 1);
        assertEquals(track, ov(12));
        assertEquals(track, position(a, R.id.spinDoorChimeRingtone));
    }

    @Test
    public void soundRowSetsTheDoorbellRingtoneAndVolume() {
        // A third camera, whose sound row is visible and set here.
        use("OVSD-000112-FARML");
        ActivityScSettingAdvanced a = open();
        assertEquals(2, position(a, R.id.spinRingtone));
        choose(a, R.id.spinRingtone, 0);
        choose(a, R.id.spinVolume, 4);
        assertEquals(1, ov(7));
        assertEquals(4, ov(8));

        a = reopen();
        assertEquals(0, position(a, R.id.spinRingtone));
        assertEquals(4, position(a, R.id.spinVolume));
    }
}
