/*
 * Checks SettingHelper against the local device database and a simulated camera. The first two
 * tests add and edit cameras through updateDatabase and read the rows back with DatabaseHelper;
 * the third connects to a simulated camera, sets an admin password longer than 32 bytes and signs
 * in with it, checking the camera's replies.
 */
package com.lorsatec.sdk.activity.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.p2p.device.DeviceRecorder;
import com.lorsatec.sdk.p2p.device.P2PDev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import p2plink.SimCamera;
import p2plink.SimNetwork;

@RunWith(RobolectricTestRunner.class)
public class SettingHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The list updateDatabase is given; each add grows it by one, as the two-add test asserts.
     */
    private final List<P2PDev> devices = new ArrayList<>();

    private P2PDev addCamera(String name, String did, String password) {
        P2PDev dev = new P2PDev();
        dev.setDev_id1(did);
        dev.setView_pwd(password);
        // For an add, the returned index equals the list's size before the call, the position the
        // new device takes.
        assertEquals(devices.size(), new SettingHelper(dev).updateDatabase(context, dev, name, "add_device", devices, 0));
        return dev;
    }

    @Test
    public void addedCameraLoadsBackWithDecodedDidAndPassword() {
        addCamera("Garden", "CAMA-000001-ABCDE", "pass1");
        P2PDev barn = addCamera("Barn", "CAMA-000002-ABCDE", "pass2");
        assertEquals(2, devices.size());

        DatabaseHelper db = new DatabaseHelper(context);
        try (Cursor cursor = db.loadAll()) {
            assertTrue(cursor.moveToLast());
            assertEquals(barn.get_id(), cursor.getLong(0));
            assertEquals("Barn", cursor.getString(1));
            // The DID column (2) and password column (5) hold an encoded form; decodeString gives
            // the plain text back.
            assertNotEquals("CAMA-000002-ABCDE", cursor.getString(2));
            assertEquals("CAMA-000002-ABCDE", DatabaseHelper.decodeString(cursor.getString(2)));
            assertEquals("pass2", DatabaseHelper.decodeString(cursor.getString(5)));
        }
        assertEquals(2, db.getCount());
        assertEquals("Barn", db.querySystemName("CAMA-000002-ABCDE"));
        assertNull(db.querySystemName("CAMA-000009-ABCDE"));
        // Values a new row starts with: four-view index -1 and the talking volume switch off.
        assertEquals(-1, db.queryFourQuadViewIndex("CAMA-000002-ABCDE"));
        assertFalse(db.queryTalkingVolumeSwitch("CAMA-000002-ABCDE"));
        db.close();
    }

    @Test
    public void editKeepsTheRowIdAndChangesTheName() {
        P2PDev dev = addCamera("Garden", "CAMA-000001-ABCDE", "pass1");
        long id = dev.get_id();

        // For an edit the index passed in (3) comes back unchanged, and the row keeps its id while
        // its name changes.
        assertEquals(3, new SettingHelper(dev).updateDatabase(context, dev, "Front gate", "edit_device", devices, 3));

        DatabaseHelper db = new DatabaseHelper(context);
        try (Cursor cursor = db.loadSpecificDivice("CAMA-000001-ABCDE")) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals(id, cursor.getLong(0));
            assertEquals("Front gate", cursor.getString(1));
        }
        db.close();
    }

    @Test
    public void anAdminPasswordOver32BytesIsSetAndSignsIn() throws Exception {
        SimCamera barn = SimNetwork.get().find("CAMA-000101-FARMA");
        P2PDev dev = DeviceRecorder.device("CAMA-000101-FARMA", "123456");
        String longPassword = "barn-admin-password-of-forty-chars-long";
        try {
            DeviceRecorder rec = DeviceRecorder.connect(dev);
            SettingHelper helper = new SettingHelper(dev);
            helper.setAdminPassword("admin1", longPassword);
            // The first byte of the reply recorded for IOCtrl type 50, and below for type 48, must
            // be 0.
            assertEquals(0, rec.awaitIOCtrl(50)[0]);
            helper.sendAdminPassword(longPassword);
            assertEquals(0, rec.awaitIOCtrl(48)[0]);
        } finally {
            dev.stopConn(true);
            // Puts the simulated camera's admin password back so later tests can sign in with the
            // original one.
            barn.adminPassword = "admin1";
        }
    }
}
