/*
 * Takes a PIN through its life cycle on the Robolectric application context. With no PIN set,
 * lock-on-start is off and even an empty entry is rejected; setting one turns the lock on and only
 * the exact string matches; clearing it returns to the unlocked state, and the old PIN no longer
 * matches.
 */
package com.lorsatec.sdk.general;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinCodeManagerTest {

    @Test
    public void acceptsOnlyTheStoredPinUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        PinCodeManager manager = new PinCodeManager();
        assertFalse(manager.isLockWhenStarting(context));
        assertFalse(manager.equalsPinCode(context, ""));

        manager.setPinCode(context, "4711");
        assertTrue(manager.isLockWhenStarting(context));
        assertTrue(manager.equalsPinCode(context, "4711"));
        assertFalse(manager.equalsPinCode(context, "4712"));

        manager.clearPinCode(context);
        assertFalse(manager.isLockWhenStarting(context));
        assertFalse(manager.equalsPinCode(context, "4711"));
    }
}
