/*
 * Takes a simulated doorbell through a firmware update. The sequence is a local check, a server
 * check, a download with progress up to 100, an upgrade, and a reboot and reconnect that show the
 * new version; a separate test runs an upgrade with nothing downloaded. OTAManager answers on the
 * main thread, so await idles Robolectric's main looper between short sleeps until a result is
 * set. tearDown stops the connection and restores the doorbell's firmware number in the shared
 * simulation.
 */
package com.lorsatec.sdk.p2p.device.ovseries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorsatec.sdk.p2p.device.P2PDev;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.velvalia.main.AppTestSupport;

import p2plink.SimCamera;
import p2plink.SimNetwork;

@RunWith(RobolectricTestRunner.class)
public class OTAManagerTest {
    private final SimCamera door = SimNetwork.get().find("RVDP-000103-FARMC");
    /**
     * Captured when the test object is built, before any upgrade changes it, so tearDown can put
     * it back.
     */
    private final int doorFirmware = door.fwVersion;
    private P2PDev device;

    @After
    public void tearDown() {
        if (device != null) device.stopConn(true);
        door.fwVersion = doorFirmware;
    }

    /** Runs the main looper until the reference is set (the callbacks come on the main thread). */
    static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // At most 2000 rounds with a 5 ms sleep each, so at least ten seconds; on timeout the
        // result is null.
        for (int i = 0; i < 2000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }

    private int check(OTAManager manager, boolean server) throws InterruptedException {
        AtomicReference<Integer> result = new AtomicReference<Integer>();
        // Only the result code is kept; the description is ignored.
        OTAManager.OnCheckListener listener = (r, desc) -> result.set(r);
        if (server) {
            manager.checkServer(listener);
        } else {
            manager.checkLocal(listener);
        }
        return await(result);
    }

    private int run(OTAManager manager, boolean upgrade, List<Integer> progress) throws InterruptedException {
        AtomicReference<Integer> result = new AtomicReference<Integer>();
        OTAManager.OnOTAListener listener = new OTAManager.OnOTAListener() {
            public void onProgressUpdate(int p) { progress.add(p); }
            public void onResult(int r) { result.set(r); }
        };
        if (upgrade) {
            manager.startUpgrade(listener);
        } else {
            manager.startDownload(listener);
        }
        return await(result);
    }

    @Test
    public void findsNewerImageDownloadsItAndUpgradesTheCamera() throws InterruptedException {
        device = AppTestSupport.connect("RVDP-000103-FARMC", "bell55");
        OTAManager manager = new OTAManager(RuntimeEnvironment.getApplication(), device);
        // Codes seen in this flow: the local check gives 0 before the download and 1 after it, and
        // the server check gives 1 while newer firmware exists and 2 once the camera runs it.
        assertEquals(0, check(manager, false));
        assertEquals(1, check(manager, true));
        List<Integer> progress = new ArrayList<Integer>();
        assertEquals(0, run(manager, false, progress));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(1, check(manager, false));

        progress.clear();
        assertEquals(0, run(manager, true, progress));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // The first manager is destroyed before waiting for the disconnect, and the final server
        // check uses a fresh manager on the reconnected device.
        manager.destroy();

        // The camera reboots into the new firmware and reports it on the next connection.
        AppTestSupport.waitUntil("the camera restarting", () -> !device.isConnected());
        device.startConn(0);
        AppTestSupport.waitUntil("the new firmware", () -> "1.3.0.0".equals(device.getDeviceInfo().getFWVersion()));
        assertEquals("1.3.0.0", device.getDeviceInfo().getFWVersion());
        assertEquals(2, check(new OTAManager(RuntimeEnvironment.getApplication(), device), true));
    }

    @Test
    public void upgradeWithoutDownloadedImageFails() throws InterruptedException {
        OTAManager manager = new OTAManager(RuntimeEnvironment.getApplication(), device = AppTestSupport.connect("CAMA-000101-FARMA", "123456"));
        // No image has been downloaded through this manager, so the upgrade ends with -1, and its
        // progress is not checked.
        assertEquals(-1, run(manager, true, new ArrayList<Integer>()));
    }
}
