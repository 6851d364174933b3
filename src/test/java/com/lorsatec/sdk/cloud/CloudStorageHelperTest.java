/*
 * Talks to a simulated camera through CloudStorageHelper and checks its three callbacks in turn:
 * expiry, set and the parameters read back. Replies arrive on other threads, so each callback adds
 * a string to a blocking queue, and the test polls it with a ten second timeout; a timeout gives
 * null and fails the assertion.
 */
package com.lorsatec.sdk.cloud;

import static org.junit.Assert.assertEquals;

import com.lorsatec.sdk.p2p.device.P2PDev;
import com.velvalia.main.AppTestSupport;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p2plink.SimCamera;
import p2plink.SimNetwork;

@RunWith(RobolectricTestRunner.class)
public class CloudStorageHelperTest {

    @Test
    public void readsAndSetsTheCameraCloudPlan() throws InterruptedException {
        P2PDev device = AppTestSupport.connect("OVSC-000102-FARMB", "ov2024");
        SimCamera gate = SimNetwork.get().find("OVSC-000102-FARMB");
        // Saved so the camera's cloud settings can be set back at the end.
        int reserve = gate.cloudReserveEvents;
        boolean overwrite = gate.cloudOverwrite;
        BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
        CloudStorageHelper helper = new CloudStorageHelper(device, new CloudStorageHelper.OnCloudStorageHelperListener() {
            public void getCloudLimitRESP(String expiry) { replies.add("expiry " + expiry); }
            public void setCloudParmRESP() { replies.add("set"); }
            public void getCloudParmRESP(String category, int reserveEvent, boolean overwrite) {
                replies.add(category + " " + reserveEvent + " " + overwrite);
            }
        });
        helper.sendIOCtrl_fetchCloudDeadline();
        assertEquals("expiry 2030-12-31", replies.poll(10, TimeUnit.SECONDS));
        helper.sendIOCtrl_setCloudParameter((byte) 10, (byte) 0);
        assertEquals("set", replies.poll(10, TimeUnit.SECONDS));
        helper.sendIOCtrl_fetchCloudParameter();
        // Reads back the 10 just set; the second byte 0 comes back as overwrite false.
        assertEquals("Basic 10 false", replies.poll(10, TimeUnit.SECONDS));
        device.stopConn(true);
        gate.cloudReserveEvents = reserve;
        gate.cloudOverwrite = overwrite;
    }
}
