/*
 * Drives a light camera's on and off times from the advanced settings page, through the schedule
 * screen, to the camera itself. Setup connects the phone to the camera and copies its lighting
 * bytes, and teardown closes the connection and writes that copy back so later tests find the same
 * schedule. The first test takes the advanced page's intent into the schedule screen, edits the
 * off time and the weekdays, saves, and hands the result back so the page sends it to the camera.
 * The second test builds the intent by hand to check the off time's minutes.
 */
package com.velvalia.main;

import static com.velvalia.main.ActivitySettingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.lorsatec.sdk.p2p.device.P2PDev;
import com.luda.farmcam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import p2plink.SimCamera;
import p2plink.SimNetwork;

/** The lighting schedule of a camera with a light, from its advanced page. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLightingScheduleTest {

    private SimCamera cam;
    private byte[] lighting;
    private P2PDev dev;

    @Before
    public void setUp() {
        AppTestSupport.phoneWithP2P();
        cam = SimNetwork.get().find("LITE-000106-FARMF");
        // Cloned so the copy does not follow the test's changes to the camera's array; teardown
        // restores the original values from it.
        lighting = cam.lighting.clone();
        dev = AppTestSupport.connectedCamera("Yard", "LITE-000106-FARMF", "lamp66");
    }

    @After
    public void tearDown() {
        dev.stopConn(true);
        // Copies into the existing array rather than replacing it, so any holder of cam.lighting
        // sees the restored bytes; it runs after the connection is stopped.
        System.arraycopy(lighting, 0, cam.lighting, 0, lighting.length);
    }

    @Test
    public void onAndOffTimesAreSetOnTheCamera() {
        Activity advanced = Robolectric.buildActivity(ActivitySettingAdvanced.class,
                new Intent().putExtra("P2PDev_index", 0)).setup().get();
        assertTrue(advanced.findViewById(R.id.advancedLightingSchedule).isShown());
        // The click is repeated inside the wait because an early intent can carry a default onHour
        // before the camera's lighting reaches the page; each poll consumes one started intent,
        // and the wait ends once an intent carries hour 18.
        AppTestSupport.waitUntil("the camera's lighting", () -> {
            advanced.findViewById(R.id.advancedLightingSchedule).performClick();
            Intent started = shadowOf(advanced).getNextStartedActivityForResult().intent;
            return started.getIntExtra("onHour", -1) == 18;
        });
        // One more click is needed because the intent that matched was consumed inside the wait's
        // lambda.
        advanced.findViewById(R.id.advancedLightingSchedule).performClick();
        Intent intent = shadowOf(advanced).getNextStartedActivityForResult().intent;
        Activity a = Robolectric.buildActivity(ActivityLightingSchedule.class, intent).setup().get();
        // Hour 18 and minute 0 from the intent show in 12-hour form as 06:00 PM.
        assertEquals("06:00 PM", text(a, R.id.tvScheduleOnTime));
        assertEquals("06:30 AM", text(a, R.id.tvScheduleOffTime));

        // Tapping the off time ties the shared time picker to it, so the picker's 7 and 15 then
        // show as 07:15 AM on the off time.
        a.findViewById(R.id.tvScheduleOffTime).performClick();
        TimePicker picker = a.findViewById(R.id.repeatWeekdayTimePicker);
        picker.setHour(7);
        picker.setMinute(15);
        assertEquals("07:15 AM", text(a, R.id.tvScheduleOffTime));
        ((ToggleButton) ((LinearLayout) a.findViewById(R.id.llRepeatWeekdayOn)).getChildAt(1)).setChecked(true);
        ((ToggleButton) ((LinearLayout) a.findViewById(R.id.llRepeatWeekdayOff)).getChildAt(2)).setChecked(true);
        // The save builds the result from the toggled weekdays: child 1 of the on row gives the
        // Mon prefix and child 2 of the off row gives Tue.
        a.findViewById(R.id.advtimeScheduleBtnSave).performClick();

        Intent result = shadowOf(a).getResultIntent();
        assertEquals("Mon 06:00 PM", result.getStringExtra("scheduleOfLightingOn"));
        assertEquals("Tue 07:15 AM", result.getStringExtra("scheduleOfLightingOff"));
        // Delivers the result to the advanced page with the same request intent, as the returning
        // schedule screen would, which makes the page send the times to the camera.
        shadowOf(advanced).receiveResult(intent, Activity.RESULT_OK, result);
        // The test reads byte 3 as the on hour and bytes 5 and 6 as the off hour and minute, so
        // 18, 7 and 15 mean all three new values arrived.
        AppTestSupport.waitUntil("the camera's new times", () -> cam.lighting[3] == 18 && cam.lighting[5] == 7 && cam.lighting[6] == 15);
    }

    @Test
    public void tappingTheOffTimeKeepsItsMinutes() {
        // Built by hand instead of through the advanced page, so no camera or connection is
        // involved.
        Intent intent = new Intent().putExtra("onHour", 12).putExtra("onMin", 0)
                .putExtra("offHour", 6).putExtra("offMin", 30);
        Activity a = Robolectric.buildActivity(ActivityLightingSchedule.class, intent).setup().get();
        assertEquals("12:00 PM", text(a, R.id.tvScheduleOnTime));
        // Opening the picker on the off time must not reset it: 6:30 stays 06:30 AM rather than
        // dropping to 06:00.
        a.findViewById(R.id.tvScheduleOffTime).performClick();
        assertEquals("06:30 AM", text(a, R.id.tvScheduleOffTime));
        a.findViewById(R.id.advtimeScheduleBtnSave).performClick();
        // The saved result still carries minute 30 after the picker was opened.
        assertEquals(30, shadowOf(a).getResultIntent().getIntExtra("offMin", -1));
    }
}
