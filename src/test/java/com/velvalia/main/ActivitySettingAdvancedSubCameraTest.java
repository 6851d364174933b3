/*
 * Robolectric tests for the page of one camera attached to a hub, reached from the hub's advanced
 * page against the simulated hub SMHT-000104-FARMD. setUp snapshots the hub's camera list and the
 * first camera's parameter bytes before connecting; tearDown puts both back, because the tests
 * delete a camera and rewrite those bytes in the shared simulator. openFirstCamera drives the hub
 * page's camera list and then starts the camera page from the intent the hub page produced. Each
 * test then checks what the camera page writes into the simulated bytes or returns to the hub
 * page.
 */
package com.velvalia.main;

import static com.velvalia.main.ActivitySettingTest.clickDialog;
import static com.velvalia.main.ActivitySettingTest.message;
import static com.velvalia.main.ActivitySettingTest.text;
import static com.velvalia.main.ActivitySettingTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.lorsatec.sdk.p2p.device.P2PDev;
import com.luda.farmcam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import p2plink.SimCamera;
import p2plink.SimNetwork;

/** A hub's camera, chosen on the hub's advanced page. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingAdvancedSubCameraTest {

    private SimCamera hub;
    private P2PDev dev;
    private List<SimCamera.SubCamera> subCameras;
    private byte[] params;
    private Activity advanced;
    private Intent started;

    @Before
    public void setUp() {
        AppTestSupport.phoneWithP2P();
        hub = SimNetwork.get().find("SMHT-000104-FARMD");
        // A separate list holding the same camera objects, so a deletion from the hub's list can
        // be undone in tearDown.
        subCameras = new ArrayList<>(hub.subCameras);
        // A copy, not the live array: the tests change the live array's bytes and tearDown needs
        // the values from before.
        params = hub.subCameras.get(0).params.clone();
        dev = AppTestSupport.connectedCamera("Field", "SMHT-000104-FARMD", "hub777");
    }

    @After
    public void tearDown() {
        // The connection is closed before the hub is restored so no late write from the app lands
        // on the restored state.
        dev.stopConn(true);
        // The list is rebuilt under its own monitor, so any other code synchronizing on it never
        // sees it empty or half-filled.
        synchronized (hub.subCameras) {
            hub.subCameras.clear();
            hub.subCameras.addAll(subCameras);
        }
        // Copied back into the same array object rather than replacing it, since the camera object
        // keeps that array and later tests read and write through it.
        System.arraycopy(params, 0, subCameras.get(0).params, 0, params.length);
    }

    /** Picks the first camera in the hub's list on the advanced page and opens its settings. */
    private Activity openFirstCamera() {
        // Index 0 is the hub connected in setUp, the only device in the app's list at this point.
        advanced = Robolectric.buildActivity(ActivitySettingAdvanced.class,
                new Intent().putExtra("P2PDev_index", 0)).setup().get();
        advanced.findViewById(R.id.advancedSubCameras).performClick();
        AppTestSupport.waitUntil("the hub's cameras", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The hub starts with two cameras, so its list dialog must show two rows before the first
        // one is picked.
        assertEquals(2, list.getListView().getCount());
        shadowOf(list.getListView()).performItemClick(0);
        // Kept in a field so the delete test can hand the camera page's result back to the hub
        // page for this same request.
        started = shadowOf(advanced).getNextStartedActivityForResult().intent;
        assertEquals(0, started.getIntExtra("SubChannel", -1));
        Activity a = Robolectric.buildActivity(ActivitySettingAdvanced_SubCamera.class, started).setup().get();
        // Each of these only fills in once the camera's values have arrived over the session, so
        // together they mark the page as fully loaded.
        AppTestSupport.waitUntil("the camera's settings", () -> text(a, R.id.edit_device_name).equals("Cam1")
                && a.findViewById(R.id.spin_resolution).isEnabled() && !text(a, R.id.txt_remaining_battery).isEmpty());
        return a;
    }

    @Test
    public void cameraSettingsLoadChangeAndTheNameIsSavedOnBack() {
        Activity a = openFirstCamera();
        assertEquals("87%", text(a, R.id.txt_remaining_battery));
        assertEquals(a.getString(R.string.channel_1_setting), text(a, R.id.textChannelSettingTitle));
        assertEquals("1.0.0.3", text(a, R.id.txt_fw_version));
        assertEquals(1, ((Spinner) a.findViewById(R.id.spin_resolution)).getSelectedItemPosition());
        assertEquals(50, ((SeekBar) a.findViewById(R.id.sbar_pir_sensitivity)).getProgress());

        ((Spinner) a.findViewById(R.id.spin_resolution)).setSelection(3);
        ((Spinner) a.findViewById(R.id.spin_led_intensity)).setSelection(2);
        ((Spinner) a.findViewById(R.id.spin_environment)).setSelection(2);
        SeekBar pir = a.findViewById(R.id.sbar_pir_sensitivity);
        pir.setProgress(80);
        // setProgress only moves the bar; the test calls the stop-tracking callback itself, as a
        // finished drag would, because that is the point where the value is expected to be sent.
        shadowOf(pir).getOnSeekBarChangeListener().onStopTrackingTouch(pir);
        byte[] p = subCameras.get(0).params;
        // Checks the bytes at offsets 2, 7, 3 and 5 of the camera's parameters against the values
        // that the three spinner rows and PIR setting 80 must produce.
        AppTestSupport.waitUntil("the new settings", () -> p[2] == 6 && p[7] == 100 && p[3] == 2 && p[5] == 80);

        type(a, R.id.edit_device_name, "Gate cam");
        a.findViewById(R.id.btn_back).performClick();
        // The back button asks the hub page to reload its camera list.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("getCurrentHubCameraList", false));
        // The name is stored from offset 8 of the parameter bytes; "Gate cam" fills 8 bytes there.
        AppTestSupport.waitUntil("the new name", () -> new String(p, 8, 8, StandardCharsets.UTF_8).equals("Gate cam"));
    }

    @Test
    public void deleteRemovesTheCameraFromTheHub() {
        Activity a = openFirstCamera();
        a.findViewById(R.id.btn_delete_device).performClick();
        // Deleting first asks for confirmation; only the positive button removes the camera.
        assertEquals(a.getString(R.string.txtRemoveDevice), message());
        clickDialog(R.id.message_dialog_positive);
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("getCurrentHubCameraList", false));
        // The hub drops from two cameras to one.
        AppTestSupport.waitUntil("the camera removed", () -> hub.subCameras.size() == 1);

        // The hub's page lists its cameras again.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Feeds the camera page's result into the hub page under the request that started it,
        // which must make the hub page fetch and show its list again.
        shadowOf(advanced).receiveResult(started, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        // A new dialog object, not the first list, shows that the list was reopened rather than
        // left as it was.
        AppTestSupport.waitUntil("the list again", () -> ShadowAlertDialog.getLatestAlertDialog() != first);
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
    }

    @Test
    public void hardwareBackLeavesTheNameAsItWas() {
        Activity a = openFirstCamera();
        type(a, R.id.edit_device_name, "Gate cam");
        // The key event goes straight to onKeyDown, the hardware-back path, unlike the on-screen
        // back button in the first test.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        // The default is true, so this passes only when the result carries the flag explicitly set
        // to false.
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("getCurrentHubCameraList", true));
        // Bytes 8 to 11 still read "Cam1", so the typed name was not sent.
        assertEquals("Cam1", new String(subCameras.get(0).params, 8, 4, StandardCharsets.UTF_8));
    }
}
