/*
 * Verifies that the timer's callback runs on the main looper even when it is started and stopped
 * from worker threads, using Robolectric's looper to advance virtual time instead of waiting in
 * real time.
 */
package com.lorsatec.sdk.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerRefreshTest {

    @Test
    public void ticksOnTheMainLooperUntilStoppedFromAnotherThread() throws Exception {
        List<Thread> calls = new ArrayList<>();
        TimerRefresh timer = new TimerRefresh(() -> calls.add(Thread.currentThread()));
        Thread worker = new Thread(() -> timer.startTimer(1000));
        worker.start();
        worker.join();

        // With a 1000 ms period, 3500 ms of virtual time gives ticks at 1000, 2000 and 3000 ms,
        // hence exactly three calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(3, calls.size());
        assertSame(Looper.getMainLooper().getThread(), calls.get(0));

        worker = new Thread(timer::stopTimer);
        worker.start();
        worker.join();
        // Five more virtual seconds with no new call show that the stop, issued from another
        // thread, took effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, calls.size());
    }
}
