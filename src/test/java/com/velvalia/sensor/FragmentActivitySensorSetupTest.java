/*
 * Robolectric tests that drive FragmentActivitySensorSetup against the simulated doorbell
 * "RVDP-000103-FARMC" from SimNetwork. setUp snapshots the camera's sensor entries. tearDown stops
 * every app connection, restores those entries, clears the recorded pan/tilt moves and makes new
 * sensors answer again, so each test starts from the same camera. Each test first calls open() (or
 * openPanControl, which adds an entry before opening). It then clicks views, runs the main looper,
 * and checks both the shown list rows and the raw bytes the camera holds. Every read or write of
 * the camera's fields here holds the camera's monitor.
 */
package com.velvalia.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.ui.TouchedView;
import com.luda.farmcam.R;
import com.velvalia.main.ActivityMain;
import com.velvalia.main.ActivitySettingAdvanced;
import com.velvalia.main.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import p2plink.SimCamera;
import p2plink.SimNetwork;

/** Sensor setup of the doorbell (the model that pairs tags, buttons and door chimes), opened from its advanced settings. */
@RunWith(RobolectricTestRunner.class)
public class FragmentActivitySensorSetupTest {

    private SimCamera cam;
    /**
     * Deep copies of the camera's entries taken in setUp; each array is cloned so that bytes
     * written into an entry during a test do not change what tearDown puts back.
     */
    private final List<byte[]> cameraSensors = new ArrayList<>();
    /**
     * Kept so tests can recreate, pause and resume the screen; host is swapped for the new
     * instance after a recreate.
     */
    private ActivityController<FragmentActivitySensorSetup> screen;
    private FragmentActivitySensorSetup host;

    @Before
    public void setUp() {
        AppTestSupport.phoneWithP2P();
        cam = SimNetwork.get().find("RVDP-000103-FARMC");
        synchronized (cam) {
            // The lock is held while copying so the list is not changed during the loop.
            for (byte[] entry : cam.sensors) cameraSensors.add(entry.clone());
        }
    }

    @After
    public void tearDown() {
        // Stopping every device in ActivityMain.deviceList keeps a connection made by one test
        // from carrying into the next.
        for (P2PDev d : ActivityMain.deviceList) d.stopConn(true);
        synchronized (cam) {
            cam.sensors.clear();
            // Clearing before addAll drops entries a test added (a paired sensor, the motion
            // sensor of openPanControl) and brings back any a test cut off.
            cam.sensors.addAll(cameraSensors);
            cam.ptMoves.clear();
            // Tests that make new sensors stay silent set this to false; it is reset here even
            // when such a test fails early.
            cam.newSensorAnswers = true;
        }
    }

    /** The doorbell's advanced settings, then their sensor setup row, as a user opens it. */
    private void open() {
        P2PDev door = AppTestSupport.connectedCamera("Door", "RVDP-000103-FARMC", "bell55");
        // The sensor setup row is clicked only after the camera is connected and its parameters
        // report sensor setup support.
        AppTestSupport.waitUntil("the doorbell's model", () -> door.isConnected() && door.getParam().isSupportSensorSetup());
        ActivitySettingAdvanced advanced = Robolectric.buildActivity(ActivitySettingAdvanced.class,
                new Intent().putExtra("P2PDev_index", 0)).setup().get();
        advanced.findViewById(R.id.advancedSensorSetup).performClick();
        // The click starts an activity; Robolectric only records the intent, which is taken back
        // here and built for real, so the sensor screen gets the extras the settings screen put in
        // it.
        screen = Robolectric.buildActivity(FragmentActivitySensorSetup.class, shadowOf(advanced).getNextStartedActivity());
        // setup() takes the activity through create, start and resume before any view is looked
        // up.
        host = screen.setup().get();
    }

    /** Lets the screen's timers run (the pairing poll waits 2 s) until the condition holds. */
    private static void await(String what, BooleanSupplier condition) {
        AppTestSupport.waitUntil(what, () -> {
            // Each check advances fake main-looper time by 500 ms, so a 2 s poll needs about four
            // checks to fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    private void click(int id) {
        // performClick also works on hidden views, so asserting isShown first makes a click on a
        // page that is not on screen fail the test.
        assertTrue(host.findViewById(id).isShown());
        host.findViewById(id).performClick();
        // idle() runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    /** The names in the sensor list's shown rows (a deleted sensor's row is hidden). */
    private List<String> shownSensors() {
        List<String> names = new ArrayList<>();
        ListView list = host.findViewById(R.id.list_sensor);
        // A missing or hidden list, for example while the add or edit page is showing, counts as
        // no sensors.
        if (list == null || !list.isShown()) return names;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so each row reflects the
            // adapter's current data.
            View row = list.getAdapter().getView(i, null, list);
            if (row.getVisibility() == View.VISIBLE) names.add(((TextView) row.findViewById(R.id.sensor_name)).getText().toString());
        }
        return names;
    }

    private void openSensor(int row) {
        ((ListView) host.findViewById(R.id.list_sensor)).performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An entry of the camera's sensor list: 8 enable, 9 position or melody, 14.. name. */
    private byte cameraSensor(int index, int offset) {
        synchronized (cam) {
            return cam.sensors.get(index)[offset];
        }
    }

    private String cameraSensorName(int index) {
        synchronized (cam) {
            // The name occupies bytes 14 to 31 of the entry; trim() also drops trailing zero
            // bytes, since it removes every char at or below a space.
            return new String(cam.sensors.get(index), 14, 18).trim();
        }
    }

    @Test
    public void firstSensorIsNamedAndPaired() {
        // The list shows entries from index 3 on (3 holds Tag#1 and 4 holds Button#1 in the other
        // tests); cutting the list to three entries leaves the screen with no sensors.
        synchronized (cam) {
            while (cam.sensors.size() > 3) cam.sensors.remove(3);
        }
        open();
        assertTrue(shownSensors().isEmpty());

        click(R.id.ivAddSensor);
        // For this model the add page offers a tag and a door chime but no gate motion sensor.
        assertTrue(host.findViewById(R.id.setup_select_tag).isShown());
        assertTrue(host.findViewById(R.id.setup_select_doorchime).isShown());
        assertFalse(host.findViewById(R.id.setup_select_gate_pir).isShown());
        click(R.id.setup_select_tag);
        EditText name = host.findViewById(R.id.sensorSetupEditName);
        // With no tag in the list, the proposed name is Tag#0.
        assertEquals("Tag#0", name.getText().toString());
        name.setText("Gate tag");
        click(R.id.sensorSetupNext);
        // One second of fake time after Next, the pairing progress is expected to read 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("30", text(R.id.tv_pairring_progress));
        assertTrue(host.findViewById(R.id.rlPairingProgressStatus).isShown());

        await("the paired tag", () -> shownSensors().equals(List.of("Gate tag")));
        // The new tag becomes the first listed entry, index 3, with byte 8 set to 1 and the typed
        // name stored.
        assertEquals(1, cameraSensor(3, 8));
        assertEquals("Gate tag", cameraSensorName(3));
    }

    @Test
    public void sensorThatDoesNotAnswerIsPairedOnTheSecondTry() {
        open();
        await("the doorbell's sensors", () -> shownSensors().equals(List.of("Tag#1", "Button#1")));
        synchronized (cam) {
            // With new sensors silent, pairing cannot finish and the screen has to reach its
            // timeout.
            cam.newSensorAnswers = false;
        }
        click(R.id.ivAddSensor);
        click(R.id.setup_select_button);
        click(R.id.sensorSetupNext);
        // When the countdown ends, the retry button is shown and the progress box is hidden.
        await("the end of the countdown", () -> host.findViewById(R.id.ivPairingRepair).isShown());
        assertEquals(host.getString(R.string.pairringNotComplete), text(R.id.pairingStatus));
        assertFalse(host.findViewById(R.id.rlPairingProgressStatus).isShown());

        synchronized (cam) {
            cam.newSensorAnswers = true;
        }
        // The retry runs only after new sensors answer again; the new button gets the next number,
        // Button#2, next to Button#1.
        click(R.id.ivPairingRepair);
        assertTrue(host.findViewById(R.id.rlPairingProgressStatus).isShown());
        await("the paired button", () -> shownSensors().equals(List.of("Tag#1", "Button#1", "Button#2")));
    }

    @Test
    public void editedNameSmartvestModeAndMelodyAreSavedOnTheCamera() {
        open();
        await("the doorbell's sensors", () -> shownSensors().equals(List.of("Tag#1", "Button#1")));
        openSensor(0);
        assertEquals("Tag#1", text(R.id.sensorEditName));
        // A tag's edit page has no pan control and no melody list.
        assertFalse(host.findViewById(R.id.sensorEditCameraPanControl).isShown());
        assertFalse(host.findViewById(R.id.list_melody_list).isShown());
        ((EditText) host.findViewById(R.id.sensorEditName)).setText("Porch tag");
        click(R.id.chkSmartvestMode);
        click(R.id.sensorEditSave);
        // Saving the tag with Smartvest mode ticked must leave 17 in byte 8 of entry 3 and show
        // the new name in the list.
        await("the tag saved", () -> cameraSensor(3, 8) == 17 && shownSensors().equals(List.of("Porch tag", "Button#1")));
        assertEquals("Porch tag", cameraSensorName(3));

        openSensor(1);
        // The button's edit page has no Smartvest box but does show the melody list.
        assertFalse(host.findViewById(R.id.chkSmartvestMode).isShown());
        ListView melodies = host.findViewById(R.id.list_melody_list);
        assertTrue(melodies.isShown());
        // Rows are rebuilt from the adapter after the click, so the checks show the choice was
        // stored in the adapter, with row 2 ticked and row 1 cleared.
        melodies.getAdapter().getView(2, null, melodies).findViewById(R.id.ckbContent).performClick();
        assertTrue(((CheckBox) melodies.getAdapter().getView(2, null, melodies).findViewById(R.id.ckbContent)).isChecked());
        assertFalse(((CheckBox) melodies.getAdapter().getView(1, null, melodies).findViewById(R.id.ckbContent)).isChecked());
        click(R.id.sensorEditSave);
        // Melody row 2 is stored as 2 in byte 9 of the button's entry, index 4.
        await("the melody saved", () -> cameraSensor(4, 9) == 2);
    }

    @Test
    public void deletedSensorLeavesTheListAndBackCloses() {
        open();
        await("the doorbell's sensors", () -> shownSensors().equals(List.of("Tag#1", "Button#1")));
        openSensor(1);
        click(R.id.sensorEditDelete);
        // Deleting writes 0 to byte 8 of entry 4; the entry stays on the camera, so its row is
        // hidden rather than removed.
        await("the button deleted", () -> cameraSensor(4, 8) == 0);
        await("the list", () -> shownSensors().equals(List.of("Tag#1")));

        openSensor(0);
        // The first back press leaves the edit page for the list; only the second one finishes the
        // activity.
        host.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.findViewById(R.id.list_sensor).isShown());
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }

    /** Opens the pan page of a motion sensor that the camera holds at index 5 (its model pairs none itself). */
    private TouchedView openPanControl() {
        // A 32-byte entry laid out like the others: byte 8 = 1 and the name at byte 14. Appended
        // after Tag#1 and Button#1, it sits at index 5 and shows as the third row.
        byte[] pir = new byte[32];
        pir[0] = 7;
        pir[5] = 17;
        pir[8] = 1;
        System.arraycopy("PIR#2".getBytes(), 0, pir, 14, 5);
        synchronized (cam) {
            cam.sensors.add(pir);
        }
        open();
        await("the doorbell's sensors", () -> shownSensors().equals(List.of("Tag#1", "Button#1", "PIR#2")));
        openSensor(2);
        click(R.id.sensorEditCameraPanControl);
        TouchedView live = host.findViewById(R.id.panCtrlTochvLiveView);
        // The pan page is only used after the live view has received a frame.
        await("the live picture", () -> live.getLastFrame() != null);
        return live;
    }

    @Test
    public void panControlTurnsTheCameraAndStoresTheMotionSensorsPosition() {
        openPanControl();

        // Up and then left must reach the camera as moves 2 and 4, in that order.
        click(R.id.panCtrlPt_arrow_up);
        click(R.id.panCtrlPt_arrow_left);
        await("the camera turned", () -> {
            synchronized (cam) {
                return cam.ptMoves.equals(List.of(2, 4));
            }
        });
        // Reset must bring the camera home, which empties its list of moves.
        click(R.id.panCtrlReset);
        await("the camera at home", () -> {
            synchronized (cam) {
                return cam.ptMoves.isEmpty();
            }
        });
        click(R.id.panCtrlPanSave);
        // Saving stores 1 in byte 9 of the motion sensor's entry and returns to the list page.
        await("the position stored", () -> cameraSensor(5, 9) == 1);
        assertTrue(host.findViewById(R.id.ivAddSensor).isShown());
    }

    @Test
    public void turnedPhoneShowsTheListAgain() {
        open();
        await("the doorbell's sensors", () -> shownSensors().equals(List.of("Tag#1", "Button#1")));
        click(R.id.ivAddSensor);
        click(R.id.setup_select_tag);
        // recreate() builds a new activity instance; host must point at it, or later lookups would
        // go to the destroyed one. The add flow is not restored, so the list shows again.
        host = screen.recreate().get();
        await("the list", () -> shownSensors().equals(List.of("Tag#1", "Button#1")));
    }

    @Test
    public void livePictureAndPairingGoOnWhenTheAppComesBack() throws InterruptedException {
        TouchedView live = openPanControl();
        screen.pause();
        // Real time passes while paused; idle() then runs what was posted, so the frame read next
        // is the last one from before resume.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap before = live.getLastFrame();
        screen.resume();
        // A different Bitmap object, not different pixels, counts as a new picture.
        await("a new picture", () -> live.getLastFrame() != before);

        // Back leaves the pan page for the list, where the add button is clicked.
        host.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (cam) {
            cam.newSensorAnswers = false;
        }
        click(R.id.ivAddSensor);
        click(R.id.setup_select_button);
        click(R.id.sensorSetupNext);
        // Pausing and resuming in the middle of the countdown must not stop it from reaching its
        // end.
        screen.pause().resume();
        await("the end of the countdown", () -> host.findViewById(R.id.ivPairingRepair).isShown());
    }

    @Test
    public void droppedSessionClosesSensorSetup() {
        open();
        cam.dropSessions();
        // Waits without the looper steps that await adds; the screen must finish once the camera
        // drops its sessions.
        AppTestSupport.waitUntil("sensor setup closed", host::isFinishing);
    }
}
