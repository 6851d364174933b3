/*
 * Exercises a simulated camera's media paths: one snapshot from the live stream, playback and
 * download of the newest recorded event, intercom contention between two connections, and hardware
 * decoding onto a Surface. Each test connects the shared device through DeviceRecorder and waits
 * on its queues. tearDown switches hardware decoding off and stops the connection, so neither
 * carries over to the next test.
 */
package com.lorsatec.sdk.p2p.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import com.lorsatec.sdk.decoder.HwH264Decoder;
import com.lorsatec.sdk.general.Packet;
import com.lorsatec.sdk.p2p.device.extend.Ex_DayTime_t;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLListEventReq;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLPlayRecordResp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class P2PDevAVTest {
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600_000L;

    private P2PDev dev = DeviceRecorder.device("CAMA-000101-FARMA", "123456");

    @After
    public void tearDown() {
        HwH264Decoder.setHardwareDecode(false);
        dev.stopConn(true);
    }

    /** The newest event of channel 0, read from the event-list reply as ActivityEventList does. */
    private long newestEvent(DeviceRecorder rec) throws InterruptedException {
        long now = System.currentTimeMillis();
        // Asks for channel 0's events from the last seven days with IO-control type 10; the reply
        // arrives as type 11.
        dev.sendIOCtrl_outer(10, Ex_IOCTRLListEventReq.parseConent(0, now - 7 * DAY, now, (byte) 0, (byte) 0), 24);
        byte[] list = rec.awaitIOCtrl(11);
        // Byte 10 of the reply is read as the event count and must be nonzero; bytes 0 to 3 hold
        // the channel as a little-endian int.
        assertTrue((list[10] & 0xFF) > 0);
        assertEquals(0, Packet.byteArrayToInt_Little(list, 0));
        byte[] time = new byte[8];
        System.arraycopy(list, 12, time, 0, 8);
        Ex_DayTime_t t = new Ex_DayTime_t(time);
        // The first event's eight-byte time starts at offset 12. Its month is lowered by one
        // before conversion, and byte 11 being 1 sets getTimeInMillis's boolean argument.
        t.month -= 1;
        return t.getTimeInMillis(list[11] == 1);
    }

    /**
     * Reads playback replies (IO-control 8) until the command equals cmd or is 240 or above, and
     * returns whichever ended the wait, so a test can assert the exact outcome.
     */
    private int awaitPlayCmd(DeviceRecorder rec, int cmd) throws InterruptedException {
        while (true) {
            int got = new Ex_IOCTRLPlayRecordResp(rec.awaitIOCtrl(8), 0).getCmd();
            if (got == cmd || got >= 240) return got;
        }
    }

    @Test
    public void onePictureFromTheStreamBecomesTheSnapshot() throws Exception {
        DeviceRecorder rec = DeviceRecorder.connect(dev);
        // After code 5210, the device holds the 320-pixel-wide picture as its snapshot and its AV
        // channel status is back to 0.
        dev.startGetOnePicFromRealStream();
        rec.awaitAV(5210);
        assertEquals(320, dev.getSnapshot().getWidth());
        assertEquals(0, dev.getAVChannelStatus());
    }

    @Test
    public void playbackOfAnEventEndsWith5211() throws Exception {
        DeviceRecorder rec = DeviceRecorder.connect(dev);
        long event = newestEvent(rec);
        dev.startAV(2, 0, event, true);
        assertEquals(1, dev.getAVChannelStatus());
        assertEquals(4, awaitPlayCmd(rec, 4));
        rec.awaitAV(5211);
        assertTrue(rec.frames.size() > 0);
        dev.stopAV();
    }

    @Test
    public void downloadWritesTheEventFileWhereTheEventListLooks() throws Exception {
        DeviceRecorder rec = DeviceRecorder.connect(dev);
        long event = newestEvent(rec);
        // The path is built from the same storage path, name and extension the device uses. It is
        // deleted first so that a file left by an earlier run cannot satisfy the check.
        File file = new File(dev.getStoragePath() + dev.parseVideoName(event) + dev.getVideoSubName());
        file.delete();
        dev.startAV(3, 0, event, true);
        // Command 20 ends a successful download, and the file must then carry "ftyp" in bytes 4 to
        // 7, as an MP4 file does.
        assertEquals(20, awaitPlayCmd(rec, 20));
        assertTrue(file.isFile());
        byte[] head = new byte[8];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(8, in.read(head));
        }
        assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));

        // A start 3,000 ms after the event makes the wait end with command 240 instead of 20.
        dev.startAV(3, 0, event + 3_000, true);
        assertEquals(240, awaitPlayCmd(rec, 20));
    }

    @Test
    public void downloadThatCannotBeSavedEndsWithoutAFile() throws Exception {
        DeviceRecorder rec = DeviceRecorder.connect(dev);
        long event = newestEvent(rec);
        File file = new File(dev.getStoragePath() + dev.parseVideoName(event) + dev.getVideoSubName());
        File part = new File(file.getPath() + ".part");
        file.delete();
        // A directory at the download's .part path makes saving fail; the device then ends with
        // command 19, frees the channel (status 0) and leaves no final file.
        assertTrue(part.mkdirs()); // the part file cannot be opened
        try {
            dev.startAV(3, 0, event, true);
            assertEquals(19, awaitPlayCmd(rec, 19));
            assertEquals(0, dev.getAVChannelStatus());
            assertFalse(file.exists());
        } finally {
            part.delete();
        }
    }

    @Test
    public void intercomIsRefusedWhileAnotherPhoneHoldsIt() throws Exception {
        P2PDev other = DeviceRecorder.device("CAMA-000101-FARMA", "123456");
        try {
            DeviceRecorder.connect(dev);
            DeviceRecorder.connect(other);
            // Whichever connection starts intercom first gets 0; the second gets -5004 until the
            // first stops.
            assertEquals(0, dev.startIntercom());
            assertEquals(-5004, other.startIntercom());
            dev.stopIntercom(true);
            assertEquals(0, other.startIntercom());
            other.stopIntercom(true);
        } finally {
            other.stopConn(true);
        }
    }

    @Test
    public void withHardwareDecodingFramesGoToTheSurfaceOnly() throws Exception {
        AtomicInteger posted = new AtomicInteger();
        Bitmap target = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        // The canvas draws into a plain bitmap and each post is counted, so frames reaching the
        // surface can be observed without a display.
        Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public Canvas lockCanvas(Rect dirty) {
                return new Canvas(target);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                posted.incrementAndGet();
            }
        };
        HwH264Decoder.setHardwareDecode(true);
        DeviceRecorder rec = DeviceRecorder.connect(dev);
        dev.setSurface(surface);
        dev.startAV(1, 0, 0L, true, false);
        // With hardware decoding on, code 5112 reports the decoded width and height in its two
        // integer arguments.
        int[] size = rec.awaitAV(5112);
        assertEquals(640, size[1]);
        assertEquals(360, size[2]);
        // Waits up to 500 × 10 ms, about five seconds, for three posts; the empty frame queue then
        // shows that no Bitmap was delivered alongside.
        for (int i = 0; i < 500 && posted.get() < 3; i++) Thread.sleep(10);
        assertTrue(posted.get() >= 3);
        assertEquals(0, rec.frames.size());
        dev.stopAV();
    }
}
