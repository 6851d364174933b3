/*
 * Exercises the four-cell live view the way a user reaches it: cameras are saved, the device list
 * activity connects them, and its quad button starts the quad view, which the tests then build
 * from the intent that was started. Helpers find a cell by index, wait for its first frames, and
 * tap its video to switch between the single view of that cell and all four cells. Each test then
 * works one function bar button of a single cell against the camera's simulated state, such as
 * recording, pan and tilt points, intercom, light, door lock and the hub's sub cameras. Tests that
 * change a SimCamera field or add another phone undo it afterwards, because SimNetwork returns the
 * same camera objects to every test.
 */
package com.velvalia.main;

import static com.velvalia.main.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.sdk.activity.helper.LiveViewQuadHelper;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.ui.TouchedView;
import com.luda.farmcam.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import p2plink.SimCamera;
import p2plink.SimNetwork;

/**
 * The four-camera view as a user opens it: cameras saved, the device list started, its quad button
 * tapped; the quad view gets the intent the device list sends. The simulated cameras answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLiveViewQuadTest {
    /**
     * Each entry is name, DID and password, in the order saveCamera and connect take them.
     */
    private static final String[] BARN = { "Barn", "CAMA-000101-FARMA", "123456" };
    private static final String[] DOOR = { "Door", "RVDP-000103-FARMC", "bell55" };
    private static final String[] FIELD = { "Field", "SMHT-000104-FARMD", "hub777" };
    private static final String[] SILO = { "Silo", "CAMA-000105-FARME", "123456" };
    private static final String[] YARD = { "Yard", "LITE-000106-FARMF", "lamp66" };
    private static final String[] PEN = { "Pen", "CAMA-000109-FARMI", "ptz999" };

    /**
     * Both controllers are kept so teardown can close whichever activities a test built.
     */
    private ActivityController<ActivityMain> main;
    private ActivityController<ActivityLiveViewQuad> quad;

    @After
    public void tearDown() {
        // The quad view is closed before the device list that started it; either may be null when
        // a test never built it.
        if (quad != null) quad.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
    }

    /** Saves the cameras and starts the device list, which connects them. */
    private ActivityMain startMain(String[]... cameras) {
        // Cameras are saved before the device list starts so it loads and connects them on setup.
        for (String[] c : cameras) AppTestSupport.saveCamera(c[0], c[1], c[2]);
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        // The wait ends only when the static device list has one entry per saved camera and every
        // entry reports a connection info above 5001; one entry still at or below it keeps the
        // wait going.
        waitUntil("connection attempts", () -> ActivityMain.deviceList.size() == cameras.length
                && ActivityMain.deviceList.stream().allMatch(d -> d.getConnInfo() > 5001));
        return main.get();
    }

    /** The device list's quad button; with no camera chosen, the first four fill the cells. */
    private ActivityLiveViewQuad openQuad(String[]... cameras) {
        return tapQuad(startMain(cameras));
    }

    private ActivityLiveViewQuad tapQuad(ActivityMain m) {
        m.findViewById(R.id.img_quad_view).performClick();
        // A one-element array holds the intent because the lambda cannot assign a local; assigning
        // inside the poll keeps the intent that getNextStartedActivity has already taken off the
        // queue.
        Intent[] started = new Intent[1];
        waitUntil("quad view started", () -> (started[0] = shadowOf(m).getNextStartedActivity()) != null);
        quad = Robolectric.buildActivity(ActivityLiveViewQuad.class, started[0]).setup();
        return quad.get();
    }

    private static SimCamera sim(String[] camera) {
        return SimNetwork.get().find(camera[1]);
    }

    /** Another phone watching the camera. */
    private static P2PDev otherPhone(String[] camera) {
        return AppTestSupport.connect(camera[1], camera[2]);
    }

    private static View cell(ActivityLiveViewQuad q, int i) {
        // Index 0 to 3 maps to the four cell layouts; any other index throws from the array.
        int[] ids = { R.id.liveViewCell1, R.id.liveViewCell2, R.id.liveViewCell3, R.id.liveViewCell4 };
        return q.findViewById(ids[i]);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void awaitFrames(ActivityLiveViewQuad q, int i) {
        // A cell counts as streaming only when its resolution text is filled and its video view
        // holds a frame, so text from a session without pictures does not end the wait.
        waitUntil("frames in cell " + i, () -> text(cell(q, i), R.id.liveCellResolution).length() > 0
                && ((TouchedView) cell(q, i).findViewById(R.id.liveCellTochvLiveView)).getLastFrame() != null);
    }

    /** Taps the cell's video: single view of that cell, or back to the four cells. */
    private static void tap(ActivityLiveViewQuad q, int i) {
        cell(q, i).findViewById(R.id.liveCellTochvLiveView).performClick();
        // Idling the main looper lets the posted layout changes run before the caller asserts on
        // visibility.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the cell in single view once its first frames are shown. */
    private ActivityLiveViewQuad single(int i, String[]... cameras) {
        ActivityLiveViewQuad q = openQuad(cameras);
        awaitFrames(q, i);
        tap(q, i);
        return q;
    }

    private static ImageButton button(ActivityLiveViewQuad q, int i, int id) {
        return cell(q, i).findViewById(id);
    }

    private static boolean shows(ImageView view, int drawableId) {
        // Compares the resource the drawable was made from; a view with no drawable counts as not
        // showing it.
        return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() == drawableId;
    }

    private static void touch(View v, int action) {
        // Event times and coordinates are zero because only the action matters to the buttons
        // touched here.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void eachCellStreamsItsCameraWithItsStatus() {
        ActivityLiveViewQuad q = openQuad(BARN, DOOR, FIELD);
        // Only three cameras are saved, so cells 0 to 2 get streams and cell 3 stays empty.
        for (int i = 0; i < 3; i++) awaitFrames(q, i);
        assertEquals("320X180", text(cell(q, 0), R.id.liveCellResolution));
        assertEquals("240X180", text(cell(q, 1), R.id.liveCellResolution));
        assertTrue(text(cell(q, 2), R.id.liveCellSessionInfo).startsWith("Direct, N="));
        // The empty fourth cell hides its play button.
        assertEquals(View.GONE, cell(q, 3).findViewById(R.id.imgb_play).getVisibility());
    }

    @Test
    public void theCellsShowTheCamerasChosenInTheList() {
        ActivityMain m = startMain(BARN, DOOR);
        m.findViewById(R.id.img_setting).performClick();
        // Lets the edit mode of the list settle before its row is touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((ListView) m.findViewById(R.id.lst_cams)).getChildAt(0).findViewById(R.id.img_segment).performClick();
        // The second tap leaves edit mode, so the quad button then opens the view with the choice
        // made on row 0.
        m.findViewById(R.id.img_setting).performClick();
        ActivityLiveViewQuad q = tapQuad(m);
        awaitFrames(q, 1);
        // The first list entry opens no AV channel and its cell shows no play button, while cell 1
        // streams.
        assertEquals(0, ActivityMain.deviceList.get(0).getAVChannelStatus());
        assertEquals(View.GONE, cell(q, 0).findViewById(R.id.imgb_play).getVisibility());
    }

    @Test
    public void camerasThatCannotConnectShowNoStream() {
        // The first entry has a wrong password, so only the third camera is expected to stream.
        ActivityLiveViewQuad q = openQuad(new String[] { "Barn", BARN[1], "wrong" }, SILO, DOOR);
        // Waiting for the working cell's frames first gives the other two enough time to fail.
        awaitFrames(q, 2);
        // The two refused entries must reach the codes 5004 and 5005; until both do, the cells
        // could still be connecting and the empty text would prove nothing.
        waitUntil("refused", () -> ActivityMain.deviceList.get(0).getConnInfo() == 5004
                && ActivityMain.deviceList.get(1).getConnInfo() == 5005);
        for (int i = 0; i < 2; i++) {
            assertEquals("", text(cell(q, i), R.id.liveCellResolution));
            assertEquals("", text(cell(q, i), R.id.liveCellSessionInfo));
        }
    }

    @Test
    public void aTapShowsOneCellWithItsFunctionBarsAndAnotherTapAllFour() {
        ActivityLiveViewQuad q = single(1, BARN, DOOR);
        // In single view the other cells and the quad button are gone and the shown cell's
        // function bar appears.
        assertEquals(View.GONE, cell(q, 0).getVisibility());
        assertEquals(View.VISIBLE, button(q, 1, R.id.btnIntercomm).getVisibility());
        assertEquals(View.GONE, q.findViewById(R.id.liveview_img_quad).getVisibility());
        tap(q, 1);
        assertEquals(View.VISIBLE, cell(q, 0).getVisibility());
        // isShown is used because the button may still be visible in its own right while its bar
        // is hidden.
        assertFalse(button(q, 1, R.id.btnIntercomm).isShown());
    }

    @Test
    public void snapshotOfTheShownCellIsSaved() {
        // Storage must be mounted before the snapshot, otherwise no file is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityLiveViewQuad q = single(0, BARN);
        button(q, 0, R.id.btnSnapshot).performClick();
        assertEquals(q.getString(R.string.tips_snapshot1), ShadowToast.getTextOfLatestToast());
        // Exactly one picture in the snapshot folder means one tap saved one file.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "snapshot").listFiles().length);
    }

    @Test
    public void soundPlaysTheCameraAudio() {
        AtomicInteger played = new AtomicInteger();
        // The listener adds up bytes written to any AudioTrack, so any audio the screen plays
        // counts.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            ActivityLiveViewQuad q = single(0, BARN);
            ImageButton sound = button(q, 0, R.id.btnSound);
            sound.performClick();
            assertTrue(shows(sound, R.drawable.btn_selor_sound_on));
            waitUntil("audio played", () -> played.get() > 0);
        } finally {
            // The listener is registered statically on the shadow, so it is removed even when the
            // test fails, to keep it out of later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void manualRecordingStartsOnTheCameraAndShowsTheDot() {
        SimCamera barn = sim(BARN);
        ActivityLiveViewQuad q = single(0, BARN);
        button(q, 0, R.id.btnRec).performClick();
        waitUntil("recording", () -> cell(q, 0).findViewById(R.id.liveCellRecordingNow).getVisibility() == View.VISIBLE);
        assertTrue(barn.recording);
        // A second tap while the card is recording only shows a toast; it does not stop the
        // camera.
        button(q, 0, R.id.btnRec).performClick();
        assertEquals(q.getString(R.string.tips_sdcard_recording), ShadowToast.getTextOfLatestToast());
        // The camera object is shared through SimNetwork, so its recording flag is reset for later
        // tests.
        barn.recording = false;
    }

    @Test
    public void ptzDialogStoresAPointAndOffersIt() {
        SimCamera barn = sim(BARN);
        ActivityLiveViewQuad q = single(0, BARN);
        // The button is tapped again on each poll until a dialog appears, which happens only after
        // the camera's stored points have reached the screen.
        waitUntil("stored points", () -> {
            button(q, 0, R.id.btnPtzZero).performClick();
            return ShadowDialog.getLatestDialog() != null;
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRecordPoint2).performClick();
        // Byte 8 of the second sensor entry turns 1 when point 2 is recorded on the camera.
        waitUntil("point 2 stored", () -> barn.sensors.get(1)[8] == 1);
        // Cleared again so later tests start with point 2 unrecorded, while the screen keeps what
        // it already received.
        barn.sensors.get(1)[8] = 0;
        button(q, 0, R.id.btnPtzZero).performClick();
        // Reopening the dialog shows point 2's own icon, proving the screen took the new point.
        assertTrue(shows(ShadowDialog.getLatestDialog().findViewById(R.id.ivPtzPoint2), R.drawable.btn_selor_point2));
    }

    @Test
    public void ptzMenusStoreAPointOnACameraWithoutAdvancedPtz() {
        SimCamera pen = sim(PEN);
        ActivityLiveViewQuad q = single(0, PEN);
        // On this camera the button opens popup menus instead of the preset dialog.
        button(q, 0, R.id.btnPtzZero).performClick();
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(2).performClick();
        // Item 0 of the first popup and item 2 of the next record point 3, which sets byte 8 of
        // the third sensor entry.
        waitUntil("point 3 stored", () -> pen.sensors.get(2)[8] == 1);
        pen.sensors.get(2)[8] = 0;
    }

    @Test
    public void intercomTalksWhileHeld() {
        SimCamera door = sim(DOOR);
        ActivityLiveViewQuad q = single(0, DOOR);
        View talk = button(q, 0, R.id.btnIntercomm);
        View talking = cell(q, 0).findViewById(R.id.liveCellUsingIntercom);
        // A press opens the camera's speaker and shows the talking mark; the release frees both.
        touch(talk, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, talking.getVisibility());
        assertTrue(door.speaker != null);
        touch(talk, MotionEvent.ACTION_UP);
        // After release the mark is INVISIBLE rather than GONE, so the cell keeps its layout.
        assertEquals(View.INVISIBLE, talking.getVisibility());
        assertEquals(null, door.speaker);
    }

    @Test
    public void intercomIsBusyWhileAnotherPhoneTalks() {
        ActivityLiveViewQuad q = single(0, DOOR);
        P2PDev other = otherPhone(DOOR);
        try {
            // The other phone takes the intercom first; a return of 0 means it got it.
            assertEquals(0, other.startIntercom());
            touch(button(q, 0, R.id.btnIntercomm), MotionEvent.ACTION_DOWN);
            // This phone's press is refused with the busy toast and no talking mark.
            assertEquals(q.getString(R.string.toast_systembusy), ShadowToast.getTextOfLatestToast());
            assertEquals(View.INVISIBLE, cell(q, 0).findViewById(R.id.liveCellUsingIntercom).getVisibility());
        } finally {
            // The other phone's connection is closed even if an assertion fails, so the camera's
            // slot is free for later tests.
            other.stopConn(true);
        }
    }

    @Test
    public void lightSwitchShowsTheCameraLightAndSwitchesIt() {
        SimCamera yard = sim(YARD);
        // The light is on before the view opens, so the icon must change from its default to match
        // the camera.
        yard.lightOn = true;
        ActivityLiveViewQuad q = single(0, YARD);
        ImageButton light = button(q, 0, R.id.btnLightSwitch);
        waitUntil("light shown on", () -> shows(light, R.drawable.btn_lighton_liveview));
        light.performClick();
        // The icon turns off at once on tap; the camera follows later over the connection.
        assertTrue(shows(light, R.drawable.btn_lightoff_liveview));
        waitUntil("light off", () -> !yard.lightOn);
    }

    /** Auto-login is saved with the password, and then opens the lock at once, with one request. */
    @Test
    public void doorLockOpensWithTheAdminPasswordAndThenByAutoLogin() {
        ActivityLiveViewQuad q = single(0, DOOR);
        ImageButton lock = button(q, 0, R.id.btnDoorLock1);
        // Dialogs shown so far are counted because ShadowDialog keeps those of earlier steps.
        int dialogs = ShadowDialog.getShownDialogs().size();
        lock.performClick();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtAdminPassword)).setText("admin3");
        // Checking auto login saves the password so the next tap sends it without asking.
        dialog.findViewById(R.id.check_auto_login).performClick();
        dialog.findViewById(R.id.message_dialog_positive).performClick();
        String granted = q.getString(R.string.toast_rvdp_door_lock_action_granted);
        waitUntil("granted", () -> granted.equals(ShadowToast.getTextOfLatestToast()));
        int toasts = ShadowToast.shownToastCount();
        lock.performClick();
        // The second tap must add a toast without opening a dialog, since the saved password is
        // sent directly.
        waitUntil("granted again", () -> ShadowToast.shownToastCount() > toasts);
        try {
            // Real time lets a second reply from the camera, if any were sent, reach the main
            // thread before the toasts are counted.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one more toast means the second tap sent one request and got one answer.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aRefusedDoorLockAsksForThePasswordAgain() {
        ActivityLiveViewQuad q = single(0, DOOR);
        button(q, 0, R.id.btnDoorLock1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtAdminPassword)).setText("wrong");
        dialog.findViewById(R.id.message_dialog_positive).performClick();
        String rejected = q.getString(R.string.toast_rvdp_door_lock_action_rejected);
        waitUntil("rejected", () -> rejected.equals(ShadowToast.getTextOfLatestToast()));
        // A refusal opens a fresh password dialog rather than reusing the first one.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void hubSwitchesItsCameraAndShowsItsBattery() {
        ActivityLiveViewQuad q = single(0, FIELD);
        ImageView battery = cell(q, 0).findViewById(R.id.ivPowerMode);
        // The hub's first sub camera shows its battery level before anything is switched.
        waitUntil("battery of camera 1", () -> shows(battery, R.drawable.img_power_01));
        ImageButton next = button(q, 0, R.id.btnCameraSwitch);
        // The switch button is enabled only once the hub has listed its cameras.
        waitUntil("cameras listed", next::isEnabled);
        next.performClick();
        // After the switch the icon names camera 2 and a dialog is shown while it changes.
        assertTrue(shows(next, R.drawable.btn_selor_video_switch_2));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The second sub camera is charging, which the battery view shows as an animation.
        waitUntil("camera 2 charging", () -> battery.getDrawable() instanceof AnimationDrawable);
    }

    @Test
    public void aHubCameraWithAnEmptyBatteryShowsOffline() {
        SimCamera.SubCamera second = sim(FIELD).subCameras.get(1);
        // The second sub camera stops charging, so switching to it shows the cell offline; the
        // flag is restored in the finally block for later tests.
        second.charging = false;
        try {
            ActivityLiveViewQuad q = single(0, FIELD);
            ImageButton next = button(q, 0, R.id.btnCameraSwitch);
            waitUntil("cameras listed", next::isEnabled);
            next.performClick();
            waitUntil("offline", () -> cell(q, 0).findViewById(R.id.liveCellOffline).getVisibility() == View.VISIBLE);
            assertEquals(q.getString(R.string.info_offline_tips), text(cell(q, 0), R.id.liveCellTextViewOfflineTips));
        } finally {
            second.charging = true;
        }
    }

    @Test
    public void theHubCellKeepsItsCameraAfterAPause() {
        ActivityLiveViewQuad q = single(0, FIELD);
        ImageButton next = button(q, 0, R.id.btnCameraSwitch);
        waitUntil("cameras listed", next::isEnabled);
        next.performClick();
        // Taps back to four cells before the pause, so the chosen sub camera must be saved across
        // it.
        tap(q, 0);
        quad.pause();
        // The pause stores the chosen sub camera's index in the app's private preferences, 1
        // meaning the second one.
        assertEquals(1, q.getSharedPreferences(q.getPackageName(), Context.MODE_PRIVATE)
                .getInt(LiveViewQuadHelper.MY_SUBCAMERA_INDEX, 0));
        quad.resume();
        // the old frame still shows: wait for the hub's list, which sets the cell's camera
        waitUntil("cameras listed again", next::isEnabled);
        tap(q, 0);
        assertTrue(shows(button(q, 0, R.id.btnCameraSwitch), R.drawable.btn_selor_video_switch_2));
    }

    @Test
    public void hubCellsKeepAndShowTheirLastFrame() {
        ActivityLiveViewQuad q = openQuad(BARN, FIELD);
        awaitFrames(q, 1);
        quad.pause();
        // Pausing writes the hub cell's last frame as a JPEG named after the hub's DID.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MyCamera/HubCamera/LastFrame_" + FIELD[1] + ".jpg").exists());
        quad.resume();
        awaitFrames(q, 0);
        tap(q, 0);
        // Two taps open and close the single view of cell 0, after which cell 1 shows no session
        // info set.
        tap(q, 0);
        assertEquals(View.GONE, cell(q, 1).findViewById(R.id.liveCellSessionInfoSet).getVisibility());
    }

    /** The camera restarts and two other phones get in first: this one finds it full. */
    @Test
    public void aDroppedSessionAndThenAFullCamera() {
        ActivityLiveViewQuad q = openQuad(BARN);
        awaitFrames(q, 0);
        // Closing all sessions on the camera empties the cell's resolution text while the phone
        // tries to reconnect.
        sim(BARN).dropSessions();
        waitUntil("session closed", () -> text(cell(q, 0), R.id.liveCellResolution).isEmpty());
        // Two other phones connect while this one is out; the quad view then finds the camera full
        // when it retries.
        P2PDev one = otherPhone(BARN), two = otherPhone(BARN);
        try {
            // A second of looper time lets the screen's reconnect timer fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String full = q.getString(R.string.tips_connection_full);
            waitUntil("full", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && full.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            // Confirming the full-camera alert closes the quad view.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(q.isFinishing());
        } finally {
            one.stopConn(true);
            two.stopConn(true);
        }
    }
}
