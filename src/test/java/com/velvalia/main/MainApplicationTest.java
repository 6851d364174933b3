/*
 * Checks that MainApplication's settings outlive the instance that wrote them: with Robolectric
 * creating the app from this config, the defaults are read and two values are saved, and a second
 * instance attached to the same base context reads them back, so they are kept outside the
 * instance that wrote them.
 */
package com.velvalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MainApplicationTest {

    @Test
    public void keepsSettingAcrossInstances() {
        MainApplication app = MainApplication.getInstance();
        assertEquals(RuntimeEnvironment.getApplication(), app);
        assertFalse(app.isHwDecodeEnabled());
        assertEquals("value_on", app.getSetting("key_gcm_notification_switch"));

        assertTrue(app.saveSetting("key_liveview_hw_decode_switch", "value_on"));
        assertTrue(app.saveSetting("key_gcm_notification_switch", "value_off"));

        MainApplication other = new MainApplication();
        // A new MainApplication has no context; attachBaseContext is protected in ContextWrapper,
        // so it is called through reflection with the first app's base context.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, other, "attachBaseContext",
                ClassParameter.from(Context.class, app.getBaseContext()));
        assertTrue(other.isHardwareDecodeEnabled());
        assertEquals("value_off", other.getPreference("key_gcm_notification_switch"));
    }
}
