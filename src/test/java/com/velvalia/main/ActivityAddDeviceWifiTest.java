/*
 * Checks that the Wi-Fi setup screen does not send a password shorter than eight characters to a
 * connected simulated camera, and that its back button gives RESULT_CANCELED. The camera is
 * connected in the test and placed in the static ActivityAddDeviceWifi.device before the screen is
 * built. Whether anything reached the camera is judged by its SSID, read before and after.
 */
package com.velvalia.main;

import static com.pelvavik.wizard.WizardTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.lorsatec.sdk.p2p.device.P2PDev;
import com.luda.farmcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import p2plink.SimCamera;
import p2plink.SimNetwork;

@RunWith(RobolectricTestRunner.class)
public class ActivityAddDeviceWifiTest {

    @Test
    public void passwordUnderEightCharactersIsNotSentAndBackCancels() throws Exception {
        AppTestSupport.phone();
        // The camera as the tips screen hands it over: connected with the default password.
        P2PDev device = new P2PDev();
        device.setCam_name("HD-000101");
        device.setDev_id1("CAMA-000101-FARMA");
        device.setView_pwd("123456");
        device.assembleUID();
        device.startConn(0);
        AppTestSupport.waitUntil("connected", device::isConnected);
        // The static field is set before the activity is built, since the screen is given no
        // intent here.
        ActivityAddDeviceWifi.device = device;
        SimCamera camera = SimNetwork.get().find("CAMA-000101-FARMA");
        // The SSID the simulated camera holds now; it must be the same at the end if the short
        // password was never sent.
        String joined = camera.wifiSsid;

        ActivityAddDeviceWifi screen = Robolectric.buildActivity(ActivityAddDeviceWifi.class).setup().get();
        AppTestSupport.waitUntil("AP list", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstSearchResult)).performItemClick(1);
        ((EditText) screen.findViewById(R.id.etWiFiPassword)).setText("guest12");
        screen.findViewById(R.id.btnOk).performClick();
        // The pause gives any background send time to reach the simulated camera before the looper
        // is drained and the SSID compared.
        Thread.sleep(300);
        idle();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(joined, camera.wifiSsid);
        screen.findViewById(R.id.imgBack).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // The connection opened by this test is closed so that it does not stay open into later
        // tests.
        device.stopConn(true);
    }
}
