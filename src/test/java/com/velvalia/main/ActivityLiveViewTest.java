/*
 * Tests the single-camera live view, opened with the device list's extras, from a notification, or
 * by the list's own thumbnail tap. Helpers save a camera in the database with its model, start the
 * screen, and wait either in looper time for the screen's timers or in real time for the camera's
 * connection threads. The tests then cover streaming and leaving, orientation, the low-bandwidth
 * offer, snapshot, sound, recording, pan and tilt, talk, door locks, arming, lights and the hub's
 * sub cameras. Any field of a SimCamera that a test changes is set back, because SimNetwork hands
 * every test the same camera objects, and other phones and the static device list are cleared in
 * teardown.
 */
package com.velvalia.main;

import static com.velvalia.main.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.p2p.device.DeviceRecorder;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLGetOnetDevInfoResp;
import com.lorsatec.sdk.p2p.device.extend.hubcamera.Ex_IOCTRLRemoteCameraList;
import com.lorsatec.sdk.p2p.device.extend.hubcamera.HubCameraHelper;
import com.lorsatec.sdk.ui.BatteryView;
import com.lorsatec.sdk.ui.TouchedView;
import com.luda.farmcam.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import p2plink.SimCamera;
import p2plink.SimNetwork;

/**
 * The live view's jobs, opened as ActivityMain's thumbnail tap opens it (its extras) or as a
 * notification opens it (only the DID), on cameras of the stand-in's network.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLiveViewTest {
    /**
     * Each DID names a camera of SimNetwork; the note after it gives the model and the feature the
     * tests use.
     */
    private static final String BARN = "CAMA-000101-FARMA"; // RTS3904N: advanced PTZ, SD card, arm
    private static final String DOOR = "RVDP-000103-FARMC"; // RVDP-JS: door lock 1, hold to talk
    private static final String HUB = "SMHT-000104-FARMD"; // SMH-T1R: two battery cameras
    private static final String YARD = "LITE-000106-FARMF"; // LC-RCM: light switch
    private static final String PORCH = "LITE-000107-FARMG"; // LC-REM: light module
    private static final String GATE = "RVDP-000108-FARMH"; // RVDP-D2R: two-way talk, two locks
    private static final String PEN = "CAMA-000109-FARMI"; // GM8126: simple PTZ menus
    private static final String LOFT = "CAMA-000110-FARMJ"; // RTS3904, 1280x720: the low-bandwidth check

    private ActivityController<ActivityLiveView> controller;
    private ActivityLiveView activity;
    /**
     * Every extra phone a test connects is kept here so teardown can close it.
     */
    private final List<P2PDev> otherPhones = new ArrayList<>();

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        for (P2PDev dev : otherPhones) dev.stopConn(true);
        // ActivityMain.deviceList is static, so entries left by one test would appear in the next.
        ActivityMain.deviceList.clear();
    }

    private static SimCamera cam(String did) {
        return SimNetwork.get().find(did);
    }

    /** Saves the camera as ActivitySetting does, with the model ActivityMain stores once it connected. */
    private static void save(String did, String password) {
        SimCamera c = cam(did);
        P2PDev dev = AppTestSupport.saveCamera(c.name, did, password);
        ContentValues values = new ContentValues();
        // The model goes into the reserv1 column of the camera's TabCameras row, where the live
        // view reads the camera's features from.
        values.put("reserv1", c.model);
        DatabaseHelper.update(AppTestSupport.phone(), "TabCameras", values, (int) dev.get_id());
    }

    /** Opens the live view with the extras of ActivityMain's thumbnail tap on list entry 0. */
    private ActivityLiveView open(String did) {
        save(did, cam(did).password);
        // The extras point at list entry 0 and carry the DID, so the camera must be the only one
        // saved.
        return start(new Intent().putExtra("index", 0).putExtra("sysIndex", 0).putExtra("sysDID", did)
                .putExtra("EnterLiveViewType", 0));
    }

    private ActivityLiveView start(Intent intent) {
        // The class is set here so intents taken from notifications or other activities also
        // resolve to the live view.
        intent.setClass(AppTestSupport.phone(), ActivityLiveView.class);
        controller = Robolectric.buildActivity(ActivityLiveView.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Another phone on the same camera. */
    private DeviceRecorder otherPhone(String did) throws InterruptedException {
        // The phone is recorded before connecting, so teardown closes it even if connect throws.
        P2PDev dev = DeviceRecorder.device(did, cam(did).password);
        otherPhones.add(dev);
        return DeviceRecorder.connect(dev);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Unchecked cast: a wrong type shows only where the caller uses the view.
        return (T) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean visible(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private static int icon(ImageView v) {
        // Gives the resource the drawable was made from, so icons are compared by id.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** Waits for the stream: the camera's session report and the first picture on screen. */
    private void streaming() {
        // The wait needs the session report with its user count, the spinner gone and a frame on
        // the video view; any one of them alone can appear early.
        waitUntil("the stream", () -> text(R.id.txvSessionInfo).contains("N=")
                && view(R.id.pb_loading).getVisibility() == View.GONE
                && ((TouchedView) view(R.id.tochvLiveView)).getLastFrame() != null);
    }

    /** Lets the screen's timers run for the given seconds. */
    private static void seconds(int n) {
        // Advances the main looper's clock, running posted work and timers without real time
        // passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    /** Lets the cameras stream for ms of real time, the screen handling what comes. */
    private static void realTime(long ms) {
        // Polls the wall clock so real time passes and the connection threads deliver data; 2000
        // means two real seconds.
        long end = System.currentTimeMillis() + ms;
        waitUntil("time to pass", () -> System.currentTimeMillis() > end);
    }

    private void click(int id) {
        view(id).performClick();
        // Runs the click's posted work so the next assertion sees its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Uses the current uptime so views that compare event times with the clock treat the touch
        // as current.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        // String.valueOf turns a missing toast into the text null, so comparisons fail instead of
        // throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types the admin password into the password dialog and confirms it. */
    private static void adminPassword(String password) {
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.edtAdminPassword)).setText(password);
        d.findViewById(R.id.message_dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- open, stream, leave

    @Test
    public void opensConnectsAndShowsTheStreamWithItsSessionInfo() {
        open(DOOR);
        assertEquals("Door", text(R.id.txvCameraName));
        streaming();
        // Real time, then two seconds of timers, then real time again lets the camera's reports
        // arrive and the screen's timers turn them into the status and session texts.
        realTime(2000);
        seconds(2);
        realTime(1200);
        assertEquals(activity.getString(R.string.info_connected), text(R.id.txvConnectStatus));
        // The session line joins the resolution, the connection kind, the user count and the
        // quality, for example CIF, direct connection, N=1, normal.
        assertTrue(text(R.id.txvSessionInfo), text(R.id.txvSessionInfo).startsWith("CIF, "
                + activity.getString(R.string.Direct_Connection) + ", N=1, " + activity.getString(R.string.Normal)));
        assertFalse(visible(R.id.linoutOffline));
    }

    /** Taps the thumbnail of the device list's entry and opens the live view it starts. */
    private void tapThumbnail(ActivityMain main, int entry) {
        ((ListView) main.findViewById(R.id.lst_cams)).getChildAt(entry).findViewById(R.id.ivScreenShot).performClick();
        // Waits until the list has started the live view, without taking the intent off the queue.
        waitUntil("the live view", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // the phone reports the device list as the task's first screen
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The live view checks which activity started the task; here it is the device list.
        task.baseActivity = new ComponentName(main, ActivityMain.class);
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Takes the started intent off the queue and starts the live view from it.
        start(shadowOf(main).getNextStartedActivityForResult().intent);
    }

    @Test
    public void aThumbnailOfTheDeviceListOpensItsCameraOnTheListsConnection() throws Exception {
        save(HUB, cam(HUB).password);
        ActivityController<ActivityMain> list = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = list.get();
        try {
            // The list's connection must be up before the tap, because the live view reuses it
            // instead of opening a new one.
            waitUntil("the listed camera online", () -> ActivityMain.deviceList.get(0).isConnected());
            seconds(1);
            tapThumbnail(main, 0);
            streaming();
            assertTrue(text(R.id.txvSessionInfo).contains("N=1"));

            click(R.id.imgBack);
            assertTrue(activity.isFinishing());
            // Back returns the index of the device list entry, so the list can find the camera
            // again.
            assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("P2PDev_index", -1));
            controller.pause().stop().destroy();
            controller = null;
            // Real time lets anything the closed screen left behind run before the connection is
            // checked.
            realTime(500);
            P2PDev listed = ActivityMain.deviceList.get(0);
            assertTrue(listed.isConnected());
            // another screen asks the hub for its cameras: the closed live view starts no stream
            java.util.concurrent.CountDownLatch cameras = new java.util.concurrent.CountDownLatch(1);
            // An anonymous helper stands for another screen asking the hub for its cameras; the
            // latch opens when the list arrives.
            new HubCameraHelper(listed) {
                @Override
                public void getSubCameraDataResponse(List<Ex_IOCTRLRemoteCameraList.MultiDeviceInfo> infos) {
                    cameras.countDown();
                }
            }.getHubCameraList();
            // Fails if the hub does not answer within five real seconds.
            assertTrue(cameras.await(5, java.util.concurrent.TimeUnit.SECONDS));
            seconds(1);
            // An AV channel status of 0 after the answer means the closed live view did not start
            // a stream in reply.
            assertEquals(0, listed.getAVChannelStatus());
        } finally {
            list.pause().stop().destroy();
        }
    }

    @Test
    public void fromTheDeviceListTheLightAndArmStateOfTheConnectedCameraArrive() {
        // Light on is the opposite of the icon's default, so the icon can only match by the
        // camera's report.
        cam(YARD).lightOn = true; // the screen's icon starts off
        cam(BARN).password = "barn-2024"; // not the default code, which the list asks to change first
        save(YARD, cam(YARD).password);
        save(BARN, cam(BARN).password);
        ActivityController<ActivityMain> list = Robolectric.buildActivity(ActivityMain.class).setup();
        try {
            waitUntil("the listed cameras online", () -> ActivityMain.deviceList.get(0).isConnected()
                    && ActivityMain.deviceList.get(1).isConnected());
            tapThumbnail(list.get(), 0);
            waitUntil("the light's state", () -> icon(view(R.id.btnLightSwitch)) == R.drawable.btn_lighton_liveview);
            // The first live view is closed before the second thumbnail is tapped, so only one
            // runs at a time.
            controller.pause().stop().destroy();
            tapThumbnail(list.get(), 1);
            // The arm button is enabled only after the camera's arm state arrives.
            waitUntil("the arm state", () -> view(R.id.imageViewArmLiveView).isEnabled());
        } finally {
            // Both fields are restored even on failure, for the cameras shared with later tests.
            cam(YARD).lightOn = false;
            cam(BARN).password = "123456";
            list.pause().stop().destroy();
        }
    }

    @Test
    public void fromANotificationTheCameraComesFromTheDatabaseAndItsSessionEndsOnStop() throws Exception {
        save(YARD, cam(YARD).password);
        android.os.Bundle push = new android.os.Bundle();
        // The push names the camera's DID in its message, which the service uses to build the
        // notification.
        push.putString("msg", "Motion at " + YARD);
        push.putString("event_type", "1");
        Robolectric.buildService(com.velvalia.app02hd.MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(push));
        android.app.NotificationManager notifications = (android.app.NotificationManager) AppTestSupport.phone()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The live view starts from the notification's saved intent, which carries only the DID,
        // so the camera comes from the database.
        start(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent());
        assertEquals("Yard", text(R.id.txvCameraName));
        streaming();

        click(R.id.imgBack);
        assertTrue(activity.isFinishing());
        // Opened from a notification, back ends with RESULT_CANCELED rather than a result for the
        // list.
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        controller.pause().stop().destroy();
        controller = null;
        realTime(500);
        // After stop and real time, another phone connects and asks the camera for its info.
        DeviceRecorder other = otherPhone(YARD);
        // One active user is the asking phone alone, so this screen's session ended on stop.
        assertEquals(1, new Ex_IOCTRLGetOnetDevInfoResp(other.awaitIOCtrl(101), 0).getUser_active());
    }

    @Test
    public void aNotificationForAnotherCameraSwitchesTheLiveView() {
        open(YARD);
        streaming();
        // The second camera must be in the database before the new intent names it.
        save(DOOR, cam(DOOR).password);
        // The new intent reaches the paused screen, which switches to the camera it names when
        // resumed.
        controller.pause().newIntent(new Intent(activity, ActivityLiveView.class).putExtra("sysDID", DOOR)).resume();
        assertEquals("Door", text(R.id.txvCameraName));
        // The door lock button and the doorbell's CIF stream show the switch is complete.
        waitUntil("the doorbell's stream", () -> visible(R.id.btnDoorLock1) && text(R.id.txvSessionInfo).startsWith("CIF"));
    }

    @Test
    public void inLandscapeTheVideoFillsTheScreenAndATapTogglesTheControls() {
        // Landscape is set before opening, so the screen starts in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        open(YARD);
        streaming();
        assertFalse(visible(R.id.linoutTitle));
        assertTrue(visible(R.id.btnBack));
        assertTrue(visible(R.id.linoutFunctionsSet));
        TouchedView video = view(R.id.tochvLiveView);
        touch(video, MotionEvent.ACTION_DOWN, 50, 50);
        // A full tap on the video hides the function bar that landscape shows at first.
        touch(video, MotionEvent.ACTION_UP, 50, 50);
        assertFalse(visible(R.id.linoutFunctionsSet));
    }

    @Test
    public void turnedToLandscapeATapShowsTheControlsOnTheScreen() {
        open(YARD);
        streaming();
        RuntimeEnvironment.setQualifiers("+land");
        // Rotating after opening goes through the configuration change path rather than a fresh
        // create.
        controller.configurationChange();
        TouchedView video = view(R.id.tochvLiveView);
        // Two taps: the first hides the controls and the second shows them again, so the bar is
        // laid out after a rotation.
        for (int tap = 0; tap < 2; tap++) { // hides the controls, then shows them again
            touch(video, MotionEvent.ACTION_DOWN, 50, 50);
            touch(video, MotionEvent.ACTION_UP, 50, 50);
        }
        View bar = view(R.id.linoutFunctionsSet);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        assertTrue(visible(R.id.linoutFunctionsSet));
        // The bar must have height and lie fully inside the decor view, from y 0 to the window's
        // height.
        assertTrue("bar at y " + at[1] + ", " + bar.getHeight() + " high", bar.getHeight() > 0
                && at[1] >= 0 && at[1] + bar.getHeight() <= activity.getWindow().getDecorView().getHeight());
    }

    @Test
    public void aSlowLinkOffersASmallerPicture() {
        open(LOFT);
        waitUntil("the HD stream", () -> text(R.id.txvSessionInfo).startsWith("HD, "));
        // Up to 20 seconds of looper time for the low-bandwidth dialog; the loop stops as soon as
        // it shows.
        for (int i = 0; i < 20 && !com.velvalia.ui.dialog.LowBandwidthDialog.isShowingNow(); i++) seconds(1);
        // The first confirm opens a second dialog asking to adjust the video.
        dialog().findViewById(R.id.message_dialog_positive).performClick();
        assertEquals(activity.getString(R.string.tips_adjust_video_msg),
                ((TextView) dialog().findViewById(R.id.message_dialog_message)).getText().toString());
        dialog().findViewById(R.id.message_dialog_positive).performClick();
        // Confirming the second dialog lowers the stream from HD to VGA.
        waitUntil("the smaller picture", () -> text(R.id.txvSessionInfo).startsWith("VGA, "));
    }

    @Test
    public void aFullCameraIsLeftAfterTheUserIsTold() throws Exception {
        // Two other phones connect first, so this phone finds the camera full.
        otherPhone(YARD);
        otherPhone(YARD);
        open(YARD);
        // The wait checks the dialog's message text, since other dialogs can be showing.
        waitUntil("the full camera", () -> dialog() != null && dialog().isShowing()
                && dialog().findViewById(R.id.message_dialog_message) != null
                && ((TextView) dialog().findViewById(R.id.message_dialog_message)).getText().toString()
                .equals(activity.getString(R.string.tips_connection_full)));
        dialog().findViewById(R.id.message_dialog_positive).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheCameraOfflineWithItsControlsOff() {
        save(YARD, "not-it");
        // The intent has only the DID, so the wrong password from the database is used.
        start(new Intent().putExtra("sysDID", YARD));
        waitUntil("the refusal", () -> text(R.id.txvConnectStatus).equals(activity.getString(R.string.info_connect_wrong_pwd)));
        assertTrue(visible(R.id.linoutOffline));
        // With the camera offline the snapshot button is disabled.
        assertFalse(view(R.id.btnSnapshot).isEnabled());
    }

    @Test
    public void aDroppedSessionEndsTheTalkAndClosesTheControls() {
        open(GATE);
        streaming();
        click(R.id.btnIntercommBig);
        // The tap starts a two-way talk, which opens the camera's speaker.
        waitUntil("the camera's speaker", () -> cam(GATE).speaker != null);
        cam(GATE).dropSessions();
        waitUntil("the closed session", () -> visible(R.id.linoutOffline));
        // After the drop the status reads connecting while the screen reconnects.
        assertEquals(activity.getString(R.string.info_connecting), text(R.id.txvConnectStatus));
        assertFalse(view(R.id.btnIntercommBig).isSelected());
        // The talk button is unselected and disabled, so the talk ended with the session.
        assertFalse(view(R.id.btnIntercommBig).isEnabled());
    }

    @Test
    public void longPressOnTheCameraInfoShowsTheNetDetails() {
        AppConfig.sessionInfoEnabled = false;
        open(YARD);
        streaming();
        // performLongClick returns true when a listener handled the long press.
        assertTrue(view(R.id.linoutCameraInfoSet).performLongClick());
        assertTrue(visible(R.id.linoutSessionInfoSet));
        assertTrue(text(R.id.txvSessionInfo2).startsWith("Net speed:"));
        AppConfig.sessionInfoEnabled = false;
    }

    @Test
    public void theFirstOpenOfAPanTiltCameraShowsTheTipOnce() {
        open(BARN);
        // The first open of a pan and tilt camera shows the full-screen tip.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof FullScreenTipDialog && d.isShowing()));
        controller.pause().stop().destroy();
        // Clears the record of shown dialogs, so the next check only sees dialogs of the second
        // open.
        ShadowDialog.reset();
        open(BARN);
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof FullScreenTipDialog));
    }

    // ---------------------------------------------------------------- video, snapshot, sound, record

    @Test
    public void theVideoButtonStopsAndRestartsThePicture() {
        open(YARD);
        streaming();
        TouchedView video = view(R.id.tochvLiveView);
        // Stopping the video freezes the frame without showing the offline mark.
        click(R.id.btnVideo);
        assertTrue(view(R.id.btnVideo).isSelected());
        realTime(400);
        Bitmap still = video.getLastFrame();
        realTime(600);
        // The same bitmap object after 600 more real milliseconds means no new frame was drawn.
        assertSame(still, video.getLastFrame());
        assertFalse(visible(R.id.linoutOffline));

        click(R.id.btnVideo);
        realTime(600);
        // After restarting, a new frame object replaces the frozen one.
        assertNotSame(still, video.getLastFrame());
    }

    @Test
    public void theRestartedPictureComesBackWhenTheScreenReturns() {
        open("OVSC-000102-FARMB");
        streaming();
        click(R.id.btnVideo);
        click(R.id.btnVideo);
        // Stop and restart the screen after restarting the video; a new picture must arrive after
        // resume.
        controller.pause().stop();
        realTime(500);
        controller.start().resume();
        // The frame from before the return is kept so the wait can detect a newer one.
        Bitmap before = ((TouchedView) view(R.id.tochvLiveView)).getLastFrame();
        waitUntil("a new picture", () -> ((TouchedView) view(R.id.tochvLiveView)).getLastFrame() != before);
    }

    @Test
    public void aSnapshotIsSavedAsAPicture() throws Exception {
        // Storage must be mounted or no file is saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(YARD);
        streaming();
        click(R.id.btnSnapshot);
        assertEquals(activity.getString(R.string.tips_snapshot1), toast());
        File[] files = new File(Environment.getExternalStorageDirectory(), "snapshot").listFiles();
        assertEquals(1, files.length);
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        // The saved JPEG decodes to 640 pixels wide.
        assertEquals(640, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void noSnapshotWithoutStorage() {
        // With storage removed the snapshot fails with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        open(YARD);
        streaming();
        click(R.id.btnSnapshot);
        assertEquals(activity.getString(R.string.tips_save1), toast());
    }

    @Test
    public void theSoundButtonPlaysTheCamerasSound() {
        open(BARN);
        streaming();
        click(R.id.btnSound);
        // Each tap toggles the icon between sound on and sound off.
        assertEquals(R.drawable.btn_selor_sound_on, icon(view(R.id.btnSound)));
        click(R.id.btnSound);
        assertEquals(R.drawable.btn_selor_sound_off, icon(view(R.id.btnSound)));
    }

    @Test
    public void recordingOnTheCamerasCardShowsTheRecordingMark() {
        // Starts with the card not recording so the first tap must start it.
        cam(BARN).recording = false;
        open(BARN);
        streaming();
        click(R.id.btnRec);
        waitUntil("the recording mark", () -> visible(R.id.linoutRecordingNow));
        assertTrue(cam(BARN).recording);

        click(R.id.btnRec);
        // A second tap while recording only shows a toast; recording continues.
        assertEquals(activity.getString(R.string.tips_sdcard_recording), toast());
        assertTrue(cam(BARN).recording);
        cam(BARN).recording = false;
    }

    @Test
    public void noRecordingWithoutACard() {
        SimCamera barn = cam(BARN);
        // The card size is kept so it can be restored; 0 means no card, and the tap then only
        // shows a toast.
        int card = barn.sdTotalMb;
        barn.sdTotalMb = 0;
        try {
            open(BARN);
            streaming();
            click(R.id.btnRec);
            assertEquals(activity.getString(R.string.tips_format_no_sdcard), toast());
            assertFalse(barn.recording);
        } finally {
            barn.sdTotalMb = card;
        }
    }

    // ---------------------------------------------------------------- pan and tilt

    @Test
    public void aSwipeTurnsTheCameraAndALongPressCentresIt() {
        open(BARN);
        streaming();
        TouchedView video = view(R.id.tochvLiveView);
        // The move list is cleared so only this swipe's command is checked.
        cam(BARN).ptMoves.clear();
        touch(video, MotionEvent.ACTION_DOWN, 40, 100);
        touch(video, MotionEvent.ACTION_MOVE, 200, 100);
        // A swipe to the right from x 40 to x 200 sends one move, 3, and shows the left arrow.
        touch(video, MotionEvent.ACTION_UP, 200, 100);
        waitUntil("the arrow", () -> visible(R.id.pt_arrow_left));
        assertEquals(Collections.singletonList(3), cam(BARN).ptMoves);

        // Key 1002 is removed so its return shows the long press reached the camera.
        cam(BARN).settings.remove(1002);
        touch(video, MotionEvent.ACTION_DOWN, 100, 100);
        // One second of looper time between down and up makes the touch a long press.
        seconds(1);
        touch(video, MotionEvent.ACTION_UP, 100, 100);
        waitUntil("the centring", () -> cam(BARN).settings.containsKey(1002));
    }

    @Test
    public void thePresetDialogRecordsAndGoesToPoints() {
        // Point 2 is unrecorded at the start so recording it can be seen.
        cam(BARN).sensors.get(1)[8] = 0;
        open(BARN);
        streaming();
        click(R.id.btnPtzZero);
        Dialog ptz = dialog();
        assertEquals(R.drawable.btn_selor_point1, icon(ptz.findViewById(R.id.ivPtzPoint1)));
        // Point 1 shows its normal icon and black text in the dialog.
        assertEquals(Color.BLACK, ((TextView) ptz.findViewById(R.id.tvPtzPoint1)).getCurrentTextColor());
        ptz.findViewById(R.id.btnRecordPoint2).performClick();
        // Recording point 2 closes the dialog.
        assertFalse(ptz.isShowing());
        waitUntil("the stored point", () -> cam(BARN).sensors.get(1)[8] == 1);

        click(R.id.btnPtzZero);
        assertEquals(R.drawable.btn_selor_point2, icon(dialog().findViewById(R.id.ivPtzPoint2)));
        // Choosing a stored point closes the dialog.
        dialog().findViewById(R.id.ptzLlGoToPoint2).performClick();
        assertFalse(dialog().isShowing());

        click(R.id.btnPtzZero);
        dialog().findViewById(R.id.btnCalibration).performClick();
        Dialog calibrating = dialog();
        // Calibration shows a ProgressDialog that closes after ten seconds of looper time.
        assertTrue(calibrating instanceof android.app.ProgressDialog && calibrating.isShowing());
        seconds(10);
        assertFalse(calibrating.isShowing());
    }

    @Test
    public void thePanTiltMenusRecordAPoint() {
        // Point 3's byte is cleared so the menus must set it.
        cam(PEN).sensors.get(2)[8] = 0;
        open(PEN);
        streaming();
        click(R.id.btnPtzZero);
        // The first menu's item 0 opens a second popup, whose item 2 records point 3.
        popupItem(0);
        popupItem(2);
        waitUntil("the stored point", () -> cam(PEN).sensors.get(2)[8] == 1);
    }

    private static void popupItem(int position) {
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails when no popup is showing instead of clicking a closed one.
        assertTrue(popup.isShowing());
        ((android.view.ViewGroup) popup.getContentView()).getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingWithoutAHomePositionOffersToSaveIt() {
        // Byte 8 of the first sensor entry at 0 means no home position is stored.
        cam(BARN).sensors.get(0)[8] = 0;
        open(BARN);
        streaming();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back does not leave; it offers to save the home position first.
        assertFalse(activity.isFinishing());
        dialog().findViewById(R.id.message_dialog_positive).performClick();
        assertTrue(activity.isFinishing());
        // Confirming leaves and stores the home position on the camera.
        waitUntil("the home position", () -> cam(BARN).sensors.get(0)[8] == 1);
    }

    @Test
    public void aCameraWithNoStoredPointsIsLeftAtOnce() {
        // The points are copied before clearing so they can be put back in the finally block.
        List<byte[]> points = new ArrayList<>(cam(BARN).sensors);
        cam(BARN).sensors.clear();
        try {
            open(BARN);
            streaming();
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            // With no points stored, back leaves at once without asking.
            assertTrue(activity.isFinishing());
        } finally {
            cam(BARN).sensors.addAll(points);
        }
    }

    // ---------------------------------------------------------------- talk

    @Test
    public void holdingTheTalkButtonTalksThroughTheDoorbell() {
        open(DOOR);
        streaming();
        View talk = view(R.id.btnIntercommBig);
        touch(talk, MotionEvent.ACTION_DOWN, 5, 5);
        // Holding the button selects it; the camera's speaker opens while it is held.
        assertTrue(talk.isSelected());
        waitUntil("the doorbell's speaker", () -> cam(DOOR).speaker != null);
        touch(talk, MotionEvent.ACTION_UP, 5, 5);
        assertFalse(talk.isSelected());
        // Releasing frees the camera's speaker.
        waitUntil("the speaker freed", () -> cam(DOOR).speaker == null);
    }

    @Test
    public void aTapTalksBothWaysUntilTheNextTap() {
        open(GATE);
        streaming();
        click(R.id.btnIntercommBig);
        assertTrue(view(R.id.btnIntercommBig).isSelected());
        waitUntil("the doorbell's speaker", () -> cam(GATE).speaker != null);
        realTime(300);
        // Bytes reaching the camera after 300 real milliseconds show the talk is sending.
        assertTrue(cam(GATE).intercomBytes > 0);
        click(R.id.btnIntercommBig);
        waitUntil("the speaker freed", () -> cam(GATE).speaker == null);
    }

    @Test
    public void theTalkingVolumeIsKeptForTheCamera() {
        open(GATE);
        streaming();
        // Closing the talk volume stores the switch off for this DID.
        click(R.id.btnTalkingVolumeClose);
        assertTrue(visible(R.id.btnTalkingVolumeOpen));
        DatabaseHelper db = new DatabaseHelper(activity);
        assertFalse(db.queryTalkingVolumeSwitch(GATE));
        click(R.id.btnTalkingVolumeOpen);
        assertTrue(visible(R.id.layoutTalkingVolume));
        ((SeekBar) view(R.id.seekBarTalkingVolume)).setProgress(50);
        assertTrue(db.queryTalkingVolumeSwitch(GATE));
        assertEquals(3.5f, db.queryIntercomAmp(GATE), 0.001f);
        db.close();
    }

    @Test
    public void theSpeakerButtonSwitchesBetweenSpeakerAndEarpiece() {
        open(GATE);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The speakerphone is off at the start and each tap toggles it.
        assertFalse(audio.isSpeakerphoneOn());
        click(R.id.btnSpeaker);
        assertTrue(view(R.id.btnSpeaker).isSelected());
        assertTrue(audio.isSpeakerphoneOn());
        click(R.id.btnSpeaker);
        assertFalse(audio.isSpeakerphoneOn());
    }

    // ---------------------------------------------------------------- door locks, arm

    @Test
    public void theAdminPasswordOpensTheSecondLock() {
        open(GATE);
        streaming();
        // This camera shows the second lock button.
        assertTrue(visible(R.id.btnDoorLock2));
        click(R.id.btnDoorLock2);
        adminPassword("admin8");
        waitUntil("the door", () -> toast().equals(activity.getString(R.string.toast_rvdp_door_lock_action_granted)));
    }

    @Test
    public void aWrongAdminPasswordKeepsTheDoorShutAndAsksAgain() {
        open(DOOR);
        streaming();
        click(R.id.btnDoorLock1);
        Dialog first = dialog();
        adminPassword("guess");
        waitUntil("the refusal", () -> toast().equals(activity.getString(R.string.toast_rvdp_door_lock_action_rejected)));
        // A refusal opens a new password dialog rather than keeping the first.
        assertNotSame(first, dialog());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void theAdminPasswordArmsTheCamera() {
        cam(BARN).armed = false;
        open(BARN);
        // The arm button is enabled only after the camera's arm state arrives.
        waitUntil("the arm state", () -> visible(R.id.liveViewLlArmDisarm) && view(R.id.imageViewArmLiveView).isEnabled());
        click(R.id.imageViewArmLiveView);
        adminPassword("admin1");
        // The camera's armed flag changes first, then the icon follows.
        waitUntil("armed", () -> cam(BARN).armed);
        waitUntil("the armed icon", () -> icon(view(R.id.imageViewArmLiveView)) == R.drawable.img_animate_disarm05_setting);
        // Reset because the camera object is shared with later tests.
        cam(BARN).armed = false;
    }

    @Test
    public void aWrongAdminPasswordLeavesTheArmStateAndAsksAgain() {
        cam(BARN).armed = false;
        open(BARN);
        waitUntil("the arm state", () -> view(R.id.imageViewArmLiveView).isEnabled());
        click(R.id.imageViewArmLiveView);
        Dialog first = dialog();
        adminPassword("guess");
        waitUntil("the refusal", () -> toast().equals(activity.getString(R.string.toast_wrong_admin_passwd)));
        assertNotSame(first, dialog());
        assertFalse(cam(BARN).armed);
        // After the refusal the icon stays on the disarmed frame.
        assertEquals(R.drawable.img_animate_disarm01_setting, icon(view(R.id.imageViewArmLiveView)));
    }

    // ---------------------------------------------------------------- lights

    @Test
    public void theLightButtonSwitchesTheCamerasLight() {
        cam(YARD).lightOn = false;
        open(YARD);
        streaming();
        // The icon must first match the camera's light off before the tap.
        waitUntil("the light's state", () -> icon(view(R.id.btnLightSwitch)) == R.drawable.btn_lightoff_liveview);
        click(R.id.btnLightSwitch);
        waitUntil("the light on", () -> icon(view(R.id.btnLightSwitch)) == R.drawable.btn_lighton_liveview);
        assertTrue(cam(YARD).lightOn);
    }

    @Test
    public void theLightControllerChangesModeAndLevel() {
        byte[] light = cam(PORCH).wkLighting;
        // Byte 8 holds the mode and byte 1 the level; level 80 shows as progress 7.
        light[8] = 2;
        light[1] = 80;
        open(PORCH);
        streaming();
        com.velvalia.ui.SeekArc arc = view(R.id.seekArc);
        waitUntil("the light's level", () -> arc.getProgress() == 7);
        click(R.id.wpvLightingLevel);
        // A tap on the level view moves the mode from 2 to 1.
        waitUntil("the next mode", () -> light[8] == 1);

        // A touch at the arc's left edge, half way down, picks a new level.
        touch(arc, MotionEvent.ACTION_DOWN, 0, arc.getHeight() / 2f);
        touch(arc, MotionEvent.ACTION_UP, 0, arc.getHeight() / 2f);
        // Progress maps to level as (progress + 1) * 10, so progress 7 gives 80.
        int level = (arc.getProgress() + 1) * 10;
        // The touch must change the level, otherwise the wait would pass without any new command.
        assertTrue(level != 80);
        waitUntil("the new level", () -> light[1] == level);
    }

    @Test
    public void theLightModuleDialogSetsTheDimmer() {
        cam(PORCH).wkLighting[1] = 80;
        open(PORCH);
        streaming();
        waitUntil("the light settings", () -> ((com.velvalia.ui.SeekArc) view(R.id.seekArc)).getProgress() == 7);
        click(R.id.btnWkLightModuleSetting);
        Dialog settings = dialog();
        ((SeekBar) settings.findViewById(R.id.sbar_pir_sensitivity)).setProgress(2);
        settings.findViewById(R.id.btn_back).performClick();
        assertFalse(settings.isShowing());
        waitUntil("the dimmer", () -> cam(PORCH).wkLighting[1] == 30);
        // Closing the dialog sets the arc to the same progress 2.
        assertEquals(2, ((com.velvalia.ui.SeekArc) view(R.id.seekArc)).getProgress());
    }

    // ---------------------------------------------------------------- the hub

    @Test
    public void theHubShowsTheBatteryOfTheCameraOnScreen() {
        open(HUB);
        // The first sub camera's battery of 87 percent shows on the screen.
        waitUntil("the battery", () -> ((BatteryView) view(R.id.batteryView)).getPercent() == 87);
        assertTrue(text(R.id.txvCameraName).endsWith("(" + activity.getString(R.string.battery_camera) + ")"));
    }

    @Test
    public void anEmptyBatteryShowsTheCameraOffline() {
        SimCamera.SubCamera first = cam(HUB).subCameras.get(0);
        // A battery of 3 makes the camera show offline; 87 is put back afterwards.
        first.battery = 3;
        try {
            open(HUB);
            // the low battery's mark, or a little later that no picture comes
            waitUntil("the offline mark", () -> visible(R.id.linoutOffline)
                    && ((BatteryView) view(R.id.batteryView)).getPercent() == 3);
        } finally {
            first.battery = 87;
        }
    }

    @Test
    public void theSwitchShowsTheHubsOtherCamera() {
        open(HUB);
        // The switch is enabled only after the hub has listed its cameras.
        waitUntil("the camera list", () -> view(R.id.btnCameraSwitch).isEnabled());
        streaming();
        click(R.id.btnCameraSwitch);
        assertEquals(R.drawable.btn_selor_video_switch_2, icon(view(R.id.btnCameraSwitch)));
        // The spinner's position 1 and a second-channel frame together show the switch is
        // complete.
        waitUntil("the second camera", () -> ((Spinner) view(R.id.spnCameraIndex)).getSelectedItemPosition() == 1
                && secondChannel());
    }

    /** The simulated cameras paint each channel another blue. */
    private boolean secondChannel() {
        Bitmap frame = ((TouchedView) view(R.id.tochvLiveView)).getLastFrame();
        // A blue value above 100 at pixel (1, 1) marks the second channel; a null frame counts as
        // not yet switched.
        return frame != null && Color.blue(frame.getPixel(1, 1)) > 100;
    }

    @Test
    public void theSpinnerChoosesTheCamera() {
        open(HUB);
        streaming();
        assertTrue(visible(R.id.spnCameraIndex));
        ((Spinner) view(R.id.spnCameraIndex)).setSelection(1);
        waitUntil("the second camera", this::secondChannel);
    }

    @Test
    public void aLostHubCameraShowsTheBrokenLink() {
        open(HUB);
        streaming();
        try {
            // Losing sub camera 0 shows the offline mark with the broken-link icon above the tips.
            cam(HUB).loseSubCamera(0);
            waitUntil("the broken link", () -> visible(R.id.linoutOffline));
            assertEquals(R.drawable.img_txrx_broken01, shadowOf(((TextView) view(R.id.textViewOfflineTips))
                    .getCompoundDrawables()[1]).getCreatedFromResId());
        } finally {
            // The sub camera is set back online for later tests.
            cam(HUB).subCameras.get(0).online = true;
        }
    }
}
