/*
 * Runs schedule create, read, update and delete on a simulated doorbell, and checks that content
 * longer than its field is cut. Screen stands in for the calling screen: each time the helper
 * dismisses its wait dialog, a permit is released, and the tests wait for one permit after each
 * awaited request. Each test ends by dropping the connection and then stopping the helper.
 */
package com.lorsatec.sdk.p2p.device.extend.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import com.lorsatec.sdk.p2p.device.DeviceRecorder;
import com.lorsatec.sdk.p2p.device.P2PDev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScheduleHelperTest {

    /** The screen's side: counts the helper's "done" callbacks. */
    static class Screen extends ContextWrapper implements ScheduleHelper.OnScheduleHelperListener {
        /**
         * Permits accumulate, so a callback that fires before await still counts; each await
         * consumes exactly one permit.
         */
        final Semaphore done = new Semaphore(0);
        final Semaphore disconnected = new Semaphore(0);

        Screen() {
            super(RuntimeEnvironment.getApplication());
        }

        void await(Semaphore s) throws InterruptedException {
            assertTrue(s.tryAcquire(5, TimeUnit.SECONDS));
        }

        @Override
        public void OnScheduleHelper_DisconnectListener() { disconnected.release(); }

        @Override
        public void OnScheduleHelper_DismissWaitDialogListener() { done.release(); }

        @Override
        public void OnScheduleHelper_Fail(int failType) { }
    }

    @Test
    public void createReadUpdateAndDeleteOnTheDoorbell() throws Exception {
        P2PDev bell = DeviceRecorder.device("RVDP-000103-FARMC", "bell55");
        DeviceRecorder.connect(bell);
        Screen screen = new Screen();
        ScheduleHelper helper = new ScheduleHelper(screen, bell);

        helper.readAllSchedulesStatus();
        screen.await(screen.done);
        // Counts are taken relative to what the device already holds, so schedules that already
        // exist do not break the assertions.
        int before = helper.getScheduleItemSize();

        helper.createSchedule(7, 30, "feed", 0x7F, 1, 0);
        screen.await(screen.done);
        // The newly created schedule is taken to be the last item.
        int pos = helper.getScheduleItemSize() - 1;
        assertEquals(before + 1, helper.getScheduleItemSize());

        // The update is not awaited on its own; a full reread follows, and its values are checked
        // at the same position.
        helper.updateSchedule(pos, 8, 15, "water", 0x3E, true, 1);
        helper.readAllSchedulesStatus();
        screen.await(screen.done);
        assertEquals(before + 1, helper.getScheduleItemSize());
        assertEquals(8, helper.getHour(pos));
        assertEquals(15, helper.getMin(pos));
        assertEquals("water", helper.getContent(pos));
        assertEquals(1, helper.getActionPos(pos));

        // Marks only the new item, and deleteSchedule then acts on the marked items.
        helper.setDeleteScheduleList(pos, true);
        helper.deleteSchedule();
        screen.await(screen.done);
        assertEquals(before, helper.getScheduleItemSize());
        helper.readAllSchedulesStatus();
        screen.await(screen.done);
        assertEquals(before, helper.getScheduleItemSize());

        bell.abnormalDisconn();
        helper.stopScheduleHelper();
    }

    @Test
    public void contentLongerThanItsFieldIsCut() throws Exception {
        P2PDev bell = DeviceRecorder.device("RVDP-000103-FARMC", "bell55");
        DeviceRecorder.connect(bell);
        Screen screen = new Screen();
        ScheduleHelper helper = new ScheduleHelper(screen, bell);
        helper.readAllSchedulesStatus();
        screen.await(screen.done);

        helper.createSchedule(7, 30, "Feed the hens and check the water trough", 0x7F, 1, 0);
        screen.await(screen.done);
        int pos = helper.getScheduleItemSize() - 1;
        // The 40-character text reads back as its first 32 characters.
        assertEquals("Feed the hens and check the wate", helper.getContent(pos));

        helper.setDeleteScheduleList(pos, true);
        helper.deleteSchedule();
        screen.await(screen.done);
        bell.abnormalDisconn();
        helper.stopScheduleHelper();
    }
}
