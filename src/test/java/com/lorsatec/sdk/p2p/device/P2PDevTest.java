/*
 * Checks connection and LAN search against the simulated network. A hub connects, its device-info
 * reply sets model and parameters, and after stopping it reports 5006 and refuses IO-control. A
 * wrong password, an unknown id and an offline device each end with their own code. A loopback
 * search finds exactly the cameras the simulation lists as online, including a search started from
 * inside the listener.
 */
package com.lorsatec.sdk.p2p.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.lorsatec.sdk.p2p.device.extend.SearchLAN_Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedList;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import p2plink.SimCamera;
import p2plink.SimNetwork;

@RunWith(RobolectricTestRunner.class)
public class P2PDevTest {

    @Test
    public void listedCameraConnectsAndItsDeviceInfoPicksTheModel() throws Exception {
        P2PDev hub = DeviceRecorder.device("SMHT-000104-FARMD", "hub777");
        DeviceRecorder rec = new DeviceRecorder();
        hub.regAVListener(rec);
        hub.regRecvIOCtrlListener(rec);
        hub.startConn(0);
        // Polling the queue directly, instead of using awaitAV, checks the order: 5001 must come
        // first and 5009 second.
        assertEquals(5001, rec.av.poll(5, TimeUnit.SECONDS)[0]);
        assertEquals(5009, rec.av.poll(5, TimeUnit.SECONDS)[0]);
        assertTrue(hub.isConnected());

        // Waiting for IO-control 6 ensures the device-info reply has been handled before the
        // model, hub flag and MAC are read.
        rec.awaitIOCtrl(6);
        assertEquals("SMH-T1R", hub.getModelOfDevInfo());
        assertTrue(hub.getParam().isCameraHub());
        assertEquals(16, hub.getParam().getModel());
        assertEquals(12, hub.getLowerMac().length());

        hub.stopConn(true);
        assertFalse(hub.isConnected());
        assertEquals(5006, hub.getConnInfo());
        // After stopConn, sending IO-control returns a negative result.
        assertTrue(hub.sendIOCtrl_outer(5, null, 0) < 0);
    }

    @Test
    public void refusedConnectionsGiveTheirCodes() throws Exception {
        P2PDev wrongPassword = DeviceRecorder.device("OVSC-000102-FARMB", "nope");
        DeviceRecorder rec = new DeviceRecorder();
        wrongPassword.regAVListener(rec);
        wrongPassword.startConn(0);
        rec.awaitAV(5004);
        assertEquals(5004, wrongPassword.getConnInfo());
        assertEquals(1, wrongPassword.isViewPwdOK());
        assertFalse(wrongPassword.isConnected());

        P2PDev unknown = DeviceRecorder.device("ZZZZ-999999-NOONE", "123456");
        // The same recorder is reused; awaitAV skips leftover codes from the previous device until
        // the new code appears.
        unknown.regAVListener(rec);
        unknown.startConn(0);
        rec.awaitAV(5003);

        P2PDev offline = DeviceRecorder.device("CAMA-000105-FARME", "123456");
        offline.regAVListener(rec);
        offline.startConn(0);
        rec.awaitAV(5005);
    }

    private static LanSearchManager searchOnLoopback() {
        P2PDev.initAll();
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1, as WifiManager gives it
        // The shadow WifiManager's DHCP info is replaced before LanSearchManager is constructed,
        // so the search works on the loopback address.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        return new LanSearchManager(context);
    }

    @Test
    public void lanSearchFindsTheListedCameras() throws Exception {
        LanSearchManager search = searchOnLoopback();
        CountDownLatch done = new CountDownLatch(1);
        TreeSet<String> found = new TreeSet<>();
        search.setOnSearchListener((LinkedList<SearchLAN_Result> result) -> {
            for (SearchLAN_Result r : result) found.add(r.getDevId());
            done.countDown();
        });
        search.startSearch();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        TreeSet<String> online = new TreeSet<>();
        // The expected set comes from the simulation itself, and TreeSet makes the comparison
        // independent of order and duplicate replies.
        for (SimCamera c : SimNetwork.get().cameras()) if (c.online) online.add(c.did);
        assertEquals(online, found);
        assertFalse(found.contains("CAMA-000105-FARME")); // listed offline
    }

    @Test
    public void theListenerCanStartTheNextSearch() throws Exception {
        LanSearchManager search = searchOnLoopback();
        CountDownLatch done = new CountDownLatch(2);
        search.setOnSearchListener((LinkedList<SearchLAN_Result> result) -> {
            done.countDown();
            // The count is 1 only after the first result, so exactly one more search starts from
            // inside the callback; the latch reaching 0 shows that this search reported as well.
            if (done.getCount() == 1) search.startSearch();
        });
        search.startSearch();
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
