package com.velvalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.luda.farmcam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActivityMainTest {

    private ActivityController<ActivityMain> controller;

    @Before
    public void phone() {
        AppTestSupport.phone();
        ActivityMain.deviceList.clear();
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private ActivityMain start() {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        return controller.get();
    }

    /** The name and status texts of the list's row at position. */
    private static TextView row(ActivityMain main, int position, int id) {
        ListView list = main.findViewById(R.id.lst_cams);
        return list.getChildAt(position).findViewById(id);
    }

    @Test
    public void savedCamerasLoadConnectAndShowTheirState() {
        AppTestSupport.saveCamera("Barn", "CAMA-000101-FARMA", "123456");
        AppTestSupport.saveCamera("Shed", "CAMA-000101-FARMA", "wrong1");
        AppTestSupport.saveCamera("Nowhere", "CAMA-999999-NONEX", "123456");
        ActivityMain main = start();
        assertEquals(3, ActivityMain.deviceList.size());
        AppTestSupport.waitUntil("Barn online with a picture", () ->
                "Online".contentEquals(row(main, 0, R.id.cam_status1).getText())
                        && ActivityMain.deviceList.get(0).getSnapshot() != null);
        assertEquals(Color.GREEN, row(main, 0, R.id.cam_status1).getCurrentTextColor());
        assertEquals("Barn (Wi-Fi camera)", row(main, 0, R.id.cam_name1).getText().toString());
        AppTestSupport.waitUntil("wrong password and wrong ID shown", () ->
                "Wrong password".contentEquals(row(main, 1, R.id.cam_status1).getText())
                        && "Wrong camera ID".contentEquals(row(main, 2, R.id.cam_status1).getText()));
        assertEquals(Color.RED, row(main, 2, R.id.cam_status1).getCurrentTextColor());
    }
}
