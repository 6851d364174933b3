/*
 * Robolectric tests for ActivitySetting on a saved camera that is connected as device 0: renaming
 * it, setting its e-mail alert, and the admin login that opens the advanced page. login presses
 * the advanced button and fills the password dialog; advancedPage waits for and checks the started
 * page; waitToast polls Robolectric's toast record. The login tests check the simulated camera's
 * admin lock, which a successful login takes and a failed, timed-out, abandoned or cancelled one
 * must release. tearDown closes every connection and resets the admin password and e-mail alert,
 * which some tests change on the shared simulator.
 */
package com.velvalia.main;

import static com.velvalia.main.ActivitySettingTest.clickDialog;
import static com.velvalia.main.ActivitySettingTest.message;
import static com.velvalia.main.ActivitySettingTest.text;
import static com.velvalia.main.ActivitySettingTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorsatec.sdk.activity.helper.SettingHelper;
import com.lorsatec.sdk.database.AutoLoginPreferenceHelper;
import com.lorsatec.sdk.database.DatabaseHelper;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import p2plink.SimCamera;
import p2plink.SimNetwork;

/** ActivitySetting on a saved, connected camera: editing it and the admin login to its advanced page. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingEditTest {

    private static final String DID = "CAMA-000101-FARMA";
    private SimCamera cam;
    private P2PDev dev;

    @Before
    public void setUp() {
        AppTestSupport.phoneWithP2P();
        cam = SimNetwork.get().find(DID);
        dev = AppTestSupport.connectedCamera("Barn", DID, "123456");
    }

    @After
    public void tearDown() {
        for (P2PDev d : ActivityMain.deviceList) d.stopConn(true);
        cam.adminPassword = "admin1";
        cam.emailAlert = false;
    }

    /**
     * Builds the page in edit mode for device 0 and runs it through its start-up lifecycle.
     */
    private ActivityController<ActivitySetting> edit() {
        return Robolectric.buildActivity(ActivitySetting.class,
                new Intent().putExtra("action", "edit_device").putExtra("P2PDev_index", 0)).setup();
    }

    /** Types the admin password into the login dialog that the advanced button opened. */
    private static void login(Activity a, String password, boolean saveLogin) {
        a.findViewById(R.id.btn_advance).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtAdminPassword)).setText(password);
        // Ticking this makes the page keep the password and send it without the dialog the next
        // time.
        if (saveLogin) ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.check_auto_login)).setChecked(true);
        clickDialog(R.id.message_dialog_positive);
    }

    private static Intent advancedPage(Activity a) {
        AppTestSupport.waitUntil("the advanced page", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        // The page started is the advanced page for this same device index.
        assertEquals(ActivitySettingAdvanced.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("P2PDev_index", -1));
        return started;
    }

    /**
     * Takes a string resource id and waits until a toast with that text has been shown; other
     * tests in the package use it too.
     */
    static void waitToast(int text) {
        AppTestSupport.waitUntil("toast " + text, () -> ShadowToast.showedToast(
                org.robolectric.RuntimeEnvironment.getApplication().getString(text)));
    }

    @Test
    public void editRenamesTheCameraAndSetsItsEmailAlert() {
        Activity a = edit().get();
        assertEquals(a.getString(R.string.settings), text(a, R.id.text_Title));
        assertEquals("Barn", text(a, R.id.cam_name));
        CheckBox email = a.findViewById(R.id.check_email);
        // The checkbox becomes enabled only after the camera's alarm settings have arrived.
        AppTestSupport.waitUntil("the alarm settings", email::isEnabled);
        assertFalse(email.isChecked());

        type(a, R.id.cam_name, "Barn North");
        email.setChecked(true);
        a.findViewById(R.id.btn_save).performClick();
        // Saving first asks for confirmation; the camera is changed only after the positive
        // button.
        assertEquals(a.getString(R.string.comfirm_update_system), message());
        clickDialog(R.id.message_dialog_positive);

        // The e-mail alert is set on the camera itself, not only in the app.
        AppTestSupport.waitUntil("the camera's e-mail alert", () -> cam.emailAlert);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The default is true, so the extra must be present and false: a rename does not need a
        // reconnect.
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("needReconnect", true));
        assertEquals("Barn North", dev.getCam_name());
        // The new name is stored in the app's database as well as on the device object; the helper
        // is closed by try-with-resources.
        try (DatabaseHelper db = new DatabaseHelper(a)) {
            assertEquals("Barn North", db.querySystemName(DID));
        }
    }

    @Test
    public void adminLoginOpensTheAdvancedPageAndItsResultGoesBack() {
        Activity a = edit().get();
        login(a, "admin1", true);
        Intent started = advancedPage(a);
        // A successful login leaves the camera holding an admin lock.
        assertNotNull(cam.adminLock);

        // The advanced page's result code and countdown are passed on unchanged as this page's
        // result.
        shadowOf(a).receiveResult(started, 10, new Intent().putExtra("countdown", 10));
        assertEquals(10, shadowOf(a).getResultCode());
        assertEquals(10, shadowOf(a).getResultIntent().getIntExtra("countdown", -1));

        // The saved login is sent without asking.
        Activity again = edit().get();
        // With the login saved, the advanced button opens the page directly with no password
        // dialog.
        again.findViewById(R.id.btn_advance).performClick();
        advancedPage(again);
        // A result of RESULT_OK with no data closes this page with RESULT_CANCELED.
        shadowOf(again).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void ovCameraLoginOpensTheOvSeriesPage() {
        // The Ov-series camera is connected alone so that it becomes device 0 for the edit page.
        ActivityMain.deviceList.clear();
        AppTestSupport.connectedCamera("Gate", "OVSC-000102-FARMB", "ov2024");
        Activity a = edit().get();
        login(a, "admin2", false);
        AppTestSupport.waitUntil("the advanced page", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        assertEquals(ActivityScSettingAdvanced.class.getName(),
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The first camera is put back in the list so tearDown also closes its connection.
        ActivityMain.deviceList.add(dev);
    }

    @Test
    public void wrongSavedPasswordAsksAgainAndForgetsTheLogin() {
        // A saved login with a password the camera rejects.
        AutoLoginPreferenceHelper.setAutoLogin(AppTestSupport.phone(), DID, true, "admin9");
        Activity a = edit().get();
        a.findViewById(R.id.btn_advance).performClick();
        waitToast(R.string.toast_wrong_admin_passwd);
        // After the rejection the password dialog is shown again.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.edtAdminPassword));
        // The saved login is cleared so the wrong password is not sent again.
        assertFalse(new SettingHelper(dev).getFlagAutoLoginStatus(a));
        assertNull(cam.adminLock);
    }

    @Test
    public void loginLockedByAnotherPhoneIsRefused() {
        P2PDev other = AppTestSupport.connect(DID, "123456");
        // A second session logs in first and takes the camera's admin lock.
        new SettingHelper(other).sendAdminPassword("admin1");
        AppTestSupport.waitUntil("the other phone's lock", () -> cam.adminLock != null);
        Activity a = edit().get();
        login(a, "admin1", false);
        waitToast(R.string.toast_adv_set_locked_by_other_user);
        // A lock held by another session stops the page from opening the advanced page.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        other.stopConn(true);
    }

    @Test
    public void unansweredLoginTimesOutAndReleasesTheLock() {
        Activity a = edit().get();
        // While this thread holds the camera's monitor the simulator cannot answer, so the page's
        // 10-second wait runs out before any reply.
        synchronized (cam) { // the camera is busy: no answer for 10 s
            login(a, "admin1", false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        // The timeout shows a toast, after which the lock must be released.
        assertTrue(ShadowToast.showedToast(a.getString(R.string.Timeout)));
        AppTestSupport.waitUntil("the lock released", () -> cam.adminLock == null);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void leavingDuringTheLoginReleasesTheLock() {
        ActivityController<ActivitySetting> c = edit();
        synchronized (cam) {
            login(c.get(), "admin1", false);
            // Leaving the page while the login is still unanswered must cancel it and release the
            // lock.
            c.pause().stop();
        }
        assertTrue(ShadowToast.showedToast(c.get().getString(R.string.btn_cancel)));
        AppTestSupport.waitUntil("the lock released", () -> cam.adminLock == null);
    }

    @Test
    public void loginOnADroppedSessionFailsToSend() {
        Activity a = edit().get();
        // The session is closed before the login so sending the password fails at once.
        dev.stopConn(true);
        login(a, "admin1", false);
        assertEquals(a.getString(R.string.toast_fail_send_admin_passwd), message());
    }

    @Test
    public void defaultAdminPasswordMustBeChangedFirst() {
        // The camera is given 123456 as its admin password, which the page refuses to accept
        // without a change.
        cam.adminPassword = "123456";
        Activity a = edit().get();
        login(a, "123456", false);
        AppTestSupport.waitUntil("the change dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.edtNewPassword) != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtNewPassword)).setText("Fields#2024");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtConfirmPassword)).setText("Fields#2024");
        // Confirming the matching new password sends it to the camera.
        clickDialog(R.id.message_dialog_positive);

        waitToast(R.string.toast_change_success);
        assertEquals("Fields#2024", cam.adminPassword);
        // The advanced page opens only after a short delay following the change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        advancedPage(a);
    }

    @Test
    public void closingTheChangeDialogReleasesTheLock() {
        cam.adminPassword = "123456";
        Activity a = edit().get();
        login(a, "123456", false);
        AppTestSupport.waitUntil("the change dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.edtNewPassword) != null);
        // The device in slot 0 must still be the object connected in setUp while the change dialog
        // is open.
        assertSame(dev, ActivityMain.deviceList.get(0));
        clickDialog(R.id.message_dialog_negative);
        AppTestSupport.waitUntil("the lock released", () -> cam.adminLock == null);
        // Cancelling leaves the camera's password as it was and opens no page.
        assertEquals("123456", cam.adminPassword);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }
}
