/*
 * Collects every AV status code, decoded frame and IO-control reply a P2PDev reports into blocking
 * queues, so tests can block until a wanted code arrives. The static device method builds a device
 * from an id and view password, connect registers the recorder and waits for code 5009, and the
 * two await methods drain their queue in arrival order. updateAVInfo2 feeds the same queue as
 * updateAVInfo.
 */
package com.lorsatec.sdk.p2p.device;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: records what a P2PDev reports and waits for a given code.
 */
public class DeviceRecorder implements IAVListener, IRecvIOCtrlListener {
    /**
     * Each entry holds the status code followed by its two integer arguments; the object argument
     * is dropped.
     */
    public final BlockingQueue<int[]> av = new LinkedBlockingQueue<>();
    /**
     * Each entry is the boxed IO-control type followed by its raw payload bytes.
     */
    public final BlockingQueue<Object[]> ioCtrl = new LinkedBlockingQueue<>();
    public final BlockingQueue<Bitmap> frames = new LinkedBlockingQueue<>();

    public static P2PDev device(String did, String password) {
        P2PDev dev = new P2PDev();
        dev.setDev_id1(did);
        dev.setView_pwd(password);
        dev.assembleUID();
        return dev;
    }

    /** Connects and returns the recorder once the device reports 5009. */
    public static DeviceRecorder connect(P2PDev dev) throws InterruptedException {
        DeviceRecorder rec = new DeviceRecorder();
        dev.regAVListener(rec);
        dev.regRecvIOCtrlListener(rec);
        dev.startConn(0);
        rec.awaitAV(5009);
        return rec;
    }

    public int[] awaitAV(int code) throws InterruptedException {
        while (true) {
            // Entries that do not match are consumed and lost, so a later await for an earlier
            // code cannot see them; a five-second gap with no entry fails the test.
            int[] e = av.poll(5, TimeUnit.SECONDS);
            assertNotNull("no AV code " + code, e);
            if (e[0] == code) return e;
        }
    }

    public byte[] awaitIOCtrl(int code) throws InterruptedException {
        while (true) {
            Object[] e = ioCtrl.poll(5, TimeUnit.SECONDS);
            assertNotNull("no IOCTRL " + code, e);
            if ((Integer) e[0] == code) return (byte[]) e[1];
        }
    }

    @Override
    public void updateAVInfo(int code, Object obj, int arg1, int arg2) {
        av.add(new int[] { code, arg1, arg2 });
    }

    @Override
    public void updateAVInfo2(int code, Object obj, int arg1, int arg2) {
        updateAVInfo(code, obj, arg1, arg2);
    }

    @Override
    public void updateVFrame(Bitmap bmp, Object obj) {
        frames.add(bmp);
    }

    @Override
    public void onRecvIOCtrlData(int code, Object obj, byte[] data) {
        ioCtrl.add(new Object[] { code, data });
    }
}
