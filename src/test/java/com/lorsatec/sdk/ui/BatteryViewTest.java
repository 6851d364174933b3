/*
 * Checks BatteryView's measuring and its charge cycle under Robolectric. At an exact width of 100
 * with at most 500 for height, it measures 100 by 180. The percent set before charge() reads back
 * unchanged after several draws and unCharge().
 */
package com.lorsatec.sdk.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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
        // Width is EXACTLY 100 and height only AT_MOST 500, so the view picks its own height: 100
        // × 1.8 = 180, which is under the 500 cap.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(180, view.getMeasuredHeight());
        view.setPercent(42);
        assertEquals(42, view.getPercent());
    }

    @Test
    public void theLevelBeforeChargingShowsAgainAfterIt() {
        BatteryView view = new BatteryView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        view.setPercent(42);
        view.charge();
        // The bitmap matches the measured 100 × 180 size. The five draws while charging run
        // whatever the draw pass changes, and the check after unCharge shows that 42 survives
        // them.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 180, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 5; i++) view.draw(canvas);
        view.unCharge();
        assertEquals(42, view.getPercent());
    }
}
