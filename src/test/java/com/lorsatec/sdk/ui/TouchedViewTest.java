/*
 * Checks that a TouchedView attached to channel 0 of a recorded, connected device gets a live
 * frame once AV starts, sized 480 by 360. The order is connect, attach, then startAV. Teardown
 * runs detach and stopAV, and stopConn sits in the finally block so the connection ends even when
 * an assertion fails.
 */
package com.lorsatec.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.lorsatec.sdk.p2p.device.DeviceRecorder;
import com.lorsatec.sdk.p2p.device.P2PDev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchedViewTest {

    @Test
    public void liveFramesReachTheViewAtTheStreamSize() throws Exception {
        P2PDev bell = DeviceRecorder.device("RVDP-000103-FARMC", "bell55");
        try {
            DeviceRecorder.connect(bell);
            TouchedView view = new TouchedView(RuntimeEnvironment.getApplication(), null);
            view.attachCamera(bell, 0);
            bell.startAV(1, 0, (byte) 0, 0L, 0, false);
            Bitmap frame = null;
            // Each round sleeps 10 ms and then runs the main looper's queued work, which
            // Robolectric does not run on its own. At most 500 rounds bound the wait to about 5
            // seconds of sleep.
            for (int i = 0; i < 500 && frame == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                frame = view.getLastFrame();
            }
            assertNotNull(frame);
            assertEquals(480, frame.getWidth());
            assertEquals(360, frame.getHeight());
            view.detachCamera();
            bell.stopAV();
        } finally {
            bell.stopConn(true);
        }
    }
}
