/*
 * Drives ActivitySchedule against the simulated hub SMHT-000104-FARMD from SimNetwork, reached as
 * ActivityMain's camera 0 through the advanced page. Tests read and change hub.schedules directly,
 * a list of byte records, to check what the screen sent and to set up what it should load, holding
 * the hub's monitor while they change it. Waits go through AppTestSupport.waitUntil because the
 * connection answers on other threads.
 */
package com.velvalia.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorsatec.sdk.p2p.device.P2PDev;
import com.luda.farmcam.R;
import com.velvalia.main.ActivitySettingAdvanced;
import com.velvalia.main.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import p2plink.SimCamera;
import p2plink.SimNetwork;

/** The hub's schedules, opened from its advanced page. */
@RunWith(RobolectricTestRunner.class)
public class ActivityScheduleTest {

    private SimCamera hub;
    /**
     * The same camera as the app sees it: saved, connected and at index 0 of deviceList.
     */
    private P2PDev dev;

    @Before
    public void setUp() {
        AppTestSupport.phoneWithP2P();
        hub = SimNetwork.get().find("SMHT-000104-FARMD");
        dev = AppTestSupport.connectedCamera("Field", "SMHT-000104-FARMD", "hub777");
    }

    @After
    public void tearDown() {
        // Stops the connection and empties the hub's list so that one test's schedules do not show
        // up in the next.
        dev.stopConn(true);
        synchronized (hub) {
            hub.schedules.clear();
        }
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.lst_schedule_list);
    }

    /** Opens the schedules from the advanced page's button and waits for the camera's list. */
    private Activity open() {
        // The advanced page finds its camera through P2PDev_index 0, the one connectedCamera
        // added.
        Activity advanced = Robolectric.buildActivity(ActivitySettingAdvanced.class,
                new Intent().putExtra("P2PDev_index", 0)).setup().get();
        advanced.findViewById(R.id.advancedSchedule).performClick();
        Intent intent = shadowOf(advanced).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(ActivitySchedule.class, intent).setup().get();
        // Opening shows a waiting dialog; the list is ready once the list view exists and that
        // dialog is closed.
        AppTestSupport.waitUntil("the schedule list", () -> list(a) != null && !ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    private static byte[] record(byte[] rec) {
        // Copies the record into 52 bytes, padding a shorter one with zeros, so the fixed offsets
        // read below exist.
        return Arrays.copyOf(rec, 52);
    }

    /**
     * Builds a record in the layout the checks read: command at 4, hour at 6, minute at 7, weekday
     * mask at 8, enabled flag at 9 and UTF-8 text from 20. E.g. stored(6, 0, 1, 3, "Morning") is
     * an enabled arming at 06:00 on day bit 0. Text longer than 32 bytes does not fit and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static byte[] stored(int hour, int min, int wday, int command, String content) {
        byte[] r = new byte[52];
        r[4] = (byte) command;
        r[6] = (byte) hour;
        r[7] = (byte) min;
        r[8] = (byte) wday;
        r[9] = 1;
        byte[] text = content.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, r, 20, text.length);
        return r;
    }

    @Test
    public void scheduleIsAddedEditedSwitchedAndDeleted() {
        Activity a = open();
        assertEquals(0, list(a).getAdapter().getCount());

        a.findViewById(R.id.imgb_add_schedule).performClick();
        // Idling lets the add form open before its fields are used.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.txv_schedule_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(21, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) a.findViewById(R.id.edt_schedule_content)).setText("Night");
        LinearLayout days = a.findViewById(R.id.linout_repeat_day);
        ((ToggleButton) days.getChildAt(1)).setChecked(true);
        ((ToggleButton) days.getChildAt(5)).setChecked(true);
        a.findViewById(R.id.btn_save).performClick();
        AppTestSupport.waitUntil("the new schedule listed", () -> list(a) != null && list(a).getAdapter().getCount() == 1);
        byte[] saved = record(hub.schedules.get(0));
        assertEquals(21, saved[6]);
        assertEquals(30, saved[7]);
        // Toggles at children 1 and 5 set bits 1 and 5: 2 + 32 = 34, shown in the row as Mon and
        // Fri.
        assertEquals(34, saved[8]);
        assertEquals(3, saved[4]); // arm
        // populateItems makes the ListView create its rows so the first row can be read.
        shadowOf(list(a)).populateItems();
        View row = list(a).getChildAt(0);
        assertEquals("21 : 30", ((TextView) row.findViewById(R.id.txv_time)).getText().toString());
        assertEquals(" Mon/Fri/", ((TextView) row.findViewById(R.id.txv_week)).getText().toString());

        // Clicking a row opens it for editing with its stored values.
        row.findViewById(R.id.csout_schedule_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Night", ((EditText) a.findViewById(R.id.edt_schedule_content)).getText().toString());
        ((Spinner) a.findViewById(R.id.spin_schedule_action)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btn_save).performClick();
        AppTestSupport.waitUntil("disarm stored", () -> hub.schedules.get(0)[4] == 2);

        AppTestSupport.waitUntil("the list again", () -> list(a) != null && list(a).getChildCount() == 1);
        // Turning the switch off clears the enabled byte.
        list(a).getChildAt(0).findViewById(R.id.switch_schedule_enable).performClick();
        AppTestSupport.waitUntil("switched off", () -> hub.schedules.get(0)[9] == 0);

        // This button puts the list in delete mode, which shows a check box per row.
        a.findViewById(R.id.imgb_more_info).performClick();
        AppTestSupport.waitUntil("delete mode", () -> list(a) != null && list(a).getChildCount() == 1);
        list(a).getChildAt(0).findViewById(R.id.ckb_delete).performClick();
        a.findViewById(R.id.txv_delete).performClick();
        AppTestSupport.waitUntil("deleted", () -> hub.schedules.isEmpty() && list(a) != null
                && list(a).getAdapter().getCount() == 0 && !ShadowDialog.getLatestDialog().isShowing());

        a.findViewById(R.id.imgb_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void tenSchedulesAreTheMost() {
        synchronized (hub) {
            for (int i = 0; i < 10; i++) {
                byte[] r = stored(6, i, 127, 3, "Arm " + i);
                // Ten records with distinct first bytes and minutes 0 to 9, each on all seven day
                // bits (127).
                r[0] = (byte) (100 + i);
                hub.schedules.add(r);
            }
        }
        Activity a = open();
        assertEquals(10, list(a).getAdapter().getCount());
        a.findViewById(R.id.imgb_add_schedule).performClick();
        // Adding beyond ten is refused with a toast naming the limit, and the list stays on screen
        // instead of the add form.
        assertEquals(a.getText(R.string.reach_sensor_max_quantities_1) + " 10", ShadowToast.getTextOfLatestToast());
        assertTrue(list(a).isShown());
    }

    @Test
    public void switchOfAScheduleTheCameraNoLongerHasFails() {
        synchronized (hub) {
            hub.schedules.add(stored(6, 0, 1, 3, "Morning"));
        }
        Activity a = open();
        synchronized (hub) {
            // The list was already loaded, so the screen still shows a schedule the hub no longer
            // has.
            hub.schedules.clear(); // removed from another phone
        }
        shadowOf(list(a)).populateItems();
        list(a).getChildAt(0).findViewById(R.id.switch_schedule_enable).performClick();
        AppTestSupport.waitUntil("the failure", () -> a.getString(R.string.update_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void droppedSessionClosesTheSchedules() {
        Activity a = open();
        // Dropping the hub's sessions makes the screen finish by itself.
        hub.dropSessions();
        AppTestSupport.waitUntil("closed", a::isFinishing);
    }
}
