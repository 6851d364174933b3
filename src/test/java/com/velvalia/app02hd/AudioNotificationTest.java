/*
 * Checks a doorbell ring push that arrives while no app process is listed as running. The test
 * calls the messaging service directly rather than going through delivery, and expects the ring to
 * open the notification dialog for the saved camera. A second push from the same camera with
 * another event type must then close that dialog. push builds the data bundle the service reads,
 * and only event_type differs between the two calls.
 */
package com.velvalia.app02hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.luda.farmcam.R;
import com.velvalia.main.ActivityNotificationDialog;
import com.velvalia.main.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioNotificationTest {

    /**
     * Every push names the same saved door camera in its text and carries the same device type, so
     * the service can match it to the stored name.
     */
    private static RemoteMessage push(String event) {
        Bundle bundle = new Bundle();
        bundle.putString("msg", "Visitor at RVDP-000103-FARMC");
        bundle.putString("event_type", event);
        bundle.putString("device_type", "RVDP-JS");
        bundle.putLong("google.sent_time", System.currentTimeMillis());
        return new RemoteMessage(bundle);
    }

    @Test
    public void ringPushedInTheBackgroundOpensTheAlertUntilTheDoorbellsEvent94() {
        Context phone = AppTestSupport.phone();
        AppTestSupport.saveCamera("Door", "RVDP-000103-FARMC", "bell55");
        // An empty running-process list gives the background state that the test name refers to.
        shadowOf((ActivityManager) phone.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        service.onMessageReceived(push("44"));

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityNotificationDialog.class.getName(), opened.getComponent().getClassName());
        // The captured intent is replayed into a real activity, so the dialog's views show what
        // the service put in the intent's extras.
        ActivityNotificationDialog alert = Robolectric.buildActivity(ActivityNotificationDialog.class, opened).setup().get();
        assertEquals("Door", ((TextView) alert.findViewById(R.id.notifyName)).getText().toString());
        assertFalse(alert.isFinishing());

        service.onMessageReceived(push("94"));
        // Draining the main looper runs whatever the second push posted there; only after that can
        // the dialog be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.isFinishing());
    }
}
