/*
 * Drives the hub helpers against a simulated hub. They read the sub-camera list, read one
 * sub-camera's parameters, and rename it, with both the parameters and the list showing the new
 * name. A battery query is refused while disconnected and answered once connected. Anonymous
 * subclasses turn each response callback into a queue entry, and next waits up to five seconds for
 * each answer.
 */
package com.lorsatec.sdk.p2p.device.extend.hubcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lorsatec.sdk.p2p.device.DeviceRecorder;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.CameraBatteryInformation.CameraBatteryInfoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import p2plink.SimCamera;
import p2plink.SimNetwork;

@RunWith(RobolectricTestRunner.class)
public class HubCameraHelperTest {

    /**
     * Fails the test when nothing arrives within five seconds, instead of returning null.
     */
    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull(item);
        return item;
    }

    @Test
    public void readsTheListAndParametersAndRenamesASubCamera() throws Exception {
        P2PDev hub = DeviceRecorder.device("SMHT-000104-FARMD", "hub777");
        SimCamera.SubCamera second = SimNetwork.get().find("SMHT-000104-FARMD").subCameras.get(1);
        // The second sub-camera's parameter bytes are copied before the rename so the end of the
        // test can restore them, because the simulated hub is shared with other tests.
        byte[] saved = second.params.clone();
        DeviceRecorder.connect(hub);
        BlockingQueue<List<Ex_IOCTRLRemoteCameraList.MultiDeviceInfo>> lists = new LinkedBlockingQueue<>();
        BlockingQueue<Ex_IOCTRLRemoteCameraParameters> params = new LinkedBlockingQueue<>();
        HubCameraHelper helper = new HubCameraHelper(hub) {
            @Override
            public void getSubCameraDataResponse(List<Ex_IOCTRLRemoteCameraList.MultiDeviceInfo> subList) {
                lists.add(subList);
            }

            @Override
            public void getSubCameraParametersResponse(Ex_IOCTRLRemoteCameraParameters parameters) {
                params.add(parameters);
            }
        };

        helper.getHubCameraList();
        List<Ex_IOCTRLRemoteCameraList.MultiDeviceInfo> list = next(lists);
        assertEquals(2, list.size());
        assertEquals("RVDP-TAS", list.get(0).getDeviceModel());
        assertEquals("SAPP-TAS", list.get(1).getDeviceModel());
        // The second entry's channel is 1, the same index passed to getSubCameraParameters below.
        assertEquals(1, list.get(1).getChannel());

        helper.getSubCameraParameters(1);
        Ex_IOCTRLRemoteCameraParameters p = next(params);
        assertEquals(1, p.getChannel());
        assertEquals("Cam2", p.getName());

        p.setName("Pen");
        helper.setSubCameraParameters(p);
        // Fresh reads of both the parameters and the list confirm that the hub itself holds the
        // new name, not only the local object.
        helper.getSubCameraParameters(1);
        assertEquals("Pen", next(params).getName());
        helper.getHubCameraList();
        assertEquals("Pen", next(lists).get(1).getDeviceName());

        helper.finishHelper();
        hub.stopConn(true);
        System.arraycopy(saved, 0, second.params, 0, saved.length); // its name back
    }

    @Test
    public void readsASubCameraBatteryOnlyWhileConnected() throws Exception {
        P2PDev hub = DeviceRecorder.device("SMHT-000104-FARMD", "hub777");
        BlockingQueue<int[]> levels = new LinkedBlockingQueue<>();
        CameraBatteryInfoHelper battery = new CameraBatteryInfoHelper(RuntimeEnvironment.getApplication(), hub) {
            @Override
            public void updateBatteryLevel(int channel, boolean isCharge, int level) {
                levels.add(new int[] { channel, isCharge ? 1 : 0, level });
            }
        };
        // Before connecting, the query returns -5000 at once.
        assertEquals(-5000, battery.getRemoteCameraBatteryInfo(1));

        DeviceRecorder.connect(hub);
        battery.getRemoteCameraBatteryInfo(1);
        // The queued entry is channel, charging as 1 or 0, and level: here channel 1, charging,
        // level 3.
        int[] level = next(levels);
        assertEquals(1, level[0]);
        assertEquals(1, level[1]);
        assertEquals(3, level[2]);

        battery.finishHelper();
        hub.stopConn(true);
    }
}
