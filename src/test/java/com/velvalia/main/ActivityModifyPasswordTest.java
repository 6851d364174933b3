/*
 * Drives the password-change screen the way the advanced settings page opens it, for both the
 * device password and the admin password, and checks what reaches the SimNetwork camera and the
 * saved camera record. setUp connects a camera named Barn under the DID and opens the advanced
 * page for device index 0. change clicks one of that page's buttons, builds the screen from the
 * intent the page started for a result, fills the old, new and confirm fields and saves. handBack
 * then returns the screen's result to the page, which applies the change. tearDown closes the
 * connection and puts both camera passwords back, so the next test starts from the known values.
 */
package com.velvalia.main;

import static com.velvalia.main.ActivitySettingEditTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.luda.farmcam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import p2plink.SimCamera;
import p2plink.SimNetwork;

/** ActivityModifyPassword as the advanced page opens it, and the change its result makes on the camera. */
@RunWith(RobolectricTestRunner.class)
public class ActivityModifyPasswordTest {

    /**
     * DID used three ways: to find the SimNetwork camera, to connect the app's device, and to look
     * up the saved record in the database.
     */
    private static final String DID = "CAMA-000101-FARMA";
    private SimCamera cam;
    private P2PDev dev;
    private ActivitySettingAdvanced advanced;

    @Before
    public void setUp() {
        // Prepares the phone side before any camera is found or connected.
        AppTestSupport.phoneWithP2P();
        cam = SimNetwork.get().find(DID);
        // The advanced page below is opened with P2PDev_index 0, which relies on this device being
        // first in the app's list.
        dev = AppTestSupport.connectedCamera("Barn", DID, "123456");
        advanced = Robolectric.buildActivity(ActivitySettingAdvanced.class, new Intent().putExtra("P2PDev_index", 0)).setup().get();
    }

    @After
    public void tearDown() {
        dev.stopConn(true);
        // Tests change these fields on the camera object from SimNetwork. Resetting them to 123456
        // and admin1 gives each test the passwords that setUp and the admin test rely on.
        cam.password = "123456";
        cam.adminPassword = "admin1";
    }

    /** Opens the password screen from the advanced page's button, types the three fields and saves. */
    private Activity change(int button, String old, String typed, String confirm) {
        advanced.findViewById(button).performClick();
        // peek leaves the started request queued, so handBack can later take the same entry with
        // getNextStartedActivityForResult and reply to it.
        Intent intent = shadowOf(advanced).peekNextStartedActivityForResult().intent;
        Activity a = Robolectric.buildActivity(ActivityModifyPassword.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.edtOldPassword)).setText(old);
        ((EditText) a.findViewById(R.id.edtNewPassword)).setText(typed);
        ((EditText) a.findViewById(R.id.edtConfirmPassword)).setText(confirm);
        // Save runs the screen's field checks, and only input that passes them ends with
        // RESULT_OK, as handBack asserts.
        a.findViewById(R.id.advModifyPwdBtnSave).performClick();
        return a;
    }

    /**
     * Asserts the screen accepted the input, then delivers its result intent to the advanced page
     * as the reply to the queued request; that reply is what makes the page send the change to the
     * camera.
     */
    private void handBack(Activity a) {
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        shadowOf(advanced).receiveResult(shadowOf(advanced).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(a).getResultIntent());
    }

    @Test
    public void devicePasswordChangesOnTheCameraAndInTheSavedCamera() {
        Activity a = change(R.id.advancedDevicePassword, "123456", "Barn2024x", "Barn2024x");
        // The device button opens the screen with the device-password title.
        assertEquals(a.getString(R.string.dialog_ModifyDevPasswd), ((android.widget.TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        handBack(a);
        // waitToast blocks until the page reports the camera's answer, so the assertions below see
        // the finished change.
        waitToast(R.string.toast_change_success);
        assertEquals("Barn2024x", cam.password);
        assertEquals("Barn2024x", dev.getView_pwd());
        // The saved row stores view_pwd encoded, so decodeString is applied before comparing with
        // the plain text.
        try (DatabaseHelper db = new DatabaseHelper(advanced); Cursor c = db.loadSpecificDivice(DID)) {
            assertTrue(c.moveToFirst());
            assertEquals("Barn2024x", DatabaseHelper.decodeString(c.getString(c.getColumnIndexOrThrow("view_pwd"))));
        }
    }

    @Test
    public void adminPasswordChangesOnTheCameraAndAWrongOldOneIsRefused() {
        // admin0 is not the camera's admin password admin1. The screen still returns OK, and the
        // refusal shows only as the page's toast, leaving the password unchanged.
        handBack(change(R.id.advancedAdminPassword, "admin0", "Field#2025", "Field#2025"));
        waitToast(R.string.toast_wrong_admin_passwd);
        assertEquals("admin1", cam.adminPassword);

        handBack(change(R.id.advancedAdminPassword, "admin1", "Field#2025", "Field#2025"));
        waitToast(R.string.toast_change_success);
        assertEquals("Field#2025", cam.adminPassword);
    }

    @Test
    public void fieldsAreCheckedBeforeAnythingIsReturned() {
        // Each row holds old, new and confirm values and the expected toast: an empty old field, a
        // new password equal to the old one, and a confirm that differs in its last character.
        Object[][] cases = { { "", "Barn2024x", "Barn2024x", R.string.tips_all_field_can_not_empty },
                { "123456", "123456", "123456", R.string.tips_new_passwords_the_same_as_old },
                { "123456", "Barn2024x", "Barn2024y", R.string.toast_new_and_confirm_psw_not_match } };
        for (Object[] c : cases) {
            Activity a = change(R.id.advancedDevicePassword, (String) c[0], (String) c[1], (String) c[2]);
            assertEquals(a.getString((Integer) c[3]), ShadowToast.getTextOfLatestToast());
            // A refused form keeps the screen open and returns nothing.
            assertFalse(a.isFinishing());
            // change only peeks and handBack is not called here, so this takes the queued request
            // off the page. The next change then peeks its own request.
            shadowOf(advanced).getNextStartedActivityForResult();
        }
        // barnbarn passes the three checks above, yet the screen answers with a dialog instead of
        // saving.
        Activity weak = change(R.id.advancedDevicePassword, "123456", "barnbarn", "barnbarn");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pwd_fail_ok).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(weak.isFinishing());
        // The dialog path leaves the camera at setUp's password.
        assertEquals("123456", cam.password);
    }

    @Test
    public void passwordsShowAndHideWithTheirStrengthAndBackCancels() {
        advanced.findViewById(R.id.advancedDevicePassword).performClick();
        Activity a = Robolectric.buildActivity(ActivityModifyPassword.class,
                shadowOf(advanced).getNextStartedActivityForResult().intent).setup().get();
        EditText typed = a.findViewById(R.id.edtNewPassword);
        // The new password starts masked, and the icon next to it switches the masking off.
        assertTrue(typed.getTransformationMethod() instanceof PasswordTransformationMethod);
        a.findViewById(R.id.ivNewPassword).performClick();
        assertFalse(typed.getTransformationMethod() instanceof PasswordTransformationMethod);
        // The strength indicator is hidden while the field is empty and shown once text is typed.
        assertEquals(View.GONE, a.findViewById(R.id.ivNewPasswordStrength).getVisibility());
        typed.setText("Barn2024x");
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivNewPasswordStrength).getVisibility());

        // Back finishes with RESULT_CANCELED, so the page gets no change to apply.
        a.findViewById(R.id.btnBack).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
