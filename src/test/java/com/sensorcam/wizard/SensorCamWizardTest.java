/*
 * Robolectric tests of two wizard screens. The first finishes the first-use guide after static
 * helper calls supply a camera's name, ID and view password. It then expects the camera to be in
 * the in-memory list and the database, and the device list to be started. The second opens the web
 * setting screen with a page address and an exit label in its intent, then checks the loaded page,
 * the button text and that the button closes the screen.
 */
package com.sensorcam.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import com.lorsatec.sdk.database.DatabaseHelper;
import com.luda.farmcam.R;
import com.velvalia.main.ActivityMain;
import com.velvalia.main.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensorCamWizardTest {

    @Test
    public void finishingTheGuideSavesTheNewCameraAndOpensTheList() {
        // The device list is static and outlives a test, so it is emptied first; otherwise the
        // size check after the click would also count cameras left by earlier tests.
        ActivityMain.deviceList.clear();
        SensorCamWizardHelper.setDeviceUid("Gate");
        SensorCamWizardHelper.setDevId("OVSC-000102-FARMB");
        SensorCamWizardHelper.setViewPwd("ov2024");
        FirstGuideOnActivity guide = Robolectric.buildActivity(FirstGuideOnActivity.class,
                new Intent().putExtra("isOvSerial", true)).setup().get();

        guide.findViewById(R.id.firstGuideDone).performClick();

        assertEquals(1, ActivityMain.deviceList.size());
        assertEquals("OVSC-000102-FARMB", ActivityMain.deviceList.get(0).getDev_id1());
        // A new DatabaseHelper on the test phone's context reads the stored rows, so this checks
        // that the camera was saved to the database and not only added to the list.
        assertEquals(1, new DatabaseHelper(AppTestSupport.phone()).getCount());
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        // Index 0 is the position of the one camera now in the list.
        assertEquals(0, next.getIntExtra("P2PDev_index", -1));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void cloudPageLoadsTheGivenAddressUnderTheGivenExit() {
        CloudSettingWeb page = Robolectric.buildActivity(CloudSettingWeb.class, new Intent()
                .putExtra("loadUrl", "http://127.0.0.1:18080/omg/login")
                .putExtra("exitString", "Leave")).setup().get();

        WebView web = page.findViewById(R.id.cloudSettingWeb);
        assertEquals("http://127.0.0.1:18080/omg/login", shadowOf(web).getLastLoadedUrl());
        Button exit = page.findViewById(R.id.cloudSettingExit);
        assertEquals("Leave", exit.getText().toString());
        exit.performClick();
        assertTrue(page.isFinishing());
    }
}
