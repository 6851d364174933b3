/*
 * Robolectric tests that drive ActivityMain on a phone-sized screen against simulated cameras from
 * SimNetwork, checking the camera list, its dialogs and the activities it starts. Each test saves
 * cameras first, launches the activity with start(), then waits, taps and reads row views through
 * the helpers row(), dialogView(), menu() and idle(). ActivityMain.deviceList is static, so
 * phone() empties it before each test, and the controller field lets close() tear down whichever
 * activity was started last. Because the main looper is advanced by hand, asynchronous results are
 * observed through AppTestSupport.waitUntil or idle() before they are asserted.
 */
package com.velvalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.sdk.activity.helper.MainHelper;
import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.decoder.HwH264Decoder;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.luda.farmcam.R;
import com.pelvavik.wizard.ActivityWizard;
import com.pelvavik.wizard.CameraRecordSaver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import p2plink.SimCamera;
import p2plink.SimNetwork;

/**
 * The qualifiers give a 360 by 640 dp extra-high-density screen, so rows lay out as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActivityMainTest {

    /**
     * Holds the activity under test; it stays null in a test that never calls start(), and close()
     * checks for that.
     */
    private ActivityController<ActivityMain> controller;

    @Before
    public void phone() {
        AppTestSupport.phone();
        // The list is static and would otherwise carry cameras from an earlier test into size and
        // position checks such as the count of 3 below.
        ActivityMain.deviceList.clear();
    }

    @After
    public void close() {
        // Runs the rest of the lifecycle; the PIN test also calls this mid-test, then start()
        // replaces the controller, so the second activity is the one torn down here.
        if (controller != null) controller.pause().stop().destroy();
    }

    private ActivityMain start() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // when the test reads them.
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        return controller.get();
    }

    /** The name and status texts of the list's row at position. */
    private static <T extends View> T row(ActivityMain main, int position, int id) {
        idle(20); // a frame: the list lays out its rows again
        ListView list = main.findViewById(R.id.lst_cams);
        // getChildAt counts visible children, so position matches the list position only while the
        // list shows its top, and a missing row throws a NullPointerException.
        return list.getChildAt(position).findViewById(id);
    }

    @Test
    public void savedCamerasLoadConnectAndShowTheirState() {
        // Barn and Shed share one camera ID with different passwords, and Nowhere has an ID the
        // simulated network does not know, giving one success and two distinct failures in save
        // order.
        AppTestSupport.saveCamera("Barn", "CAMA-000101-FARMA", "123456");
        AppTestSupport.saveCamera("Shed", "CAMA-000101-FARMA", "wrong1");
        AppTestSupport.saveCamera("Nowhere", "CAMA-999999-NONEX", "123456");
        ActivityMain main = start();
        assertEquals(3, ActivityMain.deviceList.size());
        // A non-null snapshot shows that a picture arrived after the session came up, not just the
        // status text.
        AppTestSupport.waitUntil("Barn online with a picture", () ->
                "Online".equals(status(main, 0))
                        && ActivityMain.deviceList.get(0).getSnapshot() != null);
        // Online rows are drawn green and failed rows red, as the check on row 2 below shows.
        assertEquals(Color.GREEN, ((TextView) row(main, 0, R.id.cam_status1)).getCurrentTextColor());
        assertEquals("Barn (Wi-Fi camera)", ((TextView) row(main, 0, R.id.cam_name1)).getText().toString());
        AppTestSupport.waitUntil("wrong password and wrong ID shown", () ->
                "Wrong password".equals(status(main, 1)) && "Wrong camera ID".equals(status(main, 2)));
        assertEquals(Color.RED, ((TextView) row(main, 2, R.id.cam_status1)).getCurrentTextColor());
    }

    private static String status(ActivityMain main, int position) {
        return ((TextView) row(main, position, R.id.cam_status1)).getText().toString();
    }

    /** A view of the latest dialog showing that holds one with this id. */
    private static View dialogView(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest so a view in the latest dialog wins over the same id in an
        // older one.
        for (int i = shown.size() - 1; i >= 0; i--) {
            View view = shown.get(i).findViewById(id);
            // Dismissed dialogs stay in the shown list, so isShowing filters them out; the method
            // returns null when no showing dialog has the id.
            if (view != null && shown.get(i).isShowing()) return view;
        }
        return null;
    }

    /** Taps the item of the info menu with this title. */
    private static void menu(ActivityMain main, int title) {
        main.findViewById(R.id.img_info).performClick();
        // The info button opens a popup whose content view holds one TextView per menu item.
        ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            // contentEquals compares the item text as a CharSequence, so a styled text still
            // matches the plain string.
            if (main.getString(title).contentEquals(((TextView) items.getChildAt(i)).getText())) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + main.getString(title));
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs the tasks that fall due; idle(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aCameraAddedThroughTheWizardAppearsAndConnects() {
        ActivityMain main = start();
        main.findViewById(R.id.img_add_device).performClick();
        Intent wizard = shadowOf(main).getNextStartedActivity();
        // The test then plays the wizard's part itself, saving the camera and returning its index
        // as the result.
        assertEquals(ActivityWizard.class.getName(), wizard.getComponent().getClassName());
        // The wizard saves the camera into the list and answers with its index.
        P2PDev camera = new P2PDev();
        camera.setDev_id1("CAMA-000101-FARMA");
        camera.setView_pwd("123456");
        int index = new CameraRecordSaver().saveDevice(main, camera, "Barn", "add_device", ActivityMain.deviceList, -1);
        // Pausing first mirrors the list sitting behind the wizard when its result arrives.
        controller.pause();
        shadowOf(main).receiveResult(wizard, Activity.RESULT_OK,
                new Intent().putExtra("P2PDev_index", index).putExtra("needToCountdown", true));
        idle(0);
        // needToCountdown makes the camera wait for its access point, so the row shows a countdown
        // rather than a connection attempt.
        assertTrue(ActivityMain.deviceList.get(0).getWaitApConnected());
        assertEquals("Reconnecting in 118 s", status(main, 0));
        controller.resume();
        assertEquals("Barn (Wi-Fi camera)", ((TextView) row(main, 0, R.id.cam_name1)).getText().toString());
        AppTestSupport.waitUntil("Barn online", () -> "Online".equals(status(main, 0)));
    }

    @Test
    public void editModeEditsAndDeletesCameras() {
        AppTestSupport.saveCamera("Barn", "CAMA-000101-FARMA", "123456");
        AppTestSupport.saveCamera("Field", "SMHT-000104-FARMD", "hub777");
        ActivityMain main = start();
        main.findViewById(R.id.img_setting).performClick();
        // The settings button switches the list into edit mode, where adding a camera is disabled.
        assertFalse(main.findViewById(R.id.img_add_device).isEnabled());
        row(main, 0, R.id.img_edit1).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySetting.class.getName(), edit.getComponent().getClassName());
        assertEquals("edit_device", edit.getStringExtra("action"));
        assertEquals(0, edit.getIntExtra("P2PDev_index", -1));
        // needReconnect in the result makes the list reconnect the edited camera, which the wait
        // below observes.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK,
                new Intent().putExtra("P2PDev_index", 0).putExtra("needReconnect", true));
        AppTestSupport.waitUntil("Barn online again", () -> "Online".equals(status(main, 0)));

        assertEquals("Field (Battery camera)", ((TextView) row(main, 1, R.id.cam_name1)).getText().toString());
        row(main, 1, R.id.img_del1).performClick();
        // Deleting asks for confirmation first; only the positive button removes the camera from
        // both the list and the database.
        assertEquals("Delete the camera 'Field' ?", ((TextView) dialogView(R.id.dlg_del_msg)).getText().toString());
        dialogView(R.id.message_dialog_positive).performClick();
        assertEquals(1, ActivityMain.deviceList.size());
        assertEquals(1, new DatabaseHelper(main).getCount());

        row(main, 0, R.id.img_del1).performClick();
        dialogView(R.id.message_dialog_positive).performClick();
        // With the last camera gone, after 400 ms the empty-list view with its add prompt takes
        // the list's place.
        idle(400);
        assertNotNull(main.findViewById(R.id.txv_add_new_system));
        assertEquals(0, new DatabaseHelper(main).getCount());
    }

    @Test
    public void theEventButtonOpensTheCamerasEventsOrItsCloudEvents() {
        AppTestSupport.saveCamera("Barn", "CAMA-000101-FARMA", "123456");
        AppTestSupport.saveCamera("Gate", "OVSC-000102-FARMB", "ov2024");
        ActivityMain main = start();
        AppTestSupport.waitUntil("both online", () -> "Online".equals(status(main, 0)) && "Online".equals(status(main, 1)));
        // The name gains a battery marker only after the camera reports it, hence a second wait
        // after both are online.
        AppTestSupport.waitUntil("Gate on battery", () ->
                "Gate ( battery ) (Wi-Fi camera)".contentEquals(((TextView) row(main, 1, R.id.cam_name1)).getText()));
        main.findViewById(R.id.img_setting).performClick();
        row(main, 0, R.id.img_eventlist).performClick();
        // Barn's event list starts at once with its list index.
        Intent events = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityEventList.class.getName(), events.getComponent().getClassName());
        assertEquals(0, events.getIntExtra("P2PDev_index", -1));

        row(main, 1, R.id.img_eventlist).performClick();
        // Gate's cloud event list starts only after an asynchronous step, so the test waits for
        // it, and the intent carries a DriveObject extra.
        AppTestSupport.waitUntil("the cloud's drive", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent cloud = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityScCloudEventList.class.getName(), cloud.getComponent().getClassName());
        assertEquals(1, cloud.getIntExtra("P2PDev_index", -1));
        assertNotNull(cloud.getSerializableExtra("DriveObject"));
    }

    @Test
    public void aThumbnailOpensItsLiveViewOnceTheDefaultCodeIsChanged() {
        AppTestSupport.saveCamera("Barn", "CAMA-000101-FARMA", "123456");
        AppTestSupport.saveCamera("Door", "RVDP-000103-FARMC", "bell55");
        ActivityMain main = start();
        AppTestSupport.waitUntil("both online", () -> "Online".equals(status(main, 0)) && "Online".equals(status(main, 1)));
        // Door's thumbnail opens live view directly, passing its ID and list index.
        row(main, 1, R.id.ivScreenShot).performClick();
        AppTestSupport.waitUntil("live view", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLiveView.class.getName(), live.getComponent().getClassName());
        assertEquals("RVDP-000103-FARMC", live.getStringExtra("sysDID"));
        assertEquals(1, live.getIntExtra("index", -1));

        SimCamera barn = SimNetwork.get().find("CAMA-000101-FARMA");
        try {
            // Barn still uses the code the test name calls the default, so its thumbnail opens a
            // change-code dialog instead of live view.
            row(main, 0, R.id.ivScreenShot).performClick();
            ((EditText) dialogView(R.id.edtNewPassword)).setText("barn-2024");
            ((EditText) dialogView(R.id.edtConfirmPassword)).setText("barn-2025");
            dialogView(R.id.message_dialog_positive).performClick();
            // Mismatched entries are caught before anything is sent, with a toast.
            assertEquals(main.getString(R.string.toast_new_and_confirm_psw_not_match), ShadowToast.getTextOfLatestToast());
            // Changed meanwhile from another phone: the camera refuses the old code.
            barn.password = "elsewhere";
            ((EditText) dialogView(R.id.edtConfirmPassword)).setText("barn-2024");
            dialogView(R.id.message_dialog_positive).performClick();
            AppTestSupport.waitUntil("the refusal", () ->
                    main.getString(R.string.toast_wrong_security_passwd).equals(ShadowToast.getTextOfLatestToast()));
            // A refused change leaves the stored code unchanged.
            assertEquals("123456", ActivityMain.deviceList.get(0).getView_pwd());

            barn.password = "123456";
            row(main, 0, R.id.ivScreenShot).performClick();
            ((EditText) dialogView(R.id.edtNewPassword)).setText("barn-2024");
            ((EditText) dialogView(R.id.edtConfirmPassword)).setText("barn-2024");
            dialogView(R.id.message_dialog_positive).performClick();
            // A successful change reaches the app's list, the simulated camera and the database,
            // all checked below.
            AppTestSupport.waitUntil("the new code", () -> "barn-2024".equals(ActivityMain.deviceList.get(0).getView_pwd()));
            assertEquals("barn-2024", barn.password);
            assertEquals("barn-2024", new MainHelper(main).getLastDeviceFromDatabase("CAMA-000101-FARMA").getView_pwd());
        } finally {
            // The simulated camera is restored in finally so a failed assertion does not leave it
            // with another code.
            barn.password = "123456";
        }
    }

    @Test
    public void aNewCodeLongerThanItsFieldIsRefused() {
        AppTestSupport.saveCamera("Barn", "CAMA-000101-FARMA", "123456");
        ActivityMain main = start();
        AppTestSupport.waitUntil("online", () -> "Online".equals(status(main, 0)));
        row(main, 0, R.id.ivScreenShot).performClick();
        String code = "barn-door-and-gate-code-of-38-chars-long";
        ((EditText) dialogView(R.id.edtNewPassword)).setText(code);
        ((EditText) dialogView(R.id.edtConfirmPassword)).setText(code);
        dialogView(R.id.message_dialog_positive).performClick();
        // The refusal comes as a toast, and the simulated camera's code shows that no change
        // reached it.
        assertEquals(main.getString(R.string.tips_fail_set_password), ShadowToast.getTextOfLatestToast());
        assertEquals("123456", SimNetwork.get().find("CAMA-000101-FARMA").password);
    }

    @Test
    public void quadSlotsToggleOpenTheQuadViewAndPersist() {
        AppTestSupport.saveCamera("Barn", "CAMA-000101-FARMA", "123456");
        AppTestSupport.saveCamera("Door", "RVDP-000103-FARMC", "bell55");
        ActivityMain main = start();
        main.findViewById(R.id.img_setting).performClick();
        // Nothing saved yet: the first cameras hold the first slots; Barn leaves its slot.
        row(main, 0, R.id.img_segment).performClick();
        // Leaving edit mode enables the quad view button.
        main.findViewById(R.id.img_setting).performClick();
        assertTrue(main.findViewById(R.id.img_quad_view).isEnabled());
        main.findViewById(R.id.img_quad_view).performClick();
        AppTestSupport.waitUntil("quad view", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent quad = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLiveViewQuad.class.getName(), quad.getComponent().getClassName());
        // Barn's slot was cleared, so no segment0 extra is sent, while segment1 holds Door's list
        // index 1.
        assertFalse(quad.hasExtra("segment0"));
        assertEquals(1, quad.getIntExtra("segment1", -1));
        // The saved slots are read while the activity is paused, and it is resumed afterwards so
        // the teardown's pause is valid.
        controller.pause();
        MainHelper saved = new MainHelper(main);
        assertEquals(-1, saved.getFourQuadIndex("CAMA-000101-FARMA"));
        assertEquals(1, saved.getFourQuadIndex("RVDP-000103-FARMC"));
        controller.resume();
    }

    @Test
    public void aPinSetFromTheInfoMenuGuardsTheStart() {
        AppTestSupport.saveCamera("Barn", "CAMA-000101-FARMA", "123456");
        ActivityMain main = start();
        menu(main, R.string.menu_title_pin_lock);
        Intent pin = shadowOf(main).getNextStartedActivity();
        // The lock screen is built from the intent the menu started; checking the box turns the
        // PIN on, and the same hidden field takes the PIN twice.
        ActivityPasscodeLock lock = Robolectric.buildActivity(ActivityPasscodeLock.class, pin).setup().get();
        ((CheckBox) lock.findViewById(R.id.passlock_chk)).setChecked(true);
        ((EditText) lock.findViewById(R.id.passlock_editTextHide)).setText("1234");
        ((EditText) lock.findViewById(R.id.passlock_editTextHide)).setText("1234");
        // Destroying this activity makes the next start a fresh launch with the PIN in force.
        close();

        main = start();
        // The camera list is not shown until the PIN is accepted.
        assertNull(main.findViewById(R.id.lst_cams));
        EditText typed = (EditText) dialogView(R.id.passlock_editTextHide);
        // Digits are appended one at a time, so the check runs as typing would trigger it.
        typed.append("9");
        typed.append("9");
        typed.append("9");
        typed.append("9");
        // 200 ms lets the entered PIN be checked; a wrong one gives a toast and keeps the list
        // hidden.
        idle(200);
        assertEquals(main.getString(R.string.pin_lock_wrong_pin), ShadowToast.getTextOfLatestToast());
        assertNull(main.findViewById(R.id.lst_cams));
        typed.setText("1234");
        idle(200);
        // The correct PIN shows the list with its one saved camera.
        assertNotNull(main.findViewById(R.id.lst_cams));
        assertEquals(1, ActivityMain.deviceList.size());
    }

    @Test
    public void theInfoMenuSwitchesNotificationsAndDecodingAndShowsAboutAndRating() {
        AppTestSupport.saveCamera("Barn", "CAMA-000101-FARMA", "123456");
        ActivityMain main = start();
        MainApplication app = (MainApplication) main.getApplication();
        menu(main, R.string.optEventNotify);
        CheckBox box = (CheckBox) dialogView(R.id.ckbContent);
        // Notifications start switched on; unchecking and confirming stores value_off under the
        // switch key.
        assertTrue(box.isChecked());
        box.setChecked(false);
        dialogView(R.id.message_dialog_positive).performClick();
        assertEquals("value_off", app.getSetting("key_gcm_notification_switch"));

        menu(main, R.string.txtVideoHwDecodeEnable);
        ((CheckBox) dialogView(R.id.ckbContent)).setChecked(true);
        dialogView(R.id.message_dialog_positive).performClick();
        // Enabling hardware decoding sets both the application's flag and the decoder's static
        // flag.
        assertTrue(app.isHardwareDecodeEnabled());
        assertTrue(HwH264Decoder.isUseHardwareDecoer());

        menu(main, R.string.optAbout);
        assertEquals("Version 1.0", ((TextView) dialogView(R.id.message_dialog_message)).getText().toString());

        menu(main, R.string.rate_dialog_title);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The decoder flag is static, so it is reset to keep later tests on software decoding.
        HwH264Decoder.setHardwareDecode(false);
    }

    @Test
    public void theStartPostsTheVersionAndAsksToDrawOverOtherApps() {
        ActivityMain main = start();
        Notification version = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertEquals("Current version: 1.0", version.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ActivityMain.class.getName(),
                shadowOf(version.contentIntent).getSavedIntent().getComponent().getClassName());

        // The first start also asks to draw over other apps; accepting opens the overlay settings
        // for this package.
        assertEquals(main.getString(R.string.appDrawOverlayTips),
                ((TextView) dialogView(R.id.message_dialog_message)).getText().toString());
        dialogView(R.id.message_dialog_positive).performClick();
        Intent overlay = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + main.getPackageName(), overlay.getDataString());
    }

    @Test
    public void aDroppedSessionIsRetriedAndTheReconnectButtonBringsItBack() {
        AppTestSupport.saveCamera("Barn", "CAMA-000101-FARMA", "123456");
        ActivityMain main = start();
        AppTestSupport.waitUntil("Barn online", () -> "Online".equals(status(main, 0)));
        SimCamera barn = SimNetwork.get().find("CAMA-000101-FARMA");
        try {
            barn.online = false;
            // Taking the camera offline and dropping its sessions forces the list to notice the
            // loss.
            barn.dropSessions();
            AppTestSupport.waitUntil("Barn offline", () -> "Offline".equals(status(main, 0)));
            // Four rounds of one second each check that the retries keep failing and the row stays
            // Offline while the camera is unreachable.
            for (int retry = 0; retry < 4; retry++) {
                idle(1000);
                AppTestSupport.waitUntil("Barn offline", () -> "Offline".equals(status(main, 0)));
            }
            assertFalse(ActivityMain.deviceList.get(0).isConnected());
        } finally {
            // The camera is brought back in finally so the reconnect below, and later tests, can
            // reach it.
            barn.online = true;
        }
        main.findViewById(R.id.img_reconn).performClick();
        AppTestSupport.waitUntil("Barn online again", () -> "Online".equals(status(main, 0)));
    }

    @Test
    public void backLeavesEditModeThenClosesAndTheAddCameraIntentShowsTheList() {
        ActivityMain main = start();
        P2PDev camera = new P2PDev();
        camera.setDev_id1("CAMA-000101-FARMA");
        camera.setView_pwd("123456");
        new CameraRecordSaver().saveDevice(main, camera, "Barn", "add_device", ActivityMain.deviceList, -1);
        // A new intent with add_camera delivered to the running activity shows the list with the
        // camera just saved.
        controller.newIntent(new Intent(main, ActivityMain.class).putExtra("add_camera", true));
        assertNotNull(main.findViewById(R.id.lst_cams));
        assertEquals("Barn (Wi-Fi camera)", ((TextView) row(main, 0, R.id.cam_name1)).getText().toString());

        main.findViewById(R.id.img_setting).performClick();
        // The first back press only leaves edit mode, re-enabling the add button without
        // finishing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.findViewById(R.id.img_add_device).isEnabled());
        assertFalse(main.isFinishing());
        // A second back press, outside edit mode, finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
