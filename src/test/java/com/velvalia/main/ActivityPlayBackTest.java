/*
 * Plays a recorded event of the Barn camera through the app's own path. The main screen connects,
 * the event list shows the day's events, and a tapped row starts ActivityPlayBack with that
 * event's time; the tests then watch the screen's status text, icons and video view. The
 * controllers are kept in fields so tearDown can end each screen, skipping a playback screen that
 * already finished by itself. tearDown also refills the camera's events from the copy taken at
 * construction, because one test removes an event. Frames and status come from the connection, so
 * checks poll with waitUntil instead of reading once.
 */
package com.velvalia.main;

import static com.velvalia.main.ActivityEventListTest.BARN;
import static com.velvalia.main.ActivityEventListTest.click;
import static com.velvalia.main.ActivityEventListTest.row;
import static com.velvalia.main.ActivityEventListTest.rows;
import static com.velvalia.main.ActivityEventListTest.text;
import static com.velvalia.main.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import p2plink.SimCamera;
import p2plink.SimNetwork;

@RunWith(RobolectricTestRunner.class)
public class ActivityPlayBackTest {
    private ActivityController<ActivityMain> main;
    private ActivityController<ActivityEventList> list;
    private ActivityController<ActivityPlayBack> playback;
    private final SimCamera barn = SimNetwork.get().find(BARN);
    /**
     * Copy taken when the test object is built, before any test changes the camera. It supplies
     * the expected event times and the contents tearDown restores.
     */
    private final List<SimCamera.Event> barnEvents = new ArrayList<>(barn.events);

    @After
    public void tearDown() {
        // A static flag outlives the activity, so it is cleared for the next test.
        AppConfig.fpsMode = false;
        // A screen that ended itself at the end of the recording is already destroyed and is not
        // driven through the lifecycle again.
        if (playback != null && !playback.get().isDestroyed()) playback.pause().stop().destroy();
        if (list != null) list.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
        // Holds the camera's lock while refilling the list, as the removal in the void-file test
        // does.
        synchronized (barn) {
            barn.events.clear();
            barn.events.addAll(barnEvents);
        }
    }

    /** Lists the day's events of the camera and taps row i (row 2 is a five-second recording). */
    private ActivityPlayBack play(int i) {
        main = ActivityEventListTest.startMain("Barn", BARN, "123456");
        list = ActivityEventListTest.listed(main);
        rows(list.get()).performItemClick(row(list.get(), i), i, 0);
        Intent started = shadowOf(list.get()).getNextStartedActivity();
        // The started intent must carry the tapped event's time under PlaybackTime; a missing
        // extra reads as the default 0 and fails the comparison.
        assertEquals(barnEvents.get(i).time, started.getLongExtra("PlaybackTime", 0));
        playback = Robolectric.buildActivity(ActivityPlayBack.class, started).setup();
        return playback.get();
    }

    private static String status(ActivityPlayBack a) {
        // Reads the connection status line from the whole window.
        return text(a.getWindow().getDecorView(), R.id.txvConnectStatus);
    }

    private static int icon(ActivityPlayBack a, int id) {
        // Tells icons apart by the drawable resource each was created from, for example the play
        // and pause images of the same button.
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsTheEventWithItsStatusUntilTheEnd() {
        ActivityPlayBack a = play(2);
        assertEquals("FarmCam(Playback)", text(a.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals("Barn", text(a.getWindow().getDecorView(), R.id.txvCameraName));
        TouchedView video = a.findViewById(R.id.tochvPlayBackView);
        long[] last = { System.currentTimeMillis() };
        waitUntil("playing", () -> {
            // the screen's one-second timer measures the rate: its clock keeps up with the real one
            long now = System.currentTimeMillis();
            // Advances the main looper by exactly the real time elapsed since the last poll, so
            // the timer fires as often as real seconds pass; polls 300 ms apart advance it 300 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last[0]));
            last[0] = now;
            return video.getLastFrame() != null && status(a).startsWith("Playing, ");
        });
        assertEquals("640X360", text(a.getWindow().getDecorView(), R.id.txvReso));
        assertEquals("Direct, N=1, Normal", text(a.getWindow().getDecorView(), R.id.txvSessionInfo));
        // After ten taps on the info area, the session line is expected to show a measured rate in
        // place of Normal.
        for (int i = 0; i < 10; i++) a.findViewById(R.id.linoutCameraInfoSet).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the timer measures the rate again
        // The pattern accepts text such as Direct, N=1, 14.97FPS: digits, a point and exactly two
        // decimals.
        waitUntil("the rate in figures", () -> text(a.getWindow().getDecorView(), R.id.txvSessionInfo).matches("Direct, N=1, \\d+\\.\\d\\dFPS"));
        // Row 2 lasts five seconds, so the screen finishes by itself and toasts Finished.
        waitUntil("the end", a::isFinishing);
        assertEquals("Finished", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseAndResumeAndSound() {
        ActivityPlayBack a = play(2);
        waitUntil("playing", () -> ((TouchedView) a.findViewById(R.id.tochvPlayBackView)).getLastFrame() != null);
        click(a.getWindow().getDecorView(), R.id.btnPause);
        waitUntil("paused", () -> status(a).startsWith("Paused, "));
        // While paused, the pause button shows the play icon, and it switches back after resuming.
        assertEquals(R.drawable.btn_selor_playback_play, icon(a, R.id.btnPause));
        click(a.getWindow().getDecorView(), R.id.btnPause);
        waitUntil("resumed", () -> status(a).startsWith("Playing, "));
        assertEquals(R.drawable.btn_selor_playback_pause, icon(a, R.id.btnPause));

        assertEquals(R.drawable.btn_selor_sound_on, icon(a, R.id.btnSound));
        click(a.getWindow().getDecorView(), R.id.btnSound);
        assertEquals(R.drawable.btn_selor_sound_off, icon(a, R.id.btnSound));
        waitUntil("the end", a::isFinishing);
    }

    @Test
    public void anEventGoneFromTheCameraIsAVoidFile() {
        main = ActivityEventListTest.startMain("Barn", BARN, "123456");
        list = ActivityEventListTest.listed(main);
        synchronized (barn) {
            // The list is already on screen, so removing the event now leaves row 0 pointing at a
            // recording the camera no longer has.
            barn.events.remove(barnEvents.get(0));
        }
        rows(list.get()).performItemClick(row(list.get(), 0), 0, 0);
        playback = Robolectric.buildActivity(ActivityPlayBack.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        ActivityPlayBack a = playback.get();
        // The missing recording is reported as empty, and Pause stays disabled.
        waitUntil("refused", () -> status(a).equals("The recording is empty"));
        assertFalse(a.findViewById(R.id.btnPause).isEnabled());
    }

    @Test
    public void backStopsThePlaybackAlsoAfterLeavingAndComingBack() {
        ActivityPlayBack a = play(2);
        // The device the screen plays from. The waits below expect its AV channel status to be 1
        // while streaming and 0 once stopped.
        P2PDev dev = ActivityMain.deviceList.get(0);
        waitUntil("playing", () -> ((TouchedView) a.findViewById(R.id.tochvPlayBackView)).getLastFrame() != null);
        // Leaving the screen through pause and stop must release the stream, and coming back must
        // start it again; Back must then stop it for good.
        playback.pause().stop();
        waitUntil("stopped", () -> dev.getAVChannelStatus() == 0);
        playback.start().resume();
        waitUntil("playing again", () -> dev.getAVChannelStatus() == 1);
        click(a.getWindow().getDecorView(), R.id.btnBack);
        assertTrue(a.isFinishing());
        waitUntil("stopped again", () -> dev.getAVChannelStatus() == 0);
    }

    @Test
    public void lockingTheScreenStopsPlayback() {
        ActivityPlayBack a = play(2);
        // Restricted input mode is how KeyguardManager reports a locked screen, and the playback
        // screen is expected to finish when it sees it.
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE))
                .setinRestrictedInputMode(true);
        waitUntil("closed", a::isFinishing);
    }

    @Test
    public void landscapeShowsOnlyThePicture() {
        ActivityPlayBack a = play(2);
        Configuration landscape = new Configuration(a.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The qualifier makes resource lookups landscape, while configurationChange hands the new
        // orientation to the running screen, which then hides its title and controls.
        RuntimeEnvironment.setQualifiers("+land");
        playback.configurationChange(landscape);
        assertEquals(View.GONE, a.findViewById(R.id.linoutTitle).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.linoutFunctionsSet).getVisibility());
    }

    @Test
    public void droppedSessionShowsOffline() {
        ActivityPlayBack a = play(2);
        // Dropping the camera's sessions mid-play should turn the status to Offline and disable
        // Pause.
        barn.dropSessions();
        waitUntil("offline", () -> status(a).equals("Offline"));
        assertFalse(a.findViewById(R.id.btnPause).isEnabled());
    }
}
