/*
 * Checks ActivitySplash's start-up under Robolectric as on a fresh install: the six permissions
 * denied, no camera listed and the splash's static first-launch flag set again. Tests answer the
 * splash's permission request themselves, then advance the main looper's clock so its delayed
 * start of ActivityMain runs. One test follows refusals through the EasyPermissions rationale
 * dialog and its app-settings screen.
 */
package com.velvalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.luda.farmcam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    /**
     * Order matters: answer compares this array with the request element by element.
     */
    private static final String[] ASKED = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    @Before
    public void freshInstall() throws Exception {
        // phone() grants these permissions; the next line takes them back.
        AppTestSupport.phone();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ASKED);
        ActivityMain.deviceList.clear();
        // firstLaunch is a static field and would keep the value an earlier start left; reflection
        // sets it back to true, the state of a first start.
        Field first = ActivitySplash.class.getDeclaredField("firstLaunch");
        first.setAccessible(true);
        first.set(null, true);
    }

    /** The user answers the system's permission prompt the splash opened. */
    private static void answer(Activity splash, int result) {
        // The last request the splash made, which must name ASKED in that exact order.
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Arrays.asList(ASKED), Arrays.asList(asked.requestedPermissions));
        // Robolectric records the permission prompt as a started activity; clearing it makes
        // getNextStartedActivity return only what the answer leads to.
        shadowOf(splash).clearNextStartedActivities();
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Grants go into the shadow application first so that a check made inside the callback
            // finds them held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ASKED);
        }
        int[] results = new int[ASKED.length];
        Arrays.fill(results, result);
        // Calls the callback directly with one result per permission, e.g. six PERMISSION_DENIED
        // values for a refusal.
        splash.onRequestPermissionsResult(asked.requestCode, ASKED, results);
    }

    @Test
    public void startOpensTheEmptyDeviceListOnceAllowed() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // On a first start the splash image is visible.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.imageViewScreen).getVisibility());
        answer(splash, PackageManager.PERMISSION_GRANTED);
        // 3000 ms of looper time lets the first start's delayed hand-over to ActivityMain run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());

        // With no saved camera, ActivityMain shows the add-device prompt and has no camera list
        // view.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.img_add_device));
        assertNotNull(main.findViewById(R.id.txv_add_new_system));
        assertNull(main.findViewById(R.id.lst_cams));

        // A later start in the same process skips the image and opens the list after 500 ms.
        splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertEquals(View.GONE, splash.findViewById(R.id.imageViewScreen).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aTurnWhileWaitingOpensTheListOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ASKED);
        // Permissions are already held, so the splash asks nothing; recreate rebuilds it, as a
        // rotation would, while its delayed start is pending.
        Robolectric.buildActivity(ActivitySplash.class).setup().recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(ActivityMain.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // A second pending start would show up here; null means the old and new instances together
        // started ActivityMain once.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aRefusalAsksAgainAndAPermanentOneOffersTheSettings() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // Android is told to ask for an explanation, as after a first refusal.
        rationale(true);
        answer(splash, PackageManager.PERMISSION_DENIED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // After a refusal the splash does not go on to ActivityMain, even after the 3000 ms.
        assertFalse(splash.isFinishing());
        // Asked again: the app's reason first, then the system's prompt.
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This app may not work correctly with out the requested permissions.",
                shadowOf(reason).getMessage().toString());
        // Accepting the reason leads to the system prompt again, answered below.
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // "Don't ask again": the app's settings screen is offered instead.
        rationale(false);
        answer(splash, PackageManager.PERMISSION_DENIED);
        // The settings offer comes as EasyPermissions' holder activity.
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.getComponent().getClassName());

        // Back from the settings screen with everything allowed, the start goes on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ASKED);
        // Returning from settings with the permissions now held lets the start continue; 500 ms of
        // looper time is enough for ActivityMain to be started.
        shadowOf(splash).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ActivityMain.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** What Android answers to "should the app explain first?": true after a refusal, false once refused for good. */
    private static void rationale(boolean show) {
        // Sets the same answer for each of the six permissions.
        for (String permission : ASKED) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(permission, show);
        }
    }
}
