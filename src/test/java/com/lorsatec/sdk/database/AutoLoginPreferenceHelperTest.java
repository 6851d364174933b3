/*
 * Checks, on Robolectric's application context, that the auto-login flag and admin password are
 * stored per device id. Cancelling one id clears only that id's flag and password, and a second
 * id's entries stay as they were.
 */
package com.lorsatec.sdk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginPreferenceHelperTest {

    @Test
    public void keepsTheAdminPasswordPerDidAndForgetsItOnCancel() {
        Context context = RuntimeEnvironment.getApplication();
        AutoLoginPreferenceHelper.setAutoLogin(context, "CAMA-000001-ABCDE", true, "secret1");
        AutoLoginPreferenceHelper.setAutoLogin(context, "CAMA-000002-ABCDE", true, "secret2");

        // After cancelling, the first id's password reads back as an empty string, while the
        // second id still holds its own flag and password.
        AutoLoginPreferenceHelper.cancelAutoLogin(context, "CAMA-000001-ABCDE");
        assertFalse(AutoLoginPreferenceHelper.getFlagAutoLoginStatus(context, "CAMA-000001-ABCDE"));
        assertEquals("", AutoLoginPreferenceHelper.getAdminPassword(context, "CAMA-000001-ABCDE"));
        assertTrue(AutoLoginPreferenceHelper.getFlagAutoLoginStatus(context, "CAMA-000002-ABCDE"));
        assertEquals("secret2", AutoLoginPreferenceHelper.getAdminPassword(context, "CAMA-000002-ABCDE"));
    }
}
