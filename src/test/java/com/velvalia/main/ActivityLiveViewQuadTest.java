package com.velvalia.main;

import static com.velvalia.main.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorsatec.sdk.ui.TouchedView;
import com.luda.farmcam.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import p2plink.SimCamera;
import p2plink.SimNetwork;

@RunWith(RobolectricTestRunner.class)
public class ActivityLiveViewQuadTest {
    private static final String[] BARN = { "Barn", "CAMA-000101-FARMA", "123456" };
    private static final String[] DOOR = { "Door", "RVDP-000103-FARMC", "bell55" };
    private static final String[] FIELD = { "Field", "SMHT-000104-FARMD", "hub777" };
    private static final String[] SILO = { "Silo", "CAMA-000105-FARME", "123456" };

    private ActivityController<ActivityMain> main;
    private ActivityController<ActivityLiveViewQuad> quad;

    @After
    public void tearDown() {
        if (quad != null) quad.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
    }

    /** Saves the cameras, starts the device list and taps its quad button; the first four fill the slots. */
    private ActivityLiveViewQuad openQuad(String[]... cameras) {
        for (String[] c : cameras) AppTestSupport.saveCamera(c[0], c[1], c[2]);
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain m = main.get();
        waitUntil("connected", () -> ActivityMain.deviceList.stream().filter(d -> d.isConnected()).count()
                == ActivityMain.deviceList.stream().filter(d -> SimNetwork.get().find(d.getDev_id1()).online).count()
                && ActivityMain.deviceList.size() == cameras.length);
        m.findViewById(R.id.img_quad_view).performClick();
        Intent[] started = new Intent[1];
        waitUntil("quad view started", () -> (started[0] = shadowOf(m).getNextStartedActivity()) != null);
        quad = Robolectric.buildActivity(ActivityLiveViewQuad.class, started[0]).setup();
        return quad.get();
    }

    private static View cell(ActivityLiveViewQuad q, int i) {
        int[] ids = { R.id.liveViewCell1, R.id.liveViewCell2, R.id.liveViewCell3, R.id.liveViewCell4 };
        return q.findViewById(ids[i]);
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private static void awaitFrames(ActivityLiveViewQuad q, int i) {
        waitUntil("frames in cell " + i, () -> ((TouchedView) cell(q, i).findViewById(R.id.liveCellTochvLiveView)).getLastFrame() != null
                && text(cell(q, i), R.id.liveCellResolution).length() > 0);
    }

    /** Taps the cell's video: single view of that cell, or back to the four cells. */
    private static void tap(ActivityLiveViewQuad q, int i) {
        cell(q, i).findViewById(R.id.liveCellTochvLiveView).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static ImageButton button(ActivityLiveViewQuad q, int i, int id) {
        return cell(q, i).findViewById(id);
    }

    @Test
    public void eachCellStreamsItsCameraWithItsStatus() {
        ActivityLiveViewQuad q = openQuad(BARN, DOOR, FIELD, SILO);
        for (int i = 0; i < 3; i++) awaitFrames(q, i);
        assertEquals("320X180", text(cell(q, 0), R.id.liveCellResolution));
        assertEquals("240X180", text(cell(q, 1), R.id.liveCellResolution));
        assertTrue(text(cell(q, 2), R.id.liveCellSessionInfo).startsWith("Direct, N="));
        assertEquals("", text(cell(q, 3), R.id.liveCellResolution));
        assertEquals(5005, ActivityMain.deviceList.get(3).getConnInfo());
    }

    @Test
    public void aTapShowsOneCellWithItsFunctionBarsAndAnotherTapAllFour() {
        ActivityLiveViewQuad q = openQuad(BARN, DOOR);
        awaitFrames(q, 1);
        tap(q, 1);
        assertEquals(View.GONE, cell(q, 0).getVisibility());
        assertEquals(View.VISIBLE, button(q, 1, R.id.btnIntercomm).getVisibility());
        assertEquals(View.GONE, q.findViewById(R.id.liveview_img_quad).getVisibility());
        tap(q, 1);
        assertEquals(View.VISIBLE, cell(q, 0).getVisibility());
        assertEquals(View.GONE, ((View) button(q, 1, R.id.btnIntercomm).getParent().getParent()).getVisibility());
    }

    @Test
    public void snapshotOfTheShownCellIsSaved() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityLiveViewQuad q = openQuad(BARN);
        awaitFrames(q, 0);
        tap(q, 0);
        button(q, 0, R.id.btnSnapshot).performClick();
        assertEquals(q.getString(R.string.tips_snapshot1), ShadowToast.getTextOfLatestToast());
        File[] shots = new File(Environment.getExternalStorageDirectory(), "snapshot").listFiles();
        assertEquals(1, shots.length);
    }

    @Test
    public void manualRecordingStartsOnTheCameraAndShowsTheDot() {
        SimCamera barn = SimNetwork.get().find(BARN[1]);
        ActivityLiveViewQuad q = openQuad(BARN);
        awaitFrames(q, 0);
        tap(q, 0);
        button(q, 0, R.id.btnRec).performClick();
        waitUntil("recording", () -> cell(q, 0).findViewById(R.id.liveCellRecordingNow).getVisibility() == View.VISIBLE);
        assertTrue(barn.recording);
        button(q, 0, R.id.btnRec).performClick();
        assertEquals(q.getString(R.string.tips_sdcard_recording), ShadowToast.getTextOfLatestToast());
        barn.recording = false;
    }
}
