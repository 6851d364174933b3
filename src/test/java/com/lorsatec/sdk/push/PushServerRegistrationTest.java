/*
 * Checks PushServerRegistration under Robolectric. With an Android id set and a camera row in
 * TabCameras, registerGCM with a push token succeeds: it records a client reply and a mapping
 * reply that names the camera's id, and the mapping reply becomes the push message. Without a
 * token the same call fails, leaves reg_client null, and the push message names the missing token.
 * ServerUtilities.regId is static, so each test sets it itself rather than relying on test order.
 */
package com.lorsatec.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.Settings;

import com.lorsatec.sdk.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServerRegistrationTest {

    @Before
    public void serversRun() {
        // Runs before every test in this class, and both tests' registerGCM calls depend on it.
        ServerStandIn.start();
    }

    @Test
    public void registersThePhoneAndItsCameras() {
        PushServerRegistration registration = new PushServerRegistration(RuntimeEnvironment.getApplication());
        // The first answer is null and the next one is ANDROID_ID from this same object, so the id
        // type is read again on each call rather than kept from the first one.
        assertNull(registration.getUniqueIdType());
        // A phone has an Android id; Robolectric's host leaves it unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertEquals("ANDROID_ID", registration.getUniqueIdType());
        ContentValues camera = new ContentValues();
        camera.put("cam_name", "Gate");
        // The id is stored encoded, yet the mapping check below expects the plain id in the reply.
        camera.put("dev_id1", DatabaseHelper.encodeString("OVSC-000102-FARMB"));
        DatabaseHelper.insert(RuntimeEnvironment.getApplication(), "TabCameras", camera);
        ServerUtilities.regId = "push-token-1";
        registration.registerGCM("https://apns01.push-server.example");
        assertTrue(ServerUtilities.getServerRegistrationResult());
        assertTrue(ServerUtilities.getInstance().reg_client.contains("registration is OK"));
        assertTrue(ServerUtilities.getInstance().reg_mapping.contains("[OVSC-000102-FARMB] mapping is OK"));
        assertEquals(ServerUtilities.getInstance().reg_mapping, ServerUtilities.getPushMessage());
    }

    @Test
    public void withoutPushTokenTheServerRefuses() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Only the token differs from the first test. The Android id is put again because
        // Robolectric gives each test fresh settings.
        ServerUtilities.regId = null;
        new PushServerRegistration(RuntimeEnvironment.getApplication()).registerGCM("https://apns01.push-server.example");
        assertFalse(ServerUtilities.getServerRegistrationResult());
        // No client reply is recorded when the token is missing.
        assertNull(ServerUtilities.getInstance().reg_client);
        assertTrue(ServerUtilities.getPushMessage().contains("no push token"));
    }
}
