package com.lorsatec.sdk.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryViewTest {

    @Test
    public void heightIsOnePointEightTimesWidth() {
        BatteryView view = new BatteryView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(180, view.getMeasuredHeight());
        view.setPercent(42);
        assertEquals(42, view.getPercent());
    }
}
