/*
 * Checks the start-up PIN screen against the PinCodeManager that stores its result. With the lock
 * box ticked, a PIN typed twice the same way is saved and closes the screen, while two different
 * entries save nothing. A second screen opened afterwards shows the box ticked from the saved
 * state, and unticking it turns the start-up lock off.
 */
package com.velvalia.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.lorsatec.sdk.general.PinCodeManager;
import com.luda.farmcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityPasscodeLockTest {

    private final PinCodeManager pins = new PinCodeManager();

    @Test
    public void pinTypedTwiceLocksTheStartAndClearingTheBoxUnlocks() {
        ActivityPasscodeLock screen = Robolectric.buildActivity(ActivityPasscodeLock.class).setup().get();
        CheckBox lock = screen.findViewById(R.id.passlock_chk);
        EditText pin = screen.findViewById(R.id.passlock_editTextHide);
        lock.setChecked(true);

        // Each setText stands for one complete entry; the second entry is checked against the
        // first.
        pin.setText("1234");
        pin.setText("4321");
        assertFalse("two different PINs store nothing", pins.isLockWhenStarting(screen));

        pin.setText("1234");
        pin.setText("1234");
        assertTrue(pins.equalsPinCode(screen, "1234"));
        assertTrue(screen.isFinishing());

        ActivityPasscodeLock again = Robolectric.buildActivity(ActivityPasscodeLock.class).setup().get();
        CheckBox box = again.findViewById(R.id.passlock_chk);
        assertTrue(box.isChecked());
        box.setChecked(false);
        assertFalse(pins.isLockWhenStarting(again));
    }
}
