/*
 * Tests the push messaging service against one saved camera, "Barn". The cases are token
 * registration and channel setup when the device list starts, the text, channel and tap target of
 * an event notification, and dropping events for unknown cameras or when notifications are
 * switched off. pushReady resets the static device list and stores the camera before it builds a
 * fresh service, so each test starts with that one camera. Registration finishes off the main
 * thread. The first test therefore polls the reg_mapping string of the ServerUtilities instance
 * instead of asserting at once.
 */
package com.velvalia.app02hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.lorsatec.sdk.push.ServerUtilities;
import com.luda.farmcam.R;
import com.velvalia.main.ActivityLiveView;
import com.velvalia.main.ActivityMain;
import com.velvalia.main.AppTestSupport;
import com.velvalia.main.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private Context phone;
    private MyFirebaseMessagingService service;

    @Before
    public void pushReady() {
        phone = AppTestSupport.phone();
        // The static list would otherwise carry cameras from earlier tests into this one.
        ActivityMain.deviceList.clear();
        AppTestSupport.saveCamera("Barn", "CAMA-000101-FARMA", "123456");
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /** A data message as Firebase hands it to the service. */
    private static RemoteMessage push(String text) {
        // event_type and device_type are fixed, and only the text varies. The camera ID inside the
        // text decides which saved camera, if any, the event belongs to.
        Bundle data = new Bundle();
        data.putString("msg", text);
        data.putString("event_type", "1");
        data.putString("device_type", "RTS3904N");
        return new RemoteMessage(data);
    }

    private NotificationManager manager() {
        return (NotificationManager) phone.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    @Test
    public void theStartRegistersThePushTokenWithTheCamerasAndMakesTheChannels() {
        // The token is handed to the service before the device list screen starts; the wait after
        // that start checks the registration that follows.
        service.onNewToken("token-of-this-phone");
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        // the result of an earlier registration in this process may still stand: wait for this one's mapping
        AppTestSupport.waitUntil("push registration", () -> ServerUtilities.getServerRegistrationResult()
                && "DIDs [CAMA-000101-FARMA] mapping is OK".equals(ServerUtilities.getInstance().reg_mapping));
        assertNotNull(manager().getNotificationChannel(phone.getString(R.string.common_notification_channel_id)));
        assertNotNull(manager().getNotificationChannel(phone.getString(R.string.calling_notification_channel_id)));
        // The messaging library's default channel must be absent: only the app's own named
        // channels are expected.
        assertNull(manager().getNotificationChannel("fcm_default_channel"));

        // A deleted camera's events are no longer mapped to this phone.
        main.get().findViewById(R.id.img_setting).performClick();
        // Twenty milliseconds of looper time let edit mode lay out the rows before the first row's
        // delete button is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ListView list = main.get().findViewById(R.id.lst_cams);
        list.getChildAt(0).findViewById(R.id.img_del1).performClick();
        // The positive button of the confirmation dialog performs the delete; the wait that
        // follows expects the mapping to list no camera IDs.
        ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_positive).performClick();
        AppTestSupport.waitUntil("registration without the camera", () ->
                "DIDs [] mapping is OK".equals(ServerUtilities.getInstance().reg_mapping));
        main.pause().stop().destroy();
    }

    @Test
    public void aCameraEventShowsItsNameAndTextAndOpensItsLiveView() {
        service.onMessageReceived(push("Motion at CAMA-000101-FARMA"));
        Notification shown = notifications().getAllNotifications().get(0);
        // The camera's saved name replaces its ID in the text, so "Motion at CAMA-000101-FARMA" is
        // shown as "Barn - Motion at ".
        assertEquals("Barn - Motion at ", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(phone.getString(R.string.event_notification_channel_id), shown.getChannelId());
        // The intent saved in the PendingIntent shows where a tap leads: the live view of the
        // camera whose ID was in the message.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ActivityLiveView.class.getName(), tap.getComponent().getClassName());
        assertEquals("CAMA-000101-FARMA", tap.getStringExtra("sysDID"));
    }

    @Test
    public void eventsOfUnknownCamerasAndEventsSwitchedOffAreDropped() {
        // The first push names an ID that was never saved. The second names the saved camera but
        // arrives after the switch is set to value_off, so neither may post a notification.
        service.onMessageReceived(push("Motion at CAMA-999999-NONEX"));
        ((MainApplication) phone).saveSetting("key_gcm_notification_switch", "value_off");
        service.onMessageReceived(push("Motion at CAMA-000101-FARMA"));
        assertTrue(notifications().getAllNotifications().isEmpty());
    }
}
